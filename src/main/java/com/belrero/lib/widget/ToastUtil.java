/*
 * Shows Android toast messages with one shared pattern: a null or empty message is only logged,
 * otherwise a toast is built, placed and shown, and any exception is printed rather than thrown.
 * The variants differ only in placement (pixel offset from the top-left, screen centre, or
 * margins) and in duration, which is long unless showShort is used.
 */
package com.belrero.lib.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.lidroid.xutils.util.LogUtils;

public class ToastUtil {

	/**
	 * Duration used by every variant except showShort.
	 */
	private static final int SHOW_TIME = Toast.LENGTH_LONG;

    public static void show(Context context, String showString, int x, int y) {
        try {
            if (TextUtils.isEmpty(showString)) {
                LogUtils.e("showString -> null");
            } else {
                Toast toast = Toast.makeText(context, showString, SHOW_TIME);
                // x and y are pixel offsets from the top-left corner, because the gravity anchors
                // the toast there.
                toast.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
                toast.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void show(Context context, String showString) {
        try {
            if (TextUtils.isEmpty(showString)) {
                LogUtils.e("showString -> null");
            } else {
                Toast toast = Toast.makeText(context, showString, SHOW_TIME);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showShort(Context context, String showString) {
        try {
            if (TextUtils.isEmpty(showString)) {
                LogUtils.e("showString -> null");
            } else {
                Toast toast = Toast.makeText(context, showString, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void show(Context context, float horizontalMargin, float verticalMargin, String showString) {
        try {
            if (TextUtils.isEmpty(showString)) {
                LogUtils.e("showString -> null");
            } else {
                Toast toast = Toast.makeText(context, showString, SHOW_TIME);
                // Margins are fractions of the container size, not pixels, and the toast keeps its
                // default gravity.
                toast.setMargin(horizontalMargin, verticalMargin);
                toast.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
