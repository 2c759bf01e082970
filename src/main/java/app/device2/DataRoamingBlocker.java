/*
 * Stops the controller's work while the device is roaming and the data-roaming setting is off.
 * execute reads the roaming flag and passes it to setState. While roaming, setState registers a
 * content observer on secure settings, and every change it sees reruns execute, so turning data
 * roaming on or off is picked up. When roaming ends, setState removes the observer and releases
 * the handler.
 */
package app.device2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.integration.app.CM_App;

import app.logging.DebugLog;
import app.telephony.StateMachine;
import app.telephony.StatusListener;
import netstate.BaseStateMachine;

public class DataRoamingBlocker extends StateMachine {
	BaseStateMachine controller = null;
	RoamingObserver observer = null;
	
	boolean enabled = false;

	public DataRoamingBlocker() {
		super(7);			
	}
	
	class RoamingObserver extends ContentObserver {
		@Override
		public boolean deliverSelfNotifications() {
			// Returning true also delivers notifications marked as self changes, so those rerun
			// execute as well.
			return true;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Calls the outer execute with the controller stored by the last execute, which stores
			// that same value again.
			execute(controller);
		}

		public RoamingObserver(Handler handler) {
			super(handler);
		}
	}

	@Override
	public String getName() { return "DataRoaming"; }
	
	@Override
	public boolean canHandle(StatusListener changeResult) {
		return false;
	}

	@Override
	public void execute(BaseStateMachine controller) {
		this.controller = controller;
		Context ctl = CM_App.getInstance().getApplicationContext();
		ConnectivityManager connManager = (ConnectivityManager)ctl.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager != null) {
			NetworkInfo netinfo = connManager.getNetworkInfo(this.controller.getPhoneId());
			// When the connectivity service or the network info is null, setState is not called,
			// so the observer and the handler keep their current state.
			if (netinfo != null) {
				DebugLog.logDebug(23, "InitDoProcessingCB roaming = " + netinfo.isRoaming() + " isDataRoamingEnabled = " + VnoteManager.isDataRoaming());
				if (netinfo.isRoaming()) {
					DebugLog.logDebug(23, "InitDoProcessingCB currently roaming");
					setState(true, 0);
				} else {
					DebugLog.logDebug(23, "InitDoProcessingCB not currently roaming");
					setState(false, 0);
				}
			}
		}
	}
	
	@Override
	public void onTick(BaseStateMachine controller) {
	}
	
	public void setState(boolean suspend, int CtrlEnabled) {
		if (controller != null) {
			if (!suspend) {
				if (observer != null) {
					Context ctl = CM_App.getInstance().getApplicationContext();
					ContentResolver cr = ctl.getContentResolver();
					cr.unregisterContentObserver(observer);
					observer = null;
				}
				if (this.isActive()) {
					DebugLog.logInfo(23, "Off");
					controller.releaseHandler(this);
				}
			} else if (suspend) {
				if (observer == null) {
					// new Handler() needs a Looper on the calling thread, so one is prepared if
					// missing, and the observer's callbacks are posted to that thread.
					if (Looper.myLooper() == null) {
						Looper.prepare();						}
					observer = new RoamingObserver(new Handler());
					Context ctl = CM_App.getInstance().getApplicationContext();
					ContentResolver cr = ctl.getContentResolver();
					cr.registerContentObserver(Settings.Secure.CONTENT_URI, true, observer);
				}
				if (!this.isActive()) {
					// With data roaming enabled the handler stays inactive, and only the observer
					// keeps watching for the setting to change.
					if (!VnoteManager.isDataRoaming()) {
						DebugLog.logInfo(23, "Data roaming not enabled");
						controller.requestStop(this, CtrlEnabled);
					} else {
						DebugLog.logInfo(23, "Data roaming enabled");
					}
				}
			}
		}
	}

}
