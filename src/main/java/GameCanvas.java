/*
 * Runs the game's full-screen canvas: a background thread repaints roughly every 66 ms and waits
 * until paint has finished each frame. paint first latches the key bits gathered by keyPressed and
 * keyReleased into per-frame masks, then dispatches on the static screenState to the boot stages,
 * title menu, game, upload screen or a built-in pause screen, and finally draws the loader overlay
 * on top. Most state is static and shared with the other game classes; currentGraphics and
 * directGraphics are set only while paint runs, so the static drawing helpers that use them must
 * be called from inside a paint. The class also loads packed images and draws framed panels from
 * an edge atlas. It runs an upload flow through smsSender and a four-view score screen with digit
 * entry. Setting screenState to -1 ends the loop and destroys the midlet.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Runnable so that this same object is the body of the frame thread started by startLoop;
 * FullCanvas gives a canvas covering the whole screen.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Static so that static helpers and openPlatformUrl can reach the app properties and
     * destroyApp.
     */
    public static JJSeedKuba midlet;
    public static ResourceReader dataFile;
    public static TextPager textRenderer;
    /**
     * Painted after the current screen whenever GameLoader.active is set, even while the screen
     * itself is skipped.
     */
    private GameLoader overlay;
    public StageController bootStages;
    /**
     * titleMenu and game are not created by the constructor, so both must be assigned before
     * screenState becomes 1 or 2, because drawState dereferences them.
     */
    public TitleMenu     titleMenu;
    public KubaGame game;
    public static MissionScreen taskData;
    public static DialogScreen dialog;
    /**
     * previousKeys holds the last non-zero per-frame press and keyHoldFrames counts frames since
     * it; wasKeyTapped compares against both.
     */
    public static int previousKeys;
    public static int keyHoldFrames;
    /**
     * Bits that went down since the previous frame, latched by updateInput; isKeyPressed and most
     * screens read this mask.
     */
    public static int keysPressed;
    /**
     * Refreshed from keysHeld each frame, plus any presses that arrive between frames.
     */
    public static int keysDown;
    /**
     * While positive, keyPressed ignores every press; this class never decrements it.
     */
    public static int inputLockFrames;
    /**
     * Holds only the mask of the latest keyPressed since the last updateInput, because each press
     * replaces it rather than ORing into it.
     */
    public static int keysNew;
    public static int keysReleased;
    /**
     * Bits for keys currently down: set on press, cleared on release. The pause screen resumes on
     * any non-zero value.
     */
    public static int keysHeld;
    /**
     * 0 boot stages, 1 title menu, 2 game, 3 upload, 4 pause. -1 stops the run loop and destroys
     * the midlet.
     */
    public static byte screenState;
    /**
     * Screen to return to when the pause screen (4) is left.
     */
    public static byte prevScreenState;
    /**
     * Frames spent on the pause screen; bit 4 drives the blinking prompt.
     */
    public static int pauseTicks;
    public static boolean soundOn = false;
    /**
     * Filled in the constructor; buttonLabels supplies the soft-key captions looked up by index.
     */
    public static String systemStrings[], buttonLabels[], helpStrings[];
    /**
     * Shared generator behind randomInRange.
     */
    public static Random random = new Random();
    public static Image hpBarImage;

    /**
     * Interruption is printed and swallowed, so callers always continue after the call.
     */
    public static final void sleep(long ms)
    {
        try {
            Thread.sleep(ms);
        } catch(InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * repaint only queues a paint request, so the 40 ms sleep paces the caller rather than waiting
     * for that frame to be drawn.
     */
    public final void repaintFrame()
    {
        repaint();
        sleep(40);
    }

    private final void startLoop()
    {
        // The new thread executes run, the frame loop, until screenState becomes -1.
        new Thread(this).start();
    }

    public final void showCanvas()
    {
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Music is paused and closed before its reference is dropped. Setting screenState to -1 makes
     * run leave its loop and call destroyApp, so this ends the application.
     */
    public final void releaseResources()
    {
        if(KubaGame.music != null)
        {
            KubaGame.music.pause();
            KubaGame.music.close();
            KubaGame.music = null;
        }
        dataFile = null;
        textRenderer = null;
        overlay = null;
        bootStages = null;
        titleMenu = null;
        game = null;
        taskData = null;
        dialog = null;
        screenState = -1;
    }

    /**
     * Called by the platform when the canvas leaves the screen.
     */
    public final void hideNotify()
    {
        pauseGame();
    }

    /**
     * Setting paused stops run from requesting repaints. The screen switch below depends on the
     * loader, the current screen and the game state; music is paused in every case.
     */
    public final void pauseGame()
    {
        paused = true;
        // While the loader is active no screen switch happens, only the music pause at the end.
        if(!GameLoader.active)
            if(screenState == 2 && !KubaGame.transitioning)
            {
                // In play, any game state other than 0 and 1 goes to the pause screen. State 1
                // only flags a scene change, and state 0 is left alone here; resumeGame moves it
                // to 1.
                if(KubaGame.state != 0 && KubaGame.state != 1)
                {
                    prevScreenState = screenState;
                    screenState = 4;
                    pauseTicks = 0;
                } else
                if(KubaGame.state == 1)
                    KubaGame.sceneChanged = true;
            } else
            if(screenState != 4)
            {
                KubaGame.sceneChanged = true;
                prevScreenState = screenState;
                screenState = 4;
                pauseTicks = 0;
            }
        if(KubaGame.music != null)
            KubaGame.music.pause();
    }

    /**
     * Full-screen mode is requested again only when a pause actually happened.
     */
    public final void resumeGame()
    {
        if(paused)
        {
            paused = false;
            setFullScreenMode(true);
        }
        // A game left in state 0 is moved to state 1 with the scene flagged as changed.
        if(screenState == 2 && !GameLoader.active && KubaGame.state == 0)
        {
            KubaGame.sceneChanged = true;
            KubaGame.state = 1;
        }
        // Drops all key bits so that keys pressed before the canvas was hidden are not carried
        // into the resumed frames.
        clearInput();
    }

    /**
     * Called by the platform when the canvas becomes visible again.
     */
    public final void showNotify()
    {
        resumeGame();
    }

    public GameCanvas(JJSeedKuba app)
    {
        midlet = app;
        // textRenderer and dataFile must exist before the string loading below uses them.
        textRenderer = new TextPager();
        dataFile = new ResourceReader();
        overlay = new GameLoader(this);
        dialog = new DialogScreen(this);
        smsSender = new SmsSender();
        screenState = 0;
        bootStages = new StageController(this);
        taskData = new MissionScreen(this);
        // The second argument to readStrings is the number of entries read from each file. Entries
        // 7 to 12 of the system table are split on stars into label arrays for other classes.
        systemStrings = dataFile.readStrings("System.dat", 29);
        helpStrings = dataFile.readStrings("help.dat", 2);
        DialogScreen.speakerNames = textRenderer.splitStars(systemStrings[10]);
        buttonLabels = textRenderer.splitStars(systemStrings[7]);
        KubaGame.labels = dataFile.readStrings("item.dat", 34);
        KubaGame.optionNames = textRenderer.splitStars(systemStrings[12]);
        MissionScreen.missionTexts = dataFile.readStrings("taskinfo.dat", 45);
        KubaGame.placeNames = textRenderer.splitStars(systemStrings[11]);
        TitleMenu.menuLabels = textRenderer.splitStars(systemStrings[8]);
        MissionScreen.labels = textRenderer.splitStars(systemStrings[9]);
        // Once split, the raw entries are no longer needed and are dropped to free memory. Entries
        // still read later, such as 15 to 23, are kept.
        systemStrings[1] = null;
        systemStrings[3] = null;
        systemStrings[9] = null;
        systemStrings[8] = null;
        systemStrings[11] = null;
        systemStrings[12] = null;
        systemStrings[7] = null;
        systemStrings[10] = null;
        // Nine loader messages, built from system entries 15 to 23, each wrapped to 280 pixels.
        GameLoader.messages = new String[9][];
        for(int i = 0; i < 9; i++)
            GameLoader.messages[i] = textRenderer.wrapText(systemStrings[15 + i], 280);
        loadImages();
        TileMap.init();
        KubaGame.music = new MusicPlayer();
        KubaGame.music.load("/audio/title.mid");
        // The thread starts last so that the first frame never sees half-built state.
        startLoop();
    }

    public final void paint(Graphics g)
    {
        // Both graphics references are valid only during this call and are cleared at the end.
        currentGraphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        textRenderer.applyFont(g);
        // Input is latched once, before any drawing, so every screen in this frame sees the same
        // masks.
        updateInput();
        drawState(g);
        currentGraphics = null;
        directGraphics = null;
        // Releases the busy wait in run, which then times the rest of the frame.
        frameDrawn = true;
    }

    private void drawState(Graphics g) {
        // While the loader is transitioning no screen is drawn, but the overlay below can still
        // draw.
        if (!GameLoader.transitioning) {
            switch (screenState) {
                case 0:
                    bootStages.render(g);
                    break;
                case 1:
                    // drawingCounter is true only while the title menu paints.
                    KubaGame.drawingCounter = true;
                    titleMenu.paint(g);
                    KubaGame.drawingCounter = false;
                    break;
                case 2:
                    game.paint(g);
                    break;
                case 3:
                    drawUploadScreen(g);
                    break;
                case 4:
                    fillScreen(0, g);
                    textRenderer.paintOutlinedLine(g, "游戏暂停", 16777215, 120, 160, 100, Graphics.BOTTOM | Graphics.HCENTER, false);
                    // Bit 4 of pauseTicks blinks the second line: ticks 0 to 3 show it, 4 to 7
                    // hide it, and so on.
                    if ((pauseTicks & 4) == 0) {
                        textRenderer.paintOutlinedLine(g, "按任意键返回游戏", 16777215, 0, 160, 140, Graphics.BOTTOM | Graphics.HCENTER, false);
                    }
                    pauseTicks++;
                    // Any held key returns to the saved screen. Music restarts only for the title
                    // menu in state 1 without an open menu, or for play in state 0 with no splash
                    // image.
                    if (keysHeld != 0) {
                        screenState = prevScreenState;
                        if (screenState == 1 && titleMenu.state == 1 && !titleMenu.active
                                || screenState == 2 && KubaGame.state == 0 && dialog.splashImage == null) {
                            KubaGame.music.play();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (GameLoader.active) {
            overlay.paint(g);
        }
    }

    /**
     * Tests this frame's presses against a mask that may combine several bits; any one matching
     * bit is enough.
     */
    public static final boolean isKeyPressed(int mask)
    {
        return (keysPressed & mask) != 0;
    }

    /**
     * Leaves previousKeys and keyHoldFrames untouched, so tap detection keeps its history.
     */
    public static final void clearInput()
    {
        keysHeld = 0;
        keysPressed = 0;
        keysDown = 0;
        keysNew = 0;
        keysReleased = 0;
    }

    /**
     * Called at the start of each paint, this turns the bits gathered from key events into this
     * frame's masks.
     */
    public static final void updateInput()
    {
        // While the loader is active, presses are dropped and the hold counter is frozen, but
        // keysHeld keeps tracking physical keys.
        if(GameLoader.active)
        {
            keysPressed = 0;
            keysDown = 0;
            keysNew = 0;
            return;
        }
        // keysPressed still holds the previous frame's value here. If it was non-zero it becomes
        // previousKeys, the frame counter restarts and the actor idle timer is reset.
        if(keysPressed != 0)
        {
            previousKeys = keysPressed;
            keyHoldFrames = 0;
            GameActor.idleTimer = 0;
        }
        keyHoldFrames++;
        // Latch: held keys become keysDown and the pending press becomes keysPressed, then the
        // event-side masks are cleared for the next frame.
        keysDown = keysHeld;
        keysPressed = keysNew;
        keysNew = 0;
        keysReleased = 0;
    }

    /**
     * Runs on the platform's event thread, between the updateInput calls made from paint.
     */
    public final void keyPressed(int keyCode)
    {
        if(inputLockFrames > 0)
            return;
        keysNew = keyCodeToMask(keyCode);
        // The press goes into keysHeld and keysDown at once, so it counts as held even before the
        // next frame is latched.
        keysHeld |= keysNew;
        keysDown |= keysNew;
    }

    public final void keyReleased(int keyCode)
    {
        // keysReleased accumulates until the next updateInput clears it, and each release removes
        // those bits from keysHeld.
        keysReleased |= keyCodeToMask(keyCode);
        keysHeld &= ~keysReleased;
    }

    // Maps device key codes (negative soft/direction codes included) to the game's key bit masks
    public static final int keyCodeToMask(int keyCode)
    {
        // Codes 1 to 7 and -1 to -7 share the masks 4096 to 262144, each bit double the one
        // before.
        if(keyCode < 0)
            keyCode = -keyCode;
        switch(keyCode)
        {
        case 1:
            return 4096;
        case 2:
            return 8192;
        case 3:
            return 16384;
        case 4:
            return 32768;
        case 5:
            return 65536;
        case 6:
            return 131072;
        case 7:
            return 262144;
        // 35 and 42 are the codes of the '#' and '*' characters.
        case 35:
        case 106:
            return 2048;
        case 42:
        case 117:
            return 1024;
        // Codes 48 to 57, the characters '0' to '9', map in order to bits 1 to 512; together these
        // ten bits form mask 1023, and digitForKey reverses this mapping. Each also accepts the
        // second code listed with it.
        case 48:
        case 109:
            return 1;
        case 49:
        case 114:
            return 2;
        case 50:
        case 116:
            return 4;
        case 51:
        case 121:
            return 8;
        case 52:
        case 102:
            return 16;
        case 53:
        case 103:
            return 32;
        case 54:
        case 104:
            return 64;
        case 55:
        case 118:
            return 128;
        case 56:
        case 98:
            return 256;
        case 57:
        case 110:
            return 512;
        default:
            return 0;
        }
    }

    public final void run()
    {
        // Called once with false before the first frame.
        KubaGame.saveToRecordStore(false);
        while(screenState != -1)
        {
            frameStartTime = System.currentTimeMillis();
            // While paused, no repaint is requested and the loop only keeps time.
            if(!paused)
            {
                frameDrawn = false;
                repaint();
                // Polls every 10 ms until paint sets frameDrawn, so frames never overlap.
                while(!frameDrawn)
                    try
                    {
                        Thread.sleep(10L);
                    }
                    catch(Exception ex) { }
            }
            frameElapsed = System.currentTimeMillis() - frameStartTime;
            // Yields until 66 ms have passed since the frame began, about 15 frames per second; a
            // 20 ms paint is followed by about 46 ms of yielding. The padding runs only when some
            // time has already elapsed.
            for(; frameElapsed > 0L && frameElapsed < 66L; frameElapsed = System.currentTimeMillis() - frameStartTime)
                Thread.yield();

        }
        // Reached only after screenState becomes -1, as set by releaseResources.
        midlet.destroyApp(true);
    }

    /**
     * Loads both images up front; drawArrow and drawFrame reload them if either is still null.
     */
    public final void loadImages()
    {
        try
        {
            arrowImage = loadSeedImage("/surface/arrow.seed");
            edgeImage = loadSeedImage("/surface/edge.seed");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Flags 0 and 1 use a 16x10 clip, flags 2 and 3 a 10x16 clip. Flag 0 draws the image mirrored
     * and turned a half turn, flag 2 mirrored. Flags 1 and 3 draw it untransformed with offsets.
     * The clip is left at the arrow rectangle, so later drawing must reset it.
     */
    public static final void drawArrow(int x, int y, int flags)
    {
        // Lazy reload in case the eager load in loadImages failed.
        if(arrowImage == null)
            try
            {
                arrowImage = loadSeedImage("/surface/arrow.seed");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        int width;
        int height;
        if(flags < 2)
        {
            width = 16;
            height = 10;
        } else
        {
            width = 10;
            height = 16;
        }
        // The clip crops the arrow image to the 16x10 or 10x16 arrow.
        currentGraphics.setClip(x, y, width, height);
        switch(flags)
        {
        case 0:
            // drawRegion with TRANS_MIRROR_ROT180 draws the whole image flipped vertically,
            // anchored at the top-left of the clip.
            currentGraphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y, 0);
            break;

        case 1:
            currentGraphics.drawImage(arrowImage, x, y - 17, 0);
            break;

        case 2:
            currentGraphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_MIRROR, x - 5, y, 0);
            break;

        case 3:
            currentGraphics.drawImage(arrowImage, x - 1, y, 0);
            break;
        }
    }

    /**
     * Leaves the clip at the full 320x240 screen.
     */
    public static final void fillScreen(int c, Graphics g)
    {
        g.setColor(c);
        g.setClip(0, 0, 320, 240);
        g.fillRect(0, 0, 320, 240);
    }

    /**
     * Leaves the clip at the filled rectangle, so later drawing is cropped to it until reset.
     */
    public static final void fillRectColor(Graphics g, int c, int x, int y, int w, int h)
    {
        g.setColor(c);
        g.setClip(x, y, w, h);
        g.fillRect(x, y, w, h);
    }

    /**
     * The clip is set to the bottom two text lines for the soft key labels. A non-negative index
     * draws that entry of buttonLabels. A leftButton of -2 during idle play draws combo indicator
     * parts in both corners.
     */
    public static final void drawCenteredMessage(String text, int leftButton, int rightButton, Graphics g)
    {
        // Text goes through g while the clip is set on currentGraphics; these are the same object
        // when called from paint.
        if(text != null)
            g.drawString(text, 160, 120, Graphics.BOTTOM | Graphics.HCENTER);
        currentGraphics.setClip(0, 240 - (TextPager.lineHeight << 1), 320, TextPager.lineHeight << 1);
        if(leftButton >= 0)
            drawOutlinedText(buttonLabels[leftButton], 4, 240 - textRenderer.getAvgCharWidth() - 4, 0xffffff, 0);
        else if(leftButton == -2 && screenState == 2 && KubaGame.comboIndicator != null && KubaGame.state == 0 && !KubaGame.transitioning && !MissionScreen.popupOpen && !KubaGame.pauseMenu)
            KubaGame.comboIndicator.sprite.drawPartGroup(2, 238, false, false, 1, g);
        // The right caption is right-aligned at x 316 by subtracting its measured width.
        if(rightButton >= 0)
            drawOutlinedText(buttonLabels[rightButton], 316 - textRenderer.getStringWidth(buttonLabels[rightButton]), 240 - textRenderer.getAvgCharWidth() - 4, 0xffffff, 0);
        else if(leftButton == -2 && screenState == 2 && KubaGame.comboIndicator != null && KubaGame.state == 0 && !KubaGame.transitioning && !MissionScreen.popupOpen && !KubaGame.pauseMenu)
            KubaGame.comboIndicator.sprite.drawPartGroup(270, 238, false, false, 3, g);
    }

    /**
     * Four copies offset by one pixel in the outline colour, then the text itself on top. Anchor 0
     * is treated as TOP|LEFT in MIDP, so all five copies line up.
     */
    public static final void drawOutlinedText(String text, int x, int y, int color, int outline)
    {
        currentGraphics.setColor(outline);
    currentGraphics.drawString(text, x+1, y, 0);
    currentGraphics.drawString(text, x-1, y, 0);
    currentGraphics.drawString(text, x, y+1, Graphics.LEFT|Graphics.TOP);
    currentGraphics.drawString(text, x, y-1, Graphics.LEFT|Graphics.TOP);
        currentGraphics.setColor(color);
        currentGraphics.drawString(text, x, y, 0);
    }

    /**
     * Moves a menu index with wrapping and returns it unchanged when arr is null or no matching
     * key was pressed.
     */
    public static final byte nextIndex(byte arr[], byte index)
    {
        if(arr != null)
            if(isKeyPressed(4100) || isKeyPressed(0x4010))
            {
                // With length 3, going back from 0 gives 2; going forward from 2 gives 0, since 2
                // > 3 - 2.
                if(index < 1)
                    index = (byte)(arr.length - 1);
                else
                    index--;
            } else
            if(isKeyPressed(8448) || isKeyPressed(0x8040))
                if(index > arr.length - 2)
                    index = 0;
                else
                    index++;
        return index;
    }

    /**
     * Grows a 23x21 panel from the centre of the target box, first vertically and then
     * horizontally, one step per call, until panelDone. After that the full box is drawn.
     */
    public final void animatePanel(int x, int y, int w, int h, int style, Graphics g)
    {
        if(!panelDone)
        {
            switch(panelPhase)
            {
            case 0:
                panelWidth = 23;
                panelHeight = 21;
                // Example: box x 0, y 0, w 200, h 100, style 0 gives panelX 88 and panelY 39, with
                // steps 88 / 5 = 17 and 39 / 2 = 19.
                panelX = (w - panelWidth) / 2 + x;
                panelY = (h - panelHeight) / 2 + y;
                if(style == -1)
                {
                    // Style -1 uses a divisor of 2 on both axes instead of panelDivX and
                    // panelDivY.
                    panelStepX = (panelX - x) / 2;
                    panelStepY = (panelY - y) / 2;
                } else
                {
                    panelStepX = (panelX - x) / panelDivX;
                    panelStepY = (panelY - y) / panelDivY;
                }
                panelPhaseX = false;
                panelPhase++;
                break;

            case 1:
                // Continuing the example: the height goes 21, 59, 97 and then snaps to 100,
                // because 1 - 19 is not above 0. The width then goes 23, 57, 91, 125, 159, 193 and
                // snaps to 200.
                if(panelPhaseX)
                {
                    if(panelX - panelStepX > x && panelWidth + panelStepX * 2 < w)
                    {
                        panelX -= panelStepX;
                        panelWidth += panelStepX * 2;
                    } else
                    {
                        panelX = x;
                        panelWidth = w;
                        panelDone = true;
                        // panelPhase returns to 0 only here, when the animation completes.
                        panelPhase = 0;
                    }
                } else
                if(panelY - panelStepY > y && panelHeight + panelStepY * 2 < h)
                {
                    panelY -= panelStepY;
                    panelHeight += panelStepY * 2;
                } else
                {
                    panelY = y;
                    panelHeight = h;
                    panelPhaseX = true;
                }
                break;
            }
            // Each call draws the rectangle reached so far.
            drawPanel(panelX, panelY, panelWidth, panelHeight, style, g);
        } else
        {
            drawPanel(x, y, w, h, style, g);
        }
    }

    public final void resetFade()
    {
        fadeColor = 0;
    }

    /**
     * Each call adds 0x222222 until the value passes 0xdddddd. From 0 the sequence runs 0x222222
     * up to 0xeeeeee, and the eighth call gives white.
     */
    public final void stepFade(Graphics g)
    {
        fadeColor = fadeColor > 0xdddddd ? 0xffffff : fadeColor + 0x222222;
        g.setColor(fadeColor);
    }

    /**
     * panelPhase and panelPhaseX are not touched here; animatePanel resets panelPhase itself once
     * the growth finishes.
     */
    public final void resetPanel()
    {
        panelY = 0;
        panelX = 0;
        panelWidth = 0;
        panelHeight = 0;
        panelStepX = 0;
        panelStepY = 0;
        fadeColor = 0;
        panelDone = false;
    }

    /**
     * Negative styles map to 0, and only style 0 draws anything (the edge frame); other styles
     * draw nothing.
     */
    public final void drawPanel(int x, int y, int w, int h, int style, Graphics g)
    {
        if(style < 0)
            style = 0;
        switch(style)
        {
        case 0:
            drawFrame(x, y, w, h, g);
            break;
        }
    }

    public final void drawFrame(int x, int y, int w, int h, Graphics g)
    {
        // If the atlas is missing it is loaded, and nothing is drawn on this call.
        if(edgeImage == null)
        {
            try
            {
                edgeImage = loadSeedImage("/surface/edge.seed");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return;
        }
        // Clamps the rectangle to the 320x240 screen before anything is drawn.
        if(x < 0)
            x = 0;
        if(y < 0)
            y = 0;
        if(x + w > 320)
            w -= (x + w) - 320;
        if(y + h > 240)
            h -= (y + h) - 240;
        g.setClip(x, y, w, h);
        g.setColor(0x36a8b5);
        // The interior is filled 7 pixels in from each side, under the edge strips.
        g.fillRect(x + 7, y + 7, w - 14, h - 14);
        // Top and bottom strips tile 41-pixel pieces between the 23-pixel corners. For w 200, (200
        // - 46) / 41 + 1 = 4 pieces: three full pieces (123 px) and a last piece clipped to 31 px,
        // filling 154 px.
        int xrepeat = (w - 46) / 41 + 1;
        int yrepeat = (h - 42) / 41 + 1;
        for(int i = 0; i < xrepeat; i++)
        {
            // Any piece that would run past the right corner is clipped to the remaining width.
            if(41 + 41 * i > w - 46)
                g.setClip(x + 23 + 41 * i, y, (x + w - 23) - (x + 23 + 41 * i), 16);
            else
                g.setClip(x + 23 + 41 * i, y, 41, 16);
            // The image is shifted left by 16, so the piece shows atlas columns from 16 onward.
            g.drawImage(edgeImage, (x + 23 + 41 * i) - 16, y, 0);
        }

        for(int i = 0; i < xrepeat; i++)
        {
            if(41 + 41 * i > w - 46)
                g.setClip(x + 23 + 41 * i, (y + h) - 16, (x + w - 23) - (x + 23 + 41 * i), 16);
            else
                g.setClip(x + 23 + 41 * i, (y + h) - 16, 41, 16);
            // Bottom edge is the top strip, mirrored and turned a half turn.
            g.drawRegion(edgeImage, 16, 0, 41, 16, Sprite.TRANS_MIRROR_ROT180, x + 23 + 41 * i, (y + h) - 16, 0);
        }

        // Left and right strips tile 41-pixel pieces between corners 21 pixels tall, using the
        // atlas's first 16 columns; (h - 42) / 41 + 1 pieces are drawn.
        for(int i = 0; i < yrepeat; i++)
        {
            if(41 + 41 * i > h - 42)
                g.setClip(x, y + 21 + 41 * i, 16, (y + h - 21) - (y + 21 + 41 * i));
            else
                g.setClip(x, y + 21 + 41 * i, 16, 41);
            g.drawImage(edgeImage, x, y + 21 + 41 * i, 0);
        }

        for(int i = 0; i < yrepeat; i++)
        {
            if(41 + 41 * i > h - 42)
                g.setClip((x + w) - 16, y + 21 + 41 * i, 16, (y + h - 21) - (y + 21 + 41 * i));
            else
                g.setClip((x + w) - 16, y + 21 + 41 * i, 16, 41);
            // Right edge is the left strip, mirrored.
            g.drawRegion(edgeImage, 0, 0, 16, 41, Sprite.TRANS_MIRROR, (x + w) - 16, y + 21 + 41 * i, 0);
        }

        // Corners are 23x21: top-left and bottom-right show atlas regions at (16,16) and (39,16)
        // unflipped, and the other two are mirrored copies of those regions.
        g.setClip(x, y, 23, 21);
        g.drawImage(edgeImage, x - 16, y - 16, 0);
        g.setClip((x + w) - 23, y, 23, 21);
        g.drawRegion(edgeImage, 16, 16, 23, 21, Sprite.TRANS_MIRROR, (x + w) - 23, y, 0);
        g.setClip(x, (y + h) - 21, 23, 21);
        g.drawRegion(edgeImage, 39, 16, 23, 23, Sprite.TRANS_MIRROR, x, (y + h) - 21, 0);
        g.setClip((x + w) - 23, (y + h) - 21, 23, 21);
        g.drawImage(edgeImage, ((x + w) - 23) - 39, ((y + h) - 21) - 16, 0);
    }

    /**
     * The result lies from min up to max - 1, except that it is max when the two are equal.
     * Example: min 3 and max 7 give 3 + r % 4, so a value from 3 to 6.
     */
    public static final int randomInRange(int min, int max)
    {
        if(max != min)
        {
            int r = random.nextInt();
            // Flips a negative draw to positive before the modulo.
            if(r < 0)
                r *= -1;
            return min + r % (max - min);
        } else
        {
            return max;
        }
    }

    /**
     * Moves each channel from color1 toward color2 by a fixed truncated step per currentStep, and
     * returns color2 once currentStep passes totalSteps. totalSteps must be non-zero because the
     * division throws otherwise.
     */
    public static final int blendColor(int color1, int color2, int totalSteps, int currentStep)
    {
        if(currentStep > totalSteps)
            return color2;
        // The direction for all three channels comes from comparing the whole packed colours.
        boolean increment = color1 < color2;
        // Colours are expected as 0xRRGGBB; any bits above red would be read as part of the red
        // channel.
        int r1 = color1 >> 16;
        int g1 = (color1 & 0xff00) >> 8;
        int b1 = color1 & 0xff;
        int r2 = color2 >> 16;
        int g2 = (color2 & 0xff00) >> 8;
        int b2 = color2 & 0xff;
        // Example: 0x000000 to 0xffffff over 5 steps gives 255 / 5 = 51 per channel, so step 2
        // returns 0x666666.
        int stepR = Math.abs((r1 - r2) / totalSteps);
        int stepG = Math.abs((g1 - g2) / totalSteps);
        int stepB = Math.abs((b1 - b2) / totalSteps);
        int newR;
        int newG;
        int newB;
        if(increment)
        {
            newR = r1 + stepR * currentStep;
            newG = g1 + stepG * currentStep;
            newB = b1 + stepB * currentStep;
        } else
        {
            newR = r1 - stepR * currentStep;
            newG = g1 - stepG * currentStep;
            newB = b1 - stepB * currentStep;
        }
        return newR << 16 | newG << 8 | newB;
    }



    /**
     * Loads the health bar image on first use only; a failed load leaves it null, so the next call
     * tries again.
     */
    public static final void loadHpBarImage()
    {
        if(hpBarImage == null)
            try
            {
                hpBarImage = loadSeedImage("/anim/hpbar.seed");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
    }

    // Integer approximation of sqrt(x*x + y*y)
    public static final int approxDistance(int x, int y)
    {
        if(x == 0 && y == 0)
            return 0;
        if(x < 0)
            x = -x;
        if(y < 0)
            y = -y;
        int smaller = x <= y ? x : y;
        // Equals the larger value plus about 3/8 of the smaller. (30, 40) gives 70 - 15 - 7 + 3 =
        // 51, close to 50; (3, 4) gives 6.
        return x + y - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }
    /**
     * Device-specific wrapper around the Graphics passed to paint; it is set and cleared with
     * currentGraphics.
     */
    public static DirectGraphics directGraphics;

    // A .seed file is a PNG whose signature/IHDR header and IEND trailer were replaced by a 4-byte total length
    public static final Image loadSeedImage(String resourcePath)
    {
        Image img = null;
        try
        {
            // "".getClass() resolves the path against the String class; the leading slash makes it
            // an absolute resource path. A missing resource returns null.
            InputStream in = "".getClass().getResourceAsStream(resourcePath);
            if(in != null)
            {
                DataInputStream data = new DataInputStream(in);
                byte sizeBytes[] = new byte[4];
                data.readFully(sizeBytes);
                // The 4-byte prefix is read as a big-endian total length.
                int declaredSize = (sizeBytes[0] & 0xff) << 24 | (sizeBytes[1] & 0xff) << 16 | (sizeBytes[2] & 0xff) << 8 | sizeBytes[3] & 0xff;
                // The body is the total length minus the 16 header bytes and 8 trailer bytes.
                // Example: a length of 1000 gives 976 body bytes, stored at offsets 16 to 991 with
                // the trailer at 992 to 999.
                int bodyLength = declaredSize - 16 - 8;
                byte pngData[] = new byte[16 + bodyLength + 8];
                data.readFully(pngData, 16, bodyLength);
                System.arraycopy(pngHeader, 0, pngData, 0, 16);
                System.arraycopy(pngTrailer, 0, pngData, bodyLength + 16, 8);
                in.close();
                img = Image.createImage(pngData, 0, pngData.length);
                // Requests garbage collection so the temporary byte buffers can be freed after
                // decoding.
                System.gc();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Any read or decode failure prints the trace and returns null.
            return null;
        }
        return img;
    }

    /**
     * True when a key is pressed again soon after the same press. If K is pressed at frame N and
     * again at N + 2, the update at N + 1 records K and restarts the counter, so at N + 2 the
     * counter is 2 (below 5) and K equals previousKeys.
     */
    public static final boolean wasKeyTapped(int mask)
    {
        return (keysPressed & mask) != 0 && keysPressed == previousKeys && keyHoldFrames < 5;
    }

    /**
     * Written in front of every packed image body by loadSeedImage.
     */
    public static final byte pngHeader[] = {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
        0, 13, 73, 72, 68, 82
    };
    /**
     * Appended after every packed image body by loadSeedImage.
     */
    public static final byte pngTrailer[] = {
        73, 69, 78, 68, -82, 66, 96, -126
    };
    public static Image arrowImage = null;
    public static Image edgeImage = null;
    /**
     * Growth state of animatePanel: the current rectangle, the per-step growth and which axis is
     * growing.
     */
    private int panelX = 0;
    private int panelY = 0;
    private int panelWidth = 0;
    private int panelHeight = 0;
    private int panelStepX = 0;
    private int panelStepY = 0;
    private byte panelPhase = 0;
    private boolean panelPhaseX = false;
    /**
     * Divisors that set how many steps the horizontal and vertical growth take for styles other
     * than -1.
     */
    private int panelDivX = 5;
    private int panelDivY = 2;
    /**
     * Public so that callers can tell when the animation is finished.
     */
    public boolean panelDone = false;
    public int fadeColor = 0;
    /**
     * The Graphics of the paint in progress, null otherwise; drawArrow, drawOutlinedText and
     * drawCenteredMessage draw through it.
     */
    public static Graphics currentGraphics;
    public static SmsSender smsSender;
    /**
     * Number of successful sends in the current upload; while a send is in progress the screen
     * shows uploadIndex + 1 of uploadCount.
     */
    public static int uploadIndex;
    private static int uploadMode;
    private static int uploadCount;
    private static int uploadStep;
    /**
     * Fallback addresses for openPlatformUrl, indexed like its argument.
     */
    public static final String platformUrls[] = {
        " http://g.3g.qq.com/g/s?aid=g_cp_adver&series=" + SmsSender.term, " http://g.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&resId=RESOURCE_ID&chargeMethod=S&feeType=F&series=" + SmsSender.term, "", "", " http://g.3g.qq.com/g/s?aid=g_arenaIndex&cid=gamefile"
    };
    
    /**
     * Base colour and square colour of the drawBackground checkerboard.
     */
    private static final int checkerColors[] = {
        0x12396c, 0xf3468
    };
    /**
     * True while digits are being typed on score view 1. It also stops the digit 4 and 6 bits,
     * which are part of the view-switch masks, from changing the view.
     */
    private static boolean inputMode;
    private static int inputFieldWidthPad = 0;
    private static int inputFieldHeightPad = 0;
    /**
     * Number of digits typed so far, which is also the next free slot in qqNumber.
     */
    public static int digitCount = 0;
    public static char qqNumber[] = new char[13];

    /**
     * Spaces mark unused slots; on submit the number is read up to the first space.
     */
    static
    {
        for(int i = 0; i < 13; i++)
            qqNumber[i] = ' ';
    }

    /**
     * Frame counter for the input cursor, which shows on every fifth frame.
     */
    private static int cursorBlink = 0;
    /**
     * Row captions for score view 0, paired with scores by index.
     */
    private static final String rankLabels[] = {
        "\u5F53\u524D\u9177\u5DF4\u7B49\u7EA7: ", "\u5F53\u524D\u83B7\u5F97\u661F\u661F\u6570\uFF1A ", "\u5F53\u524DQQ\u6E38\u620F\u79EF\u5206\uFF1A "
    };
    /**
     * Shown on score view 0; the third value is derived from the first two by loadScoreView and
     * startUploadStep.
     */
    public static int scores[] = {
        0, 0, 0
    };
    public static int scoreView;
    public static int scoreViewIndex = 0;
    /**
     * The score views in navigation order; scoreViewIndex points into it and scoreView holds the
     * selected entry.
     */
    public static int scoreViewOrder[] = {
        0, 1, 2, 3
    };

    /**
     * frameStartTime and frameElapsed time each loop pass in run; frameDrawn is set by paint and
     * paused by pauseGame and resumeGame.
     */
    public static long frameStartTime;
    public static long frameElapsed;
    public static boolean frameDrawn;
    public static boolean paused;

    /**
     * Any earlier send is cancelled, then the first send starts and the canvas switches to the
     * upload screen (3).
     */
    public static final void startUploadMode(int mode)
    {
        uploadMode = mode;
        smsSender.cancel();
        startUploadStep();
        uploadStep = 0;
        screenState = 3;
    }

    /**
     * Runs once per frame as a three-step machine: step 0 waits for the send, step 1 reports the
     * result and offers retry, and step 2 confirms and finishes through handleUploadDone.
     */
    public final void drawUploadScreen(Graphics g)
    {
        drawBackground(g);
        g.setColor(0xc1e1fd);
        switch(uploadStep)
        {
        case 0:
            // While the sender is busy, a progress line is added only when more than one message
            // is expected.
            if(smsSender.busy)
            {
                g.setColor(0xc1e1fd);
                textRenderer.paintLineAligned(g, "\u53D1\u9001\u4E2D...", (320 - textRenderer.getStringWidth("\u53D1\u9001\u4E2D...")) >> 1, ((240 - TextPager.lineHeight) >> 1) - TextPager.lineHeight, 0);
                if(uploadCount != 1)
                    textRenderer.paintLineAligned(g, (new StringBuffer()).append(uploadIndex + 1).append(" / ").append(uploadCount).toString(), (320 - textRenderer.getStringWidth((new StringBuffer()).append(uploadIndex + 1).append(" / ").append(uploadCount).toString())) >> 1, (240 - TextPager.lineHeight) >> 1, 0);
            } else
            {
                // The send has finished: move to step 1, and count the send only when its result
                // is 0.
                uploadStep++;
                if(smsSender.result == 0)
                    uploadIndex++;
            }
            break;

        case 1:
            // When every expected message has been sent, go straight to the confirmation step.
            if(uploadIndex >= uploadCount)
            {
                uploadStep++;
                break;
            }
            // uploadIndex already counts finished sends here, so no + 1 is added.
            if(uploadCount != 1)
                textRenderer.paintLineAligned(g, (new StringBuffer()).append(uploadIndex).append(" / ").append(uploadCount).toString(), (320 - textRenderer.getStringWidth((new StringBuffer()).append(uploadIndex).append(" / ").append(uploadCount).toString())) >> 1, ((240 - TextPager.lineHeight) >> 1) + TextPager.lineHeight, 0);
            if(smsSender.result == 0)
            {
                g.setColor(0xc1e1fd);
                textRenderer.paintLineAligned(g, "\u66F4\u591A\u514D\u8D39\u6E38\u620F\u8BBF\u95EEGAMES.EXAMPLE\u4E0B\u8F7D", (320 - textRenderer.getStringWidth("\u66F4\u591A\u514D\u8D39\u6E38\u620F\u8BBF\u95EEGAMES.EXAMPLE\u4E0B\u8F7D")) >> 1, ((240 - TextPager.lineHeight) >> 1) - TextPager.lineHeight, 0);
                textRenderer.paintLineAligned(g, "\u8BF7\u7EE7\u7EED\u53D1\u9001", (320 - textRenderer.getStringWidth("\u8BF7\u7EE7\u7EED\u53D1\u9001")) >> 1, (240 - TextPager.lineHeight) >> 1, 0);
                drawSoftKeys(buttonLabels[7], null, g);
            } else
            {
                g.setColor(0xc1e1fd);
                textRenderer.paintLineAligned(g, "\u53D1\u9001\u5931\u8D25", (320 - textRenderer.getStringWidth("\u53D1\u9001\u5931\u8D25")) >> 1, ((240 - TextPager.lineHeight) >> 1) - TextPager.lineHeight, 0);
                drawSoftKeys("\u91CD\u8BD5", buttonLabels[5], g);
                // Key mask 0x40000 (codes 7 and -7) abandons a failed upload.
                if(isKeyPressed(0x40000))
                {
                    smsSender.cancel();
                    uploadStep = 0;
                    // Score-upload mode (2) returns to the title menu, the others to the game
                    // screen.
                    if(uploadMode == 2)
                        screenState = 1;
                    else
                        screenState = 2;
                }
            }
            // Key mask 0x20000 (codes 6 and -6) restarts the send from step 0, whether the last
            // send succeeded or failed.
            if(isKeyPressed(0x20000))
            {
                smsSender.cancel();
                startUploadStep();
                uploadStep = 0;
            }
            break;

        case 2:
            // Mode 2 shows its own success text, then returns through handleUploadDone.
            if(uploadMode == 2)
            {
                g.setColor(0xc1e1fd);
                textRenderer.paintLineAligned(g, "\u606D\u559C\u60A8\uFF0C", (320 - textRenderer.getStringWidth("\u606D\u559C\u60A8\uFF0C")) >> 1, ((240 - TextPager.lineHeight) >> 1) - TextPager.lineHeight, 0);
                textRenderer.paintLineAligned(g, "\u79EF\u5206\u5DF2\u6210\u529F\u4E0A\u4F20\uFF01", (320 - textRenderer.getStringWidth("\u79EF\u5206\u5DF2\u6210\u529F\u4E0A\u4F20\uFF01")) >> 1, (240 - TextPager.lineHeight) >> 1, 0);
                drawSoftKeys(null, buttonLabels[6], g);
                if(isKeyPressed(0x40000))
                    handleUploadDone();
                break;
            }
            g.setColor(0xc1e1fd);
            textRenderer.paintLineAligned(g, "\u66F4\u591A\u514D\u8D39\u6E38\u620F\u8BBF\u95EEGAMES.EXAMPLE\u4E0B\u8F7D", (320 - textRenderer.getStringWidth("\u66F4\u591A\u514D\u8D39\u6E38\u620F\u8BBF\u95EEGAMES.EXAMPLE\u4E0B\u8F7D")) >> 1, ((240 - TextPager.lineHeight) >> 1) - TextPager.lineHeight, 0);
            textRenderer.paintLineAligned(g, "\u8BF7\u6CE8\u610F\u4FDD\u5B58", (320 - textRenderer.getStringWidth("\u8BF7\u6CE8\u610F\u4FDD\u5B58")) >> 1, (240 - TextPager.lineHeight) >> 1, 0);
            drawSoftKeys(null, buttonLabels[6], g);
            if(isKeyPressed(0x40000))
                handleUploadDone();
            break;
        }
    }

    /**
     * Applies the result of the finished upload for its mode and then leaves the upload screen.
     */
    private static void handleUploadDone()
    {
        switch(uploadMode)
        {
        case 0:
            // Mode 0 marks the selected upgrade, applies it, saves it with accessRecordStore(true)
            // and closes the confirmation; option 3 also fills the gauge to 100. Play then resumes
            // on screen 2.
            KubaGame.setUpgradeFlag(KubaGame.optionIndex, (byte)2);
            KubaGame.upgrades[KubaGame.optionIndex] = true;
            KubaGame.applyUpgrade(KubaGame.optionIndex, KubaGame.upgrades[KubaGame.optionIndex]);
            KubaGame.accessRecordStore(true);
            KubaGame.confirmYes = false;
            KubaGame.confirmOpen = false;
            KubaGame.updateDescription(true);
            if(KubaGame.optionIndex == 3)
                KubaGame.gaugeValue = 100;
            uploadIndex = 0;
            resetUploadState((byte)2);
            break;

        case 1:
            // Mode 1 adds the stat bit for the selected button and returns to play.
            KubaGame.addStat(1, KubaGame.bitMasks[KubaGame.buttonSelection]);
            KubaGame.updateDescription(false);
            KubaGame.confirmYes = false;
            KubaGame.confirmOpen = false;
            uploadIndex = 0;
            resetUploadState((byte)2);
            break;

        case 2:
            inputMode = false;
            // Mode 2 leaves number entry, moves to the next score view, loads its content and
            // returns to the title screen (1).
            scoreViewIndex++;
            scoreView = scoreViewOrder[scoreViewIndex];
            loadScoreView();
            uploadIndex = 0;
            resetUploadState((byte)1);
            break;
        }
    }

    /**
     * Mode and counts are cleared as well, so a later upload starts from a clean state.
     */
    private static void resetUploadState(byte nextScreen)
    {
        smsSender.cancel();
        uploadStep = 0;
        uploadMode = 0;
        uploadCount = 0;
        screenState = nextScreen;
    }

    /**
     * Builds and starts the first message for the current mode, and sets how many sends
     * uploadCount expects.
     */
    private static void startUploadStep()
    {
        switch(uploadMode)
        {
        case 0:
            // The option number is sent as two digits: optionIndex 2 gives "03".
            SmsSender.buildMessage(2, "04", (new StringBuffer()).append("0").append(KubaGame.optionIndex + 1).toString());
            uploadCount = 1;
            smsSender.setMode(1);
            smsSender.sendSecond();
            break;

        case 1:
            SmsSender.buildMessage(1, "03", "05");
            uploadCount = 1;
            smsSender.setMode(0);
            smsSender.sendFirst();
            break;

        // Example: scores 50 and 4000 give 50 * 4000 / 10000 = 20. A result of 0 is raised to 1
        // and exactly 98 becomes 100. loadScoreView uses the same formula for display.
        case 2:
            scores[0] = KubaGame.readBits(25, 4);
            scores[1] = KubaGame.readBits(0, 4);
            scores[2] = scores[0] * scores[1] / 10000;
            if(scores[2] == 0)
                scores[2] = 1;
            else
            if(scores[2] == 98)
                scores[2] = 100;
            smsSender.sendCodeMessage(String.valueOf(scores[2]));
            uploadCount = 1;
            smsSender.setMode(0);
            smsSender.sendFirst();
            break;
        }
    }

    /**
     * Indexes 0 to 3 first try an application property, and when that is missing the platformUrls
     * entry with the same index is used.
     */
    public final void openPlatformUrl(int index)
    {
        String url = null;
        switch(index)
        {
        case 0:
            url = midlet.getAppProperty("QQGameUrl");
            break;

        case 1:
        case 2:
        case 3:
            // Property name built from the index: index 2 reads "Tj2Url".
            url = midlet.getAppProperty((new StringBuffer()).append("Tj").append(index).append("Url").toString());
            break;
        }
        // Index 4 has no property and always uses the fallback.
        if(url == null)
            url = platformUrls[index];
        try
        {
            // A thrown exception skips releaseResources, so the app keeps running; otherwise the
            // canvas shuts down right after the request.
            midlet.platformRequest(url);
            releaseResources();
        }
        catch(Exception e) { }
    }

    /**
     * Draws a full-screen checkerboard with dark bands along the top and bottom, then leaves the
     * clip at the full screen.
     */
    public static final void drawBackground(Graphics g)
    {
        g.setClip(0, 0, 320, 240);
        g.setColor(checkerColors[0]);
        g.fillRect(0, 0, 320, 240);
        g.setColor(checkerColors[1]);
        // Squares are 22 pixels, alternate rows are offset by 22, and 8 column pairs by 12 rows
        // cover 352x264, more than the screen.
        for(int x = 0; x < 8; x++)
        {
            for(int y = 0; y < 12; y++)
                if((y & 1) == 0)
                    g.fillRect(x * 22 * 2, 22 * y, 22, 22);
                else
                    g.fillRect(22 + x * 22 * 2, 22 * y, 22, 22);

        }

        // Bands at rows 0 to 21 and 216 to 239 frame the header and the soft-key area.
        g.setColor(0x011321);
        g.fillRect(0, 13, 320, 8);
        g.fillRect(0, 229, 320, 11);
        g.setColor(0x20384b);
        g.fillRect(0, 2, 320, 11);
        g.fillRect(0, 218, 320, 11);
        g.setColor(0x6a98c0);
        g.drawLine(0, 1, 320, 1);
        g.drawLine(0, 217, 320, 217);
        g.setColor(0x031625);
        g.drawLine(0, 0, 320, 0);
        g.drawLine(0, 216, 320, 216);
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Resets the clip first, then draws the left caption at x 4 and the right caption
     * right-aligned at x 316, both one line plus 2 pixels above the bottom.
     */
    public static final void drawSoftKeys(String left, String right, Graphics g)
    {
        g.setClip(0, 0, 320, 240);
        g.setColor(0x86b9e6);
        if(left != null)
            textRenderer.paintLineAligned(g, left, 4, 240 - TextPager.lineHeight - 2, 0);
        if(right != null)
            textRenderer.paintLineAligned(g, right, 316 - textRenderer.getStringWidth(right), 240 - TextPager.lineHeight - 2, 0);
    }

    /**
     * Draws one of four score views, handles that view's keys, and after the switch handles paging
     * and view changes common to all views.
     */
    public final void drawScoreScreen(Graphics g)
    {
        drawBackground(g);
        String label = null;
        switch(scoreView)
        {
        case 0:
            label = "\u6700\u9AD8\u6E38\u620F\u5206\u6570";
            g.setColor(0x86b9e6);
            textRenderer.paintLineAligned(g, label, (320 - textRenderer.getStringWidth(label)) >> 1, 32, 0);
            // Arrows in flags 2 and 3 sit 20 pixels left of the centred title and 10 pixels past
            // its end.
            drawArrow(((320 - textRenderer.getStringWidth(label)) >> 1) - 20, 32, 2);
            drawArrow(((320 - textRenderer.getStringWidth(label)) >> 1) + textRenderer.getStringWidth(label) + 10, 32, 3);
            for(int i = 0; i < rankLabels.length; i++)
            {
                g.setColor(0x86b9e6);
                // Rows start at y 112 and are spaced by the renderer's line step; values are
                // right-aligned at x 270.
                textRenderer.paintLineAligned(g, rankLabels[i], 25, 112 + textRenderer.getLineStep() * i, 0);
                g.setColor(0xc1e1fd);
                textRenderer.paintLineAligned(g, String.valueOf(scores[i]), 270, 112 + textRenderer.getLineStep() * i, Graphics.TOP | Graphics.RIGHT);
            }

            drawSoftKeys(null, "\u4E0B\u4E00\u6B65", g);
            // Key mask 0x40000 moves to the next view in scoreViewOrder and loads its content.
            if(isKeyPressed(0x40000))
            {
                scoreViewIndex++;
                scoreView = scoreViewOrder[scoreViewIndex];
                loadScoreView();
            }
            break;

        case 1:
            label = "QQ\u6E38\u620F\u79EF\u5206";
            g.setColor(0x86b9e6);
            textRenderer.paintLineAligned(g, label, (320 - textRenderer.getStringWidth(label)) >> 1, 32, 0);
            drawArrow(((320 - textRenderer.getStringWidth(label)) >> 1) - 20, 32, 2);
            drawArrow(((320 - textRenderer.getStringWidth(label)) >> 1) + textRenderer.getStringWidth(label) + 10, 32, 3);
            g.setColor(0xc1e1fd);
            textRenderer.paintLines(g, 2, -1, 0);
            textRenderer.paintScrollArrows(g, 305, 120, 1);
            if(!inputMode)
            {
                drawSoftKeys("\u514D\u8D39\u4E0A\u4F20", "\u8FD4\u56DE\u6E38\u620F", g);
                if(isKeyPressed(0x40000))
                {
                    // Clearing titleMenu.active closes the score screen.
                    titleMenu.active = false;
                    break;
                }
                if(isKeyPressed(0x20000))
                {
                    // Key mask 0x20000 starts number entry with an empty buffer and replaces the
                    // paged text with an entry prompt.
                    inputMode = true;
                    digitCount = 0;
                    for(int i = 0; i < qqNumber.length; i++)
                        qqNumber[i] = ' ';

                    textRenderer.setText("\u8bf7\u8f93\u5165\u60a8\u7684QQ\u53f7\u53c2\u4e0eQQ\u6e38\u620f\u79ef\u5206\u6392\u540d\u3002", 10, 10 + textRenderer.getLineStep() + 32, 0x12c, textRenderer.getLinesForHeight((240 - textRenderer.getLineStep() * 2) - 10 - 32), false);
                }
                break;
            }
            g.setColor(0x387eb9);
            // The entry box is 18 digit widths wide plus the padding fields, starting just past
            // the measured label.
            g.setClip(25 + textRenderer.getStringWidth("QQ\u53f7:  "), 112, textRenderer.getCharWidth('0') * 18 + inputFieldWidthPad, TextPager.lineHeight + inputFieldHeightPad);
            g.fillRect(25 + textRenderer.getStringWidth("QQ\u53f7:  "), 112, textRenderer.getCharWidth('0') * 18 + inputFieldWidthPad, TextPager.lineHeight + inputFieldHeightPad);
            g.setColor(0xc1e1fd);
            textRenderer.paintLineAligned(g, "QQ\u53F7:", 25, 112, 0);
            textRenderer.paintLineAligned(g, String.valueOf(qqNumber), 25 + textRenderer.getStringWidth("QQ\u53f7:  ") + 3, 112, 0);
            g.setColor(0x86b9e6);
            // The cursor sits after the last typed digit and shows on one frame in five.
            if(cursorBlink % 5 == 0)
                g.fillRect(25 + textRenderer.getStringWidth("QQ\u53f7:  ") + 3 + digitCount * textRenderer.getCharWidth('0'), 112, 2, textRenderer.getLineHeight() + inputFieldHeightPad);
            cursorBlink++;
            drawSoftKeys("\u786E\u5B9A", digitCount != 0 ? "\u5220\u9664" : "\u53D6\u6D88", g);
            // Key mask 0x40000 deletes the last digit, or, when there is none, leaves entry and
            // reloads the view text.
            if(isKeyPressed(0x40000))
            {
                if(digitCount != 0)
                {
                    qqNumber[--digitCount] = ' ';
                } else
                {
                    inputMode = false;
                    loadScoreView();
                }
                break;
            }
            // Submitting copies characters up to the first space into SmsSender.qq, so "12345"
            // followed by eight spaces becomes "12345"; an empty buffer sends "0". The upload then
            // runs in mode 2.
            if(isKeyPressed(0x20000))
            {
                if(digitCount > 0)
                {
                    SmsSender.qq = String.valueOf(qqNumber);
                    String qqStr = SmsSender.qq;
                    SmsSender.qq = "";
                    for(int i = 0; i < qqStr.length() && qqStr.charAt(i) != ' '; i++)
                        SmsSender.qq = (new StringBuffer()).append(SmsSender.qq).append(qqStr.charAt(i)).toString();

                } else
                {
                    SmsSender.qq = "0";
                }
                startUploadMode(2);
                break;
            }
            // Any digit bit appends one digit while fewer than 13 are stored.
            if(isKeyPressed(1023) && digitCount < 13)
                qqNumber[digitCount++] = digitForKey(keysPressed);
            break;

        case 2:
            label = "QQ\u624B\u6E38\u5E73\u53F0";
            g.setColor(0x86b9e6);
            textRenderer.paintLineAligned(g, label, (320 - textRenderer.getStringWidth(label)) >> 1, 32, 0);
            drawArrow(((320 - textRenderer.getStringWidth(label)) >> 1) - 20, 32, 2);
            drawArrow(((320 - textRenderer.getStringWidth(label)) >> 1) + textRenderer.getStringWidth(label) + 10, 32, 3);
            g.setColor(0xc1e1fd);
            textRenderer.paintLines(g, 2, -1, 0);
            textRenderer.paintScrollArrows(g, 305, 120, 1);
            drawSoftKeys("\u767B\u9646", "\u53D6\u6D88", g);
            if(isKeyPressed(0x40000))
            {
                titleMenu.active = false;
                break;
            }
            if(isKeyPressed(0x20000))
            {
                // Closes the score screen and then requests platformUrls entry 4.
                titleMenu.active = false;
                openPlatformUrl(4);
            }
            break;

        case 3:
            label = "\u79EF\u5206\u5151\u6362\u89C4\u5219";
            g.setColor(0x86b9e6);
            textRenderer.paintLineAligned(g, label, (320 - textRenderer.getStringWidth(label)) >> 1, 32, 0);
            drawArrow(((320 - textRenderer.getStringWidth(label)) >> 1) - 20, 32, 2);
            drawArrow(((320 - textRenderer.getStringWidth(label)) >> 1) + textRenderer.getStringWidth(label) + 10, 32, 3);
            g.setColor(0xc1e1fd);
            textRenderer.paintLines(g, 2, -1, 0);
            textRenderer.paintScrollArrows(g, 305, 120, 1);
            drawSoftKeys(null, "\u8FD4\u56DE\u6E38\u620F", g);
            if(isKeyPressed(0x40000))
                titleMenu.active = false;
            break;

        }
        // When no view-switch key is pressed, or during entry, the up/down masks page the text.
        // Because 4100 and 8448 include the digit 2 and 8 bits, those digits also page while
        // typing.
        if(!isKeyPressed(0x8040) && !isKeyPressed(0x4010) || inputMode)
        {
            if(isKeyPressed(4100))
                textRenderer.pageUp(false);
            else
            if(isKeyPressed(8448))
                textRenderer.pageDown(false);
        } else
        {
            if(isKeyPressed(0x8040))
            {
                // Views wrap in both directions: forward from index 3 gives 0, back from 0 gives
                // 3. The chosen view's content is loaded right after.
                if(scoreViewIndex < scoreViewOrder.length - 1)
                    scoreViewIndex++;
                else
                    scoreViewIndex = 0;
                scoreView = scoreViewOrder[scoreViewIndex];
            } else
                if(isKeyPressed(0x4010))
                {
                    if(scoreViewIndex < 1)
                        scoreViewIndex = scoreViewOrder.length - 1;
                    else
                        scoreViewIndex--;
                    scoreView = scoreViewOrder[scoreViewIndex];
                }
            loadScoreView();
        }
    }

    /**
     * Prepares the content of the view at scoreViewIndex: view 0 recomputes the scores, and the
     * other views load their text into the pager.
     */
    public static final void loadScoreView()
    {
        switch(scoreViewOrder[scoreViewIndex])
        {
        case 0:
            // Same formula and adjustments as the mode 2 upload, so the view matches what is sent.
            scores[0] = KubaGame.readBits(25, 4);
            scores[1] = KubaGame.readBits(0, 4);
            scores[2] = scores[0] * scores[1] / 10000;
            if(scores[2] == 0)
                scores[2] = 1;
            else
            if(scores[2] == 98)
                scores[2] = 100;
            break;

        case 1:
            // Text box at x 10, y 42 plus one line step, 300 pixels wide, with as many lines as
            // fit in the screen height less two line steps and 42 pixels.
            textRenderer.setText("\u514d\u8d39\u4e0a\u4f20(\u4e0d\u542b\u901a\u4fe1\u8d39)QQ\u6e38\u620f\u79ef\u5206\uff0c\u6311\u6218QQ\u624b\u6e38PK\u53f0\uff0cPK\u82f1\u96c4\u699c\uff0c\u8d62\u53d6\u5927\u5956\uff01", 10, 10 + textRenderer.getLineStep() + 32, 0x12c, textRenderer.getLinesForHeight((240 - textRenderer.getLineStep() * 2) - 10 - 32), false);
            break;

        case 2:
            textRenderer.setText("\u53ef\u767b\u9646QQ\u624b\u6e38PK\u53f0*\u67e5\u770bQQ\u6e38\u620f\u79ef\u5206\u6392\u540d\u3002", 10, 10 + textRenderer.getLineStep() + 32, 0x12c, textRenderer.getLinesForHeight((240 - textRenderer.getLineStep() * 2) - 10 - 32), false);
            break;

        case 3:
            textRenderer.setText("\u79ef\u5206\u89c4\u5219\uff1a*QQ\u6e38\u620f\u79ef\u5206 * \u6e38\u620f\u7b49\u7ea7 x \u661f\u661f / 10000", 10, 10 + textRenderer.getLineStep() + 32, 0x12c, textRenderer.getLinesForHeight((240 - textRenderer.getLineStep() * 2) - 10 - 32), false);
            break;
        }
    }

    /**
     * Reverses keyCodeToMask for the ten digit bits; a mask with any other value, including
     * several bits at once, gives a space.
     */
    public static final char digitForKey(int mask)
    {
        char digit;
        switch(mask)
        {
        case 1:
            digit = '0';
            break;

        case 2:
            digit = '1';
            break;

        case 4:
            digit = '2';
            break;

        case 8:
            digit = '3';
            break;

        case 16:
            digit = '4';
            break;

        case 32:
            digit = '5';
            break;

        case 64:
            digit = '6';
            break;

        case 128:
            digit = '7';
            break;

        case 256:
            digit = '8';
            break;

        case 512:
            digit = '9';
            break;

        default:
            digit = ' ';
            break;
        }
        return digit;
    }
}
