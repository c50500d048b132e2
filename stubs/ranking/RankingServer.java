// Stand-in for the online ranking server, which is outside this program. It keeps the submitted
// scores per stage in memory and answers in the format HttpRequestTask parses:
//   submit  ?&p1=stage&p2=score&p3=time&s=game&tl=limit  ->  "seconds#message#score#rank#count#"
//   ranking ?&t=1 (stage p1 if given, else the last one submitted)
//           ->  "\n" then five rows "rank#stage#score#time#", best score first, "-" rows padding.
// Start it on loopback: java -cp target/classes ranking.RankingServer [port]   (default 8765)
package ranking;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class RankingServer implements HttpHandler {
    // Per stage, the entries {score, time} in the order they came.
    private final Map<Integer, List<long[]>> scores = new HashMap<Integer, List<long[]>>();

    private int lastStage;

    private HttpServer server;

    public static void main(String[] args) throws IOException {
        new RankingServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }

    public final void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public final void stop() {
        server.stop(0);
    }

    public final synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String body;
        if (query.containsKey("p2")) {
            lastStage = Integer.parseInt(query.get("p1"));
            long score = Long.parseLong(query.get("p2"));
            List<long[]> stage = stage(lastStage);
            stage.add(new long[] { score, Long.parseLong(query.get("p3")) });
            body = "0#ok#" + score + "#" + rankOf(stage, score) + "#" + stage.size() + "#";
        } else {
            int level = query.containsKey("p1") ? Integer.parseInt(query.get("p1")) : lastStage;
            List<long[]> best = new ArrayList<long[]>(stage(level));
            Collections.sort(best, new Comparator<long[]>() {
                public int compare(long[] a, long[] b) {
                    return Long.compare(b[0], a[0]);
                }
            });
            StringBuilder rows = new StringBuilder("\n");
            for (int i = 0; i < 5; i++) {
                if (i < best.size()) rows.append(i + 1).append('#').append(level).append('#').append(best.get(i)[0]).append('#').append(best.get(i)[1]).append('#');
                else rows.append("-#-#-#-#");
            }
            body = rows.toString();
        }
        byte[] bytes = body.getBytes("US-ASCII");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private List<long[]> stage(int level) {
        List<long[]> stage = scores.get(level);
        if (stage == null) scores.put(level, stage = new ArrayList<long[]>());
        return stage;
    }

    private static int rankOf(List<long[]> stage, long score) {
        int rank = 1;
        for (long[] entry : stage) if (entry[0] > score) rank++;
        return rank;
    }
}
