/*
 * Builds remote config keys by joining the prefix from
 * VvmOverrideProperties.getFirebaseRemoteConfigKeyPrefix() with a fixed lowercase suffix; each
 * public getter passes its own suffix to buildUrl.
 */
package app.config3;

import app.config2.Switches;

import com.dallenia.common.utils.VvmOverrideProperties;

public class ConfigUrls {

    /**
     * Copied from Switches.ready once, when this class is initialized.
     */
    public static final boolean enabled = Switches.ready;

    public static String getAppUpdateUrl() {
        return buildUrl("app_update_info".toLowerCase());
    }

    private static String buildUrl(String value) {
        return String.format("%s%s", VvmOverrideProperties.getFirebaseRemoteConfigKeyPrefix(), value);
    }

    public static String getVvmAdsConfigUrl() {
        return buildUrl("vvm_ads_config".toLowerCase());
    }

    public static String getVvmBrandConfigUrl() {
        return buildUrl("vvm_brand_config".toLowerCase());
    }

}
