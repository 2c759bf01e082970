/*
 * Holds one lazily created instance and a shared UpgradeService, and forwards register, pause,
 * unregister and finish to that service.
 */
package app.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.logging.DebugLog;
import updater.UpgradeService;
import updater.UpgradeService.UpdateListener;

public class UpgradeManager2 {

	private static UpgradeManager2 instance;
	private Context context;
	private static UpgradeService service;

	/**
	 * Only the first context is kept; later arguments are ignored.
	 */
	public static UpgradeManager2 getInstance(Context context) {
		if (instance == null) {
			instance = new UpgradeManager2();
			service = new UpgradeService(context);
			instance.context = context;
		}
		return instance;
	}

	public void register(UpdateListener l) {
		service.register(l);
	}

	public void pause() {
		service.pause();
	}

	public void unregister(UpdateListener l) {
		service.unregister(l);
	}

	/**
	 * Returns 2 when there is no context or the service rejects the update, and 1 when the update
	 * started. The intent's action tells the service what to signal when the update completes.
	 */
	protected int startUpdate() {
		DebugLog.logDebug(6, "Upgrade: SMI ->  in startUpdate()");
		if (this.context != null) {

			Intent intent = new Intent(context, Activity.class);
			intent.setAction("com.lanrerex.app.vnotes.ACTION_UPDATE_COMPLETED");

			String pkg = com.lanrerex.app.vnotes.VnoteManager.getAppContext()
					.getPackageName();
			String url = UpgradeManager.buildVersionJsonUrl();
			
			DebugLog.logInfo(23, "Upgrade: SMI ->  upgrade json url: " + url);

			boolean success = service.startUpdate(url, pkg, intent);

			if (!success) {
				return 2;
			}

		} else {
			DebugLog.logDebug(6, "Upgrade: SMI ->  mActivity is null!!!");
			return 2;
		}

		return 1;

	}

	public void finish() {
		service.finish();
	}

}
