package configdata;

import com.google.gson.annotations.SerializedName;

import app.freetrial.rules.FreeTrialRules;
import billing.BillingCredentials;

/**
 * One entry of the remote-config flavor list, picked by MCC/MNC and GID1 (or named "default"):
 * its ads, billing, URLs and limits. Limits left out of the config stay -1 (unset).
 */
public class FlavorSettings {
    @SerializedName("name")
    public String name = "";
    @SerializedName("mcc_mnc")
    public String mccMnc = "";
    @SerializedName("gid1")
    public String simGid1 = "";
    @SerializedName("ironsrc_ads_config")
    public AdsConfig adsConfig;
    @SerializedName("ads_version")
    public int adsVersion;
    @SerializedName("min_version_code")
    public int minVersionCode;
    @SerializedName("billing_feature_enabled_min_version_code")
    public int billingFeatureEnabledMinVersionCode;
    @SerializedName("billing_level")
    public int billingLevel;
    @SerializedName("billing_version")
    public int billingVersion;
    @SerializedName("billing_credentials")
    public BillingCredentials billingCredentials;
    @SerializedName("free_trial_rules")
    public FreeTrialRules freeTrialRules;
    @SerializedName("vtt_service_url")
    public String vttServiceUrl;
    @SerializedName("vtt_service_token")
    public String vttServiceToken;
    @SerializedName("backup_restore_enabled")
    public boolean backupRestoreEnabled;
    @SerializedName("dop_retries")
    public int dopRetries = -1;
    @SerializedName("retry_limit")
    public int retryLimit = -1;
    @SerializedName("slot_limit")
    public int slotLimit = -1;
    @SerializedName("omtp_help_url")
    public String omtpHelpUrl;
    @SerializedName("privacy_policy_url")
    public String privacyPolicyUrl;
    @SerializedName("privacy_policy_url_es")
    public String privacyPolicyUrlEs;
    @SerializedName("terms_url")
    public String termsUrl;
    @SerializedName("terms_url_es")
    public String termsUrlEs;
    @SerializedName("dish_rest_locator_url")
    public String restLocatorUrl;
    @SerializedName("tmo_rest_locator_url")
    public String partnerRestLocatorUrl;
}
