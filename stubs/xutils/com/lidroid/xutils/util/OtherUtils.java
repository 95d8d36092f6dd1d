// Stand-in for xUtils 2's OtherUtils: only the disk cache directory lookup the app uses.
package com.lidroid.xutils.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class OtherUtils {
    private OtherUtils() {}

    /** External cache dir when storage is mounted, else the internal cache dir, plus dirName. */
    public static String getDiskCacheDir(Context context, String dirName) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) dir = context.getExternalCacheDir();
        if (dir == null) dir = context.getCacheDir();
        return dir.getPath() + File.separator + dirName;
    }
}
