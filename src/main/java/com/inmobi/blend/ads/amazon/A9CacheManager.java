/*
 * Connects the A9 bid cache to the Amazon ad SDK, using the Amazon section of the remote ads
 * config. initAmazonAds registers the app with the SDK and records the player dimensions. It then
 * parses the config and, when Amazon ads are enabled, collects the slot ids and their per-type
 * limits and builds an A9Cache whose request callback is makeA9Request. Each request picks an ad
 * size from the slot's ad type, attaches a privacy setting, and on success stores the returned
 * targeting parameters in the cache; callers then read and remove bids through getA9BidValue and
 * removeA9BidValue. If ads are found disabled when a request is due, the cache is shut down and
 * dropped.
 */
package com.inmobi.blend.ads.amazon;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;
import com.inmobi.blend.ads.AdConfigFiles;
import com.inmobi.blend.ads.R;
import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.model.AdsConfigModel;
import com.inmobi.blend.ads.model.InFeedAdsModel;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.Diagnostics;
import com.inmobi.blend.ads.utils.EventLog;
import com.inmobi.blend.ads.utils.GsonUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class A9CacheManager implements A9CacheManagerImpl {


    private static final String TAG = A9CacheManager.class.getSimpleName();
    private static final String APS_PRIVACY = "aps_privacy";
    private final BlendAdUtils prefUtils;
    private final InitFirebaseRemoteConfig configInitializer;
    /**
     * Never changed in this class, so SDK logging stays off.
     */
    private boolean isDebug = false;
    /**
     * Null until a config with Amazon ads enabled is parsed, and again after stopA9Cache; every
     * use checks for null.
     */
    private A9Cache<Map<String, List<String>>> a9Cache;
    private AdsConfigModel.AmazonAdsConfigBean adConfig;
    /**
     * This set and slotDataMap are handed by reference to the cache built in scheduleA9BidRequest,
     * which keeps the same objects, so later changes here are seen by the cache.
     */
    private HashSet<String> slotIDs = new HashSet<>();
    private Map<String, Integer> slotDataMap = new HashMap<>();
    /**
     * Video player size in pixels, captured in initAmazonAds and used for video ad sizes; both
     * stay 0 if a video size is built before that.
     */
    private int playerWidth;
    private int playerHeight;

    A9CacheManager(InitFirebaseRemoteConfig configInitializer, BlendAdUtils prefUtils) {
        this.configInitializer = configInitializer;
        this.prefUtils = prefUtils;
    }

    private JSONObject getA9CCPAPrivacySetting() {
        JSONObject privacy = new JSONObject();
        try {
            privacy.put(APS_PRIVACY, getA9CCPAStatus());
        } catch (JSONException e) {
            Diagnostics.d(TAG, "Exception while setting CCPA support to A9");
        }
        return privacy;
    }

    /**
     * Picks 1YY when the user has opted out and 1YN otherwise; the value goes under aps_privacy in
     * each request's publisher settings.
     */
    private String getA9CCPAStatus() {
        final boolean ccpaFlagOPTOUT = prefUtils.isCCPAFlagOPTOUT();
        String aps_privacy;
        if (ccpaFlagOPTOUT) {
            aps_privacy = "1YY";
        } else {
            aps_privacy = "1YN";
        }
        Diagnostics.d(TAG, "Consent CCPA Opt-Out for A9 Bid: " + ccpaFlagOPTOUT + ", With Value: " + aps_privacy);
        return aps_privacy;
    }

    /**
     * Finds the slot's ad type by scanning placements until one has this placement id. If none
     * matches, eventName holds the type of the last placement visited, so the size follows that
     * entry; an unknown type returns null.
     */
    private DTBAdSize getAdSize(String slotID, AdsConfigModel.AmazonAdsConfigBean adsConfig) {

        final Map<String, InFeedAdsModel> placements = adsConfig.getPlacements();


        String eventName = "";
        for (Map.Entry<String, InFeedAdsModel> entry : placements.entrySet()) {
            final InFeedAdsModel inFeedData = entry.getValue();
            eventName = inFeedData.getAds_type();
            if (slotID.equals(inFeedData.getPlacement_id())) {
                break;
            }
        }

        DTBAdSize dtbAdSize = null;

        switch (eventName) {
            case "a9Small":
                dtbAdSize = new DTBAdSize(320, 50, slotID);
                break;
            case "a9Medium":
                dtbAdSize = new DTBAdSize(300, 250, slotID);
                break;
            case "a9Video":
                // The video size uses the screen width and the configured player height rather
                // than a fixed size.
                dtbAdSize = new DTBAdSize.DTBVideo(playerWidth, playerHeight, slotID);
                break;
            case "a9Interstitial":
                dtbAdSize = new DTBAdSize.DTBInterstitialAdSize(slotID);
                break;
        }

        return dtbAdSize;
    }

    /**
     * Rebuilds slotIDs from the placements, keeping the first entry for each placement id, and
     * records that slot's bid limit by ad type. slotDataMap is not cleared, so limits of slots
     * dropped from the config remain, and a placement with any other type joins slotIDs without a
     * limit.
     */
    private void getAvailablePlacements(AdsConfigModel.AmazonAdsConfigBean adsConfig) {

        slotIDs.clear();

        final Map<String, InFeedAdsModel> placements = adsConfig.getPlacements();

        for (Map.Entry<String, InFeedAdsModel> entry : placements.entrySet()) {
            final InFeedAdsModel inFeedData = entry.getValue();
            if (inFeedData != null && !slotIDs.contains(inFeedData.getPlacement_id())) {
                slotIDs.add(inFeedData.getPlacement_id());
                final String adsType = inFeedData.getAds_type();
                switch (adsType) {
                    case "a9Small":
                        slotDataMap.put(inFeedData.getPlacement_id(),
                                adsConfig.getBanner_ad_limit());
                        break;
                    case "a9Medium":
                        slotDataMap.put(inFeedData.getPlacement_id(),
                                adsConfig.getMrec_ad_limit());
                        break;
                    case "a9Video":
                        slotDataMap.put(inFeedData.getPlacement_id(),
                                adsConfig.getVideo_ad_limit());
                        break;
                    case "a9Interstitial":
                        slotDataMap.put(inFeedData.getPlacement_id(),
                                adsConfig.getInt_ad_limit());
                        break;
                }

            }
        }


    }

    /**
     * Wraps each value in a one-element list so video parameters match the Map<String,
     * List<String>> type the cache holds; the lists from singletonList cannot be modified.
     */
    private Map<String,List<String>> getVideoAdsRequestCustomParamsAsList(Map<String,String> customParams)
    {

        Map<String,List<String>> adParams = new HashMap<>();
        Iterator iterator = customParams.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            adParams.put(key,Collections.singletonList(value));

        }

        return adParams;

    }
    /**
     * Runs as the cache's request callback, often on its scheduler thread. It builds one bid
     * request and loads it asynchronously; if ads are now disabled or no cache exists, the cache
     * is stopped instead.
     */
    private void makeA9Request(Context context, String slotID,
            AdsConfigModel.AmazonAdsConfigBean adsConfig) {

        if (prefUtils.isAdsEnable(context) && a9Cache != null) {
            Diagnostics.i(TAG, "Requesting A9 Bid >>>>>>>>>>>>>>>>>> : [SlotID: " + slotID + "]");
            try {
                DTBAdRequest loader = new DTBAdRequest();
                // A null size, from an unknown or empty ad type, fails at setPubSettings and ends
                // in the catch below, so no request is sent.
                final DTBAdSize dtbAdSize = getAdSize(slotID, adsConfig);
                dtbAdSize.setPubSettings(getA9CCPAPrivacySetting());

                loader.setSizes(dtbAdSize);
                final HashMap<String, String> params = new HashMap<>();
                params.put("placement_name", slotID);
                EventLog.trackEvent("A9_BID_REQUESTED", params);
                loader.loadAd(new DTBAdCallback() {

                    @Override
                    public void onFailure(AdError adError) {
                        Diagnostics.d(TAG, "Amazon A9 Bid FAILED: " + adError.getMessage() + " [SlotID: " + slotID + "]");
                    }

                    @Override
                    public void onSuccess(DTBAdResponse dtbAdResponse) {
                        // The cache may have been stopped while the request was in flight; in that
                        // case the response is dropped.
                        if (dtbAdResponse != null && a9Cache != null) {

                            // Exact class comparison: only a DTBVideo size stores the video
                            // parameters, and any other size stores the display parameters.
                            if (DTBAdSize.DTBVideo.class.equals(dtbAdSize.getClass())) {
                                // set applies the slot's limit, so a response that arrives when
                                // the slot is already full is discarded.
                                a9Cache.set(slotID, getVideoAdsRequestCustomParamsAsList(dtbAdResponse.getDefaultVideoAdsRequestCustomParams()));

                                Diagnostics.d(TAG, "Amazon A9 Bid SUCCESS: " + getVideoAdsRequestCustomParamsAsList(dtbAdResponse.getDefaultVideoAdsRequestCustomParams()) + " [SlotID: " + slotID + "]");
                            } else {
                                a9Cache.set(slotID, dtbAdResponse.getDefaultDisplayAdsRequestCustomParams());
                                Diagnostics.d(TAG, "Amazon A9 Bid SUCCESS: " + dtbAdResponse.getDefaultDisplayAdsRequestCustomParams() + " [SlotID: " + slotID + "]");

                            }

                            final HashMap<String, String> params = new HashMap<>();
                            params.put("placement_name", slotID);
                            EventLog.trackEvent("A9_BID_RECEIVED", params);
                        }
                    }
                });
            } catch (Exception e) {
                // Only errors thrown while building and sending the request land here; failures
                // reported later arrive in onFailure.
                Diagnostics.e(TAG, "Amazon A9 Bid FAILED: " + e.getMessage() + " [SlotID: " + slotID + "]");
            }
        } else {
            stopA9Cache();
        }

    }

    /**
     * Parses the ads config JSON from remote config with Gson. adConfig is kept even when
     * disabled, but the slot sets and the cache are only built when Amazon ads are enabled, with
     * the refresh period taken from the config.
     */
    private void scheduleA9BidRequest(Context context) {
        String adsConfig = configInitializer
                .getValue(AdConfigFiles.getAdsConfigKey(), String.class);
        final AdsConfigModel moPubAdsConfig = GsonUtils.getInstance().getGson()
                .fromJson(adsConfig, AdsConfigModel.class);
        adConfig = moPubAdsConfig.getAmazon_ads();
        if (adConfig != null && adConfig.isAds_enabled()) {
            getAvailablePlacements(adConfig);
            // The lambda reads the adConfig field at each call, so requests use whichever config
            // was parsed last.
            a9Cache = new A9Cache.Builder(context, slotIDs,
                    slotId -> makeA9Request(context, slotId, adConfig), prefUtils)
                    .autoRefreshInSeconds(adConfig.getA9_refresh_rate())
                    .setAdsLimitMap(slotDataMap).build();
        }
    }

    // Registers with Amazon and starts the A9 bid cache.
    @Override
    public void initAmazonAds(Context context, String appKey) {

        // When ads are disabled, nothing is registered and no cache is created.
        if (!prefUtils.isAdsEnable(context)) {
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Screen width in pixels and a player height from resources set the video ad size used
        // later in getAdSize.
        playerWidth = metrics.widthPixels;
        playerHeight = context.getResources().getDimensionPixelSize(R.dimen.video_player_height);
        // Registers the app key with the SDK before the MRAID settings are applied and before any
        // bid request is made.
        AdRegistration.getInstance(appKey, context);

        AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0", "3.0"});
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
        AdRegistration.enableLogging(isDebug);
        scheduleA9BidRequest(context);
    }

    @Override
    public A9Bid getA9BidValue(String slotID) {
        // Returns null when no cache exists; otherwise, the first live bid for the slot as
        // A9Cache.getA9Bid chooses it.
        if (a9Cache != null) {
            return a9Cache.getA9Bid(slotID);
        }
        return null;
    }

    @Override
    public void removeA9BidValue(A9Bid<Map<String, List<String>>> a9Cache) {
        // The parameter is the bid and shadows the field of the same name; this.a9Cache is the
        // cache.
        if (a9Cache != null && this.a9Cache != null) {
            this.a9Cache.removeBidFromCache(a9Cache);
        }
    }

    /**
     * After this, reads return null and late responses are dropped by their null checks until
     * scheduleA9BidRequest builds a new cache.
     */
    public void stopA9Cache() {
        Diagnostics.i(TAG, "Stopping A9 Cache >>>>>>>>>>>>>>>>>>");
        if (a9Cache != null) {
            a9Cache.shutdown();
            a9Cache = null;
        }
    }

    @Override
    public AdsConfigModel.AmazonAdsConfigBean getAmazonConfig() {
        // Returns the last parsed Amazon section, even one with Amazon ads disabled, or null
        // before any parse.
        return adConfig;
    }
}
