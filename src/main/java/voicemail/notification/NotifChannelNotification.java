/*
 * Builds notification-channel connectivity notifications: OK, message waiting, a timeout failure,
 * or a failure whose cause is inferred from phone state. Every factory writes connectivity_status,
 * and the failures also write error_cause, into the Bundle sent under the NOTIF_CHANNEL action.
 */
package voicemail.notification;

import android.content.Context;
import android.os.Bundle;

import app.device.PhoneStateChecker;

public class NotifChannelNotification extends VoicemailNotification {

    /**
     * Narrower than the data-channel check: it detects only airplane mode and a missing SIM, in
     * that order. Any other state, including Wi-Fi or roaming, becomes UNKNOWN.
     */
    private static void applyErrorCause(Context context, Builder builder) {
        PhoneStateChecker cm = new PhoneStateChecker(context);

        if (cm.isAirplaneModeOn()) {
            builder.setErrorCause(ErrorCause.AIRPLANE);
        } else if (cm.isSimAbsent()) {
            builder.setErrorCause(ErrorCause.SIM_ABSENT);
        } else {
            builder.setErrorCause(ErrorCause.UNKNOWN);
        }
    }

    public static NotifChannelNotification fromContext(Context context) {
        Builder builder = new Builder()
                .setConnectivityStatus(ConnectivityStatus.CONNECTIVITY_KO);

        applyErrorCause(context, builder);

        return builder.build();
    }

    /**
     * Delegates straight to fromContext with nothing added, so both give the same result and throw
     * the same exceptions.
     */
    public static NotifChannelNotification fromContextSafe(Context context) {
        return fromContext(context);
    }

    public static NotifChannelNotification connectivityOk() {
        return new Builder()
                .setConnectivityStatus(ConnectivityStatus.CONNECTIVITY_OK)
                .build();
    }

    /**
     * Reports TIMEOUT without consulting device state, unlike fromContext.
     */
    public static NotifChannelNotification connectivityKo() {
        return new Builder()
                .setConnectivityStatus(ConnectivityStatus.CONNECTIVITY_KO)
                .setErrorCause(ErrorCause.TIMEOUT)
                .build();
    }

    /**
     * MESSAGE_WAITING goes in the same connectivity_status key as OK and KO, with no error cause.
     */
    public static NotifChannelNotification messageWaiting() {
        return new Builder()
                .setConnectivityStatus(ConnectivityStatus.MESSAGE_WAITING)
                .build();
    }

    public static class Builder {
        private Bundle bundle;

        public Builder() {
            bundle = new Bundle();
        }

        public Builder setConnectivityStatus(ConnectivityStatus status) {
            bundle.putSerializable("connectivity_status", status);
            return this;
        }

        public Builder setErrorCause(ErrorCause cause) {
            bundle.putSerializable("error_cause", cause);
            return this;
        }

        public NotifChannelNotification build() {
            return new NotifChannelNotification(bundle);
        }
    }

    private NotifChannelNotification(Bundle bundle) {
        super("com.dallenia.vmserver.omtp.action.NOTIF_CHANNEL", bundle);
    }
}
