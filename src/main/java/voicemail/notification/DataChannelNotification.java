/*
 * Builds data-channel connectivity notifications: a success with only the OK status, an
 * authentication failure carrying the error, or a failure whose cause is inferred from phone
 * state. Each factory fills a Builder, whose Bundle becomes the notification's extras under the
 * DATA_CHANNEL action.
 */
package voicemail.notification;

import android.content.Context;
import android.os.Bundle;

import app.device.PhoneStateChecker;

import com.dallenia.common.utils.CellularNetworkHelper;

public class DataChannelNotification extends VoicemailNotification {

    /**
     * Checks run in a fixed priority and the first match wins: airplane mode, missing SIM, Wi-Fi
     * connected, roaming without data, else UNKNOWN. For example, with airplane mode on and no SIM
     * the cause is AIRPLANE, because the else-if chain never reaches the SIM check.
     */
    private static void applyConnectivityCause(Context context, Builder builder) {
        PhoneStateChecker cm = new PhoneStateChecker(context);

        if (cm.isAirplaneModeOn()) {
            builder.setErrorCause(ErrorCause.AIRPLANE);
        } else if (cm.isSimAbsent()) {
            builder.setErrorCause(ErrorCause.SIM_ABSENT);
        } else if (CellularNetworkHelper.isWifiConnected()) {
            builder.setErrorCause(ErrorCause.WIFI_ENABLED);
        } else if (cm.isRoamingWithoutData()) {
            builder.setErrorCause(ErrorCause.ROAMING);
        } else {
            builder.setErrorCause(ErrorCause.UNKNOWN);
        }
    }

    /**
     * The cause is fixed to AUTHENTICATION without looking at device state; authError is stored
     * under its own key beside it.
     */
    public static DataChannelNotification fromAuthError(AuthenticationError authError) {
        return new Builder()
                .setConnectivityStatus(ConnectivityStatus.CONNECTIVITY_KO)
                .setErrorCause(ErrorCause.AUTHENTICATION)
                .setAuthenticationError(authError)
                .build();
    }

    /*
     * Builds a failed-connectivity notification whose cause is taken from the device state.
     */
    public static DataChannelNotification fromContext(Context context) {
        Builder builder = new Builder()
                .setConnectivityStatus(ConnectivityStatus.CONNECTIVITY_KO);

        applyConnectivityCause(context, builder);

        return builder.build();
    }

    /**
     * No error_cause key is written, so receivers see only the OK status.
     */
    public static DataChannelNotification connected() {
        return new Builder()
                .setConnectivityStatus(ConnectivityStatus.CONNECTIVITY_OK)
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

        public Builder setAuthenticationError(AuthenticationError authError) {
            bundle.putSerializable("authentication_error", authError);
            return this;
        }

        public Builder setErrorCause(ErrorCause cause) {
            bundle.putSerializable("error_cause", cause);
            return this;
        }

        public DataChannelNotification build() {
            return new DataChannelNotification(bundle);
        }
    }

    private DataChannelNotification(Bundle bundle) {
        super("com.dallenia.vmserver.omtp.action.DATA_CHANNEL", bundle);
    }
}
