/*
 * Decides whether the app may use the network. A connection must be present, or the bypass
 * override set, and the SIM's carrier must be supported unless configuration setting 1048 marks
 * all carriers as valid.
 */
package com.dallenia.utils;

import android.content.Context;

import com.lanrerex.integration.app.CM_App;
import com.dallenia.common.utils.CellularNetworkHelper;
import com.dallenia.common.utils.VvmOverrideProperties;

import app.config4.ConfigManager;

import app.logging.DebugLog;

public class NetworkUtils
{
    private static Object lock;
    
    static {
        NetworkUtils.lock = new Object();
    }
    
    public static boolean canUseNetwork(final Context context) {
        // Any non-zero value counts as true; the default is 0, so the carrier check applies unless
        // configured.
        final boolean allCarriersValid = ConfigManager.getInstance().getInt(1048, 0, 0) != 0;
        return (VvmOverrideProperties.isBypassCellCheck() || CellularNetworkHelper.hasCellularNetwork() || CellularNetworkHelper.isWifiConnected()) && (allCarriersValid || CM_App.isSupportedCarrierSim(context));
    }
    
    public static void releaseNetwork() {
        synchronized (NetworkUtils.lock) {
            DebugLog.logDebug(65, "network allready released");
        }
    }
}
