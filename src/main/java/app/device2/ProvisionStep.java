/*
 * State machine step that stops the machine while provisioning data is missing and releases it
 * once the data is present. execute records the machine, subscribes to EventManager's default
 * group and checks at once; events 60 and 81 trigger a fresh check. checkProvisioning reads the
 * MDN and NAI parts from ConfigManager and passes the outcome to updateProvisioned.
 */
package app.device2;

import app.config4.ConfigManager;
import app.events.EventListener;
import app.events.EventManager;
import app.http.ContactValidator;
import app.http.StringUtil;
import app.logging.DebugLog;
import app.telephony.StateMachine;
import app.telephony.StatusListener;

import netstate.BaseStateMachine;

public class ProvisionStep extends StateMachine implements EventListener {
    BaseStateMachine callback = null;
    protected EventManager provisioningClient = null;
    boolean provisioned = false;

    public ProvisionStep() {
        super(8);
    }

    @Override
    public void onEvent(int event, int filter, Object context,
                        int data1, int data2) {
        // Only these two events trigger a recheck; their data values are only logged, and every
        // other event is ignored.
        switch (event) {
            case (60):
                DebugLog.logDebug(23, "EventData1 " + data1
                        + " EventData2 " + data2);
                checkProvisioning();
                break;
            case (81/* SYSTEM_EVENT_DEVICE_PROPS_READ_FROM_SMF */):
                DebugLog.logDebug(23, "Received " +
                        "SYSTEM_EVENT_DEVICE_PROPS_READ_FROM_SMF");
                checkProvisioning();
                break;
        }
    }

    @Override
    public String getName() {
        return "Provision";
    }

    @Override
    public void execute(BaseStateMachine machine) {
        this.callback = machine;
        this.provisioningClient = EventManager.getInstance();
        this.provisioningClient.unregisterListener(EventManager.defaultGroup(), this);
        this.provisioningClient.registerListener(
                EventManager.defaultGroup(), this);
        checkProvisioning();
    }

    @Override
    public void onTick(BaseStateMachine machine) {
    }

    /**
     * Never accepts a request; this step acts on the machine only through updateProvisioned.
     */
    @Override
    public boolean canHandle(StatusListener request) {
        return false;
    }

    /**
     * When provisioned, it releases the machine if this step is active. When not provisioned, it
     * requests a stop with trigger as the source, but only when the step is not already active.
     * Nothing happens before execute sets callback.
     */
    public void updateProvisioned(boolean notProvisioned, int trigger) {
        if (callback != null) {
            if (!notProvisioned) {
                if (isActive()) {
                    DebugLog.logDebug(23, "Provisioned");
                    this.callback.releaseHandler(this);
                }
            } else if (!isActive()) {
                DebugLog.logWarn(23, "Not Provisioned");
                this.callback.requestStop(this, trigger);
            }

        }
    }

    protected void checkProvisioning() {
        ConfigManager provider = ConfigManager.getInstance();
        String mdn = provider.getStringOr(
                        0,
                        0,
                        "");

        // The NAI is built as two config values joined by '@', so with both values empty it is
        // just "@", which the check below treats as unprovisioned.
        String nai = provider.getStringOr(
                4,
                1,
                "") + '@'
                + provider.getStringOr(
                        6,
                        1,
                        "");

        String naiDomain = provider.getStringOr(
                        3,
                        0,
                        "");
        if (mdn != null) {
            DebugLog.logDebug(23, "Mdn: " + mdn);
        } else {
            DebugLog.logWarn(23, "Mdn: " + mdn);
        }

        if (nai != null) {
            DebugLog.logDebug(23, "Nai: " + nai + " NaiDomain: " + naiDomain);
        } else {
            DebugLog.logWarn(23, "Nai: " + nai);
        }

        // Provisioning needs an MDN accepted by ContactValidator and an NAI that is more than the separator.
        if ((ContactValidator.isContactAddress(mdn)) && (!StringUtil.isBlank(nai)) && (!"@".equals(nai))) {
            this.updateProvisioned(false, 0);
        } else {
            this.updateProvisioned(true, 0);
        }
    }
}
