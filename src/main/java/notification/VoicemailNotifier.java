/*
 * Tracks voicemails the user has not yet been notified about and shows one summary notification
 * for them. handleNewVoicemail uses the notification mode and the vnote's status flags to do one
 * of four things: skip the vnote, record it silently, record and show it at once, or start a
 * 60-second timer while a transcription is awaited. When that timer fires, its task posts a
 * message to the app's message handler. notificationTimes holds the recorded vnotes, while
 * timeoutTasks and pendingIds hold the running timers. cancelTimeout clears the timer state for an
 * id, and removeNotification drops the id and refreshes or cancels the summary. Callers share one
 * instance through getInstance.
 */
package notification;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;
import com.dallenia.common.app.AppApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import app.http.ContactValidator;
import app.logging.DebugLog;
import app.notification.VoicemailNotifications;
import app.permissions.PermissionUtils;
import app.permission.WorkMessageHandler;
import app.permission.ProviderUris;
import mms.MessageEntry;
import base.BaseVnoteHelper;
import contacts.ContactLookup;

public class VoicemailNotifier {
    private static VoicemailNotifier instance = null;
    /**
     * Maps vnote id to the System.currentTimeMillis() of its addPendingNotification call. Its size
     * is the count shown in the notification, and its keys and values choose which vnote is
     * displayed.
     */
    private final Map<Integer, Long> notificationTimes = new HashMap<>();
    /**
     * Ids whose transcription timer is running: added in scheduleTimeout, removed in
     * cancelTimeout.
     */
    private final Vector<Integer> pendingIds = new Vector<>();
    /**
     * Keeps each vnote's timer task so that cancelTimeout can cancel it.
     */
    private final Map<Integer, NotificationTimeoutTask> timeoutTasks = new HashMap<>();
    /**
     * A daemon timer, so it does not keep the process alive. stopTimer sets it to null, and from
     * then on scheduleTimeout does nothing.
     */
    private Timer timer = new Timer("NotificationTimerTask", true);

    private VoicemailNotifier() {
    }

    public static void cancelAll() {
        NotificationManager nm = (NotificationManager) VnoteManager.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    public static void cancelNotification(int id) {
        Context context = VnoteManager.getAppContext();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static VoicemailNotifier getInstance() {
        if (instance == null)
            instance = new VoicemailNotifier();

        return instance;
    }


    /**
     * Measures at the given pixel size, truncates to int, then multiplies by scale and truncates
     * again. For example, 100 px measured at density 2.0 gives 200. Null text measures 0.
     */
    private int measureTextWidth(String text, int textSizePx, float scale) {
        if (text == null) {
            return 0;
        }

        Paint textPaint = new Paint();
        textPaint.setTextSize(textSizePx);
        return (int) ((int) textPaint.measureText(text) * scale);
    }

    /**
     * ORs the 0x40000 bit into the vnote's current flags, so its other bits are kept, and writes
     * the result to the provider row at the vnotes URI plus the record id.
     */
    private void updateVoicemailStatus(MessageEntry vnote, Context context) {
        if (vnote == null) {
            return;
        }

        int vnoteId = vnote.getRecordId();
        long status = vnote.getStatusFlags();
        final ContentValues cv = new ContentValues();
        ContentResolver cr = context.getContentResolver();
        status |= 0x40000L;
        cv.put("status", status);
        Uri uri = Uri.withAppendedPath(ProviderUris.vnotes, String.valueOf(vnoteId));
        cr.update(uri, cv, null, null);
    }

    /**
     * Works out the sender name, ticker text and subtext, then hands them with the avatar to
     * VoicemailNotifications. isUpdate is passed through unchanged.
     */
    private void showNotification(MessageEntry latestVnote, long createdTime, int newMessagesCount, boolean isUpdate) {
        String subText = "";

        final Context context = VnoteManager.getAppContext();
        String phoneNumFrom = VnoteHelper.getSenderDisplayName(latestVnote);
        String nameFrom = VnoteHelper.getContactDisplayName(VnoteHelper.resolveContact(phoneNumFrom, null));
        DebugLog.logInfo(59, new Date(createdTime).toLocaleString());

        // Contact addresses are reformatted before the unknown-sender check below.
        if (ContactValidator.isContactAddress(phoneNumFrom)) {
            phoneNumFrom = VnoteHelper.formatAddress(phoneNumFrom);
        }

        // A sender beginning with "unknown@" is shown as the unknown-sender string, with its
        // number blanked.
        if (phoneNumFrom != null && phoneNumFrom.startsWith("unknown@")) {
            // Don't show a little envelope for the phone number
            // if the contact is unknown.
            nameFrom = context.getString(R.string.unknown_sender);
            phoneNumFrom = "";
        } else if (nameFrom == null) {
            // name is blank or null use what ever is from field
            nameFrom = latestVnote.getSenderName();
            // Capitalises only the first letter of the fallback name, so "bob" becomes "Bob" and
            // "x" becomes "X". An empty name stays empty.
            if (nameFrom != null) {
                if (nameFrom.length() > 1) {
                    nameFrom = nameFrom.substring(0, 1).toUpperCase() + nameFrom.substring(1);
                } else if (nameFrom.length() == 1) {
                    nameFrom = nameFrom.substring(0, 1).toUpperCase();
                }
            }
        }
        String notificationText;
        // Only a single new message puts the sender's name in the ticker. Two or more use the
        // count template instead.
        if (newMessagesCount == 1) {
            notificationText = String.format(context.getString(R.string.notification_ticker_new_vnote), nameFrom);
            if (nameFrom != null && phoneNumFrom != null) {
                // The name is shortened only when it differs, ignoring case, from the number.
                if (nameFrom.compareToIgnoreCase(phoneNumFrom) != 0) {
                    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    // Integer division comes first. A 1080-wide display gives 108 * 4 = 432 px.
                    int maxWidth = (display.getWidth() / 10) * 4; // 40% of the field
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);
                    float scale = metrics.density;

                    int textSize = 14; // sp units
                    // 14 is given to Paint as a pixel size and the result is then scaled by
                    // density. At density 3, a name measuring 150 px counts as 450, which exceeds
                    // 432.
                    int textWidth = measureTextWidth(nameFrom, textSize, scale);
                    if (textWidth > maxWidth) {
                        // The ellipsis is added after truncation, so the final text can be
                        // slightly wider than maxWidth.
                        nameFrom = truncateToWidth(nameFrom, maxWidth, scale);
                        nameFrom += "...";
                    }
                    if (!TextUtils.isEmpty(phoneNumFrom)) {
                        phoneNumFrom = "(" + phoneNumFrom + ")";
                    } else {
                        phoneNumFrom = "";
                    }
                }
            }
        } else {
            notificationText = String.format(context.getString(R.string.notification_ticker_multiple_new_vnote), newMessagesCount);
        }


        // The summary appears as subtext only when VnoteHelper.canShow allows it. Otherwise the
        // subtext stays empty.
        if (VnoteHelper.canShow(context)) {
            subText = latestVnote.getSummary();
        }

        // phoneNumFrom carries the edits above, so the photo is looked up by the raw sender address.
        final ContactLookup.ContactInfo photoContact = VnoteHelper.resolveContact(VnoteHelper.getSenderDisplayName(latestVnote), new int[]{0});
        Bitmap photo = VnoteHelper.getContactAvatar(context, photoContact, false, R.drawable.user_avatar,
                VnoteHelper.MessageType.REGULARVOICEMAIL_MESSAGE_TYPE.value);
        // The notification title is the sender's MDN, not the display name worked out above.
        String title = latestVnote.getSenderMdn();
        VoicemailNotifications.showVoicemailNotification(context, newMessagesCount, title, notificationText,
                nameFrom, subText, latestVnote.getRecordId(), latestVnote.getFileType(), photo,
                createdTime, isUpdate);
    }

    /**
     * The vnote is recorded in timeoutTasks and pendingIds only when a task was actually
     * scheduled. After stopTimer, the vnote is neither timed nor recorded here.
     */
    private void scheduleTimeout(MessageEntry vnote) {
        if (timer != null) {

            DebugLog.logDebug(59, "Starting %dms Notification timer for vnote ID %d", 60000, vnote.getRecordId());
            // do not trigger notification for this vnote till we know the ido is recieved from transcription server.
            NotificationTimeoutTask notificationTimeoutTask = new NotificationTimeoutTask(vnote.getRecordId());
            timeoutTasks.put(vnote.getRecordId(), notificationTimeoutTask);
            timer.schedule(notificationTimeoutTask, 60000L);
            pendingIds.add(vnote.getRecordId());
        }
    }

    /**
     * Removes one character from the end on each pass until the measured width drops below
     * maxWidth. For example, a 10-character name that is too wide by two characters' width shrinks
     * to 8.
     */
    private String truncateToWidth(String orig, int maxWidth, float scale) {
        int curLen = orig.length();
        int textSize = 14; //sp units
        while (measureTextWidth(orig, textSize, scale) >= maxWidth
                && curLen > -1) {
            curLen--;
            orig = orig.substring(0, curLen);
        }
        return orig;
    }

    /*
     * In case we disable showing the old voicemail notification; we replace it
     * with the most recent one received
     */
    private void updateVoicemailNotification() {
        final Context context = VnoteManager.getAppContext();
        // Without a VnoteManager instance, it logs an error and leaves the notification as it is.
        if (VnoteManager.getInstance() == null) {
            DebugLog.logError(59, "updateVoicemailNotification CM_VnoteApp is null");
            return;
        }
        VnoteManager.getInstance().onNoop();
        int voicemailNotificationMode = VnoteManager.getVttNotificationMode(context);
        // Mode 0 leaves the notification untouched.
        if (voicemailNotificationMode == 0) {
            return;
        }

        int newMessages = notificationTimes.size();
        // When no vnotes remain, the summary notification with id -1 is cancelled.
        if (newMessages == 0) {
            cancelNotification(-1);
            return;
        }
        // Sorts the times to find the newest, then scans for the first id with that time. For
        // example, {5: 1000, 9: 2000} picks id 9 with time 2000.
        final List<Long> vals = new ArrayList<>(notificationTimes.values());
        Collections.sort(vals);
        long latest = vals.get(vals.size() - 1);
        int notificationId = -1;
        Iterator<Map.Entry<Integer, Long>> iter = notificationTimes.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, Long> entry = iter.next();
            // The Long value unboxes here, so this compares by value.
            if (entry.getValue() == latest) {
                notificationId = entry.getKey();
                break;
            }
        }

        if (notificationId == -1) {
            return;
        }
        MessageEntry latestVnote = VnoteHelper.getVnoteRecord(context, notificationId);
        // If the record can no longer be loaded, the previous notification is left in place.
        if (latestVnote == null)
            return;
        // isUpdate is true here, unlike in showLatestNotification.
        showNotification(latestVnote, latest, newMessages, true);
    }

    /*
     * Handles a new voicemail incoming event
     */
    public void handleNewVoicemail(MessageEntry vnote) {
        // Messages from one fixed feedback sender address are dropped entirely: nothing is
        // recorded and nothing is shown.
        if (vnote.getSenderEmail().equals("voicemail-feedback@vendor.example")) {
            DebugLog.logInfo(59, "Skipping Getting Started / Primeros pasos message");
            return;
        }

        final String welcomeSenderName = WorkMessageHandler.getInstance().getWelcomeSenderName();
        // The welcome message is recorded and shown at once, whatever the notification mode is.
        if (welcomeSenderName.equals(vnote.getSenderName())) {
            DebugLog.logInfo(59, "Skipping Welcome to Voicemail message");
            addPendingNotification(vnote);
            showLatestNotification();
            return;
        }
        int notificationMode = VnoteManager.getVttNotificationMode(VnoteManager.getAppContext());

        final long vnoteStatus = vnote.getStatusFlags();
        // Either of these two bits, or the 0x1000 bit below, forces mode 1 (silent), overriding
        // the user's setting.
        boolean isIdoScreeningFlag = (vnoteStatus & 0x200000L) == 0x200000L;
        boolean isIdoSilent = (vnoteStatus & 0x100000L) == 0x100000L;
        if (isIdoScreeningFlag || isIdoSilent)
            notificationMode = 1;

        if ((0x1000L & vnote.getStatusFlags()) > 0) {
            DebugLog.logInfo(59, "ONGOING: Flagging as Silent");
            notificationMode = 1;
        }

        // Mode 1 only records the vnote and mode 2 may notify. Any other value, including 0, does
        // nothing.
        switch (notificationMode) {
            case 1:
                // Silent: only record the vnote as pending.
                addPendingNotification(vnote);
                break;

            case 2:
                boolean regular_ido = false;
                if ((vnote.getStatusFlags() & 0x200L) > 0) {
                    regular_ido = true;
                }

                boolean wasNotificatedAlready = VnoteManager.hasFlag(vnote);
                boolean idoEnabled = VnoteManager.getInstance().isFlaggedVnote(vnote.getRecordId(), regular_ido);

                // File type 2 alone sets isIdoSilentFlag.
                boolean isIdoSilentFlag = (vnote.getFileType() == 2) ? true : false;

                // Vnotes that VnoteManager.hasFlag already reports get nothing further in mode 2.
                if (!wasNotificatedAlready) {
                    if (regular_ido) {
                        if (isIdoSilentFlag) {
                            // Any running timer for this vnote is stopped first, so it will not
                            // fire after the vnote has been shown.
                            cancelTimeout(vnote.getRecordId());
                            addPendingNotification(vnote);
                            showLatestNotification();
                            return;
                        }

                        // A voice vnote whose record isFlaggedVnote accepts is not shown now.
                        // Instead it waits on the 60-second timer, and returns without being
                        // recorded in notificationTimes.
                        if (BaseVnoteHelper.isVoice((int) vnote.getFileType())) {
                            if (idoEnabled) {
                                scheduleTimeout(vnote);
                                return;
                            }
                        }
                    }
                    // Every other unflagged case is recorded and shown immediately.
                    addPendingNotification(vnote);
                    showLatestNotification();
                }
                break;

            default:
                break;
        }
    }

    /*
     * Adds a new vnote to the list of vnotes which user has not been notified
     * about yet
     */
    public void addPendingNotification(MessageEntry vnote) {
        // On Android 13 and later without POST_NOTIFICATIONS, nothing is recorded or marked. The
        // builder call only makes sure the voicemail channel exists, and its result is discarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !PermissionUtils.hasPermission(AppApplication.getAppContext(), Manifest.permission.POST_NOTIFICATIONS)) {
            NotificationChannels.getNotificationBuilder(AppApplication.getAppContext(), "VVM_Sound_based_notif_channel");
            DebugLog.logDebug(59,
                    "POST_NOTIFICATIONS not granted, not adding to notification list " +
                            "ID %d", vnote.getRecordId());
            return;
        }
        // Adding the same id again overwrites its time.
        notificationTimes.put(vnote.getRecordId(), System.currentTimeMillis());
        updateVoicemailStatus(vnote, VnoteManager.getAppContext());
    }

    /*
     * Stops the ongoing timer for transcription of vnote with vnoteId
     */
    public void cancelTimeout(int vnoteId) {
        DebugLog.logDebug(59, "Canceling Notification timer for vnote ID %d", vnoteId);
        NotificationTimeoutTask task = timeoutTasks.get(vnoteId);
        // Looks up the index first because calling remove with an int would remove by position,
        // not by value. Ids with no timer pass through harmlessly.
        if (pendingIds.contains(vnoteId)) {
            int index = pendingIds.indexOf(vnoteId);
            pendingIds.remove(index);
        }
        if (task != null) {
            task.cancel();
            timeoutTasks.remove(vnoteId);
            DebugLog.logDebug(59, "Removed Notification timer for vnote ID %d", vnoteId);
        }
    }

    /*
     * Removes all stored vnotes and stops all handled timers
     */
    public void clearAll() {
        // Copies the keys first because removeNotification changes notificationTimes inside the
        // loop, which would make iterating the live key set throw ConcurrentModificationException.
        final ArrayList<Integer> vnoteIds = new ArrayList<>(notificationTimes.keySet());
        Iterator<Integer> it = vnoteIds.iterator();

        while (it.hasNext()) {
            int vnoteId = it.next();
            cancelTimeout(vnoteId);
            removeNotification(vnoteId);
        }
    }

    /*
     * Returns the ids of vnotes whose notification timer is still running
     */
    public Vector<Integer> getPendingIds() {
        // Returns the live Vector, not a copy, so changes made by callers affect this tracker.
        return pendingIds;
    }

    /** The live map of vnote id to the time it was added, in ms. */
    public Map<Integer, Long> getNotifyTimes() {
        return notificationTimes;
    }

    /*
     * Removes a vnote from the maps and updates notification if needed
     */
    public void removeNotification(int vnoteId) {
        Long time = notificationTimes.get(vnoteId);
        if (time != null)
            cancelNotification((int) time.longValue());
        // Stops any timer and drops the entry, then refreshes the notification. The refresh shows
        // the remaining count and newest vnote, or cancels the summary when none remain.
        cancelTimeout(vnoteId);
        notificationTimes.remove(vnoteId);

        updateVoicemailNotification();
    }

    /*
     * Show the latest notification in the voicemail batch
     */
    public void showLatestNotification() {
        final Context context = VnoteManager.getAppContext();
        VnoteManager.getInstance().onNoop();
        int voicemailNotificationMode = VnoteManager.getVttNotificationMode(context);
        if (voicemailNotificationMode == 0) {
            return;
        }

        int newMessages = notificationTimes.size();
        if (newMessages == 0) {
            return;
        }

        // Picks the largest vnote id rather than the newest time, so ids {3, 7} show 7.
        // updateVoicemailNotification, by contrast, picks by time.
        final List<Integer> vals = new ArrayList<>(notificationTimes.keySet());
        Collections.sort(vals);
        Integer notificationId = vals.get(vals.size() - 1);  // most recent

        MessageEntry latestVnote = VnoteHelper.getVnoteRecord(context, notificationId);
        if (latestVnote == null) {
            return;
        }

        Long createdTime = notificationTimes.get(notificationId);
        DebugLog.logDebug(59, "showVoicemailNotification notificationId: %d", createdTime);
        // isUpdate is false for a freshly added vnote.
        if (createdTime != null)
            showNotification(latestVnote, createdTime, newMessages, false);
    }

    /*
     * Stops the timers for this object
     */
    public void stopTimer() {
        DebugLog.logDebug(59, "Stopping Notification timer");
        if (timer != null) {
            // A cancelled java.util.Timer cannot schedule again, which is why the field is nulled
            // and scheduleTimeout checks it.
            timer.cancel();
            timer = null;
        }
    }


    /**
     * Runs on the timer's thread 60 seconds after it is scheduled. It changes none of this class's
     * maps, and only posts message 135 to the app handler with the vnote id in arg1.
     */
    static class NotificationTimeoutTask extends TimerTask {
        private final int vnoteId;

        NotificationTimeoutTask(int vnoteId) {
            this.vnoteId = vnoteId;
        }

        @Override
        public void run() {
            DebugLog.logDebug(59,
                    "Time's up! Waited for the transcription for too long, just notify the " +
                            "user that a new message has arrived ");
            Message msg = CM_App.messageHandler.obtainMessage();
            msg.what = 135;
            msg.arg1 = vnoteId;
            msg.arg2 = 0;
            msg.obj = null;
            CM_App.messageHandler.sendMessage(msg);
        }
    }


}
