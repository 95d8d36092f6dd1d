/*
 * Collects a feedback text and a contact phone number and submits them to the leave-word service.
 * The phone field is prefilled from the logged-in user when one exists. The button handler checks
 * both fields before starting the request. OnHttpTaskComplete hides the loading dialog, closes the
 * screen on success and shows the server's message whenever the reply parses.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.UserMDL;
import com.belrero.gxetc.webservice.LeaveWordWS;
import com.belrero.lib.net.FastJsonUtils;

public class FeedBackActivity extends BaseActivity {

    EditText etFeedback,etPhone;
    Button btnCommit;
    UserMDL user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_feedback);
        setTitle("意见反馈");
        init();
    }

    private void init() {
        btnCommit = (Button) findViewById(R.id.btnCommit);
        etFeedback = (EditText) findViewById(R.id.etFeedback);
        etPhone = (EditText) findViewById(R.id.etPhone);
        // CurrApplication.user may be null, in which case the phone field starts empty and must be
        // typed in.
        user = CurrApplication.user;
        if(user!=null)
            etPhone.setText(user.getMobile());
        btnCommit.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (arg0.getId() == R.id.btnCommit) {
                String feedback = etFeedback.getText().toString();
                // Only the phone is trimmed. The feedback is checked and sent exactly as typed, so
                // text made only of spaces still passes the empty check.
                String phone = etPhone.getText().toString().trim();

                if ("".equals(feedback)) {
                    showShortToastCenter("请输入您的意见或建议");
                    return;
                }
                if(TextUtils.isEmpty(phone)){
                    showShortToastCenter("请输入手机号码");
                    return;
                }
                // The dialog stays up until OnHttpTaskComplete calls endLoading.
                DialogHelper.showLoading(FeedBackActivity.this, "正在提交");
                doRequest(LeaveWordWS.url, LeaveWordWS.saveParams(phone, feedback), LeaveWordWS.save);
            }
        }
    };

    @Override
    public void OnHttpTaskComplete(String json, String requestType) {
        super.OnHttpTaskComplete(json, requestType);
        DialogHelper.endLoading();
        try {
            JSONObject jsonObject = JSONObject.parseObject(json);
            if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                // Success finishes the activity, yet showMsg below still runs, so the reply
                // message is shown in both outcomes.
                finish();
            }
            showMsg(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
