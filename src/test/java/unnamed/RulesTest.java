/*
 * Exercises single rules against the running game. Most bodies load a shipped stage through
 * Device.load and query GameWorld, PathFinder or GameCanvas directly; the VertexBatch test runs on
 * the host with an anonymous subclass and no emulator. Bodies share one canvas and one record
 * store, so each sets the fields it checks before asserting.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the stage jobs rest on, on the shipped maps and on GameCanvas's own arithmetic. */
public class RulesTest {
    @Test
    public void closedTilesSolidUnitsAndTheGridEdgeBlock() throws Throwable {
        Device.run(RulesTest.class, "passability");
    }

    @Test
    public void aBoxStopsAtTheGridEdge() throws Throwable {
        Device.run(RulesTest.class, "pushToTheEdge");
    }

    @Test
    public void theGuardSeesOnlyTheCellsAheadOfIt() throws Throwable {
        Device.run(RulesTest.class, "sight");
    }

    @Test
    public void pathsGoAroundClosedCellsOrEndNearestTheGoal() throws Throwable {
        Device.run(RulesTest.class, "paths");
    }

    @Test
    public void energyIsCappedPerCallAndClamped() throws Throwable {
        Device.run(RulesTest.class, "energy");
    }

    @Test
    public void bonusPenaltiesAreCappedAndTotalsSkipTheFirstStage() throws Throwable {
        Device.run(RulesTest.class, "bonus");
    }

    @Test
    public void theScoreRecordRoundTrips() throws Throwable {
        Device.run(RulesTest.class, "scoreRecord");
    }

    @Test
    public void resourcesAreReadWholeFromChunkedStreamsAndAMissingOneGivesNull() throws Throwable {
        Device.run(RulesTest.class, "reading");
    }

    @Test
    public void aKeyComboStillMatchesWithAPressAfterIt() throws Throwable {
        Device.run(RulesTest.class, "combo");
    }

    @Test
    public void eachFaceKeepsItsOwnNormalAndAResetClearsWholeVertices() {
        // Empty update and getRenderable leave only VertexBatch's own array handling under test.
        VertexBatch batch = new VertexBatch() {
            public void update() {
            }

            public Object getRenderable() {
                return null;
            }
        };
        // Capacity 8 with 24 position shorts gives room for eight vertices of three values each.
        batch.capacity = 8;
        batch.positions = new short[24];
        // Eighteen position shorts are six vertices, three per face. Each face's three normal
        // values are repeated for its three vertices, as the expected array shows.
        batch.add(new short[18], new short[] { 1, 2, 3, 4, 5, 6 }, null, null);
        assertArrayEquals(new short[] { 1, 2, 3, 1, 2, 3, 1, 2, 3, 4, 5, 6, 4, 5, 6, 4, 5, 6 }, Arrays.copyOf(batch.normals, 18));
        batch.mode = 1;
        batch.appendVertices(0, null, new short[] { 7, 8, 9, 1, 2, 3 }, null, null, 0, 8);
        assertEquals(1, batch.normals[12]);
        Arrays.fill(batch.positions, (short) 9);
        // resetCount(2) keeps two whole vertices, six shorts: index 5 keeps the filled 9, while
        // index 6, the first value of the third vertex, and the last index 23 must be zero.
        batch.resetCount(2);
        assertEquals(9, batch.positions[5]);
        assertEquals(0, batch.positions[6]);
        assertEquals(0, batch.positions[23]);
    }

    public static void reading() throws Exception {
        byte[] texture = { 0, 2, 0, 1, 0, 0, 1, 2, 3, 0, 4, 5, 6, 0 };
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(texture) {
            public synchronized int read(byte[] b, int off, int len) {
                // Capping every read at three bytes forces short reads; the expected rgb comes out
                // only if TextureData keeps reading until each buffer is full.
                return super.read(b, off, Math.min(len, 3));
            }
        });
        assertArrayEquals(new byte[] { 3, 2, 1, 6, 5, 4 }, new TextureData(in).rgb);
        // A missing resource must give null rather than an exception.
        assertNull(ResourceReader.readStringArray("/res/none.lang"));
    }

    public static void combo() {
        // Fire, up, right, fire: the up-right pair before the last press matches.
        ControlFlags.pressKey(-5);
        ControlFlags.releaseKey(-5);
        ControlFlags.pressKey(-1);
        ControlFlags.releaseKey(-1);
        ControlFlags.pressKey(-4);
        ControlFlags.releaseKey(-4);
        ControlFlags.pressKey(-5);
        ControlFlags.releaseKey(-5);
        assertTrue(ControlFlags.matchSequence(new int[] { 1, 8 }));
    }

    public static void passability() throws Exception {
        GameWorld world = Device.load(2);
        Unit hero = world.hero;
        assertFalse(world.isBlocked(hero, 1, 2, 0, 1));
        // An open cell, a closed tile and a coordinate of -1 off the grid cover the blocking
        // causes named in the test.
        assertTrue(world.isBlocked(hero, 0, 3, 0, 1));
        assertTrue(world.isBlocked(hero, 1, -1, 0, -1));
        // The block's solid footprint closes its cell until it is hidden.
        assertTrue(world.isBlocked(hero, 1, 3, 0, 1));
        world.findEntityById(2).setVisible(false);
        assertFalse(world.isBlocked(hero, 1, 3, 0, 1));
    }

    public static void pushToTheEdge() throws Exception {
        GameWorld world = Device.load(1);
        // Down, then right, each followed by four frames for the step to finish, bring the hero to
        // (1,2) before the long push.
        Device.press(-2);
        Device.frames(4);
        Device.press(-4);
        Device.frames(4);
        assertEquals(1, world.hero.tileX);
        assertEquals(2, world.hero.tileY);
        // Thirty frames of holding up push further than the grid allows: the box must stop at x 4
        // and the hero at x 3, right behind it.
        Device.hold(-1, 30);
        Unit box = world.findEntityById(2);
        assertEquals(4, box.tileX);
        assertEquals(3, world.hero.tileX);
    }

    public static void sight() throws Exception {
        GameCanvas canvas = Device.canvas();
        GameWorld world = Device.load(5);
        Unit guard = world.findEntityById(5);
        Device.press(-1);
        // After the first up step and 40 frames, the hero is at x 1 and itemCounts[1] is still 0.
        // One more step brings it into the cells ahead of the guard, which stays at x 5, and the
        // count becomes 1.
        Device.frames(40);
        assertEquals(1, world.hero.tileX);
        assertEquals(0, canvas.itemCounts[1]);
        assertEquals(5, guard.tileX);
        Device.press(-1);
        Device.frames(4);
        assertEquals(1, canvas.itemCounts[1]);
    }

    public static void paths() throws Exception {
        GameWorld world = Device.load(2);
        Unit hero = world.hero;
        PathFinder finder = new PathFinder(world);
        finder.findPath(hero, 1, 1, 4, 2);
        // The stored path has four cells with the goal first, so firstElement is the goal itself.
        assertEquals(4, hero.path.size());
        assertArrayEquals(new int[] { 4, 2 }, (int[]) hero.path.firstElement());
        hero.path = null;
        // Across the closed column the path ends on the reachable cell nearest the goal.
        finder.findPath(hero, 1, 1, 1, 5);
        assertArrayEquals(new int[] { 1, 2 }, (int[]) hero.path.firstElement());
    }

    public static void energy() {
        GameCanvas canvas = Device.canvas();
        canvas.currentLevel = 1;
        canvas.energy = 0;
        canvas.levelDirty = false;
        // From 0 on level 1, a gain of 5 yields only 1, so one call adds at most 1 there; the
        // change sets levelDirty.
        canvas.changeEnergy(0, 5);
        assertEquals(1, canvas.energy);
        assertTrue(canvas.levelDirty);
        canvas.levelDirty = false;
        // From 0, a loss of 3 clamps to 0; energy did not change, so levelDirty stays false.
        canvas.changeEnergy(0, -3);
        assertEquals(0, canvas.energy);
        assertFalse(canvas.levelDirty);
        assertFalse(canvas.canAfford(0, 1));
        canvas.currentLevel = GameCanvas.lastStage;
        // On lastStage a gain of 15 reaches maxEnergy, which is then enough to afford 10.
        canvas.changeEnergy(0, 15);
        assertEquals(GameCanvas.maxEnergy, canvas.energy);
        assertTrue(canvas.canAfford(0, 10));
        // Other categories switch the key flag by the amount's sign.
        canvas.changeEnergy(1, 2);
        // With the key flag on, any cost in category 1 is affordable, even 99; a negative amount
        // turns it off, so even a cost of 0 fails.
        assertTrue(canvas.canAfford(1, 99));
        canvas.changeEnergy(1, 0);
        assertTrue(canvas.scrolling);
        canvas.changeEnergy(1, -1);
        assertFalse(canvas.canAfford(1, 0));
    }

    public static void bonus() {
        GameCanvas canvas = Device.canvas();
        canvas.setLevel(1);
        canvas.itemCounts = new int[] { 60, 3, 1, 2 };
        canvas.bonusCounts = new int[] { 40, 2, 2, 0 };
        assertEquals(1000 - 100 - 50 - 30 + 20, canvas.computeBonus());
        canvas.itemCounts = new int[] { 600, 20, 30, 0 };
        // Large counts hit each category's cap, -500, -200 and -300, however far the count goes
        // past it.
        assertEquals(-500, canvas.categoryScore((byte) 0));
        assertEquals(-200, canvas.categoryScore((byte) 1));
        assertEquals(-300, canvas.categoryScore((byte) 2));
        canvas.setLevel(0);
        // Stage 0 yields no bonus at all.
        assertEquals(0, canvas.computeBonus());
        canvas.stageScores[0] = 900;
        canvas.stageScores[1] = 300;
        canvas.stageScores[2] = -500;
        // Stage 0's 900 is skipped, so 300 - 500 gives -200, which the total raises to 0. With 200
        // in its place the sum is 300 + 200 = 500.
        assertEquals(0, canvas.sumStageScores());
        canvas.stageScores[2] = 200;
        assertEquals(500, canvas.sumStageScores());
    }

    public static void scoreRecord() throws Exception {
        GameCanvas canvas = Device.canvas();
        canvas.stageCleared[4] = true;
        canvas.stageScores[4] = 777;
        SaveData.lastChoice = 4;
        canvas.saveScores();
        // Clearing both stage fields before loadScores shows that they come back from the record
        // store.
        canvas.stageCleared[4] = false;
        canvas.stageScores[4] = 0;
        canvas.loadScores();
        assertTrue(canvas.stageCleared[4]);
        assertEquals(777, canvas.stageScores[4]);
        assertEquals(4, SaveData.lastChoice);
        // A shorter record leaves the later stages as they are.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The hand-built record ends with one stage entry, cleared with score 5. loadScores fills
        // stage 0 from it and must leave stage 4 at 777.
        out.writeInt(0);
        out.writeInt(1);
        out.writeUTF("");
        out.writeInt(1);
        out.writeBoolean(true);
        out.writeInt(5);
        RecordStorage.writeRecord(canvas.topScoreRecord, bytes.toByteArray());
        canvas.loadScores();
        assertEquals(5, canvas.stageScores[0]);
        assertEquals(777, canvas.stageScores[4]);
        // With no record only the first stage is open.
        RecordStore.deleteRecordStore(canvas.topScoreRecord);
        // The missing store also resets lastChoice to -1.
        canvas.loadScores();
        assertTrue(canvas.stageCleared[0]);
        assertFalse(canvas.stageCleared[4]);
        assertEquals(-1, SaveData.lastChoice);
    }
}
