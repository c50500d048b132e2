/*
 * Keeps a growing text log in memory, saves all of it to the "log" record on each log call, and
 * draws it as a scrolling console panel over the area set by setViewport. The panel is drawn only
 * while visible is false. Key flag 2048 toggles that state, and key flag 32768 reloads the saved
 * text into the console.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DebugLog
{
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    public static boolean visible = true;
    public static StringBuffer logBuffer = new StringBuffer(1024);
    public static ScrollLabel console = new ScrollLabel();

    public static void setViewport(int x, int y, int width, int height)
    {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    public static void log(String text)
    {
        logBuffer.append(text);
        logBuffer.append('\n');
        // Every call rewrites the whole log so far, so each write grows with the total length of
        // the log.
        RecordStorage.writeRecord("log", logBuffer.toString().getBytes());
    }

    public static void logException(Exception e)
    {
        e.printStackTrace();
        // getMessage can return null, so toString, which includes the exception's class name, is
        // used instead.
        String message = e.getMessage();
        if (message == null)
            message = e.toString();
        log(message);
    }

    public static void logExceptionWithContext(Exception e, String label)
    {
        e.printStackTrace();
        String message = e.getMessage();
        if (message == null)
            message = e.toString();
        log(new StringBuffer().append(label).append(" : ").append(message).toString());
    }

    public static void render(Graphics graphics, ClippedDrawable clip)
    {
        // The toggle is checked first, so a press takes effect in the same frame.
        if (ControlFlags.isPressed(2048))
            visible = !visible;
        // visible starts out true, so the panel stays hidden until the first toggle.
        if (visible)
            return;
        // Key 32768 reloads the stored log, which replaces whatever is in memory. Every '.' and
        // '/' becomes a space in the copy that goes to the console, which then jumps to the last
        // line.
        if (ControlFlags.isPressed(32768))
        {
            byte[] logData = RecordStorage.readRecord("log");
            // When no record exists, readRecord's null leaves the buffer empty.
            logBuffer.setLength(0);
            if (logData != null)
                logBuffer.append(new String(logData));
            String text = logBuffer.toString();
            // The filtered copy is built apart, so the log kept and stored stays raw.
            StringBuffer shown = new StringBuffer(text.length());
            for (int i = 0; i < text.length(); i++)
            {
                char c = text.charAt(i);
                if (c == '.' || c == '/')
                    c = ' ';
                shown.append(c);
            }
            console.setup(shown.toString(), viewX, viewY, viewWidth, viewHeight, 3, clip, (byte)0);
            console.scrollToEnd();
        }
        // The viewport is clipped and filled with a solid color so the frame behind the console is
        // covered. The console draws whatever it last received through setup.
        graphics.setClip(viewX, viewY, viewWidth, viewHeight);
        graphics.setColor(3346739);
        graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
        console.draw(graphics);
    }
}
