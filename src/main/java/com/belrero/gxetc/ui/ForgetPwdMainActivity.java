/*
 * Menu for the two password flows. The login-password row needs a logged-in user with a non-empty
 * key and token, and shows the login dialog otherwise. The pay-password row opens
 * ForgetPayPwdActivity without needing a login.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;

/**
 * 修改密码主页面
 *
 */
public class ForgetPwdMainActivity extends BaseActivity {

	private RelativeLayout rl_change_login_pwd,rl_change_pay_pwd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseContentLayout(R.layout.activity_changepwd_main);
		initView();
	}

	private void initView(){
		setTitle("修改密码");
		rl_change_login_pwd = (RelativeLayout) findViewById(R.id.rl_change_login_pwd);
		rl_change_pay_pwd = (RelativeLayout) findViewById(R.id.rl_change_pay_pwd);
		rl_change_pay_pwd.setOnClickListener(onClickListener);
		rl_change_login_pwd.setOnClickListener(onClickListener);
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.rl_change_login_pwd:
				// A null user, or an empty key or token, counts as logged out.
				if (CurrApplication.user == null || TextUtils.isEmpty(CurrApplication.user.getKey()) || TextUtils.isEmpty(CurrApplication.user.getToken())) {
					showLoginDialog();
				} else {
					Bundle bundle = new Bundle();
					bundle.putBoolean("isOldPwd", true);
					bundle.putInt("REQUEST_CODE", 1);
					openActivity(ForgetLoginPwdActivity.class, bundle);
				}
				break;
			case R.id.rl_change_pay_pwd:
			//忘记支付密码
				Bundle bundle = new Bundle();
				// An empty card keeps ForgetPayPwdActivity from requesting the mobile on open, and
				// the user types the card instead.
				bundle.putString("card", "");
				openActivity(ForgetPayPwdActivity.class, bundle);
				break;
			}
		}
	};
	
}
