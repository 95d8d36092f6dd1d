// Stand-in for xUtils 2's LogUtils: level switches over android.util.Log, tag taken from the calling class and line.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {
    public static boolean allowD = true, allowE = true, allowI = true, allowV = true, allowW = true, allowWtf = true;

    private LogUtils() {}

    private static String tag() {
        StackTraceElement c = new Throwable().getStackTrace()[2];
        String cls = c.getClassName();
        // No customTagPrefix is prepended here, unlike xUtils 2's LogUtils.
        return cls.substring(cls.lastIndexOf('.') + 1) + "." + c.getMethodName() + "(L:" + c.getLineNumber() + ")";
    }

    public static void d(String content) { if (allowD) Log.d(tag(), String.valueOf(content)); }

    public static void e(String content) { if (allowE) Log.e(tag(), String.valueOf(content)); }

    public static void e(String content, Throwable tr) { if (allowE) Log.e(tag(), String.valueOf(content), tr); }

    public static void i(String content) { if (allowI) Log.i(tag(), String.valueOf(content)); }

    public static void w(String content) { if (allowW) Log.w(tag(), String.valueOf(content)); }

    public static void LogError(String tag, String msg) { if (allowE) Log.e(String.valueOf(tag), String.valueOf(msg)); }
}
