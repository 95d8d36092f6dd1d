/*
 * Shows Android toasts centred on screen, from either a literal string or a string resource, in
 * short or long duration. The four public methods only choose the duration and pass the call to
 * one of two private helpers. Those helpers resolve the text, skip empty messages and display the
 * toast, and the most recent toast is kept in a static field.
 */
package com.belrero.gstbaselib.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

public final class CenterToast {
    /**
     * Overwritten each time a toast is displayed, so it holds only the latest one.
     */
    private static Toast toast;

    private CenterToast() {

    }

    public static void ShortCenter(Context context, String msg) {
        toastCenter(context, Toast.LENGTH_SHORT, msg);
    }

    public static void ShortCenter(Context context, int msg) {
        toastCenter(context, Toast.LENGTH_SHORT, msg);
    }

    public static void LongCenter(Context context, String msg) {
        toastCenter(context, Toast.LENGTH_LONG, msg);
    }

    public static void LongCenter(Context context, int msg) {
        toastCenter(context, Toast.LENGTH_LONG, msg);
    }

    /**
     * The public callers pass no format arguments, so the text is shown as given, and a null or
     * empty message shows nothing at all.
     */
    private static void toastCenter(Context context, int duration, String msg, Object... msgFormatArgs) {
        if (msgFormatArgs.length > 0)
            msg = String.format(msg, msgFormatArgs);
        if (TextUtils.isEmpty(msg))
            return;
        toast = Toast.makeText(context, msg, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private static void toastCenter(Context context, int duration, int resId, Object... msgFormatArgs) {
        String msg = context.getString(resId);
        if (msgFormatArgs.length > 0)
            msg = String.format(msg, msgFormatArgs);
        if (TextUtils.isEmpty(msg))
            return;
        toast = Toast.makeText(context, msg, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
