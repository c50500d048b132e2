/*
 * Drives the purchase dialog from the LEVELS, OVER and DONE states without a real SMS. offers
 * sends with key -6 and expects state 2 with nothing unlocked or counted. paid calls
 * onSmsResult(true) directly to see what each purchase type unlocks and stores. PurchaseDialog and
 * GameCanvas keep static state shared by both bodies, so each step sets the loader state before
 * opening an offer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PurchaseTest {
    @Test
    public void offersOpenWhereTheGameOffersThemAndFailUnpaid() throws Throwable {
        Device.run(PurchaseTest.class, "offers");
    }

    @Test
    public void paidMessagesUnlockCountAndStore() throws Throwable {
        Device.run(PurchaseTest.class, "paid");
    }

    private static void send() throws InterruptedException {
        Device.canvas().keyPressed(-6);
        // Waits up to 500 × 20 ms, about ten seconds, for the send to leave state 1.
        for (int i = 0; i < 500 && PurchaseDialog.state == 1; i++) Thread.sleep(20);
    }

    // Chooses entry `index` of the state's list and checks the offer it opens.
    private static void open(int index, int type) {
        for (int i = 0; i < index; i++) Device.press(-2);
        Device.press(-5);
        assertTrue(GameCanvas.menuActive);
        assertEquals(type, PurchaseDialog.purchaseType);
        // The first shown line must start with the same character as column 1 of the offer's
        // messageTable row, which ties the text on screen to purchaseType.
        assertEquals(PurchaseDialog.messageTable[type][1].charAt(0), PurchaseDialog.textView.lines[0].charAt(0));
    }

    public static void offers() throws InterruptedException {
        GameCanvas canvas = Device.canvas();
        AssetLoader assets = canvas.assets;
        assets.setState(AssetLoader.LEVELS);
        open(2, 1);
        send();
        assertEquals(2, PurchaseDialog.state);
        send();
        assertEquals(2, PurchaseDialog.state);
        Device.canvas().keyPressed(-7);
        assertFalse(GameCanvas.menuActive);
        assertEquals(AssetLoader.LEVELS, assets.state);
        // A failed send unlocks nothing and leaves the count under countKey0 at 0.
        assertFalse(canvas.isStageUnlocked(2));
        assertEquals(0, RecordStorage.loadCount(RecordStorage.countKey0));

        assets.setState(AssetLoader.OVER);
        open(1, 4);
        Device.canvas().keyPressed(-7);
        assertEquals(AssetLoader.OVER, assets.state);
        open(2, 3);
        Device.canvas().keyPressed(-7);
        assertEquals(AssetLoader.OVER, assets.state);
        assertFalse(GameCanvas.infiniteEnergy);

        assets.setState(AssetLoader.DONE);
        open(1, 0);
        Device.canvas().keyPressed(-7);
        assertEquals(AssetLoader.LEVELS, assets.state);
        assertFalse(canvas.isStageUnlocked(5));
    }

    public static void paid() {
        GameCanvas canvas = Device.canvas();
        canvas.assets.setState(AssetLoader.LEVELS);
        open(2, 1);
        PurchaseDialog.onSmsResult(true);
        assertEquals(0, PurchaseDialog.state);
        assertEquals(1, PurchaseDialog.sentCount);
        assertFalse(canvas.isStageUnlocked(4));
        // Switching purchaseType by hand and reporting success again is how the body reaches state
        // 3. After it, stage 4 must be unlocked and the counts under countKey1 and countKey4 must
        // read 2 and 5.
        PurchaseDialog.purchaseType = 2;
        PurchaseDialog.onSmsResult(true);
        assertEquals(3, PurchaseDialog.state);
        assertTrue(canvas.isStageUnlocked(4));
        assertEquals(2, RecordStorage.loadCount(RecordStorage.countKey1));
        assertEquals(5, RecordStorage.loadCount(RecordStorage.countKey4));
        // Closing the dialog starts the stage that was chosen.
        canvas.keyPressed(-6);
        assertFalse(GameCanvas.menuActive);
        assertEquals(2, canvas.currentLevel);
        assertEquals(AssetLoader.LOAD, canvas.assets.state);

        canvas.assets.setState(AssetLoader.OVER);
        open(2, 3);
        PurchaseDialog.onSmsResult(true);
        canvas.keyPressed(-6);
        assertTrue(GameCanvas.infiniteEnergy);
        assertEquals(AssetLoader.OVER, canvas.assets.state);
        assertEquals(1, RecordStorage.loadCount(RecordStorage.countKey2));

        // Type 0 is paid from the OVER state without opening its offer; stage 12's unlock is
        // checked only after loadScores reads the saved record back.
        PurchaseDialog.purchaseType = 0;
        PurchaseDialog.onSmsResult(true);
        assertEquals(1, RecordStorage.loadCount(RecordStorage.countKey0));
        canvas.loadScores();
        assertTrue(canvas.isStageUnlocked(12));
    }
}
