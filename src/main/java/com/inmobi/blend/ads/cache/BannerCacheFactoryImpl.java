/*
 * Banner variant of the shared view cache: it uses the base class's preload and rotation logic,
 * always builds views with the "small" ad type, and logs each load request.
 */
package com.inmobi.blend.ads.cache;

import android.content.Context;

import com.inmobi.blend.ads.BlendAdManager;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.Diagnostics;

import java.util.List;

public class BannerCacheFactoryImpl extends BlendAdsCacheFactory {

    private static final String TAG = "BannerCacheFactoryImpl";

    public BannerCacheFactoryImpl(Context context, List<String> placementModels,
                                  BlendAdUtils prefUtils) {
        super(context, placementModels, prefUtils);
    }

    @Override
    public void loadCachedAd(String adPlacement) {
        // The base call builds a view only when none is held and records the placement, so the
        // logged counter is the rotation count at that moment.
        super.loadCachedAd(adPlacement);
        Diagnostics.d(TAG, "Loading banner cached ad view " + adPlacement + " :: adsRequsted " + cacheCount);
    }

    @BlendAdManager.AdType
    @Override
    String getAdType() {
        return "small";
    }

    @Override
    String getLogTag() {
        return TAG;
    }
}
