/*
 * Builds the greetings-status-update notification, which carries an update type and a greeting id.
 * The of() factory returns a Builder, not a notification, so build() must still be called.
 */
package voicemail.notification;

import android.os.Bundle;

import greeting.RequestOptions2;

public class GreetingsStatusUpdateNotification extends VoicemailNotification {

    public static GreetingsStatusUpdateNotification.Builder of(RequestOptions2 updateType, String greetingId) {
        return new Builder()
                .setUpdateType(updateType)
                .setGreetingId(greetingId);
    }

    public static class Builder {
        private Bundle bundle;

        public Builder() {
            bundle = new Bundle();
        }

        /**
         * Both keys match the ones GreetingsErrorNotification writes for the update type and the
         * greeting id, so receivers read them the same way for both actions.
         */
        public GreetingsStatusUpdateNotification.Builder setUpdateType(RequestOptions2 updateType) {
            bundle.putSerializable("greeting_update_type", updateType);
            return this;
        }

        public GreetingsStatusUpdateNotification.Builder setGreetingId(String greetingId) {
            bundle.putSerializable("greeting_id", greetingId);
            return this;
        }

        public GreetingsStatusUpdateNotification build() {
            return new GreetingsStatusUpdateNotification(bundle);
        }
    }

    private GreetingsStatusUpdateNotification(Bundle bundle) {
        super("com.dallenia.vmserver.omtp.action.GREETINGS_STATUS_UPDATE", bundle);
    }
}
