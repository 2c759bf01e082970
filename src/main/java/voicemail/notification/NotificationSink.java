/*
 * Destination for notifications; BroadcastNotificationSender delivers them as broadcasts.
 */
package voicemail.notification;

import com.dallenia.common.voicemail.service.VoicemailService;

public interface NotificationSink {

    void send(VoicemailService notification);
}
