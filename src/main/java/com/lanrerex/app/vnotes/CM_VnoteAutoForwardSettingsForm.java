/*
 * Shows and edits the voicemail auto-forward settings: a master checkbox, audio and text
 * checkboxes, an email address item and an optional clear item. onCreate builds the change
 * listener and then calls initLayout, which attaches the listener to each item and fills the
 * checkboxes from VnoteManager's archive mode. User changes adjust the checkboxes, then either
 * open the email dialog or call saveSettings, which sends the checkbox states and
 * carbonCopyEmailAddress through VnoteManager.sendAutoForwardPreferences. carbonCopyEmailAddress
 * is shared by the dialog, saving and the summary text. The form registers with VnoteManager in
 * onCreate and unregisters in onDestroy, and event 129 reloads the controls.
 */
package com.lanrerex.app.vnotes;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lanrerex.app.utils.preferences.SM_CheckBoxPreference;
import com.lanrerex.app.utils.preferences.SM_Preference;
import com.lanrerex.app.widgets.SM_AppCompatEditText;
import com.lanrerex.integration.app.CM_PreferenceForm;
import com.albebex.vvm.R;

import androidx.core.content.ContextCompat;
import ui.dialog.AlertDialog2;
import app.logging.DebugLog;
import metrics.VvmAnalytics;
import mms.ServiceEventListener;
import remoteconfig.RemoteConfigManager;
import app.audio2.BrandTheme;
import app.http.ContactValidator;

import java.util.HashMap;
import java.util.Map;

public class CM_VnoteAutoForwardSettingsForm extends CM_PreferenceForm implements Preference.OnPreferenceClickListener, ServiceEventListener
{
	private static final String PREF_KEY_AUTOFORWARD_EMAIL_ADDRESS = "preference_autofwd_email_address";
	private static final String PREF_KEY_CLEAR_AUTOFORWARD_EMAIL_ADDRESS = "preference_clear_autofwd_email_address";
	private static final String PREF_KEY_AUTOFORWARD_AUDIO = "preference_autofwd_audio";
	private static final String PREF_KEY_AUTOFORWARD_TEXT = "preference_autofwd_text";
	private static final String PREF_KEY_AUTOFORWARD = "preference_autofwd";

	private static final String PARAM_CARBON_COPY_EMAIL_ADDR = "carbon_copy_email_addr";
	
	/**
	 * Dialog id shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
	 */
	private static final int DIALOG_EMAIL_ADDRESS = 1;

	private SM_CheckBoxPreference autoForwardPref;
	private SM_Preference emailAddressPref;
	SM_Preference clearEmailAddressPref;
    private SM_CheckBoxPreference audioPref;
	private SM_CheckBoxPreference textPref;
	/**
	 * Address passed to saveSettings. It is reloaded from VnoteManager in initLayout and
	 * updateAutoForwardText, and it is overwritten with the dialog text on OK or Cancel.
	 */
	private String carbonCopyEmailAddress = "";
	/**
	 * Built in onCreate before initLayout runs, because initLayout attaches it to each checkbox
	 * and the email item.
	 */
	private Preference.OnPreferenceChangeListener preferenceChangeListener;

	/**
	 * Clears the auto forward settings back to the default off state
	 */
	private void clearAutoForward()
	{
		autoForwardPref.setChecked( false );
		audioPref.setChecked( false );

        // Text is disabled as well as unchecked, so it stays greyed until updatePreferences or a
        // dialog path changes it.
        textPref.setEnabled( false );
		textPref.setChecked( false );
		// updateDependentPrefs reloads carbonCopyEmailAddress from VnoteManager, so the address
		// must be cleared after this call or the stored address would be sent again.
		updateDependentPrefs();
		carbonCopyEmailAddress = "";
		// With all three checkboxes unchecked, the archive mode is built from false, false, false
		// and is sent with an empty address.
		saveSettings();
		finish();
	}
	/**
	 * Search by id to find all controls and setup event handling
	 */
	private void initLayout()
	{
		// The casts below assume the XML contains these keys, but the clear item is optional and
		// is null-checked.
		addPreferencesFromResource( R.xml.vnotes_preferences_autocopy_settings );
        
		autoForwardPref = (SM_CheckBoxPreference)findPreference( PREF_KEY_AUTOFORWARD );
		autoForwardPref.setOnPreferenceChangeListener( preferenceChangeListener );
		autoForwardPref.setOnPreferenceClickListener( this );
		
		emailAddressPref = (SM_Preference)findPreference( PREF_KEY_AUTOFORWARD_EMAIL_ADDRESS );
		emailAddressPref.setOnPreferenceChangeListener( preferenceChangeListener );
		emailAddressPref.setOnPreferenceClickListener( this );
		
        clearEmailAddressPref = (SM_Preference)findPreference( PREF_KEY_CLEAR_AUTOFORWARD_EMAIL_ADDRESS );
        if( clearEmailAddressPref != null )
        {
            clearEmailAddressPref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick( Preference preference )
                {
                    // Clearing only happens after the user confirms. Cancel just dismisses the
                    // dialog.
                    new AlertDialog2.AlertDialogBuilder(CM_VnoteAutoForwardSettingsForm.this)
                        .setTitle(R.string.preference_clear_autofwd_email_address_confirm)
                        .setMessage(R.string.preference_clear_autofwd_email_address_confirm_summary)
                        .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick( DialogInterface dialog, int which )
                            {
                                DebugLog.logDebug( 6, "Clearing autoforward preferences"  );
                                clearAutoForward();
                            }
                        })
                        .setNegativeButton(R.string.dialog_button_cancel, null)
                        .create().show();
                    // Returning true marks the click as handled.
                    return true;
                }
            } );
        }
        
		audioPref = (SM_CheckBoxPreference)findPreference( PREF_KEY_AUTOFORWARD_AUDIO );
		audioPref.setOnPreferenceChangeListener( preferenceChangeListener );
		audioPref.setOnPreferenceClickListener( this );

		textPref = (SM_CheckBoxPreference)findPreference( PREF_KEY_AUTOFORWARD_TEXT );
		textPref.setOnPreferenceChangeListener( preferenceChangeListener );
		textPref.setOnPreferenceClickListener( this );

		carbonCopyEmailAddress = VnoteManager.getArchiveEmail();
		DebugLog.logDebug( 6, "initLayout: mAutoCCmailAddress %s", carbonCopyEmailAddress );

		// Sets the checkboxes from the stored archive mode and refreshes the email item text.
		updatePreferences();
	}
	/**
	 * Based on current controls values build the VnoteManager archive mode and send it
	 * together with the email address.
	 */
	private void saveSettings()
	{
        // Reads the checkbox states rather than the stored archive mode, so any change made on
        // screen is what gets sent.
        boolean auto_forward = autoForwardPref.isChecked();
        boolean audio = audioPref.isChecked();
        boolean text = textPref.isChecked();
        
        // The subscriber's smsForward value is passed through unchanged, so saving here does not
        // alter it.
        SubscriptionManager2.SubscriberInfo2 sub = SubscriptionManager2.getSubscriberInfo();
        VnoteManager.sendAutoForwardPreferences( carbonCopyEmailAddress, VnoteHelper.buildArchiveMode(auto_forward, audio, text), null, null, sub.smsForward );
	}
	/**
	 * Shows the email address editor dialog.
	 */
	private void showEmailAddressDialog()
	{
		DebugLog.logDebug( 6, "showEmailAddressDialog" );
        showDialog(DIALOG_EMAIL_ADDRESS);
	}
	/**
	 * Updates the title and summary for the email address pref item
	 */
	private void updateAutoForwardText()
	{
		// Overwrites the field with the stored address, so any address held only in the field is
		// replaced.
		carbonCopyEmailAddress = VnoteManager.getArchiveEmail();
		DebugLog.logDebug( 6, "updateAutoForwardCheckboxText: mAutoCCmailAddress %s", carbonCopyEmailAddress );
        
        if( !TextUtils.isEmpty(carbonCopyEmailAddress) )
        {
            // Drops the cached dialog so the next showDialog builds a new one through
            // onCreateDialog.
            removeDialog(DIALOG_EMAIL_ADDRESS);
            emailAddressPref.setTitle( R.string.preference_autocopy_email_address_title );
            emailAddressPref.setSummary( carbonCopyEmailAddress );
        }
        else
        {
            emailAddressPref.setTitle( R.string.preference_autocopy_email_address_title_2 );
            emailAddressPref.setSummary( R.string.preference_autocopy_email_address_summary );
        }
	}
	/*
	 * Gets the VnoteManager setting for auto forwarding and update controls
	 */
	private void updatePreferences()
	{
		int archive_mode = VnoteManager.getArchiveMode();
		// archive mode: 1 = text, 2 = audio, 3 = both
		boolean audio = archive_mode == 3 || archive_mode == 2;
		boolean test = archive_mode == 3 || archive_mode == 1;
		autoForwardPref.setChecked( VnoteManager.getArchiveMode() > 0 );
		audioPref.setChecked( audio );

		// Text follows the mode only with an active subscription. Without one, when ads are
		// enabled, text is cleared and disabled; otherwise it is left as it was.
		if (SubscriptionManager2.isSubscriptionActive())
		{
			textPref.setChecked( test );
		}
		else if (RemoteConfigManager.isAdsEnabled())
		{
			textPref.setChecked( false );
			textPref.setEnabled( false );
		}

        updateDependentPrefs();
	}
	/*
	 * Refreshes the controls when the subscriber preferences change
	 */
	@Override
	public boolean onServiceEvent(int msgType, long wParam, long lParam, Object data)
	{
		switch (msgType)
		{
			// Reloads the checkboxes from VnoteManager. The result is always false.
			case 129:
				DebugLog.logDebug( 6, "onVnotesEvent: received  VN_EVENT_VTT_SUBSCRIBERPREFERENCE calling updatePreferences" );
				updatePreferences();
	    	break;
		}
		return false;
	}

	@Override
    public void onBackPressed()
	{
		super.onBackPressed();

		DebugLog.logInfo( 6, "Logging EVENT_VVM_PREF_AUTO_FORWARD_EMAIL" );
		// Logs the stored archive mode, not the checkbox states, so the event reflects what
		// VnoteManager holds.
		int archive_mode = VnoteManager.getArchiveMode();
		boolean audio = archive_mode == 3 || archive_mode == 2;
		boolean text = archive_mode == 3 || archive_mode == 1;

		Map<String, String> params = new HashMap<>();
		params.put( "IS_AUTO_FORWARD_EMAIL_AUDIO_INCLUDED", String.valueOf(audio) );
		params.put( "IS_AUTO_FORWARD_EMAIL_TEXT_INCLUDED", String.valueOf(text) );
		VvmAnalytics.logEventWithParams( "VVM_PREFERENCE_AUTO_FORWARD_EMAIL", params );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        // The theme is applied before super.onCreate so the activity is created with it.
        VnoteHelper.applyTheme(this);
		super.onCreate( savedInstanceState );
		
		DebugLog.logDebug( 6, "onCreate: savedInstanceState is %snull", savedInstanceState == null ? "" : "not " );
		
		// Saved state takes priority over the launch intent's extras.
		Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		DebugLog.logDebug( 6, "onCreate: extras %s", extras );
		
		setContentView(R.layout.vnotes_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor( BrandTheme.getPrimaryColor(getBaseContext()) );
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled( true );
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setDisplayShowHomeEnabled( true );
		setTitle( getString(R.string.preference_carboncopy_title) );

		// On value change handler
		preferenceChangeListener = new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange( Preference p, Object newValue )
			{
				// Only the three checkboxes are handled here. A change on the email item returns
				// true without saving.
				if( p == autoForwardPref || p == audioPref || p == textPref )
				{
					boolean is_enabled = true;	
					boolean auto_forward = autoForwardPref.isChecked();
					boolean audio = audioPref.isChecked();
					boolean test = textPref.isChecked();

					// Turning the master on with nothing selected turns audio on, and turns text
					// on only with an active subscription. Turning it off clears both.
					if( p == autoForwardPref )
					{
    					// newValue is the state the checkbox is about to take, so it is read here
    					// and applied through setChecked.
    					auto_forward = (Boolean)newValue;
    					if( auto_forward && !audio && !test )
    					{
    						audio = true;
    						test = SubscriptionManager2.isSubscriptionActive();
    					}
    					else if( !auto_forward )
    					{
    					    audio = false;
    					    test  = false;
    					}

    					autoForwardPref.setChecked( auto_forward );
    					audioPref.setChecked( audio );
    					textPref.setChecked( test );
					}
					else if( p == audioPref )
					{
						audio = (Boolean)newValue;
						audioPref.setChecked( audio );
					}
					else if( p == textPref )
					{
						test = (Boolean)newValue;
						textPref.setChecked( test );
					}
                    
				    // With the master on and an address ContactValidator rejects, the email dialog
				    // opens instead of saving. Otherwise settings are sent at once, including when
				    // the master is turned off.
				    if( !ContactValidator.isValidEmail(carbonCopyEmailAddress) && auto_forward )
				    {   
						showEmailAddressDialog();
				    }	
				    else
				    {
				    	saveSettings(); // Save it
				    }
				    // Returning true lets the preference keep the new value.
				    return is_enabled;
				}
				return true;
			}
		};

		initLayout();
		if( extras != null )
		{
			// Replaces the address loaded by initLayout. The loaded address is kept when the key
			// is absent.
			carbonCopyEmailAddress = extras.getString(PARAM_CARBON_COPY_EMAIL_ADDR, carbonCopyEmailAddress);
		}
		
		DebugLog.logDebug( 6, "onCreate: mAutoCCmailAddress %s", carbonCopyEmailAddress );
		// This checks the stored address, not the field, so an address passed in extras still
		// opens the dialog when none is stored yet.
		if (TextUtils.isEmpty(VnoteManager.getArchiveEmail()))
		{
			showEmailAddressDialog();
		}
		// Paired with removeListener in onDestroy.
		VnoteManager.addListener( this );
	}
	@Override
	protected Dialog onCreateDialog(int id)
	{
        switch (id)
        {
            case DIALOG_EMAIL_ADDRESS:
            	// The title is set again in onPrepareDialog each time the dialog is shown, so this
            	// only covers the first creation.
            	int title = TextUtils.isEmpty(carbonCopyEmailAddress) ? R.string.preference_autocopy_email_address_title_2 : R.string.preference_autocopy_email_address_title;
                return
                	new AlertDialog2.AlertDialogBuilder(this)
                		.setTitle(title)
                		.useDefaultStyle()
                		.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
    					{
    						@Override
    						public void onClick(DialogInterface dialog, int which)
    						{
    							// Kept so the address change can be detected after the typed text
    							// is read.
    							String last_address = carbonCopyEmailAddress;
    							autoForwardPref.setChecked( true );
                                
                                // Without a subscription and with ads enabled, audio is forced on
                                // and text is disabled. With a subscription and nothing selected,
                                // both audio and text are turned on.
                                if( !SubscriptionManager2.isSubscriptionActive() )
                                {
    							    if( RemoteConfigManager.isAdsEnabled() && !audioPref.isChecked() )
    							    {
    							    	audioPref.setChecked( true );
    							    	textPref.setEnabled( false );
    							    	textPref.setChecked( false );
    							    }
                                }
                                else if( !audioPref.isChecked() && !textPref.isChecked() )
                                {
                                    audioPref.setChecked( true );
                                    textPref.setChecked( true );
                                }

								carbonCopyEmailAddress = ((AlertDialog2) dialog).getEditText().getEditableText().toString();
								// saveSettings runs only when the typed address differs from the
								// previous one.
								if( !carbonCopyEmailAddress.equals(last_address) )
								{
				                    saveSettings();
								}
								// This may uncheck the master, and it refreshes the email item
								// from VnoteManager's stored address.
								updateDependentPrefs();
							}
						})
						.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Cancel still stores the typed text. The screen closes when the
								// master is off or the text is empty.
								carbonCopyEmailAddress = ((AlertDialog2) dialog).getEditText().getEditableText().toString();
								if( !autoForwardPref.isChecked() || carbonCopyEmailAddress.isEmpty() )
								{
							        finish();
								}
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// A back or outside dismissal closes the screen only when the
								// master is unchecked.
								if( !autoForwardPref.isChecked() )
								{
							        finish();
								}
							}
						})
						.create();
        }
        return super.onCreateDialog( id );
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		VnoteManager.removeListener( this );
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = super.onKeyDown(keyCode, event);

		switch( keyCode )
		{
		// Back is reported as handled whatever super returned.
		case KeyEvent.KEYCODE_BACK:
			handled = true;
			break;
		}
		return handled;
	}
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// Only a click on the email item reports itself as handled.
		boolean is_enabled = false;
		if (preference == emailAddressPref)
		{
			is_enabled = true;
			showEmailAddressDialog();
		}
		else if (preference == autoForwardPref)
		{
			// When the master is checked with nothing selected, audio is forced on. Text is turned
			// on with a subscription, or disabled and cleared without one when ads are enabled.
			if (autoForwardPref.isChecked() && !audioPref.isChecked() && !textPref.isChecked())
			{
				// force one of them to be set when enabling the first time
				audioPref.setChecked( true );
				if (SubscriptionManager2.isSubscriptionActive())
				{
					textPref.setChecked( true );
				}
				else if (RemoteConfigManager.isAdsEnabled())
				{
					textPref.setEnabled( false );
					textPref.setChecked( false );
				}
			}
			else if (TextUtils.isEmpty(carbonCopyEmailAddress))
			{
				if (!autoForwardPref.isChecked())
				{
					showEmailAddressDialog();
				}
			}
		}
		else if (preference == audioPref || preference == textPref)
		{
			updateDependentPrefs();
		}
		return is_enabled;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		if(id == DIALOG_EMAIL_ADDRESS)
		{
			// This runs before every showing, so the title and the prefilled text track the
			// current address.
			AlertDialog2 ad = (AlertDialog2) dialog;
			ad.setTitle( getString(TextUtils.isEmpty(carbonCopyEmailAddress) ? R.string.preference_autocopy_email_address_title_2 : R.string.preference_autocopy_email_address_title));
			
			// OK stays disabled and greyed until ContactValidator accepts the text. With no address it
			// starts disabled.
			final Button ok = ad.getButton(AlertDialog2.BUTTON_POSITIVE);
	        final SM_AppCompatEditText e = ad.getEditText();
			// Email keyboard with suggestions turned off.
			e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			
			if (!TextUtils.isEmpty(carbonCopyEmailAddress))
			{
				e.setText(carbonCopyEmailAddress);
			}
			else
			{
				ok.setEnabled(false);
				ok.setTextColor( ContextCompat.getColor(getBaseContext(), R.color.transparent_light_gray_percent_30) );
			}
			
			e.addTextChangedListener(new TextWatcher()
	        {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }
                @Override
                public void afterTextChanged(Editable s)
                {
                	// Validation runs after every edit, re-enabling OK and restoring its colour
                	// once the text is a valid address.
                	if (ContactValidator.isValidEmail(s.toString()))
                	{
                		ok.setEnabled(true);
                		ok.setTextColor( AlertDialog2.buttonColor(ok.getContext()) );
                	}
                	else
                	{
                		ok.setEnabled(false);
                		ok.setTextColor( ContextCompat.getColor(getBaseContext(), R.color.transparent_light_gray_percent_30) );
                	}
                }
	        });
			
	        CharSequence text = e.getText();

	        // Display the cursor on the end of the text.
	        if (text != null)
	        {
	            e.setSelection(text.length());
	        }
		}
	}
    /**
     * With a subscription, the master is unchecked when neither audio nor text is checked. Without
     * one and with ads enabled, it is unchecked when audio is unchecked. In any other case the
     * checkboxes are left alone.
     */
    public void updateDependentPrefs()
    {
		if( SubscriptionManager2.isSubscriptionActive() )
		{
            if( audioPref!=null && textPref!=null && autoForwardPref!=null )
            {
                if( !audioPref.isChecked() && !textPref.isChecked() )
                {
                    autoForwardPref.setChecked( false );
                }
            }
        }
		else if (RemoteConfigManager.isAdsEnabled())
		{
		    // Without a subscription audio must be checked
		    if( audioPref!=null && textPref!=null && autoForwardPref!=null )
		    {
		        if( !audioPref.isChecked() )
		        {
		            autoForwardPref.setChecked( false );
		        }
		    }
		}
        // Runs on every branch, so the email item text is always reloaded from VnoteManager.
        updateAutoForwardText();
    }
}
