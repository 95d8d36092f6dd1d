package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.webservice.BaseWS;

/**
 * Shows the invoice page of the "url" extra (e.g. the invoice PDF link) in a WebView.
 */
public class WebViewForInvoiceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_webview);
        setTitle("电子发票");
        WebView webView = (WebView) findViewById(R.id.wv_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // 链接在本页内打开
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(BaseWS.server(getIntent().getStringExtra("url")));
    }
}
