/*
 * Queries the ad code makes about ads being enabled, screen state, app foreground state and CCPA
 * opt-out.
 */
package com.inmobi.blend.ads.utils;

import android.content.Context;

public interface BlendAdUtils {
    boolean isAdsEnable();
    boolean isAdsEnable(Context  context);
    boolean isScreenOn();
    boolean isAppOnForeground();
    boolean isCCPAFlagOPTOUT();
}
