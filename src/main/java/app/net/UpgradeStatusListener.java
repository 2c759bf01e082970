/*
 * Receives an upgrade info record together with an integer status code.
 */
package app.net;

public interface UpgradeStatusListener {
	// callback interface
	public void onStatus(UpgradeManager.UpgradeInfo info, int status);
}
