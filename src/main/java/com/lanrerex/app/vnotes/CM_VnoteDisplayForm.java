/*
 * Builds the display settings screen from the vnotes_display XML, showing the chosen theme name
 * and the from name. Tapping the from-name item opens DIALOG_FROMNAME. The ConfirmDialog result
 * codes then refresh the summary, discard the dialog, or show a too-long alert whose OK reopens
 * the editor. Any other dialog id is built by SubscriptionDialogs.
 */
package com.lanrerex.app.vnotes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lanrerex.app.utils.preferences.SM_Preference;
import com.lanrerex.integration.app.SM_AppCompatPreferenceActivity;
import com.albebex.vvm.R;

import app.config2.FeatureFlags;
import prompts.ConfirmDialog;
import ui.dialog.AlertDialog2;
import app.audio2.BrandTheme;

/**
 * Display settings: theme summary and from name. The from name is edited in a ConfirmDialog whose
 * results arrive in onConfirmResult.
 */
public class CM_VnoteDisplayForm extends SM_AppCompatPreferenceActivity implements
		Preference.OnPreferenceClickListener,
		Preference.OnPreferenceChangeListener,
		ConfirmDialog.ConfirmDialogListener
{
	/**
	 * Dialog ids handled in onCreateDialog. Any other id goes to SubscriptionDialogs.
	 */
	private static final int DIALOG_FROMNAME = 1;
	private static final int DIALOG_VNOTES_FROM_NAME_TOO_LARGE = 2;

	private SM_Preference fromNamePref;

	/**
	 * Update the from name preference summary to include the
	 * current from name.
	 */
	private void updateFromNameSummary()
	{
		if (fromNamePref != null)
		{
			String fromname = VnoteManager.getFromName();

			// Default value
			String summary = (fromname == null) ? getString(R.string.preference_summary_from_name) :
					String.format(getString(R.string.preference_summary_from_name_2), fromname);

			// A null from name shows the default summary. Otherwise the name is inserted into the
			// second summary string.
			fromNamePref.setSummary(summary);
			// The item can only be tapped once VnoteManager reports it is ready for use.
			fromNamePref.setEnabled(VnoteManager.isReadyForUse());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		VnoteHelper.applyTheme(this);
		super.onCreate( savedInstanceState );

		addPreferencesFromResource( R.xml.vnotes_display );
		setContentView(R.layout.vnotes_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor( BrandTheme.getPrimaryColor(getBaseContext()) );
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled( true );
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setDisplayShowHomeEnabled( true );

		setTitle( getString(R.string.preference_title_display) );

        SM_Preference changeColor = (SM_Preference) findPreference("preference_themes");
        if (changeColor != null)
        {
            Context context = getApplicationContext();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // When the preference has never been saved, the default is whether VnoteManager
            // supports the system dark theme.
            boolean useDevice = sharedPref.getBoolean("preference_use_device_theme", VnoteManager.getInstance().supportsSystemDarkTheme());
            // Index 0 stands for the device theme. Otherwise resolveTheme's result indexes
            // theme_entries, so it must lie within that array.
            int index = useDevice ? 0 : VnoteManager.getInstance().resolveTheme();

            String[] themes = getResources().getStringArray(R.array.theme_entries);
            changeColor.setSummary(themes[index]);
        }

		// From name
		fromNamePref = (SM_Preference) findPreference("preference_from_name");
		if (fromNamePref != null)
		{
			fromNamePref.setOnPreferenceClickListener(this);
			fromNamePref.setOnPreferenceChangeListener(this);
			updateFromNameSummary();
		}
		
		// Unless FeatureFlags.testOff is set, the from-name item is removed even though its
		// listeners were already attached.
		if(!FeatureFlags.testOff)
		{
			getPreferenceScreen().removePreference( fromNamePref );
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch (id)
        {
	        case DIALOG_FROMNAME:
	        {
	        	// This activity is passed as the listener, so results come back through
	        	// onConfirmResult.
	        	ConfirmDialog confirm = new ConfirmDialog(this, this);
	        	confirm.setCancelEnabled(true);
	            result = confirm;
	            break;
	        }
	        case DIALOG_VNOTES_FROM_NAME_TOO_LARGE:
	        {
	            result = new AlertDialog2.AlertDialogBuilder(this)
	            .setTitle(R.string.dialog_title_attention)
	            .setMessage(R.string.dialog_message_vnote_error_from_name_length)
	            .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
	            {
	              public void onClick(DialogInterface dialog, int which)
	              {
	            	  // Acknowledging the length error reopens the editor.
	            	  showDialog(DIALOG_FROMNAME);
	              }
	            }).create();
	            break;
	        }
	        default:
	        {
	        	// Any other id, such as ones raised by shared subscription flows, is built by
	        	// SubscriptionDialogs.
	        	result = SubscriptionDialogs.getInstance().createDialog(this, id, null);
	        }
        }
		return result;
	}
	@Override
	public boolean onPreferenceChange(Preference p, Object newValue)
	{
		String key = p.getKey();
		if (key.equals("preference_from_name"))
		{
			updateFromNameSummary();
		}
		return true;
	}
	@Override
	public boolean onPreferenceClick(Preference p)
	{
        if (fromNamePref == p)
        {
        	showDialog(DIALOG_FROMNAME);
        }
        // Every click is reported as handled. Only the from-name item opens a dialog.
        return true;
	}
	@Override
	public void onConfirmResult(int action)
	{
		switch (action)
		{
			// done clicked
			case 0:
			{
				updateFromNameSummary();
				break;
			}
			// view destroyed
			case 2:
			{
				// Removing the dialog makes the next showDialog build a fresh ConfirmDialog
				// through onCreateDialog.
				removeDialog(DIALOG_FROMNAME);
				break;
			}
			// from name too long
			case 1:
			{
				showDialog(DIALOG_VNOTES_FROM_NAME_TOO_LARGE);
				break;
			}
		}
	}
}
