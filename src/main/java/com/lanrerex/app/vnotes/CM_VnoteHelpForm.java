/*
 * Builds the help screen from the vnotes_help XML and routes item taps. The rate-us item is kept
 * only when a switch flag is on and VnoteHelper allows it. FAQ, help and tips launch activities
 * and log analytics events. Reset shows a dialog, and every dialog id is built by
 * SubscriptionDialogs.
 */
package com.lanrerex.app.vnotes;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lanrerex.app.activities.SM_OOBE_MainActivity;
import com.lanrerex.app.utils.preferences.SM_Preference;
import com.lanrerex.integration.app.SM_AppCompatPreferenceActivity;
import com.albebex.vvm.R;

import app.config2.Switches;
import metrics.VvmAnalytics;
import rating.RateUsHelper;
import app.audio2.BrandTheme;

public class CM_VnoteHelpForm extends SM_AppCompatPreferenceActivity implements Preference.OnPreferenceClickListener
{
	/**
	 * Only used with showDialog. onCreateDialog passes every id to SubscriptionDialogs.
	 */
	private static final int DIALOG_RESET_CONFIRM = 370;

	private SM_Preference rateUsPref;
	private SM_Preference helpPref;
	private SM_Preference resetPref;
	private SM_Preference faqsPref;
	private SM_Preference viewTipsPref;
	private boolean rateUsAllowed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		VnoteHelper.applyTheme(this);
	    super.onCreate(savedInstanceState);

		// Either switch flag allows rate-us.
		rateUsAllowed = Switches.secondaryFlag || Switches.enabledFlag;

	    addPreferencesFromResource(R.xml.vnotes_help);
	    setContentView(R.layout.vnotes_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor( BrandTheme.getPrimaryColor(getBaseContext()) );
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled( true );
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setDisplayShowHomeEnabled( true );
	    setTitle( getString(R.string.menu_help_info) );
		rateUsPref = (SM_Preference)findPreference("preference_rate_us");
		if (rateUsPref != null)
		{
			// The item is removed unless both conditions hold. When kept, it is enabled only once
			// VnoteManager is ready for use.
			if( rateUsAllowed && VnoteHelper.shouldShowRateUs() )
			{
				rateUsPref.setOnPreferenceClickListener( this );
				rateUsPref.setEnabled(VnoteManager.isReadyForUse());
			}
			else
			{
				getPreferenceScreen().removePreference(rateUsPref);
			}
		}

		faqsPref = (SM_Preference)findPreference("preference_faqs");
		if (faqsPref != null)
			faqsPref.setOnPreferenceClickListener( this );

		helpPref = (SM_Preference)findPreference("preference_help");
		if (helpPref != null)
			helpPref.setOnPreferenceClickListener( this );

		viewTipsPref = (SM_Preference)findPreference("preference_view_tips");
		if (viewTipsPref != null)
			viewTipsPref.setOnPreferenceClickListener( this );

		resetPref = (SM_Preference)findPreference("preference_reset");
		if(resetPref != null)
			resetPref.setOnPreferenceClickListener( this );

		// Logged on every onCreate, including when the activity is recreated.
		VvmAnalytics.logEvent( "SETTINGS_HELP_PAGE_VIEW" );
	}

    @Override
    protected Dialog onCreateDialog(int id)
    {
    	return SubscriptionDialogs.getInstance().createDialog(this, id, null);
    }

	@Override
	public boolean onPreferenceClick(Preference p)
	{
		if ( rateUsPref == p)
		{
			// The formatted subscriber number is passed along with a fixed source tag.
			RateUsHelper.showRateUs( this, "SettingsHelpRateUs", VnoteManager.getFormattedSubscriberNumber() );
		}
		else if ( faqsPref == p)
		{
			// Perform action Launch FAQ display
			VvmAnalytics.logEvent( "VVM_HELP_FAQ" );
			Intent i = new Intent(this, SM_WebFaqForm.class);
			startActivity(i);
		}
		else if (helpPref == p)
		{
			// Perform action Launch help page
			VvmAnalytics.logEvent( "VVM_HELP_HELP" );
			Intent i = new Intent(this, SM_WebHelpForm.class);
			startActivity(i);
		}
		else if (viewTipsPref == p)
		{
			// Display the tutorial again
			VvmAnalytics.logEvent( "VVM_HELP_VIEW_QUICK_TIPS" );
			Intent i = new Intent(getBaseContext(), SM_OOBE_MainActivity.class);
			// This flag tells the tutorial activity it was opened from quick tips.
			i.putExtra( "is_started_from_quick_tips", true);
			startActivity(i);
		}
		else if (p == resetPref)
		{
			showDialog(DIALOG_RESET_CONFIRM);
		}
	    // Every click is reported as handled, including clicks on items not matched above.
	    return true;
	}
}
