// Stand-in for xUtils 2's BitmapUtils: loads URL/file images off the main thread into views, with memory and disk caches.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.util.OtherUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapUtils {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "xutils-bitmap");
        t.setDaemon(true);
        return t;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private final File diskDir;
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /** The uri each view is currently waiting for, so a recycled view does not get a stale image. */
    private final Map<View, String> pending = Collections.synchronizedMap(new WeakHashMap<View, String>());

    public BitmapUtils(Context context) { this(context, null); }

    public BitmapUtils(Context context, String diskCachePath) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.diskDir = new File(diskCachePath != null && diskCachePath.length() > 0
                ? diskCachePath : OtherUtils.getDiskCacheDir(context, "xBitmapCache"));
    }

    public <T extends View> void display(T container, String uri, BitmapDisplayConfig config) {
        display(container, uri, config, null);
    }

    /** uri: http(s) URL, file:// URL or file path. ImageViews get the image; other views get it as background. */
    public <T extends View> void display(final T container, final String uri, BitmapDisplayConfig config, final BitmapLoadCallBack<T> callBack) {
        if (container == null) return;
        // Of the display config only the loading and failed drawables are used here; the decode
        // size comes from the view or screen, not the config's max size, and the config's
        // animation is never run.
        final BitmapDisplayConfig cfg = config != null ? config : new BitmapDisplayConfig();
        final String key = uri == null ? "" : uri;
        pending.put(container, key);
        Bitmap cached = key.length() == 0 ? null : memory.get(key);
        if (cached != null || key.length() == 0) {
            finish(container, key, cached, cfg, callBack);
            return;
        }
        setDrawable(container, cfg.getLoadingDrawable());
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final int w = container.getWidth() > 0 ? container.getWidth() : dm.widthPixels;
        final int h = container.getHeight() > 0 ? container.getHeight() : dm.heightPixels;
        EXECUTOR.execute(() -> {
            Bitmap b = null;
            try {
                b = load(key, w, h);
            } catch (Exception | OutOfMemoryError e) {
                LogUtils.e("load " + key + " failed", e);
            }
            if (b != null) memory.put(key, b);
            final Bitmap result = b;
            MAIN.post(() -> {
                if (key.equals(pending.get(container))) finish(container, key, result, cfg, callBack);
            });
        });
    }

    public void clearCache() { memory.evictAll(); }

    public void clearCache(String uri) { if (uri != null) memory.remove(uri); }

    public void clearDiskCache() {
        File[] files = diskDir.listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    public void clearDiskCache(String uri) { if (uri != null) diskFile(uri).delete(); }

    private <T extends View> void finish(T view, String uri, Bitmap b, BitmapDisplayConfig cfg, BitmapLoadCallBack<T> cb) {
        pending.remove(view);
        if (b != null) {
            if (view instanceof ImageView) ((ImageView) view).setImageBitmap(b);
            else view.setBackground(new BitmapDrawable(context.getResources(), b));
            // Only onLoadCompleted and onLoadFailed reach the callback here; xUtils also reports
            // when a load starts and how it progresses.
            if (cb != null) cb.onLoadCompleted(view, uri, b, cfg);
        } else {
            setDrawable(view, cfg.getLoadFailedDrawable());
            if (cb != null) cb.onLoadFailed(view, uri, cfg.getLoadFailedDrawable());
        }
    }

    private static void setDrawable(View view, Drawable d) {
        if (view instanceof ImageView) ((ImageView) view).setImageDrawable(d);
        else if (d != null) view.setBackground(d);
    }

    private Bitmap load(String uri, int w, int h) throws IOException {
        File file;
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            // Downloads stay on disk with no size limit or eviction, unlike xUtils's size-capped
            // LRU disk cache; only clearDiskCache removes them.
            file = diskFile(uri);
            if (!file.exists()) download(uri, file);
        } else {
            file = new File(uri.startsWith("file://") ? uri.substring(7) : uri);
        }
        if (!file.isFile()) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), o);
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        int sample = 1;
        while (o.outWidth / (sample * 2) >= w && o.outHeight / (sample * 2) >= h) sample *= 2;
        o.inJustDecodeBounds = false;
        o.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), o);
    }

    private static void download(String url, File target) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + conn.getResponseCode());
            target.getParentFile().mkdirs();
            File tmp = File.createTempFile("dl", ".tmp", target.getParentFile());
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            }
            if (!tmp.renameTo(target)) throw new IOException("cannot write " + target);
        } finally {
            conn.disconnect();
        }
    }

    private File diskFile(String uri) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
            return new File(diskDir, sb.toString());
        } catch (Exception e) {
            return new File(diskDir, Integer.toHexString(uri.hashCode()));
        }
    }
}
