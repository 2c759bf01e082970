package model;

import java.util.List;

import com.google.gson.annotations.SerializedName;

import flavor.FlavorSettings;

/**
 * The "vvm_ads_config" remote config value as the blue side reads it: the carrier flavors and the
 * supported SIMs. The app's bundled default carries isDefault.
 */
public class RemoteConfigData {
    @SerializedName("is_default_remote_config")
    public boolean isDefault;

    @SerializedName("dish_flavor_settings")
    public List<FlavorSettings> flavorSettings;

    @SerializedName("dish_supported_sim_info")
    public SimInfo supportedSimInfo;
}
