/*
 * Holds at most one preloaded native ad view and, each time one is handed out, starts loading a
 * replacement for another placement. getAdView takes the held view or builds one on the spot;
 * getCachedAdView detaches it and calls requestNextCachedAdView, which rotates cacheCount over
 * placementModels and calls loadCachedAd. Subclasses supply the ad type and log tag.
 */
package com.inmobi.blend.ads.cache;

import android.content.Context;

import com.inmobi.blend.ads.BlendAdManager;
import com.inmobi.blend.ads.ui.BlendNativeBannerAdViewInternal;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.Diagnostics;

import java.util.List;
import java.util.Random;

public abstract class BlendAdsCacheFactory {

    private BlendNativeBannerAdViewInternal cachedAdViewInternal;
    private final Context context;
    private final BlendAdUtils prefUtils;

    private String currentAdPlacement;
    private Random random = new Random();
    private final List<String> placementModels;
    /**
     * Rotation counter, incremented before each pick and reset to 0 by destroy; subclasses read it
     * for logging.
     */
    int cacheCount;

    BlendAdsCacheFactory(Context context, List<String> placementModels,
                         BlendAdUtils prefUtils) {
        this.context = context;
        this.placementModels = placementModels;
        this.prefUtils = prefUtils;
    }

    abstract @BlendAdManager.AdType
    String getAdType();

    abstract String getLogTag();

    private BlendNativeBannerAdViewInternal getCachedAdView(String adPlacement) {
        // Set placement name
        BlendNativeBannerAdViewInternal adView = cachedAdViewInternal;
        adView.updatePlacementName(adPlacement);
        // The field must be null before the next request, because loadCachedAd only builds a view
        // while it is null; otherwise no replacement would be preloaded.
        cachedAdViewInternal = null;
        currentAdPlacement = adPlacement;
        requestNextCachedAdView();
        return adView;
    }

    private void requestNextCachedAdView() {
        if (placementModels.isEmpty()) {
            return;
        }
        // placementModels is non-empty here, so the modulo cannot divide by zero. Example: 3 placements
        // and cacheCount 0 gives cacheCount 1 and index 1.
        int nextPlacement = ++cacheCount % placementModels.size();

        String nextAdPlacement = placementModels.get(nextPlacement);
        // Pick a random placement if the next one equals the current placement
        if (nextAdPlacement.equals(currentAdPlacement)) {
            // The draw is an int from min to max inclusive, then reduced modulo size: with 3
            // placements and cacheCount 4 the draw is 1..3, giving index 1, 2 or 0.
            int rand = getRandomNumberInRange(cacheCount % placementModels.size(), placementModels.size());
            nextPlacement = rand % placementModels.size();
            nextAdPlacement = placementModels.get(nextPlacement);
        }

        Diagnostics.d(getLogTag(), "Loading nextPlacement " + nextAdPlacement);
        loadCachedAd(nextAdPlacement);
    }

    void destroy() {
        if (cachedAdViewInternal != null) {
            Diagnostics.d(getLogTag(), "destroying cached placement " + currentAdPlacement);
            cachedAdViewInternal.destroy();
            cachedAdViewInternal = null;
        }
        cacheCount = 0;
    }

    BlendNativeBannerAdViewInternal getAdView(String placement) {
        // With ads turned off, the held view is destroyed and callers get null; cacheCount keeps
        // its value.
        if (!prefUtils.isAdsEnable()) {
            // If ads flag is false, reset cache
            if (cachedAdViewInternal != null) {
                cachedAdViewInternal.destroy();
                cachedAdViewInternal = null;
            }
            return null;
        }

        if (cachedAdViewInternal == null) {
            // With nothing held, a view is built for the requested placement itself and then
            // handed out like a preloaded one, which also triggers the next preload.
            loadCachedAd(placement);
            return getCachedAdView(placement);
        } else {
            return getCachedAdView(placement);
        }
    }

    void loadCachedAd(String adPlacement) {
        if (cachedAdViewInternal == null) {
            // The lock is the class object, so every instance of both subclasses shares it; the
            // second null check skips creation if another thread built the view while this one
            // waited.
            synchronized (BlendAdsCacheFactory.class) {
                if (cachedAdViewInternal == null) {
                    cachedAdViewInternal = new BlendNativeBannerAdViewInternal(context,
                            adPlacement, getAdType());
                    cachedAdViewInternal.loadAndPause();
                }
            }
        }
        currentAdPlacement = adPlacement;
    }

    void pause() {
        if (cachedAdViewInternal != null) {
            Diagnostics.d(getLogTag(), "pausing cached placement " + currentAdPlacement);
            cachedAdViewInternal.pause();
        }
    }

    private int getRandomNumberInRange(int min, int max) {
        // nextInt(max - min + 1) yields 0..max-min, and adding min shifts that to min..max.
        return random.nextInt((max - min) + 1) + min;
    }
}
