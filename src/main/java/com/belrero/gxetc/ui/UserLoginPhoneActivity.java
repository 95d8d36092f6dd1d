/*
 * Logs a user in with a phone number and an SMS verification code. initView wires the buttons, the
 * agreement checkbox and the agreement link, and initData prefills the number from the intent and,
 * if it is valid, requests a code at once. Code requests and login both go through doRequest and
 * return in OnHttpTaskComplete, which tells them apart by requestType. Code sends and network
 * failures restart a TimeCount countdown on the code button. A successful login stores the user in
 * CurrApplication.user and in preferences, uploads the push ID, sets RESULT_OK and finishes.
 */
package com.belrero.gxetc.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.model.UserMDL;
import com.belrero.gxetc.utils.TimeCount;
import com.belrero.gxetc.webservice.UserInfoWS;
import com.belrero.gxetc.webservice.UserWS;
import com.belrero.lib.check.CheckUtil;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.lib.net.NetWorkUtil;

public class UserLoginPhoneActivity extends BaseActivity{
	private EditText etUserName;
	private EditText etPassword;
	private Button btnLogin;
	private Button btnGetVerification;
	private String mUserName;
	private String mPassword;
	private CheckBox checkBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseContentLayout(R.layout.activity_user_login_phone);
		setTitle("短信验证码登录");
		initView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The shared flag makes this screen close itself when it resumes; clearing it first means
		// it takes effect only once.
		if (GlobalData.closeActivity) {
			GlobalData.closeActivity = false;
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initView() {
		etUserName = (EditText) findViewById(R.id.et_username);
		etPassword = (EditText) findViewById(R.id.et_verification);
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(loginListener);

		btnGetVerification = (Button) findViewById(R.id.btn_get_verification);
		btnGetVerification.setOnClickListener(onClickListener);

		//协议
		checkBox = (CheckBox) findViewById(R.id.checkBox);
		// The login button follows the agreement box, so the user can log in only while it is
		// checked; its state before the first change comes from the layout.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if(b){
					btnLogin.setEnabled(true);
				}else {
					btnLogin.setEnabled(false);
				}
			}
		});
		tvAgreement = (TextView)findViewById(R.id.tv_agreement);
		tvAgreement.setOnClickListener(onClickListener);
	}

	private void initData() {
		// The starting intent must carry extras with a "mobile" string, because neither the extras
		// nor the value is checked for null before trim().
		mUserName = getIntent().getExtras().getString("mobile");
		if(!TextUtils.isEmpty(mUserName.trim()) && CheckUtil.isMobileNO(mUserName)){
			etUserName.setText(mUserName);
			// performClick runs the same code-request branch of onClickListener, so a valid
			// prefilled number sends a code as soon as the screen opens.
			btnGetVerification.performClick();
		}
	}

	View.OnClickListener loginListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Checks run in order (empty number, number format, empty code); the first failure
				// shows a toast and no request is sent.
				mUserName = etUserName.getText().toString();
				mPassword = etPassword.getText().toString();
				if (TextUtils.isEmpty(mUserName)) {
					showShortToastCenter("请输入账号");
				}else if(!CheckUtil.isMobileNO(mUserName)){
					showShortToastCenter("请输入11位手机号");
				}else if (TextUtils.isEmpty(mPassword)) {
					showShortToastCenter("请输入验证码");
				} else {
					String registrationId = CurrApplication.registrationId;
					doLogin(mUserName, mPassword, "2");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int vID = v.getId();
			switch (vID) {
				case R.id.tv_agreement:
					Bundle bundle = new Bundle();
					bundle.putString("url", getResources().getString(R.string.login_url));
					openActivity(WebViewActivity.class, bundle);
					break;
				case R.id.btn_get_verification:
					mUserName = etUserName.getText().toString();
					if (TextUtils.isEmpty(mUserName)) {
						showShortToastCenter("手机号不能为空");
					} else if (!CheckUtil.isMobileNO(mUserName)) {
						showShortToastCenter("请输入11位手机号");
					}else {
						// When offline, no request is made and the button gets a 5-second
						// countdown (5000 ms total, 1000 ms ticks) instead.
						if (!NetWorkUtil.checkNet(UserLoginPhoneActivity.this)) {
							showShortToastCenter("无法连接到网络...请稍后再试");
							countTask = new TimeCount(5000, 1000, btnGetVerification);
							countTask.start();
							return;
						} else {
							// OnHttpFailure checks for this exact button text to tell whether the
							// failed request was a code send.
							btnGetVerification.setText("发送中...");
							DialogHelper.showLoading(UserLoginPhoneActivity.this,
									"获取验证码");
							getVerification(mUserName);
						}
					}
					break;
			}
		}
	};

	private void getVerification(String mobile) {
		// The reply reaches OnHttpTaskComplete with requestType UserWS.getCheckNo.
		doRequest(UserWS.CheckNoUrl, UserWS.getCheckNoParams(mobile), UserWS.getCheckNo);
	}

	private void doLogin(String mUserName, String mPassword, String loginType) {
		DialogHelper.showLoading(this, "");
		// The reply reaches OnHttpTaskComplete with requestType UserWS.login.
		doRequest(UserWS.url_version_control, UserWS.getLoginParams(mUserName, mPassword, loginType, "0"),UserWS.login);
	}

	private void showRegisterDialog() {
		// The first handler only dismisses the dialog. The second opens phone registration with
		// the number from the last login attempt and finishes this screen.
		DialogHelper.showComfirmDialog(this, "返回", "去注册", "您的手机号尚未注册", new ComfirmDialog.DialogOnclick() {
			@Override
			public void PerDialogclick(ComfirmDialog dialog) {
				dialog.dismiss();
			}
		}, new ComfirmDialog.DialogOnclick() {
			@Override
			public void PerDialogclick(ComfirmDialog dialog) {
				Bundle bundle = new Bundle();
				bundle.putString("mobile", mUserName);
				openActivity(UserRegisterPhoneActivity.class, bundle);
				finish();
				dialog.dismiss();
			}
		});
	}

	/**
	 * 上传推送Id
	 */
	public void postRegisterId() {
		// This reads the key and token from CurrApplication.user, so it may run only after
		// doWithLoginSuccess has set that field.
		doRequest(
				UserInfoWS.url_version_control,
				UserInfoWS.changeRegisterIdParams(
						CurrApplication.user.getKey(),
						CurrApplication.user.getToken(),
						CurrApplication.registrationId),
				UserInfoWS.changeRegisterId);
	}

	@Override
	public void OnHttpFailure(String data) {
		super.OnHttpFailure(data);
		DialogHelper.endLoading();
		showShortToastCenter("链接超时");
		// Only a failed code send, which is recognised by the button text, restarts the countdown;
		// a failed login only shows the toast.
		if ("发送中...".equals(btnGetVerification.getText().toString())) {
			countTask = new TimeCount(5 * 1000, 1000, btnGetVerification);
			countTask.start();
		}
	}

	@Override
	public void OnHttpTaskComplete(String result, String requestType) {
		DialogHelper.endLoading();
		LogUtils.i("result:" + result);
		super.OnHttpTaskComplete(result, requestType);
		// If checkX rejects the response, nothing is parsed and neither request type is handled.
		if(!checkX(result))
			return;

		JSONObject json = JSONObject.parseObject(result);
		if(requestType.equals(UserWS.getCheckNo)){
			// The "result" field is compared as the string "true". Success starts a 60-second
			// countdown (60000/1000); otherwise the server message is shown and a 5-second
			// countdown starts.
			if ("true".equals(FastJsonUtils.getString(json, "result"))) {
				showShortToastCenter("验证码已发送");
				countTask = new TimeCount(60000, 1000, btnGetVerification);
				countTask.start();
			} else {
				showShortToastCenter(FastJsonUtils.getString(json, "message"));
				countTask = new TimeCount(5000, 1000, btnGetVerification);
				countTask.start();
			}
		} else if(requestType.equals(UserWS.login)){
			if ("true".equals(FastJsonUtils.getString(json, "result"))) {
				doWithLoginSuccess(json);

				SharedPreferences sharedPreferences = getSharedPreferences(GlobalData.Login_Choosen, 0);

			} else {
				// Error "7" opens the registration dialog; an empty or any other error shows the
				// server message.
				String error = json.getString("error");
				if(TextUtils.isEmpty(error)){
					showShortToastCenter(FastJsonUtils.getString(json,"message"));
				} else {
					if (error.equals("7")) {
						showRegisterDialog();
					} else {
						showShortToastCenter(FastJsonUtils.getString(json,"message"));
					}
				}
			}
		}
	}

	@Override
	public void OnHttpNetWork(String msg) {
		super.OnHttpNetWork(msg);
		showShortToastCenter(msg);
	}

	private void doWithLoginSuccess(JSONObject json){
		// Each listed field of the "user" object is copied into a new UserMDL.
		JSONObject user_json = json.getJSONObject("user");
		UserMDL user = new UserMDL();
		String userkey = user_json.getString("key");
		String bindid = user_json.getString("bindId");
		String bindtype = user_json.getString("bindType");
		String loginname = user_json.getString("loginName");
		String logintype = user_json.getString("loginType");
		String screenname = user_json.getString("screenName");
		String token = user_json.getString("token");
		String userid = user_json.getString("userId");
		String usermobile = user_json.getString("mobile");
		String wx = user_json.getString("wxOpenId");
		String qq = user_json.getString("qqId");
		String wxUnionId = user_json.getString("wxUnionId");
		user.setKey(userkey);
		user.setBindId(bindid);
		user.setBindType(bindtype);
		user.setLoginName(loginname);
		user.setLoginType(logintype);
		user.setScreenName(screenname);
		user.setToken(token);
		user.setUserId(userid);
		user.setMobile(usermobile);
		user.setWxOpenId(wx);
		user.setQqId(qq);
		user.setWxUnionId(wxUnionId);

		SharedPreferences.Editor loginpreferences = getSharedPreferences( GlobalData.File_Login_Name, 0).edit();
		// The global user is set before postRegisterId, which reads it. Only the key and token are
		// written to the login preferences.
		CurrApplication.user = user;
		loginpreferences.putString(GlobalData.Login_Key, user.getKey());
		loginpreferences.putString(GlobalData.Login_Token, user.getToken());
		loginpreferences.commit();
		GlobalData.hasNewCard = true;
		/** 登陆后，刷新推送id */
		postRegisterId();
		// RESULT_OK reports the successful login to the activity that started this screen.
		setResult(RESULT_OK);
		finish();
	}

	TimeCount countTask;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops the countdown from ticking against the button after the activity is
		// gone.
		if(countTask != null){
			countTask.cancel();
			countTask = null;
		}
	}

	TextView tvAgreement;
}
