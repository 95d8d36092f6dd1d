// Part of the stand-in server for the app's backend: one request, its fields, files and session.
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fields of a request come from its query string and its body: a form
 * (application/x-www-form-urlencoded, UTF-8), multipart/form-data (fields and files) or a JSON
 * object (its top-level values are fields too). A field sent twice keeps its first value.
 */
public class Req {
    public static final int PAGE_SIZE = 10;

    /** A file part of a multipart post. */
    public static class Upload {
        public String field, fileName, contentType;
        public byte[] data;
    }

    public final StandInServer server;
    /** The path without leading slash or query, e.g. "v2/mUser.do". */
    public final String path;
    /** GET or POST. */
    public final String verb;
    public final byte[] body;
    private final Map<String, List<String>> params = new LinkedHashMap<>();
    private final Map<String, Upload> files = new LinkedHashMap<>();
    private JSONObject json;
    private boolean userLooked;
    private State.User user;

    Req(StandInServer server, HttpExchange ex) throws IOException {
        this.server = server;
        this.verb = ex.getRequestMethod();
        // The request target as sent ("//a//b.do" too, which getRawPath would misread as a host).
        String raw = ex.getRequestURI().toString().replaceFirst("^[a-z]+://[^/]*", "").replaceFirst("#.*", "");
        int q = raw.indexOf('?');
        String p = q < 0 ? raw : raw.substring(0, q);
        this.path = StandInServer.normalize(URLDecoder.decode(p.replace("+", "%2B"), StandardCharsets.UTF_8));
        this.body = ex.getRequestBody().readAllBytes();
        if (q >= 0) parseForm(raw.substring(q + 1));
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        if (type.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
            if (m.find()) parseMultipart(m.group(1));
        } else if (type.contains("json") || body.length > 0 && body[0] == '{') {
            json = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            if (json != null) for (Map.Entry<String, Object> e : json.entrySet()) {
                if (e.getValue() != null) add(e.getKey(), e.getValue() instanceof String ? (String) e.getValue() : JSON.toJSONString(e.getValue()));
            }
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    private void add(String name, String value) {
        params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    private void parseForm(String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            add(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2)); // CRLF before the boundary
            String name = headerParam(head, "name"), fileName = headerParam(head, "filename");
            Matcher ct = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(head);
            if (fileName != null) {
                Upload u = new Upload();
                u.field = name; u.fileName = fileName; u.data = data;
                u.contentType = ct.find() ? ct.group(1).trim() : "application/octet-stream";
                files.put(name, u);
            } else if (name != null) {
                add(name, new String(data, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static String headerParam(String head, String key) {
        Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The first value of a field, or null when it was not sent. */
    public String param(String name) {
        List<String> v = params.get(name);
        return v == null ? null : v.get(0);
    }

    /** The first value, or def when the field is missing or empty. */
    public String param(String name, String def) {
        String v = param(name);
        return v == null || v.isEmpty() ? def : v;
    }

    public int intParam(String name, int def) {
        try { return Integer.parseInt(param(name, "").trim()); } catch (NumberFormatException e) { return def; }
    }

    public List<String> params(String name) { return params.getOrDefault(name, new ArrayList<>()); }
    public String method() { return param("method"); }
    public Upload file(String field) { return files.get(field); }
    public Map<String, Upload> files() { return files; }
    /** The body as a JSON object when one was posted, else null. */
    public JSONObject json() { return json; }
    public State state() { return server.state(); }
    public Sms sms() { return server.sms(); }

    /** An absolute URL on this server for a path relative to its root; absolute URLs pass. */
    public String url(String rel) {
        return rel == null || rel.startsWith("http://") || rel.startsWith("https://") ? rel : server.url() + StandInServer.normalize(rel);
    }

    /** Whether the request carries a session (a key or secret field), so its reply has "x". */
    public boolean carriesSession() { return param("key") != null || param("secret") != null; }

    /** The user of the key/secret pair, or null for a missing, unknown or ended session. */
    public State.User user() {
        if (!userLooked) { user = state().session(param("key"), param("secret")); userLooked = true; }
        return user;
    }

    /** "1" for a valid session, "0" otherwise. */
    public String x() { return user() != null ? "1" : "0"; }

    /** {"result":"true"}; "x" is added when the request carries key/secret. */
    public JSONObject ok() {
        JSONObject o = new JSONObject(true);
        o.put("result", "true");
        return o;
    }

    public JSONObject fail(String message) {
        JSONObject o = new JSONObject(true);
        o.put("result", "false");
        o.put("message", message);
        return o;
    }

    public JSONObject fail(String error, String message) {
        JSONObject o = fail(message);
        o.put("error", error);
        return o;
    }

    /** The reply to a call that needs a session it lacks. */
    public JSONObject expired() {
        return carriesSession() ? fail("账号已过期，请重新登录") : fail("请先登录");
    }

    /**
     * Puts page pageNo (1-based, from the request) of all into reply: "pageNo", "totalPage"
     * (at least "1", so a client that stops when pageNo == totalPage stops on an empty list),
     * "totalCnt" and "list" (empty past the end), numbers as int strings.
     */
    public JSONObject page(JSONObject reply, List<?> all) {
        int pageNo = Math.max(1, intParam("pageNo", 1));
        int total = all.size(), pages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        int from = Math.min(total, (pageNo - 1) * PAGE_SIZE), to = Math.min(total, from + PAGE_SIZE);
        reply.put("pageNo", String.valueOf(pageNo));
        reply.put("totalPage", String.valueOf(pages));
        reply.put("totalCnt", String.valueOf(total));
        reply.put("list", new ArrayList<>(all.subList(from, to)));
        return reply;
    }
}
