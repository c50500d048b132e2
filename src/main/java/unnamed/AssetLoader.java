/*
 * Runs the game's screens as a state machine painted once per frame: paint branches on state,
 * reads this frame's key presses and calls setState, which zeroes the cursor, may zero stateTime
 * and starts the state's music. A stage is loaded by run on a thread that the LOAD branch of paint
 * starts, with loading keeping a second thread from starting. Overlay texts during play live in
 * overlayItems, overlayIndex and overlayData, and while one is open the world and script stand
 * still. Pause and purchase screens record returnState so that a later setState can come back to
 * it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import zewq.LQMIDlet;

/**
 * Runs the game's states: it loads the shared images, paints each state and turns the keys read
 * by ControlFlags into the moves between states. State numbers 5, 9, 21, 50, 51, 53 and 54 are
 * the ones GameCanvas and PurchaseDialog use; the menus take 0 to 3.
 */
public final class AssetLoader implements Runnable {
    /**
     * PLAY and SCRIPT update the world every frame; OVER and DONE repaint it frozen under a result
     * list.
     */
    public static final byte MENU = 0, LEVELS = 1, TEXT = 2, PAUSE = 3, LOAD = 21, PLAY = 50, SCRIPT = 51,
            OVER = 53, DONE = 54;

    // Key masks of ControlFlags.
    private static final int UP = 1, DOWN = 2, FIRE = 262144, LEFT_SOFT = 65536, RIGHT_SOFT = 131072;

    /**
     * Every menu, page and overlay uses this font, and its height sets the line pitch of their
     * WrappedText pages.
     */
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public static int topMargin;

    public static int bottomMargin;

    // Frames spent in the current state.
    public static int stateTime;

    /**
     * -1 matches no case in paint, so a frame painted before the constructor's setState(MENU) only
     * sets the clip and font.
     */
    public byte state = -1;

    // The state a pause or a purchase dialog returns to.
    private byte returnState;

    /**
     * Index of the highlighted row; setState zeroes it and moveCursor wraps it within the length
     * of the current list.
     */
    public int cursor;

    // The page shown in state TEXT, the state it returns to, and whether it is a cutscene.
    private WrappedText page;

    private byte pageReturn;

    /**
     * When set, closing the page advances the level instead of going to pageReturn; run sets it
     * for .gch steps and paintText clears it.
     */
    private boolean cutscene;

    /**
     * True from the frame paint starts the loader thread until run ends, so the LOAD state starts
     * one thread at a time; isReady returns its negation.
     */
    private boolean loading;

    // The score submitted at the last stage complete, and the ranking it brought back.
    public HttpRequestTask ranking;

    /**
     * Set to the stage picked on a new game, a level pick or a type-4 purchase; this class never
     * reads it.
     */
    public int levelIndex;

    /**
     * Frames left to show text 11 during play; paintPlay takes one off per frame while it is
     * positive.
     */
    public int hintTimer;

    /**
     * The current overlay's WrappedText, held as Object; paintOverlay casts it back.
     */
    public Object overlayData;

    /**
     * -1 means no overlay is open; otherwise it indexes overlayItems. isFrameTick, isFinished and
     * paintPlay all test it.
     */
    public int overlayIndex = -1;

    /**
     * An int[] of GameConfig.texts indices, cast back in showOverlay.
     */
    public Object overlayItems;

    public String overlayTitle;

    public Image overlayImage;

    /**
     * Sent with every ranking request; setState writes the finished stage into it first.
     */
    public GameSession profile = new GameSession();

    public Image energyImage;

    public Image scrollImage;

    public Image panelImage;

    public Image[] radarImage = new Image[8];

    public Image image;

    public ClippedDrawable logScroll = new FontTextBox(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 16777215, -1);

    private final GameCanvas canvas;

    public AssetLoader(GameCanvas canvas) {
        this.canvas = canvas;
        canvas.assets = this;
        GameConfig.initialize(false, Renderer3D.version);
        canvas.effects = new SoundPlayer(canvas.musicFiles, canvas.soundTable, canvas.loopFlags, false);
        canvas.loadScores();
        // Images load in order and the first failure is logged and ends the block, so that image
        // and every one after it stay null.
        try {
            energyImage = Image.createImage("/res/energy.png");
            scrollImage = Image.createImage("/res/scroll.png");
            panelImage = Image.createImage("/res/panel.png");
            image = Image.createImage("/res/arrow.png");
            Image radar = Image.createImage("/res/radar.png");
            int size = radar.getHeight();
            // Frame i is the size-by-size square at x = i * size; with a sheet 16 pixels high,
            // frame 3 starts at x = 48.
            for (int i = 0; i < radarImage.length; i++) {
                radarImage[i] = Image.createImage(radar, i * size, 0, size, size, 0);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        // Moves state off its initial -1 and starts the menu music.
        setState(MENU);
    }

    /**
     * 5 returns to the state the purchase dialog was opened from and 9 opens the level select.
     */
    public final void setState(byte next) {
        // These codes are mapped before anything else, so the DONE check and the switch below see
        // the real target state.
        if (next == 5) next = returnState;
        else if (next == 9) next = LEVELS;
        if (next == DONE) {
            // The stage's score goes to the ranking, which then sends back its top five.
            profile.level = canvas.currentLevel;
            ranking = new HttpRequestTask(canvas, profile, false, LQMIDlet.rankingUrl);
            // stateTime counts frames, and times 50 gives milliseconds at 20 frames a second, so
            // 400 frames are sent as 20000. This has to run before the line below zeroes
            // stateTime.
            ranking.setParams(canvas.computeBonus(), stateTime * 50L);
            // The request runs on its own thread; paintRanking reads ranking.status every frame
            // until rows arrive.
            new Thread(ranking).start();
        }
        // Entering PLAY or SCRIPT from any state keeps the play timer running; every other state
        // restarts it at 0.
        if (next != PLAY && next != SCRIPT) stateTime = 0;
        cursor = 0;
        state = next;
        switch (next) {
            case MENU:
                canvas.effects.play(GameCanvas.trackHead);
                break;
            case LEVELS:
                // The level list opens with the loaded stage highlighted.
                cursor = canvas.currentLevel;
                break;
            case OVER:
                // A one-shot track does not cut into a looping one, so the stage music stops first.
                canvas.effects.reset();
                canvas.effects.play(GameCanvas.trackLose);
                break;
            case DONE:
                canvas.effects.reset();
                canvas.effects.play(GameCanvas.trackWin);
                break;
        }
    }

    // After a paid purchase of type 1 or 3: back to where the dialog was opened.
    public final void stopSound() {
        // paidFlag 1 turns infinite energy on and refills energy at once; any other value turns it
        // off.
        GameCanvas.infiniteEnergy = PurchaseDialog.paidFlag == 1;
        if (GameCanvas.infiniteEnergy) canvas.energy = GameCanvas.maxEnergy;
        setState(returnState);
    }

    /**
     * State does not change here: the current state becomes returnState, GameCanvas.menuActive is
     * raised, and a later setState(5) or stopSound comes back to returnState.
     */
    private void openPurchase(int type) {
        returnState = state;
        PurchaseDialog.purchaseType = type;
        // The message wraps in a 220-pixel column from (10, 10), with as many lines as fit in 280
        // pixels: a 20-pixel font gives 14.
        PurchaseDialog.textView = new WrappedText(PurchaseDialog.messageTable[type][1], 10, 10, 220,
                PurchaseDialog.fontHeight, 280 / PurchaseDialog.fontHeight, PurchaseDialog.font);
        GameCanvas.menuActive = true;
    }

    private void openText(String text, byte back) {
        // Lines are the font height plus 2, so a 16-pixel font gives 18-pixel lines and 250 / 18 =
        // 13 lines per page.
        page = new WrappedText(text, 10, 30, 220, font.getHeight() + 2, 250 / (font.getHeight() + 2), font);
        pageReturn = back;
        setState(TEXT);
    }

    // hideNotify leaves play for the pause menu.
    public final void pause() {
        // In any other state the call does nothing and returnState keeps its previous value.
        if (state == PLAY || state == SCRIPT) {
            returnState = state;
            setState(PAUSE);
        }
    }

    public final boolean isReady() {
        return !loading;
    }

    public final boolean isPlaying() {
        return state == PLAY;
    }

    public final boolean isScripted() {
        return state == SCRIPT;
    }

    public final boolean isCatchEnabled() {
        return state == PLAY;
    }

    // Scripted camera time stands still while a text is shown.
    public final boolean isFrameTick() {
        return overlayIndex < 0;
    }

    public final void show(int text, int speaker) {
        showSequence(new int[] { text }, Unit.getImage(speaker));
    }

    public final void showSequence(int[] texts, Image portrait) {
        overlayItems = texts;
        overlayImage = portrait;
        showOverlay(0);
    }

    // An info point shows its text like a script does.
    public final void openEvent(int text, int speaker) {
        show(text, speaker);
    }

    private void showOverlay(int index) {
        int[] texts = (int[]) overlayItems;
        // Paging past the last text closes the overlay, which lets the world update and the script
        // tick again.
        if (index >= texts.length) {
            fastForward();
            return;
        }
        // The key that opened or turned the text must not close it in the same frame.
        ControlFlags.resetAll();
        overlayIndex = index;
        overlayTitle = GameConfig.texts[texts[index]];
        // Overlay text starts at y 220 in a 220-pixel column and shows five lines at a time.
        overlayData = new WrappedText(overlayTitle, 10, 220, 220, font.getHeight(), 5, font);
    }

    public final boolean isFinished() {
        return overlayIndex < 0;
    }

    public final boolean canFastForward() {
        return true;
    }

    public final void fastForward() {
        // overlayIndex -1 is the value the rest of the class tests; the other fields are cleared
        // with it.
        overlayIndex = -1;
        overlayData = null;
        overlayItems = null;
        overlayTitle = null;
        overlayImage = null;
    }

    /**
     * Loads the current map step on its own thread, so the loading bar keeps painting.
     */
    public final void run() {
        // path is read before the try so that the catch can log it.
        String path = GameCanvas.mapPaths[canvas.currentLevel][canvas.levelStep];
        try {
            GameCanvas.infiniteEnergy = PurchaseDialog.paidFlag == 1;
            canvas.resetState();
            // A .gch step is a text cutscene: its lines are joined with newlines and shown as a
            // page whose end advances the level.
            if (path.endsWith(".gch")) {
                String[] lines = ResourceReader.readStringArray(path);
                StringBuffer text = new StringBuffer();
                for (int i = 0; i < lines.length; i++) {
                    text.append(lines[i]).append('\n');
                }
                canvas.effects.play(GameCanvas.trackMovie);
                cutscene = true;
                // openText sets state TEXT from this thread; the MENU return is not used while
                // cutscene is set.
                openText(text.toString(), MENU);
            } else {
                InputStream in = Class.forName("java.lang.System").getResourceAsStream(path);
                canvas.scriptRunner = new ActionRunner(canvas, true);
                canvas.level = new GameWorld(canvas);
                canvas.level.load(new DataInputStream(in));
                in.close();
                // The camera follows the hero of the world just loaded, and the renderer takes its
                // view from that camera, so both must come after load.
                canvas.camera.setMode((byte) 1, canvas.level.hero);
                canvas.renderer.setCameraSource(canvas.camera.view);
                canvas.hintBox = new HintBox();
                canvas.statusPanel = new StatusPanel(canvas);
                // The last stage gets the boss track and every other stage the tail track.
                canvas.effects.play(GameCanvas.isLastStage(canvas.currentLevel) ? GameCanvas.trackBoss : GameCanvas.trackTail);
                setState(PLAY);
            }
        } catch (Exception e) {
            // Any failure during loading logs the path and falls back to the menu.
            DebugLog.logExceptionWithContext(e, path);
            setState(MENU);
        }
        // Cleared whether or not the load worked, after the state has already moved on.
        loading = false;
    }

    public final void paint(Graphics g, int dt) throws Exception {
        // Counts every painted frame in every state; setState zeroes it unless the next state is
        // PLAY or SCRIPT.
        stateTime++;
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.setFont(font);
        switch (state) {
            case MENU:
                clear(g);
                // paintList returns the text key confirmed this frame or -1, and choose ignores
                // -1.
                choose(paintList(g, GameConfig.softKeys, GameConfig.texts[0], 40));
                break;
            case PAUSE:
                clear(g);
                choose(paintList(g, GameConfig.menuKeys, GameConfig.texts[15], 40));
                break;
            case LEVELS:
                paintLevels(g);
                break;
            case TEXT:
                paintText(g);
                break;
            case LOAD:
                // The first frame in LOAD starts the loader thread; later frames only draw
                // progress.
                if (!loading) {
                    loading = true;
                    Clock.loadSteps = 0;
                    new Thread(this).start();
                }
                clear(g);
                g.setColor(16777215);
                g.drawString(GameConfig.texts[2], 120, 140, Graphics.HCENTER | Graphics.TOP);
                g.drawRect(20, 170, 200, 10);
                // The bar grows 5 pixels per loading step and is full at 40 steps, 200 pixels
                // wide.
                g.fillRect(20, 170, Math.min(Clock.loadSteps, 40) * 5, 10);
                break;
            case PLAY:
            case SCRIPT:
                paintPlay(g, dt);
                break;
            case OVER:
                // With no loaded level the result list is drawn over black instead of the frozen
                // world.
                if (canvas.level != null) paintPlay(g, -1);
                else clear(g);
                // Keys that paintResult does not handle fall through to choose, so 21 resets the
                // game and returns to the menu.
                paintResult(g, new int[] { 5, 7, 8, 21 }, GameConfig.texts[3]);
                break;
            case DONE:
                if (canvas.level != null) paintPlay(g, -1);
                else clear(g);
                paintResult(g, new int[] { 6, 9, 21 }, GameConfig.texts[4] + " " + GameConfig.texts[10] + ": "
                        + canvas.computeBonus() + " / " + canvas.sumStageScores());
                paintRanking(g);
                break;
        }
    }

    private static void clear(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    private void moveCursor(int count) {
        // Adding count - 1 instead of subtracting 1 keeps the index non-negative: with 4 rows, UP
        // from 0 gives (0 + 3) % 4 = 3.
        if (ControlFlags.isPressed(UP)) cursor = (cursor + count - 1) % count;
        if (ControlFlags.isPressed(DOWN)) cursor = (cursor + 1) % count;
    }

    private static boolean chosen() {
        // Fire and the left soft key both confirm.
        return ControlFlags.isPressed(FIRE) || ControlFlags.isPressed(LEFT_SOFT);
    }

    // Draws a menu of text keys under its title at `top` and returns the key chosen this frame, or -1.
    private int paintList(Graphics g, int[] keys, String title, int top) {
        moveCursor(keys.length);
        g.setColor(16777215);
        g.drawString(title, 120, top, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < keys.length; i++) {
            String label = GameConfig.texts[keys[i]];
            // Key 16 toggles sound, so its label gets text 17 or 18 depending on whether effects
            // are enabled.
            if (keys[i] == 16) label += " " + GameConfig.texts[canvas.effects.enabled ? 17 : 18];
            g.setColor(i == cursor ? 16776960 : 16777215);
            g.drawString(label, 120, top + 40 + i * 30, Graphics.HCENTER | Graphics.TOP);
        }
        // Returns the text key and not the row, so one handler serves a key whatever position a
        // menu lists it in.
        return chosen() ? keys[cursor] : -1;
    }

    /**
     * 23 starts at stage 0, 24 opens the level list, 16 toggles sound and stores the result in
     * GameConfig.musicEnabled, 20 and 25 open texts 32 and 33 as pages that return to the current
     * state, 15 resumes returnState, 21 resets and goes to the menu, and 22 clears canvas.running.
     * Any other key, including -1, does nothing.
     */
    private void choose(int key) {
        switch (key) {
            case 23:
                levelIndex = 0;
                canvas.setLevel(0);
                setState(LOAD);
                break;
            case 24:
                setState(LEVELS);
                break;
            case 16:
                canvas.effects.toggleEnabled();
                GameConfig.musicEnabled = canvas.effects.enabled;
                break;
            case 20:
                openText(GameConfig.texts[32], state);
                break;
            case 25:
                openText(GameConfig.texts[33], state);
                break;
            case 15:
                setState(returnState);
                break;
            case 21:
                canvas.resetState();
                setState(MENU);
                break;
            case 22:
                canvas.running = false;
                break;
        }
    }

    private void paintLevels(Graphics g) {
        clear(g);
        // One row per entry of GameCanvas.mapPaths, 21 pixels apart from y 30.
        int count = GameCanvas.mapPaths.length;
        moveCursor(count);
        g.setColor(16777215);
        g.drawString(GameConfig.texts[24], 120, 4, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < count; i++) {
            // The cursor row takes the highlight colour; other rows take one colour when unlocked
            // and another when locked.
            g.setColor(i == cursor ? 16776960 : canvas.isStageUnlocked(i) ? 16777215 : 8421504);
            g.drawString(GameConfig.texts[1] + " " + (i + 1), 40, 30 + i * 21, Graphics.LEFT | Graphics.TOP);
            // An unlocked stage shows its saved score, a locked one text 13.
            g.drawString(canvas.isStageUnlocked(i) ? String.valueOf(canvas.stageScores[i]) : GameConfig.texts[13], 200,
                    30 + i * 21, Graphics.RIGHT | Graphics.TOP);
        }
        // The right soft key leaves the list before any confirm is checked.
        if (ControlFlags.isPressed(RIGHT_SOFT)) {
            setState(MENU);
        } else if (chosen()) {
            levelIndex = cursor;
            if (canvas.isStageUnlocked(cursor)) {
                canvas.setLevel(cursor);
                setState(LOAD);
            } else {
                // A locked stage opens purchase type 2 when PurchaseDialog.sentCount is 1 and type
                // 1 otherwise; LEVELS stays the state and becomes returnState.
                openPurchase(PurchaseDialog.sentCount == 1 ? 2 : 1);
            }
        }
    }

    private void paintText(Graphics g) {
        clear(g);
        page.paint(g);
        // The right soft key closes the page at once; DOWN or a confirm pages six lines forward
        // and closes the page when navigate returns true.
        boolean end = ControlFlags.isPressed(RIGHT_SOFT);
        if (ControlFlags.isPressed(UP)) page.navigate(1, (byte) 1);
        if (ControlFlags.isPressed(DOWN) || chosen()) end |= page.navigate(6, (byte) 1);
        if (!end) return;
        if (cutscene) {
            cutscene = false;
            canvas.advanceLevel();
        } else {
            setState(pageReturn);
        }
    }

    // A negative dt draws the world as it stands, behind a result screen.
    private void paintPlay(Graphics g, int dt) throws Exception {
        // The camera and world advance only when dt is not negative, and the world stands still
        // while an overlay is open even though the camera still moves.
        if (dt >= 0) {
            canvas.camera.update(canvas);
            if (overlayIndex < 0) canvas.level.update(dt);
        }
        // Renderer3D leaves the colour buffer alone (its Background clears depth only).
        clear(g);
        canvas.drawGame(g);
        canvas.drawActors(g);
        if (state == PLAY || state == SCRIPT) {
            // While an overlay is open it takes the keys and the script does not tick; otherwise
            // the script runs one step.
            if (overlayIndex >= 0) {
                paintOverlay(g);
            } else {
                canvas.scriptRunner.tick();
                // SCRIPT ends through confirmStart once the runner is idle; in PLAY the right soft
                // key pauses.
                if (state == SCRIPT && canvas.scriptRunner.isIdle()) canvas.confirmStart();
                else if (state == PLAY && ControlFlags.isPressed(RIGHT_SOFT)) pause();
            }
        }
        if (hintTimer > 0) {
            hintTimer--;
            g.setColor(16711680);
            g.drawString(GameConfig.texts[11], 120, 60, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void paintOverlay(Graphics g) {
        g.setColor(0);
        // A black strip behind the text; the portrait's bottom edge at 206 sits just above the
        // strip's top at 210.
        g.fillRect(0, 210, 240, 110);
        if (overlayImage != null) g.drawImage(overlayImage, 4, 206, Graphics.LEFT | Graphics.BOTTOM);
        WrappedText text = (WrappedText) overlayData;
        text.paint(g);
        // A confirm pages the text first, and the next text of the sequence opens only when
        // navigate reports the end.
        if (chosen() && text.navigate(6, (byte) 1)) showOverlay(overlayIndex + 1);
    }

    private void paintRanking(Graphics g) {
        g.setColor(16777215);
        int y = 212;
        // On status 26 the four columns of each postProcess row are drawn 15 pixels apart below y
        // 212; statuses 1, 21 and 25 show text 12, and any other status draws nothing.
        if (ranking.status == 26) {
            g.drawString(GameConfig.texts[14], 120, y, Graphics.HCENTER | Graphics.TOP);
            for (int i = 0; i < ranking.postProcess.length; i++) {
                String[] row = ranking.postProcess[i];
                g.drawString(row[0] + "  " + row[1] + "  " + row[2] + "  " + row[3], 120, y += 15, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (ranking.status == 1 || ranking.status == 21 || ranking.status == 25) {
            g.drawString(GameConfig.texts[12], 120, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void paintResult(Graphics g, int[] keys, String title) {
        g.setColor(0);
        // The box grows 30 pixels per key, matching paintList's row spacing: three keys give a box
        // 150 pixels high.
        g.fillRect(20, 60, 200, 60 + keys.length * 30);
        int key = paintList(g, keys, title, 70);
        switch (key) {
            case 5:
                // The stage restarts in place and play resumes at once, without loading.
                canvas.restartLevel();
                setState(PLAY);
                break;
            case 6:
                // After the last stage, continuing works like key 21.
                if (canvas.currentLevel + 1 < GameCanvas.mapPaths.length) {
                    canvas.setLevel(canvas.currentLevel + 1);
                    setState(LOAD);
                } else {
                    choose(21);
                }
                break;
            case 7:
                levelIndex = canvas.currentLevel;
                // The stage is recorded before purchase type 4 opens.
                openPurchase(4);
                break;
            case 8:
                openPurchase(3);
                break;
            case 9:
                openPurchase(0);
                break;
            default:
                choose(key);
        }
    }
}
