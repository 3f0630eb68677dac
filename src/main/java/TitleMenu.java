/*
 * Draws the title screen and its menu and acts on menu choices. paint runs an intro in state 0,
 * where a blinking prompt waits for any key and a sprite slides in over eight frames, then the
 * menu in state 1. In the menu a cursor picks an entry from menuIds. Choosing an entry either
 * hands control to GameLoader.beginMode, or sets active so later frames paint that entry's panel,
 * help, options or score screen until a closing key clears active. loadResources must run before
 * painting, because the menu draws the images and sprite sheets it loads, and reset frees them
 * again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleMenu {
    private GameCanvas game;
    /**
     * 0 runs paintIntro and 1 runs paintMenu; it becomes 1 only at the end of the intro slide.
     */
    public byte state;

    /**
     * Menu entry ids in cursor order; menuIndex points into this array, and menuId holds the id at
     * that index.
     */
    private byte[] menuIds;
    /**
     * Static, so the selected row outlives a TitleMenu instance; loadResources and reset set it.
     */
    private static byte menuIndex;
    private byte menuId;
    /**
     * True while a chosen entry's screen is open; while false, the plain menu is shown and the
     * cursor moves.
     */
    public boolean active;
    /**
     * Frame counter for the prompt blink in paintIntro; restart starts it at 0 and it cycles up to
     * 21.
     */
    private int blinkTimer;

    private Image splashImage;
    private Image titleImage;

    private SpriteAnimation sprite;
    private SpriteAnimation iconSheet;

    public static String[] menuLabels;
    public static SpriteAnimation promoSprite;
    public static GameActor promoActor;

    /**
     * Vertical offsets from y 240 for the intro sprite, one per frame.
     */
    private int[] slideOffsets;
    private int slideIndex;
    private int introPhase;

    public static int panelWidth;
    public static int contentWidth;
    public static int panelHeight;
    public static int panelX;
    public static int panelY;
    public static int listHeight;
    public static int listX;
    public static int listY;

    String text;
    int cursorFrame;
    int frameCounter;
    public static int helpTitle;

    static {
        menuLabels = null;
        menuIndex = 0;

        // Layout is fixed once at class load from systemStrings[28] wrapped to contentWidth, so
        // textRenderer and systemStrings must be ready before TitleMenu is first used.
        panelWidth = 200;
        contentWidth = panelWidth - 32;
        // Height is 32 pixels of margin plus one line step per wrapped line plus one extra line.
        // For example, 3 wrapped lines at a 20 pixel step give 32 + 20 * 4 = 112.
        panelHeight = 32 + (GameCanvas.textRenderer.getLineStep() * (GameCanvas.textRenderer
                .countWrappedLines(GameCanvas.systemStrings[28], contentWidth) + 1));

        // Subtraction binds tighter than >>, so this is (320 - 200) >> 1 = 60, which centres the
        // panel; panelY centres it the same way within 240.
        panelX = 320 - panelWidth >> 1;
        panelY = 240 - panelHeight >> 1;

        listHeight = panelHeight - GameCanvas.textRenderer.getLineStep();
        // (200 - 168) >> 1 = 16, so the list starts at x 76, 16 pixels inside the panel, and listY
        // is 16 below the panel top.
        listX = (panelWidth - contentWidth >> 1) + panelX;
        listY = panelY + 16;
    }

    public TitleMenu(GameCanvas game) {
        this.active = false;
        this.menuIds = null;
        // Starting at -10 keeps the prompt visible for 20 frames on the first cycle, unless
        // restart sets the timer to 0 first.
        this.blinkTimer = -10;
        this.splashImage = null;
        this.titleImage = null;
        this.cursorFrame = 0;
        this.frameCounter = 0;
        this.slideOffsets = new int[] { 35, 25, -15, -25, 0, 8, 0, -2 };
        this.game = game;
        this.menuIds = new byte[] { 1, 2, 3, 4, 5, 6, 11, 7, 8 };
        // menuIndex is static, so a new instance starts on the row the last one left selected.
        this.menuId = this.menuIds[menuIndex];
        this.state = 0;
    }

    /**
     * Any failure is swallowed and can leave promoSprite or promoActor null.
     */
    public static final void loadPromo() {
        try {
            promoSprite = new SpriteAnimation();
            promoSprite.deferLoad = true;
            promoSprite.load("/QQTHero.bin");
            promoSprite.tryLoadImage("/QQTHero.seed");

            promoActor = new GameActor();
            promoActor.sprite = promoSprite;
            promoActor.setPosition(40960, 15360);
            promoActor.flags[3] = true;
        } catch (Exception ignored) {
            // loading failures are ignored
        }
    }

    public static final void unloadPromo() {
        // Each release is guarded, so unloadPromo can run when nothing is loaded, as it does from
        // reset.
        if (promoSprite != null) {
            promoSprite.image = null;
            promoSprite = null;
        }

        if (promoActor != null) {
            promoActor.releaseArrays();
            promoActor = null;
        }

        System.gc();
    }

    public final void loadResources() throws Exception {
        // The cursor sprite is rebuilt on every call, while an existing icon sheet is kept. A
        // failed icon load is ignored and leaves the sheet object in place.
        this.sprite = new SpriteAnimation();
        this.sprite.load(KubaGame.animPaths[7]);
        if (this.iconSheet == null) {
            this.iconSheet = new SpriteAnimation();
            this.iconSheet.deferLoad = true;

            try {
                this.iconSheet.load("/surface/xmenu.bin");
                this.iconSheet.loadImageVariant("/surface/xmenu.seed", 0);
            } catch (Exception ignored) {
                // the menu icons are optional
            }
        }

        // splashImage is drawn unchecked in every menu frame, while titleImage is optional and
        // checked before drawing.
        this.splashImage = GameCanvas.loadSeedImage("/surface/splash.seed");
        this.titleImage = GameCanvas.loadSeedImage("/surface/title.seed");
        loadPromo();
        // With a save the cursor starts on index 1 (menu id 2); otherwise it starts on index 0
        // (menu id 1).
        if (KubaGame.saveLoaded) {
            menuIndex = 1;
        } else {
            menuIndex = 0;
        }

        this.menuId = this.menuIds[menuIndex];
    }

    public final void paint(Graphics g) {
        switch (state) {
            case 0: {
                this.paintIntro(g);
                return;
            }
            case 1: {
                this.paintMenu(g);
                break;
            }
        }
    }

    public final void reset() {
        // Frees everything loadResources created, so loadResources must run again before the menu
        // is painted.
        this.active = false;
        menuIndex = 0;

        if (this.sprite != null) {
            this.sprite.image = null;
            this.sprite = null;
        }

        if (this.iconSheet != null) {
            this.iconSheet.image = null;
            this.iconSheet = null;
        }

        this.splashImage = null;
        this.titleImage = null;
        resetCounters();
        unloadPromo();
    }

    public final void restart() throws Exception {
        // Has the same effect as resetCounters; GameLoader calls it when the title load is past
        // 80.
        this.introPhase = 0;
        this.blinkTimer = 0;
        this.slideIndex = 0;
    }

    private void resetCounters() {
        this.introPhase = 0;
        this.blinkTimer = 0;
        this.slideIndex = 0;
    }

    private void paintIntro(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.drawImage(this.splashImage, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
        if (this.titleImage != null) {
            g.drawImage(this.titleImage, 320 - this.titleImage.getWidth() >> 1, 80, 0);
        }

        if (this.introPhase == 0) { // first phase
            if (this.blinkTimer < 10) { // blinking prompt, visible while the timer is below 10
                GameCanvas.textRenderer.paintOutlinedLine(g, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 0xFFFFFF,
                        0, 320
                                - GameCanvas.textRenderer.getStringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed") >> 1,
                        240 - GameCanvas.textRenderer.getLineStep(), 0, true);
            }

            // The timer runs from 0 to 21 and wraps, so the prompt shows on 10 of every 22 frames.
            if (this.blinkTimer > 20) {
                this.blinkTimer = 0;
            } else {
                ++this.blinkTimer;
            }

            // Any key starts the slide, and the phase 1 block below already runs in the same
            // frame.
            if (GameCanvas.keysPressed != 0) {
                this.introPhase = 1;
            }
        }

        if (this.introPhase == 1) {
            // With these offsets the sprite is drawn at y 275, 265, 225, 215, 240, 248, 240 and
            // 238 over eight frames.
            this.sprite.drawPartGroup(160,
                    240 + this.slideOffsets[this.slideIndex], false, false, 0, g);
            // On the frame that draws the last offset, the menu takes over, the music starts and
            // the counters reset.
            if (this.slideIndex < this.slideOffsets.length - 1) ++this.slideIndex;
            else {
                this.state = 1;
                KubaGame.music.play();
                this.resetCounters();
            }
        }
    }

    private void paintMenu(Graphics g) {
        if (this.active) {
            // Each open entry paints its own screen, and the close check after the switch applies
            // to all of them.
            switch (this.menuId) {
                case 1: { // new game confirmation
                    g.setClip(0, 0, 320, 240);
                    g.drawImage(this.splashImage, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
                    if (this.titleImage != null) {
                        g.drawImage(this.titleImage, 320 - this.titleImage.getWidth() >> 1,
                                80, 0);
                    }
                    // The menu background and the cursor stay drawn under the confirmation panel.
                    this.paintCursor(this.menuIds, 160, 238, 31, menuIndex, g);
                    this.game.animatePanel(panelX, panelY, panelWidth, panelHeight, 0, g);
                    // The text and the confirm key only work once animatePanel reports the panel
                    // fully open.
                    if (this.game.panelDone) {
                        GameCanvas.textRenderer.paintScrolling(g, 2, 0xFFFFFF, 31360);
                        GameCanvas.textRenderer.paintOutlinedLine(g, GameCanvas.buttonLabels[4], 0xFFFFFF,
                                31360, panelX + 16,
                                panelY + panelHeight - 16 - TextPager.lineHeight, 0, true);
                        GameCanvas.textRenderer.paintOutlinedLine(g, GameCanvas.buttonLabels[6], 0xFFFFFF,
                                31360, panelX + panelWidth - 16
                                        - GameCanvas.textRenderer.getStringWidth(GameCanvas.buttonLabels[6]),
                                panelY + panelHeight - 16 - TextPager.lineHeight, 0, true);
                        // Confirming wipes the save and loads with mode 4, the same path as
                        // choosing new game with no save.
                        if (GameCanvas.isKeyPressed(131072)) { // confirmed: start a new game
                            KubaGame.music.pause();
                            KubaGame.resetSave();
                            GameLoader.beginMode((byte) 4);
                        }
                    }
                    break;
                }
                case 2: {
                    g.setClip(0, 0, 320, 240);
                    g.drawImage(this.splashImage, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
                    if (this.titleImage != null) {
                        g.drawImage(this.titleImage, 320 - this.titleImage.getWidth() >> 1,
                                80, 0);
                    }
                    this.paintCursor(this.menuIds, 160, 238, 31, menuIndex, g);
                    this.game.animatePanel(
                            80, 240 - GameCanvas.textRenderer.getLineStep() * 3 >> 1, 160,
                            GameCanvas.textRenderer.getLineStep() * 3, 0, g);
                    if (this.game.panelDone) {
                        GameCanvas.textRenderer.paintOutlinedLine(g, GameCanvas.systemStrings[27], 0xFFFFFF,
                                31360, 160, 120,
                                Graphics.VCENTER | Graphics.HCENTER, true);
                        // Any key closes this message and resumes the music if sound is on and the
                        // music is not already playing.
                        if (GameCanvas.keysPressed != 0) {
                            this.active = false;
                            if (GameCanvas.soundOn && KubaGame.music != null
                                    && !KubaGame.music.playing && KubaGame.music.player != null) {
                                KubaGame.music.play();
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    this.paintOptions(g);
                    break;
                }
                case 4:
                case 5: {
                    this.paintHelp(g);
                    break;
                }
                case 7: {
                    GameCanvas.fillScreen(0, g);
                    // promoActor is drawn with no null check, so this entry relies on loadPromo
                    // having succeeded.
                    promoActor.draw(0, 0, g);
                    GameCanvas.textRenderer.paintLines(g, 2, 0xFFFFFF,
                            5439744);
                    GameCanvas.drawCenteredMessage(null, -1,
                            6, g);
                    GameCanvas.drawOutlinedText("\u514d\u8d39\u4e0b\u8f7d",
                            4, 240 - GameCanvas.textRenderer.getAvgCharWidth() - 4,
                            0xFFFFFF, 0);
                    if (GameCanvas.isKeyPressed(131072)) {
                        this.game.openPlatformUrl(1);
                    }
                    break;
                }
                case 8: {
                    GameCanvas.fillScreen(0, g);
                    this.game.stepFade(g);
                    GameCanvas.drawCenteredMessage(GameCanvas.systemStrings[26],
                            4,
                            6, g);
                    if (GameCanvas.isKeyPressed(196640)) {
                        this.game.releaseResources();
                    }
                    break;
                }
                case 11: {
                    this.game.drawScoreScreen(g);
                    break;
                }
            }

            // This key closes the open entry, except the score screen. Entries 1 and 2 close only
            // once their panel has finished opening. The music resumes only when sound is on and a
            // player exists but is not playing.
            if (GameCanvas.isKeyPressed(262144)) {
                if ((this.menuId != 1 || this.game.panelDone)
                        && (this.menuId != 2 || this.game.panelDone)) {
                    if (this.menuId != 11) {
                        this.active = false;
                        if (GameCanvas.soundOn && KubaGame.music != null
                                && !KubaGame.music.playing && KubaGame.music.player != null) {
                            KubaGame.music.play();
                        }
                    }
                }
            }
        } else {
            g.setClip(0, 0, 320, 240);
            g.fillRect(0, 0, 320, 240);
            g.drawImage(this.splashImage, 160, 120, Graphics.VCENTER | Graphics.HCENTER);
            if (this.titleImage != null) {
                g.drawImage(this.titleImage, 320 - this.titleImage.getWidth() >> 1,
                        80, 0);
            }
            this.paintCursor(this.menuIds, 160, 238,
                    31, menuIndex, g);
            // nextIndex moves the cursor from input, and menuId follows it every frame.
            menuIndex = GameCanvas.nextIndex(this.menuIds, menuIndex);
            this.menuId = this.menuIds[menuIndex];
            if (GameCanvas.isKeyPressed(196640)) {
                this.menuId = this.menuIds[menuIndex];
                // Entries 4 and 5 are help pages that need loadHelp first. Entries 3 and 8 open
                // without setup.
                if (this.menuId != 5 && this.menuId != 4) {
                    if (this.menuId != 3 && this.menuId != 8) {
                        if (this.menuId == 1) { // new game
                            // With a save, new game asks for confirmation by opening entry 1 with
                            // systemStrings[28] in the panel; without a save it starts at once.
                            if (KubaGame.saveLoaded) {
                                this.active = true;
                                GameCanvas.textRenderer.setWrappedText(GameCanvas.systemStrings[28],
                                        listX, listY, contentWidth, listHeight);
                                this.game.resetPanel();
                            } else {
                                KubaGame.music.pause();
                                KubaGame.resetSave();
                                GameLoader.beginMode((byte) 4);
                            }
                        } else if (this.menuId == 2) { // continue
                            // Continue writes to the record store and loads with mode 1. With no
                            // save it opens entry 2's message instead.
                            if (KubaGame.saveLoaded) {
                                KubaGame.music.pause();
                                KubaGame.saveToRecordStore(false);
                                GameLoader.beginMode((byte) 1);
                            } else {
                                this.active = true;
                                this.game.resetPanel();
                            }
                        } else if (this.menuId == 11) { // score
                            this.active = true;
                            // The score screen always starts from the first view in
                            // scoreViewOrder.
                            GameCanvas.scoreViewIndex = 0;
                            GameCanvas.scoreView =
                                    GameCanvas.scoreViewOrder[GameCanvas.scoreViewIndex];
                            GameCanvas.loadScoreView();
                        } else if (this.menuId == 6) {
                            // This entry opens a URL and does not set active, so the menu stays in
                            // control.
                            this.game.openPlatformUrl(0);
                        } else if (this.menuId == 7) {
                            this.active = true;
                            // Entry 7's text is laid out from y 120 at width 308, with as many
                            // lines as fit in 240 pixels.
                            GameCanvas.textRenderer.setText(
                                    "\u767e\u4e07\u7528\u6237\u52a8\u4f5c\u5de8\u7247!*\u9b3c\u5439\u706f,\u60ca\u609a\u6050\u6016\u79e6\u738b\u5bab\u6bbf*\u514d\u8d39\u4e0b\u8f7d(\u4e0d\u542b\u901a\u4fe1\u8d39)",
                                    6, 120, 308,
                                    GameCanvas.textRenderer.getLinesForHeight(240), false);
                        } else {
                            this.active = true;
                        }
                    } else {
                        this.active = true;
                    }
                } else {
                    this.loadHelp(this.menuId);
                    this.active = true;
                }

                // Every choice restarts the fade that the entry screens step through.
                this.game.resetFade();
            }
        }
    }

    /**
     * Steps the cursor animation: cursorFrame is the frame shown and frameCounter counts how long
     * it has been shown. A negative result from getCellX restarts at frame 0. The icon for
     * idList[selected] is drawn iconRise pixels above y, and callers pass 31 and the cursor
     * position.
     */
    public final void paintCursor(byte[] idList, int x, int y, int iconRise, byte selected, Graphics g) {
        this.cursorFrame = this.sprite.getCellX(0, this.cursorFrame);
        if (this.cursorFrame < 0) {
            this.cursorFrame = 0;
            this.frameCounter = 0;
        }

        this.sprite.drawPartGroup(x, y, false, false, this.cursorFrame, g);
        ++this.frameCounter;
        // getCellY(0, cursorFrame) is the count frameCounter must pass before the frame advances.
        if (this.frameCounter > this.sprite.getCellY(0, this.cursorFrame)) {
            ++this.cursorFrame;
        }

        // The icon frame comes from the selected id's cell in the icon sheet.
        this.iconSheet
                .drawPartGroup(x, y - iconRise, false, false, this.iconSheet.getCellX(idList[selected], 0), g);
    }

    /**
     * Row i is drawn at y + rowStep * i. The row equal to selected gets the highlight colour and
     * stripes. menuLabels must be set before this is called.
     */
    public final void paintLabels(byte[] idList, int x, int y, int rowStep, byte selected, Graphics g) {
        int i = 0;

        for (i = 0; i < idList.length; ++i) {
            // Ids 14, 3, 4 and 9 map to menuLabels 0, 1, 2 and 3.
            switch (idList[i]) {
                case 3: {
                    this.text = menuLabels[1];
                    break;
                }
                case 4: {
                    this.text = menuLabels[2];
                    break;
                }
                case 9: {
                    this.text = menuLabels[3];
                    break;
                }
                case 14: {
                    this.text = menuLabels[0];
                }
            }

            int color;
            if (i == selected) {
                color = 16766976;
                // The selected row gets a gradient line through the middle of its text line.
                KubaGame.drawGradientLine(y + rowStep * i + (TextPager.lineHeight >> 1), 100);
            } else {
                color = 0xFFFFFF;
            }

            if (this.text != null) {
                GameCanvas.textRenderer.paintOutlinedLine(g, this.text, color,
                        7820310, x, y + rowStep * i, Graphics.TOP | Graphics.HCENTER, true);
            }
        }
    }

    public final void loadHelp(int pageId) {
        // Page 5 uses help text 1 under title string 2; any other page uses help text 0 under
        // title string 0.
        if (pageId == 5) {
            helpTitle = 2;
            // Text starts one line below y 10 and gets as many lines as fit above a bottom margin
            // of two lines plus 10 pixels.
            GameCanvas.textRenderer.setText(GameCanvas.helpStrings[1], 10,
                    10 + GameCanvas.textRenderer.getLineStep(),
                    300,
                    GameCanvas.textRenderer.getLinesForHeight(240
                            - GameCanvas.textRenderer.getLineStep() * 2 - 10), false);
        } else {
            GameCanvas.textRenderer.setText(GameCanvas.helpStrings[0], 10,
                    10 + GameCanvas.textRenderer.getLineStep(),
                    300,
                    GameCanvas.textRenderer.getLinesForHeight(240
                            - GameCanvas.textRenderer.getLineStep() * 2 - 10), false);
            helpTitle = 0;
        }

        this.game.resetFade();
    }

    public final void paintHelp(Graphics g) {
        GameCanvas.fillScreen(0, g);
        this.game.stepFade(g);
        // helpTitle, set by loadHelp, picks the heading, which is centred by the same (320 -
        // width) >> 1 rule.
        g.drawString(GameCanvas.systemStrings[helpTitle],
                320 - GameCanvas.textRenderer.getStringWidth(GameCanvas.systemStrings[helpTitle]) >> 1,
                10, 0);
        GameCanvas.textRenderer.paintLines(g, 2, -1, -1);
        GameCanvas.textRenderer.paintScrollArrows(g, 305,
                120, 1);
        GameCanvas.drawCenteredMessage(null, -1,
                6, g);
        // The down and up keys page the text. The close key resets the scroll so the next help
        // page opens at the top, and paintMenu closes the entry in the same frame.
        if (GameCanvas.isKeyPressed(8448)) {
            GameCanvas.textRenderer.pageDown(true);
        } else if (GameCanvas.isKeyPressed(4100)) {
            GameCanvas.textRenderer.pageUp(true);
        } else if (GameCanvas.isKeyPressed(262144)) {
            TextPager.resetScroll();
        }

        // The arrows are hidden while no key is held.
        if (GameCanvas.keysDown == 0) {
            GameCanvas.textRenderer.hideArrows();
        }
    }

    public final void paintOptions(Graphics g) {
        GameCanvas.fillScreen(0, g);
        this.game.stepFade(g);
        GameCanvas.textRenderer.paintLineAligned(g, GameCanvas.systemStrings[4],
                320 - GameCanvas.textRenderer.getStringWidth(GameCanvas.systemStrings[4]) >> 1,
                10, 0);
        // The sound label and the current on or off button text meet at x 160, one aligned right
        // and one aligned left.
        GameCanvas.textRenderer.paintLineAligned(g, GameCanvas.systemStrings[5], 160, 120,
                Graphics.BOTTOM | Graphics.RIGHT);
        GameCanvas.textRenderer.paintLineAligned(g, GameCanvas.buttonLabels[GameCanvas.soundOn ? 0 : 1], 160,
                120, Graphics.BOTTOM | Graphics.LEFT);
        GameCanvas.drawCenteredMessage(null, 11,
                6, g);
        // The sound switch picks the label shown, loads the stage tune when turned on and stops
        // it when turned off.
        if (GameCanvas.isKeyPressed(131072)) {
            GameCanvas.soundOn = !GameCanvas.soundOn;
            if (GameCanvas.soundOn) {
                if (KubaGame.music != null) {
                    // Stage 0, 7 uses tune 6, and any other stage uses its first number, so stage
                    // 2, 1 loads /audio/level2.mid.
                    int levelId = KubaGame.currentStage[0];
                    if (KubaGame.currentStage[0] == 0 && KubaGame.currentStage[1] == 7) {
                        levelId = 6;
                    }

                    KubaGame.music.load(new StringBuffer().append("/audio/level").append(levelId)
                            .append(".mid").toString());
                }
            } else if (KubaGame.music != null) {
                KubaGame.music.pause();
            }
        }
    }
}
