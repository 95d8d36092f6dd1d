/*
 * Drives a login screen that offers password login, SMS login and two third-party sign-ins, all of
 * which end in server requests. Each request goes through doRequest with a method tag, and
 * OnHttpTaskComplete picks a branch by that tag. A successful password or third-party response is
 * stored by doWithLoginSuccess into CurrApplication.user and two preference files. The screen then
 * either finishes or sends an account query, whose result queryAccountSuccess uses to finish or to
 * open account management. Third-party sign-in runs through shareHelper, whose callbacks feed
 * doQQLoginAction or doWeChatLoginAction, and the SMS, registration and reset screens report back
 * through onActivityResult.
 */
package com.belrero.gxetc.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.model.UserList;
import com.belrero.gxetc.model.UserMDL;
import com.belrero.gxetc.utils.SecurityUtil;
import com.belrero.gxetc.webservice.AccountWS;
import com.belrero.gxetc.webservice.UserWS;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.share.AuthInfoCallBack2;
import com.belrero.share.AuthUserMDL;
import com.belrero.share.ShareHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Login activity; besides form views, its fields keep third-party identifiers that must survive
 * from the auth callback until the server response is handled.
 */
public class UserLoginNewActivity extends BaseActivity {

    private EditText etUserName, etPassword;
    /**
     * Last values read from the form or returned by a child screen; mUserName is also what the
     * register dialog passes on as the mobile number.
     */
    private String mPassword,mUserName;
    private TextView tv_agreement,tv_register,tv_forget_pw,tv_privacy;//协议
    private RelativeLayout rlClearUesrName;
    private LinearLayout llClearPwd, llShowPwd,mLlQqLogin,mLlWeChatLogin,mLlSmsLogin;//显示密码
    private CheckBox cbShowPwd,checkBox;
    private Button btnLogin;

    /**
     * Request codes handled in onActivityResult; REQUESTCODE_REGISTERPHONE also travels inside the
     * forget-password bundle as its REQUEST_CODE extra, while that screen itself is launched with
     * REQUESTCODE_FORGETLOGINPWD.
     */
    private static final int REQUESTCODE_USERLOGINPHONE = 1;  // 短信重登录
    private static final int REQUESTCODE_REGISTERPHONE = 2;  // 注册
    private static final int REQUESTCODE_FORGETLOGINPWD = 3;  // 忘记密码
    /**
     * Login type sent with every password login, including the automatic ones after registration
     * or password reset.
     */
    private static final String PWDLOGIN = "1";
    /**
     * Set in doGetAuthUserMdl and read when a third-party login fails with error "3", to choose
     * which id the bind-phone screen receives.
     */
    AuthUserMDL authUser;
    /**
     * Both come from the auth JSON in doGetAuthInfo; openId goes into the "WeChat" login request,
     * and both are handed to the bind-phone screen on error "3".
     */
    private String WXUnionId,openId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayoutWithoutTitle(R.layout.activity_user_login_new);
        initView();
        initData();

        // Assigned after initView, but it is only used from click handlers and SDK callbacks,
        // which cannot run before onCreate returns.
        shareHelper = ShareHelper.getInstance(this, getResources().getString(R.string.share_key));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets another screen close this one; the flag is cleared first so a later instance does
        // not also finish as soon as it resumes.
        if (GlobalData.closeActivity) {
            GlobalData.closeActivity = false;
            finish();
        }
    }

    private void initView() {
        mLlQqLogin = (LinearLayout) findViewById(R.id.ll_item_qq);
        mLlQqLogin.setOnClickListener(onClickListener) ;
        mLlWeChatLogin = (LinearLayout) findViewById(R.id.ll_item_wechat);
        mLlWeChatLogin.setOnClickListener(onClickListener) ;
        mLlSmsLogin = (LinearLayout) findViewById(R.id.ll_item_sms);
        mLlSmsLogin.setOnClickListener(onClickListener) ;


        etUserName = (EditText)findViewById(R.id.et_username);
        etPassword = (EditText)findViewById(R.id.et_pwd);
        // Starts masked; the reveal timer below restores exactly these flags.
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);

        rlClearUesrName = (RelativeLayout) findViewById(R.id.rl_clear_username);
        rlClearUesrName.setOnClickListener(onClickListener);
        llClearPwd = (LinearLayout) findViewById(R.id.ll_clear_pwd);
        llClearPwd.setOnClickListener(onClickListener);
        llShowPwd = (LinearLayout) findViewById(R.id.ll_show_pwd);
        llShowPwd.setOnClickListener(onClickListener);

        cbShowPwd = (CheckBox) findViewById(R.id.cb_show_pwd);
        cbShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the checked state acts, so the timer's setChecked(false) re-enters this
                // listener and does nothing.
                if (cbShowPwd.isChecked()) {
                    etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD| InputType.TYPE_CLASS_TEXT );
                    cbShowPwd.setButtonDrawable(R.drawable.ic_show_password);
                    // The password stays visible for 1500 ms, then masking, icon and checkbox are
                    // reset; every check posts its own timer, so rapid toggling queues several
                    // resets.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            etPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            cbShowPwd.setButtonDrawable(R.drawable.ic_show_password_1);
                            cbShowPwd.setChecked(false);
                        }
                    },1500);

                } 
            }
        });

        btnLogin = (Button) findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(loginListener);

        checkBox = (CheckBox) findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The password-login button can be used only while this box is checked; before the
                // first toggle its state is not set here.
                if(isChecked){
                    btnLogin.setEnabled(true);
                }else {
                    btnLogin.setEnabled(false);
                }
            }
        });

        tv_agreement = (TextView) findViewById(R.id.tv_agreement);
        tv_agreement.setOnClickListener(onClickListener);
        tv_privacy = (TextView) findViewById(R.id.tv_privacy);
        tv_privacy.setOnClickListener(onClickListener);

        tv_forget_pw = (TextView) findViewById(R.id.tv_forget_pw);
        tv_forget_pw.setOnClickListener(onClickListener);

        tv_register = (TextView) findViewById(R.id.tv_register);
        tv_register.setOnClickListener(onClickListener);

    }
    private void initData() {
        // Prefills the account field with the mobile saved by doWithLoginSuccess after the last
        // successful login; with no saved value the empty default applies.
        SharedPreferences sharedPreferences = getSharedPreferences(GlobalData.File_Common_Name, MODE_PRIVATE);
        mUserName = sharedPreferences.getString(GlobalData.Login_Name, "");
        if (mUserName == null){
            mUserName = "";
        }else {
            etUserName.setText(mUserName);
        }
    }

    /**
     * Checks account, then password, stopping at the first empty field with a toast, and starts a
     * password login with validate type "2" and PWDLOGIN.
     */
    OnClickListener loginListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                mUserName = etUserName.getText().toString();
                mPassword = etPassword.getText().toString();
                if (TextUtils.isEmpty(mUserName)) {
                    showShortToastCenter("请输入账号");
                    return;
                }
                if (TextUtils.isEmpty(mPassword)) {
                    showShortToastCenter("请输入登录密码");
                    return;
                }
                doLogin(mUserName,mPassword,"2",PWDLOGIN);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Main-thread handler created with the activity; its only use here is the password-reveal
     * timer.
     */
    Handler handler = new Handler();

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Routes every click except the login button, which has its own listener.
            switch (v.getId()){
                case R.id.rl_clear_username:
                    etUserName.setText("");
                    break;
                case R.id.ll_clear_pwd:
                    etPassword.setText("");
                    break;
                case R.id.tv_forget_pw:
                    // The reset screen gets the typed account as mobile and isOldPwd false; it is
                    // expected to return username and pwd extras, which onActivityResult uses to
                    // log in at once.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isOldPwd",false);
                    bundle.putString("mobile",etUserName.getText().toString());
                    bundle.putInt("REQUEST_CODE", REQUESTCODE_REGISTERPHONE);
                    openActivityForResult(ForgetLoginPwdActivity.class,bundle,REQUESTCODE_FORGETLOGINPWD);
                    break;
                case R.id.tv_register:
                    // Registration gets the typed account as a prefill; a successful result leads
                    // to an automatic password login.
                    Bundle b = new Bundle();
                    b.putString("mobile",etUserName.getText().toString());
                    openActivityForResult(UserRegisterPhoneActivity.class,b,REQUESTCODE_REGISTERPHONE);
                    break;
                case R.id.tv_agreement:
                    // Agreement and privacy links both open the web view, each with a URL taken
                    // from string resources.
                    Bundle b2 = new Bundle();
                    b2.putString("url", getResources().getString(R.string.login_url));
                    openActivity(WebViewActivity.class,b2);
                    break;
                case R.id.tv_privacy:
                    Bundle b3 = new Bundle();
                    b3.putString("url", getResources().getString(R.string.privacy_url));
                    openActivity(WebViewActivity.class,b3);
                    break;
                case R.id.ll_item_qq:
                    //QQ登录 先获取authinfolistener，再执行qq登录
                    DialogHelper.showLoading(UserLoginNewActivity.this,"");
                    shareHelper.setAuthInfoCallBack2(authInfoCallBack2);
                    shareHelper.loginByQQ(UserLoginNewActivity.this);
                    break;
                case R.id.ll_item_wechat:
                    //微信登录
                    DialogHelper.showLoading(UserLoginNewActivity.this,"");
                    // Only if isAvilible returns true is the callback registered and the sign-in
                    // started; otherwise loading ends and an install prompt is shown.
                    boolean isSuccess = shareHelper.isAvilible(UserLoginNewActivity.this, "com.tencent.mm");
                    if (isSuccess){
                        shareHelper.setAuthInfoCallBack2(authInfoCallBack2);
                        shareHelper.loginByWeiX(UserLoginNewActivity.this);
                    }else {
                        DialogHelper.endLoading();
                        showShortToastCenter("请安装微信客户端");
                    }
                    break;
                case R.id.ll_item_sms:
                    // SMS login returns under REQUESTCODE_USERLOGINPHONE; on RESULT_OK only the
                    // account query runs here.
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("mobile",etUserName.getText().toString());
                    openActivityForResult(UserLoginPhoneActivity.class,bundle1,REQUESTCODE_USERLOGINPHONE);
                    break;
            }
        }
    };

    /**
     * The password is hashed before sending; validateType and type pass unchanged to
     * UserWS.getLoginParams, and the reply arrives in OnHttpTaskComplete under the UserWS.login
     * tag.
     */
    private void doLogin(String username,String pwd,String validateType,String type){
        DialogHelper.showLoading(this, "");
        try {
            String md5Pwd = SecurityUtil.md5Encode(pwd);
            doRequest(UserWS.url_version_control, UserWS.getLoginParams(username, md5Pwd,validateType,type), UserWS.login);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both third-party actions post to UserWS.url and differ only in tag and second parameter:
     * empty for "QQ", openId for "WeChat"; area is "1" or "2" as given by the callers.
     */
    private void doQQLoginAction(String qqid, String area, String screenname, String headimg){ //第三方登录
        String path = UserWS.url;
        doRequest(path, UserWS.thirdLoginParams(qqid, "", area, screenname, headimg), "QQ");
    }
    private void doWeChatLoginAction(String qqid, String area, String screenname, String headimg){
        String path = UserWS.url;
        doRequest(path, UserWS.thirdLoginParams(qqid, openId, area, screenname, headimg), "WeChat");
    }
    /**
     * 登录成功后处理账户
     */
    private void doQueryAccount() {
        String strurl = AccountWS.url;
        doRequest(strurl, AccountWS.queryAccountParams(CurrApplication.user.getKey(), CurrApplication.user.getToken()), AccountWS.queryAccount);
    }

    /**
     * Shown when a password login fails with error "7"; the left button only dismisses.
     */
    private void showRegisterDialog(){
        DialogHelper.showComfirmDialog(this, "返回", "去注册", "您的手机号尚未注册", new ComfirmDialog.DialogOnclick() {
            @Override
            public void PerDialogclick(ComfirmDialog dialog) {
                dialog.dismiss();
            }
        },new ComfirmDialog.DialogOnclick() {
            @Override
            public void PerDialogclick(ComfirmDialog dialog) {
                Bundle b = new Bundle();
                b.putString("mobile",mUserName);
                // Uses request code 2, the same as the register link, so a successful registration
                // from here also logs in automatically.
                openActivityForResult(UserRegisterPhoneActivity.class,b,2);
                dialog.dismiss();
            }
        });
    }

    @Override
    public void OnHttpFailure(String msg) {
        super.OnHttpFailure(msg);
        DialogHelper.endLoading();
        showShortToastCenter("连接超时");
    }
    @Override
    public void OnHttpTaskComplete(String result, String method) {
        // Loading ends before anything else, so every response clears the dialog, including ones
        // checkX rejects.
        DialogHelper.endLoading();
        LogUtils.i("result:"+result);
        super.OnHttpTaskComplete(result, method);
        // checkX comes from BaseActivity; a false result stops handling before the body is parsed.
        if(!checkX(result))
            return;

        JSONObject json = JSONObject.parseObject(result);
        // Verification-code reply: a "true" result toasts a fixed text, anything else shows the
        // server message.
        if(method.equals(UserWS.getCheckNo)){
            boolean r = "true".equals(FastJsonUtils.getString(json, "result"));
            if(r){
                showShortToastCenter("验证码已发送");
            }else{
                showShortToastCenter(FastJsonUtils.getString(json, "message"));
            }

        }else if(method.equals(UserWS.login)){
            boolean r = "true".equals(FastJsonUtils.getString(json, "result"));
            if(r){
                doWithLoginSuccess(json);
                SharedPreferences sharedPreferences2 = getSharedPreferences(GlobalData.Login_Choosen, Activity.MODE_PRIVATE);
                // A stored Login_Is_Check of true closes the screen without querying accounts; a
                // missing value defaults to false, so the query runs.
                Boolean isCheckAccount = sharedPreferences2.getBoolean(GlobalData.Login_Is_Check, false);
                if (isCheckAccount){
                    finish();
                }else {
                    doQueryAccount();
                }
            }else{
                String errorMessage = "";
                // error is read only when non-empty; code "7" offers registration, and any other
                // code shows the server message if there is one.
                if(json != null && !TextUtils.isEmpty(json.getString("error"))){
                    errorMessage = json.getString("error");
                }
                if(errorMessage.equals("7")){
                    showRegisterDialog();
                }else{
                    String message = FastJsonUtils.getString(json, "message");
                    if(!TextUtils.isEmpty(message))
                        showShortToastCenter(message);
                }
            }
        }else if(method.equals(AccountWS.queryAccount)){
            LogUtils.e("AccountWS.queryAccount>>>>>>>>");
            boolean r = "true".equals(FastJsonUtils.getString(json, "result"));
            if(r){
                queryAccountSuccess(json);
            }else{
                showShortToastCenter(FastJsonUtils.getString(json, "message"));
            }
        }else if(method.equals("QQ")||method.equals("WeChat")){
            // The server message is shown before the result is checked, so on failure it is shown
            // a second time below.
            String message = FastJsonUtils.getString(json, "message");
            if(!TextUtils.isEmpty(message))
                showShortToastCenter(message);
            boolean r = "true".equals(FastJsonUtils.getString(json, "result"));
            if(r){
                doWithLoginSuccess(json);
                SharedPreferences sharedPreferences2 = getSharedPreferences(GlobalData.Login_Choosen, Activity.MODE_PRIVATE);
                Boolean isCheckAccount = sharedPreferences2.getBoolean(GlobalData.Login_Is_Check, false);
                if (isCheckAccount){
                    finish();
                }else {
                    // Same request as doQueryAccount, with the same tag, so the reply is handled
                    // by the AccountWS.queryAccount branch.
                    doRequest(AccountWS.url, AccountWS.queryAccountParams(CurrApplication.user.getKey(), CurrApplication.user.getToken()), AccountWS.queryAccount);//查询账号信息
                }
            }else{
                showShortToastCenter(FastJsonUtils.getString(json, "message"));
                String msgType = FastJsonUtils.getString(json, "error");
                if(!TextUtils.isEmpty(msgType)){
                    // Error "3" opens the bind-phone screen with type "1" and the QQ uid, or type
                    // "2" with the union id and openId.
                    if(msgType.equals("3")){
                        Bundle b = new Bundle();
                        if(authUser.platformName.equals("QQ")){
                            b.putString("type", "1");
                            b.putString("id", authUser.uid);
                        }else {
                            b.putString("type", "2");
                            b.putString("id", WXUnionId);
                            b.putString("openId", openId);
                        }
                        openActivity(UserThirdLoginBindPhoneActivity.class, b);
                    }
                }
            }
        }
    }
    /**
     * 查询绑定账户列表接口处理结果
     */
    private void queryAccountSuccess(JSONObject json){
        DialogHelper.endLoading();
        String str = FastJsonUtils.getString(json, "list");
        List<UserList> list = new ArrayList<UserList>();
        list = JSON.parseArray(str, UserList.class);
        com.lidroid.xutils.util.LogUtils.LogError("lenita","查询绑定账户个数："+list.size());
        LogUtils.e("queryAccountSuccess>>>>>>>");
        if(list.size()>0){
            CurrApplication.userList = list;
            if (list.size() == 1){
                finish();
            }else {
                openActivity(AccountManagementActivity.class);
                finish();
            }
        }else{
            finish();
        }
    }
    /**
     * 登录成功后处理数据
     */
    private void doWithLoginSuccess(JSONObject json) {
        JSONObject jsonUser = json.getJSONObject("user");
        UserMDL u = new UserMDL();
        String key = jsonUser.getString("key");
        String bindId = jsonUser.getString("bindId");
        String bindType = jsonUser.getString("bindType");
        String loginName = jsonUser.getString("loginName");
        String loginType = jsonUser.getString("loginType");
        String screenName = jsonUser.getString("screenName");
        String token = jsonUser.getString("token");
        String userId = jsonUser.getString("userId");
        String mobile = jsonUser.getString("mobile");
        String wxOpenId = jsonUser.getString("wxOpenId");
        String qqId = jsonUser.getString("qqId");
        String wxUnionId = jsonUser.getString("wxUnionId");
        u.setKey(key);
        u.setBindId(bindId);
        u.setBindType(bindType);
        u.setLoginName(loginName);
        u.setLoginType(loginType);
        u.setScreenName(screenName);
        u.setToken(token);
        u.setUserId(userId);
        u.setMobile(mobile);
        u.setWxOpenId(wxOpenId);
        u.setQqId(qqId);
        u.setWxUnionId(wxUnionId);

        SharedPreferences sharedPreferences = getSharedPreferences(GlobalData.File_Login_Name, MODE_PRIVATE);
        Editor e = sharedPreferences.edit();
        CurrApplication.user = u;
        // Key and token go to the login file; doQueryAccount and later requests read the same pair
        // from CurrApplication.user.
        e.putString(GlobalData.Login_Key, u.getKey());
        e.putString(GlobalData.Login_Token, u.getToken());
        e.commit();

        SharedPreferences sp = getSharedPreferences(GlobalData.File_Common_Name, MODE_PRIVATE);
        Editor ed = sp.edit();
        // Stores the mobile, not loginName, as the name initData prefills next time.
        ed.putString(GlobalData.Login_Name, u.getMobile());
        ed.commit();

        // Set on every successful login, whichever path led here.
        GlobalData.hasNewCard = true;
    }


    private ShareHelper shareHelper;
    AuthInfoCallBack2 authInfoCallBack2 = new AuthInfoCallBack2() {
        @Override
        public void doGetUserID(String s) {
            LogUtils.d("doGetUserID:" + s);
        }

        @Override
        public void doGetAuthInfo(String s) {
            LogUtils.d("doGetAuthInfo:" + s);
            JSONObject json = JSONObject.parseObject(s);
            com.lidroid.xutils.util.LogUtils.LogError("lenita","第三方回调数据="+s);

            WXUnionId = FastJsonUtils.getString(json,"unionid");
            openId = FastJsonUtils.getString(json,"openid");
            if (!TextUtils.isEmpty(WXUnionId)){
                LogUtils.d("doGetWeChatLoginAction:" + WXUnionId);
                doWeChatLoginAction(WXUnionId, "2", "", "");
                shareHelper.logoutByWeiX();
            }
        }


        @Override
        public void doGetAuthUserMdl(final AuthUserMDL authUserMDL) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        authUser = authUserMDL;
                        DialogHelper.showLoading(UserLoginNewActivity.this, "");
                        if (authUserMDL.platformName.equals("QQ")) {
                            doQQLoginAction(authUserMDL.uid, "1", "", "");
                            shareHelper.logoutByQQ();
                        }

                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void doErrorMessageInfo(String s) {
            DialogHelper.endLoading();
            showLongToastCenter(s);
        }

        @Override
        public void doOnCancle() {
            DialogHelper.endLoading();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case acts only on RESULT_OK; other result codes are ignored.
        switch (requestCode) {
            case REQUESTCODE_USERLOGINPHONE:
                if (resultCode == RESULT_OK) {
                    doQueryAccount();
                }
                break;
            case REQUESTCODE_REGISTERPHONE:
                if (resultCode == Activity.RESULT_OK) {
                    // The returned credentials are written into the form and used for an immediate
                    // password login, the same as pressing the button with those values.
                    mUserName = data.getStringExtra("username");
                    mPassword = data.getStringExtra("pwd");
                    etUserName.setText(mUserName);
                    etPassword.setText(mPassword);;
                    doLogin(mUserName, mPassword,"2",PWDLOGIN) ;
                }
                break;
            case REQUESTCODE_FORGETLOGINPWD:
                if (resultCode == Activity.RESULT_OK) {
                    // Same handling as registration: the new credentials fill the form and log in
                    // at once.
                    mUserName = data.getStringExtra("username");
                    mPassword = data.getStringExtra("pwd");
                    etUserName.setText(mUserName);
                    etPassword.setText(mPassword);;
                    doLogin(mUserName, mPassword,"2",PWDLOGIN) ;
                }
                break;
        }
    }

}
