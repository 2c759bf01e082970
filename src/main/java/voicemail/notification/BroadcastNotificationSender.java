/*
 * Delivers a notification as an ordered broadcast Intent built from its action and Bundle, and
 * addresses it to the application's own package.
 */
package voicemail.notification;

import android.content.Context;
import android.content.Intent;

import com.dallenia.common.app.AppApplication;
import com.dallenia.common.voicemail.service.VoicemailService;

import logging.LogFactory;

public class BroadcastNotificationSender implements NotificationSink {

    private static LogFactory logger = LogFactory.getInstance();

    private Context context;

    public BroadcastNotificationSender(Context context) {
        this.context = context;
    }

    @Override
    public void send(VoicemailService notification) {
        logger.log(String.format("Broadcasting notification: %s", notification));
        Intent intent = new Intent(notification.getAction());
        intent.putExtras(notification.getBundle());
        // Setting the package limits delivery to receivers in this app; the package name comes
        // from the application context, not from the stored context.
        intent.setPackage(AppApplication.getAppContext().getApplicationContext().getPackageName());
        // A null permission means receivers need no permission to get the broadcast.
        context.sendOrderedBroadcast(intent, null);
    }
}
