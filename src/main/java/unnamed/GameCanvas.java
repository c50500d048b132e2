/*
 * Runs the game screen: a background thread repaints about every 50 ms unless paused, and each
 * paint either hands off to the purchase dialog while menuActive is set or runs renderFrame, which
 * times the frame and passes the drawing to assets. Key presses go to the dialog or to
 * ControlFlags. Stage progress lives in stageCleared and stageScores, both sized from mapPaths, so
 * the constructor must run initLevelTables first. The two arrays and the SaveData fields are
 * written as one record store entry and read back in the same order. The level-flow methods each
 * start a camera transition and move assets between its states.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import zewq.LQMIDlet;

public final class GameCanvas extends Canvas
  implements Runnable {
  /**
   * Upper bound for energy; changeEnergy clamps to it, while drawBars always lays out ten slots.
   */
  public static byte maxEnergy = 10;

  /**
   * One row per stage, holding the resources loaded in turn as levelStep advances; each row set in
   * initLevelTables has one entry, so advanceLevel always goes on to finish the stage.
   */
  public static String[][] mapPaths;

  public static int[] levelOrder;

  /**
   * Together with stageMid and stageEnd, these mark stages 3, 6 and 10, which are the three .gch
   * entries of mapPaths.
   */
  public static int stageStart;

  public static int stageMid;

  public static int stageEnd;

  public static int firstStage;

  public static int lastStage;

  public static short[] spriteCells = new short[12];

  public static short[][] topFaceQuads = { { 0, 32, 0, 63, 32, 32, 32, 63 }, { 32, 32, 32, 63, 64, 32, 64, 63 }, { 64, 32, 64, 63, 96, 32, 96, 63 }, { 96, 32, 96, 63, 127, 32, 127, 63 } };

  public static final short[][] bottomFaceQuads = { { 0, 96, 32, 96, 0, 127, 32, 127 }, { 32, 96, 64, 96, 32, 127, 64, 127 }, { 64, 96, 96, 96, 64, 127, 96, 127 }, { 96, 96, 127, 96, 96, 127, 127, 127 } };

  public static short[] cornerQuad = { 112, 0, 112, 16, 127, 0, 127, 16 };

  public static short[][] lineQuads = { { 96, 19, 127, 19, 96, 18, 127, 18 }, { 96, 18, 96, 19, 127, 18, 127, 19 } };

  public static short[] blockQuad = { 0, 0, 0, 32, 32, 0, 32, 32 };

  public static short[] panelQuadA = { 97, 1, 97, 15, 111, 1, 111, 15 };

  public static short[] panelQuadB = { 113, 1, 113, 15, 127, 1, 127, 15 };

  public static short[][] sideQuads = { { 32, 32, 64, 32, 32, 0, 64, 0 }, { 64, 32, 64, 0, 32, 32, 32, 0 }, { 64, 0, 32, 0, 64, 32, 32, 32 }, { 32, 0, 32, 32, 64, 0, 64, 32 } };

  /**
   * Four per-category counters read by categoryScore; setLevel recreates both arrays, but
   * restartLevel recreates only itemCounts, so bonusCounts survive a restart.
   */
  public int[] bonusCounts;

  public int[] itemCounts;

  public static boolean showDebugInfo;

  /**
   * Indexed by stage, with mapPaths.length entries, as is stageScores.
   */
  public boolean[] stageCleared;

  public int[] stageScores;

  /**
   * Record store key that saveScores writes and loadScores reads.
   */
  public String topScoreRecord = "gkTops0";

  public static boolean showLog;

  /**
   * When set, isStageUnlocked reports every stage as open, whatever stageCleared holds.
   */
  public static boolean cheatUnlocked;

  public static boolean heroInvincible;

  public static boolean infiniteEnergy;

  public static final int[] keyFlags = { 32, 128, 2048, 8192 };

  /**
   * The run loop exits and calls quit once this becomes false.
   */
  public boolean running = true;

  public Thread gameThread = null;

  public LQMIDlet midlet = null;

  /**
   * Track indices into musicFiles, in the same order; trackCount equals the 13 entries of
   * musicFiles.
   */
  public static int trackHead = 0;

  public static int trackMovie = 1;

  public static int trackOptions = 2;

  public static int trackBoss = 3;

  public static int trackTail = 4;

  public static int trackBomb = 5;

  public static int trackDetected = 6;

  public static int trackInfo = 7;

  public static int trackKill = 8;

  public static int trackLose = 9;

  public static int trackPushbox = 10;

  public static int trackSwitch = 11;

  public static int trackWin = 12;

  public static int trackCount = 13;

  public String[] musicFiles = { "/res/head.mid", "/res/movie.mid", "/res/options.mid", "/res/boss.mid", "/res/tail.mid", "/res/bomb.mid", "/res/detected.mid", "/res/info.mid", "/res/kill.mid", "/res/lose.mid", "/res/Pushbox.mid", "/res/swich.mid", "/res/win.mid" };

  /**
   * One row per track: the track index, a zero, then a flag that is 1 only for the info, pushbox
   * and switch tracks.
   */
  public int[][] soundTable = { { trackHead, 0, 0 }, { trackMovie, 0, 0 }, { trackOptions, 0, 0 }, { trackBoss, 0, 0 }, { trackTail, 0, 0 }, { trackBomb, 0, 0 }, { trackDetected, 0, 0 }, { trackInfo, 0, 1 }, { trackKill, 0, 0 }, { trackLose, 0, 0 }, { trackPushbox, 0, 1 }, { trackSwitch, 0, 1 }, { trackWin, 0, 0 } };

  /**
   * Indexed by track; true only for the head, movie, options, boss and tail tracks.
   */
  public boolean[] loopFlags = { true, true, false, true, true, false, false, false, false, false, false, false, false };

  /**
   * -1 means no item; resetState and restartLevel both restore it.
   */
  public int selectedItem = -1;

  public int hoverItem = -1;

  /**
   * Static; while set, paint and keyPressed go to menuScreen and the game frame is not drawn.
   */
  public static boolean menuActive;

  public PurchaseDialog menuScreen = null;

  public int currentLevel;

  public int levelStep;

  public long timer;

  public long lastFrameTime = 0L;

  public long frameTime = 0L;

  public StringBuffer textBuffer = new StringBuffer(100);

  /**
   * Set by the first renderFrame; isPlayerControlled returns false until then.
   */
  public boolean painted;

  public GameWorld level;

  public Camera2 camera;

  public ActionRunner scriptRunner;

  public byte energy;

  public boolean scrolling;

  /**
   * Null means the hero has focus, as getFocusedActor shows.
   */
  private Unit focusedActor;

  public boolean paused = false;

  public int frameDelta;

  /**
   * Radar count from the previous frame; a different count this frame starts a new flash.
   */
  public int lastCount;

  public int flashTimer;

  /**
   * Offset added to the radar diameter; it ranges from -10 to 11 through drawActors.
   */
  public int pulseRadius;

  public boolean pulseGrowing;

  /**
   * Emptied at the start of each renderFrame and refilled by collectNearbyActors.
   */
  public ElementList visibleActors = new ElementList(10);

  public Renderer3D renderer;

  public SoundPlayer effects = null;

  public AssetLoader assets;

  public HintBox hintBox;

  public StatusPanel statusPanel;

  /**
   * Counts the first three frames, during which renderFrame clears all control flags.
   */
  public byte introFrames;

  /**
   * Set when energy rises; resetState, restartLevel, confirmStart and onScriptStarted clear it.
   */
  public boolean levelDirty;

  /**
   * Fills the static stage tables; with 13 rows, lastStage becomes 12.
   */
  private static void initLevelTables() {
    mapPaths = new String[][] { { "/res/xumu.dxobj" }, { "/res/map_0.dxobj" }, { "/res/map_1.dxobj" }, { "/res/1.gch" }, { "/res/map_2.dxobj" }, { "/res/map_3.dxobj" }, { "/res/2.gch" }, { "/res/map_4.dxobj" }, { "/res/map_5.dxobj" }, { "/res/map_6.dxobj" }, { "/res/3.gch" }, { "/res/map_7.dxobj" }, { "/res/boss.dxobj" } };

    firstStage = 0;
    lastStage = mapPaths.length - 1;

    stageStart = 3;
    stageMid = 6;
    stageEnd = 10;

    // Array assignment shares the reference, so changes through either name are seen by both.
    levelOrder = LevelData.order;
  }

  private static boolean isSpecialStage(int stageIndex) {
    return (stageIndex == stageStart) || (stageIndex == stageMid) || (stageIndex == stageEnd);
  }

  public static boolean isFirstStage(int stageIndex) {
    return stageIndex == firstStage;
  }

  /**
   * With firstStage 0 this holds for stages 0 and 1.
   */
  public static boolean isEarlyStage(int stageIndex) {
    return stageIndex < firstStage + 2;
  }

  public static boolean isLastStage(int stageIndex) {
    return stageIndex == lastStage;
  }

  /**
   * Combines the level and bonus counters; categories 0 to 2 subtract with a cap and category 3
   * adds. Example: category 2 with 12 items gives -120, and with 30 or more gives -300; any other
   * category index gives 0.
   */
  public final int categoryScore(byte category) {
    int count = itemCounts[category] + bonusCounts[category];
    switch (category) {
      case 0:
        return count >= 500 ? -500 : -count;
      case 2:
        return count >= 30 ? -300 : -10 * count;
      case 1:
        return count >= 20 ? -200 : -10 * count;
      case 3:
        return 10 * count;
    }
    return 0;
  }

  /**
   * Starts at 1000 and adds each category score. Example: counts 100, 5, 0 and 4 give 1000 - 100 -
   * 50 - 0 + 40 = 890. The first stage scores nothing.
   */
  public final int computeBonus() {
    if (isFirstStage(currentLevel)) return 0;
    int bonus = 1000;
    for (byte category = 0; category < 4; category = (byte)(category + 1)) {
      bonus += categoryScore(category);
    }
    return bonus;
  }

  /**
   * Skips the first stage and never returns less than zero.
   */
  public final int sumStageScores() {
    int total = 0;
    for (int j = 0; j < stageScores.length; j++) {
      if (!isFirstStage(j)) {
        total += stageScores[j];
      }
    }
    if (total < 0) total = 0;
    return total;
  }

  public final boolean isStageUnlocked(int stageIndex) {
    return (cheatUnlocked) || (stageCleared[stageIndex]);
  }

  /**
   * The index bound lets the caller pass one past the last stage. The best score is still
   * recorded, but against currentLevel, not stageIndex. A newly opened stage is saved at once,
   * since updateBest saves only a changed score.
   */
  public final void completeStage(int stageIndex, int score) {
    if ((stageIndex < stageCleared.length) && (!stageCleared[stageIndex])) {
      stageCleared[stageIndex] = true;
      saveScores();
    }
    updateBest(score);
  }

  /**
   * Keeps the higher score and saves only on a change. Example: best 700 and new 650 leave 700 and
   * write nothing.
   */
  private void updateBest(int score) {
    int previousBest = stageScores[currentLevel];
    if (stageScores[currentLevel] < score) stageScores[currentLevel] = score;
    // special stages never keep a score
    if (isSpecialStage(currentLevel)) stageScores[currentLevel] = 0;
    if (previousBest != stageScores[currentLevel]) saveScores();
  }

  /**
   * Record layout: progress, lastChoice, player name, stage count, then a cleared flag and a score
   * for each stage; loadScores reads in this order. Any exception is logged and nothing is
   * written.
   */
  public final void saveScores() {
    ByteArrayOutputStream bo = null;
    DataOutputStream dataOut = null;
    try {
      bo = new ByteArrayOutputStream();
      dataOut = new DataOutputStream(bo);

      dataOut.writeInt(SaveData.progress);
      dataOut.writeInt(SaveData.lastChoice);
      // writeUTF cannot take null, so the profile name is filled in first.
      if (null == SaveData.playerName) SaveData.playerName = assets.profile.playerName;
      dataOut.writeUTF(SaveData.playerName);
      dataOut.writeInt(stageCleared.length);

      for (int i = 0; i < stageCleared.length; i++) {
        dataOut.writeBoolean(stageCleared[i]);
        dataOut.writeInt(stageScores[i]);
      }

      // The whole record is replaced each time.
      RecordStorage.writeRecord(topScoreRecord, bo.toByteArray());
    } catch (Exception e) {
      DebugLog.logException(e);
      DebugLog.log("saveTop");
    } finally {
      try {
        if (bo != null) bo.close(); } catch (IOException ce) {
      }try {
        if (dataOut != null) dataOut.close(); } catch (IOException ce) {
      }
    }
  }

  /**
   * Without a record, all stages reset and only stage 0 opens. Entries past the current array
   * length are read and dropped, so a longer record still loads; a shorter one leaves later stages
   * as they were.
   */
  public final void loadScores() {
    byte[] data;
    if ((data = RecordStorage.readRecord(topScoreRecord)) == null) {
      SaveData.progress = 0;
      SaveData.lastChoice = -1;
      int i;
      for (i = 0; i < mapPaths.length; i++) {
        stageScores[i] = 0;
        stageCleared[i] = false;
      }
      stageCleared[0] = true;
      return;
    }

    ByteArrayInputStream bi = null;
    DataInputStream dataIn = null;
    try {
      bi = new ByteArrayInputStream(data);
      dataIn = new DataInputStream(bi);

      SaveData.progress = dataIn.readInt();

      SaveData.lastChoice = dataIn.readInt();
      SaveData.playerName = dataIn.readUTF();
      // Copies the stored name back into the profile so that later saves keep it.
      if (null != SaveData.playerName) assets.profile.playerName = SaveData.playerName.toString();
      int stageCount = dataIn.readInt();
      for (int j = 0; j < stageCount; j++) {
        boolean cleared = dataIn.readBoolean();
        int score = dataIn.readInt();
        if (j < stageCleared.length) {
          stageCleared[j] = cleared;
          stageScores[j] = score;
        }
      }
    } catch (Exception e) {
      DebugLog.logException(e);
      DebugLog.log("loadTop");
    } finally {
      try {
        if (bi != null) bi.close(); } catch (IOException ce) {
      }try {
        if (dataIn != null) dataIn.close(); } catch (IOException ce) {
      }
    }
  }

  /**
   * Each call makes a new thread running the loop in run.
   */
  public final void start() {
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * Only drops the reference; the loop itself stops through running.
   */
  private void stopThread() {
    gameThread = null;
  }

  /**
   * The screen is fixed at 240 by 320. topMargin becomes 64 and bottomMargin 80 + 10 = 90. Since
   * the width is not above 240, the else branch runs: viewWidth 240 and viewHeight 320 give a
   * viewport at (0, 0) of 240 by 320.
   */
  public GameCanvas(LQMIDlet application) {
    initLevelTables();
    stageCleared = new boolean[mapPaths.length];
    stageScores = new int[mapPaths.length];
    midlet = application;
    setFullScreenMode(true);

    midlet.GetAppInfo();
    renderer = new Renderer3D();

    GameConfig.screenWidth = 240;
    GameConfig.screenHeight = 320;

    AssetLoader.topMargin = ((int)(GameConfig.screenHeight * 0.2D));
    AssetLoader.bottomMargin = (GameConfig.screenHeight >> 2);

    AssetLoader.bottomMargin += 10;

    if (GameConfig.screenWidth > 240)
      Viewport.set(0, AssetLoader.topMargin, GameConfig.screenWidth, GameConfig.screenHeight - AssetLoader.topMargin - AssetLoader.bottomMargin);
    else
    {
      // centred 3:4 viewport
      int viewWidth = GameConfig.screenWidth > 240 ? 240 : GameConfig.screenWidth;
      int viewHeight = (viewWidth * 4) / 3;
      Viewport.set(GameConfig.screenWidth - viewWidth >> 1, GameConfig.screenHeight - viewHeight >> 1, viewWidth, viewHeight);
    }

    // Passes half the screen height, 160, as the last argument.
    DebugLog.setViewport(GameConfig.startLevel, GameConfig.startMode, GameConfig.screenWidth, GameConfig.screenHeight >> 1);

    camera = new Camera2();
    assets = new AssetLoader(this);
    menuScreen = new PurchaseDialog(this);

    // Purchase counters are restored from the record store before any paint.
    PurchaseDialog.sentFlag = RecordStorage.loadCount(RecordStorage.countKey0);
    PurchaseDialog.sentCount = RecordStorage.loadCount(RecordStorage.countKey1);
    PurchaseDialog.pendingFlag = RecordStorage.loadCount(RecordStorage.countKey3);
    PurchaseDialog.paidFlag = RecordStorage.loadCount(RecordStorage.countKey2);
    PurchaseDialog.purchaseResult = RecordStorage.loadCount(RecordStorage.countKey4);
  }

  public final void paint(Graphics g) {
    if (menuActive) {
      menuScreen.paint(g);
      return;
    }
    try {
      // Input flags are processed before drawing, so each frame sees that frame's key state.
      ControlFlags.processFrame();
      renderFrame(g);
    }
    catch (Exception e) {
      DebugLog.logException(e);
      DebugLog.log("canvas paint");
    }
  }

  /**
   * The 50 ms sleep limits the loop to about 20 repaints a second; while paused it still sleeps
   * but does not repaint. An exception, such as an interrupt, ends the loop without calling quit.
   */
  public final void run() {
    try {
      while (running) {
        if (!paused) {
          if ((effects != null) && (effects.resumeFlag)) {
            effects.replay();
          }
          repaint();
        }
        Thread.sleep(50L);
      }
      quit();
    } catch (Exception e) {
      DebugLog.logException(e);
      DebugLog.log(",Canvas run");
    }
  }

  private void quit() {
    try {
      stopThread();
      midlet.destroyApp(true);
    } catch (Exception e) {
      DebugLog.logException(e);
    }
  }

  public final void pointerPressed(int x, int y) {
  }

  public final void pointerReleased(int x, int y) {
  }

  /**
   * Codes -1 and KEY_NUM2 map to UP, codes -2 and KEY_NUM8 map to DOWN, and all others pass
   * through. Example: KEY_NUM2 becomes UP.
   */
  private static int mapKeyCode(int keyCode)
  {
    switch (keyCode) {
      case -1:
      case Canvas.KEY_NUM2:
        return Canvas.UP;
      case -2:
      case Canvas.KEY_NUM8:
        return Canvas.DOWN;
    }
    return keyCode;
  }

  public final void keyPressed(int keyCode) {
    int mappedKey;
    if (menuActive) {
      // The dialog gets the raw code first, then its text view gets the mapped code for scrolling.
      menuScreen.handleKey(keyCode);
      mappedKey = mapKeyCode(keyCode);
      PurchaseDialog.textView.navigate(mappedKey, (byte)1);
      return;
    }

    ControlFlags.pressKey(keyCode);
  }

  public final void keyReleased(int keyCode)
  {
    ControlFlags.releaseKey(keyCode);
  }

  public final void hideNotify()
  {
    pauseGame();
  }

  public final void showNotify() {
    resumeGame();
  }

  /**
   * Clears the control flags so that no key stays held across the pause, then pauses sound and
   * assets.
   */
  private void pauseGame() {
    ControlFlags.resetAll();
    paused = true;
    if (effects != null) effects.pause();
    assets.pause();
  }

  private void resumeGame() {
    paused = false;
    if (effects != null) effects.restartIfLooping();
  }

  /**
   * Drops the level, script runner, actors and panels entirely, empties the mesh cache and
   * requests garbage collection; energy restarts at 0 unless infiniteEnergy is set.
   */
  public final void resetState() {
    selectedItem = -1;
    hoverItem = -1;
    levelDirty = false;
    energy = (infiniteEnergy ? maxEnergy : 0);
    assets.overlayData = null;
    assets.overlayIndex = -1;
    assets.overlayItems = null;
    assets.overlayTitle = null;
    assets.overlayImage = null;
    scrolling = false;
    scriptRunner = null;
    level = null;
    focusedActor = null;
    hintBox = null;
    statusPanel = null;
    TriMesh.clearCache();
    System.gc();
  }

  /**
   * Unlike resetState, this keeps the level and script objects and resets them in place, then
   * starts a camera transition with stateTime at zero.
   */
  public final void restartLevel() {
    selectedItem = -1;
    hoverItem = -1;
    levelDirty = false;
    energy = (infiniteEnergy ? maxEnergy : 0);
    assets.overlayData = null;
    assets.overlayIndex = -1;
    assets.overlayItems = null;
    assets.overlayTitle = null;
    assets.overlayImage = null;
    scrolling = false;
    if (scriptRunner != null) scriptRunner.clear();
    if (level != null) level.reset();
    focusedActor = null;
    itemCounts = null;
    itemCounts = new int[4];

    camera.beginTransition(this);
    AssetLoader.stateTime = 0;
  }

  // gathers the enemies within 8 cells of the hero for the radar
  private void collectNearbyActors() {
    // Only runs while the hero itself has focus.
    if ((level.hero == null) || (getFocusedActor() != level.hero)) return;
    int cellRadius = 8;
    // Radius in world units. Example: cellWidth 10 gives radius 80 and radiusSq 6400.
    float radius = cellRadius * level.cellWidth;
    float radiusSq = radius * radius;
    // Rows come from tileX and columns from tileY; rows outside 0 to gridRows-1 are skipped, while
    // columns go to getCellOccupants unchecked here.
    int row = level.hero.tileX - cellRadius;
    while (row <= level.hero.tileX + cellRadius)
    {
      if (!(row < 0)) if (row < level.gridRows)
        {
          int col = level.hero.tileY - cellRadius;
          while (col <= level.hero.tileY + cellRadius)
          {
            ElementList occupants;
            if ((occupants = level.getCellOccupants(row, col)) != null) {
              if (!occupants.isEmpty())
              {
                // Distance uses cellWidth across and cellDepth along. Example: with 10 by 10
                // cells, offsets 3 and 4 give 2500, which is within 6400, so the cell counts.
                float dx = (col - level.hero.tileY) * level.cellWidth;
                float dy = (row - level.hero.tileX) * level.cellDepth;
                float distSq;
                if (!(radiusSq < (distSq = dy * dy + dx * dx)))
                {
                  for (int n = 0; n < occupants.size(); n++)
                  {
                    Unit unit;
                    // The hero is left out, and only kinds 14 to 18 and 21 are added.
                    if ((unit = (Unit)occupants.elementAt(n)) != level.hero)
                      switch (unit.kind)
                      {
                      case 14:
                      case 15:
                      case 16:
                      case 17:
                      case 18:
                      case 21:
                        visibleActors.addElement(unit);
                      }
                  }
                }
              }
            }
            col++;
          }
        }
      row++;
    }
  }

  /**
   * endFrame sits in finally so the 3D pass is closed even when render throws. The hint box gets
   * speed 10 and the actor's angle while it moves, otherwise 0 and 0.
   */
  public final void drawGame(Graphics g) {
    try {
      renderer.beginFrame(g);
      renderer.clear();
      if (level.hero != null) level.render(renderer);
    }
    catch (Exception e)
    { DebugLog.logException(e);
      DebugLog.log(",draw3dGame"); } finally {
      renderer.endFrame();
    }
    if (hintBox != null) {
      Unit actor = getFocusedActor();
      int speed = 0;
      short dir = 0;
      if ((actor != null) && ((actor.moveDx != 0) || (actor.moveDy != 0))) {
        speed = 10;
        dir = actor.angle;
      }
      hintBox.update(dir, speed);
      hintBox.paint(g);
      statusPanel.update();
      statusPanel.paint(g, assets.panelImage);
    }
  }

  /**
   * Draws the bars, gathers nearby enemies, then draws the radar ring and the dots.
   */
  public final void drawActors(Graphics g) {
    drawBars(g);
    collectNearbyActors();
    // Radar diameter depends on screen width: below 176 it is 38, below 240 it is 60, exactly 240
    // it is 64, otherwise 84. At 240 the centre is (203, 34) and the scale is 4.
    int diameter = GameConfig.screenWidth < 176 ? 38 : GameConfig.screenWidth < 240 ? 60 : GameConfig.screenWidth == 240 ? 64 : 84;
    int centerX = GameConfig.screenWidth - (diameter >> 1) - 5;
    int centerY = (diameter >> 1) + 2;
    int scale = diameter >> 4;
    if (visibleActors.size() > 0) {
      // A change in the enemy count starts a 40-frame flash.
      if (lastCount != visibleActors.size()) flashTimer = 40;
      g.setColor(16711680);
      int radius;
      // After the flash, the ring eases back one pixel a frame toward its base size.
      if (flashTimer < 1) {
        if (pulseRadius > 0) pulseRadius -= 1;
        else if (pulseRadius < 0) pulseRadius += 1;
        diameter += pulseRadius;
        g.drawArc(centerX - (diameter >> 1), centerY - (diameter >> 1), diameter, diameter, 0, 360);
      }
      else if (flashTimer % 3 != 0)
      {
        if (pulseGrowing) {
          pulseRadius += 1;
          if (pulseRadius > 10) pulseGrowing = false;
        }
        else      {
          pulseRadius -= 1;
          if (pulseRadius < 0) pulseGrowing = true;
        }

        diameter += pulseRadius;

        g.drawArc(centerX - (diameter >> 1), centerY - (diameter >> 1), diameter, diameter, 0, 360);
      }

      flashTimer -= 1;

      // Each enemy is painted against half of this frame's diameter.
      radius = diameter >> 1;

      for (int i = 0; i < visibleActors.size(); i++) {
        ((Unit)visibleActors.elementAt(i)).paint(g, assets.radarImage, centerX, centerY, scale, radius);
      }
    }
    else
    {
      // With no enemies, the ring turns green and shrinks by up to 10 pixels. Example: 64 eases
      // down to 54.
      g.setColor(65280);
      if (pulseRadius > -10) pulseRadius -= 1;
      else if (pulseRadius < -10) pulseRadius += 1;
      int radius;
      diameter += pulseRadius;
      g.drawArc(centerX - (radius = diameter >> 1), centerY - radius, diameter, diameter, 0, 360);
    }
    // The hero is drawn last, with a radius of 1000.
    level.hero.paint(g, assets.radarImage, centerX, centerY, scale, 1000);
    lastCount = visibleActors.size();
  }

  /**
   * Energy slots are 2 pixels wide and 4 apart, running leftward from the middle of the energy
   * image. Example: energy 3 draws slots 0 to 2 white at slotsX, slotsX-4 and slotsX-8, and slots
   * 3 to 9 gray.
   */
  private void drawBars(Graphics g)
  {
    int barX = 0;

    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

    int slotHeight = GameConfig.screenWidth < 176 ? 3 : 6;
    int emptyColor = 4144959;

    if (energy > 0) {
      int i = GameConfig.screenHeight - assets.energyImage.getHeight();
      int imageX = GameConfig.screenWidth - assets.energyImage.getWidth();
      g.drawImage(assets.energyImage, imageX, i, 0);
      int slotsX = imageX + (assets.energyImage.getWidth() >> 1);
      int slotsY = GameConfig.screenHeight - slotHeight - 2;

      g.setColor(emptyColor);
      for (i = energy; i < 10; i++) {
        g.fillRect(slotsX + i * -4, slotsY, 2, slotHeight);
      }

      g.setColor(16777215);
      for (i = 0; i < energy; i++) {
        g.fillRect(slotsX + i * -4, slotsY, 2, slotHeight);
      }
    }

    int filled = 0;
    if (scrolling) {
      g.drawImage(assets.scrollImage, 0, 0, 0);
      // With scrolling on, the target bar starts after the scroll image plus 20 pixels.
      barX = 0 + (assets.scrollImage.getWidth() + 20);
    }
    barX += 2;
    // Twenty slots run rightward at y 2, and the first stateTimer of them are red.
    if ((level != null) && (level.target != null))
    {
      g.setColor(emptyColor);
      int j = filled = level.target.stateTimer;
      for (; j < 20; j++)
        g.fillRect(barX + j * 4, 2, 2, slotHeight);
      g.setColor(16711680);
      for (j = 0; j < filled; j++)
        g.fillRect(barX + j * 4, 2, 2, slotHeight);
    }
  }

  /**
   * Clamps the step passed to assets at 200 ms, so a long gap does not jump the game. Example: a
   * 1500 ms gap leaves frameDelta 1500 but a step of 200.
   */
  private void renderFrame(Graphics g)
    throws Exception
  {
    visibleActors.removeAllElements();

    frameTime = System.currentTimeMillis();

    this.frameDelta = ((int)(frameTime - lastFrameTime));
    int step = frameTime - lastFrameTime > 200 ? 200 : frameDelta;
    lastFrameTime = frameTime;

    if (introFrames < 3) {
      ControlFlags.clearAll();
      introFrames += 1;
    }

    painted = true;
    assets.paint(g, step);

    if (showLog) {
      DebugLog.render(g, assets.logScroll);
    }
    if (showDebugInfo) {
      g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.setColor(16777215);

      // The +1 avoids dividing by zero. Example: a delta of 49 shows 20 frames a second.
      g.drawString(
        new StringBuffer().append("t:").append(this.frameDelta).append("/").append(1000 / (this.frameDelta + 1)).toString(), GameConfig.screenWidth, GameConfig.screenHeight - 30, Graphics.RIGHT | Graphics.BOTTOM);

      long freeMemory = Runtime.getRuntime().freeMemory();
      long totalMemory = Runtime.getRuntime().totalMemory();
      g.drawString(new StringBuffer().append("m:").append(freeMemory / 1000L).append("/").append(totalMemory / 1000L).toString(),
        GameConfig.screenWidth, GameConfig.screenHeight - 45, Graphics.RIGHT | Graphics.BOTTOM);

      g.drawString(new StringBuffer().append("v:").append(Renderer3D.version).toString(),
        GameConfig.screenWidth, GameConfig.screenHeight - 60, Graphics.RIGHT | Graphics.BOTTOM);
    }
  }

  public final Unit getActor(int id)
  {
    return level.findEntityById(id);
  }

  /**
   * Category 0 is energy: gains are capped at 1 per call except on the last stage, then clamped to
   * 0 through maxEnergy. Example: on stage 5, energy 9 plus 3 becomes 10. Other categories only
   * switch scrolling on for a positive amount and off for a negative one.
   */
  public final void changeEnergy(int category, int amount)
  {
    if (category == 0) {
      if ((!isLastStage(currentLevel)) && (amount > 1)) amount = 1;
      if (infiniteEnergy) {
        energy = maxEnergy;
        return;
      }
      int newEnergy;
      if ((newEnergy = energy + amount) > maxEnergy) newEnergy = maxEnergy;
      else if (newEnergy < 0) newEnergy = 0;
      if (newEnergy > energy) levelDirty = true;
      energy = ((byte)newEnergy);
      return;
    }
    if (amount > 0) {
      scrolling = true;
      return;
    }
    if (amount < 0) {
      scrolling = false;
      return;
    }
  }

  /**
   * Energy needs at least the amount unless infiniteEnergy is set; every other category just
   * reports scrolling.
   */
  public final boolean canAfford(int category, int amount)
  {
    if (category == 0) {
      if ((!infiniteEnergy) && (energy < amount)) return false;
    }
    else return scrolling;
    return true;
  }

  public final boolean isPlayerControlled(Unit unit) {
    // No actor is controlled before the first paint, outside state 50, during a camera
    // transition, or while assets are loading. A focused actor excludes all others.
    if ((!painted) || (assets.state != AssetLoader.PLAY) || (camera.state >= 1) || (!assets.isReady())) return false;
    if (focusedActor != null) {
      return focusedActor == unit;
    }

    return ArrayCodec.isControllable(unit.kind);
  }

  /**
   * Starts the stage at its first step with fresh counters.
   */
  public final void setLevel(int stageIndex) {
    currentLevel = stageIndex;
    levelStep = 0;
    itemCounts = null;
    bonusCounts = null;
    itemCounts = new int[4];
    bonusCounts = new int[4];
  }

  /**
   * Does nothing if the game is already over, so only one transition starts.
   */
  public final void enterOverState() {
    if (assets.state == AssetLoader.OVER) return;
    camera.beginTransition(this);
    assets.setState(AssetLoader.OVER);
  }

  /**
   * Either loads the next step of the same stage, or opens the next stage with the bonus. The
   * first stage goes straight on to load stage 1, and any other stage moves to DONE. Finishing
   * stage 12 calls completeStage(13, ...), which only records the score.
   */
  public final void advanceLevel() {
    if (assets.state == AssetLoader.DONE) return;
    camera.beginTransition(this);
    if (levelStep + 1 < mapPaths[currentLevel].length)
    {
      levelStep += 1;
      assets.setState(AssetLoader.LOAD); return;
    }

    completeStage(currentLevel + 1, computeBonus());
    if (isFirstStage(currentLevel)) {
      setLevel(currentLevel + 1);
      assets.setState(AssetLoader.LOAD);
    } else {
      assets.setState(AssetLoader.DONE);
    }
  }

  public final Unit getFocusedActor() {
    if (null == focusedActor) {
      return level.hero;
    }
    return focusedActor;
  }

  /**
   * Removing the hero ends the game.
   */
  public final void onActorRemoved(Unit unit) {
    if (unit == focusedActor) focusedActor = null;
    if (unit == level.hero) enterOverState();
  }

  /**
   * If no actor has this id, focus falls back to the hero through getFocusedActor.
   */
  public final void focusActor(int id) {
    focusedActor = getActor(id);
  }

  public final void confirmStart() {
    // The runner is cleared even when the camera has not finished.
    scriptRunner.clear();
    // Only acts once the camera has finished, and returns from state 51 to 50 with the timer
    // reset. onScriptStarted makes the opposite move.
    if (camera.isFinished()) {
      levelDirty = false;
      camera.beginTransition(this);
      if (assets.state == AssetLoader.SCRIPT) {
        AssetLoader.stateTime = 0;
        assets.setState(AssetLoader.PLAY);
      }
    }
  }

  /**
   * Acts only for the current runner while playing; the control flags are reset so that held keys
   * do not carry into the script.
   */
  public final void onScriptStarted(ActionRunner dialog) {
    if ((dialog == scriptRunner) && (assets.state == AssetLoader.PLAY)) {
      levelDirty = false;
      ControlFlags.resetAll();
      assets.setState(AssetLoader.SCRIPT);
    }
  }
}
