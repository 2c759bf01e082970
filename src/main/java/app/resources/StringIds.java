/*
 * Collects string resource ids as int constants for other code to pass to string lookups. The
 * first group holds literal ints written in source, and the second copies R.string fields, so
 * those follow whatever the resource build generates. There are no methods and no mutable state,
 * and no initializer reads another field of this class, so declaration order has no effect.
 */
package app.resources;

import com.albebex.vvm.R;

/**
 * Holder class for resource identifiers.
 */
public final class StringIds {

  /**
   * A static final int with a literal initializer is a compile-time constant, so code compiled
   * against it embeds the number itself. Changing the literal here reaches already-compiled
   * callers only after they are recompiled too.
   */
  public static final int stringId7f130693 = 2131953299;

  /**
   * The value is fixed in this source and does not follow the generated R. If a resource build
   * assigns different ids, this field keeps the old number, and a lookup through Android Resources
   * gets whatever the current build placed at that number, or throws Resources.NotFoundException
   * when nothing is there.
   */
  public static final int stringId7f130702 = 2131953410;

  /**
   * As a constant expression it can serve as a case label in a switch over resource ids. The
   * R-copied fields below qualify only when the R.string field they copy is itself final with a
   * constant value.
   */
  public static final int stringId7f130786 = 2131953542;

  /**
   * Nothing checks that these literals differ from one another or from the R-copied fields. Two
   * fields with the same value compile without complaint, and code that compares ids by value
   * cannot tell them apart.
   */
  public static final int stringId7f130694 = 2131953300;

  public static final int stringId7f130703 = 2131953411;

  public static final int stringId7f130787 = 2131953543;

  public static final int stringId7f130695 = 2131953301;

  public static final int stringId7f130704 = 2131953412;

  public static final int stringId7f130788 = 2131953544;

  public static final int stringId7f130696 = 2131953302;

  public static final int stringId7f130705 = 2131953413;

  public static final int stringId7f13078a = 2131953546;

  public static final int stringId7f130697 = 2131953303;

  public static final int stringId7f130706 = 2131953414;

  public static final int stringId7f13078c = 2131953548;

  public static final int stringId7f130698 = 2131953304;

  public static final int stringId7f130708 = 2131953416;

  public static final int stringId7f13078d = 2131953549;

  public static final int stringId7f130699 = 2131953305;

  public static final int stringId7f13070d = 2131953421;

  public static final int stringId7f13078f = 2131953551;

  public static final int stringId7f13069a = 2131953306;

  public static final int stringId7f13070e = 2131953422;

  public static final int stringId7f13079a = 2131953562;

  public static final int stringId7f13069c = 2131953308;

  public static final int stringId7f130716 = 2131953430;

  public static final int stringId7f13079b = 2131953563;

  public static final int stringId7f13069d = 2131953309;

  public static final int stringId7f130717 = 2131953431;

  public static final int stringId7f13079c = 2131953564;

  public static final int stringId7f13069e = 2131953310;

  public static final int stringId7f130718 = 2131953432;

  public static final int stringId7f13079f = 2131953567;

  public static final int stringId7f13069f = 2131953311;

  public static final int stringId7f130719 = 2131953433;

  public static final int stringId7f1307a0 = 2131953568;

  public static final int stringId7f1306a0 = 2131953312;

  public static final int stringId7f13071a = 2131953434;

  public static final int stringId7f1307a1 = 2131953569;

  public static final int stringId7f1306a1 = 2131953313;

  public static final int stringId7f13071d = 2131953437;

  public static final int stringId7f1307a3 = 2131953571;

  public static final int stringId7f1306a2 = 2131953314;

  public static final int stringId7f13071e = 2131953438;

  public static final int stringId7f1307a4 = 2131953572;

  public static final int stringId7f1306a3 = 2131953315;

  public static final int stringId7f130722 = 2131953442;

  public static final int stringId7f1307a6 = 2131953574;

  public static final int stringId7f1306a6 = 2131953318;

  public static final int stringId7f130723 = 2131953443;

  public static final int stringId7f1307a7 = 2131953575;

  public static final int stringId7f1306b0 = 2131953328;

  public static final int stringId7f130726 = 2131953446;

  public static final int stringId7f1307a8 = 2131953576;

  public static final int stringId7f1306b1 = 2131953329;

  public static final int stringId7f130727 = 2131953447;

  public static final int stringId7f1307a9 = 2131953577;

  public static final int stringId7f1306b5 = 2131953333;

  public static final int stringId7f130728 = 2131953448;

  public static final int stringId7f1307ab = 2131953579;

  public static final int stringId7f1306b7 = 2131953335;

  public static final int stringId7f130729 = 2131953449;

  public static final int stringId7f1307ad = 2131953581;

  public static final int stringId7f1306bd = 2131953341;

  public static final int stringId7f130735 = 2131953461;

  public static final int stringId7f1307ae = 2131953582;

  public static final int stringId7f1306c0 = 2131953344;

  public static final int stringId7f13073f = 2131953471;

  public static final int stringId7f1307af = 2131953583;

  public static final int stringId7f1306c2 = 2131953346;

  public static final int stringId7f130740 = 2131953472;

  public static final int stringId7f1306c3 = 2131953347;

  public static final int stringId7f130745 = 2131953477;

  public static final int stringId7f1306c4 = 2131953348;

  public static final int stringId7f130750 = 2131953488;

  /**
   * Reading a constant variable such as this one does not trigger initialization of StringIds,
   * because Java resolves it at compile time. Reading an R-copied field that is not itself a
   * constant does trigger it.
   */
  public static final int stringId7f130667 = 2131953255;

  public static final int stringId7f1306c6 = 2131953350;

  public static final int stringId7f130751 = 2131953489;

  public static final int stringId7f130669 = 2131953257;

  public static final int stringId7f1306c9 = 2131953353;

  public static final int stringId7f130752 = 2131953490;

  public static final int stringId7f13066b = 2131953259;

  public static final int stringId7f1306ca = 2131953354;

  public static final int stringId7f130753 = 2131953491;

  public static final int stringId7f13066e = 2131953262;

  public static final int stringId7f1306cb = 2131953355;

  public static final int stringId7f130754 = 2131953492;

  public static final int stringId7f130671 = 2131953265;

  public static final int stringId7f1306cf = 2131953359;

  public static final int stringId7f130756 = 2131953494;

  public static final int stringId7f130675 = 2131953269;

  public static final int stringId7f1306d1 = 2131953361;

  public static final int stringId7f130757 = 2131953495;

  public static final int stringId7f130676 = 2131953270;

  public static final int stringId7f1306db = 2131953371;

  public static final int stringId7f13075a = 2131953498;

  public static final int stringId7f130677 = 2131953271;

  public static final int stringId7f1306df = 2131953375;

  public static final int stringId7f13075c = 2131953500;

  public static final int stringId7f130679 = 2131953273;

  public static final int stringId7f1306e3 = 2131953379;

  public static final int stringId7f13075d = 2131953501;

  public static final int stringId7f13067a = 2131953274;

  public static final int stringId7f1306e7 = 2131953383;

  public static final int stringId7f13075e = 2131953502;

  public static final int stringId7f13067b = 2131953275;

  public static final int stringId7f1306ea = 2131953386;

  public static final int stringId7f13075f = 2131953503;

  public static final int stringId7f13067c = 2131953276;

  public static final int stringId7f1306ec = 2131953388;

  public static final int stringId7f130760 = 2131953504;

  public static final int stringId7f13067d = 2131953277;

  public static final int stringId7f1306ee = 2131953390;

  public static final int stringId7f130761 = 2131953505;

  public static final int stringId7f13067e = 2131953278;

  public static final int stringId7f1306f0 = 2131953392;

  public static final int stringId7f130764 = 2131953508;

  public static final int stringId7f13067f = 2131953279;

  public static final int stringId7f1306f1 = 2131953393;

  public static final int stringId7f13076c = 2131953516;

  public static final int stringId7f130680 = 2131953280;

  public static final int stringId7f1306f4 = 2131953396;

  public static final int stringId7f13076d = 2131953517;

  public static final int stringId7f130681 = 2131953281;

  public static final int stringId7f1306f6 = 2131953398;

  public static final int stringId7f130770 = 2131953520;

  public static final int stringId7f130682 = 2131953282;

  public static final int stringId7f1306f7 = 2131953399;

  public static final int stringId7f130771 = 2131953521;

  public static final int stringId7f130687 = 2131953287;

  public static final int stringId7f1306f9 = 2131953401;

  public static final int stringId7f130772 = 2131953522;

  public static final int stringId7f130688 = 2131953288;

  public static final int stringId7f1306fa = 2131953402;

  public static final int stringId7f130773 = 2131953523;

  public static final int stringId7f13068d = 2131953293;

  public static final int stringId7f1306fb = 2131953403;

  public static final int stringId7f130779 = 2131953529;

  public static final int stringId7f13068e = 2131953294;

  public static final int stringId7f1306fc = 2131953404;

  public static final int stringId7f13077a = 2131953530;

  public static final int stringId7f13068f = 2131953295;

  public static final int stringId7f1306fd = 2131953405;

  public static final int stringId7f130781 = 2131953537;

  public static final int stringId7f130690 = 2131953296;

  public static final int stringId7f1306ff = 2131953407;

  public static final int stringId7f130783 = 2131953539;

  public static final int stringId7f130691 = 2131953297;

  public static final int stringId7f130700 = 2131953408;

  public static final int stringId7f130784 = 2131953540;

  public static final int stringId7f130692 = 2131953298;

  public static final int stringId7f130701 = 2131953409;

  /**
   * Last of the literal group. A new literal must be typed in by hand, whereas a named field added
   * below copies an R.string field, and the compiler then checks that this field exists.
   */
  public static final int stringId7f130785 = 2131953541;

  // Named resources, valued from the generated R.
  public static final int aboutLink = R.string.about_link;

  /**
   * actionCancel, cancel and resetDialogCancel copy three separate R.string entries, each of which
   * may hold different text. Swapping one for another still compiles, because all three are int.
   */
  public static final int actionCancel = R.string.action_cancel;

  /**
   * If the resource behind this field, or behind any field below, is renamed or removed, its
   * R.string field disappears and this class stops compiling. The literal fields above keep
   * compiling with a stale number instead.
   */
  public static final int actionRemove = R.string.action_remove;

  /**
   * All fields are plain int with no annotation marking them as string ids. The compiler therefore
   * accepts a string id where a layout or view id is expected, and the mix-up only shows when the
   * lookup runs.
   */
  public static final int actionSave = R.string.action_save;

  /**
   * If the R.string field it copies is final with a constant initializer, this field is a
   * compile-time constant too and is inlined like the literals. Otherwise its value is copied when
   * StringIds is initialized.
   */
  public static final int autoSaveOffSummary = R.string.auto_save_off_summary;

  public static final int autoSaveOnSummary = R.string.auto_save_on_summary;

  /**
   * The field holds only an id. The text, and any placeholders it takes, live in the string
   * resource, so the arguments a caller formats with must match that resource and not anything
   * declared here.
   */
  public static final int backupCountAndTimeFormat = R.string.backup_count_and_time_format;

  public static final int backupDisabledSummary = R.string.backup_disabled_summary;

  public static final int backupEnabledSummary = R.string.backup_enabled_summary;

  public static final int backupInfoUnavailable = R.string.backup_info_unavailable;

  public static final int backupSetupError = R.string.backup_setup_error;

  public static final int backupStarted = R.string.backup_started;

  public static final int backupStatusOff = R.string.backup_status_off;

  public static final int backupStatusOn = R.string.backup_status_on;

  public static final int backupSummaryPrefix = R.string.backup_summary_prefix;

  public static final int callBackAction = R.string.call_back_action;

  public static final int callChooserTitle = R.string.call_chooser_title;

  public static final int callVoicemailLink = R.string.call_voicemail_link;

  public static final int cancel = R.string.cancel;

  public static final int changePinFailed = R.string.change_pin_failed;

  public static final int changePinInstructions = R.string.change_pin_instructions;

  public static final int changePinSuccess = R.string.change_pin_success;

  public static final int changePinTimeout = R.string.change_pin_timeout;

  public static final int changePinTitle = R.string.change_pin_title;

  public static final int changingPin = R.string.changing_pin;

  public static final int checkingEligibility = R.string.checking_eligibility;

  public static final int checkingFreeTrial = R.string.checking_free_trial;

  public static final int confirm = R.string.confirm;

  public static final int contactsPermissionReason = R.string.contacts_permission_reason;

  public static final int currentGreetingLabel = R.string.current_greeting_label;

  /**
   * This field is separate from noDaysLeft, oneDayLeft and the plural id PluralIds.days. Nothing
   * here maps a count to a resource, so choosing which one fits a given number of days rests with
   * the caller.
   */
  public static final int daysLeftFormat = R.string.days_left_format;

  public static final int defaultGreetingName = R.string.default_greeting_name;

  /**
   * deleteDialogMessage and deleteDialogMessageFormat are two separate resources with two ids.
   * Picking one picks different text.
   */
  public static final int deleteDialogMessage = R.string.delete_dialog_message;

  public static final int deleteDialogMessageFormat = R.string.delete_dialog_message_format;

  public static final int deleteDialogTitle = R.string.delete_dialog_title;

  public static final int drawerClose = R.string.drawer_close;

  public static final int drawerOpen = R.string.drawer_open;

  public static final int driveBackupLink = R.string.drive_backup_link;

  public static final int driveBackupPrompt = R.string.drive_backup_prompt;

  public static final int error4001Message = R.string.error4001_message;

  public static final int error4002Html = R.string.error4002_html;

  public static final int error4003Html = R.string.error4003_html;

  /**
   * Shares its name with ViewIds.exitButton, but this field copies R.string.exit_button, a string
   * id, while that one is a view id from R.id. The two values come from different resource types
   * and are not interchangeable.
   */
  public static final int exitButton = R.string.exit_button;

  /**
   * The prefix and the suffix are two separate resources with two ids, and nothing here ties them
   * together. Code that shows them as one message has to fetch both.
   */
  public static final int exitPermissionsMessagePrefix = R.string.exit_permissions_message_prefix;

  public static final int exitPermissionsMessageSuffix = R.string.exit_permissions_message_suffix;

  public static final int freeTrialDaysLeft = R.string.free_trial_days_left;

  public static final int freeTrialEnded = R.string.free_trial_ended;

  public static final int genericErrorFormat = R.string.generic_error_format;

  public static final int googleAccountDescription = R.string.google_account_description;

  public static final int googleAuthFailed = R.string.google_auth_failed;

  public static final int greetingLimitFormat = R.string.greeting_limit_format;

  public static final int greetingNameFormat = R.string.greeting_name_format;

  public static final int greetingSingular = R.string.greeting_singular;

  public static final int greetingsPlural = R.string.greetings_plural;

  /**
   * Keeps the underscores of its resource name, unlike the camelCase fields around it, so code
   * must refer to it exactly as install_update_action. The same holds for
   * update_downloaded_message.
   */
  public static final int install_update_action = R.string.install_update_action;

  public static final int lastUpdatedFormat = R.string.last_updated_format;

  public static final int mailboxFullClickHere = R.string.mailbox_full_click_here;

  /**
   * ViewIds also has a field named mailboxFullText, holding an R.id value for a view. This one is
   * the string id, so a text lookup uses this field and a view lookup uses that one.
   */
  public static final int mailboxFullText = R.string.mailbox_full_text;

  public static final int mailboxFullTitle = R.string.mailbox_full_title;

  public static final int manageSubscriptionSummary = R.string.manage_subscription_summary;

  public static final int missingSubjectMessage = R.string.missing_subject_message;

  public static final int needPinText = R.string.need_pin_text;

  public static final int needPinTitle = R.string.need_pin_title;

  public static final int newVoicemailChannelName = R.string.new_voicemail_channel_name;

  public static final int newVoicemailTitleFormat = R.string.new_voicemail_title_format;

  public static final int noBackupYet = R.string.no_backup_yet;

  public static final int noDaysLeft = R.string.no_days_left;

  public static final int noGoogleAccounts = R.string.no_google_accounts;

  public static final int noRestoreAvailable = R.string.no_restore_available;

  public static final int nonAdminUserMessage = R.string.non_admin_user_message;

  public static final int noteDeleted = R.string.note_deleted;

  public static final int noteSaved = R.string.note_saved;

  public static final int notificationsPermissionReason = R.string.notifications_permission_reason;

  public static final int oneDayLeft = R.string.one_day_left;

  public static final int operationAuthenticating = R.string.operation_authenticating;

  public static final int operationBackup = R.string.operation_backup;

  public static final int operationBackupInfo = R.string.operation_backup_info;

  public static final int operationRestore = R.string.operation_restore;

  public static final int operationUnknown = R.string.operation_unknown;

  public static final int permissionsDialogTitle = R.string.permissions_dialog_title;

  public static final int phonePermissionReason = R.string.phone_permission_reason;

  public static final int pinLengthRangeFormat = R.string.pin_length_range_format;

  public static final int playVoicemailAction = R.string.play_voicemail_action;

  public static final int productInfoErrorFormat = R.string.product_info_error_format;

  public static final int productName = R.string.product_name;

  public static final int recordCustomTitle = R.string.record_custom_title;

  public static final int recordFooterText = R.string.record_footer_text;

  public static final int recordNameTitle = R.string.record_name_title;

  public static final int rerequestPermissionsMessagePrefix = R.string.rerequest_permissions_message_prefix;

  public static final int rerequestPermissionsMessageSuffix = R.string.rerequest_permissions_message_suffix;

  public static final int resetDialogCancel = R.string.reset_dialog_cancel;

  public static final int resetDialogConfirm = R.string.reset_dialog_confirm;

  public static final int resetDialogMessage = R.string.reset_dialog_message;

  public static final int resetDialogTitle = R.string.reset_dialog_title;

  public static final int restoreSummaryPrefix = R.string.restore_summary_prefix;

  public static final int ringtonePickerTitle = R.string.ringtone_picker_title;

  public static final int sectionFuture = R.string.section_future;

  public static final int sectionOlder = R.string.section_older;

  public static final int sectionRead = R.string.section_read;

  public static final int sectionRecent = R.string.section_recent;

  public static final int sectionToday = R.string.section_today;

  public static final int sectionUnread = R.string.section_unread;

  public static final int selectGoogleAccount = R.string.select_google_account;

  public static final int selectionTitle = R.string.selection_title;

  public static final int sendTextAction = R.string.send_text_action;

  public static final int settingsButton = R.string.settings_button;

  public static final int setupErrorMessage = R.string.setup_error_message;

  public static final int setupPinInstructions = R.string.setup_pin_instructions;

  public static final int setupPinSuccess = R.string.setup_pin_success;

  public static final int setupPinTitle = R.string.setup_pin_title;

  public static final int smsPermissionReason = R.string.sms_permission_reason;

  public static final int storageUsageFormat = R.string.storage_usage_format;

  public static final int subscribeDescription = R.string.subscribe_description;

  public static final int subscribeDetail = R.string.subscribe_detail;

  public static final int subscribeDetailValue = R.string.subscribe_detail_value;

  public static final int subscribeFailed = R.string.subscribe_failed;

  public static final int subscribePrice = R.string.subscribe_price;

  public static final int subscribeRequested = R.string.subscribe_requested;

  public static final int subscribeSummary = R.string.subscribe_summary;

  public static final int subscribeToPremiumLabel = R.string.subscribe_to_premium_label;

  public static final int subscribeTrialActiveLabel = R.string.subscribe_trial_active_label;

  public static final int subscriptionDaysLeft = R.string.subscription_days_left;

  public static final int subscriptionEndingSoon = R.string.subscription_ending_soon;

  public static final int termsTitle = R.string.terms_title;

  public static final int themeChangeMessage = R.string.theme_change_message;

  public static final int themeChangeTitle = R.string.theme_change_title;

  public static final int unsubscribeDescription = R.string.unsubscribe_description;

  public static final int unsubscribeFailed = R.string.unsubscribe_failed;

  public static final int unsubscribed = R.string.unsubscribed;

  public static final int update_downloaded_message = R.string.update_downloaded_message;

  public static final int upgradeAlertText = R.string.upgrade_alert_text;

  public static final int upgradeAlertTitle = R.string.upgrade_alert_title;

  public static final int vibrateOffSummary = R.string.vibrate_off_summary;

  public static final int vibrateOnSummary = R.string.vibrate_on_summary;

  public static final int voicemailAlertsChannelName = R.string.voicemail_alerts_channel_name;

  public static final int voicemailHeadline = R.string.voicemail_headline;

  public static final int voicemailHeadlineNoNumber = R.string.voicemail_headline_no_number;

  public static final int waitingForProvisioning = R.string.waiting_for_provisioning;

  /**
   * Last of the R-copied group. Adding a string resource to the resource files does not add a
   * field here, so a new id is reachable through this class only after a field is added by hand.
   */
  public static final int webViewTitle = R.string.web_view_title;
}
