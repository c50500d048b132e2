/*
 * An identity mapping of thirteen stage indices.
 */
package unnamed;

// The stage order over GameCanvas.mapPaths.
public final class LevelData {
    public static int[] order = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
}
