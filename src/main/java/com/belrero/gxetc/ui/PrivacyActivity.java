package com.belrero.gxetc.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;

/**
 * First run: asks the user to agree to the user agreement and the privacy policy, which open in
 * WebViewActivity. Agreeing stores the flag that SplashActivity reads, so this screen is shown
 * only once, and opens the main tabs; disagreeing leaves the app.
 */
public class PrivacyActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_privacy);
        setTitle(getString(R.string.privacy_title));
        HideLeftBtn();
        findViewById(R.id.tv_agreement).setOnClickListener(this);
        findViewById(R.id.tv_privacy).setOnClickListener(this);
        findViewById(R.id.btn_agree).setOnClickListener(this);
        findViewById(R.id.btn_disagree).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Bundle bundle = new Bundle();
        switch (view.getId()) {
            case R.id.tv_agreement:
                bundle.putString("url", getString(R.string.login_url));
                openActivity(WebViewActivity.class, bundle);
                break;
            case R.id.tv_privacy:
                bundle.putString("url", getString(R.string.privacy_url));
                openActivity(WebViewActivity.class, bundle);
                break;
            case R.id.btn_agree:
                // Same file and key as SplashActivity.isFirstEnterApp.
                getSharedPreferences("IS_FIRST_ENTER_APP", Context.MODE_PRIVATE).edit()
                        .putBoolean("IS_FIRST_ENTER_APP", false).commit();
                openActivity(MainTabActivity.class);
                finish();
                break;
            case R.id.btn_disagree:
                finish();
                break;
        }
    }
}
