// Small working replacement for the video site, for runs and tests on this machine (JDK alone). It
// reads serials, seasons, users and watched lists from site.tsv beside it, keeps sign-ins and marks
// in memory, and computes every answer from those. Start it from the project's root:
//   java stubs/server/site/SiteServer.java 8080
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteServer {
    static final Path DIR = Paths.get("stubs/server/site");
    static final String LOCKED = "По просьбе правообладателя, сезон заблокирован для вашей страны.";
    static final String OTHER_PLAYER = "Уважаемые зрители, демонстрация данного сериала осуществляется через плеер правообладателя. Администрация сайта сожалеет, что не может предоставить вам возможность выбора плеера.";

    private final HttpServer server;
    private final List<String[]> rows = new ArrayList<>();
    /** Session cookie value to login. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Login to season id to its mark: the bookmarked episode, or "-1" for want to watch. */
    public final Map<String, Map<String, String>> marks = new ConcurrentHashMap<>();

    public SiteServer(int port) throws IOException {
        for (String line : Files.readAllLines(DIR.resolve("site.tsv"), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\t"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SiteServer site = new SiteServer(Integer.parseInt(args[0]));
        System.out.println("Site on http://127.0.0.1:" + site.port() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private List<String[]> rows(String kind) {
        List<String[]> found = new ArrayList<>();
        for (String[] row : rows) if (row[0].equals(kind)) found.add(row);
        return found;
    }

    private String[] row(String kind, String id) {
        for (String[] row : rows(kind)) if (row[1].equals(id)) return row;
        return null;
    }

    private Map<String, String> marks(String user) {
        return marks.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            String user = sessions.get(cookie(ex));
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            Matcher page = Pattern.compile("/serial-(\\d+)-.*\\.html").matcher(path);
            String[] season = page.matches() ? row("season", page.group(1)) : null;
            if (season != null) {
                reply(ex, 200, "text/html", page(base, season, user));
            } else if (path.equals("/playlist")) {
                String[] s = row("season", p.get("id"));
                if (s == null || !s[4].equals(p.get("secure"))) reply(ex, 403, "application/json", "{}");
                else reply(ex, 200, "application/json", playlist(base, s));
            } else if (path.startsWith("/cover/")) {
                byte[] png = Files.readAllBytes(DIR.resolve("cover.png"));
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(png); }
            } else if (path.equals("/login")) {
                String[] u = row("user", p.get("login"));
                if (u == null || !u[2].equals(p.get("password"))) {
                    reply(ex, 403, "text/plain", "");
                } else {
                    String token = UUID.randomUUID().toString();
                    sessions.put(token, u[1]);
                    ex.getResponseHeaders().add("Set-Cookie", "svid=" + token + "; Path=/");
                    reply(ex, 200, "text/plain", u[1]);
                }
            } else if (path.equals("/mark") && user != null && row("season", p.get("id")) != null) {
                String type = p.get("type");
                if (type.equals("bookmark")) marks(user).put(p.get("id"), p.get("number"));
                else if (type.equals("want")) marks(user).put(p.get("id"), "-1");
                else marks(user).remove(p.get("id"));
                reply(ex, 200, "text/plain", "ok");
            } else if (path.equals("/mark")) {
                reply(ex, 403, "text/plain", "");
            } else if (path.equals("/home")) {
                reply(ex, 200, "application/json", user == null ? "{\"msg\":\"success\",\"auth\":\"false\"}" : home(base, user));
            } else if (path.equals("/search")) {
                String q = p.getOrDefault("q", "").toLowerCase();
                List<String> found = new ArrayList<>();
                for (String[] s : rows("season")) {
                    String[] serial = row("serial", s[2]);
                    if ((serial[3] + "\n" + serial[4]).toLowerCase().contains(q)) found.add(item(base, s, s[5], "серий: " + s[5]));
                }
                reply(ex, 200, "application/json", "[" + String.join(",", found) + "]");
            } else {
                reply(ex, 404, "text/plain", "");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", "");
        }
    }

    private String page(String base, String[] s, String user) {
        String[] serial = row("serial", s[2]);
        StringBuilder seasons = new StringBuilder();
        for (String[] other : rows("season")) {
            if (other[2].equals(s[2])) seasons.append("<a href=\"/serial-").append(other[1]).append('-').append(serial[2])
                    .append(".html\">").append(other[1].equals(s[1]) ? ">>> " : "").append(serial[3]).append(' ').append(other[3]).append(" сезон</a>");
        }
        String mark = user == null ? null : marks(user).get(s[1]);
        return "<html><body><div class=\"pgs-sinfo\" data-id-serial=\"" + serial[1] + "\" data-id-season=\"" + s[1] + "\">"
                + "<h1 class=\"pgs-sinfo-title\">Сериал " + serial[3] + "/" + serial[4] + " онлайн</h1>"
                + "<div class=\"pgs-sinfo-imgwrap\"><img src=\"" + base + "cover/" + s[1] + ".png\"></div>"
                + "<div class=\"pgs-sinfo-info\"><p itemprop=\"description\">" + serial[5] + "</p></div></div>"
                + "<div class=\"pgs-seaslist\">" + seasons + "</div>"
                + (s[7].equals("locked") ? "<div class=\"pgs-player-block\">" + LOCKED + "</div>" : "")
                + (s[7].equals("other") ? "<div class=\"pgs-msg\">" + OTHER_PLAYER + "</div>" : "")
                + "<script>var player = {'secureMark': '" + s[4] + "', 'time': " + System.currentTimeMillis() / 1000 + " };"
                + (mark == null ? "" : " location.hash = '#rewind=" + mark + "_seriya';") + "</script></body></html>";
    }

    /** Files hold the secure mark less its last character, as the site gives them. */
    private String playlist(String base, String[] s) {
        String[] translations = s[8].split(",");
        List<String> entries = new ArrayList<>();
        for (int t = 0; t < translations.length; t++) {
            List<String> episodes = new ArrayList<>();
            for (int e = 1; e <= Integer.parseInt(s[5]); e++) {
                episodes.add(json("comment", e + " серия", "file", base + "video/" + s[4].substring(0, s[4].length() - 1) + "/" + s[1] + "/" + t + "/" + e + ".mp4"));
            }
            String list = "[" + String.join(",", episodes) + "]";
            if (translations.length == 1) return "{\"playlist\":" + list + "}";
            entries.add(json("comment", translations[t]).replace("}", ",\"playlist\":" + list + "}"));
        }
        return "{\"playlist\":[" + String.join(",", entries) + "]}";
    }

    /**
     * Want to watch goes to wantToSee; a bookmark on the last episode to noSeries; any other
     * bookmark to today, yesterday or old by the days since the season's last update.
     */
    private String home(String base, String user) {
        Map<String, List<String>> lists = new LinkedHashMap<>();
        for (String key : new String[]{"noSeries", "today", "yesterday", "old", "wantToSee", "watched"}) lists.put(key, new ArrayList<>());
        for (Map.Entry<String, String> mark : marks(user).entrySet()) {
            String[] s = row("season", mark.getKey());
            if (mark.getValue().equals("-1")) lists.get("wantToSee").add(item(base, s, "-1", "Хочу посмотреть"));
            else lists.get(mark.getValue().equals(s[5]) ? "noSeries" : s[6].equals("0") ? "today" : s[6].equals("1") ? "yesterday" : "old")
                    .add(item(base, s, mark.getValue(), s[5]));
        }
        for (String[] w : rows("watched")) {
            String[] s = row("season", w[2]);
            if (w[1].equals(user)) lists.get("watched").add(item(base, s, s[5], s[5]));
        }
        List<String> data = new ArrayList<>();
        for (Map.Entry<String, List<String>> list : lists.entrySet()) data.add("\"" + list.getKey() + "\":[" + String.join(",", list.getValue()) + "]");
        return "{\"msg\":\"success\",\"auth\":\"true\",\"data\":{" + String.join(",", data) + "}}";
    }

    private String item(String base, String[] s, String series, String message) {
        String[] serial = row("serial", s[2]);
        return json("seasonId", s[1], "seasonUrl", serial[2], "imgUrl", base + "cover/small/" + s[1] + ".png", "name", serial[3],
                "engName", serial[4], "season", s[3], "series", series, "message", message, "countryBan", s[7].equals("locked") ? "1" : "0");
    }

    private static String json(String... keyValues) {
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            fields.add("\"" + keyValues[i] + "\":\"" + keyValues[i + 1].replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        }
        return "{" + String.join(",", fields) + "}";
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return params;
    }

    private static String cookie(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("svid=([^;]+)").matcher(cookies == null ? "" : cookies);
        return m.find() ? m.group(1) : "";
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
