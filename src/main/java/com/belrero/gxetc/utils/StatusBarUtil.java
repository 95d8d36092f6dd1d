package com.belrero.gxetc.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

/**
 * 状态栏工具
 */
public class StatusBarUtil {

	/**
	 * 状态栏高度(px), 0 when the system does not define one.
	 */
	public static int getStatusBarHeight(Context context) {
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			return context.getResources().getDimensionPixelSize(resourceId);
		}
		return 0;
	}

	/**
	 * color is an ARGB value, e.g. 0x00000000 for fully transparent. The window must draw the
	 * system bar backgrounds. Before Android 5.0 the bar colour cannot be set and nothing changes.
	 */
	public static void setStatusBarColor(Activity activity, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().setStatusBarColor(color);
		}
	}
}
