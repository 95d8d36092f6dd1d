/*
 * Shows a cancelable progress dialog with a frame animation and a hint line. The constructor only
 * stores the hint. onCreate sets the layout, looks up the views, starts the animation and applies
 * the hint, and setContent replaces the hint afterwards.
 */
package com.belrero.gxetc.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrero.gxetc.R;

public class TransferDialog extends ProgressDialog {

	private ImageView mImageView;
	private TextView mLoadingTv;
	private AnimationDrawable mAnimation;
	private String mLoadingTip;

	public TransferDialog(Context context, String content) {
		super(context);
		mLoadingTip = content;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// initView must run before initData, which reads the views it assigns.
		initView();
		initData();
		setCancelable(true);
		setCanceledOnTouchOutside(false);
	}

	private void initView() {
		super.setContentView(R.layout.dialog_transfer);
		mImageView = (ImageView) findViewById(R.id.img_loading);
		mLoadingTv = (TextView) findViewById(R.id.tv_transfer_hint);
	}

	private void initData() {
		mImageView.setBackgroundResource(R.anim.frame_transfer);

		mAnimation = (AnimationDrawable) mImageView.getBackground();
		// Starting is posted to the view's queue because an AnimationDrawable does not run before
		// its view is attached to a window.
		mImageView.post(new Runnable() {
			@Override
			public void run() {
				mAnimation.start();
			}
		});

		mLoadingTv.setText(mLoadingTip);
	}

	/**
	 * Valid only once the dialog has been created, since mLoadingTv is assigned in onCreate.
	 */
	public void setContent(String content) {
		mLoadingTv.setText(content);
	}


}
