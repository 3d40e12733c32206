/*
 * Simulates short-lived sparks and flares and draws them with MIDP Graphics. Sparks sit in
 * parallel arrays of 250 slots and flares in 16 slots, each slot with an alive flag, plus a live
 * count per kind. update and render visit exactly count live slots by skipping dead ones, so the
 * counts must match the flags. explode creates bursts through addSpark and addFlare, update
 * advances positions and lifetimes by dt, and render draws sparks as small crosses and flares
 * through sprite 1. Positions are shifted right 12 bits to get pixels.
 */
import javax.microedition.lcdui.Graphics;

public class ParticleSystem {
    private FrameSprite[] sprites;
    private final int maxSparks = 250;
    private final int maxFlares = 16;
    private int[] xPos;
    private int[] yPos;
    private int[] xVel;
    private int[] yVel;
    private int[] fade;
    private boolean[] alive;
    private boolean[] glow;
    private int[] colors;
    private int[] ttl;
    private int[] decay;
    /**
     * Number of live sparks; the loops in update and render stop after this many live slots.
     */
    private int count;
    private int[] flareX;
    private int[] flareY;
    private int[] flareLife;
    private int flareCount;
    private boolean[] flareActive;
    private final int gravity = RandomTrig.fixedDivide(1, 10);
    /**
     * Every slot below firstFree is alive. addSpark only moves it to the slot it fills after
     * scanning past live slots, and update lowers it to any slot that dies below it.
     */
    private int firstFree;
    /**
     * Total elapsed dt, passed to the flare sprite when drawing.
     */
    private int time;

    public ParticleSystem(FrameSprite[] sprites) {
        this.xPos = new int[maxSparks];
        this.yPos = new int[maxSparks];
        this.xVel = new int[maxSparks];
        this.yVel = new int[maxSparks];
        this.alive = new boolean[maxSparks];
        this.glow = new boolean[maxSparks];
        this.colors = new int[maxSparks];
        this.ttl = new int[maxSparks];
        this.decay = new int[maxSparks];
        this.fade = new int[maxSparks];
        this.flareX = new int[maxFlares];
        this.flareY = new int[maxFlares];
        this.flareLife = new int[maxFlares];
        this.flareActive = new boolean[maxFlares];
        this.sprites = sprites;
    }

    public void update(int dt) {
        int p = 0;
        // len is captured so sparks that die during this pass still count toward the visits, while
        // count itself drops at once.
        for (int i = 0, len = count; i < len; i++) {
            while (!alive[p]) {
                p++;
            }
            // Velocity and decay scale with dt, so update(2) moves a spark twice as far as
            // update(1).
            xPos[p] += xVel[p] * dt;
            yPos[p] += yVel[p] * dt;
            // fade is only lowered here, by gravity times dt.
            fade[p] -= gravity * dt;
            ttl[p] -= decay[p] * dt;
            if (ttl[p] <= 0) {
                alive[p] = false;
                count--;
                // firstFree is a hint for the lowest possibly free slot; lowering it on death lets
                // addSpark find holes.
                if (p < firstFree) {
                    firstFree = p;
                }
            }
            p++;
        }
        p = 0;
        for (int i = 0, len = flareCount; i < len; i++) {
            while (!flareActive[p]) {
                p++;
            }
            // Flares lose one life per unit of dt and addFlare starts them at 40, so an unscaled
            // flare lasts 40 units.
            if ((flareLife[p] -= dt) <= 0) {
                flareActive[p] = false;
                flareCount--;
            }
            p++;
        }
        time += dt;
    }

    /**
     * The fade argument becomes decay, the ttl lost per unit of dt, while the fade array receives
     * a random value instead. Returns silently when all 250 slots are live.
     */
    public void addSpark(int x, int y, int xv, int yv, int col, int fade, boolean s) {
        if (count >= maxSparks) {
            return;
        }
        // The count check above guarantees a free slot exists at or after firstFree.
        int sp = firstFree;
        while (alive[sp]) {
            sp++;
        }
        xPos[sp] = x;
        yPos[sp] = y;
        xVel[sp] = xv;
        yVel[sp] = yv;
        // Starting ttl is 50 plus a random offset; render treats ttl as a brightness percentage
        // capped at 100.
        ttl[sp] = 50 + RandomTrig.nextRandomBelow(50);
        decay[sp] = fade;
        this.fade[sp] = RandomTrig.nextRandomFixed(13);
        alive[sp] = true;
        glow[sp] = s;
        colors[sp] = col;
        count++;
        // The filled slot becomes the next scan start; since it is now live, the next call steps
        // past it.
        firstFree = sp;
    }

    /**
     * Scans from slot 0 for the first inactive flare and stores the position shifted right 12
     * bits, minus 8 on each axis. Returns the slot, or -1 when all 16 are active.
     */
    private int addFlare(int x, int y) {
        if (flareCount >= maxFlares) {
            return -1;
        }
        int curSpark;
        for (curSpark = 0; flareActive[curSpark];) {
            curSpark++;
        }
        flareX[curSpark] = (x >> 12) - 8;
        flareY[curSpark] = (y >> 12) - 8;
        flareLife[curSpark] = 40;
        flareActive[curSpark] = true;
        flareCount++;
        return curSpark;
    }

    /**
     * Always tries 15 sparks at (x, y), each with a random angle and speed. Kinds 1 and 2 choose
     * red or yellow per spark, kind 3 green, and any other kind 0x80ff. Kind 1 adds one flare at
     * the centre, and kind 2 adds up to four scattered flares.
     */
    public void explode(int x, int y, int kind) {
        for (int spark = 0; spark < 15; spark++) {
            int a = (FixedMath.fixedMul(RandomTrig.nextRandomFixed(360), 0x3244) << 1) / 360;
            int vel = 4096 + RandomTrig.nextRandomFixed(200) / 100;
            int col;
            switch (kind) {
            case 1:
            case 2:
                col = (RandomTrig.nextRandomBelow(10) < 5) ? 0xffff00 : 0xff0000;
                break;

            case 3:
                col = 0xff00;
                break;

            default:
                col = 0x80ff;
            }
            // The velocity components are the angle's cos and sin divided by vel; every spark gets
            // decay 1 and glow on.
            addSpark(x, y, FixedMath.fixedDiv(RandomTrig.cos(a), vel), FixedMath.fixedDiv(RandomTrig.sin(a), vel), col, 1, true);
        }
        if (kind == 1) {
            addFlare(x, y);
        }
        if (kind == 2) {
            for (int i = 0; i < 4; i++) {
                // dist is a whole number, so cos(ff) * dist keeps the offset in the same shifted
                // units as x and y.
                int dist = RandomTrig.nextRandomBelow(100) * 16 / 100;
                int ff = (FixedMath.fixedMul(RandomTrig.nextRandomFixed(360), 0x3244) << 1) / 360;
                int flare = addFlare(x + RandomTrig.cos(ff) * dist, y + RandomTrig.sin(ff) * dist);
                if (flare >= 0) {
                    // Cuts the new flare's life to a random percentage of its 40. The check skips
                    // this when no slot was free.
                    flareLife[flare] = RandomTrig.nextRandomBelow(100) * flareLife[flare] / 100;
                }
            }
        }
    }

    public void render(Graphics g, int width, int height, int scale) {
        int p = 0;
        for (int i = 0, len = count; i < len; i++) {
            while (!alive[p]) {
                p++;
            }
            // Positions are shifted to whole pixels and scaled by 216/288, so an xPos of 100 << 12
            // draws at x = 75.
            int x = ((xPos[p] >> 12) * 216 / 288);
            int y = ((yPos[p] >> 12) * 216 / 288);
            int c;
            // A glowing spark flashes white when the random draw below 1000 comes out under 51.
            if (glow[p] && RandomTrig.nextRandomBelow(1000) < 51) {
                c = 0xffffff;
            } else {
                int strength = ttl[p];
                int rgb = colors[p];
                if (strength > 100) {
                    strength = 100;
                }
                // Each channel is scaled by strength/100, so with ttl 50 the red 0xff0000 becomes
                // 0x7f0000.
                c = ((((rgb >> 16) & 255) * strength / 100) << 16 | (((rgb >> 8) & 255) * strength / 100) << 8 | ((rgb & 255) * strength / 100));
            }
            g.setColor(c);
            // The two rects form a plus sign, three pixels wide and tall, centred on (x, y).
            g.fillRect(x - 1, y, 3, 1);
            g.fillRect(x, y - 1, 1, 3);
            p++;
        }
        p = 0;
        for (int i = 0, len = flareCount; i < len; i++) {
            while (!flareActive[p]) {
                p++;
            }
            sprites[1].drawRotated(g, scale, 16 + flareLife[p] / 5, flareX[p], flareY[p], time, 1);
            p++;
        }
    }
}
