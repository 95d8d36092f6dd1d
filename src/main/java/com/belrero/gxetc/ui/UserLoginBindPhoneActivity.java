/*
 * Binds a phone number as part of a login. The caller passes name, password, type and idtype as
 * extras through openActivityForResult. The user first requests an SMS code for the number, then
 * submits the number and code. All six values are sent to the accountLogin service. On success the
 * user's key and token are saved to the same login preferences that UserCenterActivity reads at
 * resume, the global user is set, hasNewCard is raised, and RESULT_OK is returned.
 */
package com.belrero.gxetc.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.belrero.gxetc.webservice.UserWS;
import com.belrero.lib.check.CheckUtil;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.lib.net.NetWorkUtil;
import com.belrero.lib.widget.ToastUtil;

/**
 * 绑定手机号
 *
 */
public class UserLoginBindPhoneActivity extends BaseActivity {
    /**
     * Login values carried over from the calling screen through intent extras.
     */
    private String name, pwd, type, idtype;
    private EditText etPhone;
    private EditText etVerification;

    private Button btnGetVerification;

    private String mobile, checkNo;
    private Button btnPost;

    /**
     * Assigned at field initialisation, so it refers to this activity instance.
     */
    private Context mContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_user_login_bind_phone);
        setTitle("绑定手机");
        initData();
        initView();
    }

    private void initData() {
        name = getIntent().getStringExtra("name");
        pwd = getIntent().getStringExtra("pwd");
        type = getIntent().getStringExtra("type");
        idtype = getIntent().getStringExtra("idtype");
        // Only when all four extras are missing are they replaced with empty strings; if any one
        // is present, the missing others stay null.
        if (name == null && pwd == null && type == null && idtype == null) {
            LogUtils.e("getIntent()中获取不到数据！");
            name = "";
            pwd = "";
            type = "";
            idtype = "";
        }
    }

    private void initView() {

        etPhone = (EditText) findViewById(R.id.et_phone);
        etVerification = (EditText) findViewById(R.id.et_verification);


        btnGetVerification = (Button) findViewById(R.id.btn_get_verification);
        btnGetVerification.setOnClickListener(onclickListener);

        btnPost = (Button) findViewById(R.id.btn_post);
        btnPost.setOnClickListener(onclickListener);
    }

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
                    // CheckUtil.isMobileNO decides the format; its failure toast asks for an
                    // 11-digit number.
                    if (!CheckUtil.isMobileNO(mobile)) {
                        showShortToastCenter("请输入11位手机号");
                        return;
                    }
                    // When offline, a 5000 ms TimeCount with 1000 ms steps starts on the button,
                    // the same length used when a send fails.
                    boolean isNet = NetWorkUtil.checkNet(UserLoginBindPhoneActivity.this);
                    if (!isNet) {
                        showShortToastCenter("无法连接到网络...请稍后再试");
                        countTask = new TimeCount(5000, 1000, btnGetVerification);
                        countTask.start();
                        return;
                    }
                    // The button shows a sending label while the code request runs; the reply
                    // starts a TimeCount on the same button.
                    btnGetVerification.setText("发送中...");
                    DialogHelper.showLoading(UserLoginBindPhoneActivity.this, "获取中");
                    getVerification(mobile);
                    break;

                case R.id.btn_post:
                    mobile = etPhone.getText().toString();
                    checkNo = etVerification.getText().toString();
                    if (TextUtils.isEmpty(mobile)) {
                        ToastUtil.showShort(mContext, "手机号不能为空");
                        return;
                    }
                    if (TextUtils.isEmpty(checkNo)) {
                        ToastUtil.showShort(mContext, "验证码不能为空");
                        return;
                    }
                    // On submit, phone and code are only checked for non-empty; the number format
                    // is not re-checked here.
                    doPost(name, pwd, type, mobile, checkNo, idtype);
                    break;
            }

        }
    };

    private void doPost(String name, String pwd, String type, String mobile, String checkNo, String idtype) {
        DialogHelper.showLoading(UserLoginBindPhoneActivity.this, "");
        doRequest(UserWS.url, UserWS.getAccountLoginParams(name, pwd, type, mobile, checkNo, idtype), UserWS.accountLogin);
    }

    /**
     * The user comes from the "user" field; the editor is committed and RESULT_OK returned even
     * when that parse yields null.
     */
    private void doWithLoginSuccess(JSONObject object) {
        UserMDL user = FastJsonUtils.parseObjectJSON(object.getString("user"), UserMDL.class);
        SharedPreferences sp = getSharedPreferences(GlobalData.File_Login_Name, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (user != null) {
            CurrApplication.user = user;
            String key = user.getKey();
            // Key and token are stored under the keys UserCenterActivity reads, so its next resume
            // runs connect with them.
            editor.putString(GlobalData.Login_Key, key);
            String token = user.getToken();
            CurrApplication.user.setToken(token);
            editor.putString(GlobalData.Login_Token, token);
        }
        editor.commit();
        GlobalData.hasNewCard = true;
        setResult(RESULT_OK);
        finish();
    }

    private void getVerification(String mobile) {
        doRequest(UserWS.CheckNoUrl, UserWS.getCheckNoParams(mobile), UserWS.getCheckNo);
    }

    /**
     * Holds the most recently started countdown; each start replaces the reference.
     */
    TimeCount countTask;

    @Override
    public void OnHttpTaskComplete(String content, String url) {
        super.OnHttpTaskComplete(content, url);
        if (!checkX(content))
            return;
        JSONObject object = JSONObject.parseObject(content);
        // Any server message is toasted before the result is checked, so it shows for both success
        // and failure.
        if (url.equals(UserWS.accountLogin)) {
            String msg = FastJsonUtils.getString(object, "message");
            if (!TextUtils.isEmpty(msg))
                showShortToastCenter(msg);
            if ("true".equals(FastJsonUtils.getString(object, "result"))) {
                doWithLoginSuccess(object);
            }
        } else if (url.equals(UserWS.getCheckNo)) {
            String msg = FastJsonUtils.getString(object, "message");
            if ("true".equals(FastJsonUtils.getString(object, "result"))) {
                showShortToastCenter("验证码已发送");
                // A successful send starts a 60000 ms countdown with 1000 ms steps on the button;
                // a failed send uses 5000 ms.
                countTask = new TimeCount(60000, 1000, btnGetVerification);
                countTask.start();
            } else {
                countTask = new TimeCount(5000, 1000, btnGetVerification);
                countTask.start();
                if (!TextUtils.isEmpty(msg))
                    showShortToastCenter(msg);
            }
        }
    }

    /**
     * ctx is cast to Activity, so it must be one; the id argument is stored under the "name"
     * extra, and the result returns to ctx under requestCode.
     */
    public static void openActivityForResult(Context ctx, String id, String pwd, String type, String idtype, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(ctx, UserLoginBindPhoneActivity.class);
        intent.putExtra("name", id);
        intent.putExtra("pwd", pwd);
        intent.putExtra("type", type);
        intent.putExtra("idtype", idtype);
        ((Activity) ctx).startActivityForResult(intent, requestCode);
    }
}
