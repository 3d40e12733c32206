/*
 * Moves and draws one enemy as a small state machine in 12-bit fixed point. advance is called with
 * the number of elapsed ticks. Once the start delay runs out, it runs the branch for state: follow
 * the entry track, home to a formation slot, dive along an attack track, fly straight at the
 * player, fall as a boarding craft, or hold a beam that can lock the player. Formation aliens come
 * from the first constructor, and startTrackAt only starts an attack once the alien has been
 * seated in its slot. Each advance also turns angle toward the heading of movement, and paint
 * draws the current animation frame rotated by it.
 */
import javax.microedition.lcdui.Graphics;

public class Alien {
    public int x, y;
    public int angle;
    public int velX, velY;
    private FrameSprite[] sprites;
    private OutlineShape track;
    private OutlineShape[][] tracks;
    private OutlineShape currentTrack;
    public int delay;
    public int type;
    private int speed;
    private int pathSpeed;

    /**
     * Shared by every Alien and seeded from the clock.
     */
    private static int seed = (int) System.currentTimeMillis();

    /**
     * Multiplies by 171 modulo 30269 and adds 1. The mask keeps the result non-negative even if
     * the clock seed starts negative.
     */
    private int nextRandom() {
        seed = (seed * 171) % 30269 + 1;
        return seed & 0x7fffffff;
    }
    public int slot;
    public int variant;
    private int frameOverride = -1;
    private int elapsed;
    public boolean shooting;
    public int state = 0;
    public boolean facingLeft;
    public boolean dying;
    private Overlay beam;
    private Ship player;
    public boolean seated;
    private boolean armed;
    private int shotCooldown = 10;
    private Main game;

    private final int baseX = 34, baseY = 79;
    private final int w = 16, h = 12;
    private final int startX = 50, startY = 54;
    private final int hitRadius = 16;
    private final int bodyRadius = 12;
    private final int endX = 80, endY = 36;

    /**
     * Ratio of two integers as a fixed-point value: fixedDiv(4, 10) = 16384 / 10 = 1638, about
     * 0.4.
     */
    private int fixedDiv(int a, int b) {
        return (a << 12) / b;
    }

    private final int margin = w;
    /**
     * Pixel (x, y) of each formation slot: slots 0-19 fill two rows of 10, 20-35 two rows
     * of 8, and 36-39 one row of 4. slot*2 indexes this table.
     */
    private final int[] slotTable = {
            baseX, baseY,
            baseX + w, baseY,
            baseX + w * 2, baseY,
            baseX + w * 3, baseY,
            baseX + w * 4, baseY,
            baseX + w * 5, baseY,
            baseX + w * 6, baseY,
            baseX + w * 7, baseY,
            baseX + w * 8, baseY,
            baseX + w * 9, baseY,
            baseX, baseY + h,
            baseX + w, baseY + h,
            baseX + w * 2, baseY + h,
            baseX + w * 3, baseY + h,
            baseX + w * 4, baseY + h,
            baseX + w * 5, baseY + h,
            baseX + w * 6, baseY + h,
            baseX + w * 7, baseY + h,
            baseX + w * 8, baseY + h,
            baseX + w * 9, baseY + h,
            startX, startY,
            startX + margin, startY,
            startX + margin * 2, startY,
            startX + margin * 3, startY,
            startX + margin * 4, startY,
            startX + margin * 5, startY,
            startX + margin * 6, startY,
            startX + margin * 7, startY,
            startX, startY + h,
            startX + margin, startY + h,
            startX + margin * 2, startY + h,
            startX + margin * 3, startY + h,
            startX + margin * 4, startY + h,
            startX + margin * 5, startY + h,
            startX + margin * 6, startY + h,
            startX + margin * 7, startY + h,
            endX, endY, endX + w, endY,
            endX + w * 2, endY,
            endX + w * 3, endY
    };
    /**
     * When set, an alien that finishes its entry track flies straight at the player instead of
     * homing.
     */
    public boolean seeker;
    public boolean reachedBottom;
    public int points;
    public int health;
    public int escorts;
    private int pickupKind = -1;
    public int shotsLeft;
    public int timer;
    private int pathIndex;
    private int ticks;
    private int entryIndex;
    /**
     * Values of state, on which advance switches.
     */
    public static final int END = 0;
    public static final int ATTACK = 2;
    public static final int HOMING = 1;
    public static final int LOCKING = 3;
    public static final int SCATTER = 4;
    public static final int BOARDSHIP = 5;
    /**
     * Left true by the formation constructor and cleared by the other one; startTrackAt does
     * nothing once it is false.
     */
    public boolean spawning = true;
    public int offsetX, offsetY;
    private boolean swelling;
    private int prevHeading;
    private final int limitY = 4 * 64 * 1024;
    public boolean looping;
    public boolean marked;

    /**
     * Stage pattern 2 forces kind 3. Otherwise a formation alien reports -1 until it attacks.
     */
    public int getPickupKind() {
        if (game.stagePattern == 2) {
            return 3;
        } else {
            if (state == ATTACK || !spawning) {
                return pickupKind;
            } else {
                return -1;
            }
        }
    }

    /**
     * The kind of pickup an alien drops, one entry picked at random per alien. A third of the
     * entries are -1, which drops none.
     */
    private int[] pickupTable = {
            -1, -1, -1, -1, -1, -1, -1,
            0, 0, 0, 0, 0, 0, 0,
            1, 1, 1, 1, 2, 2, 2,
            3, 3, -1
    };

    /**
     * Formation alien: slot picks type, score and the mirrored attack track pairs. Slots 0-19 fill
     * only track index 0.
     */
    public Alien(Main game, FrameSprite[] sprites, Ship player, int stage, Overlay beam, OutlineShape track, int delay, int slot, int pathSpeed, int speed) {
        this.sprites = sprites;
        this.track = track;
        this.delay = delay;
        this.player = player;
        this.beam = beam;
        this.stage = stage;
        this.game = game;
        // Slots left of x = 112, the centre used for swelling, face left, which later picks the
        // mirrored track in startTrackAt.
        if (slotTable[slot * 2] >= 112) facingLeft = false;
        else facingLeft = true;
        tracks = new OutlineShape[2][2];
        if (slot < 20) {
            type = 0;
            tracks[0][0] = new OutlineShape(-3);
            tracks[0][1] = new OutlineShape(3);
            points = 50;
        } else if (slot < 20 + 16) {
            type = 1;
            tracks[0][0] = new OutlineShape(-5);
            tracks[0][1] = new OutlineShape(5);
            tracks[1][0] = new OutlineShape(-4);
            tracks[1][1] = new OutlineShape(4);
            points = 80;
        } else {
            type = 2;
            variant = 1;
            tracks[0][0] = new OutlineShape(-4);
            tracks[0][1] = new OutlineShape(4);
            tracks[1][0] = new OutlineShape(-6);
            tracks[1][1] = new OutlineShape(6);
            points = 200;
        }
        pickupKind = pickupTable[RandomTrig.nextRandomBelow(pickupTable.length)];
        this.slot = slot;
        this.pathSpeed = pathSpeed;
        this.speed = speed;
        // Starts off screen at (-64, -64) pixels until the entry track places it.
        x = -262144;
        y = -262144;
    }

    /**
     * Free-flying alien. Only type 3 gets a state, position and motion here.
     */
    public Alien(Main game, FrameSprite[] sprites, Ship player, int stage, int delay, int type) {
        this.sprites = sprites;
        this.delay = delay;
        this.player = player;
        this.stage = stage;
        this.game = game;
        this.type = type;
        if (type == 3) {
            state = BOARDSHIP;
            // Random x of 0 to 223 px. Falls at 1 to just under 2 px per tick and drifts sideways
            // by -0.25 to about 0.25 px per tick.
            x = nextRandom() % 224 << 12;
            y = -262144;
            velY = (1 << 12) + fixedDiv(nextRandom() % 100, 100);
            velX = (fixedDiv(nextRandom() % 100, 100) - (1 << 12) / 2) / 2;
            variant = 3;
            frameOverride = 0;
            points = 300;
            // Carries one shot with chance min(0.4 + stage/100, 0.6); stage = 10 gives 0.5.
            if (fixedDiv(nextRandom() % 100, 100) <
                    Math.min(fixedDiv(4, 10) + (stage << 12) / 100, fixedDiv(6, 10))) {
                shotsLeft = 1;
            }
            pickupKind = pickupTable[RandomTrig.nextRandomBelow(pickupTable.length)];
            // Type 3 always drops something, so -1 becomes kind 0.
            if (pickupKind == -1) pickupKind = 0;
        }
        spawning = false;
    }

    private int stage;

    public void startTrack(int idx, boolean looping) {
        startTrackAt(idx, -1, looping);
    }

    public void startTrackAt(int idx, int dir, boolean looping) {
        if (!spawning) return;
        // Rearms two shots; the first waits 20 ticks.
        shotsLeft = 2;
        timer = 20;
        this.looping = looping;
        elapsed = 0;
        entryIndex = idx;
        // dir -1 picks the track by side. Only on track 0 does this also play the attack sound.
        if (dir < 0) {
            if (facingLeft) dir = 1;
            else dir = 0;

            if (idx == 0) game.playSound(4);
        }
        currentTrack = tracks[idx][Math.max(dir, 0)];
        // seated holds the result of the last advance, so the attack begins only if the alien sat
        // in its slot then. Otherwise the track is stored but state is left as it was.
        if (seated) {
            state = ATTACK;
            pathIndex = 0;
            // Track points are whole pixels. The offsets shift the track so its first point lands
            // on the alien's current position.
            offsetX = x - (currentTrack.path.keys[0] << 12);
            offsetY = y - (currentTrack.path.values[0] << 12);
        }
    }

    /**
     * Spends one shot and waits 30 ticks before the next; does nothing when shotsLeft is 0.
     */
    private void fireShot() {
        if (shotsLeft > 0) {
            timer = 30;
            game.bombs.spawn(x, y, player);
            shotsLeft--;
        }
    }

    /**
     * oscillation is the formation's sway in pixels, settled means the formation has assembled,
     * and iters is how many ticks to simulate. Returns true only when the alien snapped onto its
     * slot in this call.
     */
    public boolean advance(int oscillation, boolean settled, int iters) {
        // While waiting to enter, nothing moves or turns and the alien reports unseated.
        if ((delay -= iters) > 0) return false;
        if (shooting) {
            // While shooting, emits an orange spark about every 10 ticks near the sprite's centre.
            if ((shotCooldown -= iters) < 0) {
                shotCooldown = 10;
                game.particles.addSpark(x + (8 << 12) + (RandomTrig.nextRandomFixed(10) / 2 - (1 << 12) / 2) / 2, y + (8 << 12),
                        RandomTrig.nextRandomFixed(10) / 10 - (1 << 12) / 2, -RandomTrig.nextRandomFixed(10) / 10, 0xff8000, 2, true);
            }
        }
        // Only HOMING uses these; by default the slot target sways sideways by oscillation pixels.
        int xMove = oscillation, yMove = 0;
        if (settled) {
            if (state == HOMING) {
                if (swelling) {
                    // Once oscillation has been 0, slot targets are pushed out from (112, 36) by
                    // |oscillation|/64, so the formation swells and shrinks.
                    int am = Math.abs(oscillation << 12) / 64;
                    // Example: slot 0 at (34, 79) with oscillation 32 gives am = 2048 (0.5), which
                    // moves the target by (-39, 21) px.
                    xMove = (slotTable[slot * 2] - 112) * am >> 12;
                    yMove = (slotTable[slot * 2 + 1] - 36) * am >> 12;
                }
                if (oscillation == 0) swelling = true;
            }
        }
        ticks += iters;
        int prevX = x, prevY = y;
        // Cleared on each call; only HOMING can set it again.
        seated = false;
        switch (state) {
            case END:
                // pathIndex has 12 fractional bits, so its integer part picks the track point;
                // adding speed per tick moves speed/4096 points per tick.
                int px = track.path.keys[pathIndex >> 12];
                int py = track.path.values[pathIndex >> 12];
                x = px << 12;
                y = py << 12;
                pathIndex += speed * iters;
                // At the end of the entry, a seeker aims at the player plus a random sideways
                // offset of -16 to 16 px. That vector is scaled to length speed.
                if (pathIndex >> 12 >= track.path.size()) {
                    if (seeker) {
                        state = SCATTER;
                        velX = (player.posX + (nextRandom() % 33 << 12) - (1 << 16)) - x;
                        velY = player.posY - y;
                        int mag = FixedMath.sqrt(FixedMath.fixedMul(velX, velX) + FixedMath.fixedMul(velY, velY));
                        velX = FixedMath.fixedMul(FixedMath.fixedDiv(velX, mag), speed);
                        velY = FixedMath.fixedMul(FixedMath.fixedDiv(velY, mag), speed);
                    } else {
                        state = HOMING;
                    }
                }
                // Fires only past the 100th track point; timer keeps counting down until a shot
                // resets it to 30.
                if ((timer -= iters) < 0) {
                    if ((pathIndex >> 12) > 100) fireShot();
                }
                break;
            case HOMING:
                escorts = 0;
                // Target is this alien's slot in the formation
                int cx = slotTable[slot * 2] + xMove << 12;
                int cy = slotTable[slot * 2 + 1] + yMove << 12;
                // Each tick steps speed along the straight line to the target: dx / (dist / speed)
                // = dx * speed / dist.
                for (int i = 0; i < iters; i++) {
                    int dx = cx - x;
                    int dy = cy - y;
                    int dist = FixedMath.sqrt(FixedMath.fixedMul(dx, dx) + FixedMath.fixedMul(dy, dy));
                    if (dist > 0) {
                        int ratio = FixedMath.fixedDiv(dist, speed);
                        if (dx != 0)
                            x += FixedMath.fixedDiv(dx, ratio);
                        if (dy != 0)
                            y += FixedMath.fixedDiv(dy, ratio);
                    }
                    // Snaps on the vertical gap alone, measured before this step: within 2 px of
                    // the row the alien jumps exactly onto its slot.
                    if (Math.abs(dy) < (1 << 12) * 2) {
                        y = cy;
                        x = cx;
                        seated = true;
                    }
                }
                break;
            case ATTACK:
                // Fires only once below y = 64 px.
                if ((timer -= iters) < 0) {
                    if (y > 262144)
                        fireShot();
                }
                // Same indexing as END, but along the attack track shifted by the offsets captured
                // in startTrackAt.
                px = currentTrack.path.keys[pathIndex >> 12];
                py = currentTrack.path.values[pathIndex >> 12];
                x = px << 12;
                y = py << 12;
                x += offsetX;
                y += offsetY;
                pathIndex += pathSpeed * iters;
                if (pathIndex >> 12 >= currentTrack.path.size()) {
                    if (looping) state = LOCKING;
                    else {
                        state = HOMING;
                        // A dive that ends below y = 288 px is moved up 388 px, so the alien
                        // re-enters from above: y = 300 px becomes -88 px.
                        if (y > 1179648)
                            y -= 1589248;
                    }
                }
                break;
            case SCATTER:
                x += velX * iters;
                y += velY * iters;
                // Keeps flying after y = 288 px; reaching it only sets the flag.
                if (y >= 1179648) {
                    reachedBottom = true;
                }
                break;
            case BOARDSHIP:
                if (velY < (1 << 12)) velY += fixedDiv(1, 10) * iters;
                x += velX * iters;
                y += velY * iters;
                if (y >= 1179648)
                    reachedBottom = true;
                // Tries to fire on every tick below y = 40 px; shotsLeft of 0 or 1 allows at most
                // one bomb.
                if (y > 163840) {
                    fireShot();
                }
                break;
            case LOCKING:
                // Beam origin is 8 px right of and 16 px below x, y; elapsed counts ticks in fixed
                // point.
                beam.setView(x + (8 << 12), y + (16 << 12));
                beam.setVisible(true);
                elapsed += (1 << 12) * iters;
                beam.progress = elapsed;
                // The looped sound runs from tick 1 to tick 250; armed keeps it from being started
                // or stopped twice.
                if (elapsed >= 1 << 12
                        && elapsed < 250 << 12 && !armed) {
                    game.loopSound(5);
                    armed = true;
                }
                if (elapsed >= 250 << 12 && armed) {
                    game.stopSound(5);
                    armed = false;
                }
                if (elapsed < 250 << 12) {
                    // Beam length in pixels, capped at 100. Each of four tries spawns a sparkle
                    // with a 6 in 100 chance.
                    int progress = Math.min(100 << 12, elapsed);
                    for (int i = 0; i < 4; i++) {
                        if (RandomTrig.nextRandomBelow(100) < 6) {
                            beam.spawn(
                                    x + (8 << 12),
                                    y + (16 << 12),
                                    progress);
                        }
                    }
                    if (!marked) {
                        int dx = x - player.posX;
                        int dy = y + (4 << 12) - player.posY;
                        int dist = FixedMath.sqrt(FixedMath.fixedMul(dx, dx) + FixedMath.fixedMul(dy, dy));
                        // Locks the player when its distance from a point 4 px below the alien is
                        // shorter than the beam; a marked alien tries no further lock.
                        if (dist < progress) {
                            player.lockTarget(this);
                        }
                    }
                }
                // Between ticks 250 and 350 the beam only shrinks, then the alien heads home.
                if (elapsed >= 350 << 12) {
                    state = HOMING;
                    beam.setVisible(false);
                }
                break;
        }
        // Turn towards the direction of movement
        int bases = (1 << 12) * 180;
        // A full turn is bases * 2, that is 360 << 12. The atan2 result is scaled by 180 / 12868
        // and shifted by 180 into that range.
        int turns = FixedMath.fixedDiv(bases, 12868);
        int xMove2 = x - prevX, yMove2 = y - prevY;
        try {
            // With no movement the previous heading is kept.
            int heading = (yMove2 == 0 && xMove2 == 0 ? prevHeading :
                    FixedMath.fixedMul(FixedMath.atan2(xMove2, yMove2), turns) + bases) % (bases * 2);
            if (heading < 0) heading += bases * 2;
            prevHeading = heading;
            // A formation alien sitting in its slot aims at heading 0.
            if (seated && spawning) heading = 0;
            angle = angle % (bases * 2);
            if (angle < 0) angle += (bases * 2);
            int dif = heading - angle;
            int dir = dif < 0 ? -1 : 1;
            int degPerFrame = (1 << 12) * 12 * iters;
            // Turns at most 12 units per tick, the shorter way round. For heading 350 and angle
            // 10, dif = 340 > 180, so angle moves by -12 to -2, which the next call normalises to
            // 358.
            if (Math.abs(dif) < degPerFrame) {
                angle += dif;
            } else {
                int angleChange = (Math.abs(dif) > bases ? -1 : 1) *
                        dir * degPerFrame;
                if (Math.abs(angleChange) > Math.abs(dif)) {
                    angle = heading;
                } else {
                    angle += angleChange;
                }
            }
        } catch (Exception e) {
            // Recoverable
            System.out.println("WARNING: Recoverable angle error in Enemy");
        }
        return seated;
    }

    public void setMarked() {
        marked = true;
    }

    public void stopBeam() {
        beam.setVisible(false);
    }

    public void paint(Graphics g, int scale) {
        int sx = x >> 12;
        int sy = y >> 12;
        // Aliens still in their start delay are not drawn.
        if (delay > 0) return;
        if (dying) {
            sprites[0].drawRotated(
                    g, scale, 1,
                    sx, sy, angle >> 12, 1);
            return;
        }
        // A marked alien gets frame 1 drawn unrotated 16 px above it.
        if (marked) {
            sprites[0].drawRotated(g, scale, 1, sx, sy - hitRadius, 0, 1);
        }
        int index = frameOverride;
        if (index < 0) {
            // Three frames per type and variant, played 2,1,0,1,2 as ticks/8 cycles through 0-4.
            // Type 1 variant 0 uses frames 5-7; type 2 variant 1 uses 11-13.
            index = 2 + 3 * type + 3 * variant + Math.abs((ticks / 8) % 5 - 2);
        }
        sprites[0].drawRotated(
                g, scale, index,
                sx, sy, angle >> 12, 1);
    }

    public String toString() {
        return "Enemy ("
                + (x >> 12)
                + "," + (y >> 12) + ")";
    }
}
