/*
 * Keeps the app's configuration as values addressed by a numeric id plus an index. The values live
 * in three in-memory tables (strings, integers, byte data) and are mirrored into per-table
 * SharedPreferences files, with the string table encrypted through ConfigCrypto. The first
 * getInstance call after the application object exists loads everything: a SAX handler maps XML
 * element names to ids, stored preferences are read back, and the XML values are merged over them.
 * Reads fall back to the DeviceInfo bridge and then to a caller default, while writes update
 * memory and preferences together and can post event 53 and wake the worker. The class also
 * applies pushed "CFG" commands and tracks changes of the MDN, NAI and ESN identifiers between
 * runs.
 */
package app.config4;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.lanrerex.app.receiver.SM_FrequencyReceiver;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.app.worker.AppWorker;
import com.lanrerex.integration.app.CM_App;
import com.albebex.vvm.R;
import com.dallenia.common.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import app.config2.FeatureFlags;
import app.events.EventManager;
import app.http.ConfigCrypto;
import app.http.ContactValidator;
import app.http.PhoneNumberHelper;
import app.http.StringUtil;
import app.log2.VvmLog;
import app.logging.DebugLog;
import app.telephony.DeviceInfo;
import app.telephony.StateStore;
import push.ParsedCommands;
import push.PushHandler;
import push.PushMessage;
import push.SmsPushService;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigManager
        implements StateStore, PushHandler {

    /**
     * Carrier profiles for getProfileIndex; each entry pairs the string stored under id 12 with a
     * profile index.
     */
    protected static ConfigManager.ConfigProfile[] PROFILES = new ConfigManager.ConfigProfile[] {
            new ConfigManager.ConfigProfile(
                    "sdk", 1, 1, "sprint") };
    /**
     * SharedPreferences file names for tables 0, 1 and 2 in plain form. At load only tables 1 and
     * 2 are read from here; the table 0 file is only read and then emptied by
     * migrateUnencryptedSettings.
     */
    public static final String[] PLAIN_KEYS = new String[] { "cmconfigstring",
            "cmconfigvalue", "cmconfigdata" };
    /**
     * Encrypted file names by table; only index 0 is ever opened, and it holds string values
     * encrypted one entry at a time.
     */
    public static final String[] ENCRYPTED_KEYS = new String[] { "enc_cmconfigstring",
            "enc_cmconfigvalue", "enc_cmconfigdata" };

    /**
     * Device-level source consulted by getInt and getStringWithDefault when the live store has no
     * value for an id and index.
     */
    private static DeviceInfo nativeBridge = DeviceInfo.getInstance();
    private static ConfigManager instance = null;
    private static String configPath = null;

    /**
     * Map from XML element name to id and table, filled once by populateDefaults and handed to the
     * XML handler.
     */
    private Hashtable<String, ConfigManager.ConfigEntry> entries = null;
    /**
     * Live values used by every getter and setter. ensureLoaded creates it before loading, so the
     * putString calls made by migration during load land here.
     */
    private ConfigManager.ConfigStore store = null;
    /**
     * Values parsed from the XML alone, kept after the merge so hasValue can tell whether the file
     * supplied an id. It is null when parsing never began.
     */
    private ConfigManager.ConfigStore loaded = null;
    /**
     * Set once loading has run. It stays false while the application object is null, so early
     * getInstance calls see only the empty store.
     */
    private boolean initialized = false;

    /**
     * Chooses between two fixed operator names. The supported-carrier name is returned when the
     * SIM belongs to a supported carrier or when the integer at id 1048 (mapped from
     * INTERNAL_CONFIG_VALUE_ALL_CARRIERS_VALID) is non-zero; otherwise the generic name is
     * returned. The getInstance call also triggers the first load.
     */
    public static String getOperatorName(Context context) {
        String carrierName = "mvno";
        boolean allCarriersValid = getInstance().getInt(1048, 0, 0) != 0;
        if (CM_App.isSupportedCarrierSim(context) || allCarriersValid) {
            DebugLog.logDebug(3, "SMF: Returning dish as network operator");
            carrierName = "dish";
        } else {
            DebugLog.logDebug(3, "SMF: Returning mvno as network operator");
        }
        return carrierName;
    }

    /**
     * Opens the plain preference file of a table; table must be 0 to 2 or the array lookup throws.
     */
    private SharedPreferences.Editor getPlainEditor(int table) {
        return CM_App.getInstance().getApplicationContext().getSharedPreferences(PLAIN_KEYS[table], 0).edit();
    }

    private SharedPreferences.Editor getEncryptedEditor(int table) {
        return CM_App.getInstance().getApplicationContext().getSharedPreferences(ENCRYPTED_KEYS[table], 0).edit();
    }

    private SharedPreferences getEncryptedPrefs(int table) {
        return CM_App.getInstance().getApplicationContext().getSharedPreferences(ENCRYPTED_KEYS[table], 0);
    }

    /**
     * Lazily creates the singleton and runs ensureLoaded on every call. The first call made after
     * the application object exists therefore performs the full load and registers this object for
     * push messages.
     */
    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        instance.ensureLoaded();
        return instance;
    }

    private SharedPreferences getPlainPrefs(int table) {
        return CM_App.getInstance().getApplicationContext().getSharedPreferences(PLAIN_KEYS[table], 0);
    }

    /**
     * Reads the id from a key built by makeKey: "1028_0" gives 1028. A key without an underscore
     * makes substring(0, -1) throw, and a non-numeric prefix fails parsing; both cases return -1
     * so callers skip the key.
     */
    private int parseId(String key) {
        int i = key.indexOf(95);
        try {
            String str = key.substring(0, i);
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException localNumberFormatException) {
                DebugLog.logError(5, "NumberFormatException: " + localNumberFormatException);
            }
        } catch (IndexOutOfBoundsException localIndexOutOfBoundsException) {
            DebugLog.logError(5, "NumberFormatException: " + localIndexOutOfBoundsException);
        }
        return -1;
    }

    /**
     * Reads the index after the first underscore: "263_1" gives 1. Without an underscore the start
     * is 0 and the whole key is parsed, but such keys are already rejected through parseId. A
     * non-numeric suffix returns -1.
     */
    private int parseIndex(String key) {
        int i = 1 + key.indexOf(95);
        try {
            String str = key.substring(i, key.length());
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException localNumberFormatException) {
                DebugLog.logError(5, "NumberFormatException: " + localNumberFormatException);
            }
        } catch (IndexOutOfBoundsException localIndexOutOfBoundsException) {
            DebugLog.logError(5, "NumberFormatException: " + localIndexOutOfBoundsException);
        }
        return -1;
    }

    /**
     * Moves string settings left in the plain table 0 file into encrypted storage through
     * putString, which also fills the live table; Integer values found there are only logged. The
     * plain file is then emptied. A "preference_from_name" entry in the default preferences is
     * handed to VnoteManager's encrypted storage and removed.
     */
    private void migrateUnencryptedSettings() {
        SharedPreferences prefs = getPlainPrefs(0);
        Map<String, ?> stored = prefs.getAll();
        Object[] keys = stored.keySet().toArray();
        Object[] values = stored.values().toArray();

        for (int i = 0; i < keys.length; i++) {
            String key = (String) keys[i];
            int id = parseId(key);
            int index = parseIndex(key);
            if (id >= 0 && index >= 0) {
                Object value = values[i];
                if ((value instanceof Integer)) {
                    DebugLog.logError(5, "migrateUnencryptedSettings: found Integer setting " + key + " in "
                            + PLAIN_KEYS[0]);
                } else if ((value instanceof String)) {
                    putString(id, index, (String) value, false);
                }
            }
        }
        // Clearing after the copy keeps the migration from repeating on the next start; commit
        // writes synchronously.
        prefs.edit().clear().commit();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CM_App.getInstance());
        String fromName = preferences.getString("preference_from_name", null);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("preference_from_name");
        editor.commit();
        // The key is removed even when it was absent; only a found value is passed on.
        if (fromName != null) {
            VnoteManager.setFromNameEncrypted(fromName);
        }
    }

    /**
     * Computes the XML path once, under the app's private external root. If that root is null the
     * path stays unset and the next call retries.
     */
    private static void initConfigPath() {
        if (TextUtils.isEmpty(configPath)) {
            File rootDir = StorageUtils.getPrivateExternalRootDir();
            if (rootDir != null) {
                configPath = (rootDir.getPath() + "/dishconfig.xml");
                VvmLog.debug("GetConfigurationPath Set to: " + configPath);
                return;
            }
            VvmLog.error("GetConfigurationPath getPrivateExternalRootDir returned null");
        }
    }

    public static String formatIpAddress(int ipAddress) {
        return new String((0xFF & ipAddress >>> 24) + "." + (0xFF & ipAddress >>> 16) + "."
                + (0xFF & ipAddress >>> 8) + "." + (0xFF & ipAddress));
    }

    /**
     * Builds the element-name lookup used by the XML handler; the second ConfigEntry argument is
     * the target table, 0 for the string table and 1 for the integer table. It returns at once if
     * already built, so repeated loads reuse the map.
     */
    private void populateDefaults() {
        if (this.entries != null) {
            return;
        }

        this.entries = new Hashtable<>();
        this.entries.put("SIM_CONFIG_VALUE_FAKE_SMS_IP", new ConfigManager.ConfigEntry(1029, 1));
        this.entries.put("SIM_CONFIG_VALUE_FAKE_SMS_PORT", new ConfigManager.ConfigEntry(1030, 1));
        this.entries.put("SIM_CONFIG_VALUE_FAKE_SMS_PING_TIME",
                new ConfigManager.ConfigEntry(1032, 1));
        this.entries.put("INTERNAL_CONFIG_STR_MMS_LOCATOR_URL", new ConfigManager.ConfigEntry(
                4864, 0));
        this.entries.put("INTERNAL_CONFIG_STR_MMS_URL_0",
                new ConfigManager.ConfigEntry(4896, 0));
        this.entries.put("INTERNAL_CONFIG_STR_MMS_URL_1",
                new ConfigManager.ConfigEntry(4897, 0));
        this.entries.put("INTERNAL_CONFIG_STR_MMS_URL_2",
                new ConfigManager.ConfigEntry(4898, 0));
        this.entries.put("INTERNAL_CONFIG_STR_MMS_URL_3",
                new ConfigManager.ConfigEntry(4899, 0));
        this.entries.put("INTERNAL_CONFIG_STR_REST_LOCATOR_URL", new ConfigManager.ConfigEntry(
                6144, 0));
        this.entries.put("INTERNAL_CONFIG_STR_REST_URL_0",
                new ConfigManager.ConfigEntry(6176, 0));
        this.entries.put("INTERNAL_CONFIG_STR_REST_URL_6",
                new ConfigManager.ConfigEntry(6182, 0));
        this.entries.put("INTERNAL_CONFIG_STR_VMS_DIAL_NUMBER", new ConfigManager.ConfigEntry(
                263, 0));
        this.entries.put("TARGET_CONFIG_STR_LOGIN_NAI",
                new ConfigManager.ConfigEntry(8, 0));
        this.entries.put("TARGET_CONFIG_STR_LOGIN_NAI_PW",
                new ConfigManager.ConfigEntry(2, 0));
        this.entries.put("TARGET_CONFIG_STR_LOGIN_NAI_DOMAIN", new ConfigManager.ConfigEntry(
                3, 0));
        this.entries.put("TARGET_CONFIG_STR_SLOT_NAI", new ConfigManager.ConfigEntry(4, 0));
        this.entries.put("TARGET_CONFIG_STR_SLOT_NAI_PW",
                new ConfigManager.ConfigEntry(5, 0));
        this.entries.put("TARGET_CONFIG_STR_SLOT_NAI_DOMAIN", new ConfigManager.ConfigEntry(
                6, 0));
        this.entries.put("TARGET_CONFIG_STR_LOGIN_MDN",
                new ConfigManager.ConfigEntry(0, 0));
        this.entries.put("TARGET_CONFIG_STR_MSID", new ConfigManager.ConfigEntry(15, 0));
        this.entries.put("TARGET_CONFIG_STR_MEID", new ConfigManager.ConfigEntry(18, 0));
        this.entries.put("TARGET_CONFIG_STR_ESN",
                new ConfigManager.ConfigEntry(7, 0));
        this.entries.put("SIM_CONFIG_VALUE_ENABLE_FAKE_SMS", new ConfigManager.ConfigEntry(
                1028, 1));
        this.entries.put("TARGET_CONFIG_STR_DEVICE_MODEL", new ConfigManager.ConfigEntry(
                12, 0));
        this.entries.put("TARGET_CONFIG_STR_DEVICE_REVISION", new ConfigManager.ConfigEntry(
                13, 0));
        this.entries.put("TARGET_CONFIG_STR_CARRIER",
                new ConfigManager.ConfigEntry(17, 0));
        this.entries.put("TARGET_CONFIG_STR_CARRIERID", new ConfigManager.ConfigEntry(28, 0));
        this.entries.put("TARGET_CONFIG_STR_BRANDING_MCCMNC", new ConfigManager.ConfigEntry(
                29, 0));
        this.entries.put("TARGET_CONFIG_STR_BRANDING_GID1",
                new ConfigManager.ConfigEntry(30, 0));
        this.entries.put("TARGET_CONFIG_STR_DEVICE_PLATFORM", new ConfigManager.ConfigEntry(
                24, 0));
        this.entries.put("INTERNAL_CONFIG_STR_CONFIGURED_BATCH_DELETE_TIMER",
                new ConfigManager.ConfigEntry(14342, 0));
        this.entries.put("INTERNAL_CONFIG_STR_BATCH_DELETE_ALARM_TIMER",
                new ConfigManager.ConfigEntry(14343, 0));
        this.entries.put("INTERNAL_CONFIG_STR_VNOTES_AUTO_DELETE_ENABLED",
                new ConfigManager.ConfigEntry(14344, 0));
        this.entries.put("INTERNAL_CONFIG_VALUE_CACHED_UPGRADE_TIME_LIMIT",
                new ConfigManager.ConfigEntry(1043, 1));
        this.entries.put(
                "INTERNAL_CONFIG_STR_AVATAR_GET_ALL_ITEMS_REQUESTS_INTERVAL",
                new ConfigManager.ConfigEntry(
                        14370,
                        0));
        this.entries
                .put("INTERNAL_CONFIG_VALUE_AVATAR_GET_ALL_ITEMS_REFRESH_INTERVAL",
                        new ConfigManager.ConfigEntry(
                                14353,
                                1));
        entries.put("INTERNAL_CONFIG_VALUE_AUTO_UPDATE_DISPLAY_INTERVAL",
                new ConfigManager.ConfigEntry(1045, 1));
        entries.put("INTERNAL_CONFIG_VALUE_FLURRY_LOG_FOR_TEST",
                new ConfigManager.ConfigEntry(14355, 1));
        this.entries.put("INTERNAL_CONFIG_VALUE_CACHED_PSS_API_DELAY",
                new ConfigManager.ConfigEntry(1046, 1));
        this.entries.put("INTERNAL_CONFIG_VALUE_TIME_FOR_JSON_DOWNLOAD_INTERVAL",
                new ConfigManager.ConfigEntry(14361, 1));
        this.entries.put("INTERNAL_CONFIG_VALUE_IGNORE_SMF_ACTIVE_STATUS",
                new ConfigManager.ConfigEntry(16384, 1));
        this.entries.put("INTERNAL_CONFIG_VALUE_GET_TELECOM_IDENTIFIERS_FREQUENCY",
                new ConfigManager.ConfigEntry(16385, 1));
        this.entries.put("INTERNAL_CONFIG_VALUE_SMF_PERIODIC_CHECK_FREQUENCY",
                new ConfigManager.ConfigEntry(16386, 1));
        this.entries.put("INTERNAL_CONFIG_STR_USE_TEST_UPGRADE_SERVER",
                new ConfigManager.ConfigEntry(20995, 1));
        this.entries.put("INTERNAL_CONFIG_STR_USE_TEST_HELP_FAQ_SERVER",
                new ConfigManager.ConfigEntry(20999, 1));
        this.entries.put("INTERNAL_CONFIG_VALUE_SIMULATE_SUBSCRIBER_STATUS",
                new ConfigManager.ConfigEntry(21000, 1));
        this.entries.put("INTERNAL_CONFIG_VALUE_ALLOW_LOG",
                new ConfigManager.ConfigEntry(1047, 1));
        this.entries.put("INTERNAL_CONFIG_VALUE_ALL_CARRIERS_VALID",
                new ConfigManager.ConfigEntry(1048, 1));
        this.entries.put("INTERNAL_CONFIG_VALUE_BILLING_ENABLED", new ConfigManager.ConfigEntry(
                1049, 1));
        this.entries.put("INTERNAL_CONFIG_VALUE_VALIDATE_DEVICE_API_FREQUENCY",
                new ConfigManager.ConfigEntry(16387, 1));
        this.entries.put("INTERNAL_CONFIG_VALUE_GET_SUBSCRIBER_INFO_API_FREQUENCY",
                new ConfigManager.ConfigEntry(16388, 1));
        this.entries.put("INTERNAL_CONFIG_VALUE_GET_DOP_API_FREQUENCY",
                new ConfigManager.ConfigEntry(16393, 1));
        this.entries.put("INTERNAL_CONFIG_VALUE_GET_AVAILABLE_OPTIONS_API_FREQUENCY",
                new ConfigManager.ConfigEntry(16389, 1));
        this.entries.put("INTERNAL_CONFIG_VALUE_GET_CURRENT_OPTIONS_API_FREQUENCY",
                new ConfigManager.ConfigEntry(16390, 1));
        this.entries.put("INTERNAL_CONFIG_STR_SIMULATE_4200_ERROR",
                new ConfigManager.ConfigEntry(16391, 1));
        this.entries.put("INTERNAL_CONFIG_STR_IGNORE_SERVER_SMFAPI_FREQUENCIES",
                new ConfigManager.ConfigEntry(20996, 1));
        this.entries.put("INTERNAL_CONFIG_STR_MCC",
                new ConfigManager.ConfigEntry(20997, 1));
        this.entries.put("INTERNAL_CONFIG_STR_MNC",
                new ConfigManager.ConfigEntry(20998, 1));
        this.entries.put(
                "INTERNAL_CONFIG_STR_SMF_API_SECRET",
                new ConfigManager.ConfigEntry(
                        20740, 0));
        this.entries.put(
                "INTERNAL_CONFIG_STR_SMF_API_ID",
                new ConfigManager.ConfigEntry(
                        20741, 0));
        this.entries.put(
                "TARGET_VIDEO_MESSAGE_URL",
                new ConfigManager.ConfigEntry(
                        20743, 0));
        this.entries.put(
                "INTERNAL_VIDEO_MESSAGE_URL",
                new ConfigManager.ConfigEntry(
                        27, 0));
        this.entries.put(
                "INTERNAL_CONFIG_STR_VAC_FCM_APPLICATION_ID",
                new ConfigManager.ConfigEntry(
                        6272, 0));
        this.entries.put(
                "INTERNAL_CONFIG_STR_VAC_FCM_API_KEY",
                new ConfigManager.ConfigEntry(
                        6288, 0));
        this.entries.put(
                "INTERNAL_CONFIG_STR_VAC_FCM_SENDER_ID",
                new ConfigManager.ConfigEntry(
                        6400, 0));
        this.entries.put(
                "TARGET_CONFIG_STR_VNOTES_ANALYTICS_DISABLED",
                new ConfigManager.ConfigEntry(
                        20745, 0));
        this.entries.put(
                "INTERNAL_CONFIG_STR_SIMULATE_SUBSCRIBER_ICCID",
                new ConfigManager.ConfigEntry(
                        20746, 0));
    }

    /**
     * Makes sure the path is computed. It may return null when no external root is available,
     * which ConfigLoader treats as no file.
     */
    public static String getConfigPath() {
        initConfigPath();
        return configPath;
    }

    /**
     * Load order: parse the XML into a separate store, migrate legacy plain strings into encrypted
     * storage, read every table from preferences into the live store, then merge the XML values
     * over it. A value in the XML file therefore wins over a stored one with the same id and
     * index.
     */
    private void loadConfiguration() {
        Log.d("CM_Configuration", "Initialize");
        populateDefaults();
        ConfigLoader loader = new ConfigLoader();
        loader.load(this.entries);
        loaded = loader.getStore();
        migrateUnencryptedSettings();
        // Table 0 is read from the encrypted file with each value decrypted; tables 1 and 2 are
        // read from the plain files. Integers are kept as decimal text, so 5 stored under "1045_0"
        // becomes "5" at id 1045, index 0.
        for (int i = 0; i < 3; i++) {
            // Only the string table (0) is kept in encrypted preferences
            SharedPreferences prefs = (i == 0 ? getEncryptedPrefs(i) : getPlainPrefs(i));
            Map<String, ?> stored = prefs.getAll();
            Object[] keys = stored.keySet().toArray();
            Object[] values = stored.values().toArray();
            for (int j = 0; j < keys.length; j++) {
                String key = (String) keys[j];
                int id = parseId(key);
                int index = parseIndex(key);
                if (id >= 0 && index >= 0) {
                    Object value = values[j];
                    if ((value instanceof Integer)) {
                        this.store.getTable(i).put(id, index, value.toString());
                    } else if ((value instanceof String)) {
                        String text = (String) value;
                        if (i == 0) {
                            text = ConfigCrypto.decrypt((String) value);
                        }
                        this.store.getTable(i).put(id, index, text);
                    }
                }
            }
        }
        // loaded is null when ConfigLoader never started parsing, for example with an empty path;
        // preferences alone then supply the values.
        if (this.loaded != null) {
            for (int m = 0; m < 3; m++) {
                this.store.getTable(m).merge(this.loaded.getTable(m));
            }
        }
    }

    /**
     * Creates the store even before the app object exists, so getters never see null. The load and
     * push registration happen once, on the first call where CM_App.getInstance() is non-null.
     */
    private void ensureLoaded() {
        if (this.store == null) {
            this.store = new ConfigStore();
        }
        if ((!this.initialized) && (CM_App.getInstance() != null)) {
            this.initialized = true;
            instance.loadConfiguration();
            SmsPushService.getInstance().addHandler(instance);
        }

        initConfigPath();
    }

    // Preference key in the form "id_index"
    public static String makeKey(int id, int index) {
        // (263, 1) gives "263_1", which parseId and parseIndex split back at the first underscore.
        return new String(Integer.toString(id) + "_" + Integer.toString(index));
    }

    /**
     * Reads an integer from table 1, then from the device bridge, then falls back to the default.
     * valid[0] ends as 1 only when the default was used. A stored value that fails to parse
     * returns 0 with valid[0] left at 0.
     */
    public int getInt(int id, int index, int defaultValue, int[] valid) {
        int ret = 0;
        if (valid != null) {
            valid[0] = 0;
        }
        String value = this.store.getTable(1).get(id, index);
        if (value != null) {
            try {
                ret = Integer.parseInt(value);
            } catch (NumberFormatException localNumberFormatException2) {
                DebugLog.logError(5, "NumberFormatException: " + localNumberFormatException2);

            }
        } else {
            int[] nativeValue = new int[1];
            if (nativeBridge.getIntValue(id, index, nativeValue)) {
                ret = nativeValue[0];
            } else {
                if (valid != null) {
                    valid[0] = 1;
                }
                ret = defaultValue;
            }
        }

        return ret;
    }

    /**
     * Same lookup chain for strings in table 0: stored value, then DeviceInfo.getDeviceString,
     * then defaultValue with valid[0] set to 1. A stored empty string is returned as is and stops
     * the fallback.
     */
    public String getStringWithDefault(int id, int index, String defaultValue, int[] valid) {
        String value;
        if (valid != null) {
            valid[0] = 0;
        }
        String store_value = this.store.getTable(0).get(id, index);
        if (store_value != null) {
            value = store_value;
        } else {
            StringBuffer native_value = new StringBuffer();
            if (nativeBridge.getDeviceString(id, index, native_value)) {
                value = native_value.toString();
            } else {
                if (valid != null) {
                    valid[0] = 1;
                }
                value = defaultValue;
            }
        }

        return value;
    }

    /**
     * True only when the integer at id 1028 is exactly 1; other non-zero values, or no value at
     * all (default 0), read as disabled.
     */
    public boolean isFakeSmsEnabled() {
        return getInt(1028, 0, 0) == 1;
    }

    /**
     * Only the device bridge is flushed; the in-memory tables and preference files keep their
     * values.
     */
    public void clearCache() {
        nativeBridge.flush();
    }

    @Override
    public String getString(int id, int index) {
        return getStringOr(id, index, null);
    }

    @Override
    public boolean putInt(int id, int index, int value) {
        return putInt(id, index, value, false);
    }

    @Override
    public void removeInt(int id, int index) {
        removeInt(id, index, false);
    }

    @Override
    public int getInt(int id, int index, int defaultValue) {
        return getInt(id, index, defaultValue, null);
    }

    @Override
    public boolean putString(int id, int index, String value) {
        return putString(id, index, value, false);
    }

    /**
     * Resets the device bridge; nothing is read or returned here.
     */
    @Override
    public void readCarrierName() {
        nativeBridge.reset();
    }

    @Override
    public void removeString(int id, int index) {
        removeString(id, index, false);
    }

    @Override
    public String getStringOr(int id, int index, String defaultValue) {
        return getStringWithDefault(id, index, defaultValue, null);
    }

    /**
     * Writes memory first, then the plain table 1 file under makeKey. With postEvent, event 53
     * gets 1 for the integer table and the id and index packed as (index << 16) | id: id 1028 at
     * index 1 gives 66564. The worker is then woken. Always returns true.
     */
    @Override
    public boolean putInt(int id, int index, int value, boolean postEvent) {
        this.store.getTable(1).put(id, index, Integer.toString(value));

        SharedPreferences.Editor editor = getPlainEditor(1);
        editor.putInt(makeKey(id, index), value);
        editor.commit();
        if (postEvent) {
            EventManager.getInstance().postEvent(53, null, 1,
                    (index << 16) | id);
            AppWorker.wakeup();
        }

        return true;
    }

    /**
     * Handles push messages for app id "CFG". It returns 1 when the message was addressed here,
     * even if its payload fails to parse, and 0 otherwise. Each entry's index field is the config
     * id and its value field is the index within that id. The type letter picks the write: 'd'
     * bytes, 'v' integer, 's' string; other letters are ignored, and every write posts an event.
     */
    @Override
    public int handle(PushMessage message) {
        int ret = 0;

        if (message.getAppId().equals("CFG")) {
            String payload = message.getPayload();
            ParsedCommands commands = ParsedCommands.parse(payload);
            if (commands == null) {
                return 1;
            } else {
                Enumeration<ParsedCommands.Entry> commandEntries = commands.getEntries().elements();
                ret = 1;
                while (commandEntries.hasMoreElements()) {
                    ParsedCommands.Entry e = commandEntries.nextElement();
                    if (e == null) {
                        continue;
                    }
                    try {
                        switch (e.type) {
                            default:
                                break;
                            case 'd':
                                // ISO-8859-1 maps each character 0 to 255 to one byte, so putBytes
                                // can turn the bytes back into the same string.
                                byte[] value = e.strValue.getBytes("ISO-8859-1");
                                putBytes(e.index, e.value, value, true);
                                break;
                            case 'v':
                                putInt(e.index, e.value, e.intValue, true);
                                break;
                            case 's':

                                // Id 14392 also saves the ad opt-out switch and refreshes ad
                                // settings; a failure there is logged and the loop goes on to the
                                // next entry.
                                if (14392 == e.index) {
                                    try {

                                        putString(e.index, e.value, e.strValue, true);
                                        CM_App.saveAdOptOutSwitch(e.strValue);
                                        VnoteManager.refreshAdSettings(VnoteManager.getAppContext(), true);
                                    } catch (Exception ex) {
                                        DebugLog.logError(5, "NumberFormatException: "
                                                + ex.getMessage());
                                    }

                                } else {
                                    putString(e.index, e.value, e.strValue, true);
                                    DebugLog.logDebug(5,
                                            "SetOverrideString for c.config_id:0x%X c.config_index:%s c.value:%s",
                                            Integer.valueOf(e.index), Integer.valueOf(e.value), e.strValue);
                                    break;

                                }

                        }
                    } catch (UnsupportedEncodingException ex) {
                        ex.printStackTrace();
                        // An encoding failure still leaves the result at 1.
                        ret = 1;
                    }
                }

            }

        } else {
            ret = 0;
        }

        return ret;
    }

    /**
     * Compares the identifiers saved from an earlier run (ids 1282, 1283, 1292) with the current
     * MDN (id 0), NAI (id 8, else id 1) and ESN (id 7, else id 14). A change counts only when both
     * the old and the new value are non-empty. The saved copies are then refreshed. An MDN or NAI
     * change resets launch and DOP state and starts the DOP status check.
     */
    public void refreshIdentifiers() {
        EventManager manager = EventManager.getInstance();
        String oldMdn = getStringOr(1282, 0, "");
        String newMdn = getStringOr(0, 0, "");

        String oldNai = getStringOr(1283, 0, "");
        String newNai = getStringOr(8, 0, "");
        String oldEsn = getStringOr(1292, 0, "");

        String newEsn = getStringOr(7, 0, "");
        if (StringUtil.isBlank(newNai)) {
            newNai = getStringOr(1, 0, "");
        }
        if (StringUtil.isBlank(newEsn)) {
            newEsn = getStringOr(14, 0, "");
        }

        DebugLog.logDebug(5, "MDN NAI and ESN: Old MDN = " + oldMdn + " New MDN = " + newMdn
                + " Old NAI = " + oldNai + " New NAI = " + newNai + " Old ESN: " + oldEsn
                + " New ESN: " + newEsn);

        boolean mdnChanged = false;
        boolean naiChanged = false;
        boolean esnChanged = false;

        // The new MDN must also pass ContactValidator.isContactAddress, and equality is left to
        // PhoneNumberHelper.isSameNumber rather than plain string comparison.
        if ((!newMdn.isEmpty()) && (ContactValidator.isContactAddress(newMdn))
                && (oldMdn != null) && (!oldMdn.isEmpty())) {
            if (!PhoneNumberHelper.getInstance().isSameNumber(newMdn, oldMdn)) {
                mdnChanged = true;
            }
        }
        // A NAI with and one without realm are compared by their user part
        if ((!StringUtil.isBlank(newNai)) && (oldNai != null) && (!oldNai.isEmpty())) {
            if ((newNai.contains("@")) && (oldNai.contains("@"))) {
                if (newNai.compareTo(oldNai) != 0) {
                    naiChanged = true;
                }
            } else if ((newNai.contains("@")) && (!oldNai.contains("@"))) {
                String newNaiNoRealm = newNai.substring(0, newNai.indexOf("@"));
                if (newNaiNoRealm.compareTo(oldNai) != 0) {
                    naiChanged = true;
                }
            } else if ((!newNai.contains("@")) && (oldNai.contains("@"))) {
                String oldNaiNoRealm = oldNai.substring(0, oldNai.indexOf("@"));
                if (newNai.compareTo(oldNaiNoRealm) != 0) {
                    naiChanged = true;
                }
            }
        }
        if ((newEsn != null) && (!newEsn.isEmpty()) && (oldEsn != null) && (!oldEsn.isEmpty())
                && (newEsn.compareTo(oldEsn) != 0)) {
            esnChanged = true;
        }

        // Event 60 is posted only for an MDN change. Because mdnChanged already requires a
        // non-empty old MDN, fromAppStart is true whenever it is checked. The account status is
        // cleared before the event.
        if ((mdnChanged) || (naiChanged) || (esnChanged)) {
            int oldIdentifier = (mdnChanged) ? (ContactValidator.isContactAddress(newMdn)) ? 2 : 1 : 0;
            int newIdentifier = (naiChanged) ? (!StringUtil.isBlank(newNai)) ? 2 : 1 : 0;

            boolean fromAppStart = (oldMdn != null) && (!oldMdn.isEmpty());

            if ((mdnChanged) && (fromAppStart)) {

                VnoteManager.setAccountStatus("", true);
                manager.postEvent(60, Boolean.valueOf(fromAppStart), oldIdentifier, newIdentifier);

            }
        }

        // Saved copies are written when the identifier changed or when none was saved yet, so the
        // first run seeds them. The ESN copy is written only while it is empty.
        if ((mdnChanged) || (oldMdn.isEmpty())) {
            DebugLog.logDebug(5, "mdn " + (oldMdn == null ? "null" : oldMdn) + " -> " + newMdn);
            putString(1282, 0, newMdn.toString(), false);
        }
        if ((naiChanged) || (oldNai.isEmpty())) {
            DebugLog.logDebug(5, "nai " + (oldNai == null ? "null" : oldNai) + " -> " + newNai);
            putString(1283, 0, newNai.toString(), false);
        }
        if (oldEsn.isEmpty()) {
            DebugLog.logDebug(5, "esn " + oldEsn + " -> " + newEsn);
            putString(1292, 0, newEsn.toString(), false);
        }

        // Either change refreshes the launch state, clears the stored DOP status and fires the DOP
        // status check action through SM_FrequencyReceiver.
        if ((mdnChanged) || (naiChanged)) {
            boolean isAppLaunched = VnoteManager.isAppLaunched(VnoteManager.getAppContext());
            VnoteManager.getInstance().updateLaunchState(isAppLaunched, VnoteManager.getAppContext(), true);

            if (mdnChanged) {
                DebugLog.logDebug(5,
                        "SMF: MDN is changed. Querying Device status and Subscriber ID as change in device params detected");
            }
            if (naiChanged) {
                DebugLog.logDebug(5,
                        "SMF: NAI is changed. Querying Device status and Subscriber ID as change in device params detected");
            }

            VnoteManager.setDopStatus("");
            SM_FrequencyReceiver.triggerAction(VnoteManager.getAppContext(),
                    "com.lanrerex.app.vnotes.intent.action.CHECK_DOP_STATUS_API");
        }
    }

    /**
     * Matches the string at id 12 against each profile's carrierId, so "sdk" gives 1. A null
     * string or no match gives 0.
     */
    public int getProfileIndex() {
        String carrierId = getString(12, 0);
        int ret = 0;
        if (carrierId == null) {
            ret = 0;
        } else {
            int index = 0;

            while (index < PROFILES.length) {
                if (PROFILES[index].carrierId.compareTo(carrierId) == 0) {
                    ret = PROFILES[index].profileIndex;
                    break;
                }
                ++index;
            }
        }
        return ret;
    }

    /**
     * Reads only the live string table, without the device or default fallback of getStringOr.
     */
    public String getStoredString(int id, int index) {
        return this.store.getTable(0).get(id, index);
    }

    /**
     * True only when the XML-parsed store holds a non-empty value in the integer table at index 0
     * of the id. It is false when no XML was parsed, and preference values are not considered.
     */
    public boolean hasValue(int id) {
        boolean hasValue = true;
        if (this.loaded != null) {
            hasValue = !TextUtils.isEmpty(this.loaded.getTable(1).get(id, 0));
        } else {
            hasValue = false;
        }
        return hasValue;
    }

    /**
     * Removes the value from the live table and from the encrypted file. Event 53 carries 2 for
     * the string table, with the same (index << 16) | id packing as putInt.
     */
    public void removeString(int id, int index, boolean postEvent) {

        this.store.getTable(0).remove(id, index);
        SharedPreferences.Editor editor = getEncryptedEditor(0);
        editor.remove(makeKey(id, index));
        editor.commit();
        if (postEvent) {
            EventManager.getInstance().postEvent(53, null, 2, (index << 16) | id);
            AppWorker.wakeup();
        }
    }

    /**
     * Integer counterpart of removeString: table 1, the plain table 1 file, and event argument 1.
     */
    public void removeInt(int id, int index, boolean postEvent) {

        this.store.getTable(1).remove(id, index);

        SharedPreferences.Editor editor = getPlainEditor(1);
        editor.remove(makeKey(id, index));
        editor.commit();
        if (postEvent) {
            EventManager.getInstance().postEvent(53, null, 1, (index << 16) | id);
            AppWorker.wakeup();
        }
    }

    /**
     * Keeps the bytes as ISO-8859-1 text, both in table 2 and in the plain table 2 file; the event
     * argument 3 marks the byte table.
     */
    public boolean putBytes(int id, int index, byte[] value, boolean postEvent) {

        try {
            this.store.getTable(2).put(id, index, new String(value, "ISO-8859-1"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        SharedPreferences.Editor editor = getPlainEditor(2);
        editor.putString(makeKey(id, index), new String(value, Charset.forName("ISO-8859-1")));
        editor.commit();
        if (postEvent) {
            EventManager.getInstance().postEvent(53, null, 3, (index << 16) | id);
            AppWorker.wakeup();
        }
        return true;
    }

    /**
     * Memory keeps the plain text while the file keeps the ConfigCrypto.encrypt output, which
     * loadConfiguration decrypts on the next start. Event argument 2 marks the string table.
     */
    public boolean putString(int id, int index, String value, boolean postEvent) {

        this.store.getTable(0).put(id, index, value);
        String encrypted_value = ConfigCrypto.encrypt(value);
        SharedPreferences.Editor editor = getEncryptedEditor(0);
        editor.putString(makeKey(id, index), encrypted_value);
        editor.commit();
        if (postEvent) {
            EventManager.getInstance().postEvent(53, null, 2, (index << 16) | id);
            AppWorker.wakeup();
        }

        return true;
    }

    public void setTestMode(boolean isTest) {
        nativeBridge.setFlag(isTest);
    }

    /**
     * Holds the three tables by position: 0 strings, 1 integers as decimal text, 2 byte data as
     * ISO-8859-1 text. An index outside 0 to 2 throws from elementAt.
     */
    class ConfigStore {
        private Vector<ConfigManager.ConfigTable> tables = null;

        ConfigStore() {
            this.tables = new Vector<>();
            for (int i = 0; i < 3; i++) {
                this.tables.addElement(new ConfigTable());
            }
        }

        ConfigManager.ConfigTable getTable(int tableIndex) {
            return this.tables.elementAt(tableIndex);
        }
    }

    /**
     * Target of an XML element name: the config id and the table its text goes to (0 or 1 in
     * populateDefaults).
     */
    class ConfigEntry {
        int id;
        int table;

        ConfigEntry(int id, int table) {
            this.id = id;
            this.table = table;

        }
    }

    /**
     * Parses the XML file at getConfigPath. If the file is missing and FeatureFlags.coreFlag is
     * set, it parses the bundled raw configuration resource instead. Other failures are logged and
     * keep whatever the handler had stored before the error.
     */
    class ConfigLoader {
        private ConfigManager.ConfigXmlHandler handler = null;

        ConfigLoader() {
            this.handler = new ConfigManager.ConfigXmlHandler();
        }

        void load(Hashtable<String, ConfigManager.ConfigEntry> map) {
            try {
                String filename = ConfigManager.getConfigPath();
                if (!TextUtils.isEmpty(filename)) {
                    FileInputStream fis = new FileInputStream(filename);
                    try {
                        SAXParserFactory saxPF = SAXParserFactory.newInstance();
                        SAXParser saxP = saxPF.newSAXParser();
                        XMLReader xmlR = saxP.getXMLReader();
                        // handler.init runs only once parsing is about to begin, so with an empty
                        // path getStore stays null.
                        this.handler.init(map);
                        xmlR.setContentHandler(this.handler);
                        Log.d("CM_Configuration", "Parsing " + filename);
                        xmlR.parse(new InputSource(fis));
                    } finally {
                        // The stream is closed even when parsing throws; the exception then
                        // reaches the outer catch.
                        fis.close();
                    }
                } else {
                    Log.e("CM_Configuration", "GetConfigurationFilePath returned null");

                }
            } catch (FileNotFoundException localFileNotFoundException) {
                Log.d("CM_Configuration", "Not parsing: " + localFileNotFoundException.getMessage());
                if (FeatureFlags.coreFlag) {
                    try {
                        InputStream rawFile = CM_App.getInstance().getApplicationContext()
                                .getResources().openRawResource(R.raw.configuration);
                        try {
                            SAXParserFactory saxPF = SAXParserFactory.newInstance();
                            SAXParser saxP = saxPF.newSAXParser();
                            XMLReader xmlR = saxP.getXMLReader();
                            this.handler.init(map);
                            xmlR.setContentHandler(this.handler);
                            Log.d("CM_Configuration", "Parsing internal raw configuration");
                            xmlR.parse(new InputSource(rawFile));
                        } finally {
                            rawFile.close();
                        }
                    } catch (FileNotFoundException localFileNotFoundException2) {
                    } catch (Exception localException2) {
                        Log.e("CM_Configuration", "ConfigXML error" + localException2);
                    }
                }

            } catch (Exception localException1) {
                Log.e("CM_Configuration", "ConfigXML error" + localException1);
                localException1.printStackTrace();
            }
        }

        /**
         * Null unless init ran; values parsed before a failure remain in the returned store.
         */
        public ConfigManager.ConfigStore getStore() {
            return this.handler.getStore();
        }
    }

    /**
     * Maps a config id to its list of index/value pairs.
     */
    class ConfigTable {
        private Hashtable<Integer, ConfigManager.ConfigValueList> values = null;

        ConfigTable() {
            this.values = new Hashtable<>();
        }

        /**
         * Copies the other table into this one. For an id present here each pair is put, replacing
         * equal indexes and appending new ones. An absent id takes the other table's list object
         * itself. Example: this {5: [0="a"]} merged with {5: [0="b", 1="c"]} gives {5: [0="b",
         * 1="c"]}.
         */
        public void merge(ConfigManager.ConfigTable table) {
            Enumeration<Integer> keys = table.values.keys();
            while (keys.hasMoreElements()) {
                Integer key = keys.nextElement();
                ConfigValueList src;
                if (this.values.containsKey(key)) {
                    src = table.values.get(key);
                    ConfigValueList dst = this.values.get(key);
                    for (int i = 0; i < src.size(); i++) {
                        dst.put(src.getKey(i), src.getValueAt(i));
                    }
                } else {
                    src = table.values.get(key);
                    this.values.put(key, src);
                }
            }

        }

        /**
         * Null when either the id or the index is absent.
         */
        public String get(int configId, int index) {
            String ret;
            ConfigManager.ConfigValueList list = this.values.get(new Integer(configId));
            if (list == null) {
                ret = null;
            } else {
                ret = list.getValue(index);
            }
            return ret;
        }

        /**
         * Drops the id entirely once its last index is removed, so a later get finds no list and
         * returns null.
         */
        public void remove(int configId, int index) {
            ConfigManager.ConfigValueList list = this.values.get(new Integer(configId));
            if (list != null) {
                list.remove(index);
                if (list.size() == 0) {
                    this.values.remove(new Integer(configId));
                }
            }

        }

        /**
         * Creates the list on first use of an id; an existing index is overwritten.
         */
        public void put(int configId, int index, String value) {
            ConfigManager.ConfigValueList list = this.values.get(configId);
            if (list == null) {
                list = new ConfigManager.ConfigValueList();
                list.put(index, value);
                this.values.put(configId, list);
            } else {

                list.put(index, value);
            }
        }
    }

    /**
     * Small ordered list of index/value pairs searched linearly. Indexes stay unique because put
     * replaces an existing pair in place.
     */
    public static class ConfigValueList {

        private Vector<ConfigManager.ConfigValueList.IndexedValue> items = null;

        public ConfigValueList() {
            this.items = new Vector<ConfigManager.ConfigValueList.IndexedValue>();
        }

        public String getValue(int index) {
            String value = null;

            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.elementAt(i).key == index) {
                    value = this.items.elementAt(i).value;
                    break;
                }
            }

            return value;
        }

        /**
         * getKey and getValueAt take a position in the list, not an index key; merge walks
         * positions from 0 to size()-1.
         */
        public int getKey(int index) {
            return this.items.elementAt(index).key;
        }

        public String getValueAt(int index) {
            return this.items.elementAt(index).value;
        }

        /**
         * Removes the first pair with this key; an absent key changes nothing.
         */
        public void remove(int key) {
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.elementAt(i).key == key) {
                    this.items.remove(i);
                    break;
                }
            }
        }

        /**
         * A replaced pair keeps its position; a new index is appended at the end.
         */
        public void put(int index, String value) {
            int pos = -1;
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.elementAt(i).key == index) {
                    pos = i;
                    break;
                }
            }
            IndexedValue iValue = new IndexedValue(index, value);

            if (pos != -1) {
                this.items.setElementAt(iValue, pos);
            } else
                this.items.addElement(iValue);
        }

        public int size() {
            return this.items.size();
        }

        class IndexedValue {
            public int key;
            public String value;

            IndexedValue(int key, String value) {
                this.key = key;
                this.value = value;

            }
        }
    }

    /**
     * SAX handler that fills a fresh ConfigStore. startElement records the element name, the index
     * attribute and the format; characters stores the trimmed text under the mapped id; endElement
     * clears the name so text outside an element is dropped. Elements not in the map are ignored.
     */
    class ConfigXmlHandler extends DefaultHandler {
        private String elementName;
        private int index;
        private boolean formatIp = false;
        private ConfigManager.ConfigStore store = null;
        private Hashtable<String, ConfigManager.ConfigEntry> configMap = null;

        ConfigXmlHandler() {

        }

        private int parseIpAddress(String value) {
            String[] toks = value.trim().split("\\.");
            int ret = 0;
            if (toks.length == 4) {
                toks[0] = toks[0].trim();
                toks[1] = toks[1].trim();
                toks[2] = toks[2].trim();
                toks[3] = toks[3].trim();
                try {
                    ret = Integer.parseInt(toks[0]) << 24;
                    ret += (Integer.parseInt(toks[1]) << 16);
                    ret += (Integer.parseInt(toks[2]) << 8);
                    ret += Integer.parseInt(toks[3]);
                } catch (NumberFormatException e) {
                    DebugLog.logError(5, "NumberFormatException: " + e);
                }
            }
            return ret;
        }

        public ConfigManager.ConfigStore getStore() {
            return this.store;
        }

        /**
         * Must be called before parsing; each call replaces the store, so values from an earlier
         * parse are dropped.
         */
        public void init(Hashtable<String, ConfigManager.ConfigEntry> configMap) {
            this.configMap = configMap;
            this.store = new ConfigStore();
        }

        @Override
        public void characters(char[] chars, int start, int length)
                throws SAXException {
            // Text arriving after a closing tag is skipped because elementName is null then.
            if ((this.elementName != null) && (this.configMap != null)) {

                // Skip leading and trailing spaces and tabs
                int i;
                // Example: "  abc\t" trims to "abc". Only spaces and tabs are trimmed, so newlines
                // stay. A chunk that is exactly "\n" after trimming is ignored, while
                // whitespace-only text gives an empty string that is stored.
                int end = start + length;
                for (i = start; i < end; i++) {
                    char ch = chars[i];
                    if ((ch != ' ') && (ch != '\t')) {
                        break;
                    }
                }
                for (; end > i; end--) {
                    char ch = chars[(end - 1)];
                    if ((ch != ' ') && (ch != '\t')) {
                        break;
                    }
                }
                if (end < i) {
                    return;
                }
                String tmp = new String(chars, i, end - i);
                if (tmp.equals("\n")) {
                    return;
                }

                ConfigManager.ConfigEntry entry = this.configMap
                        .get(this.elementName);
                if (entry != null) {
                    if (this.formatIp) {
                        int value = parseIpAddress(tmp);
                        store.getTable(entry.table)
                                .put(entry.id, this.index,
                                        Integer.toString(value));
                        return;
                    }
                    // If the parser splits an element's text across several characters calls, each
                    // chunk is put under the same id and index, so the last chunk is the one kept.
                    store.getTable(entry.table).put(
                            entry.id, this.index, tmp);
                }
            }
        }

        @Override
        public void endDocument() throws SAXException {
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            this.elementName = null;
        }

        @Override
        public void startDocument()
                throws SAXException {
        }

        /**
         * Resets the index to 0 and clears the IP flag for every element, so attributes of an
         * earlier element don't carry over. A non-numeric index attribute is logged and 0 is used.
         */
        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes)
                throws SAXException {
            this.elementName = localName;
            this.index = 0;
            this.formatIp = false;

            if (attributes != null) {
                String format = attributes.getValue("format");
                if ((format != null) && (format.compareTo("u.u.u.u") == 0)) {
                    this.formatIp = true;
                }
                String value = attributes.getValue("index");
                if (value != null) {
                    try {
                        this.index = Integer.parseInt(value);
                    } catch (NumberFormatException localNumberFormatException) {
                        DebugLog.logError(5, "NumberFormatException: " + localNumberFormatException);
                    }

                }

            }

        }
    }

    /**
     * Carrier profile record; getProfileIndex reads only carrierId and profileIndex.
     */
    protected static class ConfigProfile {
        public int type;
        public String carrierName;
        public int profileIndex;
        public String carrierId;

        ConfigProfile(String carrierId, int type, int index, String carrierName) {
            this.carrierId = carrierId;
            this.type = type;
            this.profileIndex = index;
            this.carrierName = carrierName;
        }
    }
}
