/*
 * Runs new-user registration by phone: the mobile number, SMS code, password and its confirmation
 * are checked locally first. Then one of two server calls goes out through doRequest, either the
 * code request or the registration. Each response comes back through OnHttpTaskComplete, which
 * picks a branch by the tag passed as the last doRequest argument. A successful registration
 * returns the mobile and the typed password to the caller as a RESULT_OK result and finishes. An
 * "already registered" reply instead offers to return the same data for login. The register button
 * follows the agreement checkbox, and a valid "mobile" extra at start triggers the code request at
 * once.
 */
package com.belrero.gxetc.ui;

import android.content.Intent;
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
import com.belrero.gxetc.utils.SecurityUtil;
import com.belrero.gxetc.utils.TimeCount;
import com.belrero.gxetc.webservice.UserWS;
import com.belrero.lib.check.CheckUtil;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.lib.net.NetWorkUtil;

public class UserRegisterPhoneActivity extends BaseActivity {
    private EditText etMobile;
    private EditText etCheckNo;
    private EditText etPwd;
    private EditText etConfirmPwd;

    private Button btnGetVerificationCode;
    private Button btnRegister;

    /**
     * These hold the field text as last read by a click handler; mMobile and mPwd are later copied
     * into the result bundle, so they must reflect the values that were submitted.
     */
    private String mMobile;
    private String mCheckNo;
    private String mPwd;
    private String mConfirmPwd;
    private CheckBox checkBox;
    private TextView tvAgreement;
    private TextView tvPrivacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_user_register_phone);
        setTitle("新用户注册");
        initView();
        // initData runs after initView because it writes into etMobile and clicks
        // btnGetVerificationCode, both of which initView looks up.
        initData();
    }

    private void initView() {
        etMobile = (EditText) findViewById(R.id.et_mobile);
        etCheckNo = (EditText) findViewById(R.id.et_check_no);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        etConfirmPwd = (EditText) findViewById(R.id.et_pwd_confirm);

        btnGetVerificationCode = (Button) findViewById(R.id.btn_check_no);
        btnGetVerificationCode.setOnClickListener(onClickListener);
        btnRegister = (Button) findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(registerListener);
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        // Ticking the box enables registration and unticking disables it, so registerListener can
        // only fire while the box is checked.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    btnRegister.setEnabled(true);
                } else {
                    btnRegister.setEnabled(false);
                }
            }
        });
        tvAgreement = (TextView) findViewById(R.id.tv_agreement);
        tvAgreement.setOnClickListener(onClickListener);
        tvPrivacy = (TextView) findViewById(R.id.tv_privacy);
        tvPrivacy.setOnClickListener(onClickListener);
    }

    private void initData() {
        // The "mobile" extra is trimmed only for the emptiness test; CheckUtil receives the
        // untrimmed value, so surrounding spaces are judged by CheckUtil's rules.
        mMobile = getIntent().getExtras().getString("mobile");
        if (!TextUtils.isEmpty(mMobile.trim()) && CheckUtil.isMobileNO(mMobile)) {
            etMobile.setText(mMobile);
            // performClick sends the click to onClickListener, so the prefilled number passes
            // through the same checks and network test as a user tap.
            btnGetVerificationCode.performClick();
        }
    }

    /**
     * Shown when the register reply carries error "8"; the first button only closes the dialog,
     * and the second finishes this screen with the credentials as its result.
     */
    private void showLogin2Dialog() {
        DialogHelper.showComfirmDialog(this, "返回", "去登录", "您的手机号已被注册，是否去登录？", new ComfirmDialog.DialogOnclick() {
            @Override
            public void PerDialogclick(ComfirmDialog dialog) {
                dialog.dismiss();
            }
        }, new ComfirmDialog.DialogOnclick() {
            @Override
            public void PerDialogclick(ComfirmDialog dialog) {
                Intent intent = new Intent(UserRegisterPhoneActivity.this, UserLoginNewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("username", mMobile);
                // mPwd is the plain text from the password field, not the hash that doRegister
                // sends.
                bundle.putString("pwd", mPwd);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
                dialog.dismiss();
            }
        });

    }


    /**
     * Checks run in a fixed order and the first failure shows its toast and returns, so only one
     * message appears per tap; for example, "123" is non-empty but fails isMobileNO and stops
     * there.
     */
    View.OnClickListener registerListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                mMobile = etMobile.getText().toString();
                mCheckNo = etCheckNo.getText().toString();
                mPwd = etPwd.getText().toString();
                mConfirmPwd = etConfirmPwd.getText().toString();

                if (TextUtils.isEmpty(mMobile)) {
                    showShortToastCenter("手机号不能为空");
                    return;
                }
                if (!CheckUtil.isMobileNO(mMobile)) {
                    showShortToastCenter("请输入11位手机号");
                    return;
                }
                if (TextUtils.isEmpty(mCheckNo)) {
                    showShortToastCenter("请输入验证码");
                    return;
                }
                if (TextUtils.isEmpty(mPwd)) {
                    showShortToastCenter("请输入密码");
                    return;
                }
                if (TextUtils.isEmpty(mConfirmPwd)) {
                    showShortToastCenter("请再次输入密码");
                    return;
                }
                // Equality is tested before format, so two different entries get the mismatch
                // message even if both are also badly formed.
                if (!mPwd.equals(mConfirmPwd)) {
                    showShortToastCenter("两次输入的密码不一致，请重新输入");
                    return;
                }
                // Because the two strings are equal at this point, both calls give the same
                // answer; a failing password shows the format toast and sends nothing.
                if (!CheckUtil.isPasswordStandard(mPwd) || !CheckUtil.isPasswordStandard(mConfirmPwd)) {
                    showShortToastCenter("请输入6~16位密码，由字母、数字组成");
                } else {
                    doRegister(mMobile, mCheckNo, mPwd);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void doRegister(String mobile, String checkno, String pwd) throws Exception {
        DialogHelper.showLoading(this, "");
        // The password is MD5-encoded by SecurityUtil before it goes into the register parameters,
        // and the UserWS.register tag routes the reply to the first branch of OnHttpTaskComplete.
        doRequest(UserWS.url_version_control, UserWS.registerParams(mobile, checkno, SecurityUtil.md5Encode(pwd)), UserWS.register);
    }

    /**
     * Only reached when the register reply has result "true"; the returned bundle uses the same
     * "username"/"pwd" keys as the login-dialog path, so the caller handles both alike.
     */
    private void doWithRegisterSuccess(JSONObject json) {
        showShortToastCenter("注册成功");
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("username", mMobile);
        bundle.putString("pwd", mPwd);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Holds the TimeCount most recently started for the code button; each start replaces the
     * reference.
     */
    TimeCount countTask;

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_check_no:
                    mMobile = (etMobile.getText().toString());
                    if (TextUtils.isEmpty(mMobile)) {
                        showShortToastCenter("手机号不能为空");
                        return;
                    }
                    if (!CheckUtil.isMobileNO(mMobile)) {
                        showShortToastCenter("请输入11位手机号");
                        return;
                    }
                    // With no network, nothing is sent; a 5000 ms TimeCount with 1000 ms steps is
                    // started on the code button instead.
                    if (!NetWorkUtil.checkNet(UserRegisterPhoneActivity.this)) {
                        showShortToastCenter("无法连接到网络...请稍后再试");
                        countTask = new TimeCount(5 * 1000, 1 * 1000, btnGetVerificationCode);
                        countTask.start();
                        return;
                    }
                    // The button label changes before the request goes out, and the loading dialog
                    // stays up until OnHttpTaskComplete calls endLoading.
                    btnGetVerificationCode.setText("发送中...");
                    DialogHelper.showLoading(UserRegisterPhoneActivity.this, "获取验证码");
                    getVerification(mMobile);
                    break;
                case R.id.tv_agreement:
                    Bundle bundle = new Bundle();
                    bundle.putString("url", getResources().getString(R.string.login_url));
                    openActivity(WebViewActivity.class, bundle);
                    break;
                case R.id.tv_privacy:
                    bundle = new Bundle();
                    bundle.putString("url", getResources().getString(R.string.privacy_url));
                    openActivity(WebViewActivity.class, bundle);
                    break;
                default:
                    break;
            }
        }

    };

    private void getVerification(String mobile) {
        DialogHelper.showLoading(this, "");
        doRequest(UserWS.CheckNoUrl, UserWS.getCheckNoParams(mobile), UserWS.getCheckNo);
    }

    @Override
    public void OnHttpTaskComplete(String result, String requestType) {
        // endLoading runs before any parsing, so the loading dialog closes for every reply,
        // including one that fails later.
        DialogHelper.endLoading();
        LogUtils.i("result:" + result);
        JSONObject json = JSONObject.parseObject(result);
        if (requestType.equals(UserWS.register)) {
            // Only the exact string "true" under "result" counts as success; a missing or other
            // value falls through to the error checks.
            if ("true".equals(FastJsonUtils.getString(json, "result"))) {
                doWithRegisterSuccess(json);
            } else
            if ("8".equals(json.getString("error"))) {
                showLogin2Dialog();
            } else {
                showMsg(json);
            }
        } else if (requestType.equals(UserWS.getCheckNo)) {
            if ("true".equals(FastJsonUtils.getString(json, "result"))) {
                showShortToastCenter("验证码已发送");
                // A sent code starts a 60000 ms countdown in 1000 ms steps, while a failed request
                // starts only 5000 ms, so a retry is possible sooner.
                countTask = new TimeCount(60 * 1000, 1 * 1000, btnGetVerificationCode);
                countTask.start();
            } else {
                String message = FastJsonUtils.getString(json, "message");
                showShortToastCenter(message);
                countTask = new TimeCount(5 * 1000, 1 * 1000, btnGetVerificationCode);
                countTask.start();
            }
        }
    }

}
