/*
 * Keeps the status bar in step with the inbox: one notification per unread inbox voicemail, a
 * grouped summary carrying a count, and separate alert notifications for a full mailbox, a needed
 * PIN and an in-app upgrade. Two static maps keyed by voicemail id hold the state: the inbox
 * voicemails, and per-voicemail NotificationObject flags (canceled, old). The event handlers write
 * the flags back through PreferenceStore. Lifecycle hooks, provider events and two content
 * observers on the inbox URIs all lead to a load of that state, then a pass that posts, keeps or
 * cancels each notification, then a redraw or removal of the summary. Posting goes through a
 * static singleton, whose construction creates the channels and registers the observers.
 */
package app.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import app.log2.VvmLog;
import app.resources.PluralIds;
import app.resources.StringIds;
import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.ContactUtils;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.ThreadUtils;
import com.dallenia.common.utils.ViewUtils;
import com.dallenia.common.utils.VoicemailHelper;
import com.dallenia.common.voicemail.data.NotificationObject;
import com.dallenia.common.voicemail.data.QuotaRootInfo;
import com.dallenia.common.voicemail.data.SMVoicemailProvider;
import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailAttachment;
import com.dallenia.common.voicemail.data.VoicemailUris;
import com.dallenia.vvm_ui.R;
import com.dallenia.vvm_ui.activities.InboxRecyclerViewActivity;
import com.dallenia.vvm_ui.activities.WelcomeActivity;
import com.dallenia.vvm_ui.receivers.NotificationActionReceiver;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages and displays the notifications
 */
public class VoicemailNotifier extends ContextWrapper {

    /**
     * Fetched lazily by getNotificationManager and then reused; the constructor is private and the
     * only instance is the one created below.
     */
    static private NotificationManager notificationManager;
    /**
     * Voicemail id to its notification flags. An entry is kept after the user dismisses its
     * notification, so isCanceled can keep it hidden. Entries are removed when their id is missing
     * from unreadVoicemails, when the voicemail is deleted or read, or when it is both canceled
     * and read. The map is also the lock taken by reloadNotificationState and
     * countNewNotifications.
     */
    private static HashMap<Long, NotificationObject> notificationsMap = new HashMap<>();
    /**
     * Voicemail id to inbox voicemail, refilled on each reload with every voicemail the inbox
     * provider returns. Only an id present here lets its notification entry survive
     * removeOldNotifications.
     */
    private static HashMap<Long, Voicemail> unreadVoicemails = new HashMap<>();
    /**
     * Created when the class is first initialized, so the first use of any static member creates
     * the channels and registers the observers. The string and int constants declared further down
     * are compile-time constants, so the constructor can already use them.
     */
    private static VoicemailNotifier instance = new VoicemailNotifier(AppApplication.getAppContext());

    /**
     * Rebuilds both maps. unreadVoicemails is filled from the inbox. notificationsMap is the
     * persisted map with the current in-memory entries laid over it, plus a fresh uncanceled entry
     * for every inbox voicemail still lacking one. Entries without a voicemail are then pruned.
     * Locks both the class and notificationsMap.
     */
    private static synchronized void reloadNotificationState() {
        synchronized (notificationsMap) {
            unreadVoicemails.clear();
            // Snapshot taken before clearing, so flags set in this process are not replaced by
            // older persisted values.
            HashMap<Long, NotificationObject> savedNotificationsMap = new HashMap<>(notificationsMap);
            notificationsMap.clear();
            List<Voicemail> inboxVoicemails = SMVoicemailProvider.getProvider(VoicemailUris.FolderAuthority.INBOX)
                    .getVoicemailsOrderedBySentDate();
            HashMap<Long, NotificationObject> preferenceNotificationsMap = PreferenceStore.getCanceledNotifications();
            notificationsMap.putAll(preferenceNotificationsMap);
            // Applied second, so an id present in both keeps its in-memory flags; for example, a
            // voicemail canceled since the last save stays canceled.
            notificationsMap.putAll(savedNotificationsMap);

            for (Voicemail voicemail : inboxVoicemails) {
                unreadVoicemails.put(voicemail.getId(), voicemail);
                // Only missing ids get a new entry, so a persisted canceled flag keeps a dismissed
                // voicemail from coming back. The new entry is built from the id, the voicemail
                // timestamp and the id again.
                if (!notificationsMap.containsKey(voicemail.getId())) {
                    notificationsMap.put(voicemail.getId(), new NotificationObject(voicemail.getId(), voicemail.getTimestampMillis(), voicemail.getId(), false));
                }
            }
            // Cancels and drops entries whose id did not come back from the inbox, such as a
            // persisted entry for a voicemail deleted while the app was stopped.
            removeOldNotifications();

            VvmLog.debug("Loaded unread notifications, currently showing: " + countNewNotifications() + " notifications, unread Voicemails size is: " + unreadVoicemails.size());
        }
    }

    /**
     * Marks every tracked entry canceled and old, which takes all of them out of
     * countNewNotifications. The refresh then cancels each voicemail notification and, with the
     * count at zero, the summary.
     */
    public static void cancelAllNotifications() {
        ensureLoaded();
        // The key array is rebuilt on each pass; nothing is removed in this loop, so the index
        // visits every key once.
        for (int i = 0; i < notificationsMap.size(); i++) {
            Long key = (Long) notificationsMap.keySet().toArray()[i];
            key.longValue();
            NotificationObject notification = notificationsMap.get(key);
            if (notification != null) {
                if (!notification.isCanceled) {
                    notification.isCanceled = true;
                    notification.isOld = true;
                    notificationsMap.put(key, notification);
                }
            }
        }

        VvmLog.debug("All notifications canceled, currently showing: " + countNewNotifications() + " notifications, unread Voicemails size is: " + unreadVoicemails.size());
        saveUnreadNotifications();
        refreshNotifications();
    }

    /**
     * Forces a full reload instead of ensureLoaded, so inbox or persisted changes made while the
     * app was stopped are picked up before redrawing.
     */
    public static void onAppStarted() {
        reloadNotificationState();
        VvmLog.debug("App started, currently showing: " + countNewNotifications() + " notifications, unread Voicemails size is: " + unreadVoicemails.size());
        refreshNotifications();
    }

    /**
     * Only persists; the notifications in the status bar are left as they are.
     */
    public static void onAppStopped() {
        VvmLog.debug("App stopped, currently showing: " + countNewNotifications() + " notifications, unread Voicemails size is: " + unreadVoicemails.size());
        saveUnreadNotifications();
    }

    /**
     * Handles a newly arrived voicemail. Non-inbox voicemails are ignored, and a read one only
     * causes a save. For an unread one, an unknown id gets a new entry and a notification. An
     * existing uncanceled entry is shown again, which does nothing when it is already in the
     * status bar. A canceled one stays hidden. The summary is then refreshed.
     */
    public static void onNewVoicemail(Voicemail voicemail) {
        if (VoicemailUris.FolderAuthority.fromUri(voicemail.getUri()) != VoicemailUris.FolderAuthority.INBOX) {
            VvmLog.debug("onNewVoicemail: skipping voicemail not from INBOX '%s'", voicemail.getUri());
            return;
        }

        ensureLoaded();
        if (!voicemail.isRead()) {
            // Taken once, so the new entry carries the time this event was handled.
            long sentTimestamp = System.currentTimeMillis();

            unreadVoicemails.put(voicemail.getId(), voicemail);
            NotificationObject notification = notificationsMap.get(voicemail.getId());
            if (null == notification) {
                notification = new NotificationObject(voicemail.getId(), voicemail.getTimestampMillis(), sentTimestamp, false);
                VvmLog.debug("onNewVoicemail adding notification for voicemail id %d: %s", voicemail.getId(), notification.toString());

                notificationsMap.put(voicemail.getId(), notification);
                getInstance().showVoicemailNotification(voicemail, notification, false);
            } else if (!notification.isCanceled) {
                VvmLog.debug("onNewVoicemail notification for voicemail id %d already exists: %s", voicemail.getId(), notification.toString());
                getInstance().showVoicemailNotification(voicemail, notification, false);
            } else {
                VvmLog.debug("onNewVoicemail notification for voicemail id %d already exists, but shown or canceled: %s", voicemail.getId(), notification.toString());
            }

            // Runs for every unread voicemail, even a canceled one; updateSummaryNotification
            // reposts only when the ticker text differs from the last one posted.
            getInstance().updateSummaryNotification(getTickerString(), getLatestTimestamp());
        }
        VvmLog.debug("New voicemail, currently showing: " + countNewNotifications() + " notifications, unread Voicemails size is: " + unreadVoicemails.size());
        VvmLog.debug("onNewVoicemail: getTickerString '" + getTickerString() + "' getCountOfNewNotification '" + countNewNotifications() + "' sUnreadVoicemailsMap.size '" + unreadVoicemails.size() + "'");
        saveUnreadNotifications();
    }

    /**
     * Called when the user dismisses one voicemail notification. The entry is kept but marked
     * canceled and old, so later reloads and refreshes keep it hidden until the voicemail is read
     * or deleted.
     */
    public static void onNotificationCanceled(long vnoteId) {
        ensureLoaded();
        // -1 marks an invalid id; it changes no entry, but the save and refresh below still run.
        if (vnoteId != -1) {
            NotificationObject notification = notificationsMap.get(vnoteId);
            if (null != notification) {
                if (!notification.isCanceled) {
                    notification.isCanceled = true;
                    notification.isOld = true;
                    notificationsMap.put(vnoteId, notification);
                }
            }
        } else {
            VvmLog.error("onNotificationCanceled with vnoteId INVALID_VNOTE_ID");
        }

        VvmLog.debug("Notification canceled, currently showing: " + countNewNotifications() + " notifications, unread Voicemails size is: " + unreadVoicemails.size());
        saveUnreadNotifications();
        refreshNotifications();
    }

    /**
     * Shows the full-mailbox alert only when usage has reached 100 percent and auto-save is off.
     * Any other case cancels it; for example, 100 percent with auto-save on clears the alert.
     * Nothing is persisted here.
     */
    public static void onQuotaChanged(QuotaRootInfo quotaRoot) {
        if ((quotaRoot.getMaxUsagePercent() >= 100) && !PreferenceStore.getAutoSave()) {
            getInstance().showMailboxFullAlert();
        } else {
            getInstance().cancelMailboxFullAlert();
        }
    }

    /**
     * Removes deleted inbox voicemails from both maps and cancels their notifications, then
     * refreshes so the summary count follows.
     */
    public static void onVoicemailsDeleted(List<Voicemail> voicemails) {
        ensureLoaded();

        for (Voicemail voicemail : voicemails) {
            if (VoicemailUris.FolderAuthority.fromUri(voicemail.getUri()) != VoicemailUris.FolderAuthority.INBOX) {
                VvmLog.debug("onVMDeleted: skipping voicemail not from INBOX '%s'", voicemail.getUri());
                continue;
            }

            NotificationObject notficationObject = notificationsMap.get(voicemail.getId());
            notificationsMap.remove(voicemail.getId());
            unreadVoicemails.remove(voicemail.getId());
            // A canceled entry's notification is already gone, so only uncanceled ones are
            // canceled. The tag and id must match those given to notify: the voicemail id as tag
            // and the entry's notification id cast to int.
            if (null != notficationObject && !notficationObject.isCanceled) {
                VvmLog.debug("onVMDeleted: Canceling notification for deleted voicemail id %d %s", voicemail.getId(), notficationObject);
                getInstance().getNotificationManager().cancel(Long.toString(notficationObject.voicemailId), (int) notficationObject.notificationId);
            } else {
                VvmLog.debug("onVMDeleted: Not canceling notification for deleted voicemail id %d %s", voicemail.getId(), notficationObject);
            }
        }

        VvmLog.debug("onVMDeleted: Voicemail deleted, currently showing: " + countNewNotifications() + " notifications, unread Voicemails size is: " + unreadVoicemails.size());
        saveUnreadNotifications();
        refreshNotifications();
    }

    /**
     * Works like deletion, except the notification is canceled whenever an entry exists, canceled
     * or not; a missing entry is logged as an error.
     */
    public static void onVoicemailsMarkedAsRead(List<Voicemail> voicemails) {
        ensureLoaded();
        for (Voicemail voicemail : voicemails) {
            if (VoicemailUris.FolderAuthority.fromUri(voicemail.getUri()) != VoicemailUris.FolderAuthority.INBOX) {
                VvmLog.debug("onVMMarkedAsRead: skipping voicemail not from INBOX '%s'", voicemail.getUri());
                continue;
            }

            NotificationObject notficationObject = notificationsMap.get(voicemail.getId());
            notificationsMap.remove(voicemail.getId());
            unreadVoicemails.remove(voicemail.getId());
            if (null != notficationObject) {
                VvmLog.debug("onVMMarkedAsRead: Canceling notification for read voicemail id %d %s", voicemail.getId(), notficationObject);
                getInstance().getNotificationManager().cancel(Long.toString(notficationObject.voicemailId), (int) notficationObject.notificationId);
            } else {
                VvmLog.error("onVMMarkedAsRead:Not canceling notification for read voicemail id %d %s", voicemail.getId(), notficationObject);
            }
        }

        VvmLog.debug("onVMMarkedAsRead: Voicemail played, currently showing: " + countNewNotifications() + " notifications, unread Voicemails size is: " + unreadVoicemails.size());
        saveUnreadNotifications();
        refreshNotifications();
    }

    /**
     * Removes the ongoing upgrade alert, which was posted without a tag under its own id.
     */
    public static void cancelUpgradeAlert() {
        VvmLog.debug("Canceling alert notification NOTIFICATION_ID_IN_APP_UPGRADE");
        getInstance().getNotificationManager().cancel(NOTIFICATION_ID_IN_APP_UPGRADE);
    }

    /**
     * Fixed negative ids for the alert notifications, which are posted and canceled with no tag.
     */
    private static final int NOTIFICATION_MAILBOX_FULL_ID = -2;
    private static final int NOTIFICATION_NEED_PIN_ID = -3;
    private static final int NOTIFICATION_ID_IN_APP_UPGRADE = -4;
    /**
     * The summary uses -1 both as its id and, as text, as its tag.
     */
    private static final int NOTIFICATION_SUMMARY_ID = -1;

    /**
     * Title of the summary last posted, restored from the status bar in the constructor;
     * updateSummaryNotification compares against it so that identical text is not reposted.
     */
    private String mLastSummaryTickerText;

    /**
     * Creates the Notification Channels
     */
    private void createChannels() {

        // Create the NotificationChannel
        if (null == getNotificationManager().getNotificationChannel(NOTIFICATION_CHANNEL_NEW_VOICEMAIL)) {
            // A channel is created only when absent, so these settings take effect only on first
            // creation: importance, lights, vibration from the current preference and the sound.
            // The new-voicemail channel has high importance, is private on the lock screen and
            // shows a badge.
            String name = getString(StringIds.newVoicemailChannelName);
            VvmLog.debug("createChannels: creating notification channel for '%s'", name);

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_NEW_VOICEMAIL, name, importance);
            channel.enableLights(true);
            channel.enableVibration(PreferenceStore.getNotificationVibrateOn());
            channel.setLightColor(Color.GREEN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setShowBadge(true);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            channel.setSound(PreferenceStore.getNotificationSoundUri(), audioAttributes);
            getNotificationManager().createNotificationChannel(channel);
        } else {
            VvmLog.debug("createChannels: notification channel for '%s' already exists", getString(StringIds.newVoicemailChannelName));
        }

        if (null == getNotificationManager().getNotificationChannel(NOTIFICATION_CHANNEL_VOICEMAIL_ALERT)) {
            // The alert channel differs: default importance, a red light, public on the lock
            // screen, no badge, and sound with alarm usage.
            String name = getString(StringIds.voicemailAlertsChannelName);
            VvmLog.debug("createChannels: creating notification channel for '%s'", name);

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_VOICEMAIL_ALERT, name, importance);
            channel.enableLights(true);
            channel.enableVibration(PreferenceStore.getNotificationVibrateOn());
            channel.setLightColor(Color.RED);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(false);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            channel.setSound(PreferenceStore.getNotificationSoundUri(), audioAttributes);
            getNotificationManager().createNotificationChannel(channel);
        } else {
            VvmLog.debug("createChannels: notification channel for '%s' already exists", getString(StringIds.voicemailAlertsChannelName));
        }
    }

    /**
     * Runs once, from the static initializer. new Handler() binds both observers to the looper of
     * the thread that first initializes the class, so that thread must have one.
     */
    private VoicemailNotifier(Context context) {
        super(context);

        createChannels();
        VvmLog.debug("NotificationUtils created");
        // Restores the last summary title from a summary already in the status bar, for example
        // after a process restart, so the first update does not repost the same text.
        for (StatusBarNotification notification : getNotificationManager().getActiveNotifications()) {
            if (notification.getId() == NOTIFICATION_SUMMARY_ID) {
                mLastSummaryTickerText = notification.getNotification().extras.getString(Notification.EXTRA_TITLE);
                VvmLog.debug("Setting LastSummaryTickerText to " + mLastSummaryTickerText);
            }
        }

        // Descendant notification is on, so changes to individual voicemail and attachment URIs
        // under these bases reach the observers with their own URI.
        AppApplication.getAppContext().getContentResolver().registerContentObserver(VoicemailUris.INBOX_BASE_URI, true, new VoicemailObserver(new Handler()));
        AppApplication.getAppContext().getContentResolver().registerContentObserver(VoicemailUris.INBOX_ATTACHMENT_URI, true, new AttachmentObserver(new Handler()));
    }

    /**
     * Cancels and drops every entry whose id has no voicemail in unreadVoicemails. It runs inside
     * reloadNotificationState and at the start of updateNotifications.
     */
    private static void removeOldNotifications() {
        for (int i = 0; i < notificationsMap.size(); i++) {
            Long key = (Long) notificationsMap.keySet().toArray()[i];
            key.longValue();
            NotificationObject notification = notificationsMap.get(key);
            if (null != notification) {
                Voicemail voicemail = unreadVoicemails.get(key);
                if (null == voicemail) {
                    VvmLog.verbose("removeOldNotifications canceling notification " + notification.notificationId + " with tag " + Long.toString(notification.voicemailId));
                    getInstance().getNotificationManager().cancel(Long.toString(notification.voicemailId), (int) notification.notificationId);
                    notificationsMap.remove(key);
                    // The key array is rebuilt each pass. Stepping back makes the next pass read
                    // this index again, so the key that sits here after the removal is not
                    // skipped.
                    i--;
                }
            }
        }
    }

    /**
     * Writes the whole notification map, canceled and uncanceled entries alike, for
     * reloadNotificationState to read back.
     */
    private static synchronized void saveUnreadNotifications() {
        PreferenceStore.setCanceledNotifications(notificationsMap);

        VvmLog.debug("Saved unread notifications, currently showing: " + countNewNotifications() + " notifications, unread Voicemails size is: " + unreadVoicemails.size());
    }

    // Loads the notification state when nothing has been loaded yet
    private static void ensureLoaded() {
        // Two empty maps stand for nothing loaded, so with an empty inbox and nothing persisted
        // every call reloads again.
        if (unreadVoicemails.size() == 0 && notificationsMap.size() == 0) {
            reloadNotificationState();
        }
    }

    /**
     * Channel ids must match between createChannels and every builder; on Android 8 and later, a
     * notification posted to a channel that does not exist is not shown.
     */
    private static final String NOTIFICATION_CHANNEL_NEW_VOICEMAIL = "com.dallenia.vm_ui.notification.channel.NEW_VOICEMAIL";
    private static final String NOTIFICATION_CHANNEL_VOICEMAIL_ALERT = "com.dallenia.vm_ui.notification.channel.VOICEMAIL_ALERTS";

    /**
     * Shared by the summary and every voicemail notification, so the system bundles them under the
     * summary.
     */
    private static final String NOTIFICATION_GROUP_KEY_VNOTE = "com.lanrerex.app.notifications.types.GROUP_KEY_VNOTE";

    /**
     * Extra and action keys put into the intents built below.
     */
    private static final String KEY_VOICEMAIL_URI = "com.dallenia.vm_ui.notification.channel.VOICEMAIL_URI";
    private static final String KEY_VNOTE_ID = "com.dallenia.vm_ui.notification.action.VNOTE_ID";
    private static final String KEY_START_PLAYING = "com.dallenia.vm_ui.notification.channel.START_PLAYING_VM";

    /**
     * Broadcast sent to the action receiver when the summary is dismissed. It carries only the
     * action, no voicemail id. The request code is the given id cast to int, which is -1 from the
     * only caller.
     */
    private static PendingIntent createDeleteAllIntent(Context context, long vnoteId) {
        Intent deleteIntent = new Intent(context, NotificationActionReceiver.class);
        deleteIntent.setAction("com.lanrerex.app.vnotes.intent.action.DELETE_ALL");
        // FIXME possible overflow
        return PendingIntent.getBroadcast(context, (int) vnoteId, deleteIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Broadcast sent when one voicemail notification is dismissed, carrying the voicemail id under
     * KEY_VNOTE_ID. Its request code is the entry's notification id, so each voicemail gets its
     * own PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extra of a matching one.
     */
    private static PendingIntent createDeleteIntent(Context context, long vnoteId, long requestCode) {
        Intent deleteIntent = new Intent(context, NotificationActionReceiver.class);
        deleteIntent.setAction("com.lanrerex.app.vnotes.intent.action.DELETE");
        deleteIntent.putExtra(KEY_VNOTE_ID, vnoteId);
        // FIXME possible overflow
        return PendingIntent.getBroadcast(context, (int) requestCode, deleteIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the singleton created during class initialization.
     */
    public static VoicemailNotifier getInstance() {
        return instance;
    }

    /**
     * Newest sentDate among entries not yet marked old, used as the summary time; it is 0 when
     * every entry is old. For example, sentDates 100 (old) and 80 (not old) give 80.
     */
    private static long getLatestTimestamp() {
        long latestTimestamp = 0;
        Collection<NotificationObject> notifications = notificationsMap.values();
        for (NotificationObject notification : notifications) {
            if (!notification.isOld) {
                if (notification.sentDate > latestTimestamp) {
                    latestTimestamp = notification.sentDate;
                }
            }
        }
        return latestTimestamp;
    }

    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Play action: opens the inbox activity on this voicemail's URI with start-playing set.
     * FLAG_UPDATE_CURRENT keeps a matching PendingIntent and replaces its extras.
     */
    private static PendingIntent createOpenVoicemailIntent(Context context, Voicemail voicemail, int requestCode) {
        Intent displayIntent = new Intent(context, InboxRecyclerViewActivity.class);
        displayIntent.putExtra(KEY_VOICEMAIL_URI, voicemail.getUri());
        displayIntent.putExtra(KEY_START_PLAYING, true);
        // Its own action keeps it apart from the body's intent (same activity and request code).
        displayIntent.setAction(KEY_START_PLAYING);
        return PendingIntent.getActivity(context, requestCode, displayIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens a messaging app on the sms: URI. It shares the notification's request code with the
     * call intent, but its different action and data keep the two PendingIntents apart.
     */
    private static PendingIntent createSmsIntent(Context context, String phoneNumber, int requestCode) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
        // FIXME: Are these flags needed?
        smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, requestCode, smsIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * ACTION_CALL places the call directly instead of opening the dialer, which requires the
     * CALL_PHONE permission when the intent is sent.
     */
    private static PendingIntent createCallIntent(Context context, String number, int requestCode) {
        final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Picks the plural form for the count from countNewNotifications and formats the count into
     * it; for a count of 3, the form for 3 is chosen and 3 fills its placeholder.
     */
    private static String getTickerString() {
        int newNotificationCount = countNewNotifications();
        String pluralFormat = ViewUtils.getQuantityString(getInstance(), PluralIds.newVoicemailsTicker, newNotificationCount);
        return String.format(pluralFormat, newNotificationCount);
    }

    /**
     * Returns the notifications this app currently has in the status bar.
     */
    public StatusBarNotification[] getActiveNotifications() {
        return getNotificationManager().getActiveNotifications();
    }

    /**
     * Counts entries that are old and not canceled. Those are entries this code has posted or
     * found in the status bar and that the user has not dismissed. The count drives the ticker,
     * the summary number and whether the summary stays.
     */
    private static int countNewNotifications() {
        int newNotficationCount = 0;
        synchronized (notificationsMap) {
            Collection<NotificationObject> notifications = notificationsMap.values();
            for (NotificationObject notification : notifications) {
                if (notification.isOld && !notification.isCanceled) {
                    newNotficationCount++;
                }
            }
        }
        return newNotficationCount;
    }

    /**
     * Syncs against the state already loaded, without forcing a reload.
     */
    public static void refreshNotifications() {
        updateNotifications(false);
    }

    /**
     * Full sync of the status bar with the maps, optionally reloading first. Each entry that has a
     * voicemail is handled according to its canceled and read flags. Entries without a voicemail
     * are dropped and canceled. The summary is then canceled when countNewNotifications is 0 and
     * reposted otherwise, and the state is saved.
     */
    public static void updateNotifications(boolean reloadState) {
        if (reloadState) {
            reloadNotificationState();
        } else {
            ensureLoaded();
        }
        // Runs here too, because ensureLoaded may have skipped the reload and left stale entries.
        removeOldNotifications();
        // Keyed by tag, so lookups below use the voicemail id as a string.
        Map<String, StatusBarNotification> activeNotificationsMap = getActiveNotificationsMap();
        // Same rebuild-and-step-back loop as removeOldNotifications; both removal branches below
        // decrement i.
        for (int i = 0; i < notificationsMap.size(); i++) {
            Long longkey = (Long) notificationsMap.keySet().toArray()[i];
            long key = longkey.longValue();
            NotificationObject notification = notificationsMap.get(longkey);
            Voicemail voicemail = unreadVoicemails.get(longkey);
            if (null != voicemail && null != notification) {
                if (!notification.isCanceled && !voicemail.isRead()) {
                    if (activeNotificationsMap.containsKey(Long.toString(voicemail.getId()))) {
                        VvmLog.verbose("updateNotifications: notification for voicemail id " + key + " already exists");
                        // Already in the status bar: it is only marked old, so
                        // countNewNotifications counts it.
                        notification.isOld = true;
                    } else {
                        VvmLog.verbose("updateNotifications: adding notification for voicemail id " + key + " canceled " + notification.isCanceled + " old " + notification.isOld);
                        // The voicemail notification is posted asynchronously, so the snapshot
                        // cannot see it yet. The snapshot is re-read only when the summary was
                        // posted, so later ids find the summary present.
                        if (getInstance().showNewVoicemailNotificationBuilder(voicemail, notification, activeNotificationsMap, false)) {
                            activeNotificationsMap = getActiveNotificationsMap();
                        }
                    }
                } else if (notification.isCanceled && !voicemail.isRead()) {
                    VvmLog.verbose("updateNotifications: notification for voicemail id " + key + " canceled " + notification.isCanceled + " old " + notification.isOld);
                    // Dismissed but unread: the entry and its canceled flag are kept, and the
                    // notification is removed.
                    getInstance().getNotificationManager().cancel(Long.toString(notification.voicemailId), (int) notification.notificationId);
                } else if (!notification.isCanceled && voicemail.isRead()) {
                    VvmLog.verbose("updateNotifications: notification for voicemail id " + key + " canceled " + notification.isCanceled + " old " + notification.isOld);
                    // Read but not dismissed: the notification is canceled, and the entry stays in
                    // this pass.
                    getInstance().getNotificationManager().cancel(Long.toString(notification.voicemailId), (int) notification.notificationId);
                } else if (notification.isCanceled && voicemail.isRead()) {
                    VvmLog.verbose("updateNotifications: removing notification for voicemail id " + key + " canceled " + notification.isCanceled + " old " + notification.isOld);
                    // Canceled and read: nothing is left to remember, so the entry is dropped as
                    // well.
                    notificationsMap.remove(longkey);
                    i--;
                    getInstance().getNotificationManager().cancel(Long.toString(notification.voicemailId), (int) notification.notificationId);
                } else {
                    VvmLog.verbose("updateNotifications: notification for voicemail id " + key + " canceled " + notification.isCanceled + " old " + notification.isOld);
                }
            } else if (null == voicemail) {
                // No voicemail for this id: the entry and its notification are dropped.
                VvmLog.verbose("updateNotifications: removing notification for voicemail id " + key + " canceled " + notification.isCanceled + " old " + notification.isOld);
                notificationsMap.remove(longkey);
                i--;
                getInstance().getNotificationManager().cancel(Long.toString(notification.voicemailId), (int) notification.notificationId);
            } else {
                VvmLog.verbose("updateNotifications: notification error for voicemail id " + key);
            }
        }

        if (0 == countNewNotifications()) {
            VvmLog.debug("updateNotifications: canceling summary notification sNotificationsMap size " + notificationsMap.size());
            getInstance().getNotificationManager().cancel(Long.toString(NOTIFICATION_SUMMARY_ID), NOTIFICATION_SUMMARY_ID);
        } else {
            VvmLog.debug("updateNotifications: updating summary notification sNotificationsMap size " + notificationsMap.size());
            // Reposts only when the ticker text has changed since the last summary.
            getInstance().updateSummaryNotification(getTickerString(), getLatestTimestamp());
        }

        VvmLog.debug("updateNotifications: currently showing: " + countNewNotifications() + " notifications, unread Voicemails size is: " + unreadVoicemails.size());
        VvmLog.debug("updateNotifications: getTickerString '" + getTickerString() + "' getCountOfNewNotification '" + countNewNotifications() + "' sUnreadVoicemailsMap.size '" + unreadVoicemails.size() + "'");
        saveUnreadNotifications();
    }

    /**
     * Reacts to a change of one voicemail or of its text attachment. It always reloads the full
     * state, then handles the id with the same canceled/read rules as updateNotifications.
     * attachmentChanged is passed on so a shown notification is rebuilt. The summary is updated
     * and the state saved; an id of -1 is logged and ignored.
     */
    public static void updateNotification(long changedVMID, boolean attachmentChanged) {
        if (-1 != changedVMID) {
            reloadNotificationState();
            NotificationObject notification = notificationsMap.get(changedVMID);
            Voicemail voicemail = unreadVoicemails.get(changedVMID);
            // An id new to the inbox gets its entry from the reload above, so when it is unread it
            // lands in the first branch below.
            if (null != voicemail && null != notification) {
                if (!notification.isCanceled && !voicemail.isRead()) {
                    VvmLog.debug("updateNotification: notification for voicemail id " + voicemail.getId() + " canceled " + notification.isCanceled + " old " + notification.isOld + " vttAdded " + attachmentChanged);
                    getInstance().showVoicemailNotification(voicemail, notification, attachmentChanged);
                } else if (notification.isCanceled && !voicemail.isRead()) {
                    VvmLog.debug("updateNotification: notification for voicemail id " + voicemail.getId() + " canceled " + notification.isCanceled + " old " + notification.isOld + " vttAdded " + attachmentChanged);
                    getInstance().getNotificationManager().cancel(Long.toString(notification.voicemailId), (int) notification.notificationId);
                } else if (!notification.isCanceled && voicemail.isRead()) {
                    VvmLog.debug("updateNotification: notification for voicemail id " + voicemail.getId() + " canceled " + notification.isCanceled + " old " + notification.isOld + " vttAdded " + attachmentChanged);
                    getInstance().getNotificationManager().cancel(Long.toString(notification.voicemailId), (int) notification.notificationId);
                } else if (notification.isCanceled && voicemail.isRead()) {
                    VvmLog.debug("updateNotification: removing notification for voicemail id " + voicemail.getId() + " canceled " + notification.isCanceled + " old " + notification.isOld + " vttAdded " + attachmentChanged);
                    // Only one id is handled here, so the entry is removed directly without index
                    // bookkeeping.
                    notificationsMap.remove(voicemail.getId());
                    getInstance().getNotificationManager().cancel(Long.toString(notification.voicemailId), (int) notification.notificationId);
                } else {
                    VvmLog.debug("updateNotification: notification for voicemail id " + voicemail.getId() + " canceled " + notification.isCanceled + " old " + notification.isOld + " vttAdded " + attachmentChanged);
                }
            } else if (null == voicemail && null != notification) {
                VvmLog.debug("updateNotification: removing notification for voicemail id " + changedVMID + " canceled " + notification.isCanceled + " old " + notification.isOld + " vttAdded " + attachmentChanged);
                notificationsMap.remove(changedVMID);
                getInstance().getNotificationManager().cancel(Long.toString(notification.voicemailId), (int) notification.notificationId);
            } else {
                // Neither map knows the id, for example when an observer fires before the
                // voicemail reaches the inbox list; the summary step and the save below still run.
                VvmLog.debug("updateNotification: voicemail id %d is not in unread map yet.", changedVMID);
            }

            if (0 == countNewNotifications()) {
                VvmLog.debug("updateNotification: canceling summary notification");
                getInstance().getNotificationManager().cancel(Long.toString(NOTIFICATION_SUMMARY_ID), NOTIFICATION_SUMMARY_ID);
            } else {
                VvmLog.debug("updateNotifications: updating summary notification sNotificationsMap size " + notificationsMap.size());
                getInstance().updateSummaryNotification(getTickerString(), getLatestTimestamp());
            }

            VvmLog.debug("updateNotification: currently showing: " + countNewNotifications() + " notifications, unread Voicemails size is: " + unreadVoicemails.size());
            VvmLog.debug("updateNotification: getTickerString '" + getTickerString() + "' getCountOfNewNotification '" + countNewNotifications() + "' sUnreadVoicemailsMap.size '" + unreadVoicemails.size() + "'");
            saveUnreadNotifications();
        } else {
            VvmLog.error("updateNotification: changedVMID is -1");
        }
    }

    /**
     * Posts or replaces the group summary, only when its text differs from mLastSummaryTickerText
     * or none is known; returns true when it posted. For example, counts 2 then 2 give the same
     * text and no repost, while 2 then 3 repost.
     */
    private synchronized boolean updateSummaryNotification(String summaryTickerString, long latestNoteTime) {
        if (TextUtils.isEmpty(mLastSummaryTickerText) || !mLastSummaryTickerText.equals(summaryTickerString)) {
            VvmLog.debug("Setting summary text to '%s' old text was '%s'", summaryTickerString, mLastSummaryTickerText);
            mLastSummaryTickerText = summaryTickerString;

            // The summary is ongoing and the group summary. It carries the count both as its
            // number and in one inbox-style line, and its delete intent is the DELETE_ALL
            // broadcast.
            Notification newSummaryBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_NEW_VOICEMAIL)
                    .setContentTitle(summaryTickerString)
                    .setContentText(summaryTickerString)
                    .setDefaults((PreferenceStore.getNotificationVibrateOn() ? NotificationCompat.DEFAULT_VIBRATE : 0) | NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(true)
                    .setWhen(latestNoteTime)
                    .setOngoing(true)
                    .setColor(BrandColors.getBackgroundColor(getBaseContext()))
                    .setNumber(countNewNotifications())
                    .setStyle(new NotificationCompat.InboxStyle().addLine(summaryTickerString))
                    .setGroup(NOTIFICATION_GROUP_KEY_VNOTE)
                    .setGroupSummary(true)
                    .setDeleteIntent(createDeleteAllIntent(this, -1))
                    .build();

            // The tag and id here must match the cancel calls in updateNotifications and
            // updateNotification for those calls to remove it.
            getNotificationManager().notify(Long.toString(NOTIFICATION_SUMMARY_ID), NOTIFICATION_SUMMARY_ID, newSummaryBuilder);

            // summary notification updated
            return true;
        } else {
            VvmLog.debug("Summary text already set to '%s'", mLastSummaryTickerText);
        }

        // no change to summary notification
        return false;
    }

    /**
     * Posts an alert on the alert channel under the given id with no tag; tapping it opens
     * activityClass. The alert id is the request code, and FLAG_CANCEL_CURRENT replaces the
     * previous PendingIntent. Only-alert-once keeps repeat posts of the same id from sounding
     * again.
     */
    private void showAlertNotification(int id, int messageId, int textId, boolean ongoing, Class<?> activityClass) {
        VvmLog.debug("Showing alert notification " + id);

        Intent resultIntent = new Intent(this, activityClass);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification newCancelUploadAlert = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_VOICEMAIL_ALERT)
                .setContentTitle(getString(messageId))
                .setContentText(getString(textId))
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                .setOngoing(ongoing)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(BrandColors.getBackgroundColor(getBaseContext()))
                .setAutoCancel(false)
                .setWhen(System.currentTimeMillis())
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(textId)))
                .setLocalOnly(true)
                .build();

        NotificationManager notificationManager = getNotificationManager();

        notificationManager.notify(id, newCancelUploadAlert);
    }

    /**
     * Dismissable and opens the welcome screen; cancelNeedPinAlert removes it.
     */
    static public void showNeedPinAlert() {
        VvmLog.debug("Showing alert notification NOTIFICATION_NEED_PIN_ID");
        getInstance().showAlertNotification(NOTIFICATION_NEED_PIN_ID, StringIds.needPinTitle, StringIds.needPinText, false, WelcomeActivity.class);
    }

    // In app upgrade has to remain on.  We cannot allow the user to dismiss the notification.
    static public void showUpgradeAlert() {
        VvmLog.debug("Showing alert notification NOTIFICATION_ID_IN_APP_UPGRADE");
        getInstance().showAlertNotification(NOTIFICATION_ID_IN_APP_UPGRADE, StringIds.upgradeAlertTitle, StringIds.upgradeAlertText, true, WelcomeActivity.class);
    }

    /**
     * Dismissable and opens the inbox; onQuotaChanged decides whether it is shown or canceled.
     */
    private void showMailboxFullAlert() {
        VvmLog.debug("Showing alert notification NOTIFICATION_MAILBOX_FULL_ID");
        getInstance().showAlertNotification(NOTIFICATION_MAILBOX_FULL_ID, StringIds.mailboxFullTitle, StringIds.mailboxFullText, false, InboxRecyclerViewActivity.class);
    }

    private void cancelMailboxFullAlert() {
        NotificationManager notificationMgr = getNotificationManager();
        VvmLog.debug("Canceling alert notification NOTIFICATION_MAILBOX_FULL_ID");
        notificationMgr.cancel(NOTIFICATION_MAILBOX_FULL_ID);
    }

    /**
     * Removes the PIN alert by its id, which has no tag.
     */
    static public void cancelNeedPinAlert() {
        VvmLog.debug("Canceling alert notification NOTIFICATION_NEED_PIN_ID");
        getInstance().getNotificationManager().cancel(NOTIFICATION_NEED_PIN_ID);
    }

    /**
     * Maps each active notification's tag to it. Voicemail notifications use the voicemail id as
     * tag, and the summary uses the text of -1. The alerts have no tag, so they share the null key
     * and only the last one is kept.
     */
    private static Map<String, StatusBarNotification> getActiveNotificationsMap() {
        Map<String, StatusBarNotification> statusBarNotifications = new HashMap<>();
        StatusBarNotification[] activeNotifications = getInstance().getActiveNotifications();
        for (StatusBarNotification statusBarNotification : activeNotifications) {
            VvmLog.verbose("getActiveNotificationsMap: Found existing notification for notification id %d with tag %s visibility %d", statusBarNotification.getId(), statusBarNotification.getTag(), statusBarNotification.getNotification().visibility);
            statusBarNotifications.put(statusBarNotification.getTag(), statusBarNotification);
        }

        return statusBarNotifications;
    }

    /**
     * Posts the summary only when its tag is missing from the snapshot. Even then, if the last
     * posted text equals the current ticker, updateSummaryNotification skips the post and this
     * returns false.
     */
    private boolean ensureSummaryNotification(Map<String, StatusBarNotification> activeNotificationsMap) {
        boolean summaryNotificationUpdated = false;
        if (!activeNotificationsMap.containsKey(Long.toString(NOTIFICATION_SUMMARY_ID))) {
            VvmLog.debug("ensureSummaryNotificationExists: adding summary notification");
            summaryNotificationUpdated = updateSummaryNotification(getTickerString(), getLatestTimestamp());
        } else {
            VvmLog.debug("ensureSummaryNotificationExists: summary notification exists");
        }

        return (summaryNotificationUpdated);
    }

    /**
     * Used for single posts; takes a fresh status bar snapshot first.
     */
    private boolean showVoicemailNotification(final Voicemail vnote, final NotificationObject notification, boolean vttAdded) {
        Map<String, StatusBarNotification> activeNotificationsMap = getActiveNotificationsMap();
        return showNewVoicemailNotificationBuilder(vnote, notification, activeNotificationsMap, vttAdded);
    }

    /**
     * Ensures the summary first. Unless the voicemail's notification is already in the status bar
     * and no attachment was added, it looks up the contact asynchronously and builds and posts
     * from the callback. The return value reports only whether the summary was posted.
     */
    private boolean showNewVoicemailNotificationBuilder(final Voicemail voicemail, final NotificationObject notificationObject, final Map<String, StatusBarNotification> activeNotificationsMap, final boolean vttAdded) {
        boolean summaryNotificationUpdated = ensureSummaryNotification(activeNotificationsMap);

        final boolean statusBarContainsNotification = activeNotificationsMap.containsKey(Long.toString(voicemail.getId()));
        VvmLog.debug("showNewVoicemailNotificationBuilder: Notification for voicemails id %d %s vttAdded %b", voicemail.getId(), statusBarContainsNotification ? "exists in status bar map" : "does not exist in status bar map", vttAdded);

        if (!statusBarContainsNotification || vttAdded) {
            VvmLog.debug("showNewVoicemailNotificationBuilder: Fetching contact info for notification for voicemail id " + voicemail.getId() + " notification id " + notificationObject.notificationId);
            String phoneNumber = PhoneNumberNormalizer.formatNumberForDisplay(voicemail.getNumber(), ViewUtils.getAppName());
            // Asynchronous lookup keyed by the number formatted for display.
            ContactUtils.getContactInfoAsync(phoneNumber, new ContactUtils.ContactLookupCallback() {
                @Override
                public void onContactInfo(ContactUtils.ContactInfo contactInfo) {
                    // Checked again in the callback, because time has passed and another call for
                    // the same voicemail may have posted it in the meantime.
                    boolean statusBarContainsNotification = getActiveNotificationsMap().containsKey(Long.toString(voicemail.getId()));
                    VvmLog.debug("showNewVoicemailNotificationBuilder: getContactInfoAsync.onComplete: notification for voicemails id %d %s", voicemail.getId(), statusBarContainsNotification ? "exists in status bar map, not adding" : "does not exist in status bar map");
                    if (!statusBarContainsNotification || vttAdded) {
                        String phoneNumber;
                        // Falls back to the formatted number when there is no contact or its
                        // display name is empty.
                        if (contactInfo == null || TextUtils.isEmpty(contactInfo.getDisplayName())) {
                            phoneNumber = PhoneNumberNormalizer.formatNumberForDisplay(voicemail.getNumber(), ViewUtils.getAppName());
                        } else {
                            phoneNumber = contactInfo.getDisplayName();
                        }
                        String notificationTitle = "" + String.format(getString(StringIds.newVoicemailTitleFormat), phoneNumber);
                        String voicemailSummary = VoicemailHelper.getPlainText(voicemail);
                        String tickerString = getTickerString();

                        VvmLog.debug("showNewVoicemailNotificationBuilder: Building notification for voicemail id %d notification id %d with vtt summary '%s' vttAdded %b", notificationObject.voicemailId, notificationObject.notificationId, voicemailSummary, vttAdded);
                        // setOngoing reads isOld before the line below sets it, so a first post is
                        // dismissable while a later rebuild of a shown one is ongoing.
                        // Only-alert-once keeps such rebuilds quiet.
                        final NotificationCompat.Builder newVoicemailNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_NEW_VOICEMAIL)
                                .setContentTitle(notificationTitle)
                                .setContentText(voicemailSummary)
                                .setDefaults((PreferenceStore.getNotificationVibrateOn() ? NotificationCompat.DEFAULT_VIBRATE : 0) | NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setAutoCancel(true)
                                .setWhen(voicemail.getTimestampMillis())
                                .setColor(BrandColors.getBackgroundColor(getBaseContext()))
                                .setOngoing(notificationObject.isOld)
                                .setDeleteIntent(createDeleteIntent(VoicemailNotifier.this, voicemail.getId(), notificationObject.notificationId))
                                .setOnlyAlertOnce(true);

                        // Marks the entry as posted, so countNewNotifications includes it even
                        // before the background post has run.
                        notificationObject.isOld = true;

                        for (NotificationChannel notiChannel : getNotificationManager().getNotificationChannels()) {
                            notiChannel.enableVibration(PreferenceStore.getNotificationVibrateOn());
                        }

                        newVoicemailNotificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(voicemailSummary));

                        Bitmap contactUIBitmap = contactInfo != null ? contactInfo.getPhoto() : null;
                        if (null != contactUIBitmap) {
                            // The contact photo is made circular and scaled to the system
                            // large-icon size.
                            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), contactUIBitmap);
                            drawable.setCircular(true);
                            Bitmap contactBitmap = BitmapUtils.drawableToBitmap(drawable);
                            newVoicemailNotificationBuilder.setLargeIcon(Bitmap.createScaledBitmap(contactBitmap,
                                    getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                                    getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height), false));
                        }

                        final Intent displayIntent = new Intent(VoicemailNotifier.this, InboxRecyclerViewActivity.class);
                        displayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        displayIntent.putExtra(KEY_VOICEMAIL_URI, voicemail.getUri());
                        displayIntent.putExtra(KEY_VNOTE_ID, voicemail.getId());

                        // Tapping opens the inbox on this voicemail. The notification id is the
                        // request code, and FLAG_CANCEL_CURRENT discards any earlier PendingIntent
                        // with the same code and intent.
                        PendingIntent pendingDisplayIntent = PendingIntent.getActivity(VoicemailNotifier.this, (int) notificationObject.notificationId, displayIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        newVoicemailNotificationBuilder.setContentIntent(pendingDisplayIntent);
                        newVoicemailNotificationBuilder.addAction(0, getString(StringIds.playVoicemailAction), createOpenVoicemailIntent(VoicemailNotifier.this, voicemail, (int) notificationObject.notificationId));

                        // Call and text actions are added only when the E.164 form is non-empty
                        // and the normalizer accepts it as valid; other numbers get only the play
                        // action.
                        String e164Number = PhoneNumberNormalizer.getInstance().formatNumberToE164(voicemail.getNumber());
                        if (null != e164Number && !e164Number.isEmpty()) {
                            if (PhoneNumberNormalizer.getInstance().isValidNumber(e164Number)) {
                                newVoicemailNotificationBuilder.addAction(0, getString(StringIds.callBackAction), createCallIntent(VoicemailNotifier.this, e164Number, (int) notificationObject.notificationId));
                                newVoicemailNotificationBuilder.addAction(0, getString(StringIds.sendTextAction), createSmsIntent(VoicemailNotifier.this, e164Number, (int) notificationObject.notificationId));
                            }
                        }

                        newVoicemailNotificationBuilder.setTicker(tickerString);
                        newVoicemailNotificationBuilder.setGroup(NOTIFICATION_GROUP_KEY_VNOTE);

                        VvmLog.debug("showNewVoicemailNotificationBuilder: Queueing notification for voicemailId %d notificationId %d with VOICEMAIL_URI_KEY %s KEY_VNOTE_ID %d vttAdded %b vttSummary %s",
                                notificationObject.voicemailId, notificationObject.notificationId,
                                displayIntent.getParcelableExtra(KEY_VOICEMAIL_URI),
                                displayIntent.getLongExtra(KEY_VNOTE_ID, -1L),
                                vttAdded, voicemailSummary);

                        // Posting runs on a background thread through ThreadUtils. The tag is the
                        // voicemail id, which the cancel calls and the status bar map rely on.
                        ThreadUtils.runInBackground(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            VvmLog.debug("showNewVoicemailNotificationBuilder: Adding notification for voicemailId %d notificationId %d with VOICEMAIL_URI_KEY %s KEY_VNOTE_ID %d vttAdded %b vttSummary %s",
                                                                    notificationObject.voicemailId, notificationObject.notificationId,
                                                                    displayIntent.getParcelableExtra(KEY_VOICEMAIL_URI),
                                                                    displayIntent.getLongExtra(KEY_VNOTE_ID, -1L),
                                                                    vttAdded, voicemailSummary);
                                                            getNotificationManager().notify(Long.toString(notificationObject.voicemailId), (int) notificationObject.notificationId, newVoicemailNotificationBuilder.build());

                                                            VvmLog.debug("showNewVoicemailNotificationBuilder: Update notifications, currently showing: " + countNewNotifications() + " notifications, unread Voicemails size is: " + unreadVoicemails.size());
                                                            try {
                                                                // After posting, the task holds its thread for one
                                                                // second; an interrupt is rethrown as an unchecked
                                                                // exception.
                                                                Thread.sleep(1000);
                                                            } catch (InterruptedException e) {
                                                                throw new RuntimeException(e);
                                                            }
                                                        }
                                                    }
                        );
                    }
                }
            });
        }

        return (summaryNotificationUpdated);
    }

    /**
     * Watches the inbox URIs and updates the notification of a changed voicemail.
     */
    private class VoicemailObserver extends ContentObserver {
        public VoicemailObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // With no URI there is no voicemail to look up, so the call only logs.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            VvmLog.debug("VoiceMailObserver.onChange: '%s'", uri);
            if (uri != null) {
                Voicemail voicemail = SMVoicemailProvider.getProvider(VoicemailUris.FolderAuthority.INBOX).getVoicemail(uri);
                if (voicemail != null) {
                    // Voicemails without content are skipped, so a notification is updated only
                    // once its voicemail has content.
                    if (voicemail.hasContent()) {
                        VvmLog.debug("VoiceMailObserver.onChange: inbox vm uri changed, calling updateNotification for: %s", uri);
                        updateNotification(voicemail.getId(), false);
                    } else {
                        VvmLog.debug("VoiceMailObserver.onChange: changed VM %s does not have content", voicemail.getUri());
                    }
                } else {
                    VvmLog.debug("onChange: could not find Voicemail for url '%s'", uri);
                }
            }
        }
    }

    /**
     * Watches the inbox attachment URIs. Only a text/plain attachment triggers an update, with
     * attachmentChanged true, so a notification already in the status bar is rebuilt with the new
     * text.
     */
    private class AttachmentObserver extends ContentObserver {
        public AttachmentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            VvmLog.debug("NotificationUtils.AttachmentObserver onChange: '%s'", uri);
            if (uri != null) {
                // Resolves the attachment from the changed URI to find its voicemail id.
                VoicemailAttachment attachment = SMVoicemailProvider.getProvider(VoicemailUris.FolderAuthority.INBOX).getAttachment(uri);
                if (attachment != null) {
                    VvmLog.debug("NotificationUtils.AttachmentObserver onChange: found attachment id %s mime type '%s' for Voicemail id %s", attachment.getId(), attachment.getMimeType(), attachment.getVmId());
                    if ("text/plain".equals(attachment.getMimeType())) {
                        updateNotification(attachment.getVmId(), true);
                    }
                }
            }
        }
    }
}
