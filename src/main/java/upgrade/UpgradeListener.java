package upgrade;

import app.net.UpgradeManager;

/**
 * Told by VnoteManager that a self-update is available, with the alert to show for it.
 */
public interface UpgradeListener {
    void onUpgradeAvailable(UpgradeManager.UpgradeInfo upgradeInfo, int alertId);
}
