/*
 * Checks the debug log console from inside the running game: key 7 must toggle DebugLog.visible,
 * key # must leave the raw log buffer intact, and FontTextBox.drawText must return the y just
 * below a vertically centred block. The JUnit method only hands the static body to Device.run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ConsoleTest {
    @Test
    public void key7TogglesTheLogConsoleAndPoundReloadsIt() throws Throwable {
        Device.run(ConsoleTest.class, "console");
    }

    public static void console() {
        GameCanvas.showLog = true;
        DebugLog.log("res/map.dxobj");
        // Clearing the buffer after the first log call means the later indexOf check passes only
        // if the # press writes the path into the log again.
        DebugLog.logBuffer.setLength(0);
        boolean hidden = DebugLog.visible;
        Device.press('7');
        assertEquals(!hidden, DebugLog.visible);
        // Toggling back only when the first press showed the console lets the next assertion hold
        // whichever state the console started in.
        if (DebugLog.visible) Device.press('7');
        assertFalse(DebugLog.visible);
        Device.press('#');
        // The console shows a filtered copy; the log stays raw.
        assertTrue(DebugLog.logBuffer.toString().indexOf("res/map.dxobj") >= 0);
        // Its text box centres a block of lines.
        Graphics g = Image.createImage(240, 320).getGraphics();
        FontTextBox box = new FontTextBox(Font.getDefaultFont(), 0xffffff, 0);
        int line = Font.getDefaultFont().getHeight();
        // For a 16-pixel font the expected value is 10 + (100 - 16) / 2 + 16 = 68: the top, plus
        // the centring offset, plus one line.
        assertEquals(10 + (100 - line) / 2 + line, box.drawText(g, "log", 0, 10, 200, 100, Graphics.HCENTER | Graphics.VCENTER));
    }
}
