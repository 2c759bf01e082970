// Stand-in for the client binding to the carrier's partner package installer service, which no device here has.
package upgrade;

import android.content.Context;

import installer.InstallerService;

public class InstallerConnection {

    private InstallerService.Listener listener;

    private InstallerConnection() {
    }

    public static InstallerConnection create(Context context) {
        return new InstallerConnection();
    }

    public void setListener(InstallerService.Listener listener) {
        this.listener = listener;
    }

    // There is no partner service to bind to, so the binding reports at once that the installer is not ready.
    public void bind() {
        if (listener != null) {
            listener.onInstallerNotReady();
        }
    }
}
