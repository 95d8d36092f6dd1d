/*
 * Shows a long-duration Android toast, either from a literal string or from a string resource id.
 */
package com.belrero.locmap.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	public static void show(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
	/**
	 * The int overload passes msgId to Toast.makeText as a string resource id.
	 */
	public static void show(Context context, int msgId) {
		Toast.makeText(context, msgId, Toast.LENGTH_LONG).show();
	}
}
