/*
 * State machine step that stops the machine while the radio is reported powered off and releases
 * it once the radio is on. For the duration of the stop, it subscribes the machine to phone-state
 * messages.
 */
package app.device2;

import android.telephony.ServiceState;

import app.logging.DebugLog;
import app.telephony.StateMachine;

import netstate.BaseStateMachine;

public class RadioPowerStep extends StateMachine {
    BaseStateMachine callback = null;

    public RadioPowerStep() {
        super(1);
    }

    @Override
    public String getName() {
        return "RadioPower";
    }

    @Override
    public void execute(BaseStateMachine machine) {
        this.callback = machine;
        // Initialize state.
        final ServiceState serviceState = new ServiceState();
        // The state comes from a newly built ServiceState; any value other than STATE_POWER_OFF is
        // taken to mean the radio is on.
        int state = serviceState.getState();
        if (state == ServiceState.STATE_POWER_OFF) {
            updateRadioPower(true, 0);
        } else {
            // Assume radio service is on.
            updateRadioPower(false, 0);
        }
    }

    @Override
    public void onTick(BaseStateMachine machine) {
    }

    /**
     * When the radio is on and the step is active, it drops the machine from NetworkStateMonitor's
     * phone list (flag 4) and releases it. When the radio is off and the step is inactive, it adds
     * the machine to that list, which starts telephony listening, and requests a stop with
     * StatusSource as the source. Before execute, callback is null and nothing happens.
     */
    public void updateRadioPower(boolean radioOff, int StatusSource) {
        if (callback != null) {
            if (!radioOff) {
                if (isActive()) {
                    final NetworkStateMonitor networkStateMonitor =
                            NetworkStateMonitor.getInstance();
                    networkStateMonitor.removeListener(
                            4,
                            callback);
                    DebugLog.logInfo(23, "Ready");
                    this.callback.releaseHandler(this);
                }
            } else if (!isActive()) {
                final NetworkStateMonitor networkStateMonitor =
                        NetworkStateMonitor.getInstance();
                networkStateMonitor.addListener(
                        4,
                        callback);
                DebugLog.logInfo(23, "Not Ready");
                this.callback.requestStop(this, StatusSource);
            }
        }
    }
}
