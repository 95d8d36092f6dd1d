// Stand-in for xUtils 2's HttpUtils: real HTTP form and multipart posts, callbacks on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "xutils-http");
            t.setDaemon(true);
            return t;
        }
    });
    private static Handler mainHandler;

    private volatile int timeout;

    /** connTimeout in milliseconds, used for both connecting and reading. */
    public HttpUtils(int connTimeout) { this.timeout = connTimeout; }

    public HttpUtils configTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * This returns nothing, while xUtils 2's send returns an HttpHandler that can cancel the
     * request. Only onSuccess and onFailure are called here, never onStart or onLoading.
     */
    public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
                     final RequestCallBack<String> callBack) {
        final int to = timeout;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String body = execute(method, url, params, to);
                    post(new Runnable() {
                        @Override
                        public void run() { if (callBack != null) callBack.onSuccess(new ResponseInfo<String>(body)); }
                    });
                } catch (final HttpException e) {
                    post(new Runnable() {
                        @Override
                        public void run() { if (callBack != null) callBack.onFailure(e, e.getMessage()); }
                    });
                }
            }
        });
    }

    private static String execute(HttpRequest.HttpMethod method, String url, RequestParams params, int timeout) throws HttpException {
        HttpURLConnection conn = null;
        try {
            boolean hasBody = method != HttpRequest.HttpMethod.GET && method != HttpRequest.HttpMethod.DELETE;
            if (!hasBody && params != null) {
                String q = params.toQueryString();
                if (q.length() > 0) url += (url.indexOf('?') < 0 ? "?" : "&") + q;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod(method.name());
            if (hasBody) {
                Object[] b = params != null ? params.buildBody() : new Object[]{null, new byte[0]};
                byte[] bytes = (byte[]) b[1];
                if (b[0] != null) conn.setRequestProperty("Content-Type", (String) b[0]);
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                String reason = conn.getResponseMessage();
                throw new HttpException(code, "HTTP " + code + (reason != null ? " " + reason : ""));
            }
            return read(conn.getInputStream(), charsetOf(conn.getContentType(), params));
        } catch (IOException e) {
            throw new HttpException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        } catch (RuntimeException e) { // e.g. malformed URL handed to openConnection
            throw new HttpException(e.toString(), e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String charsetOf(String contentType, RequestParams params) {
        if (contentType != null) {
            for (String p : contentType.split(";")) {
                p = p.trim();
                if (p.regionMatches(true, 0, "charset=", 0, 8)) return p.substring(8).replace("\"", "").trim();
            }
        }
        return params != null ? params.getCharset() : "UTF-8";
    }

    private static String read(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toString(charset);
        } finally {
            in.close();
        }
    }

    private static synchronized void post(Runnable r) {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(r);
    }
}
