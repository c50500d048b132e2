/*
 * Checks that the menu entry with soft-key value 22 stops the canvas. From the host side, it also
 * checks that within about five seconds the emulator's current MIDlet is no longer the game's
 * class.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitFromTheMenuDestroysTheMidlet() throws Throwable {
        Device.run(ExitTest.class, "chooseExit");
        for (int i = 0; i < 100 && isGameRunning(); i++) Thread.sleep(50);
        assertFalse(isGameRunning());
    }

    private static boolean isGameRunning() {
        return MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("zewq.LQMIDlet");
    }

    public static void chooseExit() {
        GameCanvas canvas = Device.canvas();
        while (GameConfig.softKeys[canvas.assets.cursor] != 22) Device.press(-2);
        Device.press(-5);
        assertFalse(canvas.running);
    }
}
