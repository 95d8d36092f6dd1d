/*
 * Shows a one-button notice with an icon and optional message. After construction the caller runs
 * initLoading to inflate the tips layout, fill the views, attach the button listener and set the
 * content view, then calls show. The button only calls the supplied listener, so that listener
 * must dismiss the dialog when needed.
 */
package com.belrero.gxetc.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrero.gxetc.R;

/**
 * 提示对话框
 * 
 */
public class ShowTipsDialog extends Dialog {

	
	Context mContext;

	ImageView icon;

	public ShowTipsDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
	}
	
	public ShowTipsDialog(Context context) {
		super(context);
		this.mContext = context;
	}

	TextView tvMsg;
	TextView tvYes;
	
	public void initLoading(String Msg,String yesMsg,int iconid,View.OnClickListener onClickListener){
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_tips, null);
		icon = (ImageView) view.findViewById(R.id.icon);
		tvMsg = (TextView) view.findViewById(R.id.tvMsg);
		tvYes = (TextView) view.findViewById(R.id.yes);

		// A null or empty message hides the text view entirely instead of leaving a blank line.
		if(!TextUtils.isEmpty(Msg)){
			tvMsg.setVisibility(View.VISIBLE);
			tvMsg.setText(Msg);
		}else {
			tvMsg.setVisibility(View.GONE);
		}
		if(!TextUtils.isEmpty(yesMsg)){
			tvYes.setText(yesMsg);
		}else {
			tvYes.setText("我知道了");
		}
		icon.setImageResource(iconid);
		tvYes.setOnClickListener(onClickListener);
		setCanceledOnTouchOutside(false);
		setContentView(view);
	}


}
