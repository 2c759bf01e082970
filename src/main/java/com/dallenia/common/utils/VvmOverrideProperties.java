/*
 * Reads and writes vvm.properties, a local properties file whose keys override built-in defaults
 * such as URLs, tokens, intervals and test switches. Every public static accessor goes through one
 * shared instance that is created on first use. Accessors using getInstance(true) reread the file
 * on each call, so edits take effect at once. Those using getInstanceLazy reuse the last
 * successful load. Reads and writes lock the inner PropertiesStore, and each write saves the whole
 * store back to the file, keeping its layout.
 */
package com.dallenia.common.utils;

import android.text.TextUtils;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;

import com.google.gson.Gson;
import com.dallenia.common.app.AppApplication;

import app.log2.VvmLog;
import networks.SupportedNetwork;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

public class VvmOverrideProperties {
    /**
     * Set once in the constructor to vvm.properties under the app's external data directory.
     */
    private File propertiesFile;
    /**
     * Becomes true only after a load succeeds, so a missing or unreadable file leaves it false,
     * and lazy accessors keep trying to load.
     */
    private boolean loaded;
    private PropertiesStore properties;
    /**
     * Assigned in createInstance and never reset afterwards.
     */
    private static VvmOverrideProperties instance;

    private VvmOverrideProperties(File file) {
        propertiesFile = file;
        properties = new PropertiesStore();
        loaded = false;
    }

    /**
     * Rereads the file, then parses the value. A non-numeric value such as "abc" is logged, and
     * the default is returned instead.
     */
    public static int getRateUsDisplayFrequencyDays(int defaultValue) {
        VvmOverrideProperties vvmOverrideProperties = getInstance(true);
        String result = vvmOverrideProperties.getProperty("rate_us_display_frequency_days", Integer.toString(defaultValue));
        try {
            return Integer.parseInt(result);
        } catch (NumberFormatException e) {
            VvmLog.error("getInstance error: " + e.getMessage());
        }
        return defaultValue;
    }

    public static int getRateUsFirstRunDisplayFrequencyDays(int defaultValue) {
        VvmOverrideProperties vvmOverrideProperties = getInstance(true);
        String result = vvmOverrideProperties.getProperty("rate_us_first_run_display_frequency_days", Integer.toString(defaultValue));
        try {
            return Integer.parseInt(result);
        } catch (NumberFormatException e) {
            VvmLog.error("getInstance error: " + e.getMessage());
        }
        return defaultValue;
    }

    public static int getRateUsMaxVoicemailAgeDays(int defaultValue) {
        VvmOverrideProperties vvmOverrideProperties = getInstance(true);
        String result = vvmOverrideProperties.getProperty("rate_us_max_voicemail_age_days", Integer.toString(defaultValue));
        try {
            return Integer.parseInt(result);
        } catch (NumberFormatException e) {
            VvmLog.error("getInstance error: " + e.getMessage());
        }
        return defaultValue;
    }

    /**
     * A missing or empty value returns the default. Any other value gives true only for "true" in
     * any case, so "yes" gives false.
     */
    public static boolean getSimulatedIccidCheckResult(boolean defaultValue) {
        VvmOverrideProperties vvmOverrideProperties = getInstance(true);
        String result = vvmOverrideProperties.getProperty("simulated_iccid_check_result", "");
        if (TextUtils.isEmpty(result)) {
            return defaultValue;
        }
        return "true".equalsIgnoreCase(result);
    }

    public static String getVttServiceToken(String defaultValue) {
        VvmOverrideProperties vvmOverrideProperties = getInstanceLazy();
        return vvmOverrideProperties.getProperty("vtt_service_token", defaultValue);
    }

    public static String getVttServiceUrl(String defaultValue) {
        VvmOverrideProperties vvmOverrideProperties = getInstanceLazy();
        return vvmOverrideProperties.getProperty("vtt_service_url", defaultValue);
    }

    /**
     * Goes through getInstanceLazy, so the first call also creates the instance and tries to load
     * the file.
     */
    public static File getPropertiesFile() {
        VvmOverrideProperties vvmOverrideProperties = getInstanceLazy();
        return vvmOverrideProperties.propertiesFile;
    }

    /**
     * A missing file is silently ignored, which leaves the previous contents and the loaded flag
     * unchanged. A parse error is logged and can leave the store partly filled.
     */
    private void loadProperties() {
        FileInputStream fis = null;
        try {
            synchronized (properties) {
                fis = new FileInputStream(propertiesFile);
                // Clearing first makes keys that were removed from the file disappear from memory
                // on reload.
                properties.clear();
                properties.load(new InputStreamReader(fis));
                loaded = true;
            }
        } catch (FileNotFoundException ignored) {
        } catch (ConfigurationException e) {
            VvmLog.error("Error in loadPropertiesLayout %s", e.getMessage());
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Locks the same object as load and store, so a read never sees a reload that is only half
     * done.
     */
    private String getProperty(String property, String defaultValue) {
        synchronized (properties) {
            return properties.getValue(property, defaultValue);
        }
    }

    public static boolean isSimulatingFailingToReceivePushMessages() {
        VvmOverrideProperties vvmOverrideProperties = getInstance(true);
        String result = vvmOverrideProperties.getProperty("simulate_failing_to_receive_push_messages", "");
        return "true".equalsIgnoreCase(result);
    }

    /**
     * A one-shot trigger. When the value is "true", the key is removed from the file, so the next
     * call returns false until the file is edited again.
     */
    public static boolean consumeSimulateNetworkMigrationTrigger() {
        VvmOverrideProperties vvmOverrideProperties = getInstance(true);
        String defaultValue = "false";
        String result = vvmOverrideProperties.getProperty("simulate_network_migration_trigger", defaultValue);
        boolean isOn = "true".equalsIgnoreCase(result);

        if (isOn) {
            vvmOverrideProperties.clearProperty("simulate_network_migration_trigger");
        }
        return isOn;
    }

    /**
     * This switch uses "on" and "off" values, unlike most other flags here, which test for "true".
     * isBypassCellCheck reads it back.
     */
    public static void setBypassCellCheck(boolean enabled) {
        VvmOverrideProperties vvmOverrideProperties = getInstanceLazy();
        String value = enabled ? "on" : "off";
        vvmOverrideProperties.setProperty("bypass-cell-check", value);
    }

    public static void setDevOptions(boolean enabled) {
        VvmOverrideProperties vvmOverrideProperties = getInstance(true);
        String value = enabled ? "on" : "off";
        vvmOverrideProperties.setProperty("dev-options", value);
    }

    /**
     * The value is changed in memory first, then the file is overwritten (append is false) with
     * the whole store. If the write fails, memory keeps the new value while the file does not.
     */
    private void setProperty(String property, String value) {
        try {
            synchronized (properties) {
                properties.setValue(property, value);

                try (FileWriter writer = new FileWriter(propertiesFile, false)) {
                    properties.store(writer);
                }
            }
        } catch (FileNotFoundException e) {
            VvmLog.error("FileNotFoundException in setProperty %s %s %s", property, value, e.getMessage());
        } catch (IOException e) {
            VvmLog.error("IOException in setProperty %s %s %s", property, value, e.getMessage());
        } catch (ConfigurationException e) {
            VvmLog.error("ConfigurationException in setProperty %s %s %s", property, value, e.getMessage());
        }
    }

    /**
     * Same write-through as setProperty, but it removes the key.
     */
    private void clearProperty(String property) {
        try {
            synchronized (properties) {
                properties.remove(property);

                try (FileWriter writer = new FileWriter(propertiesFile, false)) {
                    properties.store(writer);
                }
            }
        } catch (FileNotFoundException e) {
            VvmLog.error("FileNotFoundException in clearProperty %s %s", property, e.getMessage());
        } catch (IOException e) {
            VvmLog.error("IOException in setProperty %s %s", property, e.getMessage());
        } catch (ConfigurationException e) {
            VvmLog.error("ConfigurationException in clearProperty %s %s", property, e.getMessage());
        }
    }

    /**
     * Creates the shared instance and reads the file at once, whatever the caller's reload choice.
     */
    private static VvmOverrideProperties createInstance(File rootExtFilePath) {
        VvmLog.debug("createInstance: rootExtFilePath %s", rootExtFilePath);
        File propertiesFile = new File(rootExtFilePath, "vvm.properties");
        instance = new VvmOverrideProperties(propertiesFile);
        instance.ensureLoaded(true);
        return instance;
    }

    /**
     * With reload false, the file is read only if no earlier load has succeeded. With reload true,
     * it is always read again.
     */
    private void ensureLoaded(boolean reload) {
        if (!reload && loaded) {
            return;
        }

        loadProperties();
    }

    /**
     * The value is expected to be a JSON array. The default "[]" parses to an empty array, and any
     * parse failure is logged and also gives an empty array.
     */
    public static SupportedNetwork[] getAdditionalSupportedNetworks() {
        VvmOverrideProperties vvmOverrideProperties = getInstanceLazy();
        String defaultValue = "[]";
        String result = vvmOverrideProperties.getProperty("additional_supported_networks", defaultValue);
        try {
            return new Gson().fromJson(result, SupportedNetwork[].class);
        } catch (Exception e) {
            VvmLog.error("getAdditionalSupportedNetworks error: " + e.getMessage());
        }
        return new SupportedNetwork[0];
    }

    public static String getBackupRestoreMdnOverride(String defaultValue) {
        VvmOverrideProperties vvmOverrideProperties = getInstanceLazy();
        return vvmOverrideProperties.getProperty("backup_restore_mdn_override", defaultValue);
    }

    /**
     * Only "on" in any case counts as enabled, which matches what setBypassCellCheck writes.
     */
    public static boolean isBypassCellCheck() {
        VvmOverrideProperties vvmOverrideProperties = getInstance(true);
        String result = vvmOverrideProperties.getProperty("bypass-cell-check", "");
        if ("on".equalsIgnoreCase(result)) {
            return true;
        }
        return false;
    }

    public static boolean isBypassVttCache() {
        VvmOverrideProperties vvmOverrideProperties = getInstanceLazy();
        String defaultValue = "false";
        String result = vvmOverrideProperties.getProperty("bypass_vtt_cache", defaultValue);
        return "true".equalsIgnoreCase(result);
    }

    public static String getCampaignTester() {
        VvmOverrideProperties vvmOverrideProperties = getInstance(true);
        String defaultValue = "";
        return vvmOverrideProperties.getProperty("campaign_tester", defaultValue);
    }

    public static String getDopBase64AuthKey(String defaultValue) {
        VvmOverrideProperties vvmOverrideProperties = getInstanceLazy();
        return vvmOverrideProperties.getProperty("dop_base64_auth_key", defaultValue);
    }

    public static String getDopBaseUrl(String defaultValue) {
        VvmOverrideProperties vvmOverrideProperties = getInstanceLazy();
        return vvmOverrideProperties.getProperty("dop_base_url", defaultValue);
    }

    /** The Drive server's root URL; the given default (Google's) when it is not set. */
    public static String getDriveRootUrl(String defaultValue) {
        VvmOverrideProperties vvmOverrideProperties = getInstanceLazy();
        return vvmOverrideProperties.getProperty("drive_root_url", defaultValue);
    }

    public static String getDopMsisdn(String defaultValue) {
        VvmOverrideProperties vvmOverrideProperties = getInstanceLazy();
        return vvmOverrideProperties.getProperty("dop_msisdn", defaultValue);
    }

    /**
     * Uses the cached values without rereading the file. isDevOptions(true) reads it again first.
     */
    public static boolean isDevOptionsEnabled() {
        return isDevOptions(false);
    }

    public static boolean isDevOptions(boolean recent) {
        VvmOverrideProperties vvmOverrideProperties = getInstance(recent);
        String result = vvmOverrideProperties.getProperty("dev-options", "");
        if ("on".equalsIgnoreCase(result)) {
            return true;
        }
        return false;
    }

    /**
     * Wraps a PropertiesConfiguration and loads and saves it through its layout object, which
     * keeps the file's comments and key order when it is written back. Callers lock this object
     * around every method.
     */
    private class PropertiesStore {
        private PropertiesConfiguration layout = new PropertiesConfiguration();

        public void clear() {
            layout.clear();
        }

        public void remove(String property) {
            layout.clearProperty(property);
        }

        public String getValue(String property, String defaultValue) {
            return layout.getString(property, defaultValue);
        }

        public void load(InputStreamReader reader) throws ConfigurationException {
            layout.getLayout().load(layout, reader);
        }

        public void store(FileWriter writer) throws ConfigurationException {
            layout.getLayout().save(layout, writer);
        }

        public void setValue(String property, String value) {
            layout.setProperty(property, value);
        }
    }

    public static int getFirebaseRemoteConfigIntervalInSeconds(int defaultValue) {
        VvmOverrideProperties vvmOverrideProperties = getInstance(true);
        String result = vvmOverrideProperties.getProperty("firebase_remote_config_interval_in_seconds", Integer.toString(defaultValue));
        try {
            return Integer.parseInt(result);
        } catch (NumberFormatException e) {
            VvmLog.error("getInstance error: " + e.getMessage());
        }
        return defaultValue;
    }

    public static String getFirebaseRemoteConfigKeyPrefix() {
        VvmOverrideProperties vvmOverrideProperties = getInstanceLazy();
        String defaultValue = "";
        return vvmOverrideProperties.getProperty("firebase_remote_config_key_prefix", defaultValue);
    }

    public static boolean isLaunchOmtpComboApp() {
        VvmOverrideProperties vvmOverrideProperties = getInstanceLazy();
        String defaultValue = "";
        String result = vvmOverrideProperties.getProperty("launch_omtp_combo_app", defaultValue);
        return "true".equalsIgnoreCase(result);
    }

    /**
     * Passes false to getInstance, which reuses the values already loaded and reads the file only
     * if no load has yet succeeded.
     */
    private static VvmOverrideProperties getInstanceLazy() {
        return getInstance(false);
    }

    /**
     * Builds the shared instance on first use. If the application context is missing, the error
     * and its stack trace are logged first, and then the exception is thrown to the caller.
     */
    private static VvmOverrideProperties getInstance(boolean reload) {
        File rootExtFilePath;
        if (instance == null) {

            if (AppApplication.getAppContext() != null) {
                // getExternalFilesDir("") points at the app's files folder. Its parent, the app's
                // own external data folder, is where vvm.properties is kept.
                File externalFilesDir = AppApplication.getAppContext().getExternalFilesDir("");
                if (externalFilesDir == null) {
                    // When external storage is unavailable, the code falls back to a fixed path
                    // under /sdcard built from the package name.
                    File legacyExternalDir = new File("/sdcard/Android/data/" + AppApplication.getAppContext().getPackageName());
                    rootExtFilePath = legacyExternalDir;
                    VvmLog.error("getInstance: getExternalFilesDir returned null. Setting rootExtFilePath to %s", rootExtFilePath.getPath());
                } else {
                    rootExtFilePath = externalFilesDir.getParentFile();
                }
            } else {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                RuntimeException e = new RuntimeException("AppApplication must be called before calling VVMOverrideProperties.getInstance");
                e.printStackTrace(printWriter);
                VvmLog.error("getInstance: %s", stringWriter.toString());
                throw e;
            }

            instance = createInstance(rootExtFilePath);
        }

        // This also runs just after creation. So on a first call with reload true, the file is
        // read twice.
        instance.ensureLoaded(reload);

        return instance;
    }

    /**
     * Wraps both getting the instance and parsing in one try. A missing application context or a
     * non-numeric value is logged, and the default is returned instead of throwing.
     */
    public static int getLoggingLevel(int defaultValue) {
        try {
            VvmOverrideProperties vvmOverrideProperties = getInstance(true);

            return Integer.parseInt(vvmOverrideProperties.getProperty("logging_level", Integer.toString(defaultValue)));
        } catch (Exception e) {
            VvmLog.error("getLoggingLevel error: " + e.getMessage());
        }

        return defaultValue;
    }

    public static String getMm1FaqUrl(String defaultValue) {
        VvmOverrideProperties vvmOverrideProperties = getInstance(true);
        return vvmOverrideProperties.getProperty("mm1_faq_url", defaultValue);
    }

    public static String getMm1HelpUrl(String defaultValue) {
        VvmOverrideProperties vvmOverrideProperties = getInstance(true);
        return vvmOverrideProperties.getProperty("mm1_help_url", defaultValue);
    }

    public static String getOmtpHelpUrl(String defaultValue) {
        VvmOverrideProperties vvmOverrideProperties = getInstance(true);
        return vvmOverrideProperties.getProperty("omtp_help_url", defaultValue);
    }

    public static String getOverrideSimIccid(String defaultValue) {
        VvmOverrideProperties vvmOverrideProperties = getInstance(true);
        return vvmOverrideProperties.getProperty("override_sim_iccid", defaultValue);
    }

    public static String getOverrideSimMdn(String defaultValue) {
        VvmOverrideProperties vvmOverrideProperties = getInstance(true);
        return vvmOverrideProperties.getProperty("override_sim_mdn", defaultValue);
    }

    public static String getOverrideValidateSubscriberIccid(String defaultValue) {
        VvmOverrideProperties vvmOverrideProperties = getInstance(true);
        return vvmOverrideProperties.getProperty("override_validate_subscriber_iccid", defaultValue);
    }

    public static String getOverrideValidateSubscriberSubscriptionId(String defaultValue) {
        VvmOverrideProperties vvmOverrideProperties = getInstance(true);
        return vvmOverrideProperties.getProperty("override_validate_subscriber_subscriptionId", defaultValue);
    }
}
