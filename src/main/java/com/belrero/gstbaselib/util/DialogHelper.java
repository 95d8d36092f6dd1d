/*
 * Shows a single shared loading dialog, confirm dialogs and snackbar messages. showLoading and
 * endLoading share one static dialog. showLoading builds it only when none is cached, and
 * endLoading dismisses and clears it, so the next showLoading builds afresh with its new context
 * and message. Confirm dialogs come either from ComfirmDialog, kept in a public static field, or
 * from a plain AlertDialog.
 */
package com.belrero.gstbaselib.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gstbaselib.widget.MaterialLoadingDialog;
import com.belrero.gstbaselib.widget.mdesign.SnackBar;
import com.belrero.gxetc.R;

public class DialogHelper {
	/**
	 * Single shared loading dialog. The msg and context only take effect when it is first built
	 * after endLoading, or after the cached dialog could no longer be shown.
	 */
	private static MaterialLoadingDialog dialog;
	public static ComfirmDialog comfirmDialog;

	public static void showLoading(Context context, String msg) {
		try {
			// Records whether this call built the dialog, so that a failed show is retried at most
			// once.
			boolean created = false;
			if (null == dialog) {
				created = true;
				dialog = new MaterialLoadingDialog(context, R.style.baseCustomDialog);
				dialog.initLoading(context.getResources().getColor(R.color.green),msg);
				dialog.setCanceledOnTouchOutside(false);

			}
			if (!dialog.isShowing()) {
				try {
					dialog.show();
				} catch (Exception e) {
					// When showing a cached dialog fails, it is dropped and one retry builds a new
					// one from the current context. If the freshly built dialog also fails, there
					// is no further retry and nothing is shown.
					dialog = null;
					if (!created) {
						showLoading(context, msg);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public static void endLoading() {
		// Dismisses the dialog if it is showing, then clears the cache; any exception here is
		// ignored.
		try {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (null != dialog) {
				dialog = null;
			}
		} catch (Exception e) {
		}
	}

	public static void showComfirmDialog(final Context context, final String btnoktext,
										 final String btncanletext, String msg, ComfirmDialog.DialogOnclick per, ComfirmDialog.DialogOnclick unper) {
		comfirmDialog = new ComfirmDialog(context);
		comfirmDialog.setButtonText(btnoktext, btncanletext);
        comfirmDialog.setperClick(unper, per);
		comfirmDialog.showDialog(msg);
	}

	public static void showComfrimDialog(Context context, String title,
			String msg, DialogInterface.OnClickListener positiveOnclick,
			DialogInterface.OnClickListener negativeOnclick) {
		AlertDialog.Builder deleteDialog = new AlertDialog.Builder(context).setTitle(title)
				.setMessage(msg).setPositiveButton("确 定", positiveOnclick);
		// The positive button is always added, but the negative button only when a listener is
		// given.
		if (null != negativeOnclick) {
			deleteDialog.setNegativeButton("取消", negativeOnclick);
		}
		deleteDialog.show();
	}

	/**
	 * Requires an Activity context; with any other context, or on any failure while building the
	 * snackbar, nothing is shown.
	 */
	public static void showTost(Context context, String msg) {
		try {
			new SnackBar.Builder((Activity) context).withMessage(msg)
					.withDuration((short) 2000).show();
		} catch (Exception e) {

		}
	}

	/**
	 * Shows the same message with the same duration as showTost.
	 */
	public static void showShortTost(Context context, String msg) {
		try {
			new SnackBar.Builder((Activity) context).withMessage(msg)
					.withDuration((short) 2000).show();
		} catch (Exception e) {

		}
	}
}
