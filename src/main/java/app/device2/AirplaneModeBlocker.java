/*
 * Tracks airplane mode for a controller. execute stores the controller and passes the current
 * airplane-mode flag to setState. setState asks the controller to stop this handler when the mode
 * is on, and releases it when the mode is off. onTick only logs the airplane_mode_radios setting.
 */
package app.device2;

import android.content.Context;
import android.provider.Settings;

import com.lanrerex.integration.app.CM_App;
import com.dallenia.common.utils.CellularNetworkHelper;

import app.logging.DebugLog;
import app.telephony.StateMachine;
import netstate.BaseStateMachine;

public class AirplaneModeBlocker extends StateMachine {
	BaseStateMachine controller = null;
	
	public AirplaneModeBlocker() {
		super(2);
	}

	@Override
	public String getName() { return "AirplaneBlocker"; }
	
	@Override
	public void execute(BaseStateMachine controller) {
		this.controller = controller;
		setState(CellularNetworkHelper.isAirplaneModeOn(), 0);
	}
	
	@Override
	public void onTick(BaseStateMachine controller) {
		if (this.controller != null) {
			Context context = CM_App.getInstance().getApplicationContext();
			String radios = Settings.System.getString(context.getContentResolver(), "airplane_mode_radios");
			if (radios != null)
				DebugLog.logInfo(23, radios);
		}
	}
	
	public void setState(boolean suspend, int CtrlEnabled) {
		if (controller != null) {
			// isActive guards both branches, so repeated calls with the same flag do nothing, and
			// nothing happens at all until execute has stored a controller.
			if (!suspend && this.isActive()) {
				DebugLog.logInfo(23, "Off");
				controller.releaseHandler(this);
			} else if (suspend && !this.isActive()) {
				DebugLog.logInfo(23, "On");
				controller.requestStop(this, CtrlEnabled);
			}
		}
	}

}
