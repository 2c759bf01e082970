/*
 * State machine step that stops the machine while the active network is not connected and releases
 * it when a connection returns, meanwhile deciding whether a waiting StatusListener may proceed.
 * execute records the machine and seeds the step from the current network state. canHandle reads
 * that state again on each request and answers through the request's onStatus, and updateSignal
 * does the release or stop.
 */
package app.device2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.logging.DebugLog;
import app.telephony.StateMachine;
import app.telephony.StatusListener;

import com.lanrerex.integration.app.CM_App;

import netstate.BaseStateMachine;

public class NoSignalStep extends StateMachine {
    /**
     * Set by execute. canHandle dereferences it, so execute must run first.
     */
    BaseStateMachine callback = null;
    StatusListener request = null;
    /**
     * Set when a request is let through while the machine is at its initial code with no
     * connection, so only one such request passes; it is cleared when a signal is reported.
     */
    boolean blocked = false;

    public NoSignalStep() {
        super(11);
    }

    @Override
    public String getName() {
        return "NoSignal";
    }

    @Override
    public void execute(BaseStateMachine machine) {
        callback = machine;
        // Initialize state.
        ConnectivityManager connectivityManager = (ConnectivityManager)
                CM_App.getInstance().getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A missing active network is treated as DISCONNECTED, so execute reports no signal.
        NetworkInfo.State state =
                (activeNetwork != null) ? activeNetwork.getState() : NetworkInfo.State.DISCONNECTED;
        if (!NetworkInfo.State.CONNECTED.equals(state)) {
            updateSignal(true, 0);
        } else {
            updateSignal(false, 0);
        }
    }

    @Override
    public void onTick(BaseStateMachine machine) {
    }

    @Override
    public boolean canHandle(StatusListener request) {
        // local caller should always be non-null
        DebugLog.assertCondition(request != null);
        this.request = request;
        ConnectivityManager connectivityManager = (ConnectivityManager)
                CM_App.getInstance().getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
        if (activeNetwork != null) {
            state = activeNetwork.getState();
        }
        // SUSPENDED counts as no signal and refuses the request without calling onStatus.
        if (NetworkInfo.State.SUSPENDED.equals(state)) {
            updateSignal(true, 0);
            return false;
        }
        if (NetworkInfo.State.CONNECTED.equals(state)) {
            if (isActive()) {
                updateSignal(false, 0);
            }
            this.request.onStatus(this.callback.getCurrentCode());
            return true;
        } else if (this.blocked) {
            DebugLog.logInfo(23, "block request");
            updateSignal(true, 0);
            return false;
        } else {
            DebugLog.logInfo(23, "grant it to request for network");
            // At the initial code, the request is answered with the next code and further requests
            // are blocked until a connection returns; at any other code it gets the current code.
            if (this.callback.getCurrentCode() == getInitialState()) {
                blocked = true;
                this.request.onStatus(this.callback.getNextCode());
            } else {
                this.request.onStatus(this.callback.getCurrentCode());
            }
            return true;
        }
    }

    /**
     * With signal, it clears blocked, releases the machine if this step is active, and always
     * calls notifyPending. Without signal, it asks the machine to stop on this step, passing
     * trigger as the source, but only when the step is not already active. Before execute it does
     * nothing.
     */
    public void updateSignal(boolean noSignal, int trigger) {
        if (callback != null) {
            if (!noSignal) {
                this.blocked = false;
                if (isActive()) {
                    DebugLog.logInfo(23, "Available");
                    this.callback.releaseHandler(this);
                }

                this.callback.notifyPending();
                return;
            } else if (!isActive()) {
                DebugLog.logInfo(23, "No Signal");
                this.callback.requestStop(this, trigger);
            }

        }
    }
}
