/*
 * Builds message notifications with a time, sender, duration and new-deposit flag, sent under the
 * MESSAGE action and assembled directly through the Builder, since no factory exists.
 */
package voicemail.notification;

import android.os.Bundle;

public class MessageNotification extends VoicemailNotification {

    public static class Builder {
        private Bundle bundle;

        public Builder() {
            bundle = new Bundle();
        }

        public Builder setTime(long value) {
            bundle.putLong("time", value);
            return this;
        }

        public Builder setSender(String value) {
            bundle.putString("sender", value);
            return this;
        }

        public Builder setDuration(long value) {
            bundle.putLong("duration", value);
            return this;
        }

        /**
         * Returns void, so it cannot be chained and must be its own statement before build().
         * Without this call the flag key is absent rather than false.
         */
        public void markNewMessageDeposited() {
            bundle.putBoolean("new_message_deposited", true);
        }

        public MessageNotification build() {
            return new MessageNotification(bundle);
        }
    }

    /**
     * Protected, unlike most siblings, so subclasses may call it with their own Bundle.
     */
    protected MessageNotification(Bundle bundle) {
        super("com.dallenia.vmserver.omtp.action.MESSAGE", bundle);
    }
}
