/*
 * Shows and cancels notifications built from FCM messages. showNotification posts the notification
 * first and then logs it as shown. The message id serves as the notification id, so a later
 * message with the same id replaces the earlier notification, and cancelNotification removes one
 * by that id. The parcelled message travels in a bundle on the delete, button and tap intents.
 */
package app.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import analytics.VoicemailEventLogger;

import app.audio2.BrandTheme;

import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.albebex.vvm.R;
import com.google.android.fcm.base.FCMMessage;
import com.google.android.fcm.base.NotificationActionButton;
import com.google.android.fcm.messages.Notification;

import notification.NotificationChannels;

public class FcmNotificationHelper {

   public static void cancelNotification(Context context, int id) {
      NotificationManager notificationManager = (NotificationManager)
         context.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancel(id);
   }

   public static void showNotification(Context context, FCMMessage<Notification> fcmMessage) {
      showFcmNotification(context, fcmMessage);
      VoicemailEventLogger.logNotificationAction(fcmMessage, "NOTIFICATION_SHOWN");
   }

   private static void showFcmNotification(Context context, FCMMessage<Notification> fcmMessage) {
      int id = fcmMessage.messageId;
      Notification notification = fcmMessage.content;
      String bigText = notification.summary;
      NotificationActionButton button = fcmMessage.button;
      String title = fcmMessage.title;
      String message = fcmMessage.message;
      
      // The collapsed text is the summary, or the message when the summary is null or empty. The
      // expanded big text and the ticker always use the message.
      String msgText = (bigText == null || bigText.isEmpty()) ? fcmMessage.message : notification.summary;

      Bundle bundle = new Bundle();
      bundle.putParcelable("object", fcmMessage);

      Intent deleteIntent = new Intent(context, CM_VnoteInbox.class);
      deleteIntent.setAction("NOTIFICATION_DELETED");
      deleteIntent.setPackage(context.getPackageName());
      deleteIntent.putExtras(bundle);
      // The request code is the current time in milliseconds cast to int, so each posted
      // notification usually gets its own delete PendingIntent instead of updating one made
      // earlier.
      PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(),
              deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
      
      // Uses the silent channel. setDefaults(-1) asks for every default (sound, vibration and
      // lights), though on Android 8 and later the channel's settings govern these.
      NotificationCompat.Builder notificationBuilder = NotificationChannels.getNotificationBuilder(context, "VVM_Silent_notif_channel")
              .setSmallIcon(R.drawable.ic_notification)
              .setColor(BrandTheme.getPrimaryColor(context))
              .setContentTitle(title)
              .setContentText(msgText)
              .setDefaults(-1)
              .setDeleteIntent(deletePendingIntent)

              .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
              .setSubText(title)

              .setAutoCancel(true);

      // The extra action is added only when a button exists and reports itself valid, and its
      // intent also carries the message bundle.
      if (button != null && button.isValid()) {
         notificationBuilder.addAction(R.drawable.ic_notification,
                 button.text, button.getPendingIntent(context, bundle));
      }

      notificationBuilder.setColor(BrandTheme.getPrimaryColor(context));

      // The tap intent comes from the notification's action and is set only when that action
      // is valid.
      NotificationActionButton actionButton = new NotificationActionButton("CONTENT_SHOWN", notification.action);
      if (actionButton.hasValidAction()) {
         notificationBuilder.setContentIntent(actionButton.getPendingIntent(context, bundle));
      }
      notificationBuilder.setTicker(message);

      NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      android.app.Notification builtNotification = notificationBuilder.build();
      notificationManager.notify(id, builtNotification);
   }
}
