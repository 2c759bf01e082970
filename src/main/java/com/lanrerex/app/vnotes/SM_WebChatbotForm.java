package com.lanrerex.app.vnotes;

import android.os.Bundle;

import com.dallenia.vvm_ui.activities.WebViewActivity;

/**
 * The help chat, opened from the drawer and the folder screens. No chat address is configured
 * apart from the voicemail help pages, so it shows those in the shared web view screen.
 */
public class SM_WebChatbotForm extends WebViewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("web_help_url_extra", VnoteManager.getInstance().getVoicemailHelpUrl());
        super.onCreate(savedInstanceState);
    }
}
