package configdata;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * The ironsrc_ads_config section of a flavor: whether ads are on and the IronSource app key.
 */
public class AdsConfig {

    public boolean enabled;

    @SerializedName("ironsrc_app_key")
    public String appKey = "";

    public boolean isEnabled() {
        return enabled;
    }

    // the SDK can only be started with an app key
    public boolean isValid() {
        return !TextUtils.isEmpty(appKey);
    }
}
