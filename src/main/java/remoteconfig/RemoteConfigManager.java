/*
 * Drives Firebase Remote Config through a staged startup and exposes parsed values to the app.
 * fetchAndActivateRemoteConfig is the entry point: it steps the FetchState machine through
 * initialization and loading the bundled defaults, each async completion re-entering it, and once
 * READY issues one fetchAndActivate at a time. When a fetch completes it checks for changed
 * locator URLs, starts the ad manager and updates provisioning status, and then notifies the
 * registered listeners. The getters read the active value of a key, falling back to the bundled
 * XML defaults, and parse the JSON into RemoteConfigData, whose per-SIM FlavorSettings supply
 * limits and feature switches.
 */
package remoteconfig;

import android.text.TextUtils;

import com.lanrerex.app.activities.FlavorActivity;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.DefaultsXmlParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.PreferenceStore;
import com.dallenia.common.utils.VvmOverrideProperties;
import com.dallenia.utils.ProvisioningStepTracker;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mms.VoicemailService;

import configdata.AdsConfig;
import configdata.FlavorSettings;
import configdata.RemoteConfigData;
import configdata.SimInfo;


import app.update.rules.UpdateRule;

import com.google.firebase.FirebaseApp;

import app.audio2.BrandTheme;
import app.config3.ConfigUrls;
import app.config4.ConfigManager;
import app.logging.DebugLog;
import app.permission.PermissionHelper;
import app.update.InAppUpdateManager2;
import configdata.FlavorSettings;
import ads.ironsource.IronSourceAdManager;

/**
 * All state lives in static fields, so there is one fetch state machine and one listener set per
 * process.
 */
public class RemoteConfigManager {

    /**
     * Stages of setup before a fetch may run. Each PENDING stage means an async Firebase task is
     * still out, and a failure in that task moves back to the stage before it, so the next call
     * retries.
     */
    enum FetchState {
        NEEDS_INIT,
        INIT_PENDING,
        NEEDS_SET_DEFAULTS,
        SET_DEFAULTS_PENDING,
        READY,
    }
    /**
     * Called after a finished fetch, whether it succeeded, failed or threw while handling the
     * result. Play services tasks run such completion callbacks on the main thread.
     */
    public interface Listener {
        void onComplete();
    }

    /**
     * Set when a fetchAndActivate task is started and cleared first thing in its completion
     * callback. While it is set, further fetch requests return false without starting another.
     */
    private static boolean fetchPending = false;
    /**
     * Moved forward by ensureInitialized and its callbacks, and back to NEEDS_INIT by reset or by
     * a failed init task.
     */
    private static FetchState state = FetchState.NEEDS_INIT;
    /**
     * Insertion-ordered and duplicate-free: adding the same listener twice returns false, and it
     * is still called once per notification. Guarded by its own monitor, not the class lock.
     */
    private static LinkedHashSet<Listener> listeners = new LinkedHashSet<>();

    public static boolean addListener(Listener listener) {
        synchronized (listeners) {
            DebugLog.logDebug(57, "FirebaseRemoteConfig :: adding listener");
            return listeners.add(listener);
        }
    }

    /**
     * Copies the set under the lock and calls listeners outside it. A listener may then add or
     * remove listeners from onComplete without a ConcurrentModificationException, and no lock is
     * held during callbacks.
     */
    private static void notifyListeners() {
        Set<Listener> cloned;
        synchronized (listeners) {
            cloned = (Set<Listener>) listeners.clone();
        }

        DebugLog.logDebug(57, "fetchAndActivateRemoteConfig: calling %d listeners", cloned.size());
        for (Listener listener : cloned) {
            listener.onComplete();
        }
    }

    /**
     * Advances setup one stage per call and returns true only when READY. From NEEDS_INIT or
     * NEEDS_SET_DEFAULTS it starts an async task and returns false. That task's success callback
     * calls fetchAndActivateRemoteConfig, which re-enters here for the next stage, so one outside
     * call runs init, defaults and fetch in turn. While a stage is pending, calls fall to default
     * and return false.
     */
    public static boolean ensureInitialized(FirebaseRemoteConfig cfg) {
        switch (state) {
            case NEEDS_INIT:
                state = FetchState.INIT_PENDING;
                DebugLog.logDebug(57,
                        "FirebaseRemoteConfig ::  getApplicationId %s", FirebaseApp.getInstance().getOptions().getApplicationId());
                DebugLog.logDebug(57,
                        "FirebaseRemoteConfig ::  getFetchTimeMillis %d",
                        cfg.getInfo().getFetchTimeMillis());
                cfg.ensureInitialized().addOnCompleteListener(task -> {
                    final Exception ex = task.getException();
                    if (ex != null) {
                        DebugLog.logError(57,
                                "FirebaseRemoteConfig :: ensureInitialized failed: " + ex.getMessage());
                        state = FetchState.NEEDS_INIT;
                    } else if (task.isSuccessful()) {
                        DebugLog.logDebug(57, "FirebaseRemoteConfig :: ensureInitialized successful");
                        state = FetchState.NEEDS_SET_DEFAULTS;
                        fetchAndActivateRemoteConfig();
                    }
                });
                break;
            case NEEDS_SET_DEFAULTS:
                state = FetchState.SET_DEFAULTS_PENDING;
                FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
                // A positive override wins; the default -1 or any value up to 0 keeps the standard
                // interval. Example: an override of 300 gives a 5-minute minimum, while -1 gives
                // 43200 seconds, which is 12 hours.
                final int fetchInterval = VvmOverrideProperties.getFirebaseRemoteConfigIntervalInSeconds(-1);
                if (fetchInterval > 0) {
                    DebugLog.logDebug(57, "FirebaseRemoteConfig: FetchAndActivate setting remote config fetch interval to %d seconds", fetchInterval);
                    settingsBuilder.setMinimumFetchIntervalInSeconds(fetchInterval);
                } else {
                    settingsBuilder.setMinimumFetchIntervalInSeconds(43200L);
                }

                // Settings are applied without waiting on their task; only the defaults task gates
                // the move to READY.
                cfg.setConfigSettingsAsync(settingsBuilder.build());
                cfg.setDefaultsAsync(R.xml.default_remote_config).addOnCompleteListener(task -> {
                    final Exception ex = task.getException();
                    if (ex != null) {
                        // Back to NEEDS_SET_DEFAULTS, so the next call reapplies the settings and
                        // reloads the defaults.
                        state = FetchState.NEEDS_SET_DEFAULTS;
                        DebugLog.logError(57,
                                "FirebaseRemoteConfig :: setDefaultsAsync failed: " + ex.getMessage());
                    } else if (task.isSuccessful()) {
                        DebugLog.logDebug(57,
                                "FirebaseRemoteConfig :: setDefaultsAsync successful");
                        DebugLog.logDebug(57,
                                "FirebaseRemoteConfig: '%s' after setDefaultsAsync: '%s'",
                                ConfigUrls.getVvmAdsConfigUrl(), getVvmAdsConfig());
                        state = FetchState.READY;
                        // With state now READY, this call passes ensureInitialized and starts the
                        // actual fetch.
                        fetchAndActivateRemoteConfig();
                    }
                });
                break;
            default:
                break;
        }
        return state == FetchState.READY;
    }

    /**
     * Always overwrites the four stored locator URLs with the new ones before comparing, so each
     * fetch compares against the previous fetch's values. It reports a change only when all four
     * stored values were non-empty, so the first fetch after install or clearing never counts.
     * Permissions must also be granted, and the pair for the current SIM must differ: the tmo pair
     * for a partner SIM, otherwise the dish pair. Example: stored tmoMm1 "a", new "b", partner
     * SIM, gives true.
     */
    private static boolean hasLocatorUrlsChanged(RemoteConfigData remoteConfigData) {
        String defaultTmoMm1LocatorUrl = PreferenceStore.getRemoteTmoMm1LocatorUrl();
        String defaultTmoRestLocatorUrl = PreferenceStore.getRemoteTmoRestLocatorUrl();
        String defaultDishMm1LocatorUrl = PreferenceStore.getRemoteDishMm1LocatorUrl();
        String defaultDishRestLocatorUrl = PreferenceStore.getRemoteDishRestLocatorUrl();

        PreferenceStore.setRemoteTmoMm1LocatorUrl(remoteConfigData.tmoMm1LocatorUrl);
        PreferenceStore.setRemoteTmoRestLocatorUrl(remoteConfigData.tmoRestLocatorUrl);
        PreferenceStore.setRemoteDishMm1LocatorUrl(remoteConfigData.dishMm1LocatorUrl);
        PreferenceStore.setRemoteDishRestLocatorUrl(remoteConfigData.dishRestLocatorUrl);
        // Compare the previously stored URLs of the current brand with the new ones.
        boolean changed = !TextUtils.isEmpty(defaultTmoMm1LocatorUrl) && !TextUtils.isEmpty(defaultTmoRestLocatorUrl)
                && !TextUtils.isEmpty(defaultDishMm1LocatorUrl) && !TextUtils.isEmpty(defaultDishRestLocatorUrl)
                && PermissionHelper.hasRequiredPermissions(CM_App.getInstance())
                && !(CM_App.isPartnerSim(CM_App.getInstance())
                ? defaultTmoMm1LocatorUrl.equals(remoteConfigData.tmoMm1LocatorUrl)
                && defaultTmoRestLocatorUrl.equals(remoteConfigData.tmoRestLocatorUrl)
                : defaultDishMm1LocatorUrl.equals(remoteConfigData.dishMm1LocatorUrl)
                && defaultDishRestLocatorUrl.equals(remoteConfigData.dishRestLocatorUrl));
        DebugLog.logDebug(57,
                "checkRemoteConfigLocatorUrls remote locator urls have %schanged", changed ? "" : "not ");
        return changed;
    }

    /**
     * True once the state machine is ready and no fetch is in flight.
     */
    public static boolean isFetchCompleted() {
        return state == FetchState.READY && !fetchPending;
    }

    /**
     * Returns true only when a fetch was actually started. False means setup was started or is
     * still running, and it fetches on its own once setup succeeds, or else a fetch is already
     * pending. Synchronized on the class, so two callers cannot both pass the fetchPending check.
     */
    public static synchronized boolean fetchAndActivateRemoteConfig() {
        DebugLog.logDebug(57, "fetchAndActivateRemoteConfig: called with %d listeners", listeners.size());
        final FirebaseRemoteConfig cfg = getFirebaseConfig();

        if (!ensureInitialized(cfg)) {
            return false;
        }
        if (fetchPending) {
            DebugLog.logDebug(57, "fetchAndActivateRemoteConfig: Not making fetch call, call already pending");
            return false;
        }
        // Cleared in the completion callback before any handling, so a listener that requests a
        // new fetch is not rejected as pending.
        fetchPending = true;
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppApplication.getAppContext());
        ProvisioningStepTracker.getInstance().setMm1Step(ProvisioningStepTracker.ProvisioningStep.FIREBASE_REMOTE_CFG, false,
                "Fetching remote config. googlePlayServicesAvailableFlag " + result);
        VoicemailService.getInstance().sendUiEventWithData(177, 0, 0, null, true);
        cfg
                .fetchAndActivate()
                .addOnCompleteListener(task -> {
                    fetchPending = false;
                    // Records whether notifyListeners has already run on this path, so the catch
                    // block calls it only if no earlier step did.
                    boolean notified = false;
                    try {
                        final Exception ex = task.getException();
                        // A task exception notifies listeners and returns early, skipping the
                        // success steps and the brand theme step.
                        if (ex != null) {
                            DebugLog.logError(57, "fetchAndActivateRemoteConfig: Fetch failed: " + ex.getMessage());
                            ProvisioningStepTracker.getInstance().showRemoteConfigError(false,
                                    "Fetching remote config completed with exception: " + ex, 1);
                            notified = true;
                            notifyListeners();
                            return;
                        }
                        DebugLog.logDebug(57, "fetchAndActivateRemoteConfig: Fetched config was %s", task.getResult() ? "updated" : "not updated");
                        if (task.isSuccessful()) {
                            DebugLog.logDebug(57, "fetchAndActivateRemoteConfig Fetch Succeeded, task result is " + task.getResult());
                            String key = ConfigUrls.getAppUpdateUrl();
                            String value = getRemoteConfigString(key);
                            DebugLog.logDebug(57, "fetchAndActivateRemoteConfig: Key: %s; Value: %s", ConfigUrls.getAppUpdateUrl(), value);

                            // key is reused to hold values here; these lookups only log the
                            // current values.
                            key = getRemoteConfigString(ConfigUrls.getVvmBrandConfigUrl());
                            DebugLog.logDebug(57, "fetchAndActivateRemoteConfig: Key: %s; Value: %s", ConfigUrls.getVvmBrandConfigUrl(), key);

                            key = getRemoteConfigString(ConfigUrls.getVvmAdsConfigUrl());
                            DebugLog.logDebug(57, "fetchAndActivateRemoteConfig: Key: %s; Value: %s", ConfigUrls.getVvmAdsConfigUrl(), key);

                            // Any exception from here on, including one from parsing the config
                            // JSON, lands in the catch block, which still notifies listeners if
                            // they were not reached.
                            RemoteConfigData config = getVvmAdsConfig();

                            if (config != null) {
                                DebugLog.logVerbose(57, "fetchAndActivateRemoteConfig: loaded default remote config: " + config.isDefault);
                                if (hasLocatorUrlsChanged(config)) {
                                    // Schedules a data clear with reason LOCATOR_URLS_CHANGED when
                                    // the current SIM's locator URLs moved since the last fetch.
                                    CM_App.setClearDataFlag(AppApplication.getAppContext(), 500L, true, "LOCATOR_URLS_CHANGED");
                                }
                            }
                            VnoteManager.check10xMigratedSubscription();
                            // Starts the ad manager with the active flavor's ad settings; its
                            // completion sends UI event 160 through ServerRefreshListener.
                            IronSourceAdManager.initialize(isAdsEnabled(), getAdsConfig(), new ServerRefreshListener());
                            ProvisioningStepTracker.getInstance().showRemoteConfigError(true, "Fetching remote config succeeded", 0);
                            ProvisioningStepTracker.getInstance().checkSupportedCarrier();
                            new InAppUpdateManager2().notifyIfUpdateAvailable();
                        } else {
                            DebugLog.logDebug(57, "fetchAndActivateRemoteConfig: Fetch Failed, task result is " + task.getResult());
                            ProvisioningStepTracker.getInstance().showRemoteConfigError(false,
                                    "Fetching remote config failed: task result is " + task.getResult(), 2);
                        }
                        // Runs after both a successful and an unsuccessful task result, but not
                        // after a task exception.
                        BrandTheme.applyBrandTheme(FlavorActivity.getVvmBrandList());
                        notified = true;
                        notifyListeners();
                    } catch (Exception e) {
                        DebugLog.logError(57, "fetchAndActivateRemoteConfig: Fetch failed with exception: " + e.getMessage());
                        e.printStackTrace();
                        ProvisioningStepTracker.getInstance().showRemoteConfigError(false,
                                "Fetching remote config exception in handling " + e,
                                3);
                        // When a listener threw, the listeners were already notified above.
                        if (!notified) {
                            notifyListeners();
                        }
                    }
                })
                .addOnFailureListener(e -> DebugLog.logDebug(57, "fetchAndActivateRemoteConfig: Failed to FetchAndActivate config: Error: %s", e.getMessage()));

        return true;
    }

    /**
     * Returns the active Firebase value or, when that is empty, the key's value from the bundled
     * defaults XML, parsed again on each call. The result is null when the key is in neither.
     */
    public static String getRemoteConfigString(String key) {
        String value = getFirebaseConfig().getString(key);
        if (TextUtils.isEmpty(value)) {
            Map defaultValue = DefaultsXmlParser.getDefaultsFromXml(AppApplication.getAppContext(), R.xml.default_remote_config);
            return (String) defaultValue.get(key);
        }
        return value;
    }

    /**
     * Returns null when the config string is missing or has no dishSupportedSimInfo.
     */
    public static SimInfo getDishSupportedSimInfo() {
        SimInfo simInfo = null;
        RemoteConfigData vvmAdsConfig = getVvmAdsConfig();

        if ((vvmAdsConfig != null) && (vvmAdsConfig.dishSupportedSimInfo != null)) {
            simInfo = vvmAdsConfig.dishSupportedSimInfo;
        } else {
            DebugLog.logDebug(57, "FirebaseRemoteConfig :: VVMAdsConfig vvmAdsConfig or dishSupportedSimInfo == null");
        }

        return simInfo;
    }

    public static FirebaseRemoteConfig getFirebaseConfig() {
        return FirebaseRemoteConfig.getInstance();
    }

    /**
     * Picks the first entry in list order that either matches both the SIM's MCC/MNC and GID1 or
     * is named "default". Order matters: with entries [default, X], the default wins even when the
     * SIM matches X. Returns null when the config is missing, the list is empty or nothing
     * matches.
     */
    public static FlavorSettings getDishFlavorSettings() {
        FlavorSettings flavorSettings = null;
        RemoteConfigData vvmAdsConfig = getVvmAdsConfig();

        if ((vvmAdsConfig != null) && (vvmAdsConfig.flavorSettings != null) && (vvmAdsConfig.flavorSettings.size() > 0)) {
            String mccMnc = CM_App.getMccMnc(AppApplication.getAppContext());
            String simGid = CM_App.getSimGid1(AppApplication.getAppContext());
            for (FlavorSettings flavor : vvmAdsConfig.flavorSettings) {
                if ((flavor.mccMnc.equals(mccMnc) && flavor.simGid1.equals(simGid))
                        || "default".equals(flavor.name)) {
                    flavorSettings = flavor;
                    break;
                }
            }
        } else {
            DebugLog.logDebug(57, "FirebaseRemoteConfig :: VVMAdsConfig vvmAdsConfig or dishFlavorSettings == null or empty");
        }

        return flavorSettings;
    }

    public static AdsConfig getAdsConfig() {
        FlavorSettings flavorSettings = getDishFlavorSettings();

        // Never returns null: a new AdsConfig is returned when no flavor or ad config is found.
        return (flavorSettings != null && flavorSettings.adsConfig != null) ? flavorSettings.adsConfig : new AdsConfig();
    }

    public static int getRetryLimit() {
        FlavorSettings flavorSettings = getDishFlavorSettings();

        // A missing flavor or a value of -1 or below gives 10, while 0 is kept as a real limit.
        // Example: retryLimit 3 gives 3, and -1 gives 10.
        return (flavorSettings != null && flavorSettings.retryLimit > -1) ? flavorSettings.retryLimit : 10;
    }

    public static int getSlotLimit() {
        FlavorSettings flavorSettings = getDishFlavorSettings();

        // Same rule as getRetryLimit: slotLimit of -1 or below, or no flavor, gives 10.
        return (flavorSettings != null && flavorSettings.slotLimit > -1) ? flavorSettings.slotLimit : 10;
    }

    /**
     * Returns null for an empty or malformed string, logging an error only when a non-empty string
     * failed to parse.
     */
    public static UpdateRule getAppUpdateInfo() {
        final String jsonString = getRemoteConfigString(ConfigUrls.getAppUpdateUrl());
        DebugLog.logDebug(66, "InAppUpdate: %s: %s", ConfigUrls.getAppUpdateUrl(), jsonString);
        // Gson returns null for a null or empty string; malformed JSON is taken as null too.
        UpdateRule updateInfo;
        try {
            updateInfo = new Gson().fromJson(jsonString , UpdateRule.class);
        } catch (JsonSyntaxException e) {
            updateInfo = null;
        }
        if (updateInfo == null) {
            if (!TextUtils.isEmpty(jsonString)) {
                DebugLog.logError(66, "InAppUpdate: Failed to parse jsonString into UpdateInfo object");
            }
            return null;
        }
        return updateInfo;
    }

    /**
     * Parses the JSON again on each call, so every caller gets its own object reflecting the
     * currently active value. Returns null when the string is null or empty.
     */
    public static RemoteConfigData getVvmAdsConfig() {
        RemoteConfigData config = null;
        String strVvmAdsConfig = getRemoteConfigString(ConfigUrls.getVvmAdsConfigUrl());

        if ((strVvmAdsConfig != null) && !strVvmAdsConfig.isEmpty()) {
            config = new Gson().fromJson(strVvmAdsConfig, RemoteConfigData.class);
        } else {
            DebugLog.logDebug(57, "FirebaseRemoteConfig :: VVMAdsConfig ::  Unable to get %s", ConfigUrls.getVvmAdsConfigUrl());
        }

        return config;
    }

    /**
     * True only when the ad config is enabled and adsVersion lies in 1 to 729098 inclusive.
     * Example: adsVersion 0 or 729099 gives false.
     */
    public static boolean isAdsEnabled() {
        FlavorSettings flavorSettings = getDishFlavorSettings();
        if (flavorSettings != null && flavorSettings.adsConfig != null) {
            return flavorSettings.adsConfig.isEnabled()
                    && (flavorSettings.adsVersion > 0) && (729098 >= flavorSettings.adsVersion);
        }
        DebugLog.logWarn(57, "isAdsEnabled did not find dishFlavorSettings.ironsrc_ads_config, returning false");
        return false;
    }

    public static boolean isBackupRestoreEnabled() {
        boolean isBackupRestoreEnabled = false;
        FlavorSettings flavorSettings = getDishFlavorSettings();
        if (flavorSettings == null) {
            DebugLog.logError(57, " isBackupRestoreEnabled dishFlavorSettings == null");
        } else {
            isBackupRestoreEnabled = flavorSettings.backupRestoreEnabled;
        }
        return isBackupRestoreEnabled;
    }

    /**
     * A stored ConfigManager value for 1049 takes precedence: 1 enables, and any other value
     * disables. Otherwise billingVersion must lie in 1 to 729098 inclusive, the same range as for
     * ads.
     */
    public static boolean isBillingFeatureEnabled() {
        boolean billingFeatureEnabled;
        if (ConfigManager.getInstance().hasValue(1049)) {
            billingFeatureEnabled = ConfigManager.getInstance().getInt(1049, 0, -1) == 1;
        } else {
            FlavorSettings flavorSettings = getDishFlavorSettings();
            if (flavorSettings != null) {
                billingFeatureEnabled = (flavorSettings.billingVersion > 0) && (729098 >= flavorSettings.billingVersion);
            } else {
                billingFeatureEnabled = false;
                DebugLog.logWarn(57, "isBillingFeatureEnabled did not find DishFlavorSettings, returning false");
            }
        }
        return billingFeatureEnabled;
    }

    public static boolean isRemoteConfigDisabled() {
        RemoteConfigData vvmAdsConfig = getVvmAdsConfig();

        if (vvmAdsConfig != null) {
            // True once the fetched config is active: the app's own defaults mark themselves
            // is_default_remote_config, and a missing config counts as not fetched.
            return !vvmAdsConfig.isDefault;
        }
        return false;
    }

    public static boolean removeListener(Listener listener) {
        synchronized (listeners) {
            DebugLog.logDebug(57, "FirebaseRemoteConfig :: removing listener");
            return listeners.remove(listener);
        }
    }

    /**
     * Clears Firebase's stored configs and settings and sends setup back to the start, so the next
     * fetch request reruns init and defaults. fetchPending and the listener set are left as they
     * are.
     */
    public static void reset() {
        DebugLog.logDebug(57, "FirebaseRemoteConfig :: calling reset");
        FirebaseRemoteConfig.getInstance().reset();
        state = FetchState.NEEDS_INIT;
    }

    /**
     * Ignores withError: the UI event is sent whether or not ad initialization failed.
     */
    static class ServerRefreshListener implements IronSourceAdManager.InitCallback {
        @Override
        public void onComplete(boolean withError) {
            VoicemailService.getInstance().sendUiEventWithData(160, 0, 0, null, false);
        }
    }
}
