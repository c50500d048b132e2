/*
 * Follows canvas.effects through state changes. With sound off, each loaded stage and loader state
 * must still set currentIndex to its own track. The menu entry with soft-key value 16 must flip
 * both effects.enabled and GameConfig.musicEnabled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
    @Test
    public void eachStatePicksItsTrackAndTheSwitchHolds() throws Throwable {
        Device.run(SoundTest.class, "tracks");
    }

    public static void tracks() throws InterruptedException {
        GameCanvas canvas = Device.canvas();
        AssetLoader assets = canvas.assets;
        // Before any state change, the menu plays trackHead.
        assertEquals(GameCanvas.trackHead, canvas.effects.currentIndex);
        // The sound entry switches it off; with sound off the chosen track is still recorded.
        while (GameConfig.softKeys[assets.cursor] != 16) Device.press(-2);
        Device.press(-5);
        assertFalse(canvas.effects.enabled);
        assertFalse(GameConfig.musicEnabled);
        Device.load(1);
        assertEquals(4, canvas.effects.currentIndex);
        Device.load(12);
        assertEquals(3, canvas.effects.currentIndex);
        assets.setState(AssetLoader.OVER);
        assertEquals(9, canvas.effects.currentIndex);
        assets.setState(AssetLoader.DONE);
        assertEquals(12, canvas.effects.currentIndex);
        assets.setState(AssetLoader.MENU);
        // Returning to MENU picks track 0 but leaves sound off; only the menu entry turns it back
        // on.
        assertEquals(0, canvas.effects.currentIndex);
        assertFalse(canvas.effects.enabled);
        while (GameConfig.softKeys[assets.cursor] != 16) Device.press(-2);
        Device.press(-5);
        assertTrue(canvas.effects.enabled);
    }
}
