/*
 * Settings screen for voicemail notifications whose preference set depends on two Switches flags.
 * With either flag on, it loads a dialog-based mode picker. onClick maps the picked row to a mode
 * value through two parallel resource arrays and stores it with VnoteManager. Otherwise it loads
 * an on/off checkbox handled in onPreferenceClick. The vibration checkbox is looked up in both
 * cases. The form itself serves as the click listener of the preferences and as the dialog's
 * button listener.
 */
package com.lanrerex.app.vnotes;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.lanrerex.app.customui.CM_NotificationDialogPreference;
import com.lanrerex.app.utils.preferences.SM_CheckBoxPreference;
import com.lanrerex.integration.app.CM_PreferenceForm;
import com.albebex.vvm.R;

import java.util.Map;
import java.util.Vector;

import app.config2.Switches;
import notification.VoicemailNotifier;
import app.audio2.BrandTheme;

public class CM_VnoteNotificationSettingsForm extends CM_PreferenceForm implements Preference.OnPreferenceClickListener, DialogInterface.OnClickListener
{
    /**
     * Linear search of notification_preference_title_values that returns the first position
     * holding value, or -1. For example, if that array held 0, 1, 2, a stored mode 2 would give
     * index 2. setupPreferences uses that index for the dialog's selection and for the
     * descriptions array.
     */
    private int getTitleIndexForValue(int value)
    {
        int index = -1;
        int[] values = getResources().getIntArray(R.array.notification_preference_title_values);

        for (int i = 0; i < values.length; i++)
        {
            if (values[i] == value)
            {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Maps a list position back to a mode value. It takes the title at index, finds the first
     * title equal to it, and returns the value at that position in the parallel values array, or
     * -1 when nothing matches. index must be a valid position in the titles array. With distinct
     * titles the result is values[index]; with repeated titles the first match wins.
     */
    private int getValueForTitleIndex(int index)
    {
        int value = -1;

        CharSequence[] titles = getResources().getTextArray(R.array.notification_preference_titles);
        String titleSelected = titles[index].toString();

        int[] values = getResources().getIntArray(R.array.notification_preference_title_values);

        for (int j = 0; j < titles.length; j++)
        {
            if (titleSelected.equals(titles[j]))
            {
                value = values[j];
                break;
            }
        }

        return value;
    }

	/**
	 * Each reference stays null when the loaded XML lacks its key or when the other branch of
	 * setupPreferences ran. The click handlers compare against them by identity.
	 */
	private SM_CheckBoxPreference vibrationPreference;
    private SM_CheckBoxPreference voicemailNotifyPreference;
    private CM_NotificationDialogPreference notificationModePreference;

	@SuppressWarnings("deprecation")
	private void setupPreferences() {
        int titleValue;
        int titleIndex;
        // Either flag selects the mode-dialog set. Only that branch assigns
        // notificationModePreference, and only the other assigns voicemailNotifyPreference.
        if (Switches.enabledFlag || Switches.secondaryFlag){
            addPreferencesFromResource(R.xml.vnotes_preferences_notification_settings);

            notificationModePreference = (CM_NotificationDialogPreference)findPreference("preference_vtt_notification_mode");
            if (notificationModePreference != null){
                titleValue = VnoteManager.getVttNotificationMode(this);
                // The dialog opens with the stored mode's entry selected. The summary shows the
                // description at the same position in notification_preference_descriptions.
                titleIndex = getTitleIndexForValue(titleValue);
                notificationModePreference.setOnPreferenceClickListener(this);
                notificationModePreference.setSelectedIndex(titleIndex);
                notificationModePreference.setOnDialogClickListener(this);

                notificationModePreference.setSummary(getResources().getStringArray(R.array.notification_preference_descriptions)[titleIndex]);
            }

        } else {
            addPreferencesFromResource(R.xml.vnotes_preferences_notification_settings_vvm);

            voicemailNotifyPreference = (SM_CheckBoxPreference)findPreference("preference_voicemail_notify");
            if (voicemailNotifyPreference != null) {
                voicemailNotifyPreference.setOnPreferenceClickListener(this);
            }
        }

		vibrationPreference = (SM_CheckBoxPreference)findPreference("preference_vibration");
		if (vibrationPreference != null){
            vibrationPreference.setOnPreferenceClickListener(this);
        }
	}

	/**
	 * This event fires 1st, before all the others.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        // The theme is applied before super.onCreate so it is in place when the window and views
        // are created.
        VnoteHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

	    setContentView(R.layout.vnotes_settings);
        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        mActionBarToolbar.setBackgroundColor(BrandTheme.getPrimaryColor(getBaseContext()));
        setSupportActionBar(mActionBarToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        setTitle(getString(R.string.preference_notifications_title));

        setupPreferences();
    }

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		boolean handled = false;
		// The checkbox stores mode 1 when checked and 0 when unchecked. Unchecking also cancels
		// the shown notifications through VoicemailNotifier.clearAll().
		if (preference == voicemailNotifyPreference)		// Notify for Voicemails
		{
			boolean newState = voicemailNotifyPreference.isChecked();
            VnoteManager.setVttNotificationMode(this, (newState ? 1 : 0));
			if (newState == false) {
                VoicemailNotifier.getInstance().clearAll();
            }
			handled = true;
		} else {
            handled = false;
        }

        return handled;
	}

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only the positive button saves. Any other button leaves the stored mode and the summary
        // unchanged.
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            int selectedItemIndex = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
            int adjustedNotificationOption = getValueForTitleIndex(selectedItemIndex);
            // If the picked title matches no entry, mode 2 is stored instead.
            adjustedNotificationOption = (adjustedNotificationOption != -1) ? adjustedNotificationOption : 2;

            // Each id pending in VoicemailNotifier is stamped with the current time in the map
            // returned by getNotifyTimes. The pending list is then cleared.
            if (adjustedNotificationOption == 1)     // Remove from the notification area
            {
                Map<Integer, Long> notifyTimes = VoicemailNotifier.getInstance().getNotifyTimes();

                Vector<Integer> pendingNotificationMessages = VoicemailNotifier.getInstance().getPendingIds();
                for (Integer userId: pendingNotificationMessages)
                {
                    notifyTimes.put(userId, System.currentTimeMillis());
                }
                pendingNotificationMessages.clear();
            }
            // Stored for every positive choice, including the fallback value 2.
            VnoteManager.setVttNotificationMode(this, adjustedNotificationOption);

            if (notificationModePreference != null)
            {
                // The summary uses the raw list position, so the descriptions array must run
                // parallel to the titles array.
                notificationModePreference.setSummary(getResources().getStringArray(R.array.notification_preference_descriptions)[selectedItemIndex]);
            }
        }
    }
}
