/*
 * Runs a staged loading screen between game screens. beginMode picks a load script and resets the
 * shared state, and each paint call then moves one phase forward. Phase 0 fades a black overlay
 * in. Phase 1 calls updateProgress once per frame to do one chunk of loading and draws a progress
 * bar. Phase 2 fades the overlay back out and clears active. updateProgress drives the title menu,
 * the game and the dialog through GameCanvas and KubaGame statics. All loader state is static, so
 * one load runs at a time, and the instance holds only the canvas used for repaints and object
 * creation.
 */
import javax.microedition.lcdui.Graphics;

public final class GameLoader {
    private GameCanvas canvas;
    /**
     * Screen step read by paint: 0 fades in, 1 loads and 2 fades out. fadeIn and paintProgress
     * raise it, and beginMode and the constructor reset it to 0.
     */
    private static byte phase;
    /**
     * Selects the case of updateProgress to run. Modes 5, 8, 9 and 10 are one-shot steps that
     * paintProgress runs once, without drawing text or the bar.
     */
    private static byte mode;
    /**
     * True from beginMode until fadeOut reaches zero alpha.
     */
    public static boolean active = false;
    /**
     * Set when the overlay becomes fully opaque, and cleared when loading finishes or the fade out
     * ends.
     */
    public static boolean transitioning = false;

    /**
     * Percent done, from 0 to 100. It only goes past 100 when an updateProgress call finds it
     * already at 100, and that is what ends phase 1.
     */
    private static int progress = 0;
    public static SpriteAnimation loadingSprite;
    /**
     * Counts frames of the moving marker; taken modulo 3 it picks part group 0, 1 or 2.
     */
    public static int animFrame;
    /**
     * Indexed by messageIndex; each entry is a list of lines painted near the bottom while
     * loading.
     */
    public static String[][] messages;
    public static int messageIndex;

    /**
     * One 320 by 10 strip of ARGB pixels, all with the same colour and alpha, drawn 25 times to
     * cover the screen.
     */
    private static int[] pixelBuffer;
    /**
     * Alpha lives in the top byte only. It moves by 0x11 per frame, so a full fade takes 15 steps.
     */
    private static int fadeAlpha;

    public GameLoader(GameCanvas game) {
        this.canvas = game;
        phase = 0;
        // 3200 entries is exactly one strip 320 pixels wide and 10 high. The new array is zeroed,
        // so the RGB part of every pixel is black.
        pixelBuffer = new int[3200];

        // The sprite is static and loaded only once for all instances; exceptions are printed and
        // not rethrown.
        if (loadingSprite == null) {
            try {
                loadingSprite = new SpriteAnimation();
                loadingSprite.deferLoad = true;
                loadingSprite.load("/surface/loading.bin");
                loadingSprite.tryLoadImage("/surface/loading.seed");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Starts a load in the given mode. Mode 2 closes the music player first, and mode 2 later
     * loads the title tune into it again.
     */
    public static final void beginMode(byte mode) {
        if (KubaGame.music != null && mode == 2) {
            KubaGame.music.close();
        }

        phase = 0;
        active = true;
        GameLoader.mode = mode;
        // Progress and alpha restart from zero, so every load begins with a transparent overlay
        // and an empty bar.
        progress = 0;
        fadeAlpha = 0;
        // Writing fadeAlpha, which is zero here, clears both the colour and the alpha of the whole
        // strip.
        for (int i = 0; i < 3200; ++i) {
            GameLoader.pixelBuffer[i] = fadeAlpha;
        }

        // The message shown during this load; messages must hold an entry at every index this can
        // return.
        messageIndex = GameCanvas.randomInRange(0, 9);
    }

    public final void paint(Graphics g) {
        switch (phase) {
            case 0: { // fade in
                fadeIn(g);
                return;
            }
            case 1: { // Loading progress
                this.paintProgress(g);
                break;
            }
            case 2: { // Final fade out
                this.fadeOut(g);
            }
        }
    }

    private void paintProgress(Graphics g) {
        // The screen is cleared each frame, so only the text, the bar and the marker show during
        // loading.
        GameCanvas.fillScreen(0, g);
        if (!KubaGame.jumpAllowed) {
            KubaGame.jumpAllowed = true;
        }

        // One-shot modes finish in a single frame: updateProgress runs once and the phase moves
        // straight to fade out, whatever it returns.
        if (mode != 5 && mode != 8 && mode != 9 && mode != 10) {
            g.setColor(0xFFFFFF);
            if (messages[messageIndex] != null) {
                GameCanvas.textRenderer.paintList(messages[messageIndex], 10, 240, 2, g, false);
            }

            // updateProgress runs before drawing, so the bar shows the chunk just done. Past 100
            // the phase advances and TileMap.fullRedraw is set so the next map paint redraws
            // everything.
            if (this.updateProgress() > 100) {
                ++phase;
                transitioning = false;
                TileMap.fullRedraw = true;
            } else {
                if (loadingSprite != null) {
                    loadingSprite.drawPartGroup(160, 203, false, false, 3, g);
                    // The marker rides the end of the bar: at progress 50 it sits at x 99 + 121 *
                    // 50 / 100 = 159, while part group 3 stays fixed at x 160.
                    loadingSprite.drawPartGroup(99 + (121 * progress / 100), 203, false, false, animFrame++ % 3, g);
                }

                // The clip limits drawing to the 121 by 5 bar track at x 99, so the filled width
                // 121 * progress / 100 grows from 0 to 121.
                g.setClip(99, 210, 121, 5);
                g.setColor(8174336);
                g.fillRect(99, 210, 121 * progress / 100, 5);
            }

            this.canvas.repaintFrame();
        } else {
            // The return value is ignored here, so a mode such as 5 that never changes progress
            // still ends after one call.
            this.updateProgress();
            ++phase;
            transitioning = false;
            TileMap.fullRedraw = true;
            this.canvas.repaintFrame();
        }
    }

    private void fadeIn(Graphics g) {
        g.setClip(0, 0, 320, 240);

        for (int row = 0; row < 25; ++row) {
            // The same strip is drawn at y 0, 10, ... 240, and the last copy falls outside the 240
            // pixel clip. The final true makes drawRGB blend using each pixel's alpha.
            g.drawRGB(pixelBuffer, 0, 320, 0, row * 10, 320, 10, true);
        }

        // Uses >>> because once alpha reaches 0x80 the int is negative, and >> would give a
        // negative byte. From 0 the alpha climbs 0x11, 0x22 ... 0xFF. At 0xEE the test 238 + 17 =
        // 255 still passes, and on the next frame 255 + 17 = 272 takes the else branch.
        if ((fadeAlpha >>> 24) + 17 <= 255) {
            fadeAlpha += 0x11000000; // adjust blend factor
            // The strip is retinted after drawing, so each frame shows the alpha set on the frame
            // before.
            this.tintPixels(pixelBuffer, fadeAlpha);
        } else {
            // Alpha is clamped to exactly opaque before phase 1 starts.
            fadeAlpha = 0xFF000000; // fully opaque
            transitioning = true;
            ++phase;
        }
    }

    private void fadeOut(Graphics g) {
        g.setClip(0, 0, 320, 240);

        for (int row = 0; row < 25; ++row) {
            g.drawRGB(pixelBuffer, 0, 320, 0, row * 10, 320, 10, true);
        }

        // Mirror of fadeIn: from 0xFF the alpha falls by 17 down to 0x11 and then 0. The frame
        // after that (0 - 17 < 0) ends the load.
        if ((fadeAlpha >>> 24) - 17 >= 0) {
            fadeAlpha -= 0x11000000; // adjust blend factor
            this.tintPixels(pixelBuffer, fadeAlpha);
        } else {
            fadeAlpha = 0; // fully transparent
            transitioning = false;
            // Clearing active here is how a finished load is marked.
            active = false;
            if (!KubaGame.jumpAllowed) {
                KubaGame.jumpAllowed = true;
            }
        }
    }

    /**
     * Replaces the alpha byte of every pixel with the top byte of alpha and keeps the pixel's RGB.
     * The low 24 bits of alpha are ORed into the colour, so they are expected to be zero.
     */
    public final void tintPixels(int[] buf, int alpha) {
        for (int i = 0; i < buf.length; ++i) {
            buf[i] &= 0xFFFFFF;    // remove old alpha
            buf[i] |= alpha;       // add new alpha
        }
    }

    /**
     * Does one chunk of work for the current mode per call and returns the new progress. A mode
     * sets progress to 100 at its last chunk, and one more call is needed to reach 101, so a load
     * finishes a frame after its last real step.
     */
    private int updateProgress() {
        switch (mode) {
            case 0: { // GAME_MODE_TO_TITLE_MENU
                // Steps run in order: screen state 1, a new TitleMenu, animations, title
                // resources, then restart. Each later step uses the TitleMenu created at 20.
                if (progress < 40) {
                    if (progress < 10) {
                        GameCanvas.screenState = 1;
                        progress = 10;
                    } else if (progress < 20) {
                        this.canvas.titleMenu = new TitleMenu(this.canvas);
                        progress = 20;
                    } else if (progress < 40) {
                        KubaGame.initAnims();
                        progress = 40;
                    } else {
                        ++progress;
                    }
                } else if (progress < 80) {
                    try {
                        this.canvas.titleMenu.loadResources();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    progress = 80;
                } else if (progress < 100) {
                    try {
                        this.canvas.titleMenu.restart();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // bootStages is released only after the title menu has restarted.
                    this.canvas.bootStages.release();
                    progress = 100;
                } else {
                    ++progress;
                }
                break;
            }
            case 1: { // GAME_MODE_TO_IN_GAME_MAIN
                if (progress < 10) {
                    // The title menu's resources are released before the KubaGame is created.
                    this.canvas.titleMenu.reset();
                    GameCanvas.screenState = 2;
                    progress = 10;
                } else if (progress < 20) {
                    this.canvas.game = new KubaGame(this.canvas);
                    // A save supplies the stage from readBits(57, 1) and readBits(58, 1); without
                    // one the game starts at stage 0, 0.
                    if (KubaGame.saveLoaded) {
                        KubaGame.currentStage[0] = KubaGame.readBits(57, 1);
                        KubaGame.currentStage[1] = KubaGame.readBits(58, 1);
                    } else {
                        KubaGame.currentStage[0] = 0;
                        KubaGame.currentStage[1] = 0;
                    }
                    progress = 20;
                } else if (progress < 80) {
                    // loadStep does part of the stage load and returns a value in the 20 to 80
                    // window. This branch repeats until it returns 80 or more.
                    progress = this.canvas.game.loadStep(KubaGame.currentStage, 20, 80);
                } else if (progress < 100) {
                    GameCanvas.loadHpBarImage();
                    if (KubaGame.saveLoaded) {
                        // ResourceReader.loadGame runs only after the stage load has reached 80.
                        ResourceReader.loadGame();
                    }
                    progress = 100;
                } else {
                    ++progress;
                }
                break;
            }
            case 2: { // GAME_MODE_IN_GAME_MAIN_TO_TITLE_MENU
                // Six calls of +5 reach 30. Only the first unloads the level, because it sets
                // screenState to 1 and the later calls see that.
                if (progress < 30) {
                    if (GameCanvas.screenState != 1) {
                        this.canvas.game.unloadLevel();
                        GameCanvas.screenState = 1;
                        progress += 5;
                    } else {
                        progress += 5;
                    }
                } else if (progress < 70) {
                    try {
                        this.canvas.titleMenu.loadResources();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (GameCanvas.dialog.splashImage != null) {
                        GameCanvas.dialog.splashImage = null;
                    }
                    progress = 70;
                } else if (progress < 100) {
                    // The game is dropped only after the title resources have been loaded.
                    this.canvas.game = null;
                    progress = 100;
                    // The music player was closed in beginMode for this mode, so the title tune is
                    // loaded into it again here.
                    KubaGame.music.load("/audio/title.mid");
                    KubaGame.music.play();
                } else {
                    ++progress;
                }
                break;
            }
            case 3: { // GAME_MODE_TO_IN_GAME_MAIN_LOAD_SAVE
                // Eight repaint-only calls, from 0 to 40 by 5, come before the level load starts.
                if (progress < 40) {
                    this.canvas.repaint();
                    progress += 5;
                } else if (progress < 100) {
                    // A restart request rereads the stage from the save once and then clears the
                    // request, so later calls keep that stage.
                    if (KubaGame.restartRequested) {
                        KubaGame.currentStage[0] = KubaGame.readBits(57, 1);
                        KubaGame.currentStage[1] = KubaGame.readBits(58, 1);
                        KubaGame.restartRequested = false;
                    }
                    // loadLevelStep gets the current progress and the 40 to 100 window and returns
                    // the next value.
                    progress = this.canvas.game.loadLevelStep(KubaGame.currentStage, progress, 40, 100);
                } else {
                    ++progress;
                }
                break;
            }
            case 4: { // GAME_MODE_START_MAIN_SPLASH_SCREEN
                // The first of the eight +5 calls releases the title menu and creates the game in
                // state 4. Setting screenState to 2 keeps the later calls from doing this again.
                if (progress < 40) {
                    if (GameCanvas.screenState != 2) {
                        this.canvas.titleMenu.reset();
                        GameCanvas.screenState = 2;
                        this.canvas.game = new KubaGame(this.canvas);
                        KubaGame.state = 4;
                        progress += 5;
                    } else {
                        progress += 5;
                    }
                } else if (progress < 80) {
                    this.canvas.game.initSplash();
                    progress = 80;
                } else if (progress < 100) {
                    progress = 100;
                } else {
                    ++progress;
                }
                break;
            }
            case 5: { // GAME_MODE_IN_GAME_MAIN_STEP_IN_GAME_SPLASH_SCREEN
                // Progress is not changed here; paintProgress ends this mode after a single call.
                this.canvas.game.nextSplash();
                break;
            }
            case 6: { // GAME_MODE_MAIN_SPLASH_SCREEN_TO_IN_GAME_MAIN
                if (progress < 10) {
                    this.canvas.game.releaseSplash();
                    progress = 10;
                } else if (progress < 40) {
                    // Only the first call resets the state to 0 and sets stage 0, 7; the rest just
                    // add 5 until 40.
                    if (KubaGame.state != 0) {
                        KubaGame.state = 0;
                        KubaGame.currentStage[0] = 0;
                        KubaGame.currentStage[1] = 7;
                        progress += 5;
                    } else {
                        progress += 5;
                    }
                } else if (progress < 80) {
                    progress = this.canvas.game.loadStep(KubaGame.currentStage, 40, 80);
                } else if (progress < 100) {
                    GameCanvas.loadHpBarImage();
                    // Dialog script 0 starts with these four parameters only after the stage and
                    // the HP bar image are loaded.
                    byte[] actionParams = {1, 0, 1, 0};
                    GameCanvas.dialog.startScript(0, actionParams);
                    progress = 100;
                } else {
                    ++progress;
                }
                break;
            }
            case 7: { // GAME_MODE_MAIN_SPLASH_SCREEN_STEP_OUT_GAME_SPLASH_SCREEN
                if (progress < 100) {
                    // Reloads stage currentStage[0], currentStage[1] in steps across the whole 0
                    // to 100 range.
                    progress = this.canvas.game.reloadLevelStep(KubaGame.currentStage[0], KubaGame.currentStage[1], progress,
                            0, 100);
                } else {
                    ++progress;
                }
                break;
            }
            case 8: { // move the player onto the actor linked to its partner
                // The partner must be set, because its script[2] is compared for each candidate.
                GameActor partner = KubaGame.player.partner;

                for (int i = 0; i < KubaGame.objects.length; ++i) {
                    GameActor actorItem;
                    // A match is an actor of type 5, other than the partner, with animId 23,
                    // script[0] 0 and the same script[2] as the partner.
                    if ((actorItem = KubaGame.objects[i]) != null && actorItem.actorType == 5
                            && !actorItem.equals(partner) && actorItem.animId == 23 && actorItem.script[0] == 0
                            && actorItem.script[2] == partner.script[2]) {
                        KubaGame.player.posX = actorItem.posX;
                        KubaGame.player.posY = actorItem.posY;
                        actorItem.awaitingTriggerFlag = false;
                        actorItem.triggerArmed = false;
                        KubaGame.updateCamera(true);
                        KubaGame.player.checkTileVertical(1, true);
                        KubaGame.player.setAnimation(0, 0);
                        // Setting i to the length ends the loop after the first match.
                        i = KubaGame.objects.length;
                    }
                }

                // The partner link is cleared whether or not a match was found.
                KubaGame.player.partner = null;
                break;
            }
            case 9: // scripted event steps
            {
                // This dispatches on the dialog's phase. Phases with no case do nothing.
                switch (GameCanvas.dialog.phase) {
                    case 0: {
                        GameCanvas.dialog.actors[1].flags[3] = false;
                        KubaGame.transitioning = false;
                        KubaGame.loaded = true;
                        break;
                    }
                    case 1: {
                        GameCanvas.dialog.actors[0].flags[3] = false;
                        GameCanvas.taskData.setByte(3, 3, (byte) 16);
                        GameCanvas.taskData.setByte(4, 2, (byte) 16);
                        MissionScreen.popupOpen = true;
                        GameCanvas.taskData.showLabel(4, 35,
                                KubaGame.buttonX + 16 + GameCanvas.textRenderer.getLineStep(), 250,
                                KubaGame.buttonWidth - 32 - GameCanvas.textRenderer.getLineStep() * 2);
                        this.canvas.resetPanel();
                        KubaGame.transitioning = false;
                        KubaGame.loaded = false;
                        this.canvas.game.unlockStage(3);
                        break;
                    }
                    case 4: {
                        // Step 1 places the player at actor 1's posX plus 5120 and reactivates the
                        // dialog; other steps clear flag 3 on both actors.
                        if (GameCanvas.dialog.step == 1) {
                            GameCanvas.dialog.actors[0].flags[3] = true;
                            KubaGame.player.posX = GameCanvas.dialog.actors[1].posX + 5120;
                            KubaGame.player.flags[0] = true;
                            GameCanvas.dialog.active = true;
                        } else {
                            GameCanvas.dialog.actors[0].flags[3] = false;
                            GameCanvas.dialog.actors[1].flags[3] = false;
                        }
                        break;
                    }
                    case 5: {
                        // Clears flag 3 on every object of type 13 before resetting the dialog
                        // step.
                        for (int i = 0; i < KubaGame.objects.length; ++i) {
                            if (KubaGame.objects[i] != null && KubaGame.objects[i].actorType == 13) {
                                KubaGame.objects[i].flags[3] = false;
                            }
                        }

                        GameCanvas.dialog.step = 0;
                        KubaGame.transitioning = false;
                        GameActor.clearInputs();
                        GameCanvas.taskData.setByte(5, 3, (byte) 16);
                        GameCanvas.taskData.setByte(0, 255, (byte) 16);
                        MissionScreen.popupOpen = true;
                        GameCanvas.taskData.showLabel(5, 35,
                                KubaGame.buttonX + 16 + GameCanvas.textRenderer.getLineStep(), 250,
                                KubaGame.buttonWidth - 32 - GameCanvas.textRenderer.getLineStep() * 2);
                        break;
                    }
                    case 7: {
                        GameCanvas.dialog.actors[0].flags[3] = true;
                        GameActor.walkKey = true;
                        break;
                    }
                    case 8: {
                        GameCanvas.dialog.actors[0].flags[3] = false;
                        ++GameCanvas.dialog.step;
                        break;
                    }
                    case 10: {
                        GameCanvas.dialog.actors[0].flags[3] = false;
                        KubaGame.loaded = false;
                        GameCanvas.dialog.lineIndex = 1;
                        GameCanvas.dialog.segmentStart = 45;
                        GameCanvas.dialog.segmentEnd = 48;
                        // Copies taskLines 45 to 47 into segmentLines (the end index is exclusive,
                        // so 3 lines), then shows the line at segmentIndex, which must be below 3.
                        GameCanvas.dialog.segmentLines = new String[GameCanvas.dialog.segmentEnd - GameCanvas.dialog.segmentStart];

                        for (int i = 0; i < GameCanvas.dialog.segmentEnd - GameCanvas.dialog.segmentStart; ++i) {
                            GameCanvas.dialog.segmentLines[i] = GameCanvas.dialog.taskLines[GameCanvas.dialog.segmentStart + i];
                        }

                        GameCanvas.dialog.setText(GameCanvas.dialog.segmentLines[GameCanvas.dialog.segmentIndex]);
                        GameCanvas.dialog.active = true;
                        break;
                    }
                    case 11: {
                        // Sets flag 3 on every non-null dialog actor.
                        for (int i = 0; i < GameCanvas.dialog.actors.length; ++i) {
                            if (GameCanvas.dialog.actors[i] != null && !GameCanvas.dialog.actors[i].flags[3]) {
                                GameCanvas.dialog.actors[i].flags[3] = true;
                            }
                        }

                        KubaGame.player.flags[0] = false;
                        break;
                    }
                    case 13: {
                        // Phase 13 stops the shake, prepares the splash and then advances the
                        // dialog step.
                        KubaGame.shakeY = 0;
                        KubaGame.shakeX = 0;
                        GameCanvas.dialog.prepareSplash();
                        ++GameCanvas.dialog.step;
                    }
                }
                break;
            }
            case 10: // show closing text and switch to state 5
                // The closing text is laid out from y 120 minus one line height, 308 wide, with
                // its line count measured at width 314.
                GameCanvas.textRenderer.setText(GameCanvas.systemStrings[25],
                        6, 120 - TextPager.lineHeight,
                        308,
                        GameCanvas.textRenderer.countWrappedLines(GameCanvas.systemStrings[25], 314), false);
                KubaGame.state = 5;
                KubaGame.jumpAllowed = true;
                KubaGame.pauseMenu = false;
                KubaGame.transitioning = false;
                KubaGame.loaded = false;
                // Adds stats[7] to stat 6 before the timer is reset.
                KubaGame.player.addStat(6, KubaGame.player.stats[7]);
                KubaGame.resetTimer();
                GameCanvas.clearInput();
                KubaGame.music.pause();
                break;
            case 11: { // load stage 2-1
                // Same as mode 3, but the stage is forced to 2, 1 on every load call.
                if (progress < 40) {
                    this.canvas.repaint();
                    progress += 5;
                } else if (progress < 100) {
                    KubaGame.currentStage[0] = 2;
                    KubaGame.currentStage[1] = 1;
                    progress = this.canvas.game.loadLevelStep(KubaGame.currentStage, progress,
                            40, 100);
                } else {
                    ++progress;
                }
            }
        }

        // paintProgress compares this value with 100 to decide when loading is done.
        return progress;
    }
}
