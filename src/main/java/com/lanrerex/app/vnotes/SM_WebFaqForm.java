package com.lanrerex.app.vnotes;

import android.os.Bundle;

import com.dallenia.vvm_ui.activities.WebViewActivity;

/**
 * The FAQ pages, shown in the shared web view screen.
 */
public class SM_WebFaqForm extends WebViewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("web_help_url_extra", VnoteManager.getInstance().getUpgradeFaqUrl());
        super.onCreate(savedInstanceState);
    }
}
