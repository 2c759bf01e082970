/*
 * Shows a page in a WebView with JavaScript enabled, taking the address from the intent extra
 * "web_help_url_extra", which is read once in onCreate. A chrome client drives a progress bar
 * while the page loads. A view client logs load errors and keeps link navigation inside this
 * WebView. The Back key walks the WebView's history before falling through to the normal activity
 * behaviour.
 */
package com.dallenia.vvm_ui.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import app.log2.VvmLog;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

public class WebViewActivity extends BaseAppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.webViewActivity);
        setupToolbar();
        setTitle(getString(StringIds.webViewTitle));

        ActionBar actionBar = getSupportActionBar();
        // These flags show the up arrow in the toolbar set up just above; getSupportActionBar is
        // used without a null check, so this relies on setupToolbar having installed an action
        // bar.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        webView = (WebView) findViewById(ViewIds.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        progressBar = (ProgressBar) findViewById(ViewIds.webProgressBar);

        webView.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {
                // Progress runs from 0 to 100: a value such as 40 shows the bar set to 40, and
                // reaching 100 hides it.
                if (progress < 100) {
                    VvmLog.debug("onProgressChanged %s%%", progress);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            // Only logs the error description, the error code and the requested URL.
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError errorResponse) {
                VvmLog.error("Error '%s' %d requesting '%s'", errorResponse.getDescription(), errorResponse.getErrorCode(), request.getUrl());
                boolean isMainPage = request.isForMainFrame();
            }

            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load each link itself instead of handing it to
                // another app.
                return false;
            }
        });

        // Without the extra nothing is loaded; the WebView stays empty and only an error is
        // logged.
        if (getIntent() != null && getIntent().hasExtra("web_help_url_extra")) {
            String url = getIntent().getStringExtra("web_help_url_extra");
            VvmLog.debug("WebViewActivity loading: " + url);
            webView.loadUrl(url);
        } else {
            VvmLog.error("WebViewActivity no url in web_help_url_extra");
        }
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    /**
     * onDestroy and the lifecycle overrides further down only call the base class.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            // Consumes the key so the activity is not finished while earlier pages remain in the
            // history.
            webView.goBack();
            return true;
        }
        // Otherwise let the activity handle the key
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
