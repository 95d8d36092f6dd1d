/*
 * Resets the pay password in three server round trips. The card number is sent to fetch the
 * reserved mobile (forgetPwdStepOne). After the user confirms in a dialog, a verification code is
 * requested for that mobile (getCheckNo). The new password is then sent MD5-encoded together with
 * the code and the mobile (forgetPwdStepTwo). Every reply arrives in OnHttpTaskComplete and is
 * routed by its tag. mMobile is the shared state that links step one to the final submit.
 */
package com.belrero.gxetc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.utils.SecurityUtil;
import com.belrero.gxetc.utils.TimeCount;
import com.belrero.gxetc.webservice.UserWS;
import com.belrero.lib.check.CheckUtil;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.lib.net.NetWorkUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 忘记支付密码
 */
public class ForgetPayPwdActivity extends BaseActivity {

	private EditText etCard, etCheckNo, etNewPwd,etConfirmNewPwd;
	/**
	 * mMobile is set only by a successful step-one reply, and the submit handler refuses to
	 * continue while it is empty.
	 */
	private String mCard, mCheckNo, mNewPwd, mConfirmNewPwd,mMobile;
	private Button btnNext,btnGetVerification;
	/**
	 * Replaced with a new TimeCount on btnGetVerification each time one is needed: 5000 after
	 * offline or failed attempts, 60000 after a code is sent.
	 */
	TimeCount countTask;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseContentLayout(R.layout.activity_forget_pay_pwd);
		setTitle("设置支付密码");
		initView();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initView() {
		etCard = (EditText) findViewById(R.id.et_card);
		etCheckNo = (EditText) findViewById(R.id.et_verification);
		etNewPwd = (EditText) findViewById(R.id.et_pwd);
		etConfirmNewPwd = (EditText) findViewById(R.id.et_pwd_confirm);
		btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setOnClickListener(changePayPwdListener);
		btnGetVerification = (Button) findViewById(R.id.btn_get_verification);
		btnGetVerification.setOnClickListener(onClickListener);
		// getExtras() must not be null, so callers always pass a bundle. ForgetPwdMainActivity
		// passes an empty "card", which skips the automatic request. A non-empty card fills the
		// field and runs the same checks as tapping "get verification".
		mCard = getIntent().getExtras().getString("card");
		LogUtils.i(mCard);
		if(!TextUtils.isEmpty(mCard)){
			etCard.setText(mCard);
			btnGetVerification.performClick();
		}
	}
	
	/* 
	 * 获取手机号
	 */
	private void getPhone(String card){
		// The loading dialog is closed again in OnHttpTaskComplete or OnHttpFailure.
		DialogHelper.showLoading(ForgetPayPwdActivity.this, "");
		doRequest(UserWS.url_version_control, UserWS.forgetPwdStepOneParams(card), UserWS.forgetPwdStepOne);
	}
	
	/* 
	 * 获取验证码
	 */
	private void getVerification(String mobile){
		// No loading dialog is opened here because the confirm dialog's handler opens one before
		// calling this.
		doRequest(UserWS.CheckNoUrl, UserWS.getCheckNoParams(mobile), UserWS.getCheckNo);
	}

	/* 
	 * 忘记支付密码修改
	 */
	private void changePayPwd(String card, String pwd, String verifyCode, String mobile) {
		DialogHelper.showLoading(ForgetPayPwdActivity.this, "");
		try {
			// Only the MD5 of the password is sent. If encoding throws, the exception is printed
			// and no request is made.
			doRequest(UserWS.url_version_control, UserWS.forgetPwdStepTwoParams(card, SecurityUtil.md5Encode(pwd), verifyCode, mobile), UserWS.forgetPwdStepTwo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* 
	 * 修改支付密码
	 */
	View.OnClickListener changePayPwdListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// All fields are re-read on each click. Checks run in order (card present, card
				// format, mobile fetched, code, password, confirmation, match, password rule), and
				// only the first failure is reported.
				mCard = etCard.getText().toString();
				mCheckNo = etCheckNo.getText().toString();
				mNewPwd = etNewPwd.getText().toString();
				mConfirmNewPwd = etConfirmNewPwd.getText().toString();
				if(TextUtils.isEmpty(mCard)){
					showShortToastCenter("请输入八桂行卡号");
					return;
				}
				if(!CheckUtil.isETCCardNO(mCard)){
					showShortToastCenter("输入有误，请输入20位八桂行卡号");
					return;
				}
				// An empty mMobile means step one never succeeded, so the user is sent back to
				// request a code first.
				if(TextUtils.isEmpty(mMobile)){
					showShortToastCenter("请点击获取验证码！");
					return;
				}
				else if(TextUtils.isEmpty(mCheckNo)){
					showShortToastCenter("请输入验证码");
					return;
				}
				else if (TextUtils.isEmpty(mNewPwd)) {
					showShortToastCenter("请输入新密码");
				}
				else if (TextUtils.isEmpty(mConfirmNewPwd)) {
					showShortToastCenter("请再次输入密码");
				}
				else if (!mNewPwd.equals(mConfirmNewPwd)) {
					showShortToastCenter("两次输入的密码不一致，请重新输入");
				}
				else if(!CheckUtil.isPasswordStandard(mNewPwd)||!CheckUtil.isPasswordStandard(mConfirmNewPwd)){
					showShortToastCenter("请输入6~16位密码，由字母、数字组成");
				}
				else {
					changePayPwd(mCard, mNewPwd, mCheckNo, mMobile);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/* 
	 * 获取验证码
	 * 
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			// Only btn_get_verification is handled; clicks from any other view do nothing.
			switch (id) {
			case R.id.btn_get_verification:
				mCard = etCard.getText().toString();
				if(TextUtils.isEmpty(mCard)){
					showShortToastCenter("请输入八桂行卡号");
					return;
				}
				if(!CheckUtil.isETCCardNO(mCard)){
					showShortToastCenter("输入有误，请输入20位八桂行卡号");
					return;
				}
				// When offline, no request is made and a 5000 countdown starts on the button.
				if(!NetWorkUtil.checkNet(ForgetPayPwdActivity.this)){
					showShortToastCenter("无法连接到网络...请稍后再试");
					countTask = new TimeCount(5000, 1000, btnGetVerification);
					countTask.start();
					return;
				}
				// The step-one reply supplies the mobile and then opens showGetPhoneDialog.
				getPhone(mCard);
				break;
			}
		}
	};
	
	//显示获取手机号码
	private void showGetPhoneDialog(final String mobile) {
		// "返回" only dismisses. "确认" rechecks the network before requesting a code, and the dialog
		// is dismissed in both branches.
		DialogHelper.showComfirmDialog(ForgetPayPwdActivity.this, "返回", "确认",
				"是否向您的预留手机号" +CheckUtil. setMobileMosaic(mobile) + "发送验证码？",
				new ComfirmDialog.DialogOnclick() {

					@Override
					public void PerDialogclick(ComfirmDialog dialog) {
						dialog.dismiss();
					}
				}, new ComfirmDialog.DialogOnclick() {

					@Override
					public void PerDialogclick(ComfirmDialog dialog) {
						if(!NetWorkUtil.checkNet(ForgetPayPwdActivity.this)){
							showShortToastCenter("无法连接到网络...请稍后再试");
							countTask = new TimeCount(5000, 1000, btnGetVerification);
							countTask.start();
						} else {
							// The "sending" text stays on the button until the getCheckNo reply
							// starts a countdown.
							btnGetVerification.setText("发送中...");
							DialogHelper.showLoading(ForgetPayPwdActivity.this, "获取中");
							getVerification(mobile);
						}
						dialog.dismiss();
					}
				});
	}
	
	@Override
	public void OnHttpFailure(String msg) {
		super.OnHttpFailure(msg);
		// Used for every request tag, so any failed step closes the loading dialog and shows the
		// same timeout toast.
		DialogHelper.endLoading();
		showShortToastCenter("链接超时");
	}

	@Override
	public void OnHttpTaskComplete(String result, String tag) {
		DialogHelper.endLoading();
		LogUtils.i("result:" + result);
		super.OnHttpTaskComplete(result, tag);
		// Each reply is expected to carry a string "result", and only the exact value "true"
		// counts as success; otherwise "message" is shown.
		JSONObject obj = JSONObject.parseObject(result);
		if (tag.equals(UserWS.forgetPwdStepOne)) {
			String status = FastJsonUtils.getString(obj, "result");
			if ("true".equals(status)) {
				mMobile = FastJsonUtils.getString(obj, "mobile");
				showGetPhoneDialog(mMobile);
			} else {
				showShortToastCenter(FastJsonUtils.getString(obj, "message"));
			}
		} else if (tag.equals(UserWS.getCheckNo)) {
			String status = FastJsonUtils.getString(obj, "result");
			if ("true".equals(status)) {
				// A sent code locks the button for 60000; a refused one (below) for only 5000.
				countTask = new TimeCount(60000, 1000, btnGetVerification);
				countTask.start();
				showShortToastCenter("获取验证码成功！");
			} else {
				countTask = new TimeCount(5000, 1000, btnGetVerification);
				countTask.start();
				showShortToastCenter(FastJsonUtils.getString(obj, "message"));
			}
		} else if (tag.equals(UserWS.forgetPwdStepTwo)) {
			String status = FastJsonUtils.getString(obj, "result");
			if ("true".equals(status)) {
				showShortToastCenter("修改支付密码成功,即将跳转...");
				// After 2000 the Timer thread returns the card to the caller with RESULT_OK and
				// finishes. mCard holds the value read at the last submit.
				final Timer timer=new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						Intent intent = new Intent();
						Bundle bundle=new Bundle();
						bundle.putString("card", mCard);
						intent.putExtras(bundle);
						ForgetPayPwdActivity.this.setResult(RESULT_OK, intent);
						ForgetPayPwdActivity.this.finish();
						timer.cancel();
					}
				}, 2000);
			} else {
				showShortToastCenter(FastJsonUtils.getString(obj, "message"));
			}
		}
	}
}
