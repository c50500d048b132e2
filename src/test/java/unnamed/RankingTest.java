/*
 * Checks score submission against a local RankingServer on port 18765. HttpRequestTask.run is
 * called directly on the body's thread, and its postProcess table holds the ranking read back, one
 * row per rank with the score in column 2. noServer runs without the server, so its connection
 * finds nothing listening and must end in status 21 rather than the 26 of a good round trip.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ranking.RankingServer;

public class RankingTest {
    private static final String URL = "//localhost:18765/rank?";

    @Test
    public void submitsScoresAndReadsTheTopFive() throws Throwable {
        // The server runs on the host's side: the MIDlet's class loader cannot load the JDK's HTTP server.
        RankingServer server = new RankingServer();
        server.start(18765);
        try {
            Device.run(RankingTest.class, "submitAndRank");
        } finally {
            server.stop();
        }
    }

    @Test
    public void reportsAFailedSubmitWithNoServer() throws Throwable {
        Device.run(RankingTest.class, "noServer");
    }

    private static HttpRequestTask submit(GameSession session, boolean reverse, int score) {
        HttpRequestTask task = new HttpRequestTask(Device.canvas(), session, reverse, URL);
        task.setParams(score, 4000L);
        // run executes synchronously here, so status and postProcess can be read as soon as submit
        // returns.
        task.run();
        return task;
    }

    public static void submitAndRank() {
        GameSession session = new GameSession();
        session.level = 4;
        submit(session, false, 700);
        HttpRequestTask second = submit(session, false, 900);
        assertEquals(26, second.status);
        assertEquals(900, HttpRequestTask.puntuacion);
        assertEquals("900", second.postProcess[0][2]);
        assertEquals("700", second.postProcess[1][2]);
        // Only two scores were sent for level 4, so the third rank shows a dash.
        assertEquals("-", second.postProcess[2][2]);
        // A mirrored score goes out as 10000 - 2500 and comes back as 2500.
        session.level = 5;
        HttpRequestTask mirrored = submit(session, true, 2500);
        assertEquals(2500, HttpRequestTask.puntuacion);
        assertEquals("7500", mirrored.postProcess[0][2]);
    }

    public static void noServer() {
        assertEquals(21, submit(new GameSession(), false, 700).status);
    }
}
