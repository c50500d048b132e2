/*
 * Checks that hideNotify pauses the canvas into PAUSE and drops held keys. Right is pressed and
 * never released before hiding, so the isHeld check shows hiding cleared it. Fire must then resume
 * the same world with the hero where it stood.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hidingPausesAndContinueResumesWherePlayStopped() throws Throwable {
        Device.run(PauseTest.class, "pauseAndResume");
    }

    public static void pauseAndResume() throws InterruptedException {
        GameCanvas canvas = Device.canvas();
        GameWorld world = Device.load(1);
        Device.press(-2);
        Device.frames(4);
        canvas.keyPressed(-4);
        canvas.hideNotify();
        assertTrue(canvas.paused);
        assertEquals(AssetLoader.PAUSE, canvas.assets.state);
        assertFalse(ControlFlags.isHeld(8));
        canvas.showNotify();
        assertFalse(canvas.paused);
        // Pausing again after showNotify stops the game loop's own repaints, so only the body's
        // frames advance play.
        canvas.paused = true;
        Device.frames(2);
        assertEquals(1, world.hero.tileX);
        assertEquals(1, world.hero.tileY);
        Device.press(-5);
        assertEquals(AssetLoader.PLAY, canvas.assets.state);
        Device.press(-1);
        Device.frames(4);
        assertEquals(2, world.hero.tileX);
    }
}
