/*
 * Builds the greeting-action-complete notification, tagged with the action type and, on failure,
 * the exception. Both factories go through one Builder, whose Bundle becomes the extras.
 */
package voicemail.notification;

import android.os.Bundle;

import greeting.RequestOptions2;

public final class GreetingActionCompleteNotification extends VoicemailNotification {

    /**
     * Success carries only the type, so the exception key is absent.
     */
    public static GreetingActionCompleteNotification ofGreetingAction(RequestOptions2 type) {
        return new Builder()
                .setGreetingActionType(type)
                .build();
    }

    /**
     * The exception goes under sync_exception_flag, the same key that
     * SyncCompleteNotification.Builder.setException writes.
     */
    public static GreetingActionCompleteNotification ofGreetingActionError(RequestOptions2 type, Exception e) {
        return new Builder()
                .setGreetingActionType(type)
                .setSyncException(e)
                .build();
    }

    public static class Builder {
        private Bundle bundle = new Bundle();

        public Builder setGreetingActionType(RequestOptions2 type) {
            bundle.putSerializable("greeting_action_type", type);
            return this;
        }

        public Builder setSyncException(Exception e) {
            bundle.putSerializable("sync_exception_flag", e);
            return this;
        }

        public GreetingActionCompleteNotification build() {
            return new GreetingActionCompleteNotification(bundle);
        }
    }

    private GreetingActionCompleteNotification(Bundle bundle) {
        super("com.dallenia.vmserver.omtp.action.GREETING_ACTION_COMPLETE", bundle);
    }
}
