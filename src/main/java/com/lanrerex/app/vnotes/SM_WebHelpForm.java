package com.lanrerex.app.vnotes;

import android.os.Bundle;

import com.dallenia.vvm_ui.activities.WebViewActivity;

/**
 * The voicemail help pages, shown in the shared web view screen.
 */
public class SM_WebHelpForm extends WebViewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("web_help_url_extra", VnoteManager.getInstance().getVoicemailHelpUrl());
        super.onCreate(savedInstanceState);
    }
}
