/*
 * Binds a phone number to a third-party login whose id, type and openId come in as intent extras.
 * The user requests an SMS code, then posts the number and code, and each reply returns through
 * OnHttpTaskComplete. Replies that fail checkX are dropped before any branching. On success the
 * parsed user becomes CurrApplication.user, and its key and token are saved to SharedPreferences.
 * GlobalData flags are then set, the registration id is posted for that user and the screen
 * finishes.
 */
package com.belrero.gxetc.ui;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.model.UserMDL;
import com.belrero.gxetc.utils.TimeCount;
import com.belrero.gxetc.webservice.UserInfoWS;
import com.belrero.gxetc.webservice.UserWS;
import com.belrero.lib.check.CheckUtil;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.lib.net.NetWorkUtil;
import com.belrero.lib.widget.ToastUtil;

public class UserThirdLoginBindPhoneActivity extends BaseActivity {

    /**
     * Serves as the Context for ToastUtil calls; it is the activity itself.
     */
    private Context mContext = this;
    private EditText etPhone;
    private EditText etVerification;
    private Button btnGetVerification;
    private Button btnPost;

    private String id;
    private String type;
    private String mobile;
    private String checkNo;
    private String openId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_user_login_bind_phone);
        setTitle("绑定手机");
        // initData reads only intent extras and needs no views, so running it before initView is
        // harmless.
        initData();
        initView();
    }

    private void initData() {
        // id and type are handed to doPost as arguments, while openId is kept only in the field
        // and read there.
        id = getIntent().getExtras().getString("id");
        type = getIntent().getExtras().getString("type");
        openId = getIntent().getExtras().getString("openId");
    }

    private void initView() {
        etPhone = (EditText) findViewById(R.id.et_phone);
        etVerification = (EditText) findViewById(R.id.et_verification);
        btnGetVerification = (Button) findViewById(R.id.btn_get_verification);
        btnGetVerification.setOnClickListener(onclickListener);
        btnPost = (Button) findViewById(R.id.btn_post);
        btnPost.setOnClickListener(onclickListener);
    }

    /**
     * One listener serves both buttons, choosing its branch by view id; any other id matches no
     * case and does nothing.
     */
    View.OnClickListener onclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_get_verification:
                    mobile = etPhone.getText().toString();
                    if (TextUtils.isEmpty(mobile)) {
                        ToastUtil.showShort(mContext, "手机号不能为空");
                        return;
                    }
                    if (!CheckUtil.isMobileNO(mobile)) {
                        showShortToastCenter("请输入11位手机号");
                        return;
                    }
                    if (!NetWorkUtil.checkNet(UserThirdLoginBindPhoneActivity.this)) {
                        showShortToastCenter("无法连接到网络...请稍后再试");
                        countTask = new TimeCount(5 * 1000, 1 * 1000, btnGetVerification);
                        countTask.start();
                        return;
                    }
                    btnGetVerification.setText("发送中...");
                    DialogHelper.showLoading(UserThirdLoginBindPhoneActivity.this, "获取中");
                    getVerification(mobile);
                    break;
                // Posting checks only the mobile format and a non-empty code; unlike the code
                // branch, there is no network test before the request.
                case R.id.btn_post:
                    mobile = etPhone.getText().toString();
                    checkNo = etVerification.getText().toString();
                    if (TextUtils.isEmpty(mobile)) {
                        ToastUtil.showShort(mContext, "手机号不能为空");
                        return;
                    }
                    if (!CheckUtil.isMobileNO(mobile)) {
                        ToastUtil.show(mContext, "请输入11位手机号");
                        return;
                    }
                    if (TextUtils.isEmpty(checkNo)) {
                        ToastUtil.showShort(mContext, "验证码不能为空");
                        return;
                    }
                    doPost(id, mobile, checkNo, type);
                    break;
            }
        }
    };

    private void doPost(String id, String mobile, String checkNo, String type) {
        DialogHelper.showLoading(this, "");
        // The reply is tagged UserWS.thirdLogin, which selects the first branch of
        // OnHttpTaskComplete.
        doRequest(UserWS.url, UserWS.thirdLoginParams(id, openId, type, mobile, checkNo), UserWS.thirdLogin);
    }

    private void doWithLoginSuccess(JSONObject json) {
        // The user comes from the "user" field of the reply; if it parses to null, the editor is
        // committed with no new keys, but the flags are still set and the screen still finishes.
        UserMDL userMDL = FastJsonUtils.parseObjectJSON(json.getString("user"), UserMDL.class);
        SharedPreferences data = getSharedPreferences(GlobalData.File_Login_Name, MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        if (userMDL != null) {
            CurrApplication.user = userMDL;
            editor.putString(GlobalData.Login_Key, userMDL.getKey());
            String token = userMDL.getToken();
            editor.putString(GlobalData.Login_Token, token);
        }
        // commit writes synchronously, so the saved key and token are on disk before the flags
        // change and finish runs.
        editor.commit();
        GlobalData.hasNewCard=true;
        GlobalData.closeActivity = true;
        // postRegisterId reads key and token from CurrApplication.user, so it must run after the
        // assignment above.
        postRegisterId();
        finish();
    }

    public void postRegisterId() {
        // No branch in this class's OnHttpTaskComplete matches changeRegisterId, so its reply gets
        // only the superclass handling and the checkX gate.
        doRequest(UserInfoWS.url_version_control, UserInfoWS.changeRegisterIdParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), CurrApplication.registrationId), UserInfoWS.changeRegisterId);
    }

    TimeCount countTask;

    private void getVerification(String mobile) {
        doRequest(UserWS.CheckNoUrl, UserWS.getCheckNoParams(mobile), UserWS.getCheckNo);
    }

    @Override
    public void OnHttpTaskComplete(String result, String requestType) {
        // The superclass handler runs first; then any result that fails checkX returns before JSON
        // parsing.
        super.OnHttpTaskComplete(result, requestType);
        LogUtils.i(result);
        if (!checkX(result)) {
            return;
        }
        JSONObject json = JSONObject.parseObject(result);
        if (requestType.equals(UserWS.thirdLogin)) {
            if ("true".equals(FastJsonUtils.getString(json, "result"))) {
                doWithLoginSuccess(json);
            } else {
                // Error "4" gets a fixed already-bound message; any other failure shows the server
                // "message" only when it is non-empty.
                if ("4".equals(json.getString("error"))) {
                    showShortToastCenter("该手机号已被绑定，请重新输入");
                } else {
                    String message = FastJsonUtils.getString(json, "message");
                    if (!TextUtils.isEmpty(message))
                        showShortToastCenter(message);
                }
            }
        } else if (requestType.equals(UserWS.getCheckNo)) {
            // The message is read before the result test but shown only when the code request
            // failed.
            String message = FastJsonUtils.getString(json, "message");
            if ("true".equals(FastJsonUtils.getString(json, "result"))) {
                showShortToastCenter("验证码已发送");
                // Success starts a 60000 ms TimeCount in 1000 ms steps on the code button; failure
                // starts a 5000 ms one.
                countTask = new TimeCount(60 * 1000, 1 * 1000, btnGetVerification);
                countTask.start();
            } else {
                if (!TextUtils.isEmpty(message))
                    showShortToastCenter(message);
                countTask = new TimeCount(5 * 1000, 1 * 1000, btnGetVerification);
                countTask.start();
            }
        }
    }

}
