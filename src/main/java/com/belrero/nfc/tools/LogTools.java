package com.belrero.nfc.tools;

import android.util.Log;

/**
 * NFC 模块的日志, setDebug(true) 后才输出
 */
public class LogTools {

    private static final String TAG = "nfc";
    private static boolean debug = false;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void d(String msg) {
        if (debug) Log.d(TAG, msg);
    }

    public static void i(String msg) {
        if (debug) Log.i(TAG, msg);
    }

    public static void w(String msg) {
        if (debug) Log.w(TAG, msg);
    }
}
