// Stand-in for Play in-app updates: walks Play's fake update manager through an update on request.
package testing;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

public class MockAppUpdateManager extends FakeAppUpdateManager {
    private int availableVersionCode;
    private boolean installStarted;

    public MockAppUpdateManager(Context context) {
        super(context);
    }

    public void setAvailableVersionCode(int versionCode) {
        availableVersionCode = versionCode;
    }

    public void setUpdateAvailable() {
        setUpdateAvailable(availableVersionCode);
    }

    /** The user accepts the offered update and its download runs to the end. */
    public void setUpdateDownloaded() {
        userAcceptsUpdate();
        downloadStarts();
        downloadCompletes();
    }

    public void setInstallStarted() {
        installStarted = true;
    }

    /** Completing an update whose install has started also finishes the install. */
    @Override
    public Task<Void> completeUpdate() {
        Task<Void> task = super.completeUpdate();
        if (installStarted) {
            installCompletes();
            installStarted = false;
        }
        return task;
    }
}
