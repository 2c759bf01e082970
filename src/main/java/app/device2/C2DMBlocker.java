package app.device2;

import app.config2.Switches;
import app.config4.ConfigManager;
import app.events.EventListener;
import app.events.EventManager;
import app.telephony.StateMachine;
import netstate.BaseStateMachine;

public class C2DMBlocker extends StateMachine implements EventListener {
	BaseStateMachine controller = null;
	protected EventManager telephony = null;
	boolean pending = false;

	public C2DMBlocker() {
		super(10);
	}

	@Override
	public void handleEvent(int event, BaseStateMachine controller) {
		// The state is captured before the parent runs, because the parent call may change
		// currentState.
		int oldState = currentState;

		// Use default state machine behavior to begin with
		super.handleEvent(event, controller);
		
		// Moving from state 1 to state 0 on event 0 notifies the controller
		if (event == 0 && oldState == 1 && currentState == 0) {			
			controller.notifyObservers();
		}
	}

	@Override
	public void onEvent(int eventType, int source, Object data, int param1, int param2) {

		switch (eventType) {
		// Event 53 triggers a fresh evaluation of the block state.
		case 53:
			updateBlockState();
			break;
		}
	}

	@Override
	public String getName() {
		return "C2DMBlocker";
	}

	@Override
	public void execute(BaseStateMachine controller) {
		this.controller = controller;

		// pause behavior will be updated according to the network state.
		telephony = EventManager.getInstance();
		telephony.registerListener(EventManager.defaultGroup(), this);

		updateBlockState();
	}

	public void setBlocked(boolean blocked, int blockLength) {
		// Define logic for on/off behavior of C2DMBlocker

		if (controller != null) {
			// There is no isBlocked() check here, so every update sends a suspend request or a
			// release, even when the state is unchanged.
			if (!blocked) {
				controller.releaseHandlerSuspend(this);
				
			} else if (blocked) {
				controller.requestSuspend(this);
			}
		}
	}

	protected void updateBlockState() {
		// Blocked only while the switch is 1 and no device ID is stored
		String deviceID = ConfigManager.getInstance().getStringOr(1536, 0, null);
		if (Switches.retryLimit == 1) {
			// An empty device ID counts as missing. Any switch value other than 1 always unblocks.
			if (deviceID != null && deviceID.length() > 0) {
				setBlocked(false, 0);
			} else {
				setBlocked(true, 0);
			}
		} else {
			setBlocked(false, 0);
		}
	}
}
