/*
 * Shows the about page: the app version label, with a test-build suffix added when
 * GlobalData.Is_Debug is set, and two tappable rows, one opening the app's store listing and one
 * opening a usage page in WebViewActivity.
 */
package com.belrero.gxetc.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.GlobalData;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_grade;
    private TextView tvuseage;
    private TextView versionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_about_us);
        setTitle("关于我们");
        tv_grade = (TextView) findViewById(R.id.tv_grade);
        tvuseage = (TextView) findViewById(R.id.tvuseage);
        versionName = (TextView) findViewById(R.id.versionName);
        // The flag only changes the label; for version name 1.2.0 it reads "V1.2.0" in a release
        // build and gets the suffix in a debug build.
        if (GlobalData.Is_Debug){
            versionName.setText("V"+ AppUtils.getAppVersionName()+"（测试版）");
        }else{
            versionName.setText("V"+ AppUtils.getAppVersionName());
        }

        tv_grade.setOnClickListener(this);
        tvuseage.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_grade:
                // The market scheme goes to whichever store app handles it, and the try below
                // keeps a device with none from crashing.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app-store app is installed to open the listing.
                }
                break;
            case R.id.tvuseage:
                // The page address comes from a string resource and is passed under the "url"
                // extra key.
                Bundle bundle = new Bundle();
                bundle.putString("url", getResources().getString(R.string.mobile_use_url));
                openActivity(WebViewActivity.class, bundle);
                break;
        }
    }
}
