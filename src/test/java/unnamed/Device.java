/*
 * Drives the emulated game for tests. run boots the emulator once and waits for the canvas. It
 * then re-enters through the MIDlet's class loader to set midlet, call hold and invoke the body;
 * every other method relies on that loader's copy of midlet. Bodies advance play only through
 * frames, and the key helpers pair each press and release with a frame so the canvas sees them in
 * order.
 */
package unnamed;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs test bodies inside MicroEmulator's device. The emulator starts the MIDlet once per JVM,
 * headless, with the default instrumenting class loader; a body is a static method that this
 * loader loads again, so it works on the running game's own classes. Bodies step the game by
 * painting frames themselves.
 */
public final class Device {
    /**
     * Read and set only under the class lock in run, so the emulator boots once even if run is
     * called from several threads.
     */
    private static boolean started;

    private static Image screen;

    public static MIDlet midlet;

    public static void run(Class test, String method) throws Throwable {
        synchronized (Device.class) {
            if (!started) {
                started = true;
                Headless.main(new String[] { "--quiet", "--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes",
                        "zewq.LQMIDlet", "--propertiesjad", "lq.jad" });
            }
        }
        MIDlet running = MIDletBridge.getCurrentMIDlet();
        // startApp sets the canvas current on the MIDlet's own thread.
        for (int i = 0; i < 100 && Display.getDisplay(running).getCurrent() == null; i++) Thread.sleep(50);
        ClassLoader loader = running.getClass().getClassLoader();
        try {
            // The loader has its own copy of MIDletBridge, so the body gets the MIDlet from here.
            Class device = loader.loadClass(Device.class.getName());
            // Static fields belong to each loaded copy of a class, so midlet is set on the
            // loader's Device; this class's own midlet is never set.
            device.getField("midlet").set(null, running);
            device.getMethod("hold").invoke(null);
            loader.loadClass(test.getName()).getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            // Unwrapping lets a body's AssertionError reach JUnit as itself rather than inside the
            // reflection wrapper.
            throw e.getCause();
        }
    }

    // Stops the game loop's own repaints, so only the body paints frames; the canvas drops keys
    // on its first three frames.
    public static void hold() throws InterruptedException {
        canvas().paused = true;
        Thread.sleep(100);
        frames(3);
    }

    public static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    public static void frames(int count) {
        // Made once and reused, so every frame paints onto the same 240×320 image.
        if (screen == null) screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        for (int i = 0; i < count; i++) canvas().paint(g);
    }

    // Starts stage `stage` as the level select does and paints until it is loaded.
    public static GameWorld load(int stage) throws InterruptedException {
        canvas().setLevel(stage);
        canvas().assets.setState(AssetLoader.LOAD);
        return settle();
    }

    // Paints until a stage being loaded is ready.
    public static GameWorld settle() throws InterruptedException {
        // At most 200 frames 20 ms apart; level is returned even if the loader is still in LOAD.
        for (int i = 0; i < 200 && canvas().assets.state == AssetLoader.LOAD; i++) {
            frames(1);
            Thread.sleep(20);
        }
        return canvas().level;
    }

    // Holds a key down for a number of frames.
    public static void hold(int keyCode, int count) {
        canvas().keyPressed(keyCode);
        frames(count);
        canvas().keyReleased(keyCode);
        frames(1);
    }


    // One press and release of a key code, a frame each, as a player's thumb gives them.
    public static void press(int keyCode) {
        canvas().keyPressed(keyCode);
        frames(1);
        canvas().keyReleased(keyCode);
        frames(1);
    }
}
