package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the game's server, which is not rebuilt here: a small HTTP server on a free loopback port that
 * answers the app's requests from what it is sent. The app keeps its URLs; the JVM settings http.proxyHost and
 * http.proxyPort send them here (see proxyThroughThis). It serves the news entries it was given
 * (getinfo.php), decodes the ranking score token, keeps each player's best per course, gives a new player an
 * id, ranks the players and keeps their comments (rankingreg.php). Replies are Shift_JIS text split by '|'.
 */
public final class GameServer {
    private final HttpServer server;
    private final List<String[]> news = new ArrayList<String[]>();
    private int latestNewsDate;
    private final Map<String, Course> courses = new HashMap<String, Course>();
    private int nextPlayerId = 1;

    /** One ranking: each player's best, their comments, and the latest scores sent, in order. */
    private static final class Course {
        final Map<Integer, Integer> best = new HashMap<Integer, Integer>();
        final Map<Integer, String> comments = new HashMap<Integer, String>();
        final List<Integer> latest = new ArrayList<Integer>();
    }

    public GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> answer(exchange));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Points the app's HTTP requests at this server. */
    public void proxyThroughThis() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addNews(String text, String url) {
        news.add(new String[] {text, url});
    }

    public synchronized void setLatestNewsDate(int yyyymm) {
        latestNewsDate = yyyymm;
    }

    /** Registers another player's score, as their own app would; returns the id given. */
    public synchronized int addPlayer(String app, int score) {
        return register(course(app), 0, score);
    }

    public synchronized Integer best(String app, int playerId) {
        return course(app).best.get(playerId);
    }

    public synchronized String comment(String app, int playerId) {
        return course(app).comments.get(playerId);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String reply;
        synchronized (this) {
            if (path.endsWith("/common/getinfo.php")) {
                reply = newsReply();
            } else if (path.endsWith("/rankingreg.php")) {
                reply = rankingReply(query);
            } else {
                reply = "NG";
            }
        }
        byte[] body = reply.getBytes("Shift_JIS");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String newsReply() {
        StringBuilder reply = new StringBuilder("OK|").append(latestNewsDate);
        for (int i = 0; i < 10; i++) {
            String[] entry = i < news.size() ? news.get(i) : new String[] {"", ""};
            reply.append('|').append(entry[0]).append('|').append(entry[1]);
        }
        return reply.toString();
    }

    private String rankingReply(Map<String, String> query) {
        Integer score = decodeScore(query.get("score"));
        String app = query.get("app");
        if (score == null || app == null) {
            return "NG";
        }
        Course course = course(app);
        int id = parseId(query.get("id"));
        if (query.containsKey("comment") && course.best.containsKey(id)) {
            course.comments.put(id, query.get("comment"));
        } else if (!"on".equals(query.get("getonly"))) {
            id = register(course, id, score);
        }
        List<Integer> scores = new ArrayList<Integer>(course.best.values());
        scores.sort((a, b) -> b - a);
        Integer mine = course.best.get(id);
        int rank = 0;
        int recentRank = 0;
        boolean shared = false;
        if (mine != null && !"on".equals(query.get("getonly"))) {
            rank = 1 + count(scores, mine);
            shared = scores.indexOf(mine) != scores.lastIndexOf(mine);
            recentRank = 1 + count(course.latest, mine);
        }
        return "OK|" + rank + "|" + (shared ? 1 : 0) + "|" + scores.size() + "|" + top(scores, 0) + "|"
                + top(scores, 1) + "|" + top(scores, 2) + "|" + id + "|" + recentRank;
    }

    private int register(Course course, int id, int score) {
        if (id <= 0 || !course.best.containsKey(id)) {
            id = nextPlayerId++;
        }
        Integer best = course.best.get(id);
        course.best.put(id, best == null ? score : Math.max(best, score));
        course.latest.add(score);
        if (course.latest.size() > 100) {
            course.latest.remove(0);
        }
        return id;
    }

    /** The score in "<sum%10>DY<head><factor><(score*2+offset)*factor><offset, 2 digits><tail>XU<sum/10>". */
    static Integer decodeScore(String token) {
        if (token == null || token.indexOf("DY") != 1 || token.indexOf("XU") < 0) {
            return null;
        }
        String digits = token.substring(3, token.indexOf("XU"));
        if (digits.length() < 6 || !digits.matches("[0-9]+")) {
            return null;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            sum += digits.charAt(i) - '0';
        }
        if (!token.equals(sum % 10 + "DY" + digits + "XU" + sum / 10)) {
            return null;
        }
        int factor = digits.charAt(1) - '0';
        long product = Long.parseLong(digits.substring(2, digits.length() - 3));
        int offset = Integer.parseInt(digits.substring(digits.length() - 3, digits.length() - 1));
        if (factor == 0 || product % factor != 0 || (product / factor - offset) % 2 != 0) {
            return null;
        }
        return (int) ((product / factor - offset) / 2);
    }

    private Course course(String app) {
        Course course = courses.get(app);
        if (course == null) {
            course = new Course();
            courses.put(app, course);
        }
        return course;
    }

    private static int count(List<Integer> scores, int above) {
        int count = 0;
        for (int score : scores) {
            if (score > above) {
                count++;
            }
        }
        return count;
    }

    private static int top(List<Integer> scores, int index) {
        return index < scores.size() ? scores.get(index) : 0;
    }

    private static int parseId(String id) {
        try {
            return Integer.parseInt(id);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Map<String, String> parse(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }
}
