/*
 * Changes the logged-in user's phone number in two server steps: request a verification code for
 * the new number, then submit the number with that code. Both buttons check that the number is
 * filled in and passes CheckUtil.isMobileNO before anything is sent. Replies come back through
 * OnHttpTaskComplete, routed by tag. The code button is locked by a TimeCount, 60 seconds after a
 * code is sent or 5 seconds after a failure, so it cannot be pressed again at once.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.utils.TimeCount;
import com.belrero.gxetc.webservice.UserInfoWS;
import com.belrero.gxetc.webservice.UserWS;
import com.belrero.lib.check.CheckUtil;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.lib.net.NetWorkUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 更改登录手机号
 */
public class ChangeLoginPhoneActivity extends BaseActivity {

    /**
     * 手机号码输入框
     */
    private EditText etUserName;
    /**
     * 验证码输入框
     */
    private EditText etPassword;
    TimeCount countTask;
    /**
     * 提交按钮和获取验证码按钮
     */
    private Button btnLogin,btnGetVerification;
    private String mUserName, mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_change_login_mobile);
        setTitle("更改登录手机号");
        initView();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initView() {
        // 账号输入框
        etUserName = (EditText) findViewById(R.id.et_username);
        // Despite its name, etPassword holds the verification code, which is sent as checkNo.
        etPassword=(EditText)findViewById(R.id.et_verification);
        btnLogin = (Button) findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(loginListener);

        btnGetVerification = (Button) findViewById(R.id.btn_get_verification);
        btnGetVerification.setOnClickListener(onClickListener);
    }

    private void getVerification(String mobile){
        doRequest(UserWS.CheckNoUrl,UserWS.getCheckNoParams(mobile),UserWS.getCheckNo);
    }

    /**
     * 提交按钮监听
     */
    View.OnClickListener loginListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Any exception raised while reading the fields or sending the request is caught and
            // only printed, so the tap then gives no visible feedback.
            try {
                mUserName = etUserName.getText().toString();
                mPassword = etPassword.getText().toString();
                if(TextUtils.isEmpty(mUserName)) {
                    showShortToastCenter("请输入手机号");
                }else if(!CheckUtil.isMobileNO(mUserName)){
                    showShortToastCenter("请输入11位手机号");
                }else if(TextUtils.isEmpty(mPassword)) {
                    showShortToastCenter("请输入验证码");
                }else{
                    doChangeLoginPhone(CurrApplication.user.getKey(),
                                    CurrApplication.user.getToken(),mUserName,mPassword);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener onClickListener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_get_verification) {
                mUserName = etUserName.getText().toString();
                if(TextUtils.isEmpty(mUserName)){
                    showShortToastCenter("请输入手机号");
                }else if(!CheckUtil.isMobileNO(mUserName)){
                    showShortToastCenter("请输入11位手机号");
                }else{

                    // With no network, no request is made, but the button is still locked for 5
                    // seconds, as it would be after a failed send.
                    if(!NetWorkUtil.checkNet(ChangeLoginPhoneActivity.this)){
                        showShortToastCenter("无法连接到网络...请稍后再试");

                        countTask = new TimeCount(5 * 1000, 1000, btnGetVerification);
                        countTask.start();
                        return;
                    }

                    // This label also marks that a code request is in flight; OnHttpFailure checks
                    // for it to decide whether to lock the button.
                    btnGetVerification.setText("发送中...");
                    DialogHelper.showLoading(ChangeLoginPhoneActivity.this, "获取验证码");
                    getVerification(mUserName);
                }
            }
        }
    };

    private void doChangeLoginPhone(String key, String token, String mobile, String checkNo){
        DialogHelper.showLoading(this, "");
        doRequest(UserInfoWS.url_version_control, UserInfoWS.changeLoginMobileParams(key, token, mobile, checkNo),
                UserInfoWS.changeLoginMobile);
    }

    @Override
    public void OnHttpFailure(String errorMessage) {
        super.OnHttpFailure(errorMessage);
        DialogHelper.endLoading();
        showShortToastCenter("链接超时");
        // Only a failed code request, which left the button reading "发送中...", starts the 5-second
        // lock; a failed phone change leaves the button alone.
        if ("发送中...".equals(btnGetVerification.getText().toString())) {
            countTask = new TimeCount(5 * 1000, 1000, btnGetVerification);
            countTask.start();
        }
    }

    @Override
    public void OnHttpTaskComplete(String result, String tag) {
        DialogHelper.endLoading();
        LogUtils.i("result:" + result);
        super.OnHttpTaskComplete(result, tag);

        if(!checkX(result))
            return;

        JSONObject jsonObject = JSONObject.parseObject(result);
        if(tag.equals(UserWS.getCheckNo)){
            if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                showShortToastCenter("验证码已发送");
                // After a code is sent the button is locked for 60 seconds, ticking each second.
                countTask = new TimeCount(60 * 1000, 1000,btnGetVerification);
                countTask.start();
            }else{
                showShortToastCenter(FastJsonUtils.getString(jsonObject, "message"));
                // A rejected code request shows the server's message and locks the button for only
                // 5 seconds.
                countTask = new TimeCount(5 * 1000, 1000,btnGetVerification);
                countTask.start();

            }
        }else if(tag.equals(UserInfoWS.changeLoginMobile)){
            if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                showShortToastCenter("修改手机号成功,即将跳转...");

                // The new number is stored on the cached user and the screen closes 1.5 seconds
                // later, so the success toast can be read; the task runs on the Timer's thread and
                // cancels the timer when it ends.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        CurrApplication.user.setMobile(mUserName);
                        finish();
                        timer.cancel();
                    }
                }, 1500);

            }else{
                showShortToastCenter(FastJsonUtils.getString(jsonObject, "message"));
            }
        }

    }

}
