/*
 * Full-screen WebView with JavaScript enabled that loads the URL given in the startUrl extra. A
 * plain WebViewClient keeps link navigation inside this view rather than handing it to an external
 * browser.
 */
package com.misanix.family.unfinished;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.misanix.family.activity.BaseActivity;

/**
 * 显示 "startUrl" 指向的页面（H5 应用的页面在 file:///android_asset/widget/ 下）。
 */
public class WebViewProviderActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("startUrl"));
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's own history first and closes the activity only when no
        // history remains.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
