// Stand-in for the carrier's partner package installer service: the callbacks it reports to its client.
package installer;

import updater.UpgradeService;

public class InstallerService {

    // The carrier's update service reports to the same listener.
    public interface Listener extends UpgradeService.UpdateListener {
        void onInstallerReady();

        void onInstallerNotReady();

        void onDownloadStarted();

        void onDownloadProgress(int progress);

        void onDownloadFinished(int result);

        void onInstallStarted(String packageName);

        void onInstallFinished(String packageName, int result, String message);

        void onUninstallStarted(String packageName);

        void onUninstallFinished(String packageName, int result, String message);
    }
}
