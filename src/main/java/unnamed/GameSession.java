/*
 * A plain holder that AssetLoader fills before each ranking request and hands to HttpRequestTask.
 */
package unnamed;

// The ranking session: the stage reported, its time limit and the player's name.
public final class GameSession {
    public int level;

    public int timeLimit;

    public String playerName = "";
}
