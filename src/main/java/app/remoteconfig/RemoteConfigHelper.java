/*
 * Refreshes Firebase Remote Config and reads typed settings out of it. fetchAndActivate sets the
 * minimum fetch interval, applies bundled defaults with a bounded wait, then fetches and activates
 * asynchronously and notifies an optional callback. The getters read the "vvm_ads_config" JSON
 * through getConfigString, parse it with Gson into RemoteConfigData, and pick the flavor that
 * matches the current SIM. Nothing is cached, so each getter call re-reads and re-parses the
 * config.
 */
package app.remoteconfig;

import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.AppInfoUtils;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.PhoneNumberNormalizer;
import com.dallenia.common.utils.VvmOverrideProperties;

import defaults.RemoteConfigDefaults;
import app.log2.VvmLog;
import billing.BillingCredentials;
import configdata.FlavorSettings;
import app.freetrial.rules.FreeTrialRules;
import configdata.RemoteConfigData;
import configdata.SimInfo;
import update.UpdateInfo;

public class RemoteConfigHelper {

    public static void fetchAndActivate(String callingFrom, FetchCallback callback) {
        VvmLog.debug("FirebaseRemoteConfig: fetchAndActivateRemoteConfig called from %s", callingFrom);
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder remoteConfigSettings  = new FirebaseRemoteConfigSettings.Builder();

        // The -1 fallback means no override, so only a positive override is used. Otherwise the
        // interval is 43200 seconds, which is 12 hours.
        int fetchInterval = VvmOverrideProperties.getFirebaseRemoteConfigIntervalInSeconds(-1);
        if (fetchInterval > 0) {
            VvmLog.debug("FirebaseRemoteConfig: FetchAndActivate setting remote config fetch interval to %d seconds", fetchInterval);
            remoteConfigSettings.setMinimumFetchIntervalInSeconds((long) fetchInterval);
        } else {
            remoteConfigSettings.setMinimumFetchIntervalInSeconds(43200);
        }

        firebaseRemoteConfig.setConfigSettingsAsync(remoteConfigSettings.build());
        try {
            Task<Void> task = firebaseRemoteConfig.setDefaultsAsync(RemoteConfigDefaults.DEFAULTS);
            // Give the defaults up to 500 ms to be applied
            synchronized (task) {
                // Object.wait needs the task's monitor, which is why the synchronized block is
                // there. The task's outcome is not checked after the wait, so the fetch below
                // starts whether or not the defaults were applied.
                task.wait(500);
            }
        } catch (InterruptedException e) {
            VvmLog.error("FirebaseRemoteConfig exception waiting for setDefaultsAsync: "
                    + e.getMessage());
            e.printStackTrace();
        }

        VvmLog.debug("FirebaseRemoteConfig: '%s' after setDefaultsAsync: '%s'", getPrefixedKey("vvm_ads_config"), getConfigString("vvm_ads_config"));

        // Log whether the request succeeded or failed, then notify the callback
        firebaseRemoteConfig
                .fetchAndActivate()
                .addOnCompleteListener(task -> {
                    // The upgrade-check action is sent only after a successful fetch and
                    // activation.
                    if (task.isSuccessful()) {
                        VvmLog.debug("FirebaseRemoteConfig: '%s' after fetchAndActivate: %s", getPrefixedKey("vvm_ads_config"), getConfigString("vvm_ads_config"));
                        AppApplication.sendCheckUpgradeAction();
                    } else {
                        Exception e = task.getException();
                        VvmLog.error("FirebaseRemoteConfig: FetchAndActivate failed: " + ((e != null) ? e.getMessage() : ""));
                    }
                    // Success and cancellation notify here. A failure is left to the failure
                    // listener below, so the callback runs once for each outcome.
                    if (callback != null && (task.isSuccessful() || task.isCanceled())) {
                        callback.onComplete();
                    }
                })
                .addOnFailureListener(e -> {
                    VvmLog.error("FirebaseRemoteConfig: FetchAndActivate failed: %s", e.getMessage());
                    if (callback != null) {
                        callback.onComplete();
                    }
                });
    }

    /**
     * Returns null when no flavor matched, and also when the matched flavor has no credentials.
     */
    public static BillingCredentials getBillingCredentials(){
        FlavorSettings dishFlavorSettings = getDishFlavorSetting();
        if (dishFlavorSettings == null) {
            VvmLog.debug("FirebaseRemoteConfig :: getBillingCredentials dishFlavorSettings == null");
            return null;
        }
        return dishFlavorSettings.billingCredentials;
    }

    /**
     * Tries the prefixed key first and falls back to the bare key when that value is null or
     * empty. For example, with prefix "p_" it reads "p_vvm_ads_config" and then "vvm_ads_config".
     */
    public static String getConfigString(String key) {
        String value = FirebaseRemoteConfig.getInstance().getString(getPrefixedKey(key));
        if (TextUtils.isEmpty(value)) {
            value = FirebaseRemoteConfig.getInstance().getString(key);
        }
        return value;
    }

    public static FlavorSettings getDishFlavorSetting() {
        RemoteConfigData vvmAdsConfig = getVvmAdsConfig();

        // A missing config, a missing flavor list or an empty flavor list all yield null, with no
        // default fallback.
        if (vvmAdsConfig == null || vvmAdsConfig.flavorSettings == null || vvmAdsConfig.flavorSettings.size() <= 0) {
            VvmLog.debug("FirebaseRemoteConfig :: VVMAdsConfig vvmAdsConfig or dishFlavorSettings == null or empty");
            return null;
        }

        VvmLog.debug("FirebaseRemoteConfig: getDishFlavorSetting loaded default remote config: " + vvmAdsConfig.isDefault);

        FlavorSettings defaultFlavorConfig = null;
        String mccMnc = PhoneNumberNormalizer.getSimMccMnc();
        // mccMnc_12 holds the SIM's group identifier level 1 value, which is compared against
        // simGid1.
        String mccMnc_12 = PhoneNumberNormalizer.getGroupIdLevel1();

        // The first flavor whose mccMnc and simGid1 both equal the SIM values wins at once. For
        // example, with [default, A] and a SIM matching A, A is returned.
        for (FlavorSettings flavorSetting : vvmAdsConfig.flavorSettings) {
            if (flavorSetting.mccMnc.equals(mccMnc)
                    && flavorSetting.simGid1.equals(mccMnc_12)) {
                return flavorSetting;
            }
            // When several flavors are named "default", the last one seen is kept.
            if ("default".equals(flavorSetting.name)) {
                defaultFlavorConfig = flavorSetting;
            }
        }
        return defaultFlavorConfig;
    }

    public static SimInfo getDishSupportedSimInfo() {
        RemoteConfigData vvmAdsConfig = getVvmAdsConfig();
        // SIM info comes from the top level of the config, not from the selected flavor.
        if (vvmAdsConfig == null || vvmAdsConfig.dishSupportedSimInfo == null) {
            VvmLog.debug("FirebaseRemoteConfig :: VVMAdsConfig vvmAdsConfig or dishSupportedSimInfo == null");
            return null;
        }
        return vvmAdsConfig.dishSupportedSimInfo;
    }

    public static String getDishSupportedVttServiceUrl() {
        FlavorSettings dishFlavorSettings = getDishFlavorSetting();
        if (dishFlavorSettings == null || dishFlavorSettings.vttServiceUrl == null) {
            VvmLog.debug("FirebaseRemoteConfig :: getDishSupportedVttServiceUrl dishFlavorSettings or dishFlavorSettings.vtt_service_url == null");
            return null;
        }
        return dishFlavorSettings.vttServiceUrl;
    }
    /**
     * Returns null when no flavor matches, the same as the other flavor-based getters.
     */
    public static FreeTrialRules getFreeTrialRules(){
        FlavorSettings dishFlavorSettings = getDishFlavorSetting();
        if (dishFlavorSettings == null) {
            VvmLog.debug("FirebaseRemoteConfig :: getFreeTrialRules dishFlavorSettings == null");
            return null;
        }
        return dishFlavorSettings.freeTrialRules;
    }

    private static String getPrefixedKey(String key) {
        return String.format("%s%s",
                    VvmOverrideProperties.getFirebaseRemoteConfigKeyPrefix(), key);
    }

    public static UpdateInfo getInAppUpdateInfo() {
        final String jsonString = getConfigString("app_update_info");
        VvmLog.debug("InAppUpdate: %s: %s", getPrefixedKey("app_update_info"), jsonString);
        Gson gson = new Gson();
        UpdateInfo info;
        try {
            // Gson returns null for empty input, so an empty value ends up null without an error
            // log. Only malformed JSON is logged below.
            info = gson.fromJson(jsonString, UpdateInfo.class);
        } catch (JsonSyntaxException e) {
            info = null;
        }
        if (info == null) {
            // do not report if empty - no info is not an error
            if (!TextUtils.isEmpty(jsonString)) {
                VvmLog.error("InAppUpdate: Failed to parse jsonString into UpdateInfo object");
            }
        }
        return info;
    }

    public static RemoteConfigData getVvmAdsConfig() {
        String vvmAdsConfig = getConfigString("vvm_ads_config");
        if (vvmAdsConfig == null || vvmAdsConfig.isEmpty()) {
            VvmLog.debug(" FirebaseRemoteConfig :: VVMAdsConfig ::  Unable to get vvm config file");
            return null;
        }
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Unlike getInAppUpdateInfo, a JsonSyntaxException from malformed JSON is not caught here
        // and propagates to every caller of this method.
        return gsonBuilder.create().fromJson(vvmAdsConfig, RemoteConfigData.class);
    }

    public static boolean isBackupRestoreEnabled() {
        FlavorSettings dishFlavorSettings = getDishFlavorSetting();
        // With no matching flavor, backup and restore count as disabled.
        if (dishFlavorSettings == null) {
            VvmLog.debug("FirebaseRemoteConfig :: isBackupRestoreEnabled dishFlavorSettings == null");
            return false;
        }
        return dishFlavorSettings.backupRestoreEnabled;
    }

    public static boolean isRolloutEligible() {
        FlavorSettings dishFlavorSettings = getDishFlavorSetting();
        // A minVersionCode of zero or less disables the rollout. For example, minVersionCode 120
        // gives true for app version 125 and false for 119.
        return dishFlavorSettings != null
                && dishFlavorSettings.minVersionCode > 0
                && AppInfoUtils.getVersionCode() >= dishFlavorSettings.minVersionCode;
    }

    public static boolean isDefaultRemoteConfig() {
        RemoteConfigData vvmAdsConfig = getVvmAdsConfig();
        if (vvmAdsConfig != null) {
            return vvmAdsConfig.isDefault;
        }
        VvmLog.debug("FirebaseRemoteConfig :: isDefaultRemoteConfig did not find VVMAdsConfig, returning false");
        return false;
    }

    public static boolean isVersionSupported() {
        // True once the stored retry count reaches the threshold. With the fallback threshold of
        // 10, a count of 10 returns true and 9 returns false.
        return PreferenceStore.getPostIccidAndMccmncChangeDopRetryCount() >= getFlavorThreshold();
    }

    public static int getFlavorThreshold() {
        int dopRetries;
        FlavorSettings settings = getDishFlavorSetting();
        // Any value of zero or more is taken from the flavor, so 0 makes isVersionSupported true
        // for every count. A negative value or no flavor gives 10.
        if (settings != null && settings.dopRetries > -1) {
            dopRetries = settings.dopRetries;
        } else {
            dopRetries = 10;
        }
        return dopRetries;
    }

    public static void resetRemoteConfig() {
        // After the reset, the bundled defaults come back only when fetchAndActivate runs again
        // and reapplies them.
        FirebaseRemoteConfig.getInstance().reset();
    }

    /**
     * The failure, success and cancellation paths in fetchAndActivate each call onComplete once.
     */
    public interface FetchCallback {
        void onComplete();
    }
}
