/*
 * Builds the PROVIDER notification, whose only content is an error cause inferred from phone
 * state; unlike the channel notifications it sets no connectivity status.
 */
package voicemail.notification;

import android.content.Context;
import android.os.Bundle;

import app.device.PhoneStateChecker;

public class ProviderNotification extends VoicemailNotification {

    /**
     * Priority order is airplane mode, missing SIM, SIM present but not ready, then UNKNOWN. For
     * example, an inserted SIM that is not ready, with airplane mode off, yields SIM_NOT_READY.
     * The builder is changed in place, and fromContext ignores the returned reference because it
     * is the same object.
     */
    private static Builder applyErrorCause(Context context, Builder builder) {
        PhoneStateChecker cm = new PhoneStateChecker(context);

        if (cm.isAirplaneModeOn()) {
            builder.setErrorCause(ErrorCause.AIRPLANE);
        } else if (cm.isSimAbsent()) {
            builder.setErrorCause(ErrorCause.SIM_ABSENT);
        } else if (!cm.isSimReady()) {
            builder.setErrorCause(ErrorCause.SIM_NOT_READY);
        } else {
            builder.setErrorCause(ErrorCause.UNKNOWN);
        }

        return builder;
    }

    public static ProviderNotification fromContext(Context context) {
        Builder builder = new Builder();
        applyErrorCause(context, builder);
        return builder.build();
    }

    public static class Builder {
        private Bundle bundle;

        public Builder() {
            bundle = new Bundle();
        }

        public Builder setErrorCause(ErrorCause cause) {
            bundle.putSerializable("error_cause", cause);
            return this;
        }

        public ProviderNotification build() {
            return new ProviderNotification(bundle);
        }
    }

    private ProviderNotification(Bundle bundle) {
        super("com.dallenia.vmserver.omtp.action.PROVIDER", bundle);
    }
}
