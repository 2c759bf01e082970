/*
 * Resolves the OMTP help URL in three layers. The built-in default is replaced by the remote
 * flavor setting when that is present and non-empty. Any omtp_help_url in the override properties
 * file takes priority over both.
 */
package com.dallenia.common.utils;

import android.text.TextUtils;

import app.remoteconfig.RemoteConfigHelper;
import configdata.FlavorSettings;

public class OmtpHelpUrls {

    private static final String DEFAULT_OMTP_HELP_URL =
            "https://upgradeserver.example/prod/webhelp/omtp/index.html";

    public static String getHelpUrl() {
        final FlavorSettings flavorSettings = RemoteConfigHelper.getDishFlavorSetting();
        String defaultValue = DEFAULT_OMTP_HELP_URL;

        if (flavorSettings != null && !TextUtils.isEmpty(flavorSettings.omtpHelpUrl)) {
            defaultValue = flavorSettings.omtpHelpUrl;
        }

        return VvmOverrideProperties.getOmtpHelpUrl(defaultValue);
    }
}
