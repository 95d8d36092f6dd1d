/*
 * Runs the launch screen. On first launch it goes to the privacy screen. Otherwise it checks for
 * an app update and then either goes to the main tab or shows a download prompt. The first-launch
 * flag is read from preferences with a default of true, and nothing in this class writes it. A
 * failed or unreachable update request goes straight to the main tab. A successful reply chooses
 * between a one-second delayed move to the main tab and a download dialog that is optional or
 * mandatory. onCreate also runs closeAndroidPDialog, which uses reflection on framework classes.
 */
package com.belrero.gxetc.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.webservice.AppUpgradeWS;
import com.belrero.lib.net.FastJsonUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayoutWithoutTitle(R.layout.activity_splash);
        handleFirstEnterApp();
        // Runs right after the branch choice. The update request is asynchronous, so its reply
        // arrives after onCreate returns.
        closeAndroidPDialog();
    }

    private void openMain() {
        // Waits one second on the UI thread, then opens the main tab and finishes the splash.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openActivity(MainTabActivity.class);
                finish();
            }
        }, 1000);
    }

    /**
     * 打开启动页隐私政策
     */
    private void openPrivacy() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openActivity(PrivacyActivity.class);
                finish();
            }
        }, 1000);
    }

    private void check() {
        // Sends the same arguments as the settings screen's update check: "1" and the installed
        // versionName.
        RequestParams param = AppUpgradeWS.checkParams("1", "" + getPackageInfo(SplashActivity.this).versionName);
        doRequest(AppUpgradeWS.url, param, AppUpgradeWS.check);
    }

    /**
     * 获取安装包信息
     */
    private static PackageInfo getPackageInfo(Context context) {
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
     * 检查是否首次进入应用
     */
    private boolean isFirstEnterApp() {
        SharedPreferences preferences = getSharedPreferences("IS_FIRST_ENTER_APP", Context.MODE_PRIVATE);
        // Defaults to true when nothing has been stored under this key.
        return preferences.getBoolean("IS_FIRST_ENTER_APP", true);
    }

    /**
     * 首次进入打开隐私政策，否则检查更新
     */
    private void handleFirstEnterApp() {
        if (isFirstEnterApp()) {
            openPrivacy();
        } else {
            check();
        }
    }

    String url;

    /**
     * For an optional update, either button leads to the main tab. For a mandatory one, confirming
     * opens the link and leaves the splash open. Cancelling finishes the splash without opening
     * the main tab.
     */
    private void showDownloadDialog(final boolean isMustUpdate) {
        DialogHelper.showComfirmDialog(SplashActivity.this,
                "确定", isMustUpdate ? "不更新，关闭应用" : "暂不下载", "检查到新版本，是否下载？", new ComfirmDialog.DialogOnclick() {

                    @Override
                    public void PerDialogclick(ComfirmDialog comfirmDialog) {
                        if (TextUtils.isEmpty(url)) {
                            showShortToastCenter("链接错误，请稍后再试..");
                        } else {
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                        comfirmDialog.dismiss();
                        if (!isMustUpdate) {
                            openActivity(MainTabActivity.class);
                            finish();
                        }
                    }
                }, new ComfirmDialog.DialogOnclick() {
                    @Override
                    public void PerDialogclick(ComfirmDialog comfirmDialog) {
                        comfirmDialog.dismiss();
                        if (!isMustUpdate)
                            openActivity(MainTabActivity.class);
                        finish();
                    }
                });
    }

    @Override
    public void OnHttpFailure(String result) {
        super.OnHttpFailure(result);
        // On a failed or unreachable request the update check is skipped, and the main tab opens
        // at once and the splash finishes.
        openActivity(MainTabActivity.class);
        finish();
    }

    @Override
    public void OnHttpNetWork(String result) {
        // A network-state callback is handled like a failure: the main tab opens at once.
        super.OnHttpNetWork(result);
        openActivity(MainTabActivity.class);
        finish();
    }

    @Override
    public void OnHttpTaskComplete(String result, String methodName) {
        super.OnHttpTaskComplete(result, methodName);
        JSONObject json = JSONObject.parseObject(result);
        // The choice runs as follows. If "result" is not "true", the main tab opens after the
        // delay. Otherwise, "isNewest" equal to "true" also opens it. Otherwise, "needUpdate"
        // equal to "false" gives the optional dialog, and any other value gives the mandatory one.
        // For example, result "true", isNewest "false" and needUpdate "true" gives the mandatory
        // dialog.
        if (!FastJsonUtils.getString(json, "result").equals("true")) {
            openMain();
        } else {
            if (FastJsonUtils.getString(json, "isNewest").equals("true")) {
                openMain();
            } else {
                if (FastJsonUtils.getString(json, "needUpdate").equals("false")) {
                    url = FastJsonUtils.getString(json, "url");
                    showDownloadDialog(false);
                } else {
                    url = FastJsonUtils.getString(json, "url");
                    showDownloadDialog(true);
                }
            }
        }
    }

    /**
     * Two independent blocks, each catching and printing its own exception, so a failure in the
     * first does not stop the second. The first makes the String constructor of
     * PackageParser$Package accessible. The second gets the current ActivityThread through its
     * static method and sets its mHiddenApiWarningShown field to true.
     */
    private void closeAndroidPDialog(){
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
