/*
 * Changes the payment password. Three inputs are checked in a fixed order: each is non-empty, both
 * new entries are exactly six characters, and the two new entries match. All three values then go
 * through SecurityUtil.md5Encode and are sent with the current user's key and token. A "true"
 * reply toasts success and closes the screen; any other reply is handed to showMsg.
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
import com.belrero.gxetc.utils.SecurityUtil;
import com.belrero.gxetc.webservice.UserInfoWS;
import com.belrero.lib.net.FastJsonUtils;

/**
 * 修改支付密码页面
 *
 */
public class UserChangePayPwdActivity extends BaseActivity {

    private EditText et_old_pass, et_new_pass, et_new_again;
    private Button btn_enter;

    /**
     * Hold the encoded values sent in the request, not the raw text.
     */
    private String old, new_first, new_again;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_user_chang_password);
        setTitle("修改密码");
        initView();
    }

    private void initView() {
        et_old_pass = (EditText) findViewById(R.id.et_old_pass);
        et_new_pass = (EditText) findViewById(R.id.et_new_pass);
        et_new_again = (EditText) findViewById(R.id.et_new_again);
        btn_enter = (Button) findViewById(R.id.btn_enter);
        btn_enter.setOnClickListener(onclickListener);
    }

    View.OnClickListener onclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_enter) {
                // The first failed check toasts and returns; for example, old "123" with new
                // "12345" twice passes the empty checks and stops at the six-character check.
                if (TextUtils.isEmpty(et_old_pass.getText().toString())) {
                    showShortToastCenter("请输入旧密码");
                    return;
                }
                if (TextUtils.isEmpty(et_new_pass.getText().toString())) {
                    showShortToastCenter("请输入新密码");
                    return;
                }
                if (TextUtils.isEmpty(et_new_again.getText().toString())) {
                    showShortToastCenter("请再次输入新密码");
                    return;
                }
                // Only the length is checked, so any six characters pass, not just digits.
                if (et_new_pass.getText().toString().length()!=6){
                    showShortToastCenter("请输入6位数的新密码");
                    return;
                }
                if (et_new_again.getText().toString().length()!=6){
                    showShortToastCenter("请再次输入6位数的新密码");
                    return;
                }
                if (!(et_new_again.getText().toString().equals(et_new_pass.getText().toString()))) {
                    showShortToastCenter("两次输入的密码不一致");
                    return;
                }
                // The text is read again after validation and each value is encoded separately,
                // including the repeat entry.
                old = et_old_pass.getText().toString();
                new_first = et_new_pass.getText().toString();
                new_again = et_new_again.getText().toString();
                // If encoding throws, the exception is only printed: no loading dialog appears and
                // no request is sent.
                try {
                    old = SecurityUtil.md5Encode(old);
                    new_first = SecurityUtil.md5Encode(new_first);
                    new_again = SecurityUtil.md5Encode(new_again);
                    DialogHelper.showLoading(UserChangePayPwdActivity.this, "");
                    // CurrApplication.user must be non-null here, since its key and token are read
                    // directly.
                    doRequest(UserInfoWS.url, UserInfoWS.changePwdParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), old, new_first, new_again), UserInfoWS.changePwd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void OnHttpTaskComplete(String content, String url) {

        super.OnHttpTaskComplete(content, url);
        LogUtils.i(content);
        // Only the change request is made from this screen, so the reply is not checked against
        // the method name.
        if (!checkX(content))return;
        JSONObject object = JSONObject.parseObject(content);
        String result = FastJsonUtils.getString(object, "result");
        if ("true".equals(result)) {
            showShortToastCenter("修改密码成功");
            finish();
        } else {
            showMsg(object);
        }
    }

}
