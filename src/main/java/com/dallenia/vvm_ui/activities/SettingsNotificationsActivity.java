/*
 * Lets the user choose the notification ringtone and turn vibration on or off, with both stored in
 * PreferenceStore. Tapping the vibrate row toggles the switch, and onCheckedChanged then updates
 * the summary and saves the flag. The ringtone row opens the system ringtone picker, and
 * onActivityResult stores the chosen URI.
 */
package com.dallenia.vvm_ui.activities;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;

import app.resources.LayoutIds2;
import app.resources.StringIds;
import app.resources.ViewIds;

import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.vvm_ui.views.SettingsItemSwitchView;

public class SettingsNotificationsActivity extends BaseAppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

  SettingsItemSwitchView notificationSwitch;
  View ringtonePickerButton;
  /**
   * Ties the picker launch in onClick to its result in onActivityResult.
   */
  private static final int RINGTONE_REQUEST_CODE = 100;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // resultCode is not checked; a result without a data intent leaves the stored sound unchanged.
    if (requestCode == RINGTONE_REQUEST_CODE && data != null) {
      Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
      PreferenceStore.setNotificationSoundUri(ringtone);
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (buttonView.getId() == ViewIds.vibrateSwitch) {
      // Keeps the summary text and the stored flag in step on every toggle, whether it comes from
      // a row tap or from the switch itself.
      notificationSwitch.setSummaryText(isChecked ? StringIds.vibrateOnSummary : StringIds.vibrateOffSummary);
      PreferenceStore.setNotificationVibrateOn(isChecked);
    }
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == ViewIds.ringtonePicker) {
      Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
      putRingtoneExtras(intent);
      startActivityForResult(intent, RINGTONE_REQUEST_CODE);
    } else if (view.getId() == ViewIds.vibrateSwitch) {
      // A tap anywhere on the row toggles the switch, which then reaches onCheckedChanged for the
      // summary and the save.
      notificationSwitch.toggleSwitch();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(LayoutIds2.activitySettingsNotifications);
    setupToolbar();

    Toolbar toolbar = findViewById(ViewIds.toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
          finish();
      }
    });

    ringtonePickerButton = findViewById(ViewIds.ringtonePicker);
    ringtonePickerButton.setOnClickListener(this);
    notificationSwitch = findViewById(ViewIds.vibrateSwitch);
    notificationSwitch.setOnClickListener(this);
    notificationSwitch.setOnCheckedChangeListener(this);

    // The summary is set directly from the switch state at start, so it is correct even before any
    // toggle happens.
    notificationSwitch.setChecked(PreferenceStore.getNotificationVibrateOn());
    notificationSwitch.setSummaryText(notificationSwitch.isOn()
            ? StringIds.vibrateOnSummary : StringIds.vibrateOffSummary);
  }

  /**
   * Preselects the stored sound, offers the system default notification sound, hides the silent
   * option and limits the list to notification sounds.
   */
  protected void putRingtoneExtras(Intent intent) {
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
            PreferenceStore.getNotificationSoundUri());
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
            getString(StringIds.ringtonePickerTitle));
  }
}
