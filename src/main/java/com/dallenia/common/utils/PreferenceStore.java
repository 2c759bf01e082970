/*
 * Persists the app's settings and cached server data in the default SharedPreferences, through
 * static getter, setter and clear methods keyed by private string constants. Simple flags,
 * counters, times and strings are stored directly. Structured records such as subscriber, device,
 * SIM, client, provisioning, subscription, trial, billing and quota data are stored as JSON text
 * made by each type's own toJson or toJsonStr method and parsed back with fromJson, using "{}" or
 * another JSON default when nothing is stored. Some keys are built at runtime from a step, phone
 * id, account or folder. A backup and restore pair moves the token fields and the last-restore
 * family through a Bundle. The class holds no instance state, and every write except the two
 * recent-audio-device setters uses commit(), which writes synchronously.
 */
package com.dallenia.common.utils;

import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import billing.BillingCredentials;
import app.freetrial.FreeTrialInfo;
import app.log2.VvmLog;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dallenia.common.app.AppApplication;
import com.dallenia.common.dish.SubscriberInfo;
import com.dallenia.common.killbill.ALUProvisioningInfo;
import com.dallenia.common.killbill.ClientInfo;
import com.dallenia.common.killbill.DeviceInfo;
import com.dallenia.common.killbill.SIMInfo;
import com.dallenia.common.killbill.V2TProductInfo;
import com.dallenia.common.killbill.VVMSubscription;
import com.dallenia.common.voicemail.data.NotificationObject;
import com.dallenia.common.voicemail.data.QuotaRootInfo;
import com.dallenia.common.voicemail.service.VoicemailService;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public class PreferenceStore {
  /**
   * Each constant is the key name persisted on the device, so changing a string leaves the value
   * stored under the old name unreachable, and the getter then returns its default.
   */
  private static final String SETUP_COMPLETE_KEY = "setup_complete";
  private static final String SETUP_LANGUAGE_COMPLETE_KEY = "setup_language_complete";
  private static final String SETUP_GREETING_COMPLETE_KEY = "setup_greeting_complete";
  /**
   * Appended to a lower-cased ActivationStep name to form one timestamp key per step; see
   * getCompletionTime.
   */
  private static final String SETUP_COMPLETE_TIME_POSTFIX = "_complete_time";
  private static final String TERMS_VERSION_KEY = "terms_version";
  private static final String TRIAL_DAYS_SHOWN_KEY = "trial_days_shown";
  private static final String TRIAL_ENDED_SHOWN_KEY = "trial_ended_shown";

  private static final String SUBSCRIBER_INFO_KEY = "subscriber_info";
  private static final String DEVICE_INFO_KEY = "device_info";
  private static final String SIM_INFO_KEY = "sim_info";
  private static final String CLIENT_INFO_KEY = "client_info";

  private static final String KILLBILL_ACCOUNT_ID_KEY = "killbill_account_id";
  private static final String KILLBILL_EXTERNAL_KEY_KEY = "killbill_external_key";
  private static final String KILLBILL_DEVICEINFO_CUSTOMFIELD_ID_KEY = "killbill_deviceinfo_customfield_id";
  private static final String KILLBILL_SIMINFO_CUSTOMFIELD_ID_KEY = "killbill_siminfo_customfield_id";
  private static final String KILLBILL_CLIENTINFO_CUSTOMFIELD_ID_KEY = "killbill_clientinfo_customfield_id";
  private static final String KILLBILL_ALU_PROVISIONING_INFO_CUSTOMFIELD_ID_KEY = "killbill_alu_provisioning_info_customfield_id";
  private static final String KILLBILL_FREETRIAL_CUSTOMFIELD_ID_KEY = "killbill_freetrial_customfield_id";
  private static final String KILLBILL_BILLING_CREDENTIALS_KEY = "killbill_billing_credentials";

  private static final String ALU_PROVISIONING_INFO_KEY = "alu_provisioning_info";
  private static final String RECEIVED_ALU_PROVISIONING_INFO_KEY = "received_alu_provisioning_info";
  private static final String V2T_PRODUCT_INFO_KEY = "v2t_product_info";
  private static final String AUTO_SAVE_KEY = "auto_save";
  private static final String ENABLE_BACKUP_RESTORE = "enable_backup_restore";

  private static final String NOTIFICATION_SOUND_URI = "notification_sound_uri";
  private static final String NOTIFICATION_VIBRATE_ON = "notification_vibrate_on";
  private static final String LIST_CANCELED_NOTIFICATIONS = "list_canceled_notifications";
  private static final String FCM_TOKEN_KEY = "fcm_token";
  private static final String FCM_TOKEN_ERROR_KEY = "fcm_token_error";

  private static final String REMOTE_DISH_MM1_LOCATOR_URL_KEY = "remote_dish_mm1_locator_url";
  private static final String REMOTE_DISH_REST_LOCATOR_URL_KEY = "remote_dish_rest_locator_url";
  private static final String REMOTE_TMO_MM1_LOCATOR_URL_KEY = "remote_tmo_mm1_locator_url";
  private static final String REMOTE_TMO_REST_LOCATOR_URL_KEY = "remote_tmo_rest_locator_url";

  private static final String RECENT_AUDIO_DEVICE_KEY = "recent_audio_device";
  private static final String RECENT_NON_BLUETOOTH_AUDIO_DEVICE_KEY = "recent_non_bluetooth_audio_device";
  private static final String VM_SORT_COLUMN_KEY = "vm_sort_column";

  private static final String SYNCED_VVM_SUBSCRIPTION_KEY = "synced_vvm_subscription";
  private static final String VVM_SUBSCRIPTION_KEY = "vvm_subscription";

  private static final String LAST_APP_VERSION_CODE_KEY = "last_app_version_code";
  private static final String INSTALL_REFERRER_KEY = "install_referrer";
  /**
   * The stored key string is free_trial_info, not the constant's name, so code that reads the raw
   * preferences must use the string.
   */
  private static final String VVT_TRIAL_INFO_KEY = "free_trial_info";
  private static final String LAST_MM1_ICCID_KEY = "last_mm1_iccid";
  private static final String LAST_MM1_SIMID_KEY = "last_mm1_simid";
  private static final String LAST_MCCMNC_KEY = "last_mccmnc";
  private static final String LAST_MDN_KEY = "last_mdn";
  private static final String ICCID_AND_MCCMNC_MIGRATION_TIME_KEY = "iccid_and_mccmnc_migration_time";
  private static final String POST_ICCID_AND_MCCMNC_CHANGE_DOP_RETRY_COUNT_KEY = "post_iccid_and_mccmnc_change_dop_retry_count";
  /**
   * Keys are case sensitive, so this upper-case key must be matched exactly as written.
   */
  private static final String LAST_USERPROPERTY_OMTP_MESSAGE_COUNTS_KEY = "LAST_USERPROPERTY_OMTP_MESSAGE_COUNTS";
  private static final String LAST_OMTP_ICCID_KEY = "last_omtp_iccid";
  private static final String LAST_OMTP_SIMID_KEY = "last_omtp_simid";
  private static final String INITIAL_OMTP_PROVISION_TIME_KEY = "initial_omtp_provision_time";
  private static final String OMTP_FIRST_OPEN_SUCCESS_EVENT_SENT = "OMTPFirstOpenSuccessEventSent";
  private static final String PENDING_PROVISIONING_STATUS_TIME_KEY = "pending_provisioning_status_time";
  private static final String LAST_RATE_US_DIALOG_SHOWN_TIME_KEY = "last_rate_us_dialog_shown_time";
  /**
   * Despite its name this is a prefix, not a format string: the phone id is concatenated after it,
   * so phoneId "1" gives count_prompted_for_backup_restore_1.
   */
  private static final String COUNT_PROMPTED_FOR_BACKUP_RESTORE_FORMAT = "count_prompted_for_backup_restore_";

  private static final String SMGDRIVE_TOKEN_KEY = "smgdrive_token";
  private static final String SMGDRIVE_TOKEN_EXPIRY_TIME_KEY = "smgdrive_token_expiry_time";
  private static final String SMGDRIVE_SELECTED_GOOGLE_ACCOUNT_KEY = "smgdrive_selected_google_account";
  /**
   * Two %s slots, phone id then account, so ("1", "acct") gives smgdrive_last_restore_1_acct.
   * clearSmgdriveLastRestore, restoreFromBundle and backupToBundle find these keys by the literal
   * prefix "smgdrive_last_restore", so the start of this format must keep that prefix.
   */
  private static final String SMGDRIVE_LAST_RESTORE_TIME_FORMAT = "smgdrive_last_restore_%s_%s";

  private static final String LAST_CELLULAR_NETWORK_AVAILABLE_TIME_KEY = "last_cellular_network_available_time";
  private static final String LAST_USER_RESYNC_TIME_KEY = "last_user_resync_time";

  /**
   * All three setup flags default to false, so on a fresh install each setup stage reads as not
   * complete until its setter stores true.
   */
  public static boolean getSetupComplete() {
    return getPrefs().getBoolean(SETUP_COMPLETE_KEY, false);
  }

  public static void setSetupComplete(boolean enable) {
    getPrefs().edit().putBoolean(SETUP_COMPLETE_KEY, enable).commit();
  }

  public static boolean getSetupLanguageComplete() {
    return getPrefs().getBoolean(SETUP_LANGUAGE_COMPLETE_KEY, false);
  }

  public static void setSetupLanguageComplete(boolean enable) {
    getPrefs().edit().putBoolean(SETUP_LANGUAGE_COMPLETE_KEY, enable).commit();
  }

  public static boolean getSetupGreetingComplete() {
    return getPrefs().getBoolean(SETUP_GREETING_COMPLETE_KEY, false);
  }

  public static void setSetupGreetingComplete(boolean enable) {
    getPrefs().edit().putBoolean(SETUP_GREETING_COMPLETE_KEY, enable).commit();
  }

  /**
   * The version of the terms the user accepted, or "" before any was accepted.
   */
  public static String getTermsVersion() {
    return getPrefs().getString(TERMS_VERSION_KEY, "");
  }

  public static void setTermsVersion(String version) {
    getPrefs().edit().putString(TERMS_VERSION_KEY, version).commit();
  }

  public static boolean isTrialDaysShown() {
    return getPrefs().getBoolean(TRIAL_DAYS_SHOWN_KEY, false);
  }

  public static void setTrialDaysShown(boolean shown) {
    getPrefs().edit().putBoolean(TRIAL_DAYS_SHOWN_KEY, shown).commit();
  }

  public static boolean isTrialEndedShown() {
    return getPrefs().getBoolean(TRIAL_ENDED_SHOWN_KEY, false);
  }

  public static void setTrialEndedShown(boolean shown) {
    getPrefs().edit().putBoolean(TRIAL_ENDED_SHOWN_KEY, shown).commit();
  }

  /**
   * The key is the step's toString lower-cased plus "_complete_time", so a step that prints as
   * LANGUAGE reads language_complete_time. Returns 0 when no time was stored for that step.
   */
  public static long getCompletionTime(VoicemailService.ActivationStep step) {
    return getPrefs().getLong(step.toString().toLowerCase() + SETUP_COMPLETE_TIME_POSTFIX, 0);
  }

  public static void setCompletionTime(long completionTime, VoicemailService.ActivationStep step) {
    // A null step writes nothing, because no key can be built for it.
    if (step != null) {
      getPrefs().edit().putLong(step.toString().toLowerCase()
          + SETUP_COMPLETE_TIME_POSTFIX, completionTime).commit();
    }
  }

  /**
   * Auto-save defaults to on when never set, unlike the setup and trial flags, which default to
   * off.
   */
  public static boolean getAutoSave() {
    return getPrefs().getBoolean(AUTO_SAVE_KEY, true);
  }

  public static void setAutoSave(boolean enable) {
    getPrefs().edit().putBoolean(AUTO_SAVE_KEY, enable).commit();
  }

  public static boolean getEnableBackupRestore() {
    return getPrefs().getBoolean(ENABLE_BACKUP_RESTORE, false);
  }

  public static void setEnableBackupRestore(boolean value) {
    getPrefs().edit().putBoolean(ENABLE_BACKUP_RESTORE, value).commit();
  }

  public static void setSubscriberInfo(SubscriberInfo subscriberInfo) {
    // Null is ignored, so passing null does not erase the stored record; clearSubscriberInfo
    // removes the key instead.
    if (subscriberInfo != null) {
      String subscriberInfoStr = subscriberInfo.toJsonStr();
      getPrefs().edit().putString(SUBSCRIBER_INFO_KEY, subscriberInfoStr).commit();
    }
  }

  public static SubscriberInfo getSubscriberInfo() {
    // When nothing is stored, the empty JSON object "{}" is parsed, so the caller gets whatever
    // SubscriberInfo.fromJsonStr builds from no fields rather than a stored record.
    String subscriberInfoStr = getPrefs().getString(SUBSCRIBER_INFO_KEY, "{}");
    return SubscriberInfo.fromJsonStr(subscriberInfoStr);
  }

  public static void clearSubscriberInfo() {
    getPrefs().edit().remove(SUBSCRIBER_INFO_KEY).commit();
  }

  public static void setDeviceInfo(DeviceInfo deviceInfo) {
    if (deviceInfo != null) {
      getPrefs().edit().putString(DEVICE_INFO_KEY, deviceInfo.toJsonStr()).commit();
    }
  }

  public static DeviceInfo getDeviceInfo() {
    // Same "{}" fallback as getSubscriberInfo; the SIMInfo and ClientInfo getters below follow the
    // same pattern.
    String deviceInfoStr = getPrefs().getString(DEVICE_INFO_KEY, "{}");
    return DeviceInfo.fromJson(deviceInfoStr);
  }

  public static void setSimInfo(SIMInfo simInfo) {
    if (simInfo != null) {
      getPrefs().edit().putString(SIM_INFO_KEY, simInfo.toJsonStr()).commit();
    }
  }

  public static SIMInfo getSimInfo() {
    String simInfoStr = getPrefs().getString(SIM_INFO_KEY, "{}");
    return SIMInfo.fromJson(simInfoStr);
  }

  public static void setClientInfo(ClientInfo clientInfo) {
    if (clientInfo != null) {
      getPrefs().edit().putString(CLIENT_INFO_KEY, clientInfo.toJsonStr()).commit();
    }
  }

  public static ClientInfo getClientInfo() {
    String clientInfoStr = getPrefs().getString(CLIENT_INFO_KEY, "{}");
    return ClientInfo.fromJson(clientInfoStr);
  }

  /**
   * The Killbill id getters return "" when unset, so callers test for emptiness, not null; the
   * clear methods remove the key rather than storing "".
   */
  public static String getKillbillAccountId() {
    return getPrefs().getString(KILLBILL_ACCOUNT_ID_KEY, "");
  }

  public static void setKillbillAccountId(String killbillAccountId) {
    getPrefs().edit().putString(KILLBILL_ACCOUNT_ID_KEY, killbillAccountId).commit();
  }

  public static void clearKillbillAccountId() {
    getPrefs().edit().remove(KILLBILL_ACCOUNT_ID_KEY).commit();
  }

  public static String getKillbillExternalKey() {
    return getPrefs().getString(KILLBILL_EXTERNAL_KEY_KEY, "");
  }

  public static void setKillbillExternalKey(String killbillExternalKey) {
    getPrefs().edit().putString(KILLBILL_EXTERNAL_KEY_KEY, killbillExternalKey).commit();
  }

  public static void clearKillbillExternalKey() {
    getPrefs().edit().remove(KILLBILL_EXTERNAL_KEY_KEY).commit();
  }

  public static String getKillbillDeviceInfoCustomFieldId() {
    return getPrefs().getString(KILLBILL_DEVICEINFO_CUSTOMFIELD_ID_KEY, "");
  }

  public static void setKillbillDeviceInfoCustomFieldId(String customFieldId) {
    getPrefs().edit().putString(KILLBILL_DEVICEINFO_CUSTOMFIELD_ID_KEY, customFieldId).commit();
  }

  public static void clearKillbillDeviceInfoCustomFieldId() {
    getPrefs().edit().remove(KILLBILL_DEVICEINFO_CUSTOMFIELD_ID_KEY).commit();
  }

  public static String getKillbillSimInfoCustomFieldId() {
    return getPrefs().getString(KILLBILL_SIMINFO_CUSTOMFIELD_ID_KEY, "");
  }

  public static void setKillbillSimInfoCustomFieldId(String customFieldId) {
    getPrefs().edit().putString(KILLBILL_SIMINFO_CUSTOMFIELD_ID_KEY, customFieldId).commit();
  }

  public static void clearKillbillSimInfoCustomFieldId() {
    getPrefs().edit().remove(KILLBILL_SIMINFO_CUSTOMFIELD_ID_KEY).commit();
  }

  public static String getKillbillClientInfoCustomFieldId() {
    return getPrefs().getString(KILLBILL_CLIENTINFO_CUSTOMFIELD_ID_KEY, "");
  }

  public static void setKillbillClientInfoCustomFieldId(String customFieldId) {
    getPrefs().edit().putString(KILLBILL_CLIENTINFO_CUSTOMFIELD_ID_KEY, customFieldId).commit();
  }

  public static void clearKillbillClientInfoCustomFieldId() {
    getPrefs().edit().remove(KILLBILL_CLIENTINFO_CUSTOMFIELD_ID_KEY).commit();
  }

  public static String getKillbillAluProvisioningInfoCustomFieldId() {
    return getPrefs().getString(KILLBILL_ALU_PROVISIONING_INFO_CUSTOMFIELD_ID_KEY, "");
  }

  public static void setKillbillAluProvisioningInfoCustomFieldId(String customFieldId) {
    getPrefs().edit().putString(KILLBILL_ALU_PROVISIONING_INFO_CUSTOMFIELD_ID_KEY, customFieldId)
        .commit();
  }

  public static String getKillbillFreeTrialCustomFieldId() {
    return getPrefs().getString(KILLBILL_FREETRIAL_CUSTOMFIELD_ID_KEY, "");
  }

  public static void setKillbillFreeTrialCustomFieldId(String customFieldId) {
    getPrefs().edit().putString(KILLBILL_FREETRIAL_CUSTOMFIELD_ID_KEY, customFieldId).commit();
  }

  public static void clearKillbillFreeTrialCustomFieldId() {
    getPrefs().edit().remove(KILLBILL_FREETRIAL_CUSTOMFIELD_ID_KEY).commit();
  }

  public static void setAluProvisioningInfo(ALUProvisioningInfo aluProvisioningInfo) {
    if (aluProvisioningInfo != null) {
      String aluProvisioningInfoStr = aluProvisioningInfo.toJsonStr();
      getPrefs().edit().putString(ALU_PROVISIONING_INFO_KEY, aluProvisioningInfoStr).commit();
    }
  }

  public static ALUProvisioningInfo getAluProvisioningInfo() {
    // The default is not "{}" but a JSON object whose MailboxStatus is "NotSet", so when nothing
    // is stored the parsed record carries that status instead of an empty field.
    String jsonStr = getPrefs().getString(ALU_PROVISIONING_INFO_KEY,
        "{\"MailboxStatus\":\"NotSet\"}");
    return ALUProvisioningInfo.fromJson(jsonStr);
  }

  public static void setReceivedAluProvisioningInfo(ALUProvisioningInfo receivedAluProvisioningInfo) {
    // Stored under a key separate from setAluProvisioningInfo's, so the received copy and the
    // current copy are kept apart and can hold different values; null is ignored.
    if (receivedAluProvisioningInfo != null) {
      String jsonStr = receivedAluProvisioningInfo.toJsonStr();
      getPrefs().edit().putString(RECEIVED_ALU_PROVISIONING_INFO_KEY, jsonStr).commit();
    }
  }

  public static ALUProvisioningInfo getReceivedAluProvisioningInfo() {
    // Uses the same MailboxStatus "NotSet" default as getAluProvisioningInfo, so both readers
    // behave alike when their key is missing or was cleared.
    String jsonStr = getPrefs().getString(RECEIVED_ALU_PROVISIONING_INFO_KEY,
        "{\"MailboxStatus\":\"NotSet\"}");
    return ALUProvisioningInfo.fromJson(jsonStr);
  }

  public static void clearReceivedAluProvisioningInfo() {
    getPrefs().edit().remove(RECEIVED_ALU_PROVISIONING_INFO_KEY).commit();
  }

  public static void setV2tProductInfo(V2TProductInfo v2tProductInfo) {
    if (v2tProductInfo != null) {
      // Stamps the caller's object with the current time before serializing, so both the saved
      // JSON and the passed-in object carry the save time afterwards.
      v2tProductInfo.setSavedTime(Instant.now());
      getPrefs().edit().putString(V2T_PRODUCT_INFO_KEY, v2tProductInfo.toJsonStr()).commit();
    }
  }

  public static V2TProductInfo getV2tProductInfo() {
    String v2tProductInfoStr = getPrefs().getString(V2T_PRODUCT_INFO_KEY, "{}");
    return V2TProductInfo.fromJson(v2tProductInfoStr);
  }

  public static void clearV2tProductInfo() {
    getPrefs().edit().remove(V2T_PRODUCT_INFO_KEY).commit();
  }

  /**
   * Every accessor in this class goes through this method, fetching the app-wide default
   * preferences from the application context on each call, so no Activity context is needed.
   */
  public static SharedPreferences getPrefs() {
    return PreferenceManager.getDefaultSharedPreferences(AppApplication.getAppContext());
  }

  public static void setNotificationSoundUri(Uri uri) {
    if (uri != null) {
      getPrefs().edit().putString(NOTIFICATION_SOUND_URI, uri.toString()).commit();
    }
  }

  public static Uri getNotificationSoundUri() {
    Uri uri = null;
    String soundUri = getPrefs().getString(NOTIFICATION_SOUND_URI, "");
    // An unset key and an empty string both fall back to the system default notification sound
    // URI. Because setNotificationSoundUri ignores null, a stored choice stays until another URI
    // overwrites it.
    if (!TextUtils.isEmpty(soundUri)) {
      uri = Uri.parse(soundUri);
    } else {
      uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }
    return uri;
  }

  public static void setNotificationVibrateOn(boolean enable) {
    getPrefs().edit().putBoolean(NOTIFICATION_VIBRATE_ON, enable).commit();
  }

  public static boolean getNotificationVibrateOn() {
    // Vibration defaults to on when never set.
    return getPrefs().getBoolean(NOTIFICATION_VIBRATE_ON, true);
  }

  public static void setCanceledNotifications(HashMap<Long, NotificationObject> listCanceledNotfications){
    // Only fields marked with Gson's @Expose annotation are written, and the Long map keys become
    // JSON object member names. A fresh Gson instance is built on each call.
    String jsonStr = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(listCanceledNotfications);
    getPrefs().edit().putString(LIST_CANCELED_NOTIFICATIONS, jsonStr).commit();
  }

  public static HashMap<Long,NotificationObject> getCanceledNotifications(){
    String jsonStr = getPrefs().getString(LIST_CANCELED_NOTIFICATIONS, "{}");
    // The anonymous TypeToken subclass carries the full HashMap<Long, NotificationObject> type so
    // Gson converts member names back into Long keys; with nothing stored, "{}" parses to an empty
    // map.
    return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(jsonStr, new TypeToken<HashMap<Long, NotificationObject>>() {}.getType());
  }

  public static void setVvmSubscription(VVMSubscription newVvmSubscription) {
    // Stamps the save time on the caller's object as setV2tProductInfo does. Unlike the other
    // object setters, a null argument is logged as an error instead of being skipped silently;
    // nothing is written in either case.
    if (newVvmSubscription != null) {
      newVvmSubscription.setSavedTime(Instant.now());
      getPrefs().edit().putString(VVM_SUBSCRIPTION_KEY, newVvmSubscription.toJsonStr()).commit();
    } else {
      VvmLog.error("setVVMSubscription error vvmSubscription == null");
    }
  }

  public static VVMSubscription getVvmSubscription() {
    String vvmSubscription = getPrefs().getString(VVM_SUBSCRIPTION_KEY, "{}");
    return VVMSubscription.fromJson(vvmSubscription);
  }

  public static void clearVvmSubscription() {
    getPrefs().edit().remove(VVM_SUBSCRIPTION_KEY).commit();
  }

  public static int getLastAppVersionCode() {
    // Returns 0 when no version code has been stored yet.
    return getPrefs().getInt(LAST_APP_VERSION_CODE_KEY, 0);
  }

  public static void setLastAppVersionCode(int appVersionCode) {
    getPrefs().edit().putInt(LAST_APP_VERSION_CODE_KEY, appVersionCode).commit();
  }

  public static String getInstallReferrer() {
    return getPrefs().getString(INSTALL_REFERRER_KEY, "");
  }

  public static void setInstallReferrer(String referrer) {
    getPrefs().edit().putString(INSTALL_REFERRER_KEY, referrer).commit();
  }

  public static FreeTrialInfo getFreeTrialInfo() {
    // Nothing stored yields "{}" for FreeTrialInfo.fromJson to parse, as with the other record
    // getters.
    String freetrialInfo = getPrefs().getString(VVT_TRIAL_INFO_KEY, "{}");
    return FreeTrialInfo.fromJson(freetrialInfo);
  }

  public static void clearFreeTrialInfo() {
    getPrefs().edit().remove(VVT_TRIAL_INFO_KEY).commit();
  }

  public static void setFreeTrialInfo(FreeTrialInfo freetrialInfo) {
    if (freetrialInfo != null) {
      getPrefs().edit().putString(VVT_TRIAL_INFO_KEY, freetrialInfo.toJson()).commit();
    }
  }

  public static void setBillingCredentials(BillingCredentials billingCredentials) {
    if (billingCredentials != null) {
      getPrefs().edit().putString(KILLBILL_BILLING_CREDENTIALS_KEY, billingCredentials.toJson())
          .commit();
    }
  }

  public static BillingCredentials getBillingCredentials() {
    // Nothing stored yields "{}", so BillingCredentials.fromJson gets an empty object rather than
    // null.
    String jsonStr = getPrefs().getString(KILLBILL_BILLING_CREDENTIALS_KEY, "{}");
    return BillingCredentials.fromJson(jsonStr);
  }

  public static void clearBillingCredentials() {
    getPrefs().edit().remove(KILLBILL_BILLING_CREDENTIALS_KEY).commit();
  }

  public static String getLastMm1Iccid() {
    return getPrefs().getString(LAST_MM1_ICCID_KEY, "");
  }

  public static void setLastMm1Iccid(String simId) {
    getPrefs().edit().putString(LAST_MM1_ICCID_KEY, simId).commit();
  }

  public static String getLastMm1SimId() {
    return getPrefs().getString(LAST_MM1_SIMID_KEY, "");
  }

  public static void setLastMm1SimId(String simId) {
    getPrefs().edit().putString(LAST_MM1_SIMID_KEY, simId).commit();
  }

  public static String getLastMccmnc() {
    return getPrefs().getString(LAST_MCCMNC_KEY, "");
  }

  public static void setLastMccmnc(String mccmnc) {
    getPrefs().edit().putString(LAST_MCCMNC_KEY, mccmnc).commit();
  }

  public static String getLastMdn() {
    return getPrefs().getString(LAST_MDN_KEY, "");
  }

  public static void setLastMdn(String mdn) {
    getPrefs().edit().putString(LAST_MDN_KEY, mdn).commit();
  }

  public static long getIccidAndMccmncMigrationTime() {
    // 0 means no migration time is stored; resetIccidMigrationState also writes this key, and
    // clearIccidAndMccmncMigrationTime removes it.
    return getPrefs().getLong(ICCID_AND_MCCMNC_MIGRATION_TIME_KEY, 0L);
  }

  public static void setIccidAndMccmncMigrationTime(long migrationTime) {
    getPrefs().edit().putLong(ICCID_AND_MCCMNC_MIGRATION_TIME_KEY, migrationTime).commit();
  }

  public static void clearIccidAndMccmncMigrationTime() {
    getPrefs().edit().remove(ICCID_AND_MCCMNC_MIGRATION_TIME_KEY).commit();
  }

  public static int getPostIccidAndMccmncChangeDopRetryCount() {
    // The retry count starts at 0 when never stored; callers increment it by reading, adding and
    // calling the setter, since no increment method exists here.
    return getPrefs().getInt(POST_ICCID_AND_MCCMNC_CHANGE_DOP_RETRY_COUNT_KEY, 0);
  }

  public static void setPostIccidAndMccmncChangeDopRetryCount(int retryCount) {
    getPrefs().edit().putInt(POST_ICCID_AND_MCCMNC_CHANGE_DOP_RETRY_COUNT_KEY, retryCount).commit();
  }

  public static void clearPostIccidAndMccmncChangeDopRetryCount() {
    getPrefs().edit().remove(POST_ICCID_AND_MCCMNC_CHANGE_DOP_RETRY_COUNT_KEY).commit();
  }

  public static String getLastUserPropertyOmtpMessageCounts() {
    return getPrefs().getString(LAST_USERPROPERTY_OMTP_MESSAGE_COUNTS_KEY, "");
  }

  public static void setLastUserPropertyOmtpMessageCounts(String userProperty) {
    getPrefs().edit().putString(LAST_USERPROPERTY_OMTP_MESSAGE_COUNTS_KEY, userProperty).commit();
  }

  public static String getLastOmtpIccid() {
    return getPrefs().getString(LAST_OMTP_ICCID_KEY, "");
  }

  public static void setLastOmtpIccid(String simId) {
    getPrefs().edit().putString(LAST_OMTP_ICCID_KEY, simId).commit();
  }

  public static void clearLastOmtpIccid() {
    getPrefs().edit().remove(LAST_OMTP_ICCID_KEY).commit();
  }

  public static String getLastOmtpSimId() {
    return getPrefs().getString(LAST_OMTP_SIMID_KEY, "");
  }

  public static void setLastOmtpSimId(String simId) {
    getPrefs().edit().putString(LAST_OMTP_SIMID_KEY, simId).commit();
  }

  public static void clearLastOmtpSimId() {
    getPrefs().edit().remove(LAST_OMTP_SIMID_KEY).commit();
  }

  public static long getInitialOmtpProvisionTime() {
    // -1 means no time is stored, which keeps that case apart from a stored time of 0.
    return getPrefs().getLong(INITIAL_OMTP_PROVISION_TIME_KEY, -1);
  }

  public static void setInitialOmtpProvisionTime(long time) {
    getPrefs().edit().putLong(INITIAL_OMTP_PROVISION_TIME_KEY, time).commit();
  }

  public static boolean getOmtpFirstOpenSuccessEventSent() {
    return getPrefs().getBoolean(OMTP_FIRST_OPEN_SUCCESS_EVENT_SENT, false);
  }

  public static void setOmtpFirstOpenSuccessEventSent(boolean sent) {
    getPrefs().edit().putBoolean(OMTP_FIRST_OPEN_SUCCESS_EVENT_SENT, sent).commit();
  }

  public static long getLastRateUsDialogShownTime() {
    return getPrefs().getLong(LAST_RATE_US_DIALOG_SHOWN_TIME_KEY, 0L);
  }

  public static void setLastRateUsDialogShownTime(long time) {
    getPrefs().edit().putLong(LAST_RATE_US_DIALOG_SHOWN_TIME_KEY, time).commit();
  }

  public static int getCountPromptedForBackupRestore(String phoneId) {
    // The counter is kept per phone id, with 0 for a phone that has no stored count.
    return getPrefs().getInt(COUNT_PROMPTED_FOR_BACKUP_RESTORE_FORMAT + phoneId, 0);
  }

  public static void setCountPromptedForBackupRestore(int count, String phoneId) {
    getPrefs().edit().putInt(COUNT_PROMPTED_FOR_BACKUP_RESTORE_FORMAT + phoneId, count).commit();
  }

  public static String getSmgdriveToken() {
    return getPrefs().getString(SMGDRIVE_TOKEN_KEY, "");
  }

  public static void setSmgdriveToken(String token) {
    getPrefs().edit().putString(SMGDRIVE_TOKEN_KEY, token).commit();
  }

  public static long getSmgdriveTokenExpiryTime() {
    // Reads -1 when unset. restoreFromBundle writes bundle.getLong, which is 0 for a missing
    // entry, so after such a restore this reads 0 rather than -1.
    return getPrefs().getLong(SMGDRIVE_TOKEN_EXPIRY_TIME_KEY, -1L);
  }

  public static void setSmgdriveTokenExpiryTime(long time) {
    getPrefs().edit().putLong(SMGDRIVE_TOKEN_EXPIRY_TIME_KEY, time).commit();
  }

  public static String getSmgdriveSelectedGoogleAccount() {
    return getPrefs().getString(SMGDRIVE_SELECTED_GOOGLE_ACCOUNT_KEY, "");
  }

  public static void setSmgdriveSelectedGoogleAccount(String account) {
    getPrefs().edit().putString(SMGDRIVE_SELECTED_GOOGLE_ACCOUNT_KEY, account).commit();
  }

  public static long getSmgdriveLastRestoreTime(String phoneId, String account) {
    // The key is built per phone id and account pair, so each pair keeps its own time; the result
    // is 0 when that pair has none.
    return getPrefs().getLong(String.format(
        SMGDRIVE_LAST_RESTORE_TIME_FORMAT, phoneId, account), 0L);
  }

  public static void setSmgdriveLastRestoreTime(String phoneId, String account, long time) {
    getPrefs().edit().putLong(String.format(
        SMGDRIVE_LAST_RESTORE_TIME_FORMAT, phoneId, account), time).commit();
  }

  public static void clearSmgdriveLastRestore() {
    // Every last-restore time, across all phones and accounts, is removed and then committed
    // together; the removals are staged on the editor, not on the map being iterated.
    SharedPreferences.Editor editor = getPrefs().edit();
    for (Map.Entry<String, ?> entry : getPrefs().getAll().entrySet()) {
      if (entry.getKey().startsWith("smgdrive_last_restore")) {
        editor.remove(entry.getKey());
      }
    }
    editor.commit();
  }

  public static String getFcmToken() {
    // Unlike most string getters here, the FCM token and its error default to null, not "".
    return getPrefs().getString(FCM_TOKEN_KEY, null);
  }

  public static void setFcmToken(String fcmToken) {
    getPrefs().edit().putString(FCM_TOKEN_KEY, fcmToken).commit();
  }

  public static String getFcmTokenError() {
    return getPrefs().getString(FCM_TOKEN_ERROR_KEY, null);
  }

  public static void setFcmTokenError(String fcmTokenError) {
    getPrefs().edit().putString(FCM_TOKEN_ERROR_KEY, fcmTokenError).commit();
  }

  public static void restoreFromBundle(Bundle bundle) {
    // All writes share one editor and one commit, so the restored values are applied together.
    SharedPreferences.Editor editor = getPrefs().edit();
    // Bundle getters return null, 0 or false for missing entries. Passing null to putString
    // removes the key under the SharedPreferences contract, so a bundle without the token or
    // account clears the stored one.
    editor.putString(SMGDRIVE_TOKEN_KEY, bundle.getString(SMGDRIVE_TOKEN_KEY));
    editor.putLong(SMGDRIVE_TOKEN_EXPIRY_TIME_KEY, bundle.getLong(SMGDRIVE_TOKEN_EXPIRY_TIME_KEY));
    editor.putString(SMGDRIVE_SELECTED_GOOGLE_ACCOUNT_KEY, bundle.getString(
        SMGDRIVE_SELECTED_GOOGLE_ACCOUNT_KEY));
    editor.putBoolean(ENABLE_BACKUP_RESTORE, bundle.getBoolean(ENABLE_BACKUP_RESTORE));
    // Only keys carrying the last-restore prefix are copied, as longs; last-restore keys already
    // stored but absent from the bundle are left in place.
    for (String key : bundle.keySet()) {
      if (key.startsWith("smgdrive_last_restore")) {
        editor.putLong(key, bundle.getLong(key));
      }
    }
    editor.commit();
  }

  public static Bundle backupToBundle() {
    Bundle bundle = new Bundle();
    // Any stored key with the last-restore prefix must hold a long, since its value is cast to
    // Long; setSmgdriveLastRestoreTime and restoreFromBundle store only longs there.
    for (Map.Entry<String, ?> entry : getPrefs().getAll().entrySet()) {
      if (entry.getKey().startsWith("smgdrive_last_restore")) {
        bundle.putLong(entry.getKey(), (Long)entry.getValue());
      }
    }
    // The token fields are read through their getters, so unset values are written to the bundle
    // as "" and -1. These are the same four keys that restoreFromBundle reads back.
    bundle.putString(SMGDRIVE_TOKEN_KEY, getSmgdriveToken());
    bundle.putLong(SMGDRIVE_TOKEN_EXPIRY_TIME_KEY, getSmgdriveTokenExpiryTime());
    bundle.putString(SMGDRIVE_SELECTED_GOOGLE_ACCOUNT_KEY, getSmgdriveSelectedGoogleAccount());
    bundle.putBoolean(ENABLE_BACKUP_RESTORE, getEnableBackupRestore());
    return bundle;
  }

  public static long getLastCellularNetworkAvailableTime() {
    return getPrefs().getLong(LAST_CELLULAR_NETWORK_AVAILABLE_TIME_KEY, 0L);
  }

  public static void setLastCellularNetworkAvailableTime(long time) {
    getPrefs().edit().putLong(LAST_CELLULAR_NETWORK_AVAILABLE_TIME_KEY, time).commit();
  }

  public static long getLastUserResyncTime() {
    return getPrefs().getLong(LAST_USER_RESYNC_TIME_KEY, 0L);
  }

  public static void setLastUserResyncTime(long time) {
    getPrefs().edit().putLong(LAST_USER_RESYNC_TIME_KEY, time).commit();
  }

  public static String getRemoteDishMm1LocatorUrl() {
    return getPrefs().getString(REMOTE_DISH_MM1_LOCATOR_URL_KEY, "");
  }

  public static void setRemoteDishMm1LocatorUrl(String url) {
    getPrefs().edit().putString(REMOTE_DISH_MM1_LOCATOR_URL_KEY, url).commit();
  }

  public static String getRemoteDishRestLocatorUrl() {
    return getPrefs().getString(REMOTE_DISH_REST_LOCATOR_URL_KEY, "");
  }

  public static void setRemoteDishRestLocatorUrl(String url) {
    getPrefs().edit().putString(REMOTE_DISH_REST_LOCATOR_URL_KEY, url).commit();
  }

  public static String getRemoteTmoMm1LocatorUrl() {
    return getPrefs().getString(REMOTE_TMO_MM1_LOCATOR_URL_KEY, "");
  }

  public static void setRemoteTmoMm1LocatorUrl(String url) {
    getPrefs().edit().putString(REMOTE_TMO_MM1_LOCATOR_URL_KEY, url).commit();
  }

  public static String getRemoteTmoRestLocatorUrl() {
    return getPrefs().getString(REMOTE_TMO_REST_LOCATOR_URL_KEY, "");
  }

  public static void setRemoteTmoRestLocatorUrl(String url) {
    getPrefs().edit().putString(REMOTE_TMO_REST_LOCATOR_URL_KEY, url).commit();
  }

  public static int getRecentAudioDevice() {
    // Any negative value, including the -1 used when nothing is stored, becomes 0 and is written
    // back, so later reads find 0 directly.
    int audioDevice = getPrefs().getInt(RECENT_AUDIO_DEVICE_KEY, -1);
    // Nothing stored yet: fall back to device 0 and remember it.
    if (audioDevice < 0) {
      audioDevice = 0;
      setRecentAudioDevice(0);
    }
    return audioDevice;
  }

  public static void setRecentAudioDevice(int type) {
    // apply() returns before the write reaches disk, unlike the commit() used by the other setters
    // here; the in-memory value is updated at once.
    getPrefs().edit().putInt(RECENT_AUDIO_DEVICE_KEY, type).apply();
  }

  public static int getRecentNonBluetoothAudioDevice() {
    // Same fallback as getRecentAudioDevice, with its own separate key.
    int audioDevice = getPrefs().getInt(RECENT_NON_BLUETOOTH_AUDIO_DEVICE_KEY, -1);
    // Nothing stored yet: fall back to device 0 and remember it.
    if (audioDevice < 0) {
      audioDevice = 0;
      setRecentNonBluetoothAudioDevice(0);
    }
    return audioDevice;
  }

  public static void setRecentNonBluetoothAudioDevice(int type) {
    getPrefs().edit().putInt(RECENT_NON_BLUETOOTH_AUDIO_DEVICE_KEY, type).apply();
  }

  public static String getVmSortColumn() {
    // When never set, the sort column defaults to "sent_date".
    return getPrefs().getString(VM_SORT_COLUMN_KEY, "sent_date");
  }

  public static void setVmSortColumn(String col) {
    getPrefs().edit().putString(VM_SORT_COLUMN_KEY, col).commit();
  }

  public static boolean getSyncedVvmSubscription() {
    return getPrefs().getBoolean(SYNCED_VVM_SUBSCRIPTION_KEY, false);
  }

  public static void setSyncedVvmSubscription(boolean synced) {
    getPrefs().edit().putBoolean(SYNCED_VVM_SUBSCRIPTION_KEY, synced).commit();
  }

  public static void clearSyncedVvmSubscription() {
    getPrefs().edit().remove(SYNCED_VVM_SUBSCRIPTION_KEY).commit();
  }

  public static long getPendingProvisioningStatusTime() {
    return getPrefs().getLong(PENDING_PROVISIONING_STATUS_TIME_KEY, 0L);
  }

  public static void setPendingProvisioningStatusTime(long time) {
    getPrefs().edit().putLong(PENDING_PROVISIONING_STATUS_TIME_KEY, time).commit();
  }

  public static QuotaRootInfo getQuotaRootInfo(String folder) {
    // The key is the folder name plus "_quota_root_info", so "INBOX" reads INBOX_quota_root_info;
    // a folder with nothing stored parses "{}".
    String prefsKey = folder + "_quota_root_info";
    String jsonStr = getPrefs().getString(prefsKey, "{}");
    return QuotaRootInfo.fromJson(jsonStr);
  }

  public static void setQuotaRootInfo(QuotaRootInfo quotaRootInfo) {
    // The folder name comes from the object itself, so getQuotaRootInfo finds this entry only when
    // given the same folder name. quotaRootInfo must not be null, because getFolderName is called
    // on it.
    String prefsKey = quotaRootInfo.getFolderName() + "_quota_root_info";
    getPrefs().edit().putString(prefsKey, quotaRootInfo.toJson()).commit();
  }

  public static void resetIccidMigrationState(long iccidMigrationTime) {
    // Stores the migration time and removes the last mccmnc in one edit and one commit, so both
    // changes land together; setIccidAndMccmncMigrationTime alone leaves the last mccmnc in place.
    SharedPreferences.Editor editor = getPrefs().edit();
    editor.putLong(ICCID_AND_MCCMNC_MIGRATION_TIME_KEY, iccidMigrationTime);
    editor.remove(LAST_MCCMNC_KEY).commit();
  }

  /**
   * A new SIM drops the subscription stored for the old one, so it is fetched and synced again.
   */
  public static void resetSubscription() {
    // Each clear commits on its own, removing the subscriber record, the stored subscription and
    // the synced flag in turn.
    clearSubscriberInfo();
    clearVvmSubscription();
    clearSyncedVvmSubscription();
  }

  public static String getSubscriberSubscriptionId() {
    // The id comes from the parsed subscriber record, and "" is returned when getSubscriberInfo
    // yields null.
    SubscriberInfo subscriberInfo = getSubscriberInfo();
    return subscriberInfo != null ? subscriberInfo.getSubscriptionId() : "";
  }
}
