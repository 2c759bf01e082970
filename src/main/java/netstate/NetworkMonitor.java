package netstate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanrerex.app.vnotes.VnoteManager;

import app.events.EventManager;

/**
 * The app's view of the data network: the active network type, the service state machine, and
 * whether a request that failed for want of a network may go again once the network is back.
 */
public class NetworkMonitor {
    private static NetworkMonitor instance = null;

    public static synchronized NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        return instance;
    }

    /**
     * The ConnectivityManager type of the active network, or -1 when there is none.
     */
    public int getActiveNetworkType() {
        Context context = VnoteManager.getAppContext();
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return (info == null || !info.isConnected()) ? -1 : info.getType();
    }

    /**
     * The network the transfer logs name: the active network type.
     */
    public int getNetworkId() {
        return getActiveNetworkType();
    }

    /**
     * Whether a request of client code that last failed with error is worth sending again now
     * that reason (a network unblock event) arrived: only failures of the network itself (no
     * error yet, or the transport codes 21, 22, 30, 31, 40-43) are, and only with a network up.
     */
    public boolean shouldRetry(int code, int error, int reason, int networkType) {
        boolean networkError = error == 0 || error == 21 || error == 22 || error == 30
                || error == 31 || (error >= 40 && error <= 43);
        return networkError && (networkType >= 0 || getActiveNetworkType() >= 0);
    }

    /**
     * Hands a radio event (11 available, 12 unavailable, 13 pending) of a phone to the event bus.
     */
    public void sendRadioEvent(int event, int phoneId, int status) {
        EventManager.getInstance().postEvent(event, this, phoneId, status);
    }

    public BaseStateMachine[] getAllMachines() {
        return new BaseStateMachine[] { ServiceStateMachine.getInstance() };
    }

    public BaseStateMachine getMachine(int phoneId) {
        for (BaseStateMachine machine : getAllMachines()) {
            if (machine.getPhoneId() == phoneId)
                return machine;
        }
        return null;
    }

    /**
     * The first machine in the available state, or null.
     */
    public BaseStateMachine getActiveMachine() {
        for (BaseStateMachine machine : getAllMachines()) {
            if (machine.getState() == 0)
                return machine;
        }
        return null;
    }
}
