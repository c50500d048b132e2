/*
 * Two static counters with no other logic; AssetLoader zeroes loadSteps before a load.
 */
package unnamed;

// The global frame counter, and the count of loading steps shown by the loading bar.
public final class Clock {
    public static int frame;

    public static int loadSteps;

    public static void tick() {
        loadSteps++;
    }
}
