/*
 * Asks the user to confirm an unbind by typing a password, with optional OK and Cancel buttons.
 * The constructor inflates the layout and sizes the window. setperClick, setButtonText and
 * setshowButton just store settings that showDialog reads when it wires the buttons and shows the
 * dialog, so they must be called before it. A click either hands a result to the registered
 * callback or dismisses the dialog.
 */
package com.belrero.gxetc.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrero.gxetc.R;
import com.belrero.lib.sys.SystemUtil;

/**
 * 通用与确认对话框
 * 
 */
public class UnBindDialog extends Dialog {

	public interface DialogOnclick {
		/**
		 * Receives the typed password for OK and an empty string for Cancel; the dialog is not
		 * dismissed before the call, so the callback must call hideDialog itself.
		 */
		void PerDialogclick(UnBindDialog dialog, String result);

	}

	Context mContext;
	String cancelText = "取消";

	String okText = "确定";

	Button btnOK, btnCancel;

	TextView tvContent;

	View view;

	DialogOnclick dialogOkClick = null;
	DialogOnclick dialogCancelClick = null;

	boolean hasOK = true;
	boolean hasCancel = true;
	View divider;
	EditText et_pwd;

	public UnBindDialog(Context context) {
		super(context, R.style.comfirmDialog);
		this.mContext = context;
		view = LayoutInflater.from(mContext).inflate(R.layout.dialog_unbind,
				null, false);
		tvContent = (TextView) view.findViewById(R.id.tvContent);
		btnCancel = (Button) view.findViewById(R.id.btnCancel);
		btnOK = (Button) view.findViewById(R.id.btnOK);
		divider = view.findViewById(R.id.view2);
		et_pwd=(EditText)view.findViewById(R.id.et_pwd);
		setContentView(view);
		setCanceledOnTouchOutside(false);

		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// The context must be an Activity or this cast throws; the width is the screen width less
		// 60, e.g. 1080 gives 1020.
		lp.width = (int) (SystemUtil.getScreenWidth((Activity) mContext) - 60.0F);

		lp.gravity = Gravity.CENTER;
		dialogWindow.setAttributes(lp);
	}

	public void showDialog(String content) {
		// Blank content keeps the layout's own text; null content throws.
		if (!"".equalsIgnoreCase(content.trim())) {
			tvContent.setText(content);
		}

		if (!hasCancel) {
			btnCancel.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		} else {
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (dialogCancelClick != null)
						dialogCancelClick
								.PerDialogclick(UnBindDialog.this, "");
					else
						hideDialog();
				}
			});

			btnCancel.setText(cancelText);
			btnCancel.setVisibility(View.VISIBLE);

		}

		if (!hasOK) {
			btnOK.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		} else {
			btnOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// With an empty password the OK click dismisses the dialog instead of calling
					// back, even when a callback is set.
					if (dialogOkClick != null && !TextUtils.isEmpty(et_pwd.getText().toString())) {
						dialogOkClick.PerDialogclick(UnBindDialog.this,et_pwd.getText().toString());
						}
					else
						hideDialog();
				}
			});

			btnOK.setText(okText);
			btnOK.setVisibility(View.VISIBLE);
		}
		// When both callbacks are set the divider is shown again, after the hide steps above.
		if (dialogCancelClick != null && dialogOkClick != null)
			divider.setVisibility(View.VISIBLE);
		show();
	}


	public void setperClick(DialogOnclick oK, DialogOnclick cancel ) {
		dialogOkClick = oK;
		dialogCancelClick=cancel;
	}

	public void setButtonText(String cancelText, String okText) {
		// Blank arguments keep the current labels; null arguments throw.
		if (!"".equalsIgnoreCase(cancelText.trim())) {
			this.cancelText = cancelText;
		}
		if (!"".equalsIgnoreCase(okText.trim())) {
			this.okText = okText;
		}
	}

	public void setshowButton(boolean has_ok, boolean has_Cancel) {

		hasOK = has_ok;
		hasCancel = has_Cancel;
	}



	public void hideDialog() {
		dismiss();
	}

}
