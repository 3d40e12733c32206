/*
 * Keeps a pool of up to 60 sparkles and draws a beam with them. spawn puts each sparkle in the
 * lowest free slot. update ages sparkles, frees expired ones and advances spin. draw renders short
 * horizontal lines within the beam length set by progress, plus each live sparkle circling near
 * its spawn point. The owner sets position, progress and visibility, and draw shows nothing while
 * hidden.
 */
import javax.microedition.lcdui.Graphics;

public class Overlay {
    private static final int MAX_SPARKLES = 60;
    private final int GLOW_SIZE = 12;
    public final int RADIUS = 40;
    public final int SPIN_RATE = 8192 / 10;
    public int spin;
    private int viewX;
    private int viewY;
    public int xs[] = new int[MAX_SPARKLES];
    public int ys[] = new int[MAX_SPARKLES];
    public int lifetime[] = new int[MAX_SPARKLES];
    public int phase[] = new int[MAX_SPARKLES];
    public int scale[] = new int[MAX_SPARKLES];
    private boolean alive[] = new boolean[MAX_SPARKLES];
    private int aliveCount;
    /**
     * Lowest free slot, or 60 when the pool is full.
     */
    private int nextFree;
    public int progress;
    private int[] palette;
    private boolean visible = false;

    public void setView(int x, int y) {
        viewX = x;
        viewY = y;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Overlay() {
        palette = new int[]{0x808080, 0x404040, 0, 0x808080, 0x404040, 0, 0xffffff};
    }

    public void spawn(int x, int y, int scale) {
        // A full pool drops the new sparkle.
        if (aliveCount >= MAX_SPARKLES) return;
        int i = nextFree;
        xs[i] = x;
        ys[i] = y;
        // Lifetime starts at 1.0 and update subtracts 40 per frame, so a sparkle is removed on its
        // 103rd frame.
        lifetime[i] = 1 << 12;
        phase[i] = RandomTrig.nextRandomFixed(1000);
        this.scale[i] = scale;
        alive[i] = true;
        aliveCount++;
        // Every slot below nextFree is live, so a forward scan finds the next free one, and one
        // must exist while the count is below 60.
        if (aliveCount < MAX_SPARKLES)
            while (alive[++i]) ;
        else i = MAX_SPARKLES;
        nextFree = i;
    }

    private void remove(int idx) {
        if (!alive[idx]) return;
        alive[idx] = false;
        aliveCount--;
        // Keeps nextFree at the lowest free index.
        if (idx < nextFree) nextFree = idx;
    }

    public void update(int frames) {
        int alive = 0;
        // Copied because remove lowers aliveCount during the loop; every sparkle live at the start
        // is still visited.
        int count = aliveCount;
        for (int i = 0; i < count; i++) {
            while (!this.alive[alive]) alive++;  // Skip dead slots
            lifetime[alive] -= RADIUS * frames;
            if (lifetime[alive] < 0) remove(alive);
            alive++;
        }
        spin += SPIN_RATE * frames;
    }

    public int getScaledProgress() {
        int scaledProgress = Math.min(progress, 100 << 12);
        // Length grows up to 100 px until tick 250, then shrinks linearly to 0 at tick 350;
        // progress 300 gives 50 percent, 50 px.
        if (progress > 250 << 12)
            scaledProgress = Math.max(0, (100 << 12) * (((350 << 12) - progress) * 100 / (100 << 12)) / 100);
        return scaledProgress;
    }

    public void draw(
            Graphics g, int width, int height, int zoom) {
        if (!visible) return;
        int alive = 0;
        // zoom has 12 fractional bits.
        int cx = (viewX >> 12) * zoom >> 12;
        int cy = (viewY >> 12) * zoom >> 12;
        int squake = (spin * 3) >> 12;
        int scaledProgress = ((getScaledProgress() >> 12) * zoom) >> 12;
        int maxHeight = (100 * zoom) >> 12;
        int sw = 4;
        int spread = scaledProgress * 7 / 20;
        int wi = Math.abs(squake) % palette.length;
        g.setColor(palette[wi]);
        int maxi = 208;
        int squakeHeight = maxHeight - (scaledProgress <= 1 ? 1 : (Math.abs(spin * 10 >> 12) % maxHeight));
        int waveStep = (3 * zoom) >> 12;
        int wc = 4;
        // Up to four lines, stepping up by 3 zoomed px from a height that cycles with spin. Only
        // lines inside the beam length are drawn, each wider by 7/20 of its depth and brighter
        // green than the one before.
        for (int j = 0, y = squakeHeight; j < wc && y >= 0; j++, y -= waveStep) {
            if (y < scaledProgress) {
                int off = y * 7 / 20;
                g.setColor((maxi * (3 + j) / (wc + 3)) << 8);
                g.drawLine(cx - sw - off, cy + y, cx + sw + off, cy + y);
            }
        }
        for (int i = 0; i < aliveCount; i++) {
            while (!this.alive[alive]) alive++;  // Skip dead slots
            // The sparkle shrinks as its lifetime runs down.
            int size = FixedMath.fixedMul(scale[alive], lifetime[alive]) >> 12;
            int ang = -spin / 4 + phase[alive];
            int val = RandomTrig.cos(ang);
            int ang2 = FixedMath.fixedMul(RandomTrig.sin(ang), 12868) / 8 + 6434;
            int sx = (xs[alive] + RandomTrig.cos(ang2) * size) >> 12;
            int sy = (ys[alive] + RandomTrig.sin(ang2) * size) >> 12;
            // Scales sparkle pixels by 216/288, that is 0.75, then jitters each by -2 to 2 px.
            sx = 216 * (sx) / 288;
            sy = 216 * (sy) / 288;
            sx += RandomTrig.nextRandomBelow(5) - 2;
            sy += RandomTrig.nextRandomBelow(5) - 2;
            if (RandomTrig.nextRandomBelow(10) < 10) {
                g.setColor(0x808000);
                g.fillRect(sx - 1, sy, 3, 1);
                g.fillRect(sx, sy - 1, 1, 3);
                g.setColor(0xffff00);
                g.fillRect(sx, sy, 1, 1);
            } else {
                int amb = 150;
                int mult = 100;
                int maxi2 = 255;
                int modval = val;
                int intensity = (amb + (modval * (mult) >> 12)) * (maxi2) / 255;
                g.setColor(((intensity >> 1)) << 8 | (intensity >> 1));
                g.fillRect(sx - 1, sy, 3, 1);
                g.fillRect(sx, sy - 1, 1, 3);
                g.setColor((intensity) << 8 | (intensity));
                g.fillRect(sx, sy, 1, 1);
            }
            alive++;
        }
    }
}
