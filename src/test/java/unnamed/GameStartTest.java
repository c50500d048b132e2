/*
 * Walks the first menu transitions: three frames after start the loader must be in MENU, down then
 * fire must reach LEVELS, and key -7 must return to MENU.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class GameStartTest {
    @Test
    public void startsToTheMainMenu() throws Throwable {
        Device.run(GameStartTest.class, "start");
    }

    public static void start() {
        GameCanvas canvas = Device.canvas();
        assertNotNull(canvas);
        Device.frames(3);
        assertEquals(AssetLoader.MENU, canvas.assets.state);
        Device.press(-2);
        Device.press(-5);
        assertEquals(AssetLoader.LEVELS, canvas.assets.state);
        Device.press(-7);
        assertEquals(AssetLoader.MENU, canvas.assets.state);
    }
}
