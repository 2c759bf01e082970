package app.device2;

import android.telephony.ServiceState;

import app.logging.DebugLog;
import app.telephony.StateMachine;
import netstate.BaseStateMachine;

public class EmergencyBlocker extends StateMachine {
	BaseStateMachine controller = null;
	
	public EmergencyBlocker() {
		super(3);
	}

	@Override
	public String getName() { return "Emergency"; }
	
	@SuppressWarnings("deprecation")
	@Override
	public void execute(BaseStateMachine controller) {
		this.controller = controller;
		
		ServiceState ss = new ServiceState();
		if (ss.getState() == ServiceState.STATE_EMERGENCY_ONLY)
			setState(true, 0);
		else
			setState(false, 0);
	}

	@Override
	public void onTick(BaseStateMachine controller) {
		
	}
	
	/**
	 * Uses requestSuspend and releaseHandlerSuspend, not stop and release. Acts only on a
	 * transition, and does nothing before execute stores a controller.
	 */
	public void setState(boolean suspend, int CtrlEnabled) {
		if (controller != null) {
			if (!suspend && this.isActive()) {
				DebugLog.logInfo(23, "Off");
				controller.releaseHandlerSuspend(this);
			} else if (suspend && !this.isActive()) {
				DebugLog.logInfo(23, "On");
				controller.requestSuspend(this);
			}
		}
	}

}
