/*
 * Keeps device identifiers (MDN, ESN, MEID, MSID, NAI) and a carrier name both in ConfigManager
 * under ids 256–262 and in a locked local Hashtable that getCachedValue reads through
 * mapToCacheKey. getInstance builds the singleton and seeds that table and DeviceIdentifiers from
 * ConfigManager. requestRefresh calls refreshDeviceParams, which may start fetchDeviceParams or a
 * worker action; the loader's onSuccess stores the result in static deviceParams and calls
 * refreshDeviceParams(true) again to copy it into both stores. Static flags and a retry count kept
 * in shared preferences coordinate fetches and back-off, and handleMessage retries the refresh on
 * airplane-mode and call-state messages until readDone is set.
 */
package app.telephony;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.work.Data;

import app.config4.ConfigManager;
import app.events.EventManager;
import app.http.ContactValidator;
import app.http.PhoneNumberHelper;
import app.logging.DebugLog;
import app.messaging.MessageHandler;
import app.permission.PermissionHelper;
import app.device2.NetworkStateMonitor;
import app.smf.ApiFrequencyTracker;
import app.smf.SubscriberPrefs;
import app.http.StringUtil;
import com.lanrerex.app.receiver.SM_FrequencyReceiver;
import com.lanrerex.app.receiver.SM_RetryReceiver;
import com.lanrerex.app.vnotes.VnoteHelper;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.worker.SMFWorker;
import com.lanrerex.billing.SM_SMFErrorWrapper.ErrorList;
import com.lanrerex.integration.app.CM_App;
import com.dallenia.common.utils.CellularNetworkHelper;
import com.dallenia.utils.ProvisioningStepTracker;
import com.dallenia.utils.ProvisioningStepTracker.ProvisioningStep;
import device.DeviceIdentifiers;
import device.TelecomIdentifierLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class ConfigSysProp implements MessageHandler {
    /**
     * Created on the first getInstance call, which also loads the cache.
     */
    private static ConfigSysProp instance = null;
    /**
     * Identifiers read by refreshDeviceParams: seeded from ConfigManager in loadCachedValues and
     * replaced by the loader's onSuccess; null until one of these runs.
     */
    private static DeviceIdentifiers deviceParams = null;
    /**
     * Set by a successful fetch, or when the API tracker refuses access; while true,
     * refreshDeviceParams starts no new fetch or worker action.
     */
    private static boolean deviceParamsReady = false;
    /**
     * Loader starts since the last success; when above zero and the worker action is already
     * scheduled, fetchDeviceParams skips the call.
     */
    private static int callCount = 0;
    /**
     * True from a loader start until one of its callbacks runs, so overlapping fetchDeviceParams
     * and refreshDeviceParams calls return early.
     */
    private static boolean fetchInProgress = false;
    /**
     * Set once a requested refresh finishes; requestRefresh(true) then does nothing and drops its
     * network listener. resetCache clears it.
     */
    private boolean readDone = false;
    /**
     * Guards cache; getCachedValue, resetCache and every cache write in this class synchronize on
     * it.
     */
    private Object lock = new Object();
    /**
     * Maps internal ids 256–262 to per-index values mirroring what is written to ConfigManager;
     * each resetCache makes a new table.
     */
    private Hashtable<Integer, ConfigManager.ConfigValueList> cache = null;

    private ConfigSysProp() {
    }

    /**
     * Persisted attempt count for onCancel's back-off, so it survives process restarts; 0 when
     * never saved.
     */
    private static int getRetryCount() {
        return PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).getInt("config_read_device_identifires_retry_count", 0);
    }

    private static void saveRetryCount(int count) {
        // commit writes synchronously before the calling callback continues.
        PreferenceManager.getDefaultSharedPreferences(VnoteManager.getAppContext()).edit().putInt("config_read_device_identifires_retry_count", count).commit();
    }

    /**
     * True when the last stored identifiers used an override from ConfigManager id 7 or 8; see
     * saveInUseFlag.
     */
    private boolean readInUseFlag(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("config_file_in_use_flag", false);
    }

    private void setLegacyCarrierName(String carrier) {
        ConfigManager manager = ConfigManager.getInstance();
        // Null or blank names are replaced with "mvno" before storing.
        if (carrier == null || StringUtil.isBlank(carrier)) {
            DebugLog.logDebug(3, "SMF: in setLegacyCarrierNameToCache(). Carrier name is null & ADJUSTED to mvno");
            carrier = "mvno";
        }
        DebugLog.logDebug(3, "SMF: in setLegacyCarrierNameToCache(). Carrier name = " + carrier);
        // Stored both in ConfigManager id 17 and in cache key 262, the key mapToCacheKey maps 17
        // to, so getCachedValue(17, 0, ...) returns this name.
        manager.putString(17, 0, carrier);
        synchronized (this.lock) {
            putCache(262, 0, carrier);
        }
    }

    /**
     * On the SDK emulator any value, even null, counts as valid; otherwise null, a non-contact
     * address or an exception gives false.
     */
    private static boolean isValidMdn(String mdn) {
        try {
            if (!DebugLog.isSdkEmulator()) {
                if (mdn == null) {
                    DebugLog.logDebug(3, "GetString: Mdn is null");
                    return false;
                } else if (!ContactValidator.isContactAddress(mdn)) {
                    DebugLog.logDebug(3, "GetString: Mdn is not a phone number " + mdn);
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            DebugLog.logError(3, "SMF: Exception while validating MDN = " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns its argument unchanged.
     */
    public static String normalizeMeid(String meid) {
        return meid;
    }

    /**
     * resetCache runs only at creation, so the first caller gets a table already loaded from
     * ConfigManager.
     */
    public static ConfigSysProp getInstance() {
        if (instance == null) {
            instance = new ConfigSysProp();
            DebugLog.logDebug(3, "SMF CM_ConfigSysProp object is created and loading the Cached values");
            instance.resetCache();
        }
        return instance;
    }

    /**
     * With requested true this may first start a fetch; it then copies whatever identifiers
     * deviceParams holds into ConfigManager and the cache when they look valid. With requested
     * true it sets readDone unless the values were invalid off the emulator.
     */
    private void refreshDeviceParams(boolean requested) {
        String esn;
        String mdn;
        String meid;
        String nai;
        String msid;
        ConfigManager manager = ConfigManager.getInstance();
        Context context = VnoteManager.getAppContext();
        // Starts a read only when asked, with no fetch running, no result or tracker refusal
        // recorded, no retry pending and phone-state permission held.
        if (requested && !isFetchInProgress() && !isDeviceParamsReady() && !SM_RetryReceiver.isRetryPending(context) && PermissionHelper.hasPhoneStatePermission(context)) {
            // When overrides were in use last time, the API tracker is backdated to one day and
            // one millisecond ago, its executing flag cleared and any scheduled frequency receiver
            // cancelled, before the checks below run.
            if (readInUseFlag(context)) {
                ApiFrequencyTracker apiTracker = ApiFrequencyTracker.getInstance(context, "GET_TELECOM_IDENTIFIERS_API");
                apiTracker.setLastExercisedTime((Calendar.getInstance().getTimeInMillis() - TimeUnit.DAYS.toMillis(1L)) - 1);
                apiTracker.setExecuting(false);
                if (SM_FrequencyReceiver.isScheduled(VnoteManager.getAppContext())) {
                    SM_FrequencyReceiver.cancel(context);
                }
            }
            // Non-preloaded installs go through the worker action, gated by the frequency tracker;
            // preloaded ones call fetchDeviceParams directly.
            if (!VnoteManager.isThisAppPreloaded()) {
                if (!SM_FrequencyReceiver.isScheduled(VnoteManager.getAppContext())) {
                    if (ApiFrequencyTracker.getInstance(context, "GET_TELECOM_IDENTIFIERS_API").canAccess()) {
                        DebugLog.logDebug(3, "SMF: IsFunctionalityAccessAllowed is TRUE for GET_TELECOM_IDENTIFIERS_API");
                        SMFWorker.runActionNow(context, "com.lanrerex.app.vnotes.intent.action.GET_TELECOM_IDENTIFIERS_API");
                    } else {
                        // Access refused: marks the params ready so later refreshes skip this
                        // block, and schedules the frequency receiver instead.
                        deviceParamsReady = true;
                        SM_FrequencyReceiver.schedule(context);
                    }
                }
            } else {
                DebugLog.logDebug(3, "SMF: Calling CM_ConfigSysProp::readDeviceProperties()");
                fetchDeviceParams(context);
            }
        }
        // The simulation file forces every identifier to null, which takes the invalid branch
        // below.
        if (isMdnSimulated()) {
            DebugLog.logDebug(3, "SMF: Empty MDN Simulation is ON. Resetting values");
            esn = null;
            mdn = null;
            meid = null;
            nai = null;
            msid = null;
        } else {
            DeviceIdentifiers cachedParams = getDeviceParams();
            if (cachedParams != null) {
                esn = cachedParams.getEsn();
                mdn = cachedParams.getMdn();
                meid = cachedParams.getMeid();
                nai = cachedParams.getNai();
                msid = cachedParams.getMsid();
            } else {
                esn = null;
                mdn = null;
                meid = null;
                nai = null;
                msid = null;
            }
        }
        try {
            // Identifiers count as invalid when ESN is null or MDN is null, empty or starts with
            // six zeros, e.g. "0000001234".
            if (esn == null || mdn == null || TextUtils.isEmpty(mdn) || mdn.startsWith("000000")) {
                if (!DebugLog.isSdkEmulator()) {
                    if (esn == null) {
                        DebugLog.logDebug(3, "GetString: Esn is null");
                    }
                    if (mdn != null && !TextUtils.isEmpty(mdn) && !mdn.startsWith("000000")) {
                        if (!ContactValidator.isContactAddress(mdn)) {
                            DebugLog.logDebug(3, "GetString: Mdn is not phone number " + mdn);
                        }
                    } else {
                        DebugLog.logDebug(3, "GetString: Mdn is null/0s");
                    }
                    // Off the emulator this returns without setting readDone, so requestRefresh
                    // keeps its network listener and later messages retry the refresh.
                    return;
                } else if (requested) {
                    this.readDone = true;
                }
            } else {
                // ConfigManager ids 8 and 7 act as overrides: a non-null id 7 replaces both ESN
                // and MEID, and a non-null id 8 replaces NAI in id 261 and id 260 index 1.
                String esn_alt = ConfigManager.getInstance().getStringOr(8, 0, null);
                String meidSim = ConfigManager.getInstance().getStringOr(7, 0, null);
                boolean simulated = false;
                if (meidSim == null) {
                    manager.putString(257, 0, esn);
                    manager.putString(258, 0, meid);
                } else {
                    manager.putString(257, 0, meidSim);
                    manager.putString(258, 0, meidSim);
                    simulated = true;
                }
                // MDN is stored as normalized by PhoneNumberHelper, not as read.
                manager.putString(256, 0, PhoneNumberHelper.getInstance().normalizeNumber(mdn));
                manager.putString(259, 0, msid);
                if (esn_alt == null) {
                    manager.putString(261, 0, nai);
                    manager.putString(260, 1, nai);
                } else {
                    manager.putString(261, 0, esn_alt);
                    manager.putString(260, 1, esn_alt);
                    simulated = true;
                }
                // Records whether either override was used; readInUseFlag checks it on the next
                // requested refresh.
                saveInUseFlag(context, simulated);
                // The same values are mirrored into the local cache under lock, so getCachedValue
                // returns what ConfigManager holds.
                synchronized (this.lock) {
                    if (meidSim == null) {
                        putCache(257, 0, esn);
                        putCache(258, 0, meid);
                    } else {
                        putCache(257, 0, meidSim);
                        putCache(258, 0, meidSim);
                    }
                    putCache(256, 0, PhoneNumberHelper.getInstance().normalizeNumber(mdn));
                    putCache(259, 0, msid);
                    if (esn_alt == null) {
                        putCache(261, 0, nai);
                        putCache(260, 1, nai);
                    } else {
                        putCache(261, 0, esn_alt);
                        putCache(260, 1, esn_alt);
                    }
                }
                // Called only after all ids are written.
                manager.refreshIdentifiers();
            }
        } catch (Exception e) {
            DebugLog.logDebug(3, "Exception: " + e.getMessage());
        }
        if (requested) {
            this.readDone = true;
        }
    }

    /**
     * Adds a new value list the first time a key is seen, otherwise sets the index in the existing
     * list. Every call in this class runs while lock is held.
     */
    private void putCache(int key, int index, String value) {
        ConfigManager.ConfigValueList entry = this.cache.get(new Integer(key));
        if (entry == null) {
            ConfigManager.ConfigValueList newEntry = new ConfigManager.ConfigValueList();
            newEntry.put(index, value);
            this.cache.put(new Integer(key), newEntry);
            return;
        }
        entry.put(index, value);
    }

    // Maps a config key to the key under which its value is cached
    private boolean mapToCacheKey(int key, int[] cache_key) {
        // Config key 0 maps to 256, keys 1–3 to 261, 4–6 to 260, 14 and 16 to 257, 15 to 259, 17
        // to 262 and 18 to 258; e.g. key 5 reads the list under 260. Other keys return false and
        // leave cache_key untouched.
        switch (key) {
            case 0:
                cache_key[0] = 256;
                return true;
            case 1:
            case 2:
            case 3:
                cache_key[0] = 261;
                return true;
            case 4:
            case 5:
            case 6:
                cache_key[0] = 260;
                return true;
            default:
                switch (key) {
                    case 14:
                    case 16:
                        cache_key[0] = 257;
                        return true;
                    case 15:
                        cache_key[0] = 259;
                        return true;
                    case 17:
                        cache_key[0] = 262;
                        return true;
                    case 18:
                        cache_key[0] = 258;
                        return true;
                    default:
                        return false;
                }
        }
    }

    /**
     * Reads each of ids 256–262 from ConfigManager with a found flag, seeds a DeviceIdentifiers
     * instance with MDN, MEID, ESN and NAI (MSID is not set on it), and adds a cache entry only
     * for ids whose flag came back 0.
     */
    protected void loadCachedValues() {
        ConfigManager manager = ConfigManager.getInstance();
        int[] mdn_found = new int[1];
        int[] esn_found = new int[1];
        int[] meid_found = new int[1];
        int[] msid_found = new int[1];
        int[] nai_found = new int[1];
        int[] nai_alt_found = new int[1];
        int[] carrier_found = new int[1];
        String cmdn = manager.getStringWithDefault(256, 0, null, mdn_found);
        String cesn = manager.getStringWithDefault(257, 0, null, esn_found);
        String cmeid = normalizeMeid(manager.getStringWithDefault(258, 0, null, meid_found));
        String cmsid = manager.getStringWithDefault(259, 0, null, msid_found);
        String cnai = manager.getStringWithDefault(261, 0, null, nai_found);
        String cnai_alt = manager.getStringWithDefault(260, 1, null, nai_alt_found);
        String ccarrier = manager.getStringWithDefault(262, 0, null, carrier_found);
        DebugLog.logDebug(3, "SMF Read Cached value: MDN = " + cmdn);
        DebugLog.logDebug(3, "SMF Read Cached value: MEID = " + cmeid);
        DebugLog.logDebug(3, "SMF Read Cached value: ESN = " + cesn);
        DebugLog.logDebug(3, "SMF Read Cached value: MSID = " + cmsid);
        DebugLog.logDebug(3, "SMF Read Cached value: NAI = " + cnai);
        DebugLog.logDebug(3, "SMF: Initializing SM_DeviceParams with Cached values");
        // Replaces any previously fetched deviceParams with these cached values.
        deviceParams = DeviceIdentifiers.getInstance();
        deviceParams.setMdn(cmdn);
        deviceParams.setMeid(cmeid);
        deviceParams.setEsn(cesn);
        deviceParams.setNai(cnai);
        if (mdn_found[0] == 0) {
            putCache(256, 0, cmdn);
        }
        if (esn_found[0] == 0) {
            putCache(257, 0, cesn);
        }
        if (meid_found[0] == 0) {
            putCache(258, 0, cmeid);
        }
        if (msid_found[0] == 0) {
            putCache(259, 0, cmsid);
        }
        if (nai_found[0] == 0) {
            putCache(261, 0, cnai);
        }
        if (nai_alt_found[0] == 0) {
            putCache(260, 1, cnai_alt);
        }
        if (carrier_found[0] == 0) {
            putCache(262, 0, ccarrier);
        }
    }

    /**
     * Runs under lock so getCachedValue never sees the table mid-reload; clearing readDone lets
     * the next requestRefresh(true) read identifiers again.
     */
    public void resetCache() {
        synchronized (this.lock) {
            this.cache = null;
            this.readDone = false;
            this.cache = new Hashtable<>();
            loadCachedValues();
        }
    }

    /**
     * Any exception while reading the operator name stores the "mvno" fallback instead.
     */
    protected void readCarrierName() {
        try {
            String carrier_name = ConfigManager.getOperatorName(CM_App.getInstance().getApplicationContext());
            DebugLog.logDebug(3, "SMF: Carrier = " + carrier_name);
            setLegacyCarrierName(carrier_name);
        } catch (Exception ex) {
            DebugLog.logDebug(3, "System props privileges not available: " + ex.getMessage());
            setLegacyCarrierName(null);
        }
    }

    /**
     * ConfigManager id 0 wins when non-null; otherwise the cached id 256 value is returned even
     * when isValidMdn rejects it, which only affects logging.
     */
    public static String getMdn() {
        ConfigManager manager = ConfigManager.getInstance();
        String mdnIc = manager.getStringOr(0, 0, null);
        if (mdnIc != null) {
            DebugLog.logDebug(3, "SMF: MDN is retrieved from TARGET_CONFIG_STR_LOGIN_MDN & is " + mdnIc);
            return mdnIc;
        }
        String cmdn = manager.getStringOr(256, 0, null);
        if (isValidMdn(cmdn)) {
            DebugLog.logDebug(3, "SMF: MDN is retrieved from INTERNAL_CONFIG_STR_CACHED_MDN & is " + cmdn);
        }
        return cmdn;
    }

    public static DeviceIdentifiers getDeviceParams() {
        return deviceParams;
    }

    /**
     * True only when missingMDN.properties exists under the path from VnoteHelper and its
     * SIMULATE_MISSING_MDN_PROP value contains "1", e.g. "1" or "10"; a missing file or read error
     * gives false.
     */
    private static boolean isMdnSimulated() {
        Properties prop = new Properties();
        boolean isSimulated = false;
        try {
            try (FileInputStream in = new FileInputStream(new File(VnoteHelper.getSdCardSmvvmPath() + File.separator + "missingMDN.properties"))) {
                prop.load(in);
            }
            String mdnFlag = prop.getProperty("SIMULATE_MISSING_MDN_PROP");
            isSimulated = mdnFlag != null && mdnFlag.contains("1");
            return isSimulated;
        } catch (FileNotFoundException e) {
            return isSimulated;
        } catch (IOException e2) {
            DebugLog.logError(5, "ReadLastAdOptOutMRCMasterSwitchSMSValue: " + e2);
            return false;
        }
    }

    public static boolean isDeviceParamsReady() {
        return deviceParamsReady;
    }

    private static boolean isFetchInProgress() {
        return fetchInProgress;
    }

    /**
     * Starts one asynchronous TelecomIdentifierLoader read; results arrive through the callbacks
     * below, each of which clears fetchInProgress.
     */
    public static void fetchDeviceParams(final Context context) {
        if (fetchInProgress) {
            DebugLog.logDebug(3, "SMF: Device params fetching is in progress skipping the call...");
            return;
        }
        // After a first attempt, an already scheduled worker retry is left to run; the tracker's
        // last-use time is reset to 0 before returning.
        if (callCount > 0 && SMFWorker.isActionScheduled(context, "com.lanrerex.app.vnotes.intent.action.GET_TELECOM_IDENTIFIERS_API")) {
            DebugLog.logDebug(3, "SMF: Device params fetching is scheduled skipping the call. telecomIdentifiersCallCount %d", Integer.valueOf(callCount));
            ApiFrequencyTracker.getInstance(VnoteManager.getAppContext(), "GET_TELECOM_IDENTIFIERS_API").setLastExercisedTime(0L);
            return;
        }
        // Set before the listener is attached and the loader started, so a second call made
        // meanwhile returns at the first check.
        fetchInProgress = true;
        TelecomIdentifierLoader loader = new TelecomIdentifierLoader();
        loader.setListener(new TelecomIdentifierLoader.TelecomIdentifierCallback() {
            @Override
            public void onCancel() {
                ConfigSysProp.fetchInProgress = false;
                if (!PermissionHelper.canReadPhoneNumber(VnoteManager.getAppContext())) {
                    DebugLog.logDebug(3, "SMF: Device parameters are invalid, Permission to read phone number not granted");
                    ProvisioningStepTracker.getInstance().setMm1Step(ProvisioningStep.READ_IDENTIFIERS, false, "Permission to read phone number not granted");
                    ApiFrequencyTracker.getInstance(VnoteManager.getAppContext(), "GET_TELECOM_IDENTIFIERS_API").setLastExercisedTime(0L);
                    ConfigSysProp.saveRetryCount(0);
                    return;
                }
                int attempts = ConfigSysProp.getRetryCount();
                // Up to 10 attempts each schedule one delayed retry of the worker action; from the
                // third attempt on the invalid-params error is also shown.
                if (attempts < 10) {
                    int i = attempts + 1;
                    // Back off by 10 seconds per attempt, capped at one minute
                    long delayMs = Math.min(10000 + (attempts * 10000), 60000L);
                    long delaySec = delayMs / 1000;
                    DebugLog.logDebug(3, "SMF: Device parameters were invalid on attempt " + i + ", will retry in " + delaySec + " seconds");
                    ApiFrequencyTracker.getInstance(VnoteManager.getAppContext(), "GET_TELECOM_IDENTIFIERS_API").setLastExercisedTime(0L);
                    SMFWorker.scheduleAction(context, "com.lanrerex.app.vnotes.intent.action.GET_TELECOM_IDENTIFIERS_API", delayMs);
                    ProvisioningStepTracker.getInstance().setMm1Step(ProvisioningStep.READ_IDENTIFIERS, false, String.format("MDN not read or not valid. will retry in %d seconds", Long.valueOf(delaySec)));
                    // The saved count is attempts plus one, read again by the next onCancel.
                    ConfigSysProp.saveRetryCount(i);
                    if (i >= 3) {
                        DebugLog.logDebug(3, "SMF: Device parameters were invalid on attempt " + i + " calling onFailureToReadDeviceParams");
                        ProvisioningStepTracker.getInstance().showInvalidDeviceParamsError();
                    }
                    return;
                }
                // At 10 saved attempts nothing more is scheduled and the count is not reset here,
                // so later cancels land here too until a success or the permission branch resets
                // it.
                DebugLog.logDebug(3, "SMF: Device parameters are invalid, it has reached the maximum number of attempts: 10!");
                ApiFrequencyTracker.getInstance(VnoteManager.getAppContext(), "GET_TELECOM_IDENTIFIERS_API").setLastExercisedTime(0L);
                ProvisioningStepTracker.getInstance().showInvalidDeviceParamsError();
            }

            @Override
            public void onError(ErrorList response) {
                DebugLog.logDebug(3, "SMF: Error occurred while fetching device parameters...");
                ProvisioningStepTracker.getInstance().setMm1Step(ProvisioningStep.READ_IDENTIFIERS, false, String.format("Error %s", response));
                ConfigSysProp.fetchInProgress = false;
                if (response != null) {
                    DebugLog.logDebug(3, "SMF: ErrorResponse: " + response.toString());
                }
            }

            @Override
            public void onSuccess(DeviceIdentifiers item) {
                ConfigSysProp.deviceParams = item;
                ConfigSysProp.deviceParamsReady = true;
                ConfigSysProp.fetchInProgress = false;
                ConfigSysProp.callCount = 0;
                ConfigSysProp.saveRetryCount(0);
                ProvisioningStepTracker.getInstance().setMm1Step(ProvisioningStep.READ_IDENTIFIERS, true, String.format("MDN %s is valid", item.getMdn()));
                SM_RetryReceiver.cancelRetry(context);
                ApiFrequencyTracker.getInstance(VnoteManager.getAppContext(), "GET_TELECOM_IDENTIFIERS_API").setFailed(false);
                DebugLog.logDebug(3, "SMF: Device params are fetched");
                // deviceParamsReady is already true, so this call skips the fetch branch and goes
                // straight to copying the new identifiers into ConfigManager and the cache.
                ConfigSysProp.getInstance().refreshDeviceParams(true);
                // Event 81 is posted only after both stores are updated.
                EventManager.getInstance().postEvent(81, null, 0, 0);
                SM_FrequencyReceiver.schedule(VnoteManager.getAppContext());
                // Provisioning starts right away only for an unprovisioned device that is active
                // and subscribed.
                if (!VnoteManager.isProvisioned() && SubscriberPrefs.isDeviceActiveAndSubscribed(context)) {
                    DebugLog.logDebug(3, "SMF: Device params are fetched. Sending ACTION_DO_PROVISION");
                    SMFWorker.runActionNow(context, "com.lanrerex.app.vnotes.intent.action.DO_PROVISION");
                }
            }
        });
        // Counted before start, so the scheduled-retry check above applies to the next call even
        // while this one runs.
        callCount++;
        loader.start();
    }

    /**
     * resetCache clears readDone first, so the following requestRefresh(true) is not a no-op.
     */
    public void reload() {
        resetCache();
        requestRefresh(true);
    }

    @Override
    public boolean handleMessage(String msg, Data data) {
        DebugLog.logDebug(67, "handleMessage, action: " + msg);
        if ("com.lanrerex.app.vnotes.AIRPLANE_MODE".equals(msg)) {
            if (!data.getBoolean("Data2", false) && !this.readDone) {
                requestRefresh(true);
                return false;
            }
            return false;
        } else if ("com.lanrerex.app.vnotes.PHONE_CALL_STATE".equals(msg)) {
            int call_state = data.getInt("Data2", 0);
            if (call_state != 0 || this.readDone) {
                return false;
            }
            requestRefresh(true);
            return false;
        } else {
            return false;
        }
    }

    /**
     * With requested true this is a no-op once readDone is set. The read is skipped in airplane
     * mode or during a voice call; afterwards the NetworkStateMonitor listener 6 is kept while the
     * read is unfinished and removed once done, which is how handleMessage receives its retry
     * messages.
     */
    public void requestRefresh(boolean requested) {
        if (requested && this.readDone) {
            return;
        }
        // A null application context skips the read, but the listener step below still runs.
        Context context = CM_App.getInstance().getApplicationContext();
        if (context != null) {
            TelephonyManager telephony_manager = (TelephonyManager) context.getSystemService("phone");
            boolean skipRefresh = false;
            try {
                skipRefresh = CellularNetworkHelper.isAirplaneModeOn() || VnoteManager.isInVoiceCall();
            } catch (Exception e) {
                // state unknown: refresh anyway
            }
            if (!skipRefresh) {
                refreshDeviceParams(requested);
            }
        }
        if (requested) {
            try {
                if (this.readDone) {
                    NetworkStateMonitor.getInstance().removeListener(6, this);
                } else {
                    NetworkStateMonitor.getInstance().addListener(6, this);
                }
            } catch (Exception e2) {
                DebugLog.logDebug(3, "Exception: " + e2.getMessage());
            }
        }
    }

    /**
     * found[0] becomes 1 only when the key maps to a cache key that has an entry; the value itself
     * may still be null. Unmapped keys give null with found[0] 0. found needs at least one
     * element.
     */
    public String getCachedValue(int key, int sim_index, int[] found) {
        String value;
        synchronized (this.lock) {
            found[0] = 0;
            value = null;
            int[] sim_key = new int[1];
            if (mapToCacheKey(key, sim_key)) {
                Integer ikey = new Integer(sim_key[0]);
                if (this.cache.containsKey(ikey)) {
                    value = this.cache.get(ikey).getValue(sim_index);
                    found[0] = 1;
                }
            }
        }
        return value;
    }

    /**
     * commit writes synchronously, so the next readInUseFlag sees the value.
     */
    private void saveInUseFlag(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("config_file_in_use_flag", value);
        editor.commit();
    }
}
