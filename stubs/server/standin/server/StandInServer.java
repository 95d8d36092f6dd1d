// Part of the stand-in server for the app's backend: start, stop, routing and replies.
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One process serves every host the app names: the app's URLs keep their paths (see
 * BaseWS.server), so a request is routed by its path alone. A path has an Endpoint that
 * dispatches on the "method" field; "v2/X" falls back to "X" for methods it does not define;
 * a path ending in "/*" matches everything below it. Requests run one at a time under the
 * server's lock, so each reply sees and leaves a consistent state.
 */
public class StandInServer {
    public interface Fn { Object call(Req req) throws Exception; }
    public interface UserFn { Object call(Req req, State.User user) throws Exception; }

    /** The handlers of one path (or of several alias paths). */
    public static class Endpoint {
        final Map<String, Fn> methods = new HashMap<>();
        Fn any;

        /** Serves method=name; the reply gets "x" whenever the request carries key/secret. */
        public Endpoint on(String name, Fn fn) { methods.put(name, fn); return this; }

        /** Serves method=name for a valid session only; otherwise result "false", x "0". */
        public Endpoint onUser(String name, UserFn fn) {
            return on(name, req -> {
                State.User u = req.user();
                return u == null ? req.expired() : fn.call(req, u);
            });
        }

        /** Serves every request of the path whose method has no handler (or that has none). */
        public Endpoint any(Fn fn) { any = fn; return this; }
    }

    /** A reply that is not JSON: an HTML page, a PDF, an image. */
    public static class Raw {
        public final int status; public final String type; public final byte[] body;
        public Raw(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        public static Raw html(String html) { return new Raw(200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8)); }
        public static Raw bytes(String type, byte[] body) { return new Raw(200, type, body); }
    }

    private final Map<String, Endpoint> routes = new HashMap<>();
    private volatile State state;
    private final Sms sms;
    private HttpServer http;
    private ExecutorService pool;

    public StandInServer(State state) {
        this.state = state;
        this.sms = new Sms(state.aesPassword);
        StartArea.install(this);
        UserArea.install(this);
        AccountArea.install(this);
        MapArea.install(this);
        CardArea.install(this);
        ApplyArea.install(this);
        HomeArea.install(this);
        PayArea.install(this);
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with a fresh state from seed.json. */
    public static StandInServer start(int port) {
        StandInServer s = new StandInServer(State.seed());
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server cannot bind port " + port, e);
        }
        s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in-server"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::serve);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port() + "/"; }
    public State state() { return state; }
    /** Back to the seeded state (tests start each case from it). */
    public void reset() { synchronized (this) { state = State.seed(); } }
    public Sms sms() { return sms; }
    /** The last SMS code sent to this mobile, or null. */
    public String lastCode(String mobile) { return sms.lastCode(mobile); }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    /** The endpoint of these paths (created on first use); an area adds its methods to it. */
    public Endpoint handler(String... paths) {
        Endpoint e = null;
        for (String p : paths) if (routes.containsKey(normalize(p))) e = routes.get(normalize(p));
        if (e == null) e = new Endpoint();
        for (String p : paths) routes.put(normalize(p), e);
        return e;
    }

    static String normalize(String path) {
        String p = path.replaceAll("/{2,}", "/");
        while (p.startsWith("/")) p = p.substring(1);
        int q = p.indexOf('?');
        return q < 0 ? p : p.substring(0, q);
    }

    /** The handler for path and method: exact path, then "v2/" stripped, then "dir/*" prefixes. */
    Fn find(String path, String method) {
        String[] tries = path.startsWith("v2/") ? new String[]{path, path.substring(3)} : new String[]{path};
        for (String p : tries) {
            Endpoint e = routes.get(p);
            if (e != null && method != null && e.methods.containsKey(method)) return e.methods.get(method);
            if (e != null && e.any != null) return e.any;
        }
        for (String p = path; p.lastIndexOf('/') > 0; ) {
            p = p.substring(0, p.lastIndexOf('/'));
            Endpoint e = routes.get(p + "/*");
            if (e != null) return method != null && e.methods.containsKey(method) ? e.methods.get(method) : e.any;
        }
        return null;
    }

    boolean known(String path) {
        return routes.containsKey(path) || path.startsWith("v2/") && routes.containsKey(path.substring(3));
    }

    private void serve(HttpExchange ex) throws IOException {
        Object reply;
        int status = 200;
        try {
            Req req = new Req(this, ex);
            synchronized (this) {
                Fn fn = find(req.path, req.method());
                if (fn != null) {
                    reply = fn.call(req);
                } else if (known(req.path)) {
                    reply = req.fail("未知的请求方法: " + req.method());
                } else {
                    status = 404;
                    reply = req.fail("no such path: /" + req.path);
                }
                if (reply instanceof JSONObject && req.carriesSession() && !((JSONObject) reply).containsKey("x")) {
                    ((JSONObject) reply).put("x", req.x());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            JSONObject o = new JSONObject(true);
            o.put("result", "false");
            o.put("message", "服务器错误: " + e);
            reply = o;
        }
        Raw raw = reply instanceof Raw ? (Raw) reply
                : new Raw(status, "application/json;charset=UTF-8", JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", raw.type);
        ex.sendResponseHeaders(raw.status, raw.body.length == 0 ? -1 : raw.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(raw.body);
        }
    }

    public static void main(String[] args) {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server at " + s.url() + " (start the app with -Dgxetc.server=" + s.url() + ")");
    }
}
