/*
 * Shows the logged-in user's phone, bound account and QQ/WeChat binding state, and from there lets
 * the user change the phone, open coupons, bind or unbind QQ or WeChat, deregister, or log out.
 * Each server call goes through doRequest with a task name, and OnHttpTaskComplete handles the
 * result by matching that name. Binding starts with a third-party login through ShareHelper, whose
 * callback AuthInfoCallBack2 gets the QQ uid or the WeChat unionid and sends the bind request. All
 * state is read from and written to the static CurrApplication.user, which onResume shows again
 * each time. A successful logout or deregistration clears that user and the saved login file, then
 * finishes.
 */
package com.belrero.gxetc.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.webservice.BindWS;
import com.belrero.gxetc.webservice.UserWS;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.share.AuthInfoCallBack2;
import com.belrero.share.AuthUserMDL;
import com.belrero.share.ShareHelper;

public class MyInfoActivity extends BaseActivity {
    private RelativeLayout rl_mobile;
    private RelativeLayout rl_boundqq;
    private RelativeLayout rl_boundwebchat;
    private RelativeLayout rl_my_coupon;
    private TextView tv_phone;
    private TextView tv_name;
    private TextView tv_name1;
    private TextView tv_qq_name;
    private TextView tv_wechat_name;
    private ImageView iv_qq;
    private ImageView iv_weChat;
    private RelativeLayout rl_logoff;
    /**
     * Keeps the unionid taken from the WeChat auth JSON in doGetAuthInfo until the bindWeChat
     * response copies it into the user.
     */
    private String WXUnionId;
    private static final int REQUESTCODE_CHANGE_LOGIN_PHONE = 1;
    /**
     * The QQ auth result kept by doGetAuthUserMdl until the bindQQ response reads its uid; set
     * back to null after each bind or unbind success.
     */
    private AuthUserMDL authUser;
    /**
     * Set through getInstance on each QQ or WeChat row click. The unbind success branches call
     * logout and stop on it, so they depend on that click having set it in this activity.
     */
    private ShareHelper shareHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setBaseContentLayout(R.layout.activity_my_info);
        this.setTitle("我的资料");
        initView();
    }

    @SuppressWarnings("deprecation")
    private void initView() {
        rl_mobile = (RelativeLayout) findViewById(R.id.rl_mobile);
        rl_boundqq = (RelativeLayout) findViewById(R.id.rl_boundqq);
        rl_boundwebchat = (RelativeLayout) findViewById(R.id.rl_boundwebchat);
        rl_my_coupon = (RelativeLayout) findViewById(R.id.my_coupon);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_name1 = (TextView) findViewById(R.id.tv_name1);
        tv_qq_name = (TextView) findViewById(R.id.tv_qq_name);
        tv_wechat_name = (TextView) findViewById(R.id.tv_wechat_name);
        iv_qq = (ImageView) findViewById(R.id.iv_qq);
        iv_weChat = (ImageView) findViewById(R.id.iv_weChat);
        rl_logoff = (RelativeLayout) findViewById(R.id.rl_logoff);

        rl_boundqq.setOnClickListener(onClickListener);
        rl_boundwebchat.setOnClickListener(onClickListener);
        rl_my_coupon.setOnClickListener(onClickListener);
        rl_mobile.setOnClickListener(onClickListener);
        rl_logoff.setOnClickListener(onClickListener);

    }

    /**
     * One listener serves every row and branches on the view id. For the QQ and WeChat rows, a
     * non-empty platform id on the user means a confirmation to unbind; an empty one starts the
     * third-party login. With no user, those rows do nothing.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_mobile:
                    // The phone-change screen opens only after initData has put a mobile number
                    // into tv_phone.
                    if (!TextUtils.isEmpty(tv_phone.getText().toString())) {
                        openActivity(ChangeLoginPhoneActivity.class);
                    }
                    break;
                case R.id.rl_boundqq:
                    shareHelper = ShareHelper.getInstance(getApplicationContext(),getResources().getString(R.string.share_key));
                    if (CurrApplication.user != null) {
                        if (!TextUtils.isEmpty(CurrApplication.user.getQqId())) {
                            // In this dialog the first button cancels and the second runs the
                            // unbind, which is the reverse of the logoff dialog below.
                            DialogHelper.showComfirmDialog(MyInfoActivity.this, "取消", "确定",
                                    "确定解绑QQ吗?", new ComfirmDialog.DialogOnclick() {

                                        @Override
                                        public void PerDialogclick(ComfirmDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    }, new ComfirmDialog.DialogOnclick() {

                                        @Override
                                        public void PerDialogclick(ComfirmDialog dialog) {
                                            doUnBoundAction("QQ");
                                            dialog.dismiss();
                                        }

                                    });
                        } else {
                            // This loading dialog is closed by the callback's cancel or error
                            // handlers, by a bind response, or by endLoading in onResume when the
                            // user returns from the QQ app.
                            DialogHelper.showLoading(MyInfoActivity.this, "");
                            // Checks by package name whether the QQ client is installed before
                            // starting its login; if not, only a toast is shown.
                            if (shareHelper.isAvilible(MyInfoActivity.this, "com.tencent.mobileqq")) {
                                shareHelper.setAuthInfoCallBack2(AuthInfoCallBack2);
                                shareHelper.loginByQQ(MyInfoActivity.this);
                            } else
                                showShortToastCenter("请先安装QQ客户端");
                        }
                    }

                    break;
                case R.id.rl_boundwebchat:
                    shareHelper = ShareHelper.getInstance(getApplicationContext(),getResources().getString(R.string.share_key));
                    if (CurrApplication.user != null) {
                        if (!TextUtils.isEmpty(CurrApplication.user.getWxUnionId())) {
                            DialogHelper.showComfirmDialog(MyInfoActivity.this, "取消", "确定",
                                    "确定解绑微信吗?", new ComfirmDialog.DialogOnclick() {

                                        @Override
                                        public void PerDialogclick(ComfirmDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    }, new ComfirmDialog.DialogOnclick() {

                                        @Override
                                        public void PerDialogclick(ComfirmDialog dialog) {
                                            doUnBoundAction("WeChat");
                                            dialog.dismiss();
                                        }

                                    });
                        } else {
                            DialogHelper.showLoading(MyInfoActivity.this, "");
                            // The WeChat login result arrives through doGetAuthInfo as JSON, not
                            // through doGetAuthUserMdl as QQ's does.
                            if (shareHelper.isAvilible(MyInfoActivity.this, "com.tencent.mm")) {
                                shareHelper.setAuthInfoCallBack2(AuthInfoCallBack2);
                                shareHelper.loginByWeiX(MyInfoActivity.this);
                            } else
                                showShortToastCenter("请先安装微信客户端");
                        }
                    }

                    break;
                case R.id.my_coupon: //我的优惠券
                    openActivity(CouponListActivity.class);
                    break;
                case R.id.rl_logoff:
                    if (CurrApplication.user != null) {
                        // Here the first button runs doLogoff and the second cancels.
                        DialogHelper.showComfirmDialog(MyInfoActivity.this, "确定", "取消",
                                "注销成功后，八桂行卡产品/服务将无法使用此账号，是否注销此账号？", new ComfirmDialog.DialogOnclick() {

                                    @Override
                                    public void PerDialogclick(ComfirmDialog dialog) {
                                        doLogoff();
                                        dialog.dismiss();
                                    }
                                }, new ComfirmDialog.DialogOnclick() {

                                    @Override
                                    public void PerDialogclick(ComfirmDialog dialog) {
                                        dialog.dismiss();
                                    }
                                });
                    } else {
                        showShortToastCenter("请先登录");
                    }

                    break;
                case R.id.rl_loginout:
                    if (CurrApplication.user != null) {
                        DialogHelper.showComfirmDialog(MyInfoActivity.this, "确定", "取消",
                                "是否退出登录？", new ComfirmDialog.DialogOnclick() {

                                    @Override
                                    public void PerDialogclick(ComfirmDialog dialog) {
                                        doLogOut();
                                        dialog.dismiss();
                                    }
                                }, new ComfirmDialog.DialogOnclick() {

                                    @Override
                                    public void PerDialogclick(ComfirmDialog dialog) {
                                        dialog.dismiss();
                                    }
                                });
                    } else {
                        showShortToastCenter("请先登录");
                    }

                    break;
                default:
                    break;
            }

        }
    };


    @Override
    protected void onResume() {
        // endLoading closes any loading dialog left open by a third-party login after returning
        // from the external app. initData runs only when there is a user, because it dereferences
        // CurrApplication.user without checking for null.
        super.onResume();
        DialogHelper.endLoading();
        if (CurrApplication.user != null) {
            initData();
        }
    }

    private void initData() {
        if (!TextUtils.isEmpty(CurrApplication.user.getMobile()))
            tv_phone.setText(CurrApplication.user.getMobile());
        // A bindType of "1" labels the shown name as a card number and "2" as an account name,
        // with the screen name as the value in both cases. Any other value leaves both views as
        // the layout set them.
        if (!TextUtils.isEmpty(CurrApplication.user.getBindType())) {
            if (CurrApplication.user.getBindType().equals("1")) {
                tv_name.setText("卡号");
                tv_name1.setText(CurrApplication.user.getScreenName());
            } else if (CurrApplication.user.getBindType().equals("2")) {
                tv_name.setText("账户名");
                tv_name1.setText(CurrApplication.user.getScreenName());
            }
        }
        // This method only switches icons to the bound state; the switch back to unbound icons
        // happens in the unbind success branches of OnHttpTaskComplete.
        if (!TextUtils.isEmpty(CurrApplication.user.getQqId())) {
            iv_qq.setBackgroundResource(R.drawable.ic_bound_qq);
        }
        if (!TextUtils.isEmpty(CurrApplication.user.getWxUnionId())) {
            iv_weChat.setBackgroundResource(R.drawable.ic_bound_webchat);
        }
    }


    private void doLogOut() {
        // Sends the user's key and token under the task name UserWS.logout. Any exception while
        // building or sending the request is caught and printed.
        try {
            DialogHelper.showLoading(MyInfoActivity.this, "");
            String key = CurrApplication.user.getKey();
            String token = CurrApplication.user.getToken();
            doRequest(UserWS.url, UserWS.logoutParams(key, token), UserWS.logout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doLogoff() {
        // Uses the same key and token as doLogOut but with the logoff parameters. Its response
        // goes through the same success path, doLogOutSuccess.
        try {
            DialogHelper.showLoading(MyInfoActivity.this, "");
            String key = CurrApplication.user.getKey();
            String token = CurrApplication.user.getToken();
            doRequest(UserWS.url, UserWS.logoffParams(key, token), UserWS.logoff);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解绑第三方
     */
    private void doUnBoundAction(String platform) {
        // Platform type "1" means QQ and "2" means WeChat, as in the bind calls. The task names
        // "unBindQQ" and "unBindWeChat" must match the branches in OnHttpTaskComplete.
        DialogHelper.showLoading(MyInfoActivity.this, "正在解绑...");
        if (platform.equals("QQ")) {
            doRequest(BindWS.url, BindWS.unBindThirdParams(
                            CurrApplication.user.getKey(),
                            CurrApplication.user.getToken(),
                            "1"),
                    "unBindQQ");
        } else if (platform.equals("WeChat")) {
            doRequest(BindWS.url, BindWS.unBindThirdParams(
                            CurrApplication.user.getKey(),
                            CurrApplication.user.getToken(),
                            "2"),
                    "unBindWeChat");
        }
    }


    public void OnHttpTaskComplete(String content, String taskName) {
        // endLoading runs before any parsing, so every response closes the dialog. In every
        // branch, success means the string "true" in "result". For logout and logoff the server's
        // message is shown whether the call succeeded or not.
        super.OnHttpTaskComplete(content, taskName);
        DialogHelper.endLoading();
        JSONObject jsonObject = JSONObject.parseObject(content);
        if (taskName.equals(UserWS.logout) || taskName.equals(UserWS.logoff)) {
            String message = FastJsonUtils.getString(jsonObject, "message");
            if (!TextUtils.isEmpty(message)) {
                showShortToastCenter(message);
            }
            if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                doLogOutSuccess();
            }
        } else if (taskName.equals("bindQQ")) {
            if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                this.showShortToastCenter("绑定QQ成功");
                // The bound QQ id comes from authUser.uid, saved in doGetAuthUserMdl, so authUser
                // must still be set when this response arrives.
                CurrApplication.user.setQqId(authUser.uid);
                iv_qq.setBackgroundResource(R.drawable.ic_bound_qq);
                authUser = null;
            } else {
                showMsg(jsonObject);
            }

        } else if (taskName.equals("bindWeChat")) {
            if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                this.showShortToastCenter("绑定微信成功");
                iv_weChat.setBackgroundResource(R.drawable.ic_bound_webchat);
                tv_wechat_name.setVisibility(View.VISIBLE);
                // Stores the unionid captured in doGetAuthInfo, so the next click on the WeChat
                // row offers to unbind.
                CurrApplication.user.setWxUnionId(WXUnionId);
                authUser = null;
            } else {
                showMsg(jsonObject);
            }
        } else if (taskName.equals("unBindQQ")) {
            if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                this.showShortToastCenter("解绑QQ成功");
                // An empty id makes the QQ row offer binding again on the next click.
                CurrApplication.user.setQqId("");
                iv_qq.setBackgroundResource(R.drawable.icon_qq_no_bound);
                // Ends the local QQ session on the shareHelper that was set by the row click that
                // started this unbind.
                shareHelper.logoutByQQ();
                shareHelper.stopShareHelper(this);
                authUser = null;
            } else {
                this.showMsg(jsonObject);
            }
        } else if (taskName.equals("unBindWeChat")) {
            if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
                this.showShortToastCenter("解绑微信成功");
                // Clearing the unionid lets the WeChat row start a new login on the next click.
                CurrApplication.user.setWxUnionId("");
                iv_weChat.setBackgroundResource(R.drawable.icon_wechat_no_bound);
                shareHelper.logoutByWeiX();
                shareHelper.stopShareHelper(this);
                authUser = null;
            } else {
                showMsg(jsonObject);
            }
        }

    }

    /**
     * 绑定qq
     */
    private void doQQBindAction(String unionId, String platformType) {
        // Sends the QQ uid with platform type "1" from the caller; the "bindQQ" task name pairs
        // with its branch in OnHttpTaskComplete.
        DialogHelper.showLoading(this, "正在绑定....");
        doRequest(BindWS.url, BindWS.bindThirdParams(CurrApplication.user.getKey(),
                        CurrApplication.user.getToken(), unionId, platformType),
                "bindQQ");
    }

    /**
     * 绑定微信
     */
    private void doWeChatBindAction(String unionId, String platformType) {
        // Same request as the QQ bind, but called with the WeChat unionid and type "2" under the
        // task name "bindWeChat".
        DialogHelper.showLoading(this, "正在绑定....");
        doRequest(BindWS.url, BindWS.bindThirdParams(CurrApplication.user.getKey(),
                        CurrApplication.user.getToken(), unionId, platformType),
                "bindWeChat");
    }


    /**
     * Receives ShareHelper's login results. Cancel and error close the loading dialog, and an
     * error also toasts its message. QQ results arrive in doGetAuthUserMdl as a user model, and
     * WeChat results arrive in doGetAuthInfo as a JSON string with a unionid.
     */
    AuthInfoCallBack2 AuthInfoCallBack2 = new AuthInfoCallBack2() {

        @Override
        public void doOnCancle() {
            DialogHelper.endLoading();
        }

        @Override
        public void doGetUserID(String arg0) {

        }

        @Override
        public void doErrorMessageInfo(String arg0) {
            DialogHelper.endLoading();
            showShortToastCenter(arg0);
        }

        @Override
        public void doGetAuthUserMdl(final AuthUserMDL authuser) {
            try {
                // Posted with runOnUiThread so that the dialog, and the view updates made later,
                // run on the main thread whatever thread calls this.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        authUser = authuser;
                        DialogHelper.showLoading(MyInfoActivity.this, "");
                        // For QQ, the uid becomes the bound id with type "1", and the local QQ
                        // login is then ended.
                        if (authuser.platformName.equals("QQ")) {
                            doQQBindAction(authuser.uid, "1");
                            shareHelper.logoutByQQ();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void doGetAuthInfo(String arg0) {
            LogUtils.d("doGetAuthInfo:"+arg0);
            com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject.parseObject(arg0);

            // If the unionid is absent or empty, no bind request is sent.
            WXUnionId = FastJsonUtils.getString(json, "unionid");
            if (!TextUtils.isEmpty(WXUnionId)) {
                doWeChatBindAction(WXUnionId, "2");
                shareHelper.logoutByWeiX();
            }
        }
    };

    /**
     * 退出登录后操作
     */
    private void doLogOutSuccess() {

        // Clears the static user state so other screens see no logged-in user.
        CurrApplication.user = null;
        CurrApplication.userList = null;
        CurrApplication.postRegisterId = false;
        // 清除保存的登录信息
        SharedPreferences.Editor editor = this.getSharedPreferences(
                GlobalData.File_Login_Name, Context.MODE_PRIVATE).edit();
        // clear removes every key in the login file, and commit writes the change synchronously
        // before the screen finishes.
        editor.clear();
        editor.commit();
        MyInfoActivity.this.finish();
    }

}
