/*
 * Adapts Android's TelephonyCallback call-state and service-state callbacks to the single Listener
 * given at construction, passing each value through unchanged.
 */
package app.device2;

import android.telephony.ServiceState;
import android.telephony.TelephonyCallback;

public class TelephonyStateAdapter extends TelephonyCallback implements TelephonyCallback.CallStateListener, TelephonyCallback.ServiceStateListener {

    public interface Listener {
        void onCallState(int state);
        void onServiceStateChanged(ServiceState state);
    }

    private Listener listener;

    public TelephonyStateAdapter(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCallStateChanged(int state) {
        // Called with no null check, so the constructor needs a non-null listener.
        listener.onCallState(state);
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        listener.onServiceStateChanged(serviceState);
    }
}
