/*
 * Entry point: the constructor records the instance for the static vibrate, startApp creates,
 * shows and starts the canvas once, and GetAppInfo copies descriptor properties into static fields
 * of the game.
 */
package zewq;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.Renderer3D;

public final class LQMIDlet extends MIDlet {
    private static LQMIDlet instance;

    // The ranking server's address, from the LQ-Ranking-URL property.
    public static String rankingUrl;

    private GameCanvas canvas;

    public LQMIDlet() {
        // vibrate reads this instance, so it works only once the MIDlet has been constructed.
        instance = this;
    }

    /**
     * Reads the properties of the JAD or manifest that the program needs: its version, the
     * ranking address and the two debug displays.
     */
    public final void GetAppInfo() {
        Renderer3D.version = getAppProperty("MIDlet-Version");
        rankingUrl = getAppProperty("LQ-Ranking-URL");
        // Only the exact value true turns a debug display on; a missing property leaves it off.
        GameCanvas.showDebugInfo = "true".equals(getAppProperty("LQ-Debug-Info"));
        GameCanvas.showLog = "true".equals(getAppProperty("LQ-Debug-Log"));
    }

    protected final void startApp() {
        // startApp runs again after a pause, and the null check keeps the canvas from being
        // rebuilt then.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        // Whatever the argument, this only reports the MIDlet as destroyed; nothing is saved here.
        notifyDestroyed();
    }

    public static void vibrate(int duration) {
        Display.getDisplay(instance).vibrate(duration);
    }
}
