/*
 * Telephony listener used on the path before Q; its call-state and service-state callbacks forward
 * to the shared NetworkStateMonitor instance, which turns them into work requests.
 */
package app.device2;

import android.annotation.SuppressLint;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

class LegacyPhoneListener extends PhoneStateListener {
    final NetworkStateMonitor monitor;

    LegacyPhoneListener(NetworkStateMonitor monitor) {
        this.monitor = monitor;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        NetworkStateMonitor.getInstance().notifyCallState(state);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        NetworkStateMonitor.getInstance().notifyServiceState(serviceState);
    }
}
