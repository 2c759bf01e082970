package app.resources;

import com.albebex.vvm.R;

/**
 * Holder class for resource identifiers, valued from the generated R.
 */
public final class LayoutIds2 {

  public static final int activityGreetingList = R.layout.activity_greeting_list;

  public static final int activityGreetingPlayback = R.layout.activity_greeting_playback;

  public static final int activityGreetingRecord = R.layout.activity_greeting_record;

  public static final int activitySettingsManageSubscription = R.layout.activity_settings_manage_subscription;

  public static final int activitySettingsNotifications = R.layout.activity_settings_notifications;

  public static final int activitySettingsPreferences = R.layout.activity_settings_preferences;

  public static final int activitySettingsSounds = R.layout.activity_settings_sounds;

  public static final int activitySetup = R.layout.activity_setup;

  public static final int activitySetupComplete = R.layout.activity_setup_complete;

  public static final int activitySetupError = R.layout.activity_setup_error;

  public static final int activitySetupGreetingInstructions = R.layout.activity_setup_greeting_instructions;

  public static final int activitySetupGreetingRecord = R.layout.activity_setup_greeting_record;

  public static final int activitySetupGreetingType = R.layout.activity_setup_greeting_type;

  public static final int activitySetupLanguage = R.layout.activity_setup_language;

  public static final int activitySetupTuiPassword = R.layout.activity_setup_tui_password;

  public static final int activityTermsDecline = R.layout.activity_terms_decline;

  public static final int audioDeviceSheet = R.layout.audio_device_sheet;

  public static final int freeTrialDays = R.layout.free_trial_days;

  public static final int freeTrialOffer = R.layout.free_trial_offer;

  public static final int layoutMailboxInfoView = R.layout.layout_mailbox_info_view;

  public static final int layoutNotesPlayback = R.layout.layout_notes_playback;

  public static final int layoutSettingsItem = R.layout.layout_settings_item;

  public static final int layoutSettingsItemSwitch = R.layout.layout_settings_item_switch;

  public static final int layoutVoicemailControls = R.layout.layout_voicemail_controls;

  public static final int layoutVttPlayback = R.layout.layout_vtt_playback;

  public static final int loading = R.layout.loading;

  public static final int premiumOffer = R.layout.premium_offer;

  public static final int snackbarExit = R.layout.snackbar_exit;

  public static final int termsActivity = R.layout.terms_activity;

  public static final int termsContent = R.layout.terms_content;

  public static final int trialEnded = R.layout.trial_ended;

  public static final int viewBackupRestore = R.layout.view_backup_restore;

  public static final int viewHelpInfo = R.layout.view_help_info;

  public static final int viewMain = R.layout.view_main;
}
