package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.webservice.BaseWS;

/**
 * Shows the HTML of the "content" extra (the bank's pay page) under the "title" extra. The user
 * pays on that page and then leaves it; the opener then asks the server for the payment state, so
 * the screen always closes with RESULT_OK.
 */
public class WebViewTextActivity extends BaseActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.common_webview);
        setResult(RESULT_OK);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // 链接在本页内打开
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        setTitle(getIntent().getStringExtra("title"));
        webView.loadDataWithBaseURL(BaseWS.https_url, getIntent().getStringExtra("content"), "text/html", "utf-8", null);
    }
}
