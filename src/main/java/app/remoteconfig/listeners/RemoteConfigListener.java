/*
 * Lets a caller register callbacks for free-trial-rule status and ads-config sync messages.
 */
package app.remoteconfig.listeners;

public interface RemoteConfigListener {

    interface ConfigCallbacks {

        void onFreeTrialRules(StatusMessage status);

        void onVvmAdsConfig(SyncMessage status);
    }

    void setCallbacks(ConfigCallbacks callbacks);
}
