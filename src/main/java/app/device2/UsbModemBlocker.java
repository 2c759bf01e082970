/*
 * Keeps the controller passed to execute and otherwise stays idle: canHandle always returns false
 * and onTick does nothing, so it makes no suspend requests itself.
 */
package app.device2;

import app.telephony.StateMachine;
import app.telephony.StatusListener;
import netstate.BaseStateMachine;

public class UsbModemBlocker extends StateMachine {

	BaseStateMachine controller = null;
	
	@Override
	public String getName() {
		return "UsbModem";
	};

	public UsbModemBlocker() {
		super(5);
	};	

	@Override
	public void execute(BaseStateMachine controller) {
		this.controller = controller;
	}

	@Override
	public boolean canHandle(StatusListener sl) {
		return false;
	}

	@Override
	public void onTick(BaseStateMachine controller) {
	}

}
