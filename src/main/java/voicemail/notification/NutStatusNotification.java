/*
 * Builds notifications for the XCLOSE_NUT_STATUS_UPDATE action carrying one boolean: true from
 * nutStatusOn and false from nutStatusOff.
 */
package voicemail.notification;

import android.os.Bundle;

public class NutStatusNotification extends VoicemailNotification {

    public static NutStatusNotification nutStatusOff() {
        return new Builder()
                .setStatus(false)
                .build();
    }

    public static NutStatusNotification nutStatusOn() {
        return new Builder()
                .setStatus(true)
                .build();
    }

    public static class Builder {
        private Bundle bundle;

        public Builder() {
            bundle = new Bundle();
        }

        /**
         * Written with putBoolean, so readers must use getBoolean. A Builder that is never given a
         * status leaves the key absent, and getBoolean reads an absent key as false.
         */
        public Builder setStatus(boolean status) {
            bundle.putBoolean("xclose_nut_status_key", status);
            return this;
        }

        public NutStatusNotification build() {
            return new NutStatusNotification(bundle);
        }
    }

    protected NutStatusNotification(Bundle bundle) {
        super("com.dallenia.vmserver.omtp.action.XCLOSE_NUT_STATUS_UPDATE", bundle);
    }
}
