/*
 * Binds a card account to the logged-in user in three stages. First the user enters a card number
 * and taps for a code, and getPhone looks up the account's stored mobile number. After a confirm
 * dialog, getVerification starts a 60 s countdown and asks for an SMS code. Finally the login
 * button, enabled only while the agreement box is ticked, checks the inputs and calls doBind with
 * rebind "0". Server error "9" offers a rebind that sends "1". Every response comes back to
 * OnHttpTaskComplete, which branches on the task tag, while mCardNo, mMobile, mPassword and
 * mCheckNo carry state between the stages.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.utils.SecurityUtil;
import com.belrero.gxetc.utils.TimeCount;
import com.belrero.gxetc.webservice.BindWS;
import com.belrero.gxetc.webservice.UserWS;
import com.belrero.lib.check.CheckUtil;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.lib.net.NetWorkUtil;

public class BindCardActivity extends BaseActivity {

    /**
     * Request code for the forgot-pay-password screen, whose result sends back a card number under
     * "card".
     */
    private static final int REQUESTCODE_FORGET_PAY_PWD = 1;

    /**
     * 界面
     */
    private ImageView ivIcon;

    private EditText etCardNo;

    private EditText etPassword;

    private EditText etCheckNo;

    private Button btnLogin;

    private TextView tvAgreement;

    /**
     * Agreement box; ticking it enables btnLogin and unticking it disables it.
     */
    CheckBox checkBox;

    /**
     * Countdown on the get-code button; each new one replaces the field, and it runs 60000 ms
     * after a code request or 5000 ms after a failure or offline tap, ticking every 1000 ms.
     */
    TimeCount countTask;

    private Button btnGetVerifycation;

    private TextView tvForgetPw;

    /**
     * 数据
     */
    private String mCardNo;

    /**
     * Kept as typed so a rebind can resend it; it is hashed with MD5 only when doBind builds the
     * request.
     */
    private String mPassword;

    private String mCheckNo;

    /**
     * Set only from a successful phone lookup and sent with the bind request; it stays null until
     * then.
     */
    private String mMobile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_bind);
        setTitle("绑定八桂行账户");
        initView();
    }

    private void initView() {
        ivIcon = (ImageView) findViewById(R.id.iv_icon);
        ivIcon.setImageResource(R.drawable.ic_bind_etc);
        etCardNo = (EditText) findViewById(R.id.et_cardno);
        etPassword = (EditText) findViewById(R.id.et_password);
        etCheckNo = (EditText) findViewById(R.id.et_verification);
        btnLogin = (Button) findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(loginListener);
        btnGetVerifycation = (Button) findViewById(R.id.btn_get_verification);
        btnGetVerifycation.setOnClickListener(onclickListener);
        tvForgetPw = (TextView) findViewById(R.id.tv_forger_pw);
        tvForgetPw.setOnClickListener(onclickListener);
        tvAgreement = (TextView) findViewById(R.id.tv_agreement);
        tvAgreement.setOnClickListener(onclickListener);
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    btnLogin.setEnabled(true);
                } else {
                    btnLogin.setEnabled(false);
                }
            }
        });
    }

    View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Fields are read again on every tap, so edits made after getting the code are
                // used.
                mCardNo = etCardNo.getText().toString();
                mPassword = etPassword.getText().toString();
                mCheckNo = etCheckNo.getText().toString();
                if (TextUtils.isEmpty(mCardNo)) {
                    showShortToastCenter("请输入八桂行卡号");
                    return;
                }
                // Checks run in order, and the first one that fails shows its toast and stops the
                // bind.
                if (!CheckUtil.isETCCardNO(mCardNo)) {
                    showShortToastCenter("输入有误，请输入20位八桂行卡号");
                    return;
                }
                if (TextUtils.isEmpty(mPassword)) {
                    showShortToastCenter("请输入密码");
                    return;
                }
                if (!CheckUtil.isETCPwd(mPassword)) {
                    showShortToastCenter("输入有误，请输入6位账户支付密码");
                    return;
                }
                // Only checks that the field is not empty, not that a code was requested in this
                // session.
                if (TextUtils.isEmpty(mCheckNo)) {
                    showShortToastCenter("请先获取验证码");
                    return;
                }
                // Without a logged-in user no request is made and the login dialog is shown.
                if (CurrApplication.user != null) {
                    doBind(CurrApplication.user.getKey(), CurrApplication.user.getToken(),
                            mPassword, mCheckNo, mMobile, mCardNo, "0");
                } else {
                    showLoginDialog();
                }

            } catch (Exception e) {
                // doBind declares Exception; anything thrown while building the request is only
                // printed.
                e.printStackTrace();
            }
        }
    };


    View.OnClickListener onclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_forger_pw://忘记密码
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isOldPwd", false);
                    bundle.putString("card", etCardNo.getText().toString());
                    // Passes the current card field text; the card sent back is handled in
                    // onActivityResult.
                    openActivityForResult(ForgetPayPwdActivity.class, bundle, REQUESTCODE_FORGET_PAY_PWD);
                    break;
                case R.id.tv_agreement://绑定协议
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("url", getResources().getString(R.string.bind_url));
                    openActivity(WebViewActivity.class, bundle2);
                    break;
                case R.id.btn_get_verification:
                    // The code button repeats the card-number checks, because the phone lookup is
                    // keyed on the card number.
                    mCardNo = etCardNo.getText().toString();
                    if (TextUtils.isEmpty(mCardNo)) {
                        showShortToastCenter("请输入八桂行卡号");
                        return;
                    }
                    if (!CheckUtil.isETCCardNO(mCardNo)) {
                        showShortToastCenter("输入有误，请输入20位八桂行卡号");
                        return;
                    }
                    // When offline no request is sent, and a 5000 ms countdown is put on the
                    // button instead.
                    if (!NetWorkUtil.checkNet(BindCardActivity.this)) {
                        showShortToastCenter("无法连接到网络...请稍后再试");
                        countTask = new TimeCount(5000, 1000, btnGetVerifycation);
                        countTask.start();
                    } else {
                        getPhone(etCardNo.getText().toString());
                    }
                    break;
            }
        }
    };

    /**
     * 绑定账户
     *
     * @param rebind  0不确定是否绑定 1确定绑定
     */
    private void doBind(String key, String token, String pwd, String checkno, String mobile, String bindId,
                        String rebind) throws Exception {
        // The loading dialog is closed at the top of OnHttpTaskComplete.
        DialogHelper.showLoading(this, "");
        // The password is MD5-hashed before sending, and the card number goes as bindId.
        doRequest(BindWS.url_version_control, BindWS.bindCustParams(key, token, SecurityUtil.md5Encode(pwd),
                checkno, mobile, bindId, rebind), BindWS.bindCust);
    }

    /**
     * 获取手机号码
     */
    private void getPhone(String userid) {
        DialogHelper.showLoading(this, "获取验证码");
        doRequest(UserWS.url_version_control, UserWS.forgetPwdStepOneParams(userid),
                UserWS.forgetPwdStepOne);
    }

    /**
     * 获取验证码
     */
    private void getVerification(String mobile) {
        // The countdown starts before the request so the button is blocked while it is in flight;
        // the response handler cancels and restarts it.
        countTask = new TimeCount(60000, 1000, btnGetVerifycation);
        countTask.start();
        doRequest(UserWS.CheckNoUrl, UserWS.getCheckNoParams(mobile), UserWS.getCheckNo);
    }


    @Override
    public void OnHttpTaskComplete(String result, String taskTag) {
        // Every response closes the loading dialog first, then returns early if checkX rejects the
        // result.
        DialogHelper.endLoading();
        if (!checkX(result)) {
            return;
        }
        LogUtils.i("result:" + result);
        JSONObject object = JSONObject.parseObject(result);
        if (taskTag.equals(BindWS.bindCust)) {
            // On success the user is marked bound with bindType "1" and bindId set to the card
            // number, GlobalData.hasNewCard is raised, and the page closes with RESULT_OK.
            if ("true".equals(FastJsonUtils.getString(object, "result"))) {
                CurrApplication.user.setBindType("1");
                CurrApplication.user.setBindId(mCardNo);
                GlobalData.hasNewCard = true;
                setResult(RESULT_OK);
                finish();
            } else {
                String errorCode = FastJsonUtils.getString(object, "error");
                if (!TextUtils.isEmpty(errorCode)) {
                    // "10" means no code was requested, and "9" means the card is already bound,
                    // which opens the rebind dialog with the returned mobile; any other code shows
                    // a message only if one is present.
                    if (errorCode.equals("10")) {
                        showShortToastCenter("请先获取验证码！");
                    }
                    //  9 卡片已绑定账户，是否要进行账户重新绑定
                    else if (errorCode.equals("9")) {
                         showBindDialog(FastJsonUtils.getString(object, "mobile"));
                    } else if (object.containsKey("message")) {
                        showShortToastCenter(FastJsonUtils.getString(object, "message"));
                    }
                } else {
                    showShortToastCenter(FastJsonUtils.getString(object, "message"));
                }
            }
        } else if (taskTag.equals(UserWS.forgetPwdStepOne)) {
            if ("true".equals(FastJsonUtils.getString(object, "result"))) {
                // Stored for the confirm dialog and for the later bind request.
                mMobile = FastJsonUtils.getString(object, "mobile");
                showGetPhoneDialog(mMobile);
            } else {
                showShortToastCenter(FastJsonUtils.getString(object, "message"));
            }
        } else if (taskTag.equals(UserWS.getCheckNo)) {
            // Cancels the countdown started in getVerification, then starts 60000 ms on success or
            // 5000 ms on failure.
            if (countTask != null) {
                countTask.cancel();
            }
            if ("true".equals(FastJsonUtils.getString(object, "result"))) {
                countTask = new TimeCount(60000, 1000, btnGetVerifycation);
                countTask.start();
                showShortToastCenter("获取验证码成功！");
            } else {
                countTask = new TimeCount(5000, 1000, btnGetVerifycation);
                countTask.start();
                showShortToastCenter(FastJsonUtils.getString(object, "message"));
            }
        }
    }

    /**
     * 账号已经被绑定，是否更换绑定
     *
     * @param mobile 绑定的手机号
     */
    private void showBindDialog(String mobile) {
        // Confirming repeats doBind with the values from the last login tap and rebind "1"; Back
        // just closes the dialog.
        DialogHelper.showComfirmDialog(BindCardActivity.this, "返回", "确认绑定",
                "该账户已被" + CheckUtil.setMobileMosaic(mobile) + "绑定，是否解绑后绑定？", new ComfirmDialog.DialogOnclick() {
                    @Override
                    public void PerDialogclick(ComfirmDialog comfirmDialog) {
                        comfirmDialog.dismiss();
                    }
                }, new ComfirmDialog.DialogOnclick() {
                    @Override
                    public void PerDialogclick(ComfirmDialog comfirmDialog) {
                        try {
                            doBind(CurrApplication.user.getKey(), CurrApplication.user.getToken(),
                                    mPassword, mCheckNo, mMobile, mCardNo, "1");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        comfirmDialog.dismiss();
                    }
                });
    }

    /**
     * 获取验证码
     *
     * @param mobile 绑定的手机号
     */
    private void showGetPhoneDialog(String mobile) {
        DialogHelper.showComfirmDialog(BindCardActivity.this, "返回", "确认",
                "是否向您的预留手机号" + CheckUtil.setMobileMosaic(mobile) + "发送验证码？",
                new ComfirmDialog.DialogOnclick() {
                    @Override
                    public void PerDialogclick(ComfirmDialog comfirmDialog) {
                        comfirmDialog.dismiss();
                    }
                }, new ComfirmDialog.DialogOnclick() {
                    @Override
                    public void PerDialogclick(ComfirmDialog comfirmDialog) {
                        // The network is checked again at confirm time, because it may have
                        // dropped since the lookup.
                        if (!NetWorkUtil.checkNet(BindCardActivity.this)) {
                            showShortToastCenter("无法连接到网络...请稍后再试");
                            countTask = new TimeCount(5000, 1000, btnGetVerifycation);
                            countTask.start();
                        } else {
                            // The label shows sending until the countdown started in
                            // getVerification takes over the button.
                            btnGetVerifycation.setText("发送中...");
                            getVerification(mMobile);
                        }
                        comfirmDialog.dismiss();
                    }
                });
    }

    @Override
    public void OnHttpFailure(String result) {
        super.OnHttpFailure(result);
        LogUtils.e("OnHttpFailure");
        // The failure text is shown to the user as it is.
        showShortToastCenter(result);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUESTCODE_FORGET_PAY_PWD && resultCode == RESULT_OK) {
            // The card number returned from the forgot-password screen fills the card field again.
            mCardNo = data.getStringExtra("card");
            etCardNo.setText(mCardNo);
        }
    }
}
