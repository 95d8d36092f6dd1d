/*
 * Shows HTML content passed in the launching intent inside a JavaScript-enabled WebView, with the
 * page title taken from the same extras. Links open in the same WebView. A page with an SSL error
 * is cancelled rather than loaded. The back key steps through the WebView history first, while the
 * title bar's left button closes the screen at once.
 */
package com.belrero.gxetc.fastChargeActivity;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.webservice.BaseWS;

public class FastChargeWebViewActivity extends BaseActivity {

    WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.common_webview);
        init();
    }

    @Override
    protected void onRightClick(View v) {
        super.onRightClick(v);
    }

    private void init() {
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // cancel() stops the load, so a page whose certificate fails validation stays
                // blank.
                handler.cancel();
            }
        });

        Bundle bundle = getIntent().getExtras();
        // Without extras, nothing is loaded and the title is left unchanged.
        if (bundle != null) {
            String content = bundle.getString("content");
            String title = bundle.getString("title");
            setTitle(title);
            // BaseWS.https_url serves as the base URL, so relative links and resources in the HTML
            // resolve against it. The empty history URL gives the loaded content no entry of its
            // own in the history.
            webView.loadDataWithBaseURL(BaseWS.https_url, content, "text/html", "utf-8", "");
        }

        getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FastChargeWebViewActivity.this.finish();
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back first walks back through pages reached from the initial content. Only when there is
        // no history left does the default handling close the activity.
        if (KeyEvent.KEYCODE_BACK == keyCode && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }
}
