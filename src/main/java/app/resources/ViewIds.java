/*
 * Collects view ids as int constants, the values that Android view lookups such as findViewById
 * take. The first group holds literal ints written in source, and the second copies R.id fields
 * and so follows the resource build. There are no methods and no mutable state, and no initializer
 * reads another field, so declaration order has no effect.
 */
package app.resources;

import com.albebex.vvm.R;

/**
 * Holder class for resource identifiers.
 */
public final class ViewIds {

  /**
   * A view lookup with this literal finds a view only if a layout in the current build was given
   * this exact id. The literal does not track R.id, so if the build assigns other numbers, the
   * lookup finds nothing and findViewById returns null.
   */
  public static final int viewId7f0a00be = 2131361982;

  /**
   * As a compile-time constant, this value is inlined into every class compiled against it. Those
   * classes see an edited number only after they are recompiled.
   */
  public static final int viewId7f0a01d8 = 2131362264;

  /**
   * Using a literal field here runs no class setup, because reading a constant variable does not
   * initialize ViewIds. A read of an R-copied field that is not itself constant does initialize
   * it.
   */
  public static final int viewId7f0a034a = 2131362634;

  /**
   * Because it is a constant expression, it is allowed as a case label in a switch over view ids.
   * The R-copied fields below qualify only when the R.id field they copy is final with a constant
   * value.
   */
  public static final int viewId7f0a0460 = 2131362912;

  public static final int viewId7f0a00bf = 2131361983;

  public static final int viewId7f0a01da = 2131362266;

  public static final int viewId7f0a0351 = 2131362641;

  public static final int viewId7f0a0461 = 2131362913;

  public static final int viewId7f0a00c5 = 2131361989;

  public static final int viewId7f0a01e0 = 2131362272;

  public static final int viewId7f0a0352 = 2131362642;

  public static final int viewId7f0a0464 = 2131362916;

  public static final int viewId7f0a00d2 = 2131362002;

  public static final int viewId7f0a01ef = 2131362287;

  public static final int viewId7f0a0353 = 2131362643;

  public static final int viewId7f0a0470 = 2131362928;

  public static final int viewId7f0a00eb = 2131362027;

  public static final int viewId7f0a01f0 = 2131362288;

  public static final int viewId7f0a0356 = 2131362646;

  public static final int viewId7f0a0471 = 2131362929;

  public static final int viewId7f0a00ec = 2131362028;

  public static final int viewId7f0a01f2 = 2131362290;

  public static final int viewId7f0a0365 = 2131362661;

  public static final int viewId7f0a0472 = 2131362930;

  public static final int viewId7f0a0103 = 2131362051;

  public static final int viewId7f0a01f6 = 2131362294;

  public static final int viewId7f0a036c = 2131362668;

  public static final int viewId7f0a0473 = 2131362931;

  public static final int viewId7f0a0109 = 2131362057;

  public static final int viewId7f0a0201 = 2131362305;

  public static final int viewId7f0a0371 = 2131362673;

  public static final int viewId7f0a0474 = 2131362932;

  public static final int viewId7f0a010a = 2131362058;

  public static final int viewId7f0a0202 = 2131362306;

  public static final int viewId7f0a0375 = 2131362677;

  public static final int viewId7f0a0475 = 2131362933;

  public static final int viewId7f0a0112 = 2131362066;

  public static final int viewId7f0a0211 = 2131362321;

  public static final int viewId7f0a0379 = 2131362681;

  public static final int viewId7f0a0476 = 2131362934;

  public static final int viewId7f0a0114 = 2131362068;

  public static final int viewId7f0a0212 = 2131362322;

  public static final int viewId7f0a037a = 2131362682;

  public static final int viewId7f0a0477 = 2131362935;

  public static final int viewId7f0a0115 = 2131362069;

  public static final int viewId7f0a0213 = 2131362323;

  public static final int viewId7f0a037b = 2131362683;

  public static final int viewId7f0a0478 = 2131362936;

  public static final int viewId7f0a0116 = 2131362070;

  public static final int viewId7f0a0216 = 2131362326;

  public static final int viewId7f0a037c = 2131362684;

  public static final int viewId7f0a0479 = 2131362937;

  public static final int viewId7f0a0119 = 2131362073;

  public static final int viewId7f0a0230 = 2131362352;

  public static final int viewId7f0a037f = 2131362687;

  public static final int viewId7f0a047b = 2131362939;

  public static final int viewId7f0a011a = 2131362074;

  public static final int viewId7f0a023b = 2131362363;

  public static final int viewId7f0a0380 = 2131362688;

  public static final int viewId7f0a0481 = 2131362945;

  public static final int viewId7f0a0121 = 2131362081;

  public static final int viewId7f0a023c = 2131362364;

  public static final int viewId7f0a0381 = 2131362689;

  public static final int viewId7f0a0482 = 2131362946;

  public static final int viewId7f0a0122 = 2131362082;

  public static final int viewId7f0a023d = 2131362365;

  public static final int viewId7f0a0382 = 2131362690;

  public static final int viewId7f0a0483 = 2131362947;

  public static final int viewId7f0a012f = 2131362095;

  public static final int viewId7f0a023e = 2131362366;

  public static final int viewId7f0a0383 = 2131362691;

  public static final int viewId7f0a0485 = 2131362949;

  public static final int viewId7f0a0147 = 2131362119;

  public static final int viewId7f0a023f = 2131362367;

  public static final int viewId7f0a0384 = 2131362692;

  public static final int viewId7f0a0486 = 2131362950;

  public static final int viewId7f0a014e = 2131362126;

  public static final int viewId7f0a0250 = 2131362384;

  public static final int viewId7f0a0386 = 2131362694;

  public static final int viewId7f0a0487 = 2131362951;

  public static final int viewId7f0a0155 = 2131362133;

  public static final int viewId7f0a0283 = 2131362435;

  public static final int viewId7f0a0387 = 2131362695;

  public static final int viewId7f0a0489 = 2131362953;

  public static final int viewId7f0a0156 = 2131362134;

  public static final int viewId7f0a0284 = 2131362436;

  public static final int viewId7f0a0388 = 2131362696;

  public static final int viewId7f0a048a = 2131362954;

  public static final int viewId7f0a0157 = 2131362135;

  public static final int viewId7f0a0285 = 2131362437;

  public static final int viewId7f0a0394 = 2131362708;

  public static final int viewId7f0a048d = 2131362957;

  public static final int viewId7f0a0158 = 2131362136;

  public static final int viewId7f0a0286 = 2131362438;

  public static final int viewId7f0a03a5 = 2131362725;

  public static final int viewId7f0a048e = 2131362958;

  public static final int viewId7f0a015f = 2131362143;

  public static final int viewId7f0a0287 = 2131362439;

  public static final int viewId7f0a03a6 = 2131362726;

  public static final int viewId7f0a048f = 2131362959;

  public static final int viewId7f0a0160 = 2131362144;

  public static final int viewId7f0a0291 = 2131362449;

  public static final int viewId7f0a03a7 = 2131362727;

  public static final int viewId7f0a0490 = 2131362960;

  /**
   * Nothing checks that a literal here differs from another literal or from an R.id value below.
   * Two equal ids compile fine, and a hierarchy lookup then returns whichever matching view it
   * reaches first.
   */
  public static final int viewId7f0a000f = 2131361807;

  public static final int viewId7f0a0168 = 2131362152;

  public static final int viewId7f0a029f = 2131362463;

  public static final int viewId7f0a03b1 = 2131362737;

  public static final int viewId7f0a0493 = 2131362963;

  public static final int viewId7f0a0033 = 2131361843;

  public static final int viewId7f0a0169 = 2131362153;

  public static final int viewId7f0a02a0 = 2131362464;

  public static final int viewId7f0a03d3 = 2131362771;

  public static final int viewId7f0a0494 = 2131362964;

  public static final int viewId7f0a0043 = 2131361859;

  public static final int viewId7f0a016a = 2131362154;

  public static final int viewId7f0a02a1 = 2131362465;

  public static final int viewId7f0a03d4 = 2131362772;

  public static final int viewId7f0a0495 = 2131362965;

  public static final int viewId7f0a0044 = 2131361860;

  public static final int viewId7f0a016b = 2131362155;

  public static final int viewId7f0a02a2 = 2131362466;

  public static final int viewId7f0a03d5 = 2131362773;

  public static final int viewId7f0a0496 = 2131362966;

  public static final int viewId7f0a0047 = 2131361863;

  public static final int viewId7f0a016c = 2131362156;

  public static final int viewId7f0a02a7 = 2131362471;

  public static final int viewId7f0a03d6 = 2131362774;

  public static final int viewId7f0a0498 = 2131362968;

  public static final int viewId7f0a0049 = 2131361865;

  public static final int viewId7f0a0186 = 2131362182;

  public static final int viewId7f0a02bb = 2131362491;

  public static final int viewId7f0a03d9 = 2131362777;

  public static final int viewId7f0a0499 = 2131362969;

  public static final int viewId7f0a0050 = 2131361872;

  public static final int viewId7f0a0188 = 2131362184;

  public static final int viewId7f0a02cf = 2131362511;

  public static final int viewId7f0a03da = 2131362778;

  public static final int viewId7f0a049d = 2131362973;

  public static final int viewId7f0a0051 = 2131361873;

  public static final int viewId7f0a0193 = 2131362195;

  public static final int viewId7f0a02da = 2131362522;

  public static final int viewId7f0a03de = 2131362782;

  public static final int viewId7f0a049e = 2131362974;

  public static final int viewId7f0a0052 = 2131361874;

  public static final int viewId7f0a0194 = 2131362196;

  public static final int viewId7f0a02de = 2131362526;

  public static final int viewId7f0a03df = 2131362783;

  public static final int viewId7f0a04a5 = 2131362981;

  public static final int viewId7f0a0053 = 2131361875;

  public static final int viewId7f0a0195 = 2131362197;

  public static final int viewId7f0a02eb = 2131362539;

  public static final int viewId7f0a03e1 = 2131362785;

  public static final int viewId7f0a04a6 = 2131362982;

  public static final int viewId7f0a005a = 2131361882;

  public static final int viewId7f0a0196 = 2131362198;

  public static final int viewId7f0a02ee = 2131362542;

  public static final int viewId7f0a03f1 = 2131362801;

  public static final int viewId7f0a04a7 = 2131362983;

  public static final int viewId7f0a005c = 2131361884;

  public static final int viewId7f0a0197 = 2131362199;

  public static final int viewId7f0a02f5 = 2131362549;

  public static final int viewId7f0a040a = 2131362826;

  public static final int viewId7f0a005d = 2131361885;

  public static final int viewId7f0a0198 = 2131362200;

  public static final int viewId7f0a0306 = 2131362566;

  public static final int viewId7f0a041b = 2131362843;

  public static final int viewId7f0a005f = 2131361887;

  public static final int viewId7f0a0199 = 2131362201;

  public static final int viewId7f0a030d = 2131362573;

  public static final int viewId7f0a041f = 2131362847;

  public static final int viewId7f0a0070 = 2131361904;

  public static final int viewId7f0a019a = 2131362202;

  public static final int viewId7f0a0310 = 2131362576;

  public static final int viewId7f0a0420 = 2131362848;

  public static final int viewId7f0a0085 = 2131361925;

  public static final int viewId7f0a019b = 2131362203;

  public static final int viewId7f0a0316 = 2131362582;

  public static final int viewId7f0a0423 = 2131362851;

  public static final int viewId7f0a0089 = 2131361929;

  public static final int viewId7f0a019c = 2131362204;

  public static final int viewId7f0a0317 = 2131362583;

  public static final int viewId7f0a0426 = 2131362854;

  public static final int viewId7f0a008a = 2131361930;

  public static final int viewId7f0a019d = 2131362205;

  public static final int viewId7f0a031c = 2131362588;

  public static final int viewId7f0a0434 = 2131362868;

  public static final int viewId7f0a008c = 2131361932;

  public static final int viewId7f0a019e = 2131362206;

  public static final int viewId7f0a031d = 2131362589;

  public static final int viewId7f0a0436 = 2131362870;

  public static final int viewId7f0a0092 = 2131361938;

  public static final int viewId7f0a01a4 = 2131362212;

  public static final int viewId7f0a031e = 2131362590;

  public static final int viewId7f0a0437 = 2131362871;

  public static final int viewId7f0a0096 = 2131361942;

  public static final int viewId7f0a01a8 = 2131362216;

  public static final int viewId7f0a031f = 2131362591;

  public static final int viewId7f0a0452 = 2131362898;

  public static final int viewId7f0a0097 = 2131361943;

  public static final int viewId7f0a01a9 = 2131362217;

  public static final int viewId7f0a032a = 2131362602;

  public static final int viewId7f0a0453 = 2131362899;

  public static final int viewId7f0a009a = 2131361946;

  public static final int viewId7f0a01bc = 2131362236;

  public static final int viewId7f0a0334 = 2131362612;

  public static final int viewId7f0a0455 = 2131362901;

  public static final int viewId7f0a009b = 2131361947;

  public static final int viewId7f0a01cf = 2131362255;

  public static final int viewId7f0a0335 = 2131362613;

  public static final int viewId7f0a0457 = 2131362903;

  public static final int viewId7f0a00a8 = 2131361960;

  public static final int viewId7f0a01d1 = 2131362257;

  public static final int viewId7f0a033e = 2131362622;

  public static final int viewId7f0a045a = 2131362906;

  public static final int viewId7f0a00b1 = 2131361969;

  public static final int viewId7f0a01d2 = 2131362258;

  public static final int viewId7f0a0347 = 2131362631;

  /**
   * Last of the literal group. A new literal must be typed in by hand, whereas a named id added
   * below is checked by the compiler against R.id.
   */
  public static final int viewId7f0a045f = 2131362911;

  // Named resources, valued from the generated R.
  public static final int aboutButton = R.id.about_button;

  /**
   * An Android view lookup searches the hierarchy below the view it is called on. If no descendant
   * carries this id, the result is null, so a caller working on a layout without this view must
   * handle that case.
   */
  public static final int aboutLinkText = R.id.about_link_text;

  public static final int acceptButton = R.id.accept_button;

  /**
   * All fields are plain int with no annotation marking them as view ids. A string or layout id
   * passed to a view lookup therefore compiles, and the error only appears when the lookup runs.
   */
  public static final int accountDescriptionText = R.id.account_description_text;

  public static final int accountSpinner = R.id.account_spinner;

  public static final int actionCard = R.id.action_card;

  public static final int actionLayout = R.id.action_layout;

  public static final int activateButton = R.id.activate_button;

  public static final int addAccountButton = R.id.add_account_button;

  public static final int addGreetingItem = R.id.add_greeting_item;

  public static final int askPermissionsLayout = R.id.ask_permissions_layout;

  /**
   * Same name as LayoutIds.audioPlaybackView, but that field copies R.layout and this one copies
   * R.id. One names a layout to inflate and the other a view inside a hierarchy, and because both
   * are int a mix-up still compiles.
   */
  public static final int audioPlaybackView = R.id.audio_playback_view;

  public static final int audioSeekBar = R.id.audio_seek_bar;

  public static final int autoSaveSwitch = R.id.auto_save_switch;

  public static final int avatar = R.id.avatar;

  public static final int backupItem = R.id.backup_item;

  public static final int backupRestoreItem = R.id.backup_restore_item;

  public static final int backupSwitch = R.id.backup_switch;

  public static final int badgeImage = R.id.badge_image;

  public static final int blockedMenuItem = R.id.blocked_menu_item;

  public static final int bluetoothOption = R.id.bluetooth_option;

  public static final int bottomView = R.id.bottom_view;

  public static final int callButton = R.id.call_button;

  public static final int callVoicemailItem = R.id.call_voicemail_item;

  public static final int cancelProvisionWaitButton = R.id.cancel_provision_wait_button;

  public static final int cancelRemoteConfigWaitButton = R.id.cancel_remote_config_wait_button;

  public static final int changePinButton = R.id.change_pin_button;

  public static final int changePinLayout = R.id.change_pin_layout;

  /**
   * confirmPinInput, newPinInput and oldPinInput are three separate ids. Finding a view with the
   * wrong field returns another input without any error, since all three are int.
   */
  public static final int confirmPinInput = R.id.confirm_pin_input;

  public static final int contactImage = R.id.contact_image;

  public static final int continueButton = R.id.continue_button;

  public static final int controlsCallButton = R.id.controls_call_button;

  public static final int controlsCallLabel = R.id.controls_call_label;

  public static final int controlsLayout = R.id.controls_layout;

  public static final int controlsPlayButton = R.id.controls_play_button;

  public static final int controlsPlayLabel = R.id.controls_play_label;

  public static final int controlsSaveButton = R.id.controls_save_button;

  public static final int controlsShareButton = R.id.controls_share_button;

  public static final int declineButton = R.id.decline_button;

  public static final int deleteItem = R.id.delete_item;

  public static final int detailsButton = R.id.details_button;

  public static final int deviceThemeButton = R.id.device_theme_button;

  /**
   * deviceThemeButton, deviceThemeOption and deviceThemeRadio are three separate ids, as are the
   * toolbarBottom and toolbarLeft triples below. Each lookup finds only the view given that exact
   * id, not its siblings.
   */
  public static final int deviceThemeOption = R.id.device_theme_option;

  public static final int deviceThemeRadio = R.id.device_theme_radio;

  public static final int drawerButton = R.id.drawer_button;

  public static final int drawerLayout = R.id.drawer_layout;

  public static final int driveBackupBanner = R.id.drive_backup_banner;

  public static final int driveBackupText = R.id.drive_backup_text;

  public static final int durationText = R.id.duration_text;

  public static final int earpieceOption = R.id.earpiece_option;

  public static final int errorHeadlineText = R.id.error_headline_text;

  public static final int errorLayout = R.id.error_layout;

  public static final int errorMessageText = R.id.error_message_text;

  public static final int errorSpacer = R.id.error_spacer;

  public static final int errorText = R.id.error_text;

  /**
   * Shares its name with StringIds.exitButton, which copies R.string.exit_button. This value is
   * the view id from R.id, and using the string id in a view lookup would compile but would find a
   * view only if one happened to carry that number.
   */
  public static final int exitButton = R.id.exit_button;

  public static final int fallbackBottomView = R.id.fallback_bottom_view;

  public static final int freeTrialDaysText = R.id.free_trial_days_text;

  public static final int greetingCard = R.id.greeting_card;

  public static final int greetingDetail = R.id.greeting_detail;

  public static final int greetingIcon = R.id.greeting_icon;

  public static final int greetingInstructionsOptions = R.id.greeting_instructions_options;

  public static final int greetingName = R.id.greeting_name;

  /**
   * Like audioPlaybackView, this name also exists in LayoutIds, where it copies
   * R.layout.greeting_playback_view. This field is the R.id value of a view.
   */
  public static final int greetingPlaybackView = R.id.greeting_playback_view;

  public static final int greetingRecordPlayback = R.id.greeting_record_playback;

  public static final int greetingRecordTitle = R.id.greeting_record_title;

  public static final int greetingRecordView = R.id.greeting_record_view;

  public static final int greetingRecyclerView = R.id.greeting_recycler_view;

  public static final int greetingSeekBar = R.id.greeting_seek_bar;

  public static final int greetingTypeCustom = R.id.greeting_type_custom;

  public static final int greetingTypeDefault = R.id.greeting_type_default;

  public static final int greetingTypeName = R.id.greeting_type_name;

  public static final int greetingTypeOptions = R.id.greeting_type_options;

  public static final int headerImage = R.id.header_image;

  public static final int helpInfoButton = R.id.help_info_button;

  public static final int hiddenHelpItem = R.id.hidden_help_item;

  public static final int inboxMenuItem = R.id.inbox_menu_item;

  public static final int languageOptions = R.id.language_options;

  public static final int loadingText = R.id.loading_text;

  /**
   * StringIds has a field of this name that holds a string id. This one is for finding the view,
   * and that one is for fetching text.
   */
  public static final int mailboxFullText = R.id.mailbox_full_text;

  public static final int mailboxMessageCount = R.id.mailbox_message_count;

  public static final int mailboxQuotaProgress = R.id.mailbox_quota_progress;

  public static final int mailboxUpdateTime = R.id.mailbox_update_time;

  public static final int manageSubscriptionItem = R.id.manage_subscription_item;

  public static final int messageCount = R.id.message_count;

  public static final int moduleSettingsButton = R.id.module_settings_button;

  public static final int nameText = R.id.name_text;

  public static final int navigationView = R.id.navigation_view;

  public static final int newPinInput = R.id.new_pin_input;

  public static final int noteCharCount = R.id.note_char_count;

  public static final int noteEditText = R.id.note_edit_text;

  public static final int noteUpdateTime = R.id.note_update_time;

  public static final int notificationPermissionIcon = R.id.notification_permission_icon;

  public static final int notificationPermissionText = R.id.notification_permission_text;

  public static final int notificationSettingsItem = R.id.notification_settings_item;

  public static final int notificationsButton = R.id.notifications_button;

  public static final int oldPinInput = R.id.old_pin_input;

  public static final int oldPinLabel = R.id.old_pin_label;

  public static final int onlineHelpButton = R.id.online_help_button;

  public static final int operationText = R.id.operation_text;

  public static final int payMonthsButton = R.id.pay_months_button;

  public static final int pinLengthHint = R.id.pin_length_hint;

  public static final int pinProgressBar = R.id.pin_progress_bar;

  public static final int pinSetupHeader = R.id.pin_setup_header;

  public static final int pinStatusText = R.id.pin_status_text;

  public static final int pinSubmitButton = R.id.pin_submit_button;

  public static final int playButton = R.id.play_button;

  public static final int positionText = R.id.position_text;

  public static final int preferencesButton = R.id.preferences_button;

  /**
   * progressBar sits next to pinProgressBar, provisioningProgressBar, remoteConfigProgressBar and
   * webProgressBar. Each is its own R.id value, so a lookup must use the field for the specific
   * bar it wants.
   */
  public static final int progressBar = R.id.progress_bar;

  public static final int provisioningProgressBar = R.id.provisioning_progress_bar;

  public static final int provisioningWaitLayout = R.id.provisioning_wait_layout;

  public static final int rateUsButton = R.id.rate_us_button;

  public static final int recordButton = R.id.record_button;

  public static final int recordFooter = R.id.record_footer;

  public static final int remoteConfigProgressBar = R.id.remote_config_progress_bar;

  public static final int remoteConfigWaitLayout = R.id.remote_config_wait_layout;

  public static final int resetButton = R.id.reset_button;

  public static final int restoreItem = R.id.restore_item;

  public static final int ringtonePicker = R.id.ringtone_picker;

  public static final int savedMenuItem = R.id.saved_menu_item;

  public static final int sectionTitle = R.id.section_title;

  /**
   * If a layout holding settingsItemSummary, settingsItemSwitch and settingsItemTitle is included
   * several times, a lookup from an outer view returns only the first match. Each copy's views
   * then have to be found from that copy's own root.
   */
  public static final int settingsItemSummary = R.id.settings_item_summary;

  public static final int settingsItemSwitch = R.id.settings_item_switch;

  public static final int settingsItemTitle = R.id.settings_item_title;

  public static final int setupErrorText = R.id.setup_error_text;

  public static final int setupNextButton = R.id.setup_next_button;

  public static final int skipButton = R.id.skip_button;

  public static final int snackbarIcon = R.id.snackbar_icon;

  public static final int snackbarMessage = R.id.snackbar_message;

  public static final int speakerButton = R.id.speaker_button;

  public static final int speakerOption = R.id.speaker_option;

  public static final int stopButton = R.id.stop_button;

  public static final int subscribeButton = R.id.subscribe_button;

  public static final int subscribeDescriptionText = R.id.subscribe_description_text;

  public static final int subscribeDetailText = R.id.subscribe_detail_text;

  public static final int subscribeLayout = R.id.subscribe_layout;

  public static final int subscribePriceText = R.id.subscribe_price_text;

  public static final int subscribeToPremiumButton = R.id.subscribe_to_premium_button;

  public static final int subtitleText = R.id.subtitle_text;

  public static final int swipeLeftText = R.id.swipe_left_text;

  public static final int swipeRefreshLayout = R.id.swipe_refresh_layout;

  public static final int swipeRightText = R.id.swipe_right_text;

  public static final int termsDeclineOkButton = R.id.terms_decline_ok_button;

  public static final int termsText = R.id.terms_text;

  public static final int themeItem = R.id.theme_item;

  public static final int timestampText = R.id.timestamp_text;

  public static final int titleText = R.id.title_text;

  public static final int toolbar = R.id.toolbar;

  public static final int toolbarBottomButton = R.id.toolbar_bottom_button;

  public static final int toolbarBottomOption = R.id.toolbar_bottom_option;

  public static final int toolbarBottomRadio = R.id.toolbar_bottom_radio;

  public static final int toolbarLeftButton = R.id.toolbar_left_button;

  public static final int toolbarLeftOption = R.id.toolbar_left_option;

  public static final int toolbarLeftRadio = R.id.toolbar_left_radio;

  public static final int transcriptText = R.id.transcript_text;

  public static final int tuiPasswordItem = R.id.tui_password_item;

  public static final int unsubscribeButton = R.id.unsubscribe_button;

  public static final int unsubscribeDescriptionText = R.id.unsubscribe_description_text;

  public static final int unsubscribeLayout = R.id.unsubscribe_layout;

  public static final int upgradeButton = R.id.upgrade_button;

  public static final int upgradeLaterButton = R.id.upgrade_later_button;

  public static final int uploadButton = R.id.upload_button;

  public static final int vibrateSwitch = R.id.vibrate_switch;

  public static final int vttText = R.id.vtt_text;

  public static final int webProgressBar = R.id.web_progress_bar;

  /**
   * Last of the R-copied group. An id added in a layout file appears in R.id but not here until a
   * field is added by hand, and removing or renaming that id in the layouts makes this class fail
   * to compile.
   */
  public static final int webView = R.id.web_view;
}
