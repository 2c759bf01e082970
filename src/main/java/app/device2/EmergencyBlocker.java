/*
 * Suspends the controller's work while the device reports emergency-only service, and lifts the
 * suspension otherwise. execute reads the service state when it can and hands the result to
 * setState. setState uses the controller's suspend and release-suspend calls instead of stop and
 * release, and isActive guards it so that repeated calls with the same flag have no effect.
 */
package app.device2;

import android.content.Context;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.lanrerex.integration.app.CM_App;

import app.logging.DebugLog;
import app.permission.PermissionHelper;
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
		
		// The device's current service state; without it (before Android 8 or without the phone
		// permission) the blocker waits for the SERVICE_STATE events.
		Context context = CM_App.getInstance().getApplicationContext();
		ServiceState ss = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PermissionHelper.hasPhoneStatePermission(context))
				? ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getServiceState() : null;
		// A null state, as before Android 8 or without the permission, counts as not
		// emergency-only and lifts any active suspension.
		if (ss != null && ss.getState() == ServiceState.STATE_EMERGENCY_ONLY)
			setState(true, 0);
		else
			setState(false, 0);
	}

	@Override
	public void onTick(BaseStateMachine controller) {
		
	}
	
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
