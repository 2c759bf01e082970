/*
 * Base for every notification here: it stores the action string and Bundle passed by a subclass
 * builder and exposes them through VoicemailService. The Bundle is kept by reference, so builder
 * setters called after build() also change the built notification.
 */
package voicemail.notification;

import android.os.Bundle;

import com.dallenia.common.voicemail.service.VoicemailService;

public abstract class VoicemailNotification implements VoicemailService {

    private String action;
    private Bundle bundle;

    protected VoicemailNotification(String action, Bundle bundle) {
        this.action = action;
        this.bundle = bundle;
    }

    @Override public Bundle getBundle() {
        return bundle;
    }

    @Override public String getAction() {
        return action;
    }

    /**
     * Null values are skipped, and each other entry ends with " , ". For example, action A with
     * only time=5 gives Notification: [mAction: A; mBundle: {time=5 ,  }].
     */
    @Override public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Notification: [mAction: ").append(action)
            .append("; mBundle: {");

        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value != null) {
                builder.append(key)
                    .append("=")
                    .append(value.toString())
                    .append(" , ");
            }
        }

        builder.append(" }]");
        return builder.toString();
    }
}
