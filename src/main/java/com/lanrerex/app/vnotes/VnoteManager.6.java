package com.lanrerex.app.vnotes;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import base.ManagerBase;
import com.lanrerex.app.activities.SM_CustomNewFolderActivity;
import com.lanrerex.integration.app.CM_App;
import com.dallenia.common.utils.BackupSettings;
import app.config4.ConfigManager;
import contract.VnoteContract;
import mms.ServiceEventListener;
import data.VnoteInfo;
import device.DeviceStatus;
import dialog.AppAlertDialog;
import installer.InstallerService;
import app.log2.VvmLog;
import app.logging.DebugLog;
import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import app.recipients.AddressCallback;
import app.recipients.DialogDismissListener;
import app.recipients.RecentRecipients;
import app.recipients.StyleableIds;
import upgrade.InstallerConnection;
import app.net.StatusListener;
import app.net.UpgradeManager;

public class VnoteManager extends ManagerBase implements ServiceEventListener, VnoteContract, BaseColumns, StatusListener,
        UpgradeManager.CompletionCallback, UpgradeManager.ResultCallback, InstallerService.Listener {

    private static Handler batchHandler;

    public static boolean testMode = false;

    private static CM_App app;

    private static int lastErrorCode;

    private static long lastContactsChangeTime;

    private static final Map<String, SoftReference<Bitmap>> bitmapCache;

    private static String cachedPrefA;

    private RecentRecipients recentList;

    private Vector<StatusListener> contentListeners;

    private Vector<UpgradeManager.CompletionCallback> countListeners;

    private Vector<UpgradeManager.ResultCallback> errorListeners;

    private boolean completionPending;

    private InstallerConnection installerConnection;

    private boolean dirty;

    private boolean contactsEnabled;

    private int expectedLines;

    private String fromName;

    private Vector<DialogDismissListener> folders;

    private AddressCallback addressCallback;

    private boolean hasNetworkError = false;

    private boolean pendingFlag = false;

    private ContactsObserver contactsObserver = null;

    private Activity currentActivity = null;

    private boolean backupScheduled = false;

    private boolean ready = false;

    private boolean adsChecked = false;

    private boolean adsShown = false;

    MoveManager dispatcher = new MoveManager();

    private Bundle savedBundle = null;

    private int lastTimeState;

    private boolean initialScanDone;

    private String sendFailAddress;

    private boolean firstRun;

    private Handler statusHandler;

    private Handler completionHandler;

    private Handler resultHandler;

    private int lastResultCode;

    public void setFolderSelection(int id) {
        expectedLines = id;
        // The id is stored even when no case matches; ids 4 and 8 to 99 leave the pending
        // selection unchanged.
        switch (id) {
            case 1:
                setPendingMessage(CM_VnoteOutbox.OUTBOX_SELECTION);
                break;
            case 2:
                setPendingMessage(CM_VnoteSent.SELECTION);
                break;
            case 3:
                setPendingMessage(CM_VnoteInbox.INBOX_SELECTION);
                break;
            case 5:
                setPendingMessage(CM_VnoteSaved.SAVED_SELECTION);
                break;
            case 6:
                setPendingMessage("dir_id=6 AND _id=record_id AND file_type!=1 AND file_type!=2 AND file_type!=23 AND file_type!=28 AND is_deleted!=2");
                break;
            case 7:
                setPendingMessage("dir_id=7 AND _id=record_id AND file_type!=1 AND file_type!=2 AND file_type!=23 AND file_type!=28 AND is_deleted!=2");
                break;
            default:
                // Custom folders start at id 100.
                if (id >= 100)
                    setPendingMessage(SM_CustomNewFolderActivity.getSelection(id));
                break;
        }
    }

    public String getErrorMessage(int code) {
        // Code 30 skips every branch below and gets the outage message, as do 2, 3, 4 and 8.
        if (code != 30) {
            if (code == 42) {
                return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_connect_timeout),
                        Integer.valueOf(code));
            }
            if (code == 136) {
                return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_unsupported_message),
                        Integer.valueOf(code));
            }
            if (code == 229) {
                return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_msg_not_accepted),
                        Integer.valueOf(code));
            }
            if (code == 401) {
                return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_auth_failed),
                        Integer.valueOf(code));
            }
            if (code == 503) {
                return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_service_unavailable),
                        Integer.valueOf(code));
            }
            // Codes matched by none of the branches, including 0, return null, so callers must
            // handle a missing message.
            switch (code) {
                case 2:
                case 3:
                case 4:
                case 8:
                    // Reported as an outage, like code 30.
                    break;
                case 5:
                    return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_data_roam),
                            Integer.valueOf(code), getCapitalizedName());
                case 6:
                    return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_mip_not_provisioned),
                            Integer.valueOf(code));
                case 7:
                    return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_vision_locked),
                            Integer.valueOf(code));
                default:
                    switch (code) {
                        case 224:
                            return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_fatal_server_error),
                                    Integer.valueOf(code));
                        case 225:
                            return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_service_denied),
                                    Integer.valueOf(code));
                        case 226:
                            return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_msg_corrupt),
                                    Integer.valueOf(code));
                        case 227:
                            return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_invalid_recipient),
                                    Integer.valueOf(code));
                        default:
                            switch (code) {
                                case 1000:
                                case 1001:
                                case 1002:
                                case 1003:
                                    return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_may_not_be_delivered),
                                            Integer.valueOf(code));
                                default:
                                    return null;
                            }
                    }
            }
        }
        return String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vnote_error_mip_outage),
                Integer.valueOf(code));
    }

    public String getEntryName(int id) {
        Vector<VnoteDirectory.Entry> entries = VnoteDirectory.getEntries();
        for (int index = 0; index < entries.size(); index++) {
            VnoteDirectory.Entry entry = entries.get(index);
            if (entry.id == id) {
                // Trimming comes first, so "Inbox. " becomes "Inbox"; only one trailing period is
                // removed.
                String name = (isAlternateLanguage() ? entry.altName : entry.name).trim();
                // Drop a trailing period.
                return name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
            }
        }
        // An unknown id yields an empty string, not null.
        return "";
    }

    public synchronized void scheduleBackup() {
        // Both backup must be enabled and a Google account set; an empty account name skips
        // scheduling.
        if (BackupSettings.isBackupEnabled() && !BackupSettings.getGoogleAccount().isEmpty()) {
            VvmLog.debug("scheduleBackup: scheduling inexact backup alarm in %dms", 30000L);
            AlarmManager alarmManager = (AlarmManager) getAppContext().getSystemService("alarm");
            Intent intent = createBackupIntent();
            intent.setPackage(app.getPackageName());
            // FLAG_UPDATE_CURRENT | FLAG_MUTABLE
            PendingIntent broadcast = PendingIntent.getBroadcast(getAppContext(), 100, intent, 167772160);
            // Type 0 is RTC_WAKEUP: wall-clock time, 30 s from now, allowed to fire in idle mode
            // but not at an exact moment.
            alarmManager.setAndAllowWhileIdle(0, System.currentTimeMillis() + 30000L, broadcast);
            backupScheduled = true;
        } else {
            VvmLog.debug("scheduleBackup: not scheduling backup, enabled %b google account '%s'",
                    BackupSettings.isBackupEnabled(), BackupSettings.getGoogleAccount());
        }
    }

    public void setAdsChecked(boolean checked) {
        adsChecked = checked;
    }

    public Spanned getVttErrorMessage(int type, String errorCode) {
        boolean empty = TextUtils.isEmpty(errorCode);
        // Type 1 and type 2 give plain text with or without the code; only other types with a code
        // go through formatErrorHtml.
        if (type != 1) {
            if (type != 2) {
                if (!empty) {
                    return formatErrorHtml(errorCode);
                }
                // Without a code, the generic message is formatted with the type number instead.
                return new SpannableString(String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vtt_error_generic_type_dop_errorcode_generic_format),
                        Integer.valueOf(type)));
            }
            if (!empty) {
                return new SpannableString(String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vtt_error_payment_type_errorcode),
                        errorCode));
            }
            return new SpannableString(app.getString(com.albebex.vvm.R.string.dialog_message_vtt_error_payment_type));
        }
        if (!empty) {
            return new SpannableString(String.format(app.getString(com.albebex.vvm.R.string.dialog_message_vtt_error_account_type_errorcode),
                    errorCode));
        }
        return new SpannableString(app.getString(com.albebex.vvm.R.string.dialog_message_vtt_error_account_type));
    }

    public int getLastTimeState() {
        return lastTimeState;
    }

    public void setShowVttSubError(boolean show) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        editor.putBoolean("preference_show_vtt_sub_error", show);
        // commit() writes synchronously, so the value is on disk when this returns.
        editor.commit();
    }

    public void setVttProvisionPendingToPreference(int state) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        editor.putInt("preference_vtt_prov_pending_mode", state);
        editor.commit();
        DebugLog.logInfo(6, "setVttProvisionPendingToPreference: state :" + state);
    }

    @Override
    public void onResult(int result) {
        // With no resultHandler the result is dropped, even if listeners are registered.
        if (resultHandler != null) {
            // Deliver on the main thread.
            if (CM_App.mainThreadId != 0L && Thread.currentThread().getId() != CM_App.mainThreadId) {
                Message message = resultHandler.obtainMessage();
                message.arg1 = result;
                resultHandler.sendMessage(message);
                return;
            }
            Vector<UpgradeManager.ResultCallback> listeners = errorListeners;
            if (listeners != null) {
                int size = listeners.size();
                for (int index = 0; index < size; index++) {
                    if (errorListeners.get(index) != null) {
                        errorListeners.get(index).onResult(result);
                    }
                }
            }
        }
    }

    public RecentRecipients getRecentList() {
        if (recentList == null) {
            recentList = new RecentRecipients(app);
            DebugLog.logInfo(6, "Recent list created");
        }
        return recentList;
    }

    public boolean supportsSystemDarkTheme() {
        // True from API 29 on.
        return Build.VERSION.SDK_INT > 28;
    }

    @Deprecated
    public int resolveThemeAttr(Context ctx, int attr, int def) {
        TypedArray ta = ctx.obtainStyledAttributes(StyleableIds.theme);
        try {
            int id = ta.getResourceId(attr, 0);
            // A resource id of 0 means the attribute is not set in the theme, so the default is
            // returned.
            return id != 0 ? id : def;
        }
        finally {
            // The TypedArray is recycled even when reading throws.
            ta.recycle();
        }
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public void onInstallerNotReady() {
        DebugLog.logDebug(6, "Upgrade: PPS ->  : Installer not ready");
    }

    public String getApplicationVersion() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("preference_application_version", null);
    }

    public String getFromName() {
        return fromName;
    }

    public boolean hasPendingMoves() {
        return dispatcher.hasPendingMoves();
    }

    @Override
    public void onUninstallFinished(String packageName, int result, String message) {
        DebugLog.logDebug(6, "Upgrade: PPS ->  : onUninstallFinished(" + packageName + "): result=" + result);
    }

    public int getFolderSelection() {
        return expectedLines;
    }

    public void postSilentNotification(int iconId, int threadId, CharSequence title, CharSequence text) {
        postNotification("VVM_Silent_notif_channel", iconId, threadId, title, text, 0L, -1);
    }

    @Override
    public void onDownloadFinished(int result) {
        DebugLog.logDebug(6, "Upgrade: PPS ->  : onDownloadFinished(): result=" + result);
        DebugLog.logInfo(23, "Upgrade: PPS ->  Set the throttle time for JSON/APK Download");
        // The throttle time is recorded whatever the download result was.
        UpgradeManager.setLastDownloadTime(Calendar.getInstance().getTimeInMillis());
    }

    public String getSendFailAddress() {
        return sendFailAddress;
    }

    public void postSilentNotificationAt(int iconId, int threadId, CharSequence title, CharSequence text, long when) {
        postNotification("VVM_Silent_notif_channel", iconId, threadId, title, text, when, -1);
    }

    @Override
    public void onInstallerReady() {
        DebugLog.logDebug(6, "Upgrade: PPS ->  : Installer is ready");
        UpgradeManager.getInstance().onInstallerReady();
    }

    public void onPinSightIdReceived() {
        DebugLog.logDebug(6, "PinSightID: Got Valid ID");
        boolean inactive = DeviceStatus.isInactive(getAppContext());
        int upgradeFlag = 1;
        // An inactive device returns before the inactive flag is cleared and sends nothing.
        if (inactive) {
            DebugLog.logDebug(6, "SMF: Device is not an active device.  PinSightID is not sent to the Service.");
            setInactiveDevice(true);
            return;
        }
        setInactiveDevice(false);
        if (isProvisioned()) {
            int errorCode = lastErrorCode;
            // The status is sent only for a provisioned device whose last error code is 7, 6 or 3.
            if (errorCode == 7 || errorCode == 6 || errorCode == 3) {
                DebugLog.logDebug(6, "PinSightID: Sending ID to Service");
                int upgraded = ConfigManager.getInstance().getInt(14340, 0, 0) != 1 ? 0 : upgradeFlag;
                int previousValue = ConfigManager.getInstance().getInt(14339, 0, 0);
                // "upgrade" is sent only when config 14340 is 1 and config 14339 is 0; every other
                // combination sends "inactive".
                if (upgraded != 0 && previousValue == 0) {
                    DebugLog.logDebug(6, "SMF: Will issue pmstatus call using Upgrade as Event name");
                    sendPrivacyOptInStatus("upgrade", "voicemail://inbox");
                    return;
                }
                DebugLog.logDebug(6, "SMF: Will issue pmstatus call using Inactive as Event name");
                sendPrivacyOptInStatus("inactive", "voicemail://inbox");
            }
        }
    }

    public void postNotificationOnChannel(String channelId, int iconId, int threadId, CharSequence title, CharSequence text, long when) {
        postNotification(channelId, iconId, threadId, title, text, when, -1);
    }

    @Override
    public void onInstallFinished(String packageName, int result, String message) {
        if (result == 1) {
            DebugLog.logDebug(6, "Upgrade: PPS ->  : Install success");
            return;
        }
        DebugLog.logDebug(6, "Upgrade: PPS ->  : Install Failed");
    }

    @Override
    public void onDownloadStarted() {
        DebugLog.logDebug(6, "Upgrade: PPS ->  : onDownloadStarted()");
    }

    public boolean isAutoUpdateAllowed() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_allow_auto_update", true);
    }

    public int startAutoUpgrade(Activity activity) {
        if (UpgradeManager.isInstallerSupported()) {
            if (PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("preference_allow_auto_update", true)) {
                if (UpgradeManager.getInstance().isInstallerAvailable()) {
                    try {
                        DebugLog.logDebug(6, "Upgrade: PPS -> : Binding now to Partner Package Service");
                        (installerConnection = InstallerConnection.create(getAppContext())).setListener(this);
                        installerConnection.bind();
                        // 7 means binding started; the outcome arrives later through
                        // onInstallerReady or onInstallerNotReady.
                        return 7;
                    } catch (Exception e) {
                        DebugLog.logError(6,
                                "Upgrade: PPS -> : Partner Package Service instantiation failed.  This is a critical/fatal error");
                        // Any failure while creating or binding returns 2 and leaves no further
                        // callback.
                        return 2;
                    }
                }
                // 6 is returned when auto update is allowed but no installer is available;
                // startUpgrade is not tried.
                return 6;
            }
            // With auto update off or no installer support, the plain upgrade path is used and its
            // code returned.
            return startUpgrade(activity);
        }
        return startUpgrade(activity);
    }

    @Override
    public void onDownloadProgress(int progress) {}

    public int startUpgrade(Activity activity) {
        return UpgradeManager.getInstance().startUpgrade(this, activity);
    }

    @Override
    public void onInstallStarted(String packageName) {
        DebugLog.logDebug(6, "Upgrade: PPS ->  : Install started...");
        UpgradeManager.getInstance().onInstallStarted();
        dismissUpgradePrompt();
    }

    public int getPendingDialogId(boolean all) {
        int count = getVnoteDirectory().getCount(all);
        // More than one gives 201, exactly one 208, none -1.
        if (count > 1) {
            return 201;
        }
        if (count == 1) {
            return 208;
        }
        return -1;
    }

    public void moveVnotes(HashMap<Integer, Integer> vnotes, int dstFolderId) {
        DebugLog.logDebug(58, "Starting move of " + vnotes.size() + " vnotes to " + dstFolderId);
        dispatcher.startBatchMove(vnotes, dstFolderId);
    }

    @Override
    public void onUninstallStarted(String packageName) {
        DebugLog.logDebug(6, "Upgrade: PPS ->  : onUninstallStarted(): package=" + packageName);
    }

    public int getLastResultCode() {
        return lastResultCode;
    }

    /**
     * Ask before switching to another theme; mode 0 follows the device theme.
     */
    public void selectTheme(int mode, Activity activity) {
        // Mode 0 is compared by the device theme it resolves to, so choosing "follow device" while
        // already showing that theme skips the dialog and only stores the preference.
        if (getThemeMode() != (mode == 0 ? getDeviceThemeMode() : mode)) {
            new AppAlertDialog.Builder(activity).setTitle(com.albebex.vvm.R.string.theme_apply).setMessage(com.albebex.vvm.R.string.theme_message)
                    .setPositiveButton(com.albebex.vvm.R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VnoteManager manager = VnoteManager.this;
                    int selected = mode;
                    manager.applyTheme(selected == 0 ? manager.getDeviceThemeMode() : selected, activity);
                    PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).edit()
                            .putBoolean("preference_use_device_theme", mode == 0).commit();
                }
            }).setNegativeButton(com.albebex.vvm.R.string.dialog_button_cancel, null).create().show();
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().putBoolean("preference_use_device_theme", mode == 0)
                .commit();
    }

    @Override
    public void onUpgradeStatus(UpgradeManager.UpgradeInfo info, int status) {
        Handler handler = statusHandler;
        if (handler != null) {
            int index = 0;
            // Dropping a queued status first leaves at most one pending status message, so a stale
            // status cannot follow a newer one.
            if (handler.hasMessages(0)) {
                statusHandler.removeMessages(0);
            }
            // Deliver on the main thread.
            if (CM_App.mainThreadId != 0L && Thread.currentThread().getId() != CM_App.mainThreadId) {
                Message message = statusHandler.obtainMessage();
                message.what = 0;
                message.obj = info;
                message.arg1 = status;
                statusHandler.sendMessage(message);
                return;
            }
            // Only a successful status with an available upgrade can prompt or auto-upgrade; any
            // other status is still stored and forwarded below.
            if (status == 0 && info.available) {
                // Unless the user asked to be reminded later, the optional-prompt time is reset to
                // 0, so the next check may prompt again.
                if (!info.remindLater) {
                    DebugLog.logError(6, "Upgrade: Reset Last Upgrade Prompt Shown time");
                    setOptionalUpgradePromptLastShown(0L);
                }
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());
                boolean mandatory;
                // Type 0 is the only mandatory upgrade.
                if (info.type == 0) {
                    mandatory = true;
                } else {
                    mandatory = false;
                }
                // With auto update off, a mandatory upgrade gets a dialog and an optional one only
                // a notification.
                if (!defaultSharedPreferences.getBoolean("preference_allow_auto_update", true)) {
                    if (mandatory) {
                        showUpgradeDialogIfNeeded(mandatory, info.versions);
                    } else {
                        showUpgradeNotification(mandatory, app);
                    }
                } else if (defaultSharedPreferences.getBoolean("preference_automatic_update_failed", false)) {
                    DebugLog.logInfo(6, "Voicemail failed to upgrade automatically");
                    showUpgradeDialogIfNeeded(mandatory, info.versions);
                } else if (!isInForeground()) {
                    startAutoUpgrade(null);
                    DebugLog.logInfo(6, "Voicemail is not in foreground, executing auto upgrade process");
                }
            }
            // Stored before the listeners run, so they see this info through UpgradeManager.
            UpgradeManager.getInstance().setUpgradeInfo(info);
            Vector<StatusListener> listeners = contentListeners;
            if (listeners != null) {
                int size = listeners.size();
                for (; index < size; index++) {
                    if (contentListeners.get(index) != null) {
                        contentListeners.get(index).onUpgradeStatus(info, status);
                    }
                }
            }
        }
    }

    @Override
    public void onComplete(int result) {
        if (completionHandler != null) {
            // Deliver on the main thread.
            if (CM_App.mainThreadId != 0L && Thread.currentThread().getId() != CM_App.mainThreadId) {
                Message message = completionHandler.obtainMessage();
                message.arg1 = result;
                completionHandler.sendMessage(message);
                return;
            }
            Vector<UpgradeManager.CompletionCallback> listeners = countListeners;
            if (listeners != null) {
                int size = listeners.size();
                // Nobody is listening yet: remember the completion.
                if (size == 0 && result == 0) {
                    completionPending = true;
                    return;
                }
                int index = 0;
                // Any delivery to listeners clears the remembered completion, whatever the result.
                completionPending = false;
                for (; index < size; index++) {
                    if (countListeners.get(index) != null) {
                        countListeners.get(index).onComplete(result);
                    }
                }
            }
        }
    }

    public boolean isFlaggedVnote(int id, boolean check) {
        VnoteRecord record = getVnoteList(3).find(id);
        if (record != null) {
            // With check false this always returns false; only bit 0x8000 of the flags is tested.
            if (check && (record.getFlags() & 0x8000L) > 0L) {
                return true;
            }
        } else {
            VnoteInfo info = VnoteProvider.query(getAppContext(), id);
            if (info != null && check && (info.getFlags() & 0x8000L) > 0L) {
                return true;
            }
        }
        return false;
    }

    public boolean applyDeviceTheme(int uiMode, int currentMode, Activity activity) {
        // The preference defaults to on only where supportsSystemDarkTheme is true.
        if (PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("preference_use_device_theme", supportsSystemDarkTheme())) {
            // Night mode bits of the configuration: 16 = not night, 32 = night.
            int nightMode = uiMode & 0x30;
            // An undefined night mode (0) changes nothing and returns false.
            if (nightMode != 16) {
                if (nightMode == 32 && currentMode != 2) {
                    applyTheme(2, activity);
                    return true;
                }
            } else if (currentMode != 1) {
                applyTheme(1, activity);
                return true;
            }
        }
        // True only when applyTheme was called, i.e. the current theme did not match the device.
        return false;
    }

    public void clearAddressCallback() {
        addressCallback = null;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public String getAltBillingOpenUrl() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("preference_vtt_alt_billing_open_url", "");
    }

    /**
     * Walks the first cursor delivered, from the last row back, and collects the vnotes without flag 2.
     */
    public void processInitialCursor(Cursor cursor) {
        // Only the first non-null cursor is scanned; the flag is set before scanning, so a cursor
        // without rows or without "_id" is never rescanned.
        if (cursor != null && !initialScanDone) {
            int count = cursor.getCount();
            initialScanDone = true;
            if (count > 0) {
                // Without an "_id" column nothing is reset and the notification is left as it is.
                if (cursor.moveToLast() && cursor.getColumnIndex("_id") != -1) {
                    resetUnheardCount();
                    int unheard = 0;
                    do {
                        VnoteInfo info = VnoteProvider.fromCursor(cursor);
                        if (info != null) {
                            long timestamp = info.getTimestamps()[0];
                            // The cast to int keeps the low bits, so bit 2 is tested unchanged.
                            if (((int) info.getFlags() & 2L) == 0L) {
                                unheard++;
                                addUnheardVnote(info.getId());
                            }
                        }
                    } while (cursor.moveToPrevious());
                    // When unread entries were found the notification is left for addUnheardVnote
                    // to handle.
                    if (unheard <= 0) {
                        clearUnheardNotification();
                        return;
                    }
                }
            } else {
                // An empty first cursor clears the notification without resetting the count.
                clearUnheardNotification();
            }
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void removeDialogDismissListener(DialogDismissListener listener) {
        if (listener != null) {
            Vector<DialogDismissListener> listeners = folders;
            if (listeners != null) {
                int size = listeners.size();
                for (int index = 0; index < size; index++) {
                    // Listeners are matched by identity, and only the first match is removed.
                    if (folders.get(index) == listener) {
                        folders.remove(index);
                        return;
                    }
                }
            }
        }
    }
}
