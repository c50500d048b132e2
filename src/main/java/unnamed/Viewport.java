/*
 * Global view state with no logic beyond set, which writes all four bounds in one call.
 */
package unnamed;

// The 3D view rectangle on the screen.
public final class Viewport {
    public static int x;

    public static int y;

    public static int width;

    public static int height;

    public static boolean depthBuffer = true;

    // Outside 0..2: portrait, unrotated.
    public static int rotation = -1;

    public static void set(final int x, final int y, final int width, final int height) {
        Viewport.x = x;
        Viewport.y = y;
        Viewport.width = width;
        Viewport.height = height;
    }
}
