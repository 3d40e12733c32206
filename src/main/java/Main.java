/*
 * Runs a vertical shooter on top of GameMidlet. loadResources builds two sprite frame sets, the
 * title image, fonts and the starfield. The draw hooks then set up each screen and call
 * advanceState to leave it. On the playfield, each drawPlayfield frame reads input, advances every
 * object in 16 ms ticks through updateWorld, and paints it all. updateEnemies launches alien
 * attacks and, once the field is empty, calls spawnWave, which builds the next stage's aliens from
 * waveTable and patternOrder. The Ship, pools and aliens share the sprites array and call back
 * into this object, for example through addScore.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Main extends GameMidlet {

    /**
     * Cell size in pixels for both sprite sheets; it is also part of the file names built below,
     * for example /images/gfx_rot_12x12_angle0_col.jpg.
     */
    private static final int SPRITE_W = 12;
    private static final int SPRITE_H = 12;

    /**
     * Index 0 holds the frames of the rotated sheet and index 1 those of the non-rotated sheet;
     * the same array is handed to the ship, the pools, the particles and every Alien.
     */
    private FrameSprite[] sprites;
    // The title image
    private Image titleImage;
    private Font bigFont, smallFont;
    private int deaths;
    private final String soundNames[] = { "SOUND_SHOOT", "SOUND_BOMB",
            "SOUND_EXPLOSION", "SOUND_BIG_EXPLOSION", "SOUND_ALIEN_ATTACK",
            "SOUND_ALIEN_BEAM", "SOUND_CAPTURE", "SOUND_ALIEN_HURT",
            "SOUND_SHOOT_STRONG", "SOUND_POWERUP", "SOUND_NEWLIFE",
            "SOUND_LIGHTNING" };

    /**
     * Each step drops its large temporaries and calls System.gc before the next image is decoded,
     * so the memory can be reclaimed before the next allocation; progress climbs from 5 to 100 in
     * step order.
     */
    public void loadResources() {
        setLoadProgress(5);
        sprites = new FrameSprite[2];
        JpegDecoder decoder = new JpegDecoder();
        String gfxFile = "/images/gfx_rot_" + SPRITE_W + "x" + SPRITE_H
                + "_angle0_col.jpg";
        int[] buf = decoder.loadPixels(gfxFile);
        setLoadProgress(15);
        buf = TileSheet.rotateTexture(buf, SPRITE_W, SPRITE_H, 16,
                8, 16, false, 0xFF000000);
        setLoadProgress(20);
        // 96 by 384 pixels is 8 columns by 32 rows of 12x12 cells, 256 cells in all, which matches
        // the 16 * 16 frames taken from the sheet below.
        Image tempImg = Image.createImage(SPRITE_W * 8, 24 * 16);
        Graphics g = tempImg.getGraphics();
        // The row stride passed is the image width, SPRITE_W * 8, so buf is read as one contiguous
        // 96-pixel-wide raster.
        GameMidlet.getPlatform().drawPixels(g, 0, 0, buf, 0, SPRITE_W * 8,
                SPRITE_W * 8, 24 * 16);
        TileSheet sheet = new TileSheet(tempImg, SPRITE_W, SPRITE_H);
        setLoadProgress(25);
        sprites[0] = new FrameSprite(sheet.getFrames(0, 16 * 16), SPRITE_W, SPRITE_H,
                8, 16, 16);
        // The rotated sheet's data now lives in sprites[0], so these references are cleared before
        // the second sheet is decoded.
        buf = null;
        g = null;
        tempImg = null;
        sheet = null;
        System.gc();
        setLoadProgress(35);
        gfxFile = "/images/gfx_nonrot_" + SPRITE_W + "x" + SPRITE_H + "_col.jpg";
        // Only the first 24 frames of this sheet go into sprites[1]; they are used for the life
        // icons and the pickups.
        Image img = decoder.loadImage(gfxFile);
        sheet = new TileSheet(img, SPRITE_W, SPRITE_H);
        setLoadProgress(55);
        sprites[1] = new FrameSprite(sheet.getFrames(0, 1 * 24), SPRITE_W, SPRITE_H, 8);
        img = null;
        sheet = null;
        System.gc();
        setLoadProgress(65);
        // Load title.jpg image
        PixelImage tmpImg = decoder.loadBuffer("/images/title.jpg");
        setLoadProgress(70);
        // Now, fit the image to the screen size
        int newsz[] = TileSheet.fitSize(tmpImg.width, tmpImg.height,
                screenWidth, screenHeight);
        // fitSize returns the new width and height; scaling and the alpha reset only happen when
        // that size differs from the decoded one, while sharpening runs in both cases.
        if (newsz[0] != tmpImg.width || newsz[1] != tmpImg.height) {
            tmpImg.scale(newsz[0], newsz[1], false);
            setLoadProgress(75);
            tmpImg.setAlpha((byte) 255, false);
        }
        tmpImg.sharpen(false);
        setLoadProgress(80);
        // And create an Image for drawing, and draw our temporary image on it
        titleImage = Image.createImage(tmpImg.width, tmpImg.height);
        // Copies the processed pixel buffer into titleImage, which drawMenuBackground later
        // installs as the background.
        GameMidlet.getPlatform().drawPixels(titleImage.getGraphics(), 0, 0,
                tmpImg.pixels, 0, tmpImg.width, tmpImg.width, tmpImg.height);
        // The temporary image is no longer needed
        tmpImg = null;
        // Ok, we've got everything we need. Just load some other resources then
        setLoadProgress(90);
        bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        starfield = new Starfield(10);
        setLoadProgress(100);
        // Black with a full alpha byte; resetRound later sets it to 0 when play starts.
        this.backgroundColor = 0xFF000000;
    }

    private Starfield starfield;
    // Each group is {count, formation code, x position, slot...}
    private int[][] waveTable = { {
            4, 1, 0, 4, 5, 14, 15,
            4, -1, 0, 23, 24, 31, 32,
            8, 2, 1, 36, 22, 37, 25, 38, 30, 39, 33,
            8, -2, 2, 27, 26, 35, 34, 20, 21, 28, 29,
            8, 1, 3, 7, 6, 17, 16, 3, 2, 13, 12,
            8, -1, 4, 0, 1, 10, 11, 8, 9, 18, 19 } };

    /**
     * lastStage starts at -1 so the first drawPlayfieldBackground builds a stage; stageTicks and
     * waveTicks count 16 ms ticks; countdown counts milliseconds on the game-over screen.
     */
    private int gameOverTimer, lastStage = -1, stageTicks, waveTicks, countdown;
    public boolean paused2, roundActive;
    public int steerLimitX, frameTime;
    private int lastFireCount;
    private Vector entities = new Vector();
    private int lastSoundId = -1;
    /**
     * subTickRemainder carries the fractional tick, in 12-bit fixed point, from one updateWorld
     * call to the next.
     */
    public int attackerCount, subTickRemainder;
    /**
     * 0.3 in 20.12 fixed point: (3 << 12) / 10 = 1228. A fresh banner of 100 << 12 = 409600 lasts
     * about 334 ticks at this rate.
     */
    private final int bannerDecay = fixedRatio(3, 10);
    // Time until the next alien attack.
    private int attackCooldown;
    /**
     * Recomputed on each updateEnemies pass as the number of non-null aliens still in play.
     */
    private int activeCount;
    /**
     * Set when a boss dives on its own; while set, every later boss pick takes the escorted branch
     * until spawnWave clears it.
     */
    private boolean specialTriggered;

    /**
     * True between showing "Stage Clear" and spawning the next wave; it keeps the banner from
     * being shown twice.
     */
    private boolean stageClearing = false;

    /**
     * freezeActive stops new attacks and the stage-end check in updateEnemies until freezeTimer
     * runs out.
     */
    public boolean bonusActive, freezeActive;
    /**
     * freezeTimer counts ticks; bannerTimer is in 20.12 fixed point, and only its integer part is
     * passed to drawBanner.
     */
    private int freezeTimer, bannerTimer;
    private String bannerText;

    private Overlay overlay;

    /**
     * Indexed by stagePattern, so its four entries line up with the pattern codes 0 to 3.
     */
    private String stageSuffixes[] = { "", " - Confusion",
            " - Electrifying", " - Invasion" };
    /**
     * spawnWave reads this with the stage number before it is raised, so stage 3 gets pattern 1,
     * stage 6 pattern 3 and stage 9 pattern 2, and the cycle repeats every nine stages.
     */
    private int patternOrder[] = { 0, 0, 1, 0, 0, 3, 0, 0, 2 };

    public int stagePattern;

    private Ship player;

    /**
     * Alien entries are set to null instead of being removed, so indexes and the size stay fixed
     * while updateEnemies loops over them.
     */
    public Vector enemies;

    public ParticleSystem particles;

    /**
     * False from spawnWave until one updateEnemies pass finds that every alien's advance returned
     * true.
     */
    private boolean formationSettled;

    public EnemyPool bombs;

    public Pickups pickups;

    /**
     * Floating score texts drawn in smallFont.
     */
    private FloatingTextPool hud;

    /**
     * Falls back to smallFont the first time a stage is built.
     */
    private Font hudFont;

    public Main() {
    }

    /**
     * Builds fresh player, pools, particles and overlay for a new game. stageNumber is reset to 0
     * here, and spawnWave raises it to 1 for the first wave.
     */
    private void resetStage(int stage) {

        // The old objects are nulled and System.gc runs before the new ones are allocated, so both
        // sets need not be reachable at once.
        stageNumber = 0;
        score = 0;
        player = null;
        bombs = null;
        pickups = null;
        hud = null;
        particles = null;
        overlay = null;
        System.gc();
        // The Ship must exist before spawnWave, because every Alien is given this player
        // reference.
        player = new Ship(this, sprites);
        bombs = new EnemyPool(this, sprites);
        pickups = new Pickups(this, sprites);
        hud = new FloatingTextPool(smallFont);
        particles = new ParticleSystem(sprites);
        overlay = new Overlay();
        if (hudFont == null) {
            hudFont = smallFont;
        }
        addScore(0, 0, 0, false);
        // spawnWave below replaces this text at once with "Stage 1" plus the pattern suffix.
        showBanner("Stage " + 1);
        gameOverTimer = 0;
        spawnWave();

    }

    /**
     * The stage argument is only passed on to resetStage, which sets the stage number itself.
     */
    private void startStage(int stage) {
        resetStage(stage);
        resetRound();
        // Remember the stage so drawPlayfieldBackground only restarts when stageNumber differs from
        // it.
        lastStage = stageNumber;
        // frameTime restarts at 0 for each new stage.
        frameTime = 0;
    }

    /**
     * Called for each playfield entry, so the round flags and stageTicks are reset even when the
     * stage is kept.
     */
    private void resetRound() {
        roundActive = false;
        paused2 = false;
        // 216 is also the height in which drawBanner centres its text vertically.
        onSizeChanged(186, 216);
        backgroundColor = 0;
        System.gc();
        stageTicks = 0;
    }

    /**
     * Builds a screen-sized black background with white lines centred one font height apart,
     * starting one font height down. For example, with a font height of 14 the lines sit at y 14,
     * 28 and so on. A null entry leaves an empty row. The Graphics is returned so the caller can
     * draw more on it.
     */
    private Graphics renderLines(String[] lines) {
        clearBackground();
        System.gc();

        Image img = Image.createImage(screenWidth, screenHeight);
        setBackground(img);

        // Fill rect
        Graphics g = img.getGraphics();
        g.setColor(0x00000000);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(0x00FFFFFF);

        int y = g.getFont().getHeight();
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null) {
                    g.drawString(lines[i], img.getWidth() / 2, y,
                            Graphics.TOP | Graphics.HCENTER);
                }
                y += g.getFont().getHeight();
            }
        }
        return g;
    }

    /**
     * The Graphics argument is unused; the menu is the title image set as the background.
     */
    public void drawMenuBackground(Graphics g) {
        clearBackground();
        System.gc();
        setBackground(titleImage);
    }

    public void drawMenu(Graphics g) {
        paintScene(g);
    }

    /**
     * lastStage goes back to -1, so the next drawPlayfieldBackground builds a fresh stage.
     */
    public void resetGameState() {
        score = 0;
        bonus = 3;
        lastStage = -1;
    }

    public void drawStageStartBackground(Graphics g) {
        clearBackground();
    }

    /**
     * Leaves the stage-start state at the first frame, so nothing is drawn for it.
     */
    public void drawStageStart(Graphics g) {
        advanceState();
    }

    public void drawPlayfieldBackground(Graphics g) {
        // A new game sets lastStage to -1, which never equals stageNumber, so the first playfield
        // entry always builds a new stage. Later entries only reset the round state.
        if (lastStage != stageNumber) {
            startStage(stageNumber);
        } else {
            resetRound();
        }
    }

    public void drawStageEndBackground(Graphics g) {
    }

    public void drawStageEnd(Graphics g) {
        advanceState();
    }

    /**
     * Counts a finished game, draws the final score screen and starts the 2000 ms countdown that
     * drawHighScores runs down.
     */
    public void drawHighScoreBackground(Graphics g) {
        deaths++;
        renderLines(new String[] { "Game Over",
                "Score: " + score });
        countdown = 2000;
        paused2 = false;
    }

    public void drawHighScores(Graphics g) {
        // Clamped at 0 so a long frame cannot leave the countdown negative; the state advances on
        // the first frame that reaches 0.
        countdown = Math.max(countdown - elapsedMs, 0);
        if (countdown == 0) {
            advanceState();
        }
        paintScene(g);
    }

    public void drawPlayfield(Graphics g) {
        // Frame time is clamped to 1 to 150 ms. A 400 ms stall counts as 150 ms, so objects do not
        // jump, and a 0 ms frame still moves time forward.
        int elapsed = Math.min(elapsedMs, 150);
        elapsed = Math.max(1, elapsed);
        // Accumulates the elapsed play time, in millis.
        frameTime += elapsed;

        // Steering is copied every frame, while fire is only copied when fireCount changes.
        boolean fire = inputHandler.fire;
        // The fire flag is only copied when the fire count changes, so holding a key does not set
        // it again every frame.
        if (inputHandler.fireCount != lastFireCount) {
            player.fireRequested = fire;
            lastFireCount = inputHandler.fireCount;
        }
        player.steerLeft = inputHandler.left;
        player.steerRight = inputHandler.right;
        paintWorld(g, 0, viewHeight);
        // Draw the HUD of the game.
        resetTransform(g);

        g.setFont(hudFont);
        g.setColor(0x0000FF00);

        // The score is centred horizontally 3 pixels below the top edge.
        String fmtText = formatScore(score);
        int fmtW = hudFont.stringWidth(fmtText);
        g.drawString(fmtText, (screenWidth - fmtW) / 2, 3, Graphics.TOP
                | Graphics.LEFT);

        // The world update and paint run inside the viewport transform, and the banner is drawn
        // afterwards without it.
        applyViewport(g);
        updateAndPaint(g, elapsed);
        resetTransform(g);
        paintBanner(g);
    }

    // Formats the number with a dot between each group of three digits.
    private String formatScore(int score) {
        // Walks the digits from the right and puts a dot before every third one. For example,
        // 1234567 becomes "1.234.567" and 999 stays "999".
        String raw = String.valueOf(score), res = "";
        for (int i = raw.length() - 1, c = 0; i >= 0; i--, c++) {
            if (c % 3 == 0 && c != 0) {
                res = "." + res;
            }
            res = raw.charAt(i) + res;
        }
        return res;
    }

    private void updateAndPaint(Graphics g, int elapsed) {
        // The update runs first, so each frame shows the state after this frame's time.
        updateWorld(elapsed);
        paintWorld(g, elapsed);
    }

    private void updateWorld(int elapsedMs) {
        // Converts milliseconds into 16 ms ticks and keeps the remainder in 12-bit fixed point.
        // For 20 ms, (20 << 12) / 16 = 5120, giving 1 tick and 1024 carried over. The next 20 ms
        // gives 6144, which is 1 tick with 2048 carried. From here on, every call gets ticks, not
        // milliseconds.
        int scaled = (elapsedMs << 12) / 16 + subTickRemainder;
        subTickRemainder = scaled % 4096;
        elapsedMs = scaled >> 12;

        // Keep track of how many ticks since the round started
        stageTicks += elapsedMs;
        starfield.step(elapsedMs);
        player.update(elapsedMs);
        updateEnemies(elapsedMs);
        bombs.move(elapsedMs);
        pickups.advance(elapsedMs);
        hud.update(elapsedMs);
        waveTicks += elapsedMs;
        overlay.update(elapsedMs);
        // Alien contact is checked even while the ship explodes; the bomb and pickup checks below
        // are not.
        player.checkCollisions(enemies, particles);
        // Bomb hits and pickup collection are only checked while the ship is not exploding.
        if (!player.exploding) {
            player.hitShip(bombs.checkHit(player, particles), particles);
            applyPowerUp(pickups.collect(player, particles));
        }
        particles.update(elapsedMs);
        // Count down the banner display time
        bannerTimer -= bannerDecay * elapsedMs;
        // The text is dropped once the timer reaches zero; the timer is clamped so later banners
        // start from a clean value.
        if (bannerTimer <= 0) {
            bannerText = null;
            bannerTimer = 0;
        }
    }


    /**
     * Gives num / deno in 20.12 fixed point; for example, fixedRatio(28, 10) = 114688 / 10 =
     * 11468.
     */
    private int fixedRatio(int num, int deno) {
        return (num << 12)/deno;
    }

    /**
     * Runs once per update: it advances every alien, then either waits out a freeze or game over,
     * or launches attacks and handles the end of the stage.
     */
    private void updateEnemies(int elapsedMs) {
        int oscillation;
        Alien enemy;
        attackerCount = 0;
        activeCount = 0;

        boolean advanceWave = true;
        for (int i = 0; i < enemies.size(); i++) {
            enemy = (Alien) enemies.elementAt(i);
            // Aliens that reached the bottom are nulled in place rather than removed, so later
            // indexes do not shift during this loop.
            if (enemy== null) continue;
            if (enemy.reachedBottom) {
                enemies.setElementAt(null, i);
                continue;
            }
            activeCount++;
            if (enemy.state == Alien.ATTACK)
                attackerCount++;
            // A triangle wave from -32 to 32 with a period of 512 ticks: waveTicks 0 gives |0 -
            // 64| - 32 = 32, and waveTicks 256 gives |64 - 64| - 32 = -32.
            oscillation = Math.abs(waveTicks / 4 % 128 - 64) - 32;
            
            if (!enemy.advance(oscillation, formationSettled, elapsedMs)) {
                advanceWave = false;
            }
        }
        // formationSettled turns true once every alien reports settled from step in the same pass.
        // Attacks only start after that.
        if (advanceWave) {
            formationSettled = true;
        }
        // While frozen or during game over, the freeze timer only runs out once no alien is
        // attacking.
        if (freezeActive || gameOverTimer > 0) {
            // No new attacks are started and the stage is not ended here. freezePlayer's 100 ticks
            // only start counting once no alien is attacking.
            if (attackerCount > 0) {
                return;
            }
            freezeTimer -= elapsedMs;
            if (freezeTimer < 0)
                freezeActive = false;
        } else {
            // Attacks are held while the wingman is out but not docked.
            if (player.wingmanActive && !player.wingmanDocked)
                return;
            if (!formationSettled)
                return;
            // Start the enemy attacking, maybe.
            final int concurrentLimit = 2 + Math.min(
                                               (stageNumber + 1) / 5, 4);
            // The limit is 2 + min((stage + 1) / 5, 4): 2 on stage 1, 3 on stage 4 and 6 from
            // stage 19. Because && binds tighter than ||, an attack is tried when the cooldown has
            // expired with fewer attackers than the limit, or whenever no more aliens than the
            // limit remain. The cooldown is decremented on each pass that reaches this test.
            if ((attackCooldown -= elapsedMs) < 0
                    && attackerCount < concurrentLimit || activeCount <= concurrentLimit) {
                // A random index can land on a null or unseated alien; then no attack starts on
                // this pass, and the cooldown stays below zero so the next pass tries again.
                int i = RandomTrig.nextRandomBelow(enemies.size());
                enemy = (Alien) enemies.elementAt(i);
                if (enemy != null && enemy.seated) {
                    // i now holds the alien's slot, which the escort search compares against. The
                    // cooldown becomes max(200 - 30 * stage, 10): 170 on stage 1 and 10 from stage
                    // 7 on.
                    i = enemy.slot;
                    // Cooldown shrinks as the stage number rises, down to 10
                    attackCooldown = Math.max(200 - stageNumber * 30, 10);

                    if (enemy.type == 2) {
                        // Besides the flags, a random draw below 100 of at most 60 also picks the
                        // escorted branch.
                        final boolean capture = player.wingmanActive
                                || specialTriggered || (i < 36 && i > 39)
                                || bonusActive
                                || RandomTrig.nextRandomBelow(100) <= 60;
                        if (capture) {
                            boolean updir = false;
                            enemy.startTrack(0, false);
                            // Send the boss's wingmen as well.
                            enemy.escorts = 0;
                            // The scan runs from the end of the vector and takes seated aliens
                            // whose slot is 13, 14 or 15 below the boss's slot; for boss slot 37,
                            // that is slots 22, 23 and 24.
                            for (int i2 = enemies.size() - 1; i2 >= 0; i2--) {
                                Alien wingman = (Alien) enemies
                                        .elementAt(i2);
                                if (wingman == null || !wingman.seated)
                                    continue;
                                if (wingman.slot == i - 15
                                        || wingman.slot == i - 14
                                        || wingman.slot == i - 13) {
                                    // Fly the wingmen down with the boss
                                    wingman.startTrackAt(1,
                                            enemy.facingLeft ? 1 : 0, updir);
                                    // At most two wingmen follow the boss.
                                    if (++enemy.escorts > 1)
                                        break;
                                }
                            }
                        } else {
                            // Dive the boss down
                            enemy.startTrackAt(1, (enemy.slot < 38 ? 1 : 0),
                                    true);
                            // The flag sends every later boss on this stage into the escorted
                            // branch.
                            specialTriggered = true;
                        }
                    } else {
                        // Dive down normally.
                        enemy.startTrack(0, false);
                    }
                }
            }
            if (activeCount == 0) {
                // All enemies are gone: show the banner, then start the next
                // stage once it has faded.
                if (stageClearing && bannerTimer < 4096) {
                    // Cleared before spawning so a failure in spawnWave does not leave the stage
                    // in the clearing phase.
                    stageClearing = false;
                    try {
                        spawnWave();
                    } catch (OutOfMemoryError e) {
                        // On this retry, stageNumber has already been raised by the failed call, so
                        // the retried wave uses the next stage number.
                        System.gc();
                        if (stagePattern == 1) {
                            spawnWave();
                        }
                    }
                } else if (bannerTimer <= 0) {
                    // Only shown once the previous banner has run out, so a stage banner still on
                    // screen delays it.
                    showBanner("Stage Clear");
                    stageClearing = true;
                }
            }
        }
    }

    public void showBanner(String str) {
        // 100 << 12 = 409600; it runs down by bannerDecay for each tick in updateWorld.
        bannerTimer = 100 << 12;
        bannerText = str;
    }

    private void paintBanner(Graphics g) {
        if (bannerText == null)
            return;
        // Passes only the integer part of the timer, which drawBanner uses as its animation step.
        drawBanner(g, bannerText, bannerTimer >> 12);
    }

    /**
     * Freezes and resets the player and marks the bonus, which also sends later boss picks into
     * the escorted branch.
     */
    public void activateBonus() {
        freezePlayer(true);
        bonusActive = true;
    }

    /**
     * Freeze the player in place.
     */
    public void freezePlayer(boolean bonus) {
        // Does nothing when bonus is false. When true, the ship is reset and marked exploding, and
        // aliens stop starting attacks for 100 ticks.
        if (bonus) {
            player.reset();
            freezeActive = true;
            freezeTimer = 100;
            player.exploding = true;
        }
    }

    private void drawBanner(Graphics g, String txt, final int aniTick) {
        // The text is centred across the screen and within a height of 216 pixels.
        int x = (screenWidth - bigFont.stringWidth(txt)) / 2, y = (216 - bigFont
                .getHeight()) / 2;
        int color;
        // normRand is |cos| scaled by 510 and shifted down 12 bits; green is normRand capped at
        // 255, and blue is half of normRand.
        int normRand = (Math.abs(RandomTrig.cos(aniTick * 12868 / 100))
                * 255 * 2) >> 12;
        int half = normRand / 2;
        color = normRand > 255 ? 255 : normRand;
        color = 0xFF0000 | color << 8 | half;
        // The bitwise NOT flips every channel, so red comes out 0. For example, normRand 0 gives
        // 0xFF0000, which is drawn as 0x00FFFF.
        g.setColor(~(color));
        g.setFont(bigFont);
        g.drawString(txt, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    public void gameOver() {
        // 6400 is counted down by tickGameOver from paintWorld with the clamped frame
        // milliseconds; at 16 ms per frame that is 400 frames. While it is positive, updateEnemies
        // treats the game as frozen.
        gameOverTimer = 100 * 64;
        showBanner("Game Over");
    }

    public void loopSound(int soundId) {
    }

    public void stopSound(int soundId) {
    }

    /**
     * This increments stageNumber and adds a wave of new enemies to the level.
     */
    private void spawnWave() {
        // Sets up the next stage. stageNumber is raised here and both the pattern and the difficulty
        // come from it.
        bonusActive = specialTriggered = false;
        // Every third stage gets a special pattern.
        stagePattern = patternOrder[stageNumber
                % patternOrder.length];
        // Name the stages.
        stageNumber++;
        // The suffix comes from the pattern chosen before the increment, so "Stage 6 - Invasion"
        // uses patternOrder[5].
        showBanner("Stage " + stageNumber + stageSuffixes[stagePattern]);
        // Set up initial formation data
        int idx, pathSpeed, seekerWave, attr, speed;
        // Reset so that attacks wait until the new aliens report themselves settled.
        formationSettled = false;
        // Free enemy slot book
        enemies = null;
        System.gc();
        enemies = new Vector();
        Alien enemy;
        // Invasion builds 125 aliens with random start values from 300 to 3299 and no formation
        // data.
        if (stagePattern == 3) {
            // Invasion
            for (int i = 0; i < 5 * 25; i++) {
                int startDelay = 300 + RandomTrig.nextRandomBelow(3000);
                enemy = new Alien(this, sprites, player, this.stageNumber, startDelay, 3);
                enemies.addElement(enemy);
            }
        } else {
            speed = fixedRatio(28, 10);
            // speed is 2.8 in fixed point (11468), so pathSpeed is 0.6 * speed = 6880.
            pathSpeed = (100 * 6 * speed / 10) / 100;
            // waveTable has a single row, so idx is 0 for every stage.
            idx = (stageNumber - 1) % waveTable.length;
            int[] wave = waveTable[idx];
            // Each row is a run of groups {count, formation code, x position, then count slots};
            // the row's six groups use each slot from 0 to 39 exactly once, and the loop reads
            // groups until pos reaches the row end. The seeker count is (stage / 4) * 2: 0 for
            // stages 1 to 3, 2 on stage 4 and 4 on stage 8.
            int pos = 0;
            // This many guys will get seekers.
            seekerWave = (stageNumber/4)*2;

            while (true) {

                int isize = wave[pos++];
                int attractor = wave[pos++];
                // Confusion stages replace every group's formation code with 7.
                if (stagePattern == 1) attractor = 7;

                // The group's x position becomes a 20.12 value plus 1.5, that is + 6144.
                attr = (wave[pos++]<<12) + fixedRatio(15, 10);
                for (int j = 0; j < isize; j++) {
                    // Because + binds tighter than >>, the whole sum is shifted down; each alien j
                    // in the group adds j * fixedDiv(73728, speed) to the group's base value.
                    enemy = new Alien(this, sprites, player, stageNumber, overlay,
                            new OutlineShape(attractor),
                            FixedMath.fixedMul(attr,
                            FixedMath.fixedDiv(2048000, speed))
                            + j * FixedMath.fixedDiv(73728, speed) >> 12,
                            wave[pos++], pathSpeed,  speed);
                    enemies.addElement(enemy);
                }

                // seekerWave is decremented once per group, so each group gets at most one seeker,
                // placed one step past the group and reusing its last slot.
                if (seekerWave-- > 0) {
                    enemy = new Alien(this, sprites, player, stageNumber, overlay,
                            new OutlineShape(attractor),
                            FixedMath.fixedMul(attr,
                            FixedMath.fixedDiv(2048000, speed))
                            + isize * FixedMath.fixedDiv(73728, speed) >> 12,
                            wave[pos - 1], pathSpeed,  speed);
                    enemy.seeker = true;
                    enemies.addElement(enemy);
                }


                // The loop depends on the groups filling the row exactly, so the count fields must
                // match the slot lists.
                if (pos >= wave.length)
                    break;
            }
             // Every tenth stage skips the armour. Otherwise k = min(8 * (stage - 1), 30): 0 on
             // stage 1, 8 on stage 2 and 30 from stage 5 on.
             if (stageNumber % 10 != 0) {
                 final int maxArmor = 2;
                 // 8 more armored aliens per stage, at most 30
                 for (int k = Math.min( 8 * (stageNumber - 1), 30);
                     k > 0; ) {
                     // The same alien can be drawn again, up to maxArmor. k only drops on a
                     // successful raise, so the loop keeps drawing until k aliens below maxArmor
                     // have been raised.
                     enemy = (Alien) enemies.elementAt(
                             RandomTrig.nextRandomBelow(enemies.size()));
                     if (enemy.health < maxArmor) {
                         enemy.health++;
                         k--;
                     }
                 }
             }
        }
        System.gc();
    }

    private void paintWorld(Graphics g, int elapsedMs) {

        final int sx = viewWidth, sy = viewHeight;
        // The same scale value is handed to every renderer below, so all layers are drawn at one
        // scale.
        final int sfact = 3072;

        starfield.render(g, sx, sy, sfact);

        bombs.render(g, sfact);
        particles.render(g, sx, sy, sfact);
        
        // Render lives
        for (int i = 0; i < player.lives; i++) {
            // One life icon per life, 16 pixels apart at y 272, using frame 3 of the non-rotated
            // set.
            sprites[1].drawRotated(g, sfact, 3, i*16, 272, 0, 0);
        }

        // Render enemy
        for (int i = 0; i < enemies.size(); i++) {
            // Seated aliens are drawn in this first pass; aliens in flight are drawn in the
            // second, so they appear over the formation.
            Alien enemy = (Alien) enemies.elementAt(i);
            if (enemy == null || !enemy.seated)
                continue;
            enemy.paint(g, sfact);

        }
        for (int i = 0; i < enemies.size(); i++) {
            Alien enemy = (Alien) enemies.elementAt(i);
            if (enemy == null || enemy.seated)
                continue;
            enemy.paint(g, sfact);

        }

        // Pickups and the overlay are drawn over the player, and the floating score text is drawn
        // last over everything.
        player.paint(g, sfact, smallFont);
        pickups.paint(g, sfact, smallFont);
        overlay.draw(g, sx, sy, sfact);
        // Only runs while the timer is positive, so requestHighScoreCheck fires once, on the frame
        // the timer reaches zero.
        if (gameOverTimer > 0) {
            tickGameOver(elapsedMs);
        }

        hud.render(g, sfact);
    }

    private void tickGameOver(int elapsedMs) {

        gameOverTimer -= elapsedMs;

        if (gameOverTimer <= 0) {
            requestHighScoreCheck();
        }

    }

    /**
     * A life is awarded when the score crosses 20000 or 60000. For example, 19800 + 400 crosses
     * 20000. Because the test uses ||, a single amount that crosses both thresholds gives only one
     * life. With color set, the amount floats up from (x, y) in yellow at -0.3 per tick.
     */
    public void addScore(final int amount, int x, int y, final boolean color) {
        // Extra life at 20000 and 60000 points
        if (score < 20000 && score + amount >= 20000
                || score < 60000 && score + amount >= 60000) {
            player.lives++;
            playSound(10);
        }
        score += amount;
        if (color) {
            hud.spawn(
                    formatScore(amount), x, y,
                    0, -fixedRatio(3, 10), 0xFFFF00);
        }
    }

    public void playSound(int soundId) {
    }

    private void applyPowerUp(int type) {

        // -1 from Pickups.collect means nothing was collected this tick.
        if (type == -1)
            return;
        // Money (type 0) only plays the sound, because its score was already added in collect.
        playSound(9);
        switch (type) {
        case 0:
            return;
        case 1:
            // Type 1's strength is taken from the ship's position minus one unit, so it depends on
            // where the ship was when it collected the pickup.
            player.boostStrengths[type] = player.posX - 4096;
            break;
        case 2:
            player.boostStrengths[type] = 4096 * 4;
            break;
        case 3:
            player.boostStrengths[type] = 4096 * 50;
            playSound(11);
            break;
        }
        // Every power-up type lasts 100 units in 20.12 fixed point, so collecting the same type
        // again restarts its timer.
        player.boostTimers[type] = 4096 * 100;
    }
}
