/*
 * Reads the remote ads config JSON, sorts its in-feed placements by ad type into a banner list
 * ("small") and an mrec list ("medium" or "fullScreen"), and gives each list to its own cache
 * factory. buildCache preloads the first placement of each list once; getAdView resolves a
 * placement's type from the config and routes the request to the matching factory; pause and
 * destroy pass through to both factories.
 */
package com.inmobi.blend.ads.cache;

import android.content.Context;

import com.inmobi.blend.ads.AdConfigFiles;
import com.inmobi.blend.ads.BlendAdManager;
import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.model.AdsConfigModel;
import com.inmobi.blend.ads.model.InFeedAdsModel;
import com.inmobi.blend.ads.ui.BlendNativeBannerAdViewInternal;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.GsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BlendAdsViewCacheImpl implements BlendAdsViewCache {

    private final BannerCacheFactoryImpl bannerAdsCacheFactory;
    private final MrecCacheFactoryImpl mrecAdsCacheFactory;

    private final List<String> bannerModels = new ArrayList<>();
    private final List<String> mrecModels = new ArrayList<>();
    private final Map<String, InFeedAdsModel> inFeedAdsMap;
    /**
     * Set by buildCache and never cleared, not even by destroy, so later buildCache calls return
     * at once.
     */
    private boolean isCacheBuilt = false;

    BlendAdsViewCacheImpl(Context context,
                          InitFirebaseRemoteConfig configInitializer,
                          BlendAdUtils prefUtils) {
        final String adsConfig = configInitializer.getValue(AdConfigFiles.getAdsConfigKey(),
                String.class);
        AdsConfigModel adsConfigModel = GsonUtils.getInstance().getGson().fromJson(adsConfig,
                AdsConfigModel.class);
        // infeed_ads is a LinkedHashMap, so iteration follows the config's key order and both
        // lists keep it: index 0 is preloaded and the last entry is the fallback.
        inFeedAdsMap = adsConfigModel.getInfeed_ads();
        for (String placement : adsConfigModel.getInfeed_ads().keySet()) {
            if (placement != null && inFeedAdsMap.containsKey(placement)) {
                InFeedAdsModel adModel = inFeedAdsMap.get(placement);
                // A type other than these three matches no case, and that placement goes into
                // neither list.
                switch (adModel.getAds_type()) {
                    case "small":
                        bannerModels.add(placement);
                        break;
                    case "fullScreen":
                    case "medium":
                        mrecModels.add(placement);
                        break;
                }
            }
        }
        bannerAdsCacheFactory = new BannerCacheFactoryImpl(context, bannerModels, prefUtils);
        mrecAdsCacheFactory = new MrecCacheFactoryImpl(context, mrecModels, prefUtils);
    }


    @Override
    public void buildCache() {
        if (isCacheBuilt){
            return;
        }
        if (bannerModels.size() > 0) {
            bannerAdsCacheFactory.loadCachedAd(bannerModels.get(0));
        }
        if (mrecModels.size() > 0) {
            mrecAdsCacheFactory.loadCachedAd(mrecModels.get(0));
        }
        isCacheBuilt = true;
    }

    @Override
    public void destroy() {
        bannerAdsCacheFactory.destroy();
        mrecAdsCacheFactory.destroy();
    }

    @Override
    public BlendNativeBannerAdViewInternal getAdView(String placement,
                                                     @BlendAdManager.AdType String adType) {
        // The lookup uses the lowercased name, but the factory receives the placement as passed.
        // With no config entry the caller's adType decides, e.g. an unknown placement asked for as
        // "medium" goes to the mrec factory.
        InFeedAdsModel model = inFeedAdsMap.get(placement.toLowerCase());

        String adTypeFinal = model == null ? adType : model.getAds_type();
        if ("medium".equals(adTypeFinal)
                || "fullScreen".equals(adTypeFinal)) {
            // The resolved adType sets the type of the next mrec view created.
            // A view that is already cached keeps its type.
            mrecAdsCacheFactory.setAdType(adTypeFinal);
            return mrecAdsCacheFactory.getAdView(placement);
        } else {
            // Every other type, including unknown ones, goes to the banner factory.
            return bannerAdsCacheFactory.getAdView(placement);
        }
    }

    public String getFallbackPlacement(@BlendAdManager.AdType String adType) {
        // Types other than these three give null; if the chosen list is empty, get(-1) throws
        // IndexOutOfBoundsException.
        if (adType.equals("small"))
            return getFallbackBannerPlacement();
        else if (adType.equals("medium"))
            return getFallbackMrecPlacement();
        else if (adType.equals("fullScreen"))
            return getFallbackMrecPlacement();
        else
            return null;
    }

    private String getFallbackBannerPlacement() {
        return bannerModels.get(bannerModels.size() - 1);
    }

    private String getFallbackMrecPlacement() {
        return mrecModels.get(mrecModels.size() - 1);
    }

    @Override
    public void pause() {
        bannerAdsCacheFactory.pause();
        mrecAdsCacheFactory.pause();
    }
}
