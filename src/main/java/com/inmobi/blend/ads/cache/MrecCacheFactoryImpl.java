/*
 * Mrec variant of the shared view cache; unlike the banner one its ad type can change, and
 * BlendAdsViewCacheImpl sets it to "medium" or "fullScreen" before each request.
 */
package com.inmobi.blend.ads.cache;

import android.content.Context;

import com.inmobi.blend.ads.BlendAdManager;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.Diagnostics;

import java.util.List;

public class MrecCacheFactoryImpl extends BlendAdsCacheFactory {

    private static final String TAG = "MrecCacheFactoryImpl";
    /**
     * Read only when the base class builds a view, so a change applies to the next view built, not
     * to one already held.
     */
    private @BlendAdManager.AdType
    String adType = "medium";

    public MrecCacheFactoryImpl(Context context, List<String> placementModels,
                                BlendAdUtils prefUtils) {
        super(context, placementModels, prefUtils);
    }

    @Override
    public void loadCachedAd(String adPlacement) {
        super.loadCachedAd(adPlacement);
        Diagnostics.d(TAG, "Loading mrec cached ad view " + adPlacement + " :: adsRequsted " + cacheCount);
    }

    @Override
    @BlendAdManager.AdType
    String getAdType() {
        return adType;
    }

    @Override
    String getLogTag() {
        return TAG;
    }

    public void setAdType(@BlendAdManager.AdType String adType) {
        this.adType = adType;
    }
}
