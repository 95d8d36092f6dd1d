/*
 * Reports the total size of an image cache location as a formatted string. getImageCache chooses
 * the directory and creates it if needed. ComputeImageCache then sums it, walking subdirectories
 * through getFileSizes and reading each file through getFileSize, and formats the total.
 */
package com.belrero.gstbaselib.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.belrero.lib.file.FileUtils;

import java.io.File;
import java.io.FileInputStream;

public class SystemUtils {
    public static String ComputeImageCache(Context mContext, String path) {
        long cacheSize = 0;
        String fileSizes = "";
        // Any exception during the walk is logged, and the total stays at zero, which gives "0KB".
        File file = getImageCache(mContext, path);
        try {
            if (file.isDirectory()) {
                cacheSize = getFileSizes(file);
            } else {
                cacheSize = getFileSize(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("获取文件大小", "获取失败!");
        }
        // A zero total is reported as the fixed text 0KB rather than through formatFileSize.
        if (cacheSize > 0) {
            fileSizes = FileUtils.formatFileSize(cacheSize);
        } else {
            fileSizes = "0KB";
        }
        return fileSizes;
    }

    /**
     * The size is read as the stream's available() count. A missing file is created empty and
     * counted as zero.
     */
    private static long getFileSize(File file) throws Exception {
        long size = 0;
        if (file.exists()) {
            FileInputStream fis = null;
            fis = new FileInputStream(file);
            size = fis.available();
            fis.close();
        } else {
            file.createNewFile();
            Log.e("获取文件大小", "文件不存在!");
        }
        return size;
    }

    private static long getFileSizes(File f) throws Exception {
        long size = 0;
        // Recurses into subdirectories. If listing returns null, the loop throws, and
        // ComputeImageCache then reports zero.
        File flist[] = f.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getFileSizes(flist[i]);
            } else {
                size = size + getFileSize(flist[i]);
            }
        }
        return size;
    }

    public static File getImageCache(Context mContext, String path) {
        File cachedir = null;
        // Uses the given path when external storage is mounted and otherwise the app's internal
        // cache directory; either one is created if absent.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            cachedir = new File(path);
        } else {
            cachedir = mContext.getCacheDir();
        }
        if (!cachedir.exists())
            cachedir.mkdirs();
        return cachedir;
    }
}
