/*
 * Three static values with no behaviour of their own.
 */
package unnamed;

// What is saved with the scores besides the stages.
public final class SaveData {
    public static int progress;

    public static int lastChoice;

    public static String playerName;
}
