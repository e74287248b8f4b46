/*
 * Stand-in for the browser's gateway server (not the real one): a small HTTP
 * server that acts as the phone's proxy for pages on 127.0.0.1/localhost,
 * answers a few known hosts with plain stand-in pages, and runs the browser's
 * commands (login, favorites, disk, ...) from its own in-memory state.
 *
 * Start: java stubs/GatewayStub.java <port> [name:password ...]
 * Tests: HttpServer s = GatewayStub.start(0, new String[] {"demo:demo"}); ... s.stop(0);
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.security.SecureRandom;
import java.util.*;

public class GatewayStub implements HttpHandler {

    /** What one user keeps on the stand-in. */
    static class UserData {
        List<String[]> favorites = new ArrayList<String[]>(); // {name, url, folder}
        String favoritesUploaded = "never";
        List<String[]> saved = new ArrayList<String[]>();     // {kind, url}
        List<String> downloads = new ArrayList<String>();
    }

    static class Session {
        final String user;
        final String since = new Date().toString();
        Session(String user) { this.user = user; }
    }

    private final Map<String, String> users = new LinkedHashMap<String, String>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, UserData> data = new HashMap<String, UserData>();
    private final SecureRandom random = new SecureRandom();

    GatewayStub(String[] userPairs) {
        for (String pair : userPairs) {
            int colon = pair.indexOf(':');
            if (colon > 0) users.put(pair.substring(0, colon), pair.substring(colon + 1));
        }
    }

    public static HttpServer start(int port, String[] users) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new GatewayStub(users));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/GatewayStub.java <port> [name:password ...]");
            System.exit(2);
        }
        String[] userPairs = new String[args.length - 1];
        System.arraycopy(args, 1, userPairs, 0, userPairs.length);
        HttpServer server = start(Integer.parseInt(args[0]), userPairs);
        System.out.println("gateway stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String onlineHost = ex.getRequestHeaders().getFirst("X-Online-Host");
            if (onlineHost != null && onlineHost.trim().length() > 0) {
                proxy(ex, onlineHost.trim(), body);
            } else {
                command(ex, body);
            }
        } finally {
            ex.close();
        }
    }

    // ---- page requests -------------------------------------------------

    private void proxy(HttpExchange ex, String hostPort, byte[] body) throws IOException {
        String host = hostPort.toLowerCase();
        int colon = host.indexOf(':');
        if (colon >= 0) host = host.substring(0, colon);
        String path = ex.getRequestURI().getRawPath();
        if (path == null || path.length() == 0) path = "/";
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> q = parseForm(query);

        if (host.equals("127.0.0.1") || host.equals("localhost")) {
            fetch(ex, "http://" + hostPort + path + (query != null ? "?" + query : ""), body);
        } else if (host.equals("portal.example")) {
            if (path.startsWith("/adp/")) {
                StringBuilder b = new StringBuilder("This is the stand-in for the advertisement service.<br>");
                b.append("Asked for ").append(esc(path)).append(" with:<br>");
                if (q.isEmpty()) b.append("no parameters<br>");
                for (Map.Entry<String, String> e : q.entrySet()) {
                    b.append(esc(e.getKey())).append(" = ").append(esc(e.getValue())).append("<br>");
                }
                send(ex, 200, page("Music", b.toString()), null);
            } else {
                send(ex, 200, page("FAQ", "<b>Using the browser</b>"
                        + "<p>The Menu key opens the menu.</p>"
                        + "<p>Open &gt; Enter Address goes to a web address.</p>"
                        + "<p>Navigation &gt; Return goes back to the page before.</p>"
                        + "<p>Tools &gt; Find... searches for text on the page.</p>"), null);
            }
        } else if (host.equals("www.google.com") || host.equals("google.com")) {
            String b = "Search services are not rebuilt in this gateway stand-in.";
            if (q.containsKey("q")) b += "<br>You searched for: " + esc(q.get("q"));
            send(ex, 200, page("Search", b), null);
        } else {
            send(ex, 200, page("Not reachable",
                    esc(host) + " can not be reached from this gateway stand-in."), null);
        }
    }

    private void fetch(HttpExchange ex, String url, byte[] body) throws IOException {
        int code;
        String type;
        List<String> cookies;
        byte[] answer;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(ex.getRequestMethod());
            for (String h : new String[] {"User-Agent", "Cookie", "Referer"}) {
                String v = ex.getRequestHeaders().getFirst(h);
                if (v != null) c.setRequestProperty(h, v);
            }
            boolean hasBody = body.length > 0 && !ex.getRequestMethod().equalsIgnoreCase("GET");
            if (hasBody) {
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                if (ct != null) c.setRequestProperty("Content-Type", ct);
                c.setDoOutput(true);
                OutputStream out = c.getOutputStream();
                out.write(body);
                out.close();
            }
            code = c.getResponseCode();
            type = c.getContentType();
            cookies = new ArrayList<String>();
            for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
                if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) cookies.add(c.getHeaderField(i));
            }
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            answer = in == null ? new byte[0] : readAll(in);
            c.disconnect();
        } catch (IOException e) {
            send(ex, 200, page("Can not reach host", "Can not reach host " + esc(url)), null);
            return;
        }
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        if (!cookies.isEmpty()) ex.getResponseHeaders().put("Set-Cookie", cookies);
        ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        if (answer.length > 0) ex.getResponseBody().write(answer);
    }

    // ---- commands -------------------------------------------------------

    private void command(HttpExchange ex, byte[] body) throws IOException {
        Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
        p.putAll(parseForm(new String(body, "UTF-8")));
        String path = ex.getRequestURI().getPath();
        if (path.equals("/_login")) {
            login(ex, p);
            return;
        }
        String cmd = p.containsKey("command") ? p.get("command") : "";
        if (cmd.equals("signup_subs")) {
            send(ex, 200, page("Sign up", "Sign-up is a stand-in here: users are given when the "
                    + "gateway stand-in starts, as in<br>java stubs/GatewayStub.java &lt;port&gt; name:password"), null);
            return;
        }
        if (cmd.equals("retrieve_password")) {
            send(ex, 200, page("Password", "The gateway stand-in does not send passwords. "
                    + "Ask whoever started the gateway."), null);
            return;
        }
        String sid = sessionId(ex);
        Session s = sid == null ? null : sessions.get(sid);
        if (s == null) {
            send(ex, 200, page("Login", "Please log in first<br>" + LOGIN_LINK), null);
            return;
        }
        UserData d = data.get(s.user);
        StringBuilder b = new StringBuilder();
        if (cmd.equals("user_info")) {
            b.append("Name: ").append(esc(s.user)).append("<br>Logged in: ").append(esc(s.since))
             .append("<br>Favorites stored: ").append(d.favorites.size())
             .append("<br>Saved addresses: ").append(d.saved.size())
             .append("<br>Downloads: ").append(d.downloads.size());
            send(ex, 200, page("Personal", b.toString()), null);
        } else if (cmd.equals("friend")) {
            for (String name : users.keySet()) {
                if (name.equals(s.user)) continue;
                b.append(esc(name)).append(": ").append(isOnline(name) ? "online" : "offline").append("<br>");
            }
            if (b.length() == 0) b.append("No other users");
            send(ex, 200, page("Friends", b.toString()), null);
        } else if (cmd.equals("uploadFavo")) {
            List<String[]> favs = new ArrayList<String[]>();
            String text = p.containsKey("favoData") ? p.get("favoData") : "";
            for (String line : text.split("\r?\n")) {
                String[] f = line.split("\\|", -1);
                if (f[0].trim().length() == 0) continue;
                favs.add(new String[] {f[0].trim(), f.length > 1 ? f[1].trim() : "", f.length > 2 ? f[2].trim() : ""});
            }
            d.favorites = favs;
            d.favoritesUploaded = new Date().toString();
            send(ex, 200, page("Favorites", favs.size() + " favorites uploaded"), null);
        } else if (cmd.equals("downloadFavo")) {
            Set<String> folders = new LinkedHashSet<String>();
            for (String[] f : d.favorites) {
                if (f[1].length() == 0) folders.add(f[0]);
                else if (f[2].length() == 0) b.append(link(f[1], f[0])).append("<br>");
                else folders.add(f[2]);
            }
            for (String folder : folders) {
                b.append("<p><b>").append(esc(folder)).append("</b><br>");
                for (String[] f : d.favorites) {
                    if (f[1].length() > 0 && f[2].equals(folder)) b.append(link(f[1], f[0])).append("<br>");
                }
                b.append("</p>");
            }
            if (d.favorites.isEmpty()) b.append("No favorites stored");
            send(ex, 200, page("Favorites", b.toString()), null);
        } else if (cmd.equals("getFavoInfo")) {
            b.append("Favorites stored: ").append(d.favorites.size())
             .append("<br>Last uploaded: ").append(esc(d.favoritesUploaded))
             .append("<br><a href=\"x:fav\">Bookmarks</a>");
            send(ex, 200, page("Synchronize", b.toString()), null);
        } else if (cmd.equals("saveto")) {
            String[][] kinds = {{"page_url", "Page"}, {"link_url", "Link"}, {"img_url", "Image"}};
            for (String[] k : kinds) {
                String url = p.get(k[0]);
                if (url == null || url.length() == 0) continue;
                d.saved.add(new String[] {k[0], url});
                b.append(k[1]).append(": ").append(link(url, url)).append("<br>");
            }
            if (b.length() == 0) b.append("Nothing to save");
            send(ex, 200, page("Saved", b.toString()), null);
        } else if (cmd.equals("mydisk")) {
            for (String[] item : d.saved) b.append(link(item[1], item[1])).append("<br>");
            if (!d.downloads.isEmpty()) b.append("<p><b>Downloads</b><br>");
            for (String url : d.downloads) b.append(link(url, url)).append("<br>");
            if (!d.downloads.isEmpty()) b.append("</p>");
            if (b.length() == 0) b.append("Your disk is empty");
            send(ex, 200, page("My disk", b.toString()), null);
        } else if (cmd.equals("rss")) {
            for (String[] item : d.saved) {
                if (item[0].equals("page_url")) b.append(link(item[1], item[1])).append("<br>");
            }
            if (b.length() == 0) b.append("No subscriptions: save a page with Tools &gt; Test Connection first");
            send(ex, 200, page("RSS", b.toString()), null);
        } else if (cmd.equals("fullimg")) {
            int zoom = 0;
            try {
                zoom = Math.max(0, Math.min(4, Integer.parseInt(p.get("zoom").trim())));
            } catch (RuntimeException e) {
                zoom = 0;
            }
            String url = p.containsKey("url") ? p.get("url") : "";
            b.append("<img src=\"").append(esc(url)).append("\" width=\"").append(176 * (zoom + 1))
             .append("\"><br>Zoom: ").append(zoom + 1).append(" times the screen");
            send(ex, 200, page("Collection", b.toString()), null);
        } else if (cmd.equals("download")) {
            String url = p.containsKey("url") ? p.get("url") : "";
            String ref = p.containsKey("ref") ? p.get("ref") : "";
            d.downloads.add(url);
            b.append("The file was added to your disk:<br>").append(link(url, url));
            if (ref.length() > 0) b.append("<br>From: ").append(link(ref, ref));
            send(ex, 200, page("Download", b.toString()), null);
        } else if (cmd.equals("delck")) {
            sessions.remove(sid);
            send(ex, 200, page("Cookies", "Cookies cleared"), "sid=; Max-Age=0; Path=/");
        } else {
            send(ex, 200, page("Gateway", "Unknown command: " + esc(cmd)), null);
        }
    }

    private static final String LOGIN_LINK = "<a href=\"x:login\">Login</a><br><a href=\"x:signup_subs\">Sign up</a>"
            + "<br><a href=\"x:retrieve_password\">Forgot password</a>";

    private void login(HttpExchange ex, Map<String, String> p) throws IOException {
        String name = p.get("name");
        String pass = p.get("pass");
        if (name == null || pass == null || !pass.equals(users.get(name))) {
            send(ex, 200, page("Login", "Login failed: wrong name or password<br>" + LOGIN_LINK), null);
            return;
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sid = new StringBuilder();
        for (byte x : bytes) sid.append(String.format("%02x", x & 0xff));
        sessions.put(sid.toString(), new Session(name));
        if (!data.containsKey(name)) data.put(name, new UserData());
        send(ex, 200, page("Login", "Welcome, " + esc(name)
                + "<br><a href=\"x:startpage\">Start page</a><br><a href=\"x:fav\">Bookmarks</a><br><a href=\"x:friend\">Friends</a>"),
                "sid=" + sid + "; Path=/");
    }

    private boolean isOnline(String name) {
        for (Session s : sessions.values()) {
            if (s.user.equals(name)) return true;
        }
        return false;
    }

    private static String sessionId(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers) {
            for (String part : header.split(";")) {
                part = part.trim();
                if (part.startsWith("sid=") && part.length() > 4) return part.substring(4);
            }
        }
        return null;
    }

    // ---- helpers --------------------------------------------------------

    static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s == null || s.length() == 0) return m;
        for (String pair : s.split("&")) {
            if (pair.length() == 0) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException e) {
                m.put(k, v); // broken %-escape: keep it as it came
            }
        }
        return m;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String link(String url, String text) {
        return "<a href=\"" + esc(url) + "\">" + esc(text) + "</a>";
    }

    static String page(String title, String body) {
        return "<html><head><title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    static void send(HttpExchange ex, int code, String html, String cookie) throws IOException {
        byte[] bytes = html.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        if (cookie != null) ex.getResponseHeaders().add("Set-Cookie", cookie);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
