package com.belrero.gstbaselib.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrero.gxetc.R;

/**
 * 加载对话框. initLoading builds the content and must run before show().
 */
public class MaterialLoadingDialog extends Dialog {

	public MaterialLoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * color is a colour value (not a resource id) for the spinner. An empty msg shows the spinner
	 * alone.
	 */
	public void initLoading(int color, String msg) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_material_loading, null, false);
		ProgressBar pbLoading = (ProgressBar) view.findViewById(R.id.pb_material_loading);
		TextView tvMsg = (TextView) view.findViewById(R.id.tv_material_loading);
		pbLoading.getIndeterminateDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
		if (TextUtils.isEmpty(msg)) {
			tvMsg.setVisibility(View.GONE);
		} else {
			tvMsg.setText(msg);
		}
		setContentView(view);
	}
}
