/*
 * Lets a user set a new login password in one of two modes: by giving the old password while
 * logged in, or by entering an SMS code sent to a mobile number. initData reads the intent extras
 * to pick the mode and show the matching rows, and the forget-password link can switch to SMS mode
 * later. The Next button checks the fields and calls one of the two changeLoginPwd overloads,
 * which send the passwords through SecurityUtil.md5Encode by way of doRequest. Replies come back
 * in OnHttpTaskComplete, which branches on the request tag. The verification button is locked by a
 * TimeCount countdown after each send attempt.
 */
package com.belrero.gxetc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.utils.SecurityUtil;
import com.belrero.gxetc.utils.TimeCount;
import com.belrero.gxetc.webservice.UserInfoWS;
import com.belrero.gxetc.webservice.UserWS;
import com.belrero.lib.check.CheckUtil;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.lib.net.NetWorkUtil;

import java.util.Timer;
import java.util.TimerTask;

public class ForgetLoginPwdActivity extends BaseActivity {
	private Button btnNext,btnGetVerification;
	private EditText etCheckNo,etMobile,etNewPwd,etConfirmNewPwd,etOldPwd;
	private String mCheckNo, mMobile, mNewPwd, mConfirmNewPwd, mOldPwd;
	private TextView tvForgetPwd;
	/**
	 * Chooses both the validation branch in changeLoginPwdListener and which request is sent;
	 * initData sets it from the extras.
	 */
	private Boolean isOldPwd = true;
	private RelativeLayout rl_old_pwd,rl_verification,rl_mobile;
	/**
	 * Comes from the extras and is only compared with REQUEST_CODE_LOGIN after an SMS-mode
	 * success.
	 */
	private int REQUEST_CODE;
	private static final int REQUEST_CODE_LOGIN = 2;
	private static final int REQUEST_CODE_FORGET_PWD_MAIN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseContentLayout(R.layout.activity_forget_login_pwd);
		setTitle("设置登录密码");
		initView();
		initData();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 初始化组件
	 */
	private void initView() {
		rl_old_pwd = (RelativeLayout)findViewById(R.id.rl_old_pwd);
		rl_verification = (RelativeLayout)findViewById(R.id.rl_verification);
		rl_mobile = (RelativeLayout)findViewById(R.id.rl_mobile);
		etMobile = (EditText) findViewById(R.id.et_mobile);
		etCheckNo = (EditText) findViewById(R.id.et_verification);
		etOldPwd = (EditText) findViewById(R.id.et_old_pwd);
		btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(changeLoginPwdListener);
		btnGetVerification = (Button) findViewById(R.id.btn_get_verification);
		btnGetVerification.setOnClickListener(onClickListener);
		etNewPwd = (EditText) findViewById(R.id.et_pwd);
		etConfirmNewPwd = (EditText) findViewById(R.id.et_pwd_confirm);
		tvForgetPwd = (TextView)findViewById(R.id.tv_forget_pw);
		tvForgetPwd.setOnClickListener(onClickListener);
	}

	private void initData() {
		Bundle data = getIntent().getExtras();
		// The extras must not be null; getBoolean returns false when the key is absent, so SMS
		// mode is the default.
		if(data.getBoolean("isOldPwd")){
			rl_old_pwd.setVisibility(View.VISIBLE);
			rl_verification.setVisibility(View.GONE);
			rl_mobile.setVisibility(View.GONE);
			isOldPwd = true;
		}else{
			rl_old_pwd.setVisibility(View.GONE);
			rl_verification.setVisibility(View.VISIBLE);
			rl_mobile.setVisibility(View.VISIBLE);
			tvForgetPwd.setVisibility(View.GONE);
			isOldPwd = false;
			mMobile = data.getString("mobile");
			if(!TextUtils.isEmpty(mMobile)){
				etMobile.setText(mMobile);
				// Runs the btn_get_verification branch of onClickListener, so the code request is
				// sent at once; initView must already have attached that listener.
				btnGetVerification.performClick();
			}
		}
		// getInt gives 0 for a missing key, which matches neither request-code constant.
		REQUEST_CODE=data.getInt("REQUEST_CODE");
	}

	/**
	 * 获取短信验证码
	 */
	private void getVerification(String mobile) {
		doRequest(UserWS.CheckNoUrl, UserWS.getCheckNoParams(mobile), UserWS.getCheckNo);
	}

	/**
	 * 登录状态修改密码
	 */
	private void changeLoginPwd(String oldPwd, String pwd) {
		// The loading dialog is closed in OnHttpTaskComplete or OnHttpFailure, or directly below
		// if building the request throws.
		DialogHelper.showLoading(ForgetLoginPwdActivity.this, "");
		try {
			// Uses the logged-in user's key and token, so CurrApplication.user must be set in
			// old-password mode.
			doRequest(UserInfoWS.url_version_control,
					UserInfoWS.changeLoginPwdParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), SecurityUtil.md5Encode(oldPwd),
							SecurityUtil.md5Encode(pwd)), UserInfoWS.changeLoginPwd);
		} catch (Exception e) {
			e.printStackTrace();
			showLongToastCenter(e.toString());
			DialogHelper.endLoading();
		}
	}

	/**
	 * 通过手机验证码修改密码
	 */
	private void changeLoginPwd(String checkNo, String mobile, String pwd) {
		DialogHelper.showLoading(ForgetLoginPwdActivity.this, "");
		try {
			doRequest(UserWS.url_version_control,
					UserWS.changeLoginPwdVerifycationParams(checkNo, mobile, SecurityUtil.md5Encode(pwd)), UserWS.changeLoginPwdVerifycation);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks run in order and the first that fails shows a toast and stops; e.g. old "a1", new
	 * "abc123", confirm "abc124" stops at the mismatch before the format check runs.
	 */
	View.OnClickListener changeLoginPwdListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(isOldPwd){
				mOldPwd = etOldPwd.getText().toString();
				mNewPwd = etNewPwd.getText().toString();
				mConfirmNewPwd = etConfirmNewPwd.getText().toString();
				if (TextUtils.isEmpty(mOldPwd)) {
					showShortToastCenter("请输入旧密码");
				} else if (TextUtils.isEmpty(mNewPwd)) {
					showShortToastCenter("请输入新密码");
				} else if (TextUtils.isEmpty(mConfirmNewPwd)) {
					showShortToastCenter("请再次输入密码");
				} else if (!etNewPwd.getText().toString().equals(mConfirmNewPwd)) {
					showShortToastCenter("两次输入的密码不一致，请重新输入");
				} else if (!CheckUtil.isPasswordStandard(mNewPwd) || !CheckUtil.isPasswordStandard(mConfirmNewPwd)) {
					showShortToastCenter("请输入6~20位密码，由字母、数字组成");
				} else {
					changeLoginPwd(mOldPwd, mNewPwd);
				}
			}else{
				try {
					mMobile = etMobile.getText().toString();
					mCheckNo = etCheckNo.getText().toString();
					mNewPwd = etNewPwd.getText().toString();
					mConfirmNewPwd = etConfirmNewPwd.getText().toString();
					// In SMS mode the mobile number is checked first, and these early returns skip
					// the remaining checks.
					if(TextUtils.isEmpty(mMobile)){
						showShortToastCenter("手机号不能为空");
						return;
					}
					if(!CheckUtil.isMobileNO(mMobile)){
						showShortToastCenter("请输入11位手机号");
						return;
					}
					if (TextUtils.isEmpty(mCheckNo)) {
						showShortToastCenter("请输入验证码");
					} else if (TextUtils.isEmpty(mNewPwd)) {
						showShortToastCenter("请输入新密码");
					} else if (TextUtils.isEmpty(mConfirmNewPwd)) {
						showShortToastCenter("请再次输入密码");
					} else if (!etNewPwd.getText().toString().equals(mConfirmNewPwd)) {
						showShortToastCenter("两次输入的密码不一致，请重新输入");
					} else if (!CheckUtil.isPasswordStandard(mNewPwd) || !CheckUtil.isPasswordStandard(mConfirmNewPwd)) {
						showShortToastCenter("请输入6~16位密码，由字母、数字组成");
					} else {
						changeLoginPwd(mCheckNo, mMobile, mNewPwd);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_get_verification:
				mMobile = etMobile.getText().toString();
				if(TextUtils.isEmpty(mMobile)){
					showShortToastCenter("手机号不能为空");
					return;
				}
				if(!CheckUtil.isMobileNO(mMobile)){
					showShortToastCenter("请输入11位手机号");
					return;
				}
				// With no network no request is sent; a 5000 ms countdown still locks the button
				// so it cannot be tapped again at once.
				if (!NetWorkUtil.checkNet(ForgetLoginPwdActivity.this)) {
					showShortToastCenter("无法连接到网络...请稍后再试");
					countTask = new TimeCount(5000, 1000, btnGetVerification);
					countTask.start();
				} else {
					// This button text also marks a pending code request; OnHttpFailure compares
					// against it.
					btnGetVerification.setText("发送中...");
					DialogHelper.showLoading(ForgetLoginPwdActivity.this, "获取验证码");
					getVerification(mMobile);
				}
				break;
				case R.id.tv_forget_pw:
					rl_old_pwd.setVisibility(View.GONE);
					rl_verification.setVisibility(View.VISIBLE);
					rl_mobile.setVisibility(View.VISIBLE);
					tvForgetPwd.setVisibility(View.GONE);
					isOldPwd = false;
					// With no logged-in user the mobile field stays empty, and the number must be
					// typed before a code can be requested.
					if(CurrApplication.user!=null){
						mMobile = CurrApplication.user.getMobile();
						etMobile.setText(mMobile);
						btnGetVerification.performClick();
					}
					break;
			default:
				break;
			}
		}

	};
	
	/**
	 * Replaced on every send attempt: 60000 ms after a code is sent, 5000 ms after a refusal or
	 * network failure.
	 */
	TimeCount countTask;

	@Override
	public void OnHttpFailure(String exceptionTag) {
		super.OnHttpFailure(exceptionTag);
		DialogHelper.endLoading();
		showShortToastCenter("链接超时");
		// The countdown is restarted only when the failed request was the code request, which is
		// the only request that sets the button text to "发送中...".
		if ("发送中...".equals(btnGetVerification.getText().toString())) {
			countTask = new TimeCount(5 * 1000, 1000, btnGetVerification);
			countTask.start();
		}
	}

	@Override
	public void OnHttpTaskComplete(String jsonStr, String tag) {
		DialogHelper.endLoading();
		LogUtils.i("result:" + jsonStr);
		super.OnHttpTaskComplete(jsonStr, tag);
		// The reply's "result" field holds the string "true" on success; otherwise "message"
		// carries the text shown and "error" a code.
		JSONObject jsonObject = JSONObject.parseObject(jsonStr);
		if (tag.equals(UserWS.getCheckNo)) {
			if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
				// A 60000 ms countdown with 1000 ms steps keeps the user from asking for another
				// code for a minute.
				countTask = new TimeCount(60000, 1000, btnGetVerification);
				countTask.start();
				showShortToastCenter("验证码已发送");
			} else {
				showShortToastCenter(FastJsonUtils.getString(jsonObject, "message"));
				countTask = new TimeCount(5000, 1000, btnGetVerification);
				countTask.start();
			}
		}else if (tag.equals(UserWS.changeLoginPwdVerifycation)) {
			if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
				showShortToastCenter("修改登录成功,即将跳转...");
				// The close is delayed 2000 ms so the success toast can be seen; run executes on
				// the Timer's own thread, and cancel ends that thread after the single run.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						// Only a caller that passed request code 2 gets the mobile and new
						// password back as "username" and "pwd"; setResult must come before finish
						// to reach that caller.
						if(REQUEST_CODE==REQUEST_CODE_LOGIN){
							Intent intent= new Intent(ForgetLoginPwdActivity.this, UserLoginNewActivity.class);
							Bundle data = new Bundle();
							data.putString("username",mMobile);
							data.putString("pwd",mNewPwd);
							intent.putExtras(data);
							setResult(RESULT_OK, intent);
						}
						finish();
					}
				}, 2000);
			} else {
				String error = jsonObject.getString("error");
				// Error "7" means the number is not registered, so the user is offered
				// registration instead of a plain message.
				if ("7".equals(error)) {// 未注册
					showRegisterDialog();

				} else {
					showShortToastCenter(FastJsonUtils.getString(jsonObject, "message"));
				}
			}
		} else if (tag.equals(UserInfoWS.changeLoginPwd)) {
			// Old-password success just closes the screen after 1500 ms and returns no data.
			if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
				showShortToastCenter("修改登录成功,即将跳转...");
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						finish();
					}
				}, 1500);
			} else {
				String error = jsonObject.getString("error");
				if("7".equals(error)){
					if (error.equals("7")) {// 未注册
						showRegisterDialog();
					}
				}else{
					showShortToastCenter(FastJsonUtils.getString(jsonObject, "message"));
				}
			}
		}
	}
	
	/**
	 * The "返回" button only closes the dialog; "去注册" opens the phone registration screen with the
	 * current mMobile and finishes this screen.
	 */
	private void showRegisterDialog(){
		DialogHelper.showComfirmDialog(ForgetLoginPwdActivity.this, "返回", "去注册", "您的手机号尚未注册", new ComfirmDialog.DialogOnclick() {
			
			@Override
			public void PerDialogclick(ComfirmDialog dialog) {
				dialog.dismiss();
			}
		}, new ComfirmDialog.DialogOnclick() {
			
			@Override
			public void PerDialogclick(ComfirmDialog dialog) {
				Bundle data = new Bundle();
				data.putString("mobile", mMobile);
				openActivity(UserRegisterPhoneActivity.class,data);
				finish();
				dialog.dismiss();
			}
		});
	}
}
