/*
 * Shows a registration-type chooser with no title bar. Four image views share one click listener
 * that switches on the view ID, and the phone option starts UserRegisterPhoneActivity.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;

/**
 * 注册类型
 */
public class UserRegisterActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseContentLayoutWithoutTitle(R.layout.activity_user_register);
		initView();
	}

	private void initView() {
		iv_phone = (ImageView)findViewById(R.id.iv_phone);
		iv_etc =(ImageView) findViewById(R.id.iv_etc);
		iv_card =(ImageView)findViewById(R.id.iv_card);
		iv_close =(ImageView) findViewById(R.id.iv_close);
		// All four views get the same listener, so what a tap does depends only on the cases in
		// its switch.
		iv_phone.setOnClickListener(onClickListener);
		iv_etc.setOnClickListener(onClickListener);
		iv_card.setOnClickListener(onClickListener);
		iv_close.setOnClickListener(onClickListener);
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The view ID selects the case; IDs without a case fall through the switch and do
			// nothing.
			int viewID = v.getId();
			switch (viewID) {
				// Opens phone registration with an empty "mobile" extra; only phone and close taps
				// trigger an action.
				case R.id.iv_phone:
					Bundle bundle = new Bundle();
					bundle.putString("mobile", "");
					openActivity(UserRegisterPhoneActivity.class, bundle);
					break;
				case R.id.iv_close:
					finish();
					break;
			}
		}
	};

    private ImageView iv_phone;
	private ImageView iv_etc;
	private ImageView iv_card;
	private ImageView iv_close;
}
