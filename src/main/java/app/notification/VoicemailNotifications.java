/*
 * Posts voicemail notifications as a group: one summary notification under the fixed id -1, and,
 * unless retrying, a child notification for the vnote in the same group. A child's call, SMS,
 * delete and tap intents all use its id as their request code. Nothing is posted when the
 * notification mode is 0, the count is 0, or POST_NOTIFICATIONS is not granted on Android 13 and
 * later.
 */
package app.notification;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.audio2.BrandTheme;
import app.logging.DebugLog;
import app.permissions.PermissionUtils;

import base.BaseVnoteHelper;

import com.lanrerex.app.activities.FlavorActivity;
import com.lanrerex.app.receiver.SM_NotificationReceiver;
import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.vnotes.CM_VnotePlaybackForm;
import com.lanrerex.app.vnotes.VnoteManager;
import com.albebex.vvm.R;
import com.dallenia.common.app.AppApplication;

import notification.NotificationChannels;

import java.util.Date;

public class VoicemailNotifications {

   /**
    * ACTION_CALL places the call directly instead of opening a dialer, which requires the
    * CALL_PHONE permission.
    */
   private static PendingIntent buildCallIntent(Context context, String number, int notificationId) {
      Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
      callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      return PendingIntent.getActivity(context, notificationId,
              callIntent, PendingIntent.FLAG_UPDATE_CURRENT |
                      PendingIntent.FLAG_IMMUTABLE);
   }

   private static PendingIntent buildDeleteIntent(Context context, int notificationId, int vnoteId) {
      // Intent equality ignores extras but includes the data URI, so embedding both ids keeps
      // delete intents for different notifications or vnotes distinct. For example, notification
      // 12345 and vnote 7 give "notificationId:12345:7".
      Uri uri = Uri.parse("notificationId:" + notificationId + ":" + vnoteId);
      Intent intent = new Intent(context, SM_NotificationReceiver.class);
      intent.setAction("com.lanrerex.app.vnotes.intent.action.DELETE");
      intent.setDataAndNormalize(uri);
      intent.putExtra("key_notification_id", notificationId);
      intent.putExtra("key_vnote_id", vnoteId);
      return PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
   }

   private static PendingIntent buildSmsIntent(Context context, String phoneNumber, int notificationId) {
      // fromParts puts the number in the URI as an encoded scheme-specific part; ACTION_SENDTO
      // with the sms scheme opens a messaging app addressed to it.
      Uri uri = Uri.fromParts("sms", phoneNumber, null);
      Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
      smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      return PendingIntent.getActivity(context, notificationId,
              smsIntent, PendingIntent.FLAG_UPDATE_CURRENT |
                      PendingIntent.FLAG_IMMUTABLE);
   }

   /**
    * Posts the vnote group summary and, unless isRetrying is set, the notification for a single vnote.
    * 
    * @param context
    *           The context.
    * @param notifications
    *           Number of vnotes; nothing is shown when it is zero.
    * @param address
    *           Phone number used for the call and reply actions.
    * @param summaryText
    *           Text of the group summary.
    * @param title
    *           Title of the vnote notification.
    * @param message
    *           Text of the vnote notification.
    * @param vnoteUiid
    *           ID of the vnote.
    * @param vnoteType
    *           Type of the vnote.
    * @param iconBitmap
    *           Large icon of the vnote notification, may be null.
    * @param vnoteReceivedTimestamp
    *           Time the vnote was received; also used as the notification id.
    * @param isRetrying
    *           If true, only the group summary is updated.
    */
   public static void showVoicemailNotification(Context context, int notifications, String address,
                                                String summaryText, String title, String message, int vnoteUiid, long vnoteType, Bitmap iconBitmap,
                                                long vnoteReceivedTimestamp, boolean isRetrying) {
      // Mode 0 turns these notifications off entirely; no other mode value is checked here.
      int notificationMode = VnoteManager.getVttNotificationMode(context);

      if (notificationMode == 0 || notifications == 0) {
         return;
      }

      // The permission is checked against the application context, and when it is missing even the
      // summary is not posted.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
          !PermissionUtils.hasPermission(AppApplication.getAppContext(), Manifest.permission.POST_NOTIFICATIONS)) {
         DebugLog.logDebug(59, "showVoicemailNotification not adding notification due to POST_NOTIFICATIONS not granted");
         return;
      }

      // setGroupAlertBehavior(2) is GROUP_ALERT_CHILDREN, so only the children make an alert.
      // setNumber shows the vnote count, and setAutoCancel(false) keeps the summary after a tap.
      android.app.Notification summaryNotification =
              NotificationChannels.getNotificationBuilder(context, "VVM_Sound_based_notif_channel")
              .setSmallIcon(R.drawable.ic_notification)
              .setColor(BrandTheme.getPrimaryColor(context))

              .setContentTitle(summaryText)
              .setContentText(summaryText)

              .setWhen(vnoteReceivedTimestamp)
              .setOnlyAlertOnce(true)

              .setGroupAlertBehavior(2)
              .setAutoCancel(false)
              
              .setNumber(notifications)
              .setStyle(new NotificationCompat.BigTextStyle().bigText(summaryText))
              .setGroup("com.lanrerex.app.notifications.types.GROUP_KEY_VNOTE")
              .setGroupSummary(true)
              .build();

      DebugLog.logDebug(59, "Updating summary notification text to: '%s'", summaryText);

      NotificationManager notificationManager = (NotificationManager) 
         context.getSystemService(Context.NOTIFICATION_SERVICE);
            
      // The fixed id means each call replaces the single summary, including calls made while
      // retrying.
      notificationManager.notify(-1, summaryNotification);            
            
      if (!isRetrying) {
         // The narrowing cast keeps the low 32 bits of the millisecond timestamp, so 4294967297
         // becomes 1, and the result can be negative.
         int notificationId = (int) vnoteReceivedTimestamp;
         BrandTheme.applyBrandTheme(FlavorActivity.getVvmBrandList());
         DebugLog.logInfo(59, new Date(vnoteReceivedTimestamp).toLocaleString());
         
         // setDefaults(7) combines sound, vibration and lights (1|2|4). The delete intent is sent
         // to SM_NotificationReceiver when the user dismisses this vnote's notification.
         NotificationCompat.Builder notificationBuilder =  NotificationChannels.getNotificationBuilder(context, "VVM_Sound_based_notif_channel")
                 .setSmallIcon(R.drawable.ic_notification)
                 .setColor(BrandTheme.getPrimaryColor(context))

                 .setContentTitle(title)
                 .setContentText(message)

                 .setWhen(vnoteReceivedTimestamp)
                 .setDefaults(7)
                 .setOnlyAlertOnce(true)
                 .setAutoCancel(true)
              
                 .setDeleteIntent(buildDeleteIntent(context, notificationId, vnoteUiid));
                 // This is the same URI format as the delete intent, so the tap intent also stays
                 // distinct for each notification and vnote.
                 Uri uri = Uri.parse("notificationId:" + notificationId + ":" + vnoteUiid);
         // Playback opens directly only for a nonzero vnote id of voice, transcription or video
         // type, and anything else opens the inbox. FLAG_CANCEL_CURRENT cancels any matching
         // earlier PendingIntent before a new one is made.
         if ((vnoteUiid != 0) &&
                 (BaseVnoteHelper.isVoice((int) vnoteType) || BaseVnoteHelper.isTranscription((int) vnoteType) || BaseVnoteHelper.isVideoType((int) vnoteType))) {
            Intent intent = new Intent(context, CM_VnotePlaybackForm.class);
             intent.setDataAndNormalize(uri);
             intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
             intent.putExtra("vnoteid", vnoteUiid);
             intent.putExtra("vnotedir", 3);
             notificationBuilder.setContentIntent( 
                   PendingIntent.getActivity(context, notificationId,
                           intent, PendingIntent.FLAG_CANCEL_CURRENT |
                                   PendingIntent.FLAG_MUTABLE));
         } else {
            Intent intent = new Intent(context, CM_VnoteInbox.class);
             intent.setDataAndNormalize(uri);
             intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                     Intent.FLAG_ACTIVITY_CLEAR_TOP);
             notificationBuilder.setContentIntent( 
                   PendingIntent.getActivity(context, notificationId,
                           intent, PendingIntent.FLAG_CANCEL_CURRENT |
                                   PendingIntent.FLAG_MUTABLE));
         }

         Bitmap largeBitmap = (iconBitmap != null ? iconBitmap : null);
         if (largeBitmap != null) {
            // Scales to the platform's large-icon width and the app's large-icon height, with
            // filtering off.
            int width = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
            int height = context.getResources().getDimensionPixelSize(R.dimen.notification_large_icon_height);
            largeBitmap = Bitmap.createScaledBitmap(largeBitmap, width, height, false);
            notificationBuilder.setLargeIcon(largeBitmap);
         }
         
         notificationBuilder.setTicker(summaryText);

         if ((address != null) && !address.isEmpty()) {
            notificationBuilder.addAction(R.drawable.ics_action_call,
                    context.getString(R.string.menu_call), buildCallIntent(context, address, notificationId));
            notificationBuilder.addAction(R.drawable.ics_action_replay,
                    context.getString(R.string.menu_reply_sms), buildSmsIntent(context, address, notificationId));
         }
         DebugLog.logDebug(59, "notifications: "+notifications);
         // Uses the same group key as the summary, with groupSummary set to false, so this
         // notification appears as a child under the summary posted above.
         notificationBuilder.setGroup("com.lanrerex.app.notifications.types.GROUP_KEY_VNOTE");
         
         notificationBuilder.setGroupSummary(false);
         notificationBuilder.setOnlyAlertOnce(true);
         DebugLog.logDebug(59, "Adding notification for vnoteid: %d", vnoteUiid);
         notificationManager.notify(notificationId, notificationBuilder.build());
      }
   }
}
