package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConsoleTest {
    @Test
    public void key7TogglesTheLogConsoleAndPoundReloadsIt() throws Throwable {
        Device.run(ConsoleTest.class, "console");
    }

    public static void console() {
        GameCanvas.showCollisionBoxes = true;
        DebugLog.log("res/map.dxobj");
        DebugLog.logBuffer.setLength(0);
        boolean hidden = DebugLog.visible;
        Device.press('7');
        assertEquals(!hidden, DebugLog.visible);
        if (DebugLog.visible) Device.press('7');
        assertFalse(DebugLog.visible);
        Device.press('#');
        assertTrue(DebugLog.logBuffer.toString().indexOf("res map dxobj") >= 0);
    }
}
