/*
 * Shows the account-center screen and restores the login session each time the screen resumes. It
 * reads the saved key and token from the private login preferences. If either is empty, it only
 * renders the in-memory user or a login prompt. Otherwise it calls the connect service. A
 * successful reply becomes CurrApplication.user, refreshes the name, and starts an account-list
 * query and a registration-id update. Replies arrive in OnHttpTaskComplete keyed by the third
 * doRequest argument, and the click handler routes by whether userMDL is set.
 */
package com.belrero.gxetc.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.model.UserList;
import com.belrero.gxetc.model.UserMDL;
import com.belrero.gxetc.webservice.AccountWS;
import com.belrero.gxetc.webservice.UserInfoWS;
import com.belrero.gxetc.webservice.UserWS;
import com.belrero.gxetc.widget.CircleImage;
import com.belrero.lib.net.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 账户中心
 *
 */
public class UserCenterActivity extends BaseActivity {
    TextView tv_info;//我的帐号
    TextView tv_bind;//绑定账户
    TextView tv_setting;//设置
    TextView tv_sys_info;//系统消息
    TextView tv_name;//登录/注册

    CircleImage iv_icon;

    SharedPreferences sp;
    /**
     * Mirrors CurrApplication.user after initData runs; null means logged out, and every
     * login-dependent click branch tests it.
     */
    UserMDL userMDL;
    /**
     * Re-read from preferences on every resume; absent entries come back as empty strings.
     */
    String key, token;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayoutWithoutTitle(R.layout.activity_user_center);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running the session check in onResume rather than onCreate means returning from the
        // login or bind screens re-reads the stored credentials.
        autoLogin();
    }

    private void autoLogin() {
        sp = getSharedPreferences(GlobalData.File_Login_Name, MODE_PRIVATE);
        key = sp.getString(GlobalData.Login_Key, "");
        token = sp.getString(GlobalData.Login_Token, "");
        try {
            // With no stored key or token, no request is made and the screen falls back to
            // whatever user is already in memory.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(token)) {
                initData();
            } else {
                // queryAccountSuccess ends this loading dialog once the account list reply
                // arrives.
                DialogHelper.showLoading(this, "");
                doRequest(UserWS.url, UserWS.connectParams(key, token), UserWS.connect);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void initView() {
        tv_info = (TextView) findViewById(R.id.tv_info);
        tv_bind = (TextView) findViewById(R.id.tv_bind);
        tv_setting = (TextView) findViewById(R.id.tv_setting);
        tv_sys_info = (TextView) findViewById(R.id.tv_sys_info);
        tv_name = (TextView) findViewById(R.id.tv_name);

        iv_icon = (CircleImage) findViewById(R.id.iv_icon);

        tv_info.setOnClickListener(clickListener);
        tv_bind.setOnClickListener(clickListener);
        tv_setting.setOnClickListener(clickListener);
        tv_sys_info.setOnClickListener(clickListener);
        tv_name.setOnClickListener(clickListener);
        iv_icon.setOnClickListener(clickListener);
    }

    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the name only acts when logged out; once a user is loaded it shows the
            // screen name and the tap does nothing.
            if (v.getId()== R.id.tv_name){
                if (userMDL==null){
                    openActivity(UserLoginNewActivity.class);
                }
            } else if (v.getId()== R.id.iv_icon){
                if (userMDL!=null)
                    openActivity(MyInfoActivity.class);
                else
                    openActivity(UserLoginNewActivity.class);
            } else if (v.getId()== R.id.tv_bind){
                if (userMDL!=null){
                    // Bind type "0" opens card binding with a "type" extra of "1", and "2" opens
                    // account management; any other value does nothing.
                    if(userMDL.getBindType().equals("0")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "1");
                        openActivity(BindCardActivity.class, bundle);
                    }
                    else  if(userMDL.getBindType().equals("2"))
                        openActivity(AccountManagementActivity.class);
                }
                else
                    openActivity(UserLoginNewActivity.class);
            } else if (v.getId()== R.id.tv_info){
                if (userMDL!=null)
                    openActivity(MyInfoActivity.class);
                else
                    openActivity(UserLoginNewActivity.class);
            } else if (v.getId()== R.id.tv_setting){
                // Settings opens whether or not a user is loaded.
                openActivity(SettingActivity.class);
            } else if (v.getId()== R.id.tv_sys_info){
                if (userMDL!=null)
                    openActivity(InfoActivity.class);
                else
                    openActivity(UserLoginNewActivity.class);
            }
        }
    };

    /**
     * Copies the global user into userMDL so the click handler and the name label agree with
     * CurrApplication.user.
     */
    private void initData() {
        if (CurrApplication.user != null) {
            userMDL = CurrApplication.user;
            tv_name.setText(userMDL.getScreenName());
        } else {
            userMDL=null;
            tv_name.setText("登录/注册");
        }
    }

    private void queryAccountSuccess(JSONObject object) {
        DialogHelper.endLoading();
        // The "list" field is parsed into UserList entries, and the global list is replaced only
        // when at least one entry came back, so an empty list keeps the previous one.
        String data = FastJsonUtils.getString(object, "list");
        List<UserList> account_list = new ArrayList<UserList>();
        account_list = JSON.parseArray(data, UserList.class);
        if ((account_list.size()) > 0)
            CurrApplication.userList = account_list;
    }

    /**
     * Uses CurrApplication.user for key and token, so it must only run once a user is set, as the
     * check before its call ensures.
     */
    public void  postRegisterId(){
        doRequest(UserInfoWS.url_version_control, UserInfoWS.changeRegisterIdParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(),CurrApplication.registrationId), UserInfoWS.changeRegisterId);
    }

    @Override
    public void OnHttpTaskComplete(String content, String url) {
        super.OnHttpTaskComplete(content, url);
        // Replies for which checkX returns false are dropped before any JSON parsing.
        if (!checkX(content))return;
        JSONObject object = JSONObject.parseObject(content);
        if (url.equals(UserInfoWS.changeRegisterId)) {
            if ("true".equals(FastJsonUtils.getString(object, "result"))) {
                LogUtils.e("UserInfoWS.changeRegisterId == true");
            } else {
                LogUtils.e("UserInfoWS.changeRegisterId == false");
            }
        } else if (url.equals(UserWS.connect)) {
            String result = FastJsonUtils.getString(object, "result");
            if ("true".equals(result)) {
                // On a "true" result the user object is read from the nested "loginDTO" field.
                UserMDL user = FastJsonUtils.parseObjectJSON(object.getString("loginDTO"), UserMDL.class);
                if (user != null) {
                    CurrApplication.user = user;
                    initData();//初始化用户信息
                    // The account query is chained after connect and uses the key and token of the
                    // user just returned.
                    doRequest(AccountWS.url, AccountWS.queryAccountParams(CurrApplication.user.getKey(), CurrApplication.user.getToken()), AccountWS.queryAccount);
                }
            }
            // Runs after any connect reply, including one whose result is not "true", so a user
            // already in memory still gets its registration id posted.
            if (CurrApplication.user != null)
                postRegisterId();
        } else if (url.equals(AccountWS.queryAccount)) {
            queryAccountSuccess(object);
        }
    }

    @Override
    public void OnHttpFailure(String msg) {
        super.OnHttpFailure(msg);

    }
}
