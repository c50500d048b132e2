/*
 * Plays each stage job on its shipped map through the emulated keypad. A body loads a stage with
 * Device.load and moves with step. It then checks tile positions, the loader state and the
 * canvas's scores. All bodies run in the one MIDlet and rely on Device.load to start their stage
 * afresh. Waits of 20 to 60 frames give scenes, timers and enemies time to act before the checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Each stage job played with the phone's keys on the shipped maps: up is -1, down -2, left -3,
 * right -4, fire -5.
 */
public class StageTest {
    @Test
    public void thePrologueRunsItsSceneAndLeadsToTheFirstStage() throws Throwable {
        Device.run(StageTest.class, "prologue");
    }

    @Test
    public void aCutsceneShowsItsPagesAndOpensTheNextStageForGood() throws Throwable {
        Device.run(StageTest.class, "cutscene");
    }

    @Test
    public void aBoxPushedIntoTheWaterOpensTheWayToTheStageEnd() throws Throwable {
        Device.run(StageTest.class, "push");
    }

    @Test
    public void theHeroReadsTheInfoPointClimbsTheBlockAndStepsDown() throws Throwable {
        Device.run(StageTest.class, "climb");
    }

    @Test
    public void theLeverSlidesTheBridgeAcrossTheChasm() throws Throwable {
        Device.run(StageTest.class, "gate");
    }

    @Test
    public void aPickupFillsEnergyAndAManWarnsInAScriptedScene() throws Throwable {
        Device.run(StageTest.class, "energyAndScene");
    }

    @Test
    public void theGuardCatchesTheHeroAndRetryRestartsTheStage() throws Throwable {
        Device.run(StageTest.class, "caught");
    }

    @Test
    public void fiveBombHitsEmptyTheBossBarAndEndTheGame() throws Throwable {
        Device.run(StageTest.class, "boss");
    }

    @Test
    public void theLiveWireBesideTheWayLosesTheHeroOnContact() throws Throwable {
        Device.run(StageTest.class, "wire");
    }

    @Test
    public void theMineWalksAfterTheHeroAndBlowsItUp() throws Throwable {
        Device.run(StageTest.class, "mine");
    }

    @Test
    public void theBeamHurtsOnlyWhileOnSoTheHeroCrossesInTheOffPhase() throws Throwable {
        Device.run(StageTest.class, "beam");
    }

    @Test
    public void theMarkedBoxTurnsTheTurretOntoTheGuardAndItsLineStrikesTheHero() throws Throwable {
        Device.run(StageTest.class, "turret");
    }

    @Test
    public void thePanelHandsTheKeysToTheMineUntilItBlowsUpBesideTheGuard() throws Throwable {
        Device.run(StageTest.class, "handover");
    }

    // Starts a stage and returns its unit with this id, which the radar lists.
    private static Unit onRadar(int stage, int id) throws InterruptedException {
        // The extra frame lets the canvas fill visibleActors before the check.
        GameWorld world = Device.load(stage);
        Device.frames(1);
        Unit unit = world.findEntityById(id);
        assertTrue(Device.canvas().visibleActors.contains(unit));
        return unit;
    }

    private static void step(int keyCode) {
        Device.press(keyCode);
        // Four frames after the release let a one-cell move finish, so the tile checks that follow
        // see where the hero ended.
        Device.frames(4);
    }

    public static void prologue() throws Exception {
        GameCanvas canvas = Device.canvas();
        GameWorld world = Device.load(0);
        Device.frames(2);
        // Two frames after stage 0 loads, its scene is already running, titled with text 34.
        assertEquals(AssetLoader.SCRIPT, canvas.assets.state);
        assertEquals(GameConfig.texts[34], canvas.assets.overlayTitle);
        Device.press(-5);
        // Fire starts the scene, and 40 frames let it play out until control returns in PLAY.
        Device.frames(40);
        assertEquals(AssetLoader.PLAY, canvas.assets.state);
        for (int i = 0; i < 3; i++) step(-1);
        assertEquals(3, world.hero.tileX);
        // Three up steps reached x 3; this fourth one walks off the stage end, so currentLevel
        // becomes 1 and settle returns a different world.
        step(-1);
        assertEquals(1, canvas.currentLevel);
        assertTrue(Device.settle() != world);
        assertEquals(AssetLoader.PLAY, canvas.assets.state);
    }

    public static void cutscene() throws Exception {
        GameCanvas canvas = Device.canvas();
        Device.load(3);
        // Stage 3 is a text page; one fire press finishes it in DONE.
        assertEquals(AssetLoader.TEXT, canvas.assets.state);
        Device.press(-5);
        assertEquals(AssetLoader.DONE, canvas.assets.state);
        assertTrue(canvas.isStageUnlocked(4));
        // Clearing the flag in memory and reloading shows the unlock was written to the record
        // store.
        canvas.stageCleared[4] = false;
        canvas.loadScores();
        assertTrue(canvas.isStageUnlocked(4));
    }

    public static void push() throws Exception {
        GameCanvas canvas = Device.canvas();
        GameWorld world = Device.load(1);
        // The cell the box ends in is closed at first; once the box drops below height 0 it opens.
        assertTrue(world.cellBlocked[2][4]);
        Device.hold(-4, 20);
        Unit box = world.findEntityById(2);
        assertEquals(4, box.tileY);
        assertTrue(box.posZ < 0);
        assertFalse(world.cellBlocked[2][4]);
        step(-4);
        assertEquals(AssetLoader.DONE, canvas.assets.state);
        assertTrue(canvas.isStageUnlocked(2));
        // The stored best for stage 1 equals computeBonus and survives a reload from the record.
        int best = canvas.stageScores[1];
        assertEquals(canvas.computeBonus(), best);
        canvas.stageScores[1] = 0;
        canvas.loadScores();
        assertEquals(best, canvas.stageScores[1]);
    }

    public static void climb() throws Exception {
        GameCanvas canvas = Device.canvas();
        GameWorld world = Device.load(2);
        // Down faces the info point behind the start without moving; fire opens its text.
        step(-2);
        Device.press(-5);
        assertEquals(GameConfig.texts[35], canvas.assets.overlayTitle);
        Device.press(-5);
        assertTrue(canvas.assets.isFinished());
        // After the text, right and fire climb onto the block; six frames later the hero is at
        // tileY 3 and height 64.
        step(-4);
        Device.press(-5);
        Device.frames(6);
        assertEquals(3, world.hero.tileY);
        assertEquals(64f, world.hero.posZ, 0.01f);
        // The next right steps down off the block, to tileY 4 and height 0.
        step(-4);
        Device.frames(4);
        assertEquals(4, world.hero.tileY);
        assertEquals(0f, world.hero.posZ, 0.01f);
        // Two up steps then reach the stage end.
        step(-1);
        step(-1);
        assertEquals(AssetLoader.DONE, canvas.assets.state);
    }

    public static void gate() throws Exception {
        GameCanvas canvas = Device.canvas();
        GameWorld world = Device.load(4);
        // The chasm refuses the hero; up turns it to the lever without moving.
        step(-4);
        assertEquals(2, world.hero.tileY);
        step(-1);
        assertEquals(2, world.hero.tileX);
        Device.press(-5);
        assertEquals(GameConfig.texts[37], canvas.assets.overlayTitle);
        Device.press(-5);
        // Thirty frames let the bridge slide to (2,3), the cell the chasm refused.
        Device.frames(30);
        Unit bridge = world.findEntityById(3);
        assertEquals(2, bridge.tileX);
        assertEquals(3, bridge.tileY);
        // Two right steps cross the bridge to tileY 4, which ends the stage.
        step(-4);
        step(-4);
        assertEquals(4, world.hero.tileY);
        assertEquals(AssetLoader.DONE, canvas.assets.state);
    }

    public static void energyAndScene() throws Exception {
        GameCanvas canvas = Device.canvas();
        GameWorld world = Device.load(5);
        // Stage 5 starts with energy 1; the pickup two steps right brings it to 4.
        assertEquals(1, canvas.energy);
        // The guard five rows up is on the radar.
        Device.frames(1);
        assertEquals(1, canvas.visibleActors.size());
        step(-4);
        step(-4);
        assertEquals(4, canvas.energy);
        step(-4);
        step(-4);
        // The fourth right step triggers the scene with text 36; fire starts it, and 60 frames let
        // it end.
        assertEquals(AssetLoader.SCRIPT, canvas.assets.state);
        assertEquals(GameConfig.texts[36], canvas.assets.overlayTitle);
        Device.press(-5);
        Device.frames(60);
        assertEquals(AssetLoader.PLAY, canvas.assets.state);
        step(-4);
        // One more right and four up steps reach the stage end.
        for (int i = 0; i < 4; i++) step(-1);
        assertEquals(AssetLoader.DONE, canvas.assets.state);
    }

    public static void caught() throws Exception {
        GameCanvas canvas = Device.canvas();
        GameWorld world = Device.load(5);
        step(-1);
        step(-1);
        // Two up steps lead into the guard's view; 60 frames let the catch end the stage in OVER.
        Device.frames(60);
        assertEquals(AssetLoader.OVER, canvas.assets.state);
        Device.press(-5);
        // Fire in OVER retries the stage: the hero is back at (0,0) and the guard's tileY is 1.
        assertEquals(AssetLoader.PLAY, canvas.assets.state);
        assertEquals(0, world.hero.tileX);
        assertEquals(0, world.hero.tileY);
        assertEquals(1, world.findEntityById(5).tileY);
    }

    public static void boss() throws Exception {
        GameCanvas canvas = Device.canvas();
        GameWorld world = Device.load(12);
        // The boss's stateTimer starts at 20 and each hit takes 4, so five hits bring it from 20
        // to 0.
        assertEquals(20, world.target.stateTimer);
        assertEquals(10, canvas.energy);
        step(-3);
        step(-2);
        Device.press('0');
        Device.frames(10);
        // A bomb set off from (3,1) hits the boss's corner; one set off from (1,1) does not.
        for (int hits = 1; hits <= 5; hits++) {
            step(-1);
            step(-1);
            Device.press('0');
            Device.frames(20);
            assertEquals(20 - 4 * hits, world.target.stateTimer);
            // The fifth hit ends the loop before walking back; 60 more frames let the stage finish
            // in DONE.
            if (hits == 5) break;
            // Two down steps go back from (3,1) to (1,1); the bomb set off there must not change
            // the timer, or the next check fails.
            step(-2);
            step(-2);
            Device.press('0');
            Device.frames(20);
        }
        Device.frames(60);
        assertEquals(AssetLoader.DONE, canvas.assets.state);
    }

    public static void wire() throws Exception {
        GameCanvas canvas = Device.canvas();
        onRadar(7, 3);
        // Up leaves the way along row 2 for the wire's row.
        step(-1);
        Device.frames(20);
        assertEquals(AssetLoader.OVER, canvas.assets.state);
    }

    public static void mine() throws Exception {
        GameCanvas canvas = Device.canvas();
        Unit mine = onRadar(8, 3);
        // A cell each 32 ticks from (5,0) toward the hero at (1,1); at (2,0) it is beside it.
        Device.frames(40);
        // After 40 frames the mine has moved one cell, from x 5 to x 4. Eighty more bring it
        // beside the hero, where it blows up and is no longer active.
        assertEquals(4, mine.tileX);
        Device.frames(80);
        assertEquals(AssetLoader.OVER, canvas.assets.state);
        assertFalse(mine.isActive());
    }

    public static void beam() throws Exception {
        GameCanvas canvas = Device.canvas();
        GameWorld world = onRadar(9, 5).world;
        // The start faces the lever. The beam over the bridge cell is off for its first 82 ticks.
        Device.press(-5);
        Device.press(-5);
        Device.frames(30);
        step(-4);
        assertEquals(3, world.hero.tileY);
        // Twenty frames on the bridge cell are still within the off phase, so play goes on; 40
        // more pass it and end in OVER.
        Device.frames(20);
        assertEquals(AssetLoader.PLAY, canvas.assets.state);
        Device.frames(40);
        assertEquals(AssetLoader.OVER, canvas.assets.state);
        // Retry starts the beam off again, and the hero crosses before it comes on.
        Device.press(-5);
        Device.press(-5);
        Device.press(-5);
        Device.frames(30);
        step(-4);
        step(-4);
        assertEquals(AssetLoader.DONE, canvas.assets.state);
    }

    public static void turret() throws Exception {
        GameCanvas canvas = Device.canvas();
        Unit turret = onRadar(11, 10);
        GameWorld world = turret.world;
        Unit guard = world.findEntityById(5);
        // Stage 6's way, past the warning scene, to (3,5), then left below the box at (4,4).
        for (int i = 0; i < 5; i++) step(-4);
        // Fire after the fifth step starts the warning scene, and 60 frames let it end.
        Device.press(-5);
        Device.frames(60);
        step(-4);
        for (int i = 0; i < 3; i++) step(-1);
        step(-3);
        // Beside the turret the marked box turns it away, onto the guard two cells to its left.
        Device.hold(-1, 12);
        assertEquals(5, world.findEntityById(2).tileX);
        // Forty frames give the turret time to turn and fire before its facing and the guard are
        // checked.
        Device.frames(40);
        assertEquals(2, turret.facing);
        assertFalse(guard.isActive());
        assertTrue(canvas.itemCounts[3] > 0);
        // The hero steps into that line at (5,2).
        step(-3);
        step(-3);
        step(-1);
        Device.frames(20);
        assertEquals(AssetLoader.OVER, canvas.assets.state);
    }

    public static void handover() throws Exception {
        GameCanvas canvas = Device.canvas();
        Unit mine = onRadar(11, 3);
        GameWorld world = mine.world;
        Unit guard = world.findEntityById(5);
        // The start faces the panel; its scene focuses the mine.
        Device.press(-5);
        assertEquals(GameConfig.texts[38], canvas.assets.overlayTitle);
        Device.press(-5);
        Device.frames(30);
        assertEquals(mine, canvas.getFocusedActor());
        // Up moves the mine, not the hero; beside the guard it blows up with it.
        step(-1);
        assertEquals(4, mine.tileX);
        assertEquals(0, world.hero.tileX);
        assertFalse(guard.isActive());
        // Twenty frames after the blast, focus is back on the hero, so right moves the hero again,
        // to tileY 1.
        Device.frames(20);
        assertEquals(world.hero, canvas.getFocusedActor());
        step(-4);
        assertEquals(1, world.hero.tileY);
    }
}
