package com.dallenia.vvm_ui.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.dallenia.common.utils.AppInfoUtils;
import com.dallenia.vvm_ui.R;

import java.util.Calendar;

/**
 * About screen: the app's version and copyright.
 */
public class SettingsAboutActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blueui_about);
        setupToolbar();
        setTitle(R.string.blueui_about_title);

        ((TextView) findViewById(R.id.blueui_about_version)).setText(
                getString(R.string.blueui_about_version, AppInfoUtils.getVersionName()));
        ((TextView) findViewById(R.id.blueui_about_copyright)).setText(
                getString(R.string.about_copyright_text_1,
                        String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
    }
}
