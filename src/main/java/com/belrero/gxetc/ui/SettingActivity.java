/*
 * Drives the settings screen: one shared click listener dispatches on the clicked row's view id to
 * cache clearing, an app update check, logout, or opening another screen. The update check and
 * logout send server requests through doRequest, and both replies come back through
 * OnHttpTaskComplete, which tells them apart by method name. An update reply stores the download
 * link in the url field for the download dialog. A logout reply can clear the stored login state.
 * Logout needs userMDL to be set from CurrApplication.user in the click handler before the confirm
 * dialog calls doLogOut, which reads the key and token from it.
 */
package com.belrero.gxetc.ui;

import com.lidroid.xutils.http.RequestParams;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.util.SystemUtils;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.model.UserMDL;
import com.belrero.gxetc.webservice.AppUpgradeWS;
import com.belrero.gxetc.webservice.UserWS;
import com.belrero.lib.net.FastJsonUtils;

public class SettingActivity extends BaseActivity {

    /**
     * Each row gets the same listener in initView. rl_loginout is also shown or hidden depending
     * on login state.
     */
    private RelativeLayout rl_del, rl_update, rl_sys, rl_privacy, rl_aboutus, rl_fb, rl_loginout, rl_changepay, rl_exchange_account;
    private TextView tv_cache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_setting);
        setTitle("设置");
        initView();
    }

    private void initView() {
        rl_del = (RelativeLayout) findViewById(R.id.rl_del);
        rl_update = (RelativeLayout) findViewById(R.id.rl_update);
        rl_sys = (RelativeLayout) findViewById(R.id.rl_sys);//系统功能
        rl_privacy = (RelativeLayout) findViewById(R.id.rl_privacy);
        rl_aboutus = (RelativeLayout) findViewById(R.id.rl_aboutus);
        rl_fb = (RelativeLayout) findViewById(R.id.rl_fb);
        rl_loginout = (RelativeLayout) findViewById(R.id.rl_loginout);
        rl_changepay = (RelativeLayout) findViewById(R.id.rl_changepay);
        rl_exchange_account = (RelativeLayout) findViewById(R.id.rl_exchange_account);
        tv_cache = (TextView) findViewById(R.id.tv_cache);
        // The cache size is worked out once, from CurrApplication.path, when the screen is
        // created. After that only the clear-cache flow changes this label, by writing "0KB".
        tv_cache.setText(SystemUtils.ComputeImageCache(this, CurrApplication.path));

        rl_del.setOnClickListener(onClickListener);
        rl_update.setOnClickListener(onClickListener);
        rl_sys.setOnClickListener(onClickListener);
        rl_privacy.setOnClickListener(onClickListener);
        rl_aboutus.setOnClickListener(onClickListener);
        rl_fb.setOnClickListener(onClickListener);
        rl_loginout.setOnClickListener(onClickListener);
        rl_changepay.setOnClickListener(onClickListener);
        rl_exchange_account.setOnClickListener(onClickListener);

        // The logout row is made visible only when a user is logged in. A successful logout reply
        // hides it again.
        if (CurrApplication.user != null) {
            rl_loginout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A single listener serves all nine rows. The switch on the view id decides the action, so a
     * row whose id has no case does nothing.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_exchange_account:
                    if (CurrApplication.user != null) {
                        // Opened with request code 1. onActivityResult ignores the request code,
                        // and any RESULT_OK result finishes this screen as well.
                        openActivityForResult(AccountManagementActivity.class, null, 1);
                    } else {
                        showShortToastCenter("请先登录！");
                    }
                    break;
                case R.id.rl_del:
                    CleanCache();
                    break;
                case R.id.rl_update:
                    // The loading dialog stays up until OnHttpTaskComplete calls endLoading for
                    // the reply.
                    DialogHelper.showLoading(SettingActivity.this, "");
                    // Sends "1" with the installed versionName, and tags the request with
                    // AppUpgradeWS.check so the reply takes the update branch.
                    doRequest(AppUpgradeWS.url,
                            AppUpgradeWS.checkParams("1",
                                    "" + getPackageInfo(SettingActivity.this).versionName),
                            AppUpgradeWS.check);
                    break;
                case R.id.rl_privacy:
                    Bundle bundle = new Bundle();
                    bundle.putString("url", getResources().getString(R.string.privacy_url));//隐私协议
                    openActivity(WebViewActivity.class, bundle);
                    break;
                case R.id.rl_aboutus://关于我们
                    openActivity(AboutUsActivity.class);
                    break;
                case R.id.rl_fb:
                    openActivity(FeedBackActivity.class);
                    break;
                case R.id.rl_loginout:
                    // The user is copied into a field so that doLogOut, which runs later from the
                    // confirm dialog, can read the key and token.
                    userMDL = CurrApplication.user;
                    if (userMDL != null)
                        DialogHelper.showComfirmDialog(SettingActivity.this,
                                "确定", "取消", "是否退出登录？", new ComfirmDialog.DialogOnclick() {

                                    @Override
                                    public void PerDialogclick(ComfirmDialog comfirmDialog) {
                                        doLogOut();
                                        comfirmDialog.dismiss();
                                    }
                                }, new ComfirmDialog.DialogOnclick() {
                                    @Override
                                    public void PerDialogclick(ComfirmDialog comfirmDialog) {
                                        comfirmDialog.dismiss();
                                    }
                                });
                    else
                        showShortToastCenter("请先登录");
                    break;
                case R.id.rl_changepay:
                    // There is no break, so this falls into default, which only breaks; no other
                    // action follows.
                    openActivity(ForgetPwdMainActivity.class);
                default:
                    break;
            }
        }
    };

    /**
     * url is set from the update-check reply and read when the user confirms the download dialog.
     * userMDL is set by the logout click.
     */
    String url;
    UserMDL userMDL;

    /**
     * Shows a loading dialog, builds logout parameters from the captured key and token, and sends
     * them tagged UserWS.logout. Any exception thrown while building or sending is printed and
     * dropped.
     */
    private void doLogOut() {
        try {
            DialogHelper.showLoading(SettingActivity.this, "");
            String key = userMDL.getKey();
            String token = userMDL.getToken();
            RequestParams param = UserWS.logoutParams(key, token);
            doRequest(UserWS.url, param, UserWS.logout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks before clearing. On confirm, the image cache is cleared at once and the dialog is
     * dismissed. The label update and the toast follow 500 ms later. Cancel dismisses the dialog
     * and also ends any loading dialog.
     */
    private void CleanCache() {
        DialogHelper.showComfirmDialog(SettingActivity.this, "确定", "取消", "确定清除缓存？",
                new ComfirmDialog.DialogOnclick() {

                    @Override
                    public void PerDialogclick(final ComfirmDialog comfirmDialog) {
                        CurrApplication.imgHelper.clearAll();
                        // The Handler is created on the UI thread here, so the delayed label
                        // update also runs on the UI thread and may touch tv_cache.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tv_cache.setText("0KB");
                                showShortToastCenter("清理成功！");
                            }

                        }, 500);
                        comfirmDialog.dismiss();
                    }
                }, new ComfirmDialog.DialogOnclick() {

                    @Override
                    public void PerDialogclick(ComfirmDialog comfirmDialog) {
                        comfirmDialog.dismiss();
                        DialogHelper.endLoading();
                    }
                });
    }

    /**
     * 获取安装包信息
     */
    private static PackageInfo getPackageInfo(Context context) {
        // Returns null if the package lookup throws, because the exception is only printed.
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Runs for both request kinds. The loading dialog is ended before the reply is parsed,
     * whichever request answered.
     */
    @Override
    public void OnHttpTaskComplete(String result, String methodName) {
        super.OnHttpTaskComplete(result, methodName);
        DialogHelper.endLoading();
        JSONObject json = JSONObject.parseObject(result);
        if (methodName.equals(UserWS.logout)) {
            String message = FastJsonUtils.getString(json, "message");
            if (!TextUtils.isEmpty(message))
                showShortToastCenter(message);

            // Only the exact string "true" counts as success. For example, "false" or a missing
            // field leaves the user logged in, although any message has already been shown as a
            // toast.
            String loginout = FastJsonUtils.getString(json, "result");
            if ("true".equals(loginout)) {
                doLogOutSuccess();
                rl_loginout.setVisibility(View.GONE);
            }
        } else if (methodName.equals(AppUpgradeWS.check)) {
            String isNewest = FastJsonUtils.getString(json, "isNewest");
            // Only "false" leads to the download prompt. "true", a missing field or any other
            // value falls to showMsg with the whole reply.
            if ("false".equals(isNewest)) {
                url = FastJsonUtils.getString(json, "url");
                showDownloadDialog();
            } else {
                showMsg(json);
            }
        }
    }

    /**
     * Clears the in-memory user and user list, wipes every key in the login preferences file with
     * a synchronous commit, and closes the screen.
     */
    private void doLogOutSuccess() {
        CurrApplication.user = null;
        CurrApplication.userList = null;
        SharedPreferences sp = getSharedPreferences(GlobalData.File_Login_Name,
                MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
        finish();
    }

    private void showDownloadDialog() {
        DialogHelper.showComfirmDialog(SettingActivity.this,
                "确定", "暂不下载", "检查到新版本，是否下载？", new ComfirmDialog.DialogOnclick() {

                    @Override
                    public void PerDialogclick(ComfirmDialog comfirmDialog) {
                        // An empty or null link shows a toast instead of starting a viewer. Either
                        // way the dialog is dismissed.
                        if (TextUtils.isEmpty(url)) {
                            showShortToastCenter("链接错误，请稍后再试..");
                        } else {
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                        comfirmDialog.dismiss();
                    }
                }, new ComfirmDialog.DialogOnclick() {
                    @Override
                    public void PerDialogclick(ComfirmDialog comfirmDialog) {
                        comfirmDialog.dismiss();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is checked regardless of request code, so RESULT_OK from any screen started
        // for a result closes settings.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

}
