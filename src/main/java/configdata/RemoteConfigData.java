package configdata;

import com.google.gson.annotations.SerializedName;

import java.util.List;


/**
 * The vvm_ads_config remote-config value as Gson reads it: the per-SIM flavor settings, the
 * supported SIM lists, the MM1 and REST locator URLs of both brands and the web help and FAQ URLs.
 */
public class RemoteConfigData {

    @SerializedName("enabled")
    public boolean enabled;

    @SerializedName("is_default_remote_config")
    public boolean isDefault;

    @SerializedName("dish_flavor_settings")
    public List<FlavorSettings> flavorSettings;

    @SerializedName("dish_supported_sim_info")
    public SimInfo dishSupportedSimInfo;

    @SerializedName("tmo_mm1_locator_url")
    public String tmoMm1LocatorUrl;

    @SerializedName("tmo_rest_locator_url")
    public String tmoRestLocatorUrl;

    @SerializedName("dish_mm1_locator_url")
    public String dishMm1LocatorUrl;

    @SerializedName("dish_rest_locator_url")
    public String dishRestLocatorUrl;

    @SerializedName("help_url")
    public String helpUrl;

    @SerializedName("faq_url")
    public String faqUrl;
}
