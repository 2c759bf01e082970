package com.lanrerex.app.vnotes;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import base.ControllerBase;
import com.lanrerex.app.activities.SM_VnoteLazyLoadActivity;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;
import app.config4.ConfigManager;
import diagnostics.DelayLog;
import events.EventHub;
import app.config2.FeatureFlags;
import logging.DebugLog;
import metrics.VvmAnalytics;
import mms.ServiceEventListener;
import mms.VnoteInfo;
import mms.VoicemailService;
import app.net.StatusListener;
import app.net.UpgradeManager;
import app.permission.PermissionHelper;
import app.permission.ProviderUris;
import permission.WorkScheduler;
import app.recipients.AddressCallback;
import app.recipients.RecipientInfo;
import app.recipients.SourceHolder;
import remoteconfig.RemoteConfigManager;
import settings.RemoteConfigData;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class VnoteManager extends ControllerBase implements ServiceEventListener, ProviderUris, BaseColumns,
    StatusListener, UpgradeManager.CompletionCallback, UpgradeManager.ResultCallback, EventHub.Listener {
  private static CM_App app;
  private static Vector<ServiceEventListener> listeners; /* to register listener for VVM general updates to be conveyed to the activities */
  private static TelephonyManager telephonyManager;
  private static boolean configFlag;

  private static final Map<String, SourceHolder> providerCache;
  private static final Map<String, IdGroup> actionCache;

  private static final Map<String, SoftReference<Bitmap>> bitmapCache;

  private static final VnoteCache[] cachedSenderArray;
  private static final Map<Integer, VnoteCache> cachedSenderMap;

  // For data consent and display ads
  private boolean adsChecked = false;
  private boolean contactsEnabled;

  private static String lastLocaleValue;
  private static String debugCounterValue;
  private static String ringtoneUriValue;
  private static String simulateMigratedAction;
  private static String cachedLocale;

  public static boolean isReady;

  private ContactsObserver contactsObserver = null;
  private static Handler mainHandler;
  private static Handler backgroundHandler;
  private static boolean batchDeleteAlarmSet;
  private static final Object alarmLock;

  private AddressCallback accountInfo;

  private int batchDeletePending = 0;

  private String batchIntervalSeconds  = "";

  MoveManager moveManager = new MoveManager();

  public static boolean isInVoiceCall() {
    if (telephonyManager == null) {
      telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }
    if (telephonyManager != null) {
      int state;
      // From Android 12, getCallStateForSubscription requires READ_PHONE_STATE. Without the
      // permission the state is set to -1, so the user is reported as not in a call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
          state = telephonyManager.getCallStateForSubscription();
        } else {
          state = -1;
        }
      } else {
        state = telephonyManager.getCallState();
      }
      // Only off-hook counts as in a call. A ringing phone returns false.
      boolean isInCall = state == TelephonyManager.CALL_STATE_OFFHOOK;
      DebugLog.logInfo(6, "User in voice call: " + state);
      return isInCall;
    }
    DebugLog.logInfo(6, "telephonyManager was not created");
    return false;
  }

  public static void startTrialsOutOfFutureWork(boolean isInFuture) {
    // The in-progress flag is committed before the work is enqueued, so it is already set when the
    // work starts.
    setRetrialSendInProgress(true);
    Data workManagerData = new Data.Builder()
            .putString("Action", "com.lanrerex.app.vnotes.VTTOUTOFFUTUREFREETRIALS")
            .putBoolean("Boolean", isInFuture)
            .build();
    WorkScheduler.getInstance().enqueueWork(workManagerData);
  }

  public static Map<String, SourceHolder> getStringMap() {
    return providerCache;
  }

  public static boolean wasActivationSent() {
    // The stored send time is checked only while config 12812 is unset, which shows as the -100
    // default. Any positive timestamp counts as sent.
    if (ConfigManager.getInstance().getIntOrDefault(12812, 0, -100) == -100) {
      getInstance();
      long activateSentTime = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext())
          .getLong("activate_vnote_sent_time", -1L);
      if (activateSentTime > 0L) {
        return true;
      }
    }
    return false;
  }

  /**
   * millisToWait is an absolute wall-clock time for RTC_WAKEUP, not a delay. The log shows the
   * remaining delay, so a time of now plus 60000 logs 60000. The method returns false only for a
   * null intent.
   */
  public static boolean scheduleAlarm(long millisToWait, PendingIntent p, String message) {
    if (p != null) {
      AlarmManager am = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);

      // From Android 12, exact alarms need the app to be allowed to schedule them. Without that,
      // an inexact alarm is set instead. Earlier versions use setExactAndAllowWhileIdle, which can
      // also fire while the device is idle.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (canUseExactAlarms()) {
          DelayLog.log(6, String.format("Scheduling exact alarm: %s", message), millisToWait - System.currentTimeMillis());
          am.setExact(AlarmManager.RTC_WAKEUP, millisToWait, p);
          return true;
        }
        DelayLog.log(6, String.format("Scheduling inexact alarm: %s", message), millisToWait - System.currentTimeMillis());
        am.set(AlarmManager.RTC_WAKEUP, millisToWait, p);
        return true;
      }
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millisToWait, p);
      return true;
    }
    return false;
  }
  public static Map<String, SoftReference<Bitmap>> getBitmapCache() {
    return bitmapCache;
  }

  public static String getCachedLocale() {
    return cachedLocale;
  }

  private String joinFirstValues(Vector<RecipientInfo> recipients) {
    String result = null;
    if (recipients != null) {
      for (int i = 0; i < recipients.size(); i++) {
        // The first value starts the result and later values are appended after a comma. A null or
        // empty vector returns null, not "".
        if (i == 0) {
          result = filters.get(i).getAddress();
        } else {
          result = result.concat("," + filters.get(i).getAddress());
        }
      }
    }
    return result;
  }

  private Vector<RecipientInfo> filters = null;

  public static void setApplication(CM_App application) {
    app = application;
  }

  public static Map<String, IdGroup> getActionCache() {
    return actionCache;
  }

  private static boolean isUserInitiatedAutoForward() {
    return PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("user_initiated_auto_forward_to_email_settings_change", false);
  }

  private String joinSecondValues(Vector<RecipientInfo> recipients) {
    String result = null;
    if (recipients != null) {
      for (int i = 0; i < recipients.size(); i++) {
        if (i == 0) {
          result = filters.get(i).getDisplayName();
        } else {
          result = result.concat("," + filters.get(i).getDisplayName());
        }
      }
    }
    return result;
  }

  private String sendFailAddress;

  private void requestMessageSync() {
    VttService.getInstance().invokeUiCallback(143, 0L, 0L, null, true);
  }

  public static void setConfigFlag(boolean configFlag) {
    VnoteManager.configFlag = configFlag;
  }

  public static void removeListener(ServiceEventListener listener) {
    if (null != listener) {
      if (null != listeners) {
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
          ServiceEventListener privateListener = listeners.get(i);
          // Listeners are matched by identity, not equals(). Only the first match is removed, and
          // breaking out avoids using indexes that shifted after the removal.
          if (privateListener == listener) {
            listeners.remove(i);
            break;
          }
        }
      }
    }
  }

  private void insertLineEntry(int pos, String address, boolean shouldRefresh) {
    if (!isReady) return;
    // An address that already matches an entry (index is not -1) is not inserted again. The
    // position must be at most the vector size, or insertElementAt throws.
    int matchingIndex = VnoteHelper.findMatchingIndex(address);
    if (-1 == matchingIndex) {
      String lineName = getFilterLineName(pos);
      if (TextUtils.isEmpty(lineName)) {
        // If no name is configured, position 0 gets the mobile label and any other position gets
        // the line label plus its number. For example, position 2 becomes the line label followed
        // by " 2".
        if (0 == pos) {
          lineName = app.getString(R.string.mobile);
        } else {
          lineName = app.getString(R.string.line) + " " + pos;
        }
      }

      filters.insertElementAt(new RecipientInfo(address, lineName),
          pos);
      if (shouldRefresh) {
        refreshSenderNames();
      }
    }
  }

  public static String getFormattedSubscriberNumber() {
    AttachmentFiles.SubscriberInfo2 subscriberInfo2 = AttachmentFiles.getSubscriberInfo();
    if (subscriberInfo2 != null && subscriberInfo2.currentPlan != null) {
      return VvmAnalytics.getSubscriptionStatusName(subscriberInfo2.currentPlan.planId, subscriberInfo2.status, subscriberInfo2.currentPlan.planStatus);
    } else {
      return "Unknown";
    }
  }

  private static void setAutoForwardConflict(boolean autoForwardConflict) {
    SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
    settings.putBoolean("auto_forward_to_email_conflict_found", autoForwardConflict);
    settings.commit();
  }

  public static int getVttNotificationMode(Context context) {
    // When the preference was never set, the mode defaults to 2.
    return PreferenceManager.getDefaultSharedPreferences(context).getInt("preference_vtt_notification_mode", 2);
  }

  public static boolean moveFileIfExists(String srcLocation, String dstLocation) {

    File src = new File(srcLocation);
    if(!src.exists())
      return false;

    File dst = new File(dstLocation);
    // A non-null result from copyFile is treated as a successful copy. The source is removed only
    // after that, and whether the delete succeeds does not change the return value.
    if(copyFile(src, dst) != null) {
      new File(srcLocation).delete();
      return true;
    }
    return false;
  }

  public static void setAutoForwardSettingsReset(boolean autoForwardSettingsReset) {
    SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
    settings.putBoolean("auto_forward_to_email_settings_reset_due_to_mdn_change", autoForwardSettingsReset);
    settings.commit();
  }

  private void applyTheme(int themeMode, Activity activity) {
    SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
    DebugLog.logDebug(6, "Switching to "+ (themeMode == AppCompatDelegate.MODE_NIGHT_YES ? "dark" : "light") + " theme...");
    settings.putInt("preference_theme", themeMode);
    settings.putBoolean("correct_preference_theme_set", true);
    settings.commit();
    VvmAnalytics.logEvent(themeMode == AppCompatDelegate.MODE_NIGHT_YES ? "VVM_APPLY_DARK_THEME" : "VVM_APPLY_LIGHT_THEME");
    // commit writes synchronously, so the recreated activity reads the new theme preference.
    getBitmapCache().clear(); // clear the bitmap cache to load proper theme-resource
    activity.recreate();
  }

  public static boolean hasDataConsent(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_data_consent", false);
  }

  public static boolean isOptionEnabled(boolean dataConsent) {
    // The config key depends on consent. Only the exact string "1" enables the option, and because
    // the default is "1", a missing value means enabled.
    String configValue = dataConsent ? ConfigManager.getInstance().getStringOrDefault(14388, 0, "1")
        : ConfigManager.getInstance().getStringOrDefault(12803, 0, "1");
    return configValue.equals("1");
  }

  private void overrideDisplayAds() {
    int displayAdsState = getDisplayAdState(app);
    // Every state except 3 turns display ads on. State 3 is left alone.
    if (displayAdsState != 3) {
      DebugLog.logDebug(6, "Override display ad based on OPTED_IN STATUS " + displayAdsState);
      setDisplayAds(app, true);
    } else {
      DebugLog.logDebug(6, "user selected to turn off ads ,state: " + displayAdsState);
    }
  }

  /**
   * This returns true below Android 12, and also when no context or alarm service is available. In
   * those cases callers go ahead as if exact alarms were allowed.
   */
  public static boolean canUseExactAlarms() {
    Context context = getAppContext();
    if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      if (alarmManager != null) {
        return alarmManager.canScheduleExactAlarms();
      }
    }
    return true;
  }

  private int getTimeFormatPreference() {
    try {
      // A 12-hour setting maps to 0 and anything else maps to 1. If the setting is missing or
      // cannot be read, the exception path also returns 0.
      if (android.provider.Settings.System.getInt(app.getContentResolver(), android.provider.Settings.System.TIME_12_24) == 12) return 0;
      return 1;
    } catch (Exception ex) {
      return 0;
    }
  }

  public static void onMigrated10x() {
    DebugLog.logDebug(63, "on10xMigrated");
    VoicemailService.getInstance().autoProvision();
  }

  private void processPendingVnotes() {
    // Increment the unread count for every inbox message whose status bit 2 is clear
    if (!isReady) return;
    resetFilters();
    Cursor cur = app.getContentResolver()
        .query(ProviderUris.vnotesMimeJoin, SM_VnoteLazyLoadActivity.EXTENDED_PROJECTION, CM_VnoteInbox.INBOX_SELECTION + " AND (status & 2 == 0 )", null, SM_VnoteLazyLoadActivity.getSortOrder(3));
    if (cur != null) {
      if (cur.moveToFirst()) {
        do {
          int id = cur.getInt(0);

          incrementUnreadCountForMessage(id);
        } while (cur.moveToNext());
      }
      cur.close();
    }
  }

  public static boolean isChatbotOnboardingEnabled() {
    return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_chatbot_onboarding_enable", true);
  }

  public static void cancelAlarm(PendingIntent operation) {
    if (null == operation) {
      return;
    }
    AlarmManager am = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
    am.cancel(operation);
  }

  public static String getDefaultMainLocale() {
    String systemLanguage = Locale.getDefault().getLanguage();
    // An empty lookup result means the supported-language list has not been loaded yet.
    String localeToUse = getLocalizedStringByKey(systemLanguage);

    // Currently, the supported language string is not set yet, fall back to the hard-coded comparison approach
    if (localeToUse.equals("")) {
      DebugLog.logInfo(6, "getDefaultMainLocale: The supported lang not yet available, fall back to hard coded comparison");
      if (systemLanguage.equalsIgnoreCase(app.getString(R.string.id_encoded_spanish))) {
        localeToUse = app.getString(R.string.id_language_spanish);
      } else {
        localeToUse = app.getString(R.string.id_language_english);
      }
    }

    return localeToUse;
  }

  public static void setChatbotOnboardingEnabled(boolean doNotShow) {
    SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
    settings.putBoolean("preference_chatbot_onboarding_enable", doNotShow);
    settings.commit();
  }

  private static void setRetrialSendInProgress(boolean retrialSendInProgress) {
    SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
    settings.putBoolean("preference_retrialpref_send_in_progress", retrialSendInProgress);
    settings.commit();
  }

  public static int getShowVttConfirmUnsub() {
    return PreferenceManager.getDefaultSharedPreferences(app).getInt("preference_show_vtt_confirm_unsub", 0);
  }

  public static void cancelBatchDeleteTimer() {
    synchronized (alarmLock) {
      DebugLog.logInfo(6, "ACTION_BATCH_TIMER_DELETE : Alarm canceled");
      Intent intent = new Intent();
      intent.setAction("com.lanrerex.app.vnotes.intent.action.BATCH_DELETE_VNOTE_MESSAGE");
      intent.setPackage(app.getPackageName());
      // Cancelling only works if this PendingIntent matches the one used when the alarm was
      // scheduled: same action, package and request code 0. The lock keeps the alarm and
      // batchDeleteAlarmSet changing together.
      PendingIntent mDeleteAlarmSender = PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
      cancelAlarm(mDeleteAlarmSender);
      batchDeleteAlarmSet = false;
    }
  }

  public static void resetUserResyncTime(long statusCode) {
    // The resync time is cleared only for codes other than 401, 200, 0 and -1. Setting it to 0
    // makes the last user resync look as old as possible.
    if ((statusCode != 401L) && (statusCode != 200L)
        && (statusCode != 0L) && (statusCode != -1L)) {
      SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
      settings.putLong("last_user_resync_time_ms", 0L);
      settings.commit();
    }
  }

  private void updateVttUiState(int vttUiState) {
    AttachmentFiles.SubscriberInfo2 subscriberInfo = AttachmentFiles.getSubscriberInfo();
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
    // Each case acts only when the stored pending mode matches what it expects. It then resets the
    // mode to 1, so a given pending mode is consumed once.
    switch (vttUiState) {
      case 2:
      case 7: {
        // States 2 and 7 do nothing until the plan list is non-empty.
        if (AttachmentFiles.getPlans().size() != 0) {
          boolean activated = subscriberInfo.currentPlan != null ? AttachmentFiles.isCurrentPlanPaidOrFree() : false;
          int retrialMode = settings.getInt("preference_vtt_prov_pending_mode", 1);
          if (activated && (retrialMode == 5 || retrialMode == 14)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("preference_show_vtt_prov_alert", false);
            editor.putBoolean("preference_show_auto_forward_dialog", false);
            editor.putInt("preference_vtt_prov_pending_mode", 1);
            editor.commit();
            DebugLog.logInfo(6, "activated subscription Toast disabled: UI state :" + vttUiState);
          }
        }
        break;
      }

      case 6: {
        AttachmentFiles.PlanInfo currentPlan = subscriberInfo.currentPlan;
        int showVttProvAlertMode = settings.getInt("preference_vtt_prov_pending_mode", 1);
        if (currentPlan != null && (showVttProvAlertMode == 4 || showVttProvAlertMode == 3)) {
          SharedPreferences.Editor editor = settings.edit();
          editor.putBoolean("preference_show_vtt_prov_alert", true);
          // The auto-forward dialog is flagged only when auto-forward state is 0 and the plan id
          // is not 25.
          if (currentPlan.planId != 25 && getAutoForwardState() == 0) {
            editor.putBoolean("preference_show_auto_forward_dialog", true);
          }
          editor.putInt("preference_vtt_prov_pending_mode", 1);
          editor.putInt("preference_show_vtt_confirm_unsub", 0);
          editor.putBoolean("preference_show_unsub_end_of_month", false);
          editor.commit();
          DebugLog.logInfo(6, "Activated Trial/subscription Toast enabled: UI state :" + vttUiState);
        }
        break;
      }

      case 10: {
        AttachmentFiles.PlanInfo currentPlan = subscriberInfo.currentPlan;
        boolean fromDelayedDialog = settings.getInt("preference_vtt_prov_pending_mode", 1) == 5;
        if (currentPlan != null && fromDelayedDialog) {
          SharedPreferences.Editor editor = settings.edit();
          editor.putBoolean("preference_show_unsub_end_of_month", true);
          editor.putInt("preference_vtt_prov_pending_mode", 1);
          editor.putBoolean("preference_show_vtt_prov_alert", false);
          editor.putBoolean("preference_show_auto_forward_dialog", false);
          editor.commit();
          DebugLog.logInfo(6, "Delayed Unsubscribed dialog is enabled: ");
        }
        break;
      }

      case 9: {
        AttachmentFiles.PlanInfo currentPlan = subscriberInfo.currentPlan;
        boolean fromEndOfMonthDialog = settings.getInt("preference_vtt_prov_pending_mode", 1) == 4;
        if (currentPlan != null && fromEndOfMonthDialog) {
          SharedPreferences.Editor editor = settings.edit();
          editor.putBoolean("preference_show_vtt_prov_alert", true);
          editor.putInt("preference_vtt_prov_pending_mode", 1);
          editor.putInt("preference_show_vtt_confirm_unsub", 0);
          editor.putBoolean("preference_show_unsub_end_of_month", false);
          editor.commit();
          DebugLog.logInfo(6, "Activated Trial/subscription Toast enabled: UI state :" + vttUiState);
        }

        break;
      }

      default:
        break;
    }

    // This runs for every state, including ones the switch ignores.
    showWhatIsVoicemailDialog();
  }

  // Returns the extension of the filename, case-sensitive
  public static String getFileExtension(final String filename) {
    // The result includes the dot and uses the last dot anywhere in the string. For example,
    // "a.tar.gz" gives ".gz", "noext" gives "", and a dot in a directory name with none in the
    // file name gives everything after that dot.
    if (filename == null) {
      return "";
    }

    final int index = filename.lastIndexOf(".");

    if (index == -1) {
      return "";
    } else {
      return filename.substring(index);
    }
  }

  private int getThemeMode (){
    int mode = AppCompatDelegate.MODE_NIGHT_NO;
    // Only the system night bit selects dark mode. Every other value falls back to light mode.
    if((getAppContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
      mode = AppCompatDelegate.MODE_NIGHT_YES;
    return mode;
  }

  public static VnoteCache getVnoteCache(int nDirId) {
    // Ids 0 to 7 use the fixed array and ids 100 to 104 use the map, both created on first use.
    // Ids 105 and up get a new, unstored cache on every call, so changes made to it are not kept.
    // Negative ids and 8 to 99 return null. For example, 3 gives array slot 3, 102 gives a map
    // entry, and 110 gives a throwaway cache.
    if ((nDirId >= 0 && nDirId < 8) ||
        (nDirId >= 100)) {
      if (nDirId >= 100) {
        if (nDirId >= 105) {
          DebugLog.logError(6, "getVnoteCache invalid folder id " + nDirId);
          return new VnoteCache(nDirId);
        }
        Map<Integer,VnoteCache> extGroups = cachedSenderMap;
        if (!extGroups.containsKey(nDirId)) {
          extGroups.put(nDirId, new VnoteCache(nDirId));
        }
        return extGroups.get(nDirId);
      } else {
        VnoteCache[] folderGroups = cachedSenderArray;
        if (folderGroups[nDirId] == null) {
          folderGroups[nDirId] = new VnoteCache(nDirId);
        }
        return folderGroups[nDirId];
      }
    } else {
      DebugLog.logError(6, "getVnoteCache invalid index " + nDirId);
      return null;
    }
  }

  public static void postDelayedRunnable(Runnable r, long delayedTime) {
    // The runnable always runs on the main thread, whatever thread calls this. A new Handler is
    // made each time, so no handler is kept here for removing the callback later.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(r, delayedTime);
  }

  public static void setAdOptOutStatus(boolean isOptedOut) {
    SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();
    settings.putBoolean("preference_client_upgraded_status_for_adoptoutmrcexp", isOptedOut);
    settings.commit();
    DebugLog.logDebug(28, "Upgrade: setClientUpgradeStatusForAdOptOutMRCExperience. Status = " + isOptedOut);
  }

  /**
   * Event 100 puts the vnote at the front of the cache and 111 stores it by id. Event 120 only
   * updates an entry that is already cached. Any other event id leaves the cache unchanged.
   */
  private void updateVnoteCache(VnoteInfo vnote, int nDirId, int eventId) {
    VnoteCache cache = getVnoteCache(nDirId);
    if (cache == null) {
      DebugLog.logError(6, "updateVnoteCache no cache for nDirId " + nDirId);
      return;
    }
    if (eventId == 100) {
      CachedVnoteInfo info = new CachedVnoteInfo();
      VnoteCache.fillCacheItem(getAppContext(), vnote, info);
      cache.prependVnote(vnote.getId(), info);
    } else if (eventId == 111) {
      CachedVnoteInfo info = new CachedVnoteInfo();
      VnoteCache.fillCacheItem(getAppContext(), vnote, info);
      cache.putItem(vnote.getId(), info);
    } else if (eventId == 120) {
      CachedVnoteInfo info = cache.getItemById(vnote.getId());
      if (info != null) {
        DebugLog.logInfo(6, "updateVnoteCache: getFilenameOnly " + vnote.getFileName());
        // The summary is set before the file list is checked, so it is kept even when the method
        // returns early below.
        info.setSummary(vnote.getSummary());
        String[] vnoteKeys = info.getFileNames();
        if (vnoteKeys == null) {
          DebugLog.logError(6, "updateVnoteCache: getVnoteFilenames returned null for vnoteId " + info.getVnoteId());
          return;
        }
        // The array grows by one and keeps the existing order. For example, two cached names
        // become a three-slot array with the new file name last.
        String[] mp3List = new String[vnoteKeys.length + 1];
        for (int i = 0; i < vnoteKeys.length; i++) {
          mp3List[i] = vnoteKeys[i];
        }
        // Append the new file name
        mp3List[vnoteKeys.length] = vnote.getFileName();
        info.setMessageKeys(mp3List);
      }
    }
  }
  public static boolean isDisplayAdsEnabled(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_display_ads", false);
  }

  public static String getVnoteMmsLocatorUrl() {
    if (!PermissionHelper.hasPhoneStatePermission(CM_App.getInstance())) {
      DebugLog.logError(6, "getVnoteMMSLocatorUrl cannot determine MMS url without phone permissions.");
      return "";
    }
    RemoteConfigData ads = RemoteConfigManager.getVvmAdsConfig();
    if (ads != null) {
      if (CM_App.isPartnerFlavor(CM_App.getInstance()) || CM_App.isWholesaleFlavor(CM_App.getInstance())) {
        if (TextUtils.isEmpty(ads.partnerLocatorUrl)) {
          DebugLog.logWarn(6, "getVnoteMMSLocatorUrl tmo_mm1_locator_url is empty, returning default %s", "https://locator-b.example/locator/");
          return "https://locator-b.example/locator/";
        } else {
          return ads.partnerLocatorUrl;
        }
      } else if (TextUtils.isEmpty(ads.primaryLocatorUrl)) {
        DebugLog.logWarn(6, "getVnoteMMSLocatorUrl dish_mm1_locator_url is empty, returning default %s", "https://locator-a.example/locator/");
        return "https://locator-a.example/locator/";
      } else {
        return ads.primaryLocatorUrl;
      }
    }
    DebugLog.logError(6, "getVnoteMMSLocatorUrl DishFlavorSettings not found");
    return "";
  }

  public static void scheduleVttPostGreet(String carrierGreeting, int nDelayMs) {
    ConfigManager cm = ConfigManager.getInstance();
    // The greeting and delay are saved in config and also passed in the work data. Both are
    // available when the work runs.
    cm.putString(14082, 0, carrierGreeting);
    cm.putInt(13904, 0, nDelayMs);

    // Build the necessary entries into the data bundle for this work request.
    Data workManagerData = new Data.Builder()
            .putString("Action", "com.lanrerex.app.vnotes.VTTPOSTGREET")
            .putLong("Long", nDelayMs).putString("String1", carrierGreeting).build();
    WorkScheduler.getInstance().enqueueWork(workManagerData);
  }

  public static void setBooleanPreference(String key, boolean value) {
    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(app).edit();
    edit.putBoolean(key, value);
    edit.commit();
  }

  private void updateVttLifecycleState(AttachmentFiles.SubscriberInfo2 subscriberInfo) {
    // With no plans loaded, nothing changes and updateVttUiState is not reached.
    if (AttachmentFiles.getPlans().size() == 0) return;

    int status = subscriberInfo.status;
    DebugLog.logInfo(6, "updateVttLifeCycleState VttSubscriberInfo status %d", status);

    // The default state is 7. It becomes 4 when a positive pending plan code remains, or 2 when a
    // free plan exists. Only statuses 3, 6 and 7 get past the check below.
    int newState = 7;
    if ((status != 3) &&
        (status != 6) &&
        (status != 7)) {
      return;
    }

    // The pending plan code is cleared before it is read back at the next steps, so the value read
    // is whatever the subscription holds after this reset.
    getCachedSubscription().setPendingPlanCode(0);
    boolean hasFreePlan = getCachedSubscription().hasFreePlan();
    int pendingPlanCode = getCachedSubscription().getPendingPlanCode();
    int oldState = getCachedSubscription().getVttLifecycleState();
    if (pendingPlanCode > 0) {
      newState = 4;
    } else if (hasFreePlan) {
      newState = 2;
    }
    DebugLog.logInfo(6, "updateVttLifeCycleState from %d to %d", oldState, newState);
    getCachedSubscription().setVttLifecycleState(newState);
    updateVttUiState(newState);
  }

  private void refreshDisplayAds() {
    overrideDisplayAds();
  }

  public static void check10xMigratedSubscription() {
    if (isProvisioned()) {
      if (FeatureFlags.billingFeatureUi) {
        // A missing migration status key ends the check early. An empty stored string gets through
        // and is logged as not matching.
        if (!PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).contains("preference_10x_migration_subscription_status")) {
          DebugLog.logDebug(6, "check10xMigratedSubscriptionstatus: subscriptionStatus10x not found");
          return;
        }

        // This check only writes log lines. No return path changes any stored state.
        int cachedVttLifecycleState = VnoteManager.getCachedSubscription().getVttLifecycleState();
        int cachedNumberOfVttPaidPlans = VnoteManager.getCachedSubscription().getPlanCount(true);
        if (cachedVttLifecycleState == 1 || cachedNumberOfVttPaidPlans <= 0) {
          DebugLog.logDebug(6,"check10xMigratedSubscriptionstatus: cachedVttLifecycleState %d cachedNumberOfVttPaidPlans %d", cachedVttLifecycleState, cachedNumberOfVttPaidPlans);
          return;
        }

        String subscriptionStatus10x = PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).getString("preference_10x_migration_subscription_status", "");
        DebugLog.logDebug(6, "check10xMigratedSubscriptionstatus: found subscriptionStatus10x " + subscriptionStatus10x);

        if (!"PVVM14".equals(subscriptionStatus10x) && !"PVVM3".equals(subscriptionStatus10x) &&
            !"PVVMDSHVASBD".equals(subscriptionStatus10x)) {
          DebugLog.logDebug(6, "check10xMigratedSubscriptionstatus: subscriptionStatus10x not PVVM14, PVVM3 or PVVMDSHVASBD");
        } else {
          DebugLog.logDebug(6, "check10xMigratedSubscriptionstatus: 10.x was in " + subscriptionStatus10x);
        }
      } else {
        DebugLog.logDebug(6,"check10xMigratedSubscriptionstatus: CM_BILLING_FEATURE_UI is false");
      }
    } else {
      DebugLog.logDebug(6, "check10xMigratedSubscriptionstatus: not provisioned");
    }
  }

  public static String getDontShowUpgradeVersion(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString("preference_dontshow_upgrade_version", "");
  }
}
