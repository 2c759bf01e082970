package netstate;

import androidx.work.Data;

import app.events.EventManager;
import app.logging.DebugLog;
import app.messaging.MessageHandler;

/**
 * Turns the airplane, service-state and connectivity actions into one cellular network change
 * event (82), posted only when one of the three states really changes; ValidateDeviceBlocker
 * re-evaluates the SIM on it.
 */
public class ConnectivityMonitor implements MessageHandler {
    private static ConnectivityMonitor instance;

    private Boolean airplaneMode;
    private Integer serviceState;
    private Boolean connected;

    public static synchronized ConnectivityMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectivityMonitor();
        }
        return instance;
    }

    @Override
    public synchronized boolean handleMessage(String action, Data data) {
        boolean changed;
        if ("com.lanrerex.app.vnotes.AIRPLANE_MODE".equals(action)) {
            boolean on = data.getBoolean("Data2", false);
            changed = !Boolean.valueOf(on).equals(airplaneMode);
            airplaneMode = on;
        } else if ("com.lanrerex.app.vnotes.SERVICE_STATE".equals(action)) {
            int state = data.getInt("Data2", 0);
            changed = !Integer.valueOf(state).equals(serviceState);
            serviceState = state;
        } else if ("com.lanrerex.app.vnotes.CONNECTIVITY_ACTION".equals(action)) {
            boolean up = data.getBoolean("Data1", false);
            changed = !Boolean.valueOf(up).equals(connected);
            connected = up;
        } else {
            return false;
        }
        if (changed) {
            DebugLog.logDebug(67, "Cellular network change on " + action);
            EventManager.getInstance().postEvent(82, this, 0, 0);
        }
        return true;
    }
}
