package com.belrero.lib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 页面跳转。Callers pass an Activity as the context, so no NEW_TASK flag is added.
 */
public class ActivityUtil {

	public static void openActivity(Context context, Class<?> clazz) {
		openActivity(context, clazz, null);
	}

	/**
	 * extras may be null.
	 */
	public static void openActivity(Context context, Class<?> clazz, Bundle extras) {
		Intent intent = new Intent(context, clazz);
		if (extras != null) {
			intent.putExtras(extras);
		}
		context.startActivity(intent);
	}

	/**
	 * 按action跳转
	 */
	public static void openActivity(Context context, String action, Bundle extras) {
		Intent intent = new Intent(action);
		if (extras != null) {
			intent.putExtras(extras);
		}
		context.startActivity(intent);
	}

	/**
	 * The result comes back to the given activity's onActivityResult.
	 */
	public static void openActivityForResult(Activity activity, Class<?> clazz, Bundle extras, int requestCode) {
		Intent intent = new Intent(activity, clazz);
		if (extras != null) {
			intent.putExtras(extras);
		}
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 打开历史页面: an instance already in the task is brought to the front instead of a new one
	 * being created.
	 */
	public static void openActivityFromHistory(Context context, Class<?> clazz) {
		Intent intent = new Intent(context, clazz);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}
}
