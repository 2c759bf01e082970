package remoteconfig;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the remote-config flavor list, picked by MCC/MNC and GID1 (or named "default").
 * A negative retryLimit or slotLimit means unset.
 */
public class FlavorSettings {

    public String name = "";

    public String mccMnc = "";

    public String simGid1 = "";

    @SerializedName("ironsrc_ads_config")
    public AdsConfig adsConfig;

    public int adsVersion;

    public int billingVersion;

    public int billingFeatureEnabledMinVersionCode;

    public boolean backupRestoreEnabled;

    public int retryLimit = -1;

    public int slotLimit = -1;

    public String privacyPolicyUrl;

    public String privacyPolicyUrlEs;

    public String termsUrl;

    public String termsUrlEs;

    public String omtpHelpUrl;
}
