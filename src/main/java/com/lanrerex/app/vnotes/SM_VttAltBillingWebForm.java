package com.lanrerex.app.vnotes;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dallenia.vvm_ui.activities.WebViewActivity;

import app.resources.ViewIds;

/**
 * The carrier's payment page for transcription, opened with its address in the "url" extra. The
 * page hands back to the app through a v2tpayment:// link; the form then closes with
 * "show_dialog" set, so the opener shows its follow-up dialog.
 */
public class SM_VttAltBillingWebForm extends WebViewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("web_help_url_extra", getIntent().getStringExtra("url"));
        super.onCreate(savedInstanceState);
        WebView webView = findViewById(ViewIds.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if ("v2tpayment".equals(request.getUrl().getScheme())) {
                    setResult(RESULT_OK, new Intent().putExtra("show_dialog", true));
                    finish();
                    return true;
                }
                return false;
            }
        });
    }
}
