/*
 * Settings screen with a speakerphone checkbox. It loads the sound preference XML, sets up a
 * toolbar in the brand colour and shows the stored speakerphone value.
 */
package com.lanrerex.app.vnotes;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lanrerex.app.utils.preferences.SM_CheckBoxPreference;
import com.lanrerex.integration.app.SM_AppCompatPreferenceActivity;
import com.albebex.vvm.R;

import app.audio2.BrandTheme;

public class CM_VnoteSoundForm extends SM_AppCompatPreferenceActivity implements Preference.OnPreferenceClickListener
{
	private SM_CheckBoxPreference speakerphonePreference;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        // The theme is applied before super.onCreate so it is in place when the window and views
        // are created.
        VnoteHelper.applyTheme(this);

        super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.vnotes_sound);

        setContentView(R.layout.vnotes_settings);
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        mActionBarToolbar.setBackgroundColor(BrandTheme.getPrimaryColor(getBaseContext()));
        setSupportActionBar(mActionBarToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        setTitle(getString(R.string.preference_title_sound));

        speakerphonePreference = (SM_CheckBoxPreference)findPreference("preference_speakerphone");
		if (speakerphonePreference != null){
			speakerphonePreference.setOnPreferenceClickListener(this);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Reads the checkbox's own key from the default SharedPreferences, with true as the
			// fallback, so the box starts checked when nothing has been saved yet.
			boolean stored = prefs.getBoolean("preference_speakerphone", true);
			speakerphonePreference.setChecked(stored);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// Every click is reported as handled, and nothing else is done here.
		boolean handled = true;

		return handled;
	}
}
