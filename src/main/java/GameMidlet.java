/*
 * Abstract game shell for a MIDP application. The constructor picks a canvas through getPlatform,
 * adds an offscreen buffer when the canvas is not double buffered, and restores three high scores
 * from the record store "s". startApp resets the game and starts one thread whose run method loads
 * resources and then loops every frameDelay ms: it applies any change of nextState through
 * changeState, times the frame, copies key state from input into inputHandler and calls
 * requestRepaint. paintFrame shows a loading swirl until loading ends, then dispatches on the
 * state number to the subclass draw methods. Key handlers, commandAction and advanceState move
 * play on mainly by setting nextState, which the loop applies.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameMidlet extends MIDlet implements Runnable, CommandListener
{

    /**
     * Created once by startApp; a resume after pauseApp leaves it running.
     */
    protected Thread gameThread;

    protected boolean paused;

    /**
     * Target milliseconds per loop pass; run schedules each pass at now + frameDelay.
     */
    protected int frameDelay = 33;

    /**
     * Serves as getPlatform's cache; the constructor casts it to Canvas, so whatever getPlatform
     * returns must also be a Canvas.
     */
    public static Renderable platform;

    public Canvas canvas;
    /**
     * Where the view rectangle starts on screen: set by setViewSize to centre a smaller view, and
     * 0 when the view is as large as the screen.
     */
    protected int viewOffsetY;
    protected int viewOffsetX;
    public int viewHeight;
    public int viewWidth;
    /**
     * Absolute translation computed by paintWorld and restored by applyViewport.
     */
    private int translateY;
    private int translateX;

    public int screenHeight;
    public int screenWidth;
    /**
     * Set by setViewSize, resetTransform and resumeGame; paintWorld then clears the whole screen
     * once before drawing.
     */
    public boolean redrawNeeded;
    public boolean colorDisplay;


    public Command okCommand;
    protected Command exitCommand;
    protected Command newGameCommand;
    protected Command instructionsCommand;
    protected Command aboutCommand;
    protected Command highScoresCommand;


    protected boolean resetDone;
    /**
     * States 0 to 4 select the draw methods in renderState and renderOverlay, and 5 is name entry
     * after a high score. resetGame sets -1, which forces the loop to enter state 0.
     */
    protected int state;
    /**
     * Requested state; run calls changeState whenever it differs from state.
     */
    protected int nextState;
    /**
     * Milliseconds since the last changeState, never capped; keyPressed lets fire skip a screen
     * only after 500.
     */
    public int stateTime;

    /**
     * Written by keyPressed and keyReleased; run copies it into inputHandler on each pass, so game
     * code sees one snapshot per frame.
     */
    protected StateFlags input;

    /**
     * False until run finishes loadResources; until then paintFrame draws only the loading screen.
     */
    protected boolean initialized;
    /**
     * Loading percentage fed to drawSwirl: 2, 5 and 10 in the constructor, then 10 to 100 through
     * setLoadProgress.
     */
    protected int loadProgress;

    protected TextField nameField;
    /**
     * Index chosen by advanceState where the name typed in nameField is stored on OK.
     */
    protected static int highScoreSlot;
    protected static int[] highScoreValues = new int[3];
    protected static String[] highScoreNames = new String[3];
    private boolean repaintPending;

    public StateFlags inputHandler;
    public int stageNumber;
    public int frameCount;
    protected Vector pendingList;
    /**
     * Milliseconds since the previous pass, capped at 200 so that a stall feeds the game at most
     * 200 ms at once.
     */
    public int elapsedMs;

    public int score;

    public Image background;
    /**
     * Used only when the canvas is not double buffered: paintFrame draws into it and copies it to
     * the screen in one drawImage.
     */
    private Graphics offscreenGraphics;
    private Image offscreenImage;

    /**
     * Shared by drawSwirl calls: after the first full swirl, swirlPosition records the row after
     * the one where the last progress swirl stopped.
     */
    private static boolean introRendered;
    private static int swirlPosition;
    protected int baseOffsetY;
    protected int baseOffsetX;
    /**
     * When false, fire never skips the menu or stage screens.
     */
    public boolean skipAllowed = true;
    public boolean waveActive;
    /**
     * Checked at stage end: 0 or less ends play, and any other value starts the next stage.
     */
    public int bonus;
    public int backgroundColor;

    public GameMidlet()
    {
        this.inputHandler        = new StateFlags();
        platform     = getPlatform();
        platform.setListener(this);
        canvas       = (Canvas)platform;
        screenWidth  = canvas.getWidth();
        screenHeight = canvas.getHeight();

        final Display display = Display.getDisplay(this);
        display.setCurrent(canvas);

        // Without hardware double buffering, paintFrame composes each frame in this full-screen
        // image and copies it out in one step.
        if (!canvas.isDoubleBuffered())
        {
            offscreenImage = Image.createImage(screenWidth, screenHeight);
            offscreenGraphics = offscreenImage.getGraphics();
        }

        //Color display.
        colorDisplay = display.isColor() && display.numColors() >= 255;

        // Each progress step repaints at once; initialized is still false, so paintFrame draws the
        // loading swirl up to this percentage.
        loadProgress = 2;
        requestRepaint();

        pendingList = new Vector();
        input  = new StateFlags();
        setViewSize(screenWidth, screenHeight);

        newGameCommand      = new Command("New game",     Command.SCREEN, 0);
        instructionsCommand = new Command("Instructions", Command.SCREEN, 1);
        highScoresCommand   = new Command("High scores",  Command.SCREEN, 2);
        aboutCommand        = new Command("About",        Command.SCREEN, 6);
        exitCommand         = new Command("Exit",         Command.SCREEN, 7);
        okCommand           = new Command("OK",           Command.SCREEN, 8);

        canvas.setCommandListener(this);

        loadProgress = 5;
        requestRepaint();

        // saveHighScores writes a leading '|' followed by three "value,name|" entries. Splitting
        // "|120,ANN|80,BO|0,|" on '|' gives "", "120,ANN", "80,BO", "0," and "", so j skips the
        // leading empty piece and reads three entries. Only the first comma separates value from
        // name, so a name may hold commas.
        String hstext = this.loadString("s", null);
        if(hstext != null)
        {
            int j = 0;
            String hssplit[] = splitString(hstext, '|');
            j++;
            for(int i = 0; i < 3; i++)
            {
                String tmp = hssplit[j++];
                int commaPos = tmp.indexOf(',');
                highScoreValues[i] = Integer.parseInt(tmp.substring(0, commaPos));
                highScoreNames[i] = tmp.substring(commaPos + 1);
            }

        }
        else
            for(int j = 0; j < 3; j++)
                highScoreNames[j] = "";

        loadProgress = 10;
        requestRepaint();
    }

    public void startApp()
    {
        // A resume after pauseApp only clears the flag, so the running game continues; a first
        // start resets to the menu and starts the single game thread.
        if(paused)
            paused = false;
        else
        {
            resetGame();
            if(gameThread == null)
            {
                gameThread = new Thread(this);
                gameThread.start();
            }
        }
    }

    public void pauseApp()
    {
        paused = true;
    }

    public void destroyApp(boolean flag)
    {
    }

    public void onSizeChanged(int sw, int sh)
    {
        // The background image is dropped, so the view takes the new size until setBackground is
        // called again.
        background = null;
        setViewSize(sw, sh);
        clearPending();
    }

    public void clearBackground()
    {
        setBackground((Image)null);
    }

    public void setBackground(Image background)
    {
        this.background = background;
        // A background image sets the view to its own size, which paintWorld scrolls when it is
        // larger than the screen; null falls back to the whole screen.
        if(background == null) {
            setViewSize(screenWidth, screenHeight);
        } else {
            setViewSize(background.getWidth(), background.getHeight());
        }
        clearPending();
    }

    protected Form showMessage(String title, String msg)
    {
        return showMessageForm(title, msg, true);
    }

    protected Form showMessageForm(String title, String msg, boolean okCommand)
    {
        // The form replaces the canvas on the display; the OK branch of commandAction puts the
        // canvas back.
        final Form form = new Form(title);
        form.append(msg);
        if(okCommand) form.addCommand(this.okCommand);
        form.setCommandListener(this);
        Display.getDisplay(this).setCurrent(form);
        return form;
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if(command == highScoresCommand)
        {
            String s = "";
            for(int i = 0; i < 3; i++)
                s = s + (i + 1) + ". " +
                    highScoreValues[i] + " " +
                    highScoreNames[i] + "\n";

            showMessage("High scores", s);
        }
        else if(command == aboutCommand)
        {
            showMessage("About", "Atomic Galaxa v1.4, \u00a9 Brightfield Games");
        }
        else if(command == instructionsCommand)
        {
            showMessage("Instructions", "Aliens have decided to come visit earth.  Your mission is to stop them.  Shoot aliens, get powerups, and avoid the alien bombs.  If your ship is captured, you can shoot the alien captor to get a double-ship for added firepower.\n\nPowerups:\n(L) Lightening - send huge lightening sparks towards the invaders!\n(F) Fast shots - shoot faster!\n(M) Multiple shots - shoot more!\n\nControls:\nUse left and right (4 and 6) to steer your ship, and fire (5) to shoot.");
        }
        else if(command == exitCommand)
        {
            // Exit quits only from state 0; in any other state resetGame sends play back to the
            // menu on the next loop pass.
            if(state == 0)
            {
                notifyDestroyed();
            } else
            {
                resetGame();
            }
        }
        else if(command == newGameCommand)
        {
            // Only requests the state; run applies it through changeState, which resets the score
            // on the first stage start after a reset.
            nextState = 3;
        }
        else if(command == okCommand)
        {
            Display.getDisplay(this).setCurrent(canvas);
            // In state 5 the typed name goes into the slot that advanceState freed, cut to 8
            // characters, and the table is saved before returning to the menu.
            if(state == 5)
            {
                String s = nameField.getString();
                if(s.length() > 8)
                    s = s.substring(0, 8);
                // '|' separates the saved records, so it is stored as '/'.
                s = s.replace('|', '/');
                highScoreNames[highScoreSlot] = s;
                highScoreValues[highScoreSlot] = score;
                nameField = null;
                saveHighScores();
                resetGame();
            }
        }
    }

    protected void saveHighScores()
    {
        // Builds "|v,n|v,n|v,n|"; the leading separator produces the empty piece that the
        // constructor skips when reading the record back.
        String hstext = "";
        hstext = hstext + '|';
        for(int i = 0; i < 3; i++)
            hstext = hstext + highScoreValues[i] + "," + highScoreNames[i] + "|";

        saveString("s", hstext);
    }

    public boolean saveString(String recordName, String data)
    {
        return saveRecord(recordName, data.getBytes());
    }

    public boolean saveRecord(String recordName, byte data[])
    {
        // The old store is deleted first, so the new data becomes record ID 1 of a fresh store,
        // which is where loadRecord reads it. A missing store makes the delete throw, and that is
        // ignored.
        Runtime.getRuntime().gc();
        try
        {
            RecordStore.deleteRecordStore(recordName);
        }
        catch(Exception ignore)
        {
        }
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore(recordName, true);
            recordstore.addRecord(data, 0, data.length);
            recordstore.closeRecordStore();
            recordstore = null;
            return true;
        }
        catch(Exception ignore)
        {
            // Any failure closes the store if it was opened and returns false.
            try
            {
                if(recordstore != null)
                    recordstore.closeRecordStore();
            }
            catch(Exception e) {}
            return false;
        }
    }

    public String loadString(String recordName, String defaultValue)
    {
        // Decodes with the platform default encoding, the same one saveString uses in getBytes.
        byte data[] = loadRecord(recordName, null);
        if(data != null)
            return new String(data);
        else
            return defaultValue;
    }

    public byte[] loadRecord(String recordName, byte defaultValue[])
    {
        RecordStore recordstore = null;
        try
        {
            // Opening with false fails when the store does not exist, so a missing record yields
            // defaultValue; finally closes the store on every path, including after the return.
            recordstore = RecordStore.openRecordStore(recordName, false);
            byte retval[] = recordstore.getRecord(1);
            return retval;
        }
        catch(Exception ignore)
        {
        } finally {
            if(recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                }
                catch(final Exception e) {}
            }
        }
        return defaultValue;
    }

    public void paintScene(Graphics g)
    {
        paintWorld(g, 0, 0);
    }

    /**
     * Scrolls the view so that (logicPos, drawPos) sits at the screen centre, clamped so that no
     * space outside the view shows. Example: screenWidth 176, viewWidth 400 and logicPos 380 give
     * 88 - 380 = -292, clamped up to -224, so the view's right edge meets the screen's right edge;
     * logicPos 50 gives 38, clamped down to 0. When the view is narrower than the screen the
     * result is always 0, and viewOffsetX centres it instead.
     */
    public void paintWorld(Graphics g, int logicPos, int drawPos)
    {
        // The whole screen is cleared only on the first draw after a layout change, and only when
        // the view may leave screen areas uncovered; otherwise the view area alone is filled or
        // covered by the background.
        boolean clear = redrawNeeded && (background == null || viewWidth < screenWidth ||
            viewHeight < screenHeight);
        resetTransform(g);
        redrawNeeded = false;
        g.setColor(backgroundColor);
        if(clear)
            g.fillRect(0, 0, screenWidth, screenHeight);
        translateX = baseOffsetX + viewOffsetX + Math.min(Math.max(screenWidth / 2 - logicPos, -viewWidth + screenWidth), 0);
        translateY = baseOffsetY + viewOffsetY + Math.min(Math.max(screenHeight / 2 - drawPos, -viewHeight + screenHeight), 0);
        g.translate(translateX, translateY);

        if(background == null)
        {
            if(!clear)
                g.fillRect(0, 0, viewWidth, viewHeight);
        }
        else
        {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // Clips later drawing to the view rectangle while keeping this translation.
        applyViewport(g);
    }

    /**
     * Draws rows of a ring-shaped emblem centred on the screen, up to percent of its height. Each
     * pixel samples four sub-pixel points, so colors[0..4] give a smoothed edge and colors needs
     * five entries. Coordinates are 8.8 fixed point, so step 256 draws every row and 512 every
     * second row.
     */
    public void drawSwirl(Graphics g, int percent, int colors[], int step)
    {
        int radius;
        if(screenWidth < screenHeight)
        {
            radius = screenWidth;
        }
        else
        {
            radius = screenHeight;
        }
        radius /= 5;
        // radius in 8.8 fixed point
        int extent = radius << 8;
        int from = -extent;
        // Example: a 176 x 208 screen gives radius 35 and extent 8960; percent 50 gives to = -8960
        // + 8960 = 0, which is the upper half.
        int to = from + (extent * 2 * percent) / 100;

        int top;
        // After the intro swirl, a call resumes at the row after the previous call's end when that
        // row lies below the centre, so rising progress adds only new rows.
        if(swirlPosition > 0 && introRendered)
            top = swirlPosition;
        else
            top = from;
        if(introRendered)
            swirlPosition = to + 1;

        int cx = screenWidth / 2;
        int cy = screenHeight / 2;

        for(int y = top; y < to; y += step)
            for(int x = from; x < extent; x += 256)
            {
                // s counts how many of the pixel's four sample points, offset by 128 (half a pixel
                // in 8.8), fall inside the shape.
                int s = 0;
                if(isInRing(x, y, radius))
                    s++;
                if(isInRing(x + 128, y, radius))
                    s++;
                if(isInRing(x, y + 128, radius))
                    s++;
                if(isInRing(x + 128, y + 128, radius))
                    s++;
                if(s > 0)
                {
                    g.setColor(colors[s]);
                    g.fillRect((x >> 8) + cx, (y >> 8) + cy, 1, 1);
                }
            }
    }

    /**
     * Coordinates are halved along with r until r is at most 32, which keeps the squared terms
     * within int range. Points beyond r, or with squared distance under 225/10000 of r squared,
     * are out. In the band between 625/10000 and 8100/10000 a point is kept only when |x| exceeds
     * half of |y| above the centre, or is at most half of |y| below it; the row y = 0 is dropped
     * in that band.
     */
    private static final boolean isInRing(int x, int y, int r)
    {
        while(r > 32)
        {
            r >>= 1;
            x >>= 1;
            y >>= 1;
        }
        int sqr = ((r * r) << 8);

        int sqdist = (x * x + y * y) >> 8;
        if(sqdist > sqr || sqdist < (225 * sqr) / 10000 || ((sqdist > (625 * sqr) / 10000) && (sqdist < (8100 * sqr) / 10000) && !((y < 0 && Math.abs((x << 8) / y) > 128) || (y > 0 && Math.abs((x << 8) / y) <= 128))))
            return false;
        return true;
    }

    public void paintFrame(Graphics g)
    {
        // Clear the flag first, so only one paint renders a frame for each request.
        boolean paintPending = repaintPending;
        repaintPending = false;
        Graphics og = offscreenGraphics == null ? g : offscreenGraphics;
        // Before run finishes loading, only the loading screen is drawn: a dim full swirl once,
        // then the bright swirl up to loadProgress over it, plus two text lines.
        if(!initialized)
        {
            if(!introRendered)
            {
                og.setColor(backgroundColor);
                og.fillRect(0, 0, screenWidth, screenHeight);
                drawSwirl(og, 100, new int[] {
                    0, blendColor(0, 0xff708070, 64), blendColor(0, 0xff708070, 128), blendColor(0, 0xff708070, 192), 0xff708070
                }
                , 512);
                introRendered = true;
            }
            int lp = loadProgress;
            drawSwirl(og, lp, new int[] {
                0, blendColor(0, 0xffffff00, 64), blendColor(0, 0xffffff00, 128), blendColor(0, 0xffffff00, 192), 0xffffff00
            }
            , 256);

            og.setColor(0xffffff);
            og.drawString("Atomic Galaxa", screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
            Font f = og.getFont();
            og.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            og.drawString("\u00a9 Brightfield Games", screenWidth / 2, screenHeight - 4, Graphics.BOTTOM | Graphics.HCENTER);
            og.setFont(f);
        }
        else
        if(paintPending)
        {
            try
            {
                // frameCount is 0 only right after changeState, so a state's background is drawn
                // once and its overlay on every frame. Exceptions from the subclass are dropped,
                // and the frame still counts.
                if(frameCount == 0)
                    renderState(og);
                renderOverlay(og);
            }
            catch(Throwable ignore) {}
            frameCount++;
        }
        if(offscreenGraphics != null)
            g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Interpolates each RGB channel linearly: offset 0 gives color1 and 255 gives color2. The top
     * byte is masked off, so alpha is lost. Example: blendColor(0, 0xffff00, 128) gives red and
     * green of 255 * 128 / 255 = 128, which is 0x808000.
     */
    public static int blendColor(int color1, int color2, int offset)
    {
        if(offset > 255)
            offset = 255;
        return (((color1 >> 16) & 255) * (255 - offset) + ((color2 >> 16) & 255) * offset) / 255 << 16 |
            (((color1 >> 8) & 255) * (255 - offset) + ((color2 >> 8) & 255) * offset) / 255 << 8 |
            ((color1 & 255) * (255 - offset) + (color2 & 255) * offset) / 255;
    }

    public void keyPressed(int keyCode)
    {
        if(paused)
            return;
        int action = canvas.getGameAction(keyCode);

        switch(action)
        {
        // Pressing a direction clears its opposite, so the latest of left or right wins even while
        // the first is still held.
        case Canvas.RIGHT:
            input.right = true;
            input.left     = false;
            return;

        case Canvas.LEFT:
            input.left     = true;
            input.right = false;
            return;

        // After 500 ms in the menu, high-score, stage-start or stage-end state, fire advances the
        // state instead of shooting.
        case Canvas.FIRE:
            if((stateTime > 500) && skipAllowed)
            {
                switch(state)
                {
                case 0:
                case 2:
                case 3:
                case 4:
                    advanceState();
                    return;
                }
            }
            // fireCount grows on every press that is not used to skip a screen, and changeState
            // does not clear it.
            input.fire = true;
            input.fireCount++;
            return;

        case Canvas.UP:
            input.up = true;
            input.down     = false;
            return;

        case Canvas.DOWN:
            input.down = true;
            input.up     = false;
            return;
        }
    }

    public void keyReleased(int keyCode)
    {
        if(paused)
            return;
        int action = canvas.getGameAction(keyCode);

        switch(action)
        {
        // Releasing clears only that key's flag; the opposite direction stays as keyPressed left
        // it.
        case Canvas.RIGHT:
            input.right = false;
            return;

        case Canvas.LEFT:
            input.left = false;
            return;

        case Canvas.FIRE:
            input.fire = false;
            return;

        case Canvas.UP:
            input.up = false;
            return;

        case Canvas.DOWN:
            input.down = false;
            return;
        }
    }


    /**
     * Returns one piece per separator plus one and keeps empty pieces: "a||b" gives "a", "", "b",
     * and an empty string gives one empty piece.
     */
    public static String[] splitString(String data, char by)
    {
        Vector match = new Vector();
        int end = 0;
        int start;
        for(start = data.indexOf(by); start >= 0; start = data.indexOf(by, end))
        {
            match.addElement(data.substring(end, start));
            end = start + 1;
        }

        match.addElement(data.substring(end, data.length()));
        String out[] = new String[match.size()];
        for(int i = 0; i < out.length; i++)
            out[i] = (String)match.elementAt(i);

        return out;
    }


    /**
     * Tries two vendor UI classes by reflection; when one loads, a canvas class is created by
     * name, so that class needs a public no-argument constructor and must implement Renderable.
     * Any failure, including a failed cast, falls through to the next choice and finally to
     * GameCanvas. The result is cached in platform.
     */
    public static Renderable getPlatform()
    {
        if(platform != null)
        {
            return platform;
        }
        try
        {
            Class.forName("com.nokia.mid.ui.DirectGraphics");
            platform = (Renderable)Class.forName("CommandGameCanvas").newInstance();
        }
        catch(Exception s60Exception)
        {
            try
            {
                Class.forName("com.siemens.mp.ui.Image");
                platform = (Renderable)Class.forName("LightGameCanvas").newInstance();
            }
            catch(Exception s40Exception)
            {
                platform = new GameCanvas();
            }
        }
        return platform;
    }

    public void run()
    {
        // Turns the backlight fully on.
        platform.setLights(0, 100);
        // Loading runs on this thread while paintFrame shows progress; setting initialized
        // afterwards switches paintFrame to state drawing.
        if(!initialized)
        {
            loadResources();
            setLoadProgress(100);
            canvas.addCommand(instructionsCommand);
            canvas.addCommand(highScoresCommand);
            canvas.addCommand(aboutCommand);
            canvas.addCommand(exitCommand);
            initialized = true;
        }

        long updateAt = 0L;
        long time = System.currentTimeMillis();

        do
        {
            long now = System.currentTimeMillis();
            // When less than 15 ms remain before the scheduled time, the thread only yields
            // instead of sleeping; updateAt starts at 0, so the first pass never sleeps.
            if(updateAt < now + 15L)
                Thread.yield();
            else
                try
                {
                    Thread.sleep(updateAt - now);
                }
                catch(Exception ignore) {}
            now = System.currentTimeMillis();
            updateAt = now + frameDelay;

            if(!paused)
            {
                if(nextState != state)
                {
                    changeState(nextState);
                    // The clock restarts after changeState, so time spent in the change does not
                    // count as frame time.
                    time = now = System.currentTimeMillis();
                }

                // Elapsed time
                elapsedMs = (int)(System.currentTimeMillis() - time);
                // stateTime receives the full elapsed time; only elapsedMs is capped.
                stateTime += elapsedMs;

                if(elapsedMs > 200)
                    elapsedMs = 200;
                inputHandler.copyFrom(input);

                requestRepaint();
            }
            // time advances even while paused, so the paused period is not counted after a resume.
            time = now;
        }
        while(true);
    }

    /**
     * serviceRepaints blocks until paint finishes, or returns at once while the canvas is not
     * shown. repaintPending holds only while this call waits, so a paint that the phone starts on
     * its own, while this thread changes state, renders nothing.
     */
    public void requestRepaint()
    {
        if(!repaintPending)
        {
            repaintPending = true;
            canvas.repaint();
            canvas.serviceRepaints();
            repaintPending = false;
        }
    }

    protected void renderState(Graphics g)
    {
        // States -1 and 5 have no case here or in renderOverlay and draw nothing.
        switch(state)
        {
        case 0:
            drawMenuBackground(g);
            return;
        case 1:
            drawPlayfieldBackground(g);
            return;
        case 2:
            drawHighScoreBackground(g);
            return;
        case 3:
            drawStageStartBackground(g);
            return;
        case 4:
            drawStageEndBackground(g);
            return;
        }
    }

    protected void renderOverlay(Graphics g)
    {
        switch(state)
        {
        case 0:
            drawMenu(g);
            return;
        case 1:
            drawPlayfield(g);
            return;
        case 2:
            drawHighScores(g);
            return;
        case 3:
            drawStageStart(g);
            return;
        case 4:
            drawStageEnd(g);
            return;
        }
    }

    public abstract void loadResources();
    public abstract void resetGameState();
    public abstract void drawMenuBackground(Graphics g);
    public abstract void drawMenu(Graphics g);
    public abstract void drawStageStartBackground(Graphics g);
    public abstract void drawStageStart(Graphics g);
    public abstract void drawPlayfieldBackground(Graphics g);
    public abstract void drawPlayfield(Graphics g);
    public abstract void drawStageEndBackground(Graphics g);
    public abstract void drawStageEnd(Graphics g);
    public abstract void drawHighScoreBackground(Graphics g);
    public abstract void drawHighScores(Graphics g);

    public void pauseGame()
    {
        // gc runs before the pause.
        Runtime.getRuntime().gc();
        paused = true;
    }

    public void resumeGame()
    {
        // Forces paintWorld to clear the whole screen on the first frame after the pause.
        redrawNeeded = true;
        paused = false;
    }

    public void applyViewport(Graphics g)
    {
        // Translates by the difference, so the absolute translation becomes translateX, translateY
        // whatever it was before. The clip is the view rectangle, given in screen coordinates and
        // shifted into the translated space.
        g.translate(translateX - g.getTranslateX(), translateY - g.getTranslateY());
        g.setClip(viewOffsetX - g.getTranslateX(), viewOffsetY - g.getTranslateY(), viewWidth, viewHeight);
    }

    public void resetTransform(Graphics g)
    {
        // Returns to screen coordinates with a full-screen clip.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
        redrawNeeded = true;
    }

    private void setViewSize(int width, int height)
    {
        viewWidth  = width;
        viewHeight = height;

        // Example: screenWidth 176 and width 128 give viewOffsetX 24; a width larger than the
        // screen gives 0, which leaves scrolling to paintWorld.
        viewOffsetY = (screenHeight - viewHeight) / 2;
        viewOffsetX = (screenWidth   - viewWidth) / 2;
        if(viewOffsetX < 0)
            viewOffsetX = 0;
        if(viewOffsetY < 0)
            viewOffsetY = 0;
        redrawNeeded = true;
    }

    public void clearPending()
    {
        pendingList.removeAllElements();
    }

    protected void resetGame()
    {
        stageNumber = 0;
        bonus = 0;
        nextState = 0;
        // state -1 differs from nextState 0, so the next loop pass runs changeState(0), which
        // re-adds the New game command; resetDone false lets the next stage start zero the score.
        state = -1;

        resetDone = false;
        clearPending();
        Runtime.getRuntime().gc();
    }

    public void requestHighScoreCheck()
    {
        nextState = 2;
    }

    public void advanceState()
    {
        // waveActive is cleared on every transition except from stage start to play.
        if(state != 3)
            waveActive = false;
        // Order of play: 0 to 3 to 1 to 4, then back to 3 while bonus is positive, otherwise to 2.
        switch(state)
        {
        case 3:
            nextState = 1;
            break;

        case 1:
            nextState = 4;
            break;

        case 4:
            // When bonus is 0 or less, play ends and the high-score check runs; otherwise
            // stageNumber is incremented and play goes back to state 3.
            if(bonus <= 0)
            {
                nextState = 2;
            }
            else
            {
                stageNumber++;
                nextState = 3;
            }
            break;

        case 0:
            nextState = 3;
            break;

        case 2:
            // score must beat a stored value strictly. The first such slot is freed by shifting
            // lower entries down, which drops the last one. state is set to 5 directly, so the run
            // loop sees no change and leaves the form showing.
            for(int i = 0; i < 3; i++)
                if(score > highScoreValues[i])
                {
                    for(int j = 2; j > i; j--)
                    {
                        highScoreValues[j] = highScoreValues[j - 1];
                        highScoreNames[j] = highScoreNames[j - 1];
                    }

                    Form form = showMessage("Congratulations!", ((i + 1) + ".  " + score));
                    nameField = new TextField("Enter your name:", "", 8, 0);
                    form.append(nameField);
                    form.addCommand(okCommand);
                    highScoreSlot = i;
                    nextState = 5;
                    state = 5;
                    return;
                }

            // No stored score was beaten, so play returns to the menu.
            resetGame();
            break;
        }
    }

    protected void changeState(int toState)
    {
        stateTime = 0;
        // Held keys are released so that movement does not carry into the new state; fireCount is
        // left as it is, and frameCount 0 makes paintFrame draw the new state's background once.
        input.up = input.left = input.right = input.fire = input.down = false;
        frameCount = 0;

        switch(toState)
        {
        case 0:
            canvas.addCommand(newGameCommand);
            break;

        case 3:
            // resetDone stays true for every stage start after the first until resetGame runs, so
            // later stages keep the score.
            if(!resetDone)
            {
                canvas.removeCommand(newGameCommand);
                score = 0;
                resetGameState();
                resetDone = true;
            }
            break;
        }

        state = toState;
    }

    public void setLoadProgress(int progress)
    {
        // Maps 0..100 onto 10..100, continuing from the 10 the constructor reached: 50 gives 10 +
        // 45 = 55.
        loadProgress = 10 + (progress * 90) / 100;
        requestRepaint();
    }
}
