/*
 * Prepares Android notifications for the app. getNotificationBuilder first makes sure the named
 * channel exists, creating it with settings picked by its id, then returns a compat builder bound
 * to that channel. showFreeTrialEndedNotification builds a message from string resources with one
 * subscribe button and passes it to the FCM notification helper.
 */
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.albebex.vvm.R;
import com.google.android.fcm.base.FCMMessage;
import com.google.android.fcm.base.NotificationActionButton;
import com.google.android.fcm.messages.Notification;

import app.logging.DebugLog;
import app.notification.FcmNotificationHelper;

/**
 * Notification channel setup and the free trial push notification.
 */
public class NotificationChannels {
    /**
     * Shows the push notification telling the user that the free trial has ended.
     */
    public static void showFreeTrialEndedNotification(Context context){
        String title = context.getResources().getString(R.string.notification_title_free_trial_ended);
        String content = context.getResources().getString(R.string.notification_message_free_trial_ended);
        String shortMsg = context.getResources().getString(R.string.notification_short_message_free_trial_ended);
        // The notification and its subscribe button carry the same action key string.
        Notification trialNotification = new Notification(shortMsg, "INBOX_TRIAL_ENDED");
        String buttonTitle = context.getResources().getString(R.string.dialog_title_subscribe);
        NotificationActionButton overageSubscribeButton = new NotificationActionButton(buttonTitle, "INBOX_TRIAL_ENDED");
        // The title and long content go into the message alongside the short notification text and
        // the button.
        FcmNotificationHelper.showNotification(context, new FCMMessage<>(-13, trialNotification, title, content, overageSubscribeButton));
    }

    /**
     * Creates the channel only when the manager has none with this id. If no NotificationManager
     * is available, it logs and returns without creating a channel.
     */
    private static void createChannelIfMissing(Context context, String channelId) {
        String name;
        int importance;
        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager == null) {
            DebugLog.logDebug(59, "notificationManager is null on checking notification channel: " + channelId);
            return;
        }

        // An existing channel returns early, so settings a user already changed on it are left
        // alone.
        NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(channelId);

        if (notificationChannel != null) {
            DebugLog.logInfo(59, "Notification channel: " + channelId + " already exists!");
            return;
        }

        DebugLog.logInfo(59, "Creating notification channel: " + channelId + "...");
        // Only the sound-based voicemail id gets the voicemail name and high importance. Any other
        // id becomes a low-importance system channel.
        switch (channelId) {
            case "VVM_Sound_based_notif_channel":
                name = context.getString(R.string.notification_voicemail);
                importance = NotificationManager.IMPORTANCE_HIGH;
                break;
            default:
                name = context.getString(R.string.notification_system);
                importance = NotificationManager.IMPORTANCE_LOW;
        }

        NotificationChannel mChannel = new NotificationChannel(
                channelId, name, importance);

        // Both kinds of channel show full content on the lock screen.
        mChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);

        // Vibration, lights and badge follow the same split as importance: on for the voicemail
        // channel, off for every other id.
        switch (channelId) {
            case "VVM_Sound_based_notif_channel":
                mChannel.enableVibration(true);
                mChannel.enableLights(true);
                mChannel.setShowBadge(true);
                break;
            default:
                mChannel.enableVibration(false);
                mChannel.enableLights(false);
                mChannel.setShowBadge(false);
                break;
        }

        mNotificationManager.createNotificationChannel(mChannel);
    }

    /**
     * The channel is registered before the builder is handed out, because on Android 8 and later a
     * notification posted to a channel that doesn't exist is not shown.
     */
    public static NotificationCompat.Builder getNotificationBuilder(Context context, String channelId) {
        createChannelIfMissing(context, channelId);
        return new NotificationCompat.Builder(context, channelId);
    }
}
