package app.device2;

import app.events.EventListener;
import app.events.EventManager;
import app.telephony.StateMachine;
import app.telephony.StatusListener;
import com.lanrerex.integration.app.CM_App;
import com.dallenia.utils.NetworkUtils;
import app.logging.DebugLog;
import netstate.BaseStateMachine;

public class ValidateDeviceBlocker extends StateMachine implements EventListener {
	BaseStateMachine controller = null;
	protected EventManager telephony = null;

	@Override
	public String getName() {
		return "ValidateDevice";
	}
	
	public ValidateDeviceBlocker() {
		super(12);
	};
	
	@Override
	public void onEvent(int eventType, int source, Object data, int param1, int param2) {

        switch (eventType) {
        // This is the event logged as a cellular network change, and it triggers a fresh
        // evaluation of the block state, as do the device's identifiers once they are read (81).
        case 81:
        case 82:
        	DebugLog.logDebug(23,"Received SYSTEM_EVENT_CELLULAR_NETWORK_CHANGE");
        	
        	updateBlockState();
        	break;
        }
	}
	
	
	@Override
	public void execute(BaseStateMachine controller) {
		this.controller = controller;
		// pause behavior will be updated according to the network state.
		
		telephony = EventManager.getInstance();
		// Unregistering first keeps a repeated execute() from adding a second registration of this
		// listener.
		telephony.unregisterListener(EventManager.defaultGroup(), this);
		telephony.registerListener(EventManager.defaultGroup(), this);
		
		updateBlockState();
	}
	
	@Override
	public boolean canHandle(StatusListener sl) {
		// Defers to parent
		return super.canHandle(sl);
    }

	@Override
	public void onTick(BaseStateMachine controller) {
		// nothing
	}
	
	public void setBlocked(boolean blocked, int blockLength) {
		// Define logic for on/off behavior of ValidateDevice
		if (controller != null) {
			// The controller is called only when the state actually changes, so repeating the
			// current value does nothing. blockLength is ignored.
			if (!blocked && isActive()) {
				DebugLog.logInfo(23,"ValidateDeviceBlocker Off");
				controller.releaseHandlerSuspend(this);
			} else if (blocked && !isActive()) {
				DebugLog.logInfo(23,"ValidateDeviceBlocker On");
				controller.requestSuspend(this);					
			}
		}		
	}
	
	protected void updateBlockState() {
		// Only network usability decides the outcome, and the MCC/MNC and GID1 values are fetched
		// just for the log.
		if (!NetworkUtils.canUseNetwork(CM_App.getInstance())) {
        	String mccmnc = CM_App.getMccMnc(CM_App.getInstance());
        	String gid1 = CM_App.getSimGid1(CM_App.getInstance());
        	DebugLog.logDebug(23,"Blocking: SIM not active or unsupported: %s|%s", mccmnc, gid1);
        	setBlocked(true, 0);
		} else {
        	String mccmnc = CM_App.getMccMnc(CM_App.getInstance());
        	String gid1 = CM_App.getSimGid1(CM_App.getInstance());
        	DebugLog.logDebug(23,"Unblocking: SIM is active and supported: %s|%s", mccmnc, gid1);
        	setBlocked(false, 0);
		}
	}
}
