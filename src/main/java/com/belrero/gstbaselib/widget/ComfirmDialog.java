package com.belrero.gstbaselib.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belrero.gxetc.R;
import com.belrero.lib.sys.SystemUtil;

/**
 * 确认对话框: a message and two buttons, the first on the left and the second on the right.
 */
public class ComfirmDialog extends Dialog {

	public interface DialogOnclick {
		void PerDialogclick(ComfirmDialog dialog);
	}

	TextView tvMsg;
	Button btnFirst, btnSecond;
	DialogOnclick firstClick = null;
	DialogOnclick secondClick = null;

	public ComfirmDialog(Context context) {
		super(context, R.style.widget_dialog);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_comfirm, null, false);
		tvMsg = (TextView) view.findViewById(R.id.tv_comfirm_msg);
		btnFirst = (Button) view.findViewById(R.id.btn_comfirm_first);
		btnSecond = (Button) view.findViewById(R.id.btn_comfirm_second);
		setContentView(view);
		setCanceledOnTouchOutside(false);

		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// 屏幕宽度左右各留30dp
		lp.width = context.getResources().getDisplayMetrics().widthPixels - SystemUtil.dip2px(context, 60);
		dialogWindow.setAttributes(lp);

		btnFirst.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				perform(firstClick);
			}
		});
		btnSecond.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				perform(secondClick);
			}
		});
	}

	/**
	 * The callback decides whether to dismiss. Without one the button just closes the dialog.
	 */
	private void perform(DialogOnclick click) {
		if (click != null) {
			click.PerDialogclick(this);
		} else {
			dismiss();
		}
	}

	/**
	 * Labels in display order. An empty label keeps the default (确定 / 取消).
	 */
	public void setButtonText(String firstText, String secondText) {
		if (!TextUtils.isEmpty(firstText)) {
			btnFirst.setText(firstText);
		}
		if (!TextUtils.isEmpty(secondText)) {
			btnSecond.setText(secondText);
		}
	}

	/**
	 * The order is reversed against setButtonText: the first argument is run by the second
	 * button, the second argument by the first button. Both DialogHelpers call
	 * setperClick(secondClick, firstClick), so each first label goes with the first callback.
	 */
	public void setperClick(DialogOnclick secondClick, DialogOnclick firstClick) {
		this.secondClick = secondClick;
		this.firstClick = firstClick;
	}

	/**
	 * setButtonText and setperClick must be called first.
	 */
	public void showDialog(String msg) {
		tvMsg.setText(msg);
		show();
	}
}
