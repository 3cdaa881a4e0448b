// Stand-in for the game's score server (the one orig.ScoreClient, orig.RequestQueue and
// orig.Network talk to), which is not rebuilt. A small HTTP server on 127.0.0.1 only: it keeps
// names, best scores and ratings in memory and lists the recommended games from a text file, one
// name a line. It serves one device: the name last registered or logged in is the player.
package stubs.scoreserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer implements HttpHandler {
    private final HttpServer server;
    private final File gamesFile;
    // name -> second field given at registration (null when none was given)
    private final Map<String, String> users = new HashMap<String, String>();
    // name -> best score, in the order first scored; and the details sent with that score
    private final Map<String, Integer> best = new LinkedHashMap<String, Integer>();
    private final Map<String, String> details = new HashMap<String, String>();
    // name ("" before any registration) -> last rating, 1 to 10
    private final Map<String, Integer> ratings = new HashMap<String, Integer>();
    private String player;

    /** Port 0 takes any free port; see getPort. */
    public ScoreServer(int port, File gamesFile) throws IOException {
        this.gamesFile = gamesFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port (0 = any free port), then optionally the games file. */
    public static void main(String[] args) throws IOException {
        File games = new File(args.length > 1 ? args[1] : "stubs/scoreserver/games.txt");
        ScoreServer s = new ScoreServer(Integer.parseInt(args[0]), games);
        System.out.println("Score server stand-in on http://127.0.0.1:" + s.getPort() + "/");
    }

    /**
     * Any path. A POST body is what Network.openOutput writes (int version, UTF language) and then
     * a UTF command with its arguments; the reply is the status int and what ScoreClient reads
     * after it. A short body or an unknown command gets 400, which the game takes as a failure.
     * Other methods get a plain-text page with the top ten and the recommended games (for the
     * lobby and catalog links).
     */
    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int code = 200;
        try {
            DataOutputStream out = new DataOutputStream(reply);
            if ("POST".equals(exchange.getRequestMethod())) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(readAll(exchange.getRequestBody())));
                in.readInt();
                in.readUTF();
                answer(in.readUTF(), in, out);
            } else {
                page(out);
            }
        } catch (IOException e) {
            code = 400;
            reply.reset();
        }
        byte[] body = reply.toByteArray();
        // No kept-alive connections: once the server is stopped, a request fails as on a phone.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private synchronized void answer(String command, DataInputStream in, DataOutputStream out) throws IOException {
        if (command.equals("addHighScore")) {
            // int score, UTF name ("" = the player), UTF details -> int rank (or -1), UTF message
            int score = in.readInt();
            String name = in.readUTF();
            String detail = in.readUTF();
            if (name.length() == 0) {
                name = player;
            }
            if (name == null) {
                out.writeInt(-1);
                out.writeUTF("No name is registered");
                return;
            }
            Integer old = best.get(name);
            if (old == null || score > old.intValue()) {
                best.put(name, Integer.valueOf(score));
                details.put(name, detail);
            }
            int rank = rankOf(name);
            out.writeInt(rank);
            out.writeUTF(name + ": " + score + ", best " + best.get(name) + ", rank " + rank + " of " + best.size());
        } else if (command.equals("getHighScore")) {
            // int game, int rows, UTF target -> int rows sent, then the table ResourceTable reads:
            // UTF target, int game, int player's rank (0 = none), int players, int rows,
            // rows x (int place, UTF name, int score, UTF details)
            int game = in.readInt();
            int rows = in.readInt();
            String target = in.readUTF();
            List<String> order = ranking();
            int n = Math.max(0, Math.min(rows, order.size()));
            out.writeInt(n);
            out.writeUTF(target);
            out.writeInt(game);
            out.writeInt(player == null ? 0 : rankOf(player));
            out.writeInt(order.size());
            out.writeInt(n);
            for (int i = 0; i < n; i++) {
                String name = order.get(i);
                out.writeInt(i + 1);
                out.writeUTF(name);
                out.writeInt(best.get(name).intValue());
                out.writeUTF(details.get(name));
            }
        } else if (command.equals("LookupUserProp")) {
            // UTF property -> int 1 and the value, or -40 and "" when the player has none
            String property = in.readUTF();
            if (player != null && property.equals("nickname")) {
                out.writeInt(1);
                out.writeUTF(player);
            } else {
                out.writeInt(-40);
                out.writeUTF("");
            }
        } else if (command.equals("REGISTERUSER")) {
            // UTF name, [UTF second field] -> int 1 new / 2 logged in / -41 refused, UTF message
            String name = in.readUTF();
            String secret = in.available() > 0 ? in.readUTF() : null;
            if (!users.containsKey(name)) {
                users.put(name, secret);
                player = name;
                out.writeInt(1);
                out.writeUTF("Registered as " + name);
            } else if (secret == null ? users.get(name) == null : secret.equals(users.get(name))) {
                player = name;
                out.writeInt(2);
                out.writeUTF("Logged in as " + name);
            } else {
                out.writeInt(-41);
                out.writeUTF("The name " + name + " is taken");
            }
        } else if (command.equals("RATEGAME")) {
            // int rating, [UTF comment, not kept] -> int ratings held, or 0 outside 1 to 10
            int rating = in.readInt();
            if (rating < 1 || rating > 10) {
                out.writeInt(0);
                return;
            }
            ratings.put(player == null ? "" : player, Integer.valueOf(rating));
            out.writeInt(ratings.size());
        } else if (command.equals("M7RecommendGame")) {
            // nothing -> int 1, int n, n x UTF name; or int 0 when the games file can't be read
            List<String> games = games();
            if (games == null) {
                out.writeInt(0);
                return;
            }
            out.writeInt(1);
            out.writeInt(games.size());
            for (String game : games) {
                out.writeUTF(game);
            }
        } else {
            throw new IOException(command);
        }
    }

    private synchronized void page(DataOutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder("Top ten\n");
        List<String> order = ranking();
        for (int i = 0; i < order.size() && i < 10; i++) {
            sb.append(i + 1).append(". ").append(order.get(i)).append(' ').append(best.get(order.get(i))).append('\n');
        }
        sb.append("\nRecommended games\n");
        List<String> games = games();
        for (int i = 0; games != null && i < games.size(); i++) {
            sb.append(games.get(i)).append('\n');
        }
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Names by best score, highest first; equal scores keep the order first scored. */
    private List<String> ranking() {
        List<String> order = new ArrayList<String>(best.keySet());
        Collections.sort(order, new Comparator<String>() {
            public int compare(String a, String b) {
                return best.get(b).compareTo(best.get(a));
            }
        });
        return order;
    }

    /** 1 + the number of names with a higher best score; 0 for a name with no score. */
    private int rankOf(String name) {
        Integer score = best.get(name);
        if (score == null) {
            return 0;
        }
        int rank = 1;
        for (Integer other : best.values()) {
            if (other.intValue() > score.intValue()) {
                rank++;
            }
        }
        return rank;
    }

    private List<String> games() {
        try {
            List<String> games = new ArrayList<String>();
            for (String line : Files.readAllLines(gamesFile.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().length() != 0) {
                    games.add(line.trim());
                }
            }
            return games;
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
