/*
 * Wraps android.widget.Toast in static shortcuts. Each Short or Long overload picks LENGTH_SHORT
 * or LENGTH_LONG and passes a literal message or a string resource to a private toast method,
 * which formats the text and shows it.
 */
package com.belrero.gxetc.utils;

import android.content.Context;

public final class Toast {

	private Toast() {
		// no instance
	}

	public static void Short(Context context, String message,
			Object... formatArgs) {
		toast(context, android.widget.Toast.LENGTH_SHORT, message, formatArgs);
	}

	public static void Long(Context context, int resourceId,
			Object... formatArgs) {
		toast(context, android.widget.Toast.LENGTH_LONG, resourceId, formatArgs);
	}

	public static void Long(Context context, String message,
			Object... formatArgs) {
		toast(context, android.widget.Toast.LENGTH_LONG, message, formatArgs);
	}

	public static void Short(Context context, int resourceId,
			Object... formatArgs) {
		toast(context, android.widget.Toast.LENGTH_SHORT, resourceId, formatArgs);
	}

	public static void Short(Context context, int resourceId) {
		// An empty array keeps formatArgs.length at 0, so no formatting is tried.
		toast(context, android.widget.Toast.LENGTH_SHORT, resourceId, new String[] {});
	}

	public static void Long(Context context, int resourceId) {
		toast(context, android.widget.Toast.LENGTH_LONG, resourceId, new String[] {});
	}

	public static void Short(Context context, String message) {
		toast(context, android.widget.Toast.LENGTH_SHORT, message, new String[] {});
	}

	public static void Long(Context context, String message) {
		toast(context, android.widget.Toast.LENGTH_LONG, message, new String[] {});
	}

	private static void toast(Context context, int duration, int resourceId,
			Object... formatArgs) {
		// The resource is resolved through the context first. Formatting runs only when arguments
		// are given, so text with a bare % is shown as is when no arguments are passed.
		String message = context.getString(resourceId);
		if (formatArgs.length > 0) {
			message = String.format(message, formatArgs);
		}
		android.widget.Toast.makeText(context, message, duration).show();
	}

	private static void toast(Context context, int duration, String message,
			Object... formatArgs) {
		if (formatArgs.length > 0) {
			message = String.format(message, formatArgs);
		}
		android.widget.Toast.makeText(context, message, duration).show();
	}
}
