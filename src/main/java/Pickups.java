/*
 * Holds up to 20 falling collectibles in parallel fixed-size arrays, with an active flag per slot
 * and a running count. spawn fills the first inactive slot; advance moves active pickups down one
 * pixel per tick and frees those below y 288; paint draws a sprite with the kind's letter for
 * each. collect tests each pickup against the ship, awards its score through Main.addScore, frees
 * the slot and returns the kind. Positions are 20.12 fixed point, and the kind indexes labels,
 * scoreValues and colors, which Main.applyPowerUp also switches on.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Pickups {

    /**
     * Indexed by kind, in step with scoreValues and colors.
     */
    public static final char labels[] = { '$', 'F', 'M', 'L' };

    // Index 0: Money
    public static final int[] scoreValues = { 400, 100, 100, 100 };

    public static final int colors[] = { 0x00F0F0F0, 0x00F0F0F0, 0x00F0F0F0,
            0x00F0F0F0 };

    /**
     * Each array holds one entry per slot, so the slot index links a pickup's position, kind and
     * active flag.
     */
    private final int capacity = 20;
    /**
     * Kept equal to the number of active slots; spawn relies on it so the free-slot scan always
     * stops inside the arrays.
     */
    private int count;

    private int[] xPositions = new int[capacity], yPositions = new int[capacity];

    private int[] kinds = new int[capacity];

    private boolean[] active = new boolean[capacity];

    private FrameSprite[] sprites;

    private Main game;

    private final int cellSize = 12;

    public Pickups(Main game, FrameSprite[] sprites) {
        this.sprites = sprites;
        this.game = game;
    }

    /**
     * elapsed is in ticks, so each pickup falls one pixel per tick and is freed once it is below
     * 288 pixels.
     */
    public void advance(int elapsed) {
        for (int i = 0; i < capacity; i++) {
            if (active[i]) {
                // Pickups float downwards
                yPositions[i] += 4096 * elapsed;
                // And get out of the screen when falling past it.
                if (yPositions[i] > 288 << 12) {
                    // Freeing the slot and decrementing count together keeps count in step with
                    // the active flags.
                    active[i] = false;
                    count--;
                }
            }
        }
    }

    /**
     * Negative kinds are ignored, and a spawn into a full pool is dropped without any error.
     */
    public void spawn(int x, int y, int kind) {

        if (kind < 0)
            return;
        if (count >= capacity)
            return;

        int insertPoint = 0;

        // Place the new guy in the next free slot.
        while (active[insertPoint]) {
            // The count check above guarantees an inactive slot exists, so this scan ends before
            // reaching capacity.
            insertPoint++;
        }
        xPositions[insertPoint] = x;
        yPositions[insertPoint] = y;
        active[insertPoint] = true;
        kinds[insertPoint] = kind;
        count++;
    }

    public void paint(Graphics g, final int sfact, Font font) {
        final int pattern = 5;
        for (int i = 0; i < capacity; i++) {
            if (active[i]) {
                int gy = yPositions[i] >>12, gx = xPositions[i] >>12, kind = kinds[i];
                // A small frame offset taken from the sine of the pickup's height, so the sprite
                // changes as it falls.
                int offset = RandomTrig.sin(
                            (gy << 12) / pattern) * 2 >> 12;
                sprites[1].drawRotated(
                    g, sfact, 10 + 3 + offset, gx, gy, gx * 11, 1);
                // Draw the pickup's letter on the collectible, centered.
                char letter = (char) (labels[kind] & 0x7f);
                // Centres the letter within a 16-pixel cell starting at the pickup's x position.
                int charX = gx+ ( 16-font.charWidth( letter ))/2;

                g.setFont(font);
                g.setColor(colors[kind]);
                // The letter is scaled by sfact in the same way as the sprite.
                g.drawChar(letter, charX* sfact >>12, (gy* sfact) >> 12,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Returns the kind of the first pickup within 10 pixels of the ship, or -1. At most one pickup
     * is collected per call, and none while the ship explodes.
     */
    public int collect(Ship player, ParticleSystem particles) {

        int result = -1;
        if (player.exploding) {
            return result;

        }
        for (int i = 0; i < capacity; i++) {
            if (!active[i])
                continue;
            // With the docked double ship, a second position 16 pixels further along also counts as a hit.
            int weaponRange = 1;
            // With a docked wingman, a second position 16 pixels further along is also tested.
            if (player.wingmanDocked)
                weaponRange++;
            int dx = player.posX
                                 - (xPositions[i]), dy =
                             player.posY -
                              (yPositions[i]);

            for (int scanCount = 0; scanCount < weaponRange; ) {
                // The distance is computed in 20.12 fixed point and compared against 10 pixels, 10
                // * 4096.
                if (FixedMath.sqrt(
                                 FixedMath.fixedMul(dx,dx)+
                                 FixedMath.fixedMul(dy,dy)) < 10 * 4096) {
                    // Explode the pickup when received
                    int gx, gy;
                    // The explosion is placed 8 pixels in from the pickup's position on both axes.
                    particles.explode(
                         gx = ((xPositions[i]) + 8*4096),
                         gy = ((yPositions[i]) + 8*4096), 3);
                    // Give the player some score
                    gx>>=12;
                    gy>>=12;
                    // The slot is freed and count decremented before returning, so the same pickup
                    // cannot be collected twice.
                    result = kinds[i];
                    game.addScore(scoreValues[ result ],gx, gy, true);
                    active[i] = false;
                    count--;
                    return result;
                }
                // Check again one pickup width further along.
                dx += 16*4096;
                scanCount++;
            }
        }
        return result;
    }

}
