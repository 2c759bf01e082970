package upgrade;

import app.net.UpgradeManager;

/**
 * Told by VnoteManager about a self-update: that one is available (with the alert to show) or
 * that the check was cancelled.
 */
public interface UpgradeListener {
    void onUpgradeAvailable(UpgradeManager.UpgradeInfo upgradeInfo, int alertId);

    void onUpgradeCancel(int reason);
}
