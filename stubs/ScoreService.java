/*
 * Stand-in for the game's online score service (scoreservice.php), which can't be had here.
 * A small HTTP server on 127.0.0.1 that keeps the submitted scores in memory. Start it with
 * "java -cp target/classes ScoreService PORT" and point the game at it with the HTTP proxy
 * properties -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ScoreService implements HttpHandler {

    // each entry: id, name, code, game, points
    private Vector entries = new Vector();
    private int lastId = 0;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/scoreservice.php", new ScoreService());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        // the request line may carry the whole address when it came through a proxy
        String query = exchange.getRequestURI().getRawQuery();
        String reply;
        if (query == null || !query.startsWith("a=0x")) {
            reply = "ss:ER no request";
        } else {
            reply = answer(decode(query.substring(4)));
        }

        byte[] body = reply.getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // hex back to characters, then the XOR chain undone
    static String decode(String hex) {
        char[] chars = new char[hex.length() / 2];
        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }

        for (int i = 0; i < chars.length; ++i) {
            chars[i] ^= i == 0 ? (char) chars.length : chars[i - 1];
        }

        return new String(chars);
    }

    private synchronized String answer(String request) {
        String[] fields = request.split(",", -1);
        if (fields[0].equals("add") && fields.length == 5) {
            int points;
            try {
                points = Integer.parseInt(fields[4]);
            } catch (NumberFormatException e) {
                return "ss:ER points are not a number";
            }

            for (int i = 0; i < entries.size(); ++i) {
                String[] entry = (String[]) entries.elementAt(i);
                if (entry[3].equals(fields[3]) && entry[1].equals(fields[1])
                        && !entry[2].equals(fields[2])) {
                    return "ss:ER this name is held under another code";
                }
            }

            ++lastId;
            entries.addElement(new String[] { String.valueOf(lastId), fields[1], fields[2],
                    fields[3], String.valueOf(points) });
            return "ss:OK" + lastId;
        }

        if (fields[0].equals("top") && fields.length == 2) {
            // the game's entries, most points first
            Vector top = new Vector();
            for (int i = 0; i < entries.size(); ++i) {
                String[] entry = (String[]) entries.elementAt(i);
                if (entry[3].equals(fields[1])) {
                    int at = 0;
                    while (at < top.size() && Integer.parseInt(((String[]) top.elementAt(at))[4])
                            >= Integer.parseInt(entry[4])) {
                        ++at;
                    }

                    top.insertElementAt(entry, at);
                }
            }

            StringBuffer reply = new StringBuffer("ss:OK");
            for (int i = 0; i < top.size() && i < 9; ++i) {
                String[] entry = (String[]) top.elementAt(i);
                reply.append('\n').append(entry[0]).append(',').append(i + 1).append(',')
                        .append(entry[1]).append(',').append(entry[4]);
            }

            return reply.toString();
        }

        return "ss:ER unknown request";
    }
}
