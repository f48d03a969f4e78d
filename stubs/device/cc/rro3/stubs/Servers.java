// Stand-ins for the three servers the app talks to, on one HttpServer on 127.0.0.1 and a free port:
// - the update server: the files of a published release folder (see Publisher), Range answered 206;
// - the game's session server: POST /launcher/session and /launcher/heartbeat, for Ticket;
// - the account (sign-in) server: POST /sdk/device/issue and /sdk/device/forget, for SavedAccounts.
// Each session and sign-in call is printed.
package cc.rro3.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class Servers {
    public final HttpServer http;
    public final File site;
    /** Answers the session calls with this status while set (429 or 503: busy). */
    public volatile int sessionStatus = 200;
    /** Whether Range requests are honoured (a server that ignores them answers 200 with the whole file). */
    public volatile boolean ranges = true;
    /** Pack requests wait for this while it is set (a slow network). */
    public volatile java.util.concurrent.CountDownLatch hold;
    public final Set<String> tickets = ConcurrentHashMap.newKeySet();
    final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** device token -> identity, for the tokens not revoked. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();

    public Servers(File site, int port) throws IOException {
        this.site = site;
        HttpServer h;
        try { h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0); }
        catch (IOException e) { h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0); }
        http = h;
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
        http.createContext("/", this::files);
        http.createContext("/launcher/", this::session);
        http.createContext("/sdk/device/", this::signIn);
        http.start();
    }

    public String origin() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    static void send(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    static void json(HttpExchange x, JSONObject o) throws IOException {
        x.getResponseHeaders().set("Content-Type", "application/json");
        send(x, 200, o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void files(HttpExchange x) throws IOException {
        if (hold != null && x.getRequestURI().getPath().startsWith("/packs/"))
            try { hold.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        File f = new File(site, x.getRequestURI().getPath());
        if (!f.getCanonicalPath().startsWith(site.getCanonicalPath() + File.separator) || !f.isFile()) { send(x, 404, new byte[0]); return; }
        long len = f.length(), a = 0, b = len - 1;
        String range = x.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        boolean partial = ranges && m != null && m.matches();
        if (partial) {
            a = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) b = Math.min(b, Long.parseLong(m.group(2)));
            if (a > b) { send(x, 416, new byte[0]); return; }
            x.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + len);
        }
        byte[] body = new byte[(int) (b - a + 1)];
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) { r.seek(a); r.readFully(body); }
        send(x, partial ? 206 : 200, body);
    }

    private void session(HttpExchange x) throws IOException {
        JSONObject in, out = new JSONObject();
        try {
            in = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = x.getRequestURI().getPath();
            System.out.println("[session server] " + path + " list_id=" + in.optString("list_id") + " ticket=" + in.optString("ticket", "-")
                    + (sessionStatus != 200 ? " -> busy " + sessionStatus : ""));
            if (sessionStatus != 200) { send(x, sessionStatus, new byte[0]); return; }
            if (path.equals("/launcher/session")) {
                String t = UUID.randomUUID().toString();
                tickets.add(t);
                out.put("ok", true).put("ticket", t).put("heartbeat_seconds", 20).put("timeout_seconds", 360);
            } else if (path.equals("/launcher/heartbeat")) {
                if (tickets.contains(in.optString("ticket"))) out.put("ok", true).put("heartbeat_seconds", 20);
                else out.put("ok", false).put("error", "unknown ticket");
            } else { send(x, 404, new byte[0]); return; }
        } catch (Exception e) { send(x, 400, new byte[0]); return; }
        json(x, out);
    }

    static Map<String, String> form(HttpExchange x) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (String kv : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return f;
    }

    private void signIn(HttpExchange x) throws IOException {
        Map<String, String> f = form(x);
        String path = x.getRequestURI().getPath();
        JSONObject out = new JSONObject();
        try {
            if (path.equals("/sdk/device/issue")) {
                String id = f.getOrDefault("identity", ""), pw = f.getOrDefault("credential", "");
                String known = id.isEmpty() || pw.isEmpty() ? null : passwords.putIfAbsent(id.toLowerCase(), pw);
                if (id.isEmpty() || pw.isEmpty() || known != null && !known.equals(pw)) out.put("code", 1001).put("msg", "wrong identity or password");
                else {
                    byte[] b = new byte[24];
                    new SecureRandom().nextBytes(b);
                    String token = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
                    tokens.put(token, id);
                    out.put("code", 0).put("data", new JSONObject().put("device_token", token));
                }
                System.out.println("[sign-in server] issue identity=" + id + " device_id=" + f.get("device_id") + " label=" + f.get("label") + " -> code " + out.getInt("code"));
            } else if (path.equals("/sdk/device/forget")) {
                String[] c = f.getOrDefault("credential", "").split("\\.");
                boolean revoked = c.length == 3 && c[0].equals("xdt1") && tokens.remove(c[1]) != null;
                out.put("code", revoked ? 0 : 1002);
                System.out.println("[sign-in server] forget -> " + (revoked ? "token revoked" : "unknown token"));
            } else { send(x, 404, new byte[0]); return; }
        } catch (Exception e) { send(x, 400, new byte[0]); return; }
        json(x, out);
    }
}
