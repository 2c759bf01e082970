// Stand-in for the carrier's on-device update service client; no device here runs that service.
package updater;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class UpgradeService {

    public interface UpdateListener {
    }

    private final List<UpdateListener> listeners = new ArrayList<UpdateListener>();

    public UpgradeService(Context context) {
    }

    public void register(UpdateListener listener) {
        listeners.add(listener);
    }

    public void unregister(UpdateListener listener) {
        listeners.remove(listener);
    }

    public void pause() {
    }

    public void finish() {
        listeners.clear();
    }

    // Without the carrier service nothing can take the update, so the request is not started.
    public boolean startUpdate(String versionUrl, String packageName, Intent completionIntent) {
        return false;
    }
}
