/*
 * Talks to a ranking server over HTTP and reports progress through the status byte, which callers
 * poll; isPending is true only for 10, the starting value, and 100. startFetch sets 0 or 27 and
 * starts a thread, while setParams stores the score and sets 22 but starts nothing, so a later
 * startFetch replaces the 22. Ranking fetches end in 1 or 2, preloads in 25 or 26, and a
 * submission ends in 21 or continues into a preload. Results go to postProcess and the static
 * sMsg, seconds and puntuacion, shared by every instance.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runnable whose work depends on status when run starts: 0 fetches the ranking, 27 fetches it as
 * a preload, 22 submits the score and then fetches the ranking, and any other value makes run
 * return at once.
 */
public final class HttpRequestTask implements Runnable {

    public static String sMsg = null;
    public static int seconds = -1;
    public static int puntuacion = 0;
    public String responseUTF = null;
    public byte status = 10;
    /**
     * Read cursor for nextToken; reset to 0 before each parse.
     */
    public int posicionTabla = 0;
    /**
     * Ranking table from parseRes: five rows, columns 0 to 3 filled.
     */
    public String[][] postProcess = null;
    public String urlText;
    public boolean reverse; //si es true el progreso se resta a 10000 (altura)
    public int progreso = 0;
    public long tiempo = 0L;
    public GameSession game;

    public HttpRequestTask(GameCanvas reporter, GameSession session, boolean reverse, String url) {
        this.reverse = reverse;
        this.urlText = url.toString();
        game = session;
    }

    //guarda los params que se agregan a la url
    public final void setParams(int progress, long time) {
        this.progreso = progress;
        this.tiempo = time;
        status = 22;
    }

    //ejecuta execute u obtiene datos del ranking
    public final void startFetch(boolean preload) {
        status = preload ? (byte) 27 : (byte) 0;//preload->obtiene los datos del ranking
        new Thread(this).start();
    }

    //descarga el ranking desde urlText; preload solo elige los codigos de estado
    private void preload(boolean preload) {
        InputStream in = null;
        HttpConnection http = null;
        String url;
        String timeParam = "&t=1";
        // Every ranking request ends with &t=1, and urlText without the http: scheme gets it in
        // front.
        url = urlText + timeParam;
        if (!url.startsWith("http:")) {
            url = "http:" + urlText + timeParam;
        }
        try {
            XConnection smsConnection = new XConnection();
            Connection connection;
            if (url.startsWith("sms")) {
                connection = smsConnection;
            } else {
                connection = Connector.open(url);
            }
            http = (HttpConnection) connection;
            http.setRequestProperty("User-Agent", "YOUR_USER_AGENT_KEY");
            in = http.openDataInputStream();
            if (http.getResponseCode() == HttpConnection.HTTP_OK) {
                // Reads at most Content-Length bytes, or 255 when the length is unknown (-1),
                // stopping at end of stream; each byte becomes one char, with no charset decoding.
                int len = (int) http.getLength();
                if (len == -1) {
                    len = 255;
                }
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < len; i++) {
                    int ch = in.read();
                    if (ch == -1) {
                        break;
                    }
                    buffer.append((char) ch);
                }
                String body = buffer.toString();
                // A body of exactly newline, 0, newline means no data; otherwise its first
                // character is dropped and the rest is parsed, and a body with too few '#' ends in
                // the catch below with the failure code.
                if (body.compareTo("\n0\n") == 0) {
                    this.status = preload ? (byte) 25 : (byte) 1;
                } else {
                    body = body.substring(1);
                    parseRes(body);
                    this.status = preload ? (byte) 26 : (byte) 2;
                }
            } else {
                this.status = preload ? (byte) 25 : (byte) 1;
            }
        } catch (IOException e) {
            this.status = preload ? (byte) 25 : (byte) 1;
            e.printStackTrace();
        } catch (Exception e) {
            this.status = preload ? (byte) 25 : (byte) 1;
        } finally {
            // Stream and connection are closed in separate tries, so a failure closing one still
            // closes the other.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ioe) {
                DebugLog.log("cant close stream");
            }
            try {
                if (http != null) {
                    http.close();
                }
            } catch (IOException ioe) {
                DebugLog.log("cant close httpcon");
            }
        }

    }

    /**
     * Reads 20 consecutive tokens, four per row, from the body's start.
     */
    private void parseRes(String body) {
        posicionTabla = 0;
        postProcess = new String[5][5];
        for (int i = 0; i < 5; i++) {
            postProcess[i][0] = nextToken(body);
            postProcess[i][1] = nextToken(body);
            postProcess[i][2] = nextToken(body);
            postProcess[i][3] = nextToken(body);
        }
    }

    /**
     * Returns the text from posicionTabla up to the next '#' and moves past it, e.g. "12#Ana#"
     * gives "12", then "Ana". Null or exactly "fin" gives "0" without moving; with no '#' left,
     * charAt throws StringIndexOutOfBoundsException, which the callers' catch blocks turn into a
     * failure status.
     */
    private String nextToken(String text) {
        if (text == null) {
            return "0";
        }
        if (text.compareTo("fin") == 0) {
            return "0";
        }
        String token = "";
        final int SEPARATOR = '#';
        while (text.charAt(posicionTabla) != SEPARATOR) {
            token = token + text.charAt(posicionTabla);
            posicionTabla++;
        }
        posicionTabla++;
        return token;
    }

    //si status es 10 o 100 hay algo pendiente
    public final boolean isPending() {
        if (status == 10
                || status == 100) {
            return true;
        }
        return false;
    }

    /**
     * status is read once at entry; the submission sends level, progress, time, game id and time
     * limit as query parameters.
     */
    public final void run() {
        if (status == 0) {
            preload(false);
            return;
        }
        if (status == 27) {
            preload(true);
            return;
        }

        if (status != 22) {
            return;
        }
        StringBuffer urlBuffer = new StringBuffer(100);

        final String PREF = "http:";
        if (!urlText.startsWith(PREF)) {
            urlBuffer.append(PREF);
        }
        urlBuffer.append(urlText);
        urlBuffer.append("&p1=");
        urlBuffer.append(game.level);
        urlBuffer.append("&p2=");
        // E.g. with reverse set, progreso 2500 is sent as 7500; the received score is turned back
        // the same way below.
        urlBuffer.append(reverse ? 10000 - progreso : progreso);
        urlBuffer.append("&p3=");
        urlBuffer.append(tiempo);
        urlBuffer.append("&s=");
        urlBuffer.append("YOUR_GAME_ID");
        urlBuffer.append("&tl=");
        urlBuffer.append(game.timeLimit);
        String url = urlBuffer.toString();
        InputStream in = null;
        HttpConnection http = null;
        try {
            XConnection smsConnection = new XConnection();
            Connection connection;
            if (url.startsWith("sms")) {
                connection = smsConnection;
            } else {
                connection = Connector.open(url);
            }
            http = (HttpConnection) connection;
            http.setRequestProperty("User-Agent", "YOUR_USER_AGENT_KEY");
            in = http.openDataInputStream();
            if (http.getResponseCode() == HttpConnection.HTTP_OK) {
                int len = (int) http.getLength();
                if (len == -1) {
                    len = 255;
                }
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < len; i++) {
                    int ch = in.read();
                    if (ch == -1) {
                        break;
                    }
                    buffer.append((char) ch);
                }
                responseUTF = buffer.toString();
                if (responseUTF.compareTo("\n0\n") == 0) {
                    this.status = 21;
                } else {
                    posicionTabla = 0;
                    // Reset first so seconds stays -1 if the parse throws.
                    seconds = -1;
                    // Tokens in order: seconds (stored plus one), message, score, then two
                    // integers; any that fails to parse ends in the catch with 21.
                    seconds = Integer.parseInt(nextToken(responseUTF).trim()) + 1;
                    sMsg = nextToken(responseUTF);
                    puntuacion = Integer.parseInt(nextToken(responseUTF).trim());
                    if (reverse) {
                        puntuacion = 10000 - puntuacion;
                    }
                    int x = Integer.parseInt(nextToken(responseUTF).trim());
                    int y = Integer.parseInt(nextToken(responseUTF).trim());
                    // Fetches the ranking on this same thread, so status ends as 25 or 26, not
                    // 22.
                    preload(true);
                }
            } else {
                this.status = 21;
            }
        } catch (IOException e) {
            // Only failures of the submission itself reach here; preload catches its own and sets
            // 25 or 26.
            this.status = 21;
        } catch (Exception e) {
            this.status = 21;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ioe) {
                DebugLog.log("cant close stream");
            }
            try {
                if (http != null) {
                    http.close();
                }
            } catch (IOException ioe) {
                DebugLog.log("cant close httpcon");
            }
        }

    }
}
