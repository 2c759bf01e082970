/*
 * Builds and loads Google Ad Manager in-feed ads (native or banner-view) for one placement at a
 * time. Each request carries any cached Amazon A9 bid keys, a Facebook native-banner extra for
 * small ads, the app's own custom targeting and a CCPA restricted-data-processing flag.
 * loadInfeedAds wraps the caller's AdListener and drives reloads through the caller's Handler: a
 * failure retries with doubling delays, an impression schedules a refresh after the placement's
 * refresh interval, and leaving the app reloads at once. The AdData passed along holds the shared
 * state these paths read and write: loading flag, retry count, pause flag and refresh interval.
 */
package com.inmobi.blend.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.StringDef;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.ads.mediation.facebook.FacebookAdapter;
import com.google.ads.mediation.facebook.FacebookExtras;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.OnPublisherAdViewLoadedListener;
import com.google.android.gms.ads.formats.PublisherAdViewOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.inmobi.blend.ads.amazon.A9Bid;
import com.inmobi.blend.ads.amazon.A9CacheManager;
import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.model.AdData;
import com.inmobi.blend.ads.model.AdsConfigModel;
import com.inmobi.blend.ads.model.InFeedAdsModel;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.Diagnostics;

import java.util.List;
import java.util.Map;

public class BlendAdManager {
    private static BlendAdManager mBlendAdManager;
    private final Context activityContext;
    private final BlendAdUtils adUtils;
    private CustomTargetingListener targetingListener;
    /**
     * Supplies the Amazon config and the cache of A9 bids; getA9BidParams takes bids out of it, so
     * each bid is used in at most one request.
     */
    private final A9CacheManager a9Cache;
    private String TAG = BlendAdManager.class.getSimpleName();
    /**
     * Snapshot taken at construction, but getA9BidParams reads it again on every call, so later
     * config changes are seen.
     */
    private AdsConfigModel.AmazonAdsConfigBean amazonConfig;

    /**
     * Retry budget restored by both refresh paths; with the doubling in onAdFailedToLoad it allows
     * delays of 1x, 2x and 4x the refresh interval.
     */
    private final int MAX_AD_RETRIES = 3;

    BlendAdManager(Context context , InitFirebaseRemoteConfig config, CustomTargetingListener listener,
                   A9CacheManager a9CacheManager, BlendAdUtils utils){
        activityContext = context;
        a9Cache = a9CacheManager;
        amazonConfig = a9Cache.getAmazonConfig();
        targetingListener = listener;
        adUtils = utils;
    }

    @AdType
    public @interface AdType {
        String SMALL_BANNER = "small";
        String MEDIUM_BANNER = "medium";
        String SMART_BANNER = "smart";
        String FULL_SCREEN = "fullScreen";
        String INTERSTITIAL = "interstitial";
    }

    @StringDef({AmazonHeaderType.BANNER, AmazonHeaderType.MREC,
            AmazonHeaderType.INTERSTITIAL, AmazonHeaderType.VIDEO})
    public @interface AmazonHeaderType {
        String BANNER = "a9Small";
        String MREC = "a9Medium";
        String INTERSTITIAL = "a9Interstitial";
        String VIDEO = "a9Video";
    }

    /**
     * Index 0 is always FLUID. Index 1 depends on the type: medium and fullScreen give
     * MEDIUM_RECTANGLE, small gives BANNER, and any other non-empty value (for example
     * "interstitial" or "smart") gives SMART_BANNER. A null or empty type leaves index 1 null.
     */
    public static AdSize[] getAdSize(@AdType String adType) {
        AdSize[] adSizes = new AdSize[2];
        adSizes[0] = AdSize.FLUID;
        if(!TextUtils.isEmpty(adType)) {
            switch (adType) {
                case AdType.MEDIUM_BANNER:
                case AdType.FULL_SCREEN:
                    adSizes[1] = AdSize.MEDIUM_RECTANGLE;
                    break;
                case AdType.SMALL_BANNER:
                    adSizes[1] = AdSize.BANNER;
                    break;
                default:
                    adSizes[1] = AdSize.SMART_BANNER;
            }
        }
        return adSizes;
    }

    /**
     * Hook for the app to add its own key-values. It is called after the A9 keys are added, so it
     * can add to them; the listener must not be null, since getPublisherAdRequest calls it without
     * a check.
     */
    public interface CustomTargetingListener {
        void addCustomTargetingParams(PublisherAdRequest.Builder adRequestBuilder,
                                      @BlendAdManager.AdType String adType);
    }

    /**
     * Immediate reload, used when the user leaves the app. It is skipped while a load is in flight
     * so it does not start a second request; otherwise it resets retries and replaces anything
     * pending on the handler.
     */
    private void refreshNativeAd(Handler handler, AdData adData,
                                 UnifiedNativeAd.OnUnifiedNativeAdLoadedListener onUnifiedNativeAdLoadedListener,
                                 AdListener adListener, OnPublisherAdViewLoadedListener publisherAdViewLoadedListener) {

        if(adData.isLoading()) {
            return;
        }
        adData.setRetryCount(MAX_AD_RETRIES);
        // Clears every pending callback on this handler, so a queued retry or refresh cannot run
        // alongside the new load.
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> loadInfeedAds(adData, onUnifiedNativeAdLoadedListener, adListener,
                publisherAdViewLoadedListener, handler));
    }


    /**
     * Unlike refreshNativeAd, this does not check the loading flag. It waits
     * adData.getRefreshInterval() milliseconds (the Handler delay unit) before reloading with a
     * fresh retry budget.
     */
    private void scheduleNativeRefresh(Handler handler, AdData adData,
                                       UnifiedNativeAd.OnUnifiedNativeAdLoadedListener onUnifiedNativeAdLoadedListener,
                                       AdListener adListener,
                                       OnPublisherAdViewLoadedListener publisherAdViewLoadedListener) {

        adData.setRetryCount(MAX_AD_RETRIES);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> loadInfeedAds(adData, onUnifiedNativeAdLoadedListener, adListener,
                publisherAdViewLoadedListener, handler) , adData.getRefreshInterval());
    }

    /**
     * Looks up the Amazon placement configured under this Google placement ID and returns the
     * key-values of its cached bid. It returns null when there is no config, no matching placement
     * or no cached bid.
     */
    Map<String,List<String>> getA9BidParams(String placementId) {

        amazonConfig = a9Cache.getAmazonConfig();
        if (amazonConfig != null) {
            Map<String, InFeedAdsModel> map = amazonConfig.getPlacements();
            if (map != null && map.containsKey(placementId)) {
                InFeedAdsModel inFeedAdsModel = map.get(placementId);
                A9Bid a9Bid = a9Cache.getA9BidValue(inFeedAdsModel.getPlacement_id());
                if (a9Bid != null) {
                    // The cast assumes the cached bid value is a map of targeting keys to value
                    // lists.
                    Map<String,List<String>> a9Int = (Map<String,List<String>>)a9Bid.getValue();
                    // Removes the bid once it has been read, so the same bid is not sent in two
                    // requests.
                    a9Cache.removeA9BidValue(a9Bid);
                    return a9Int;
                }else {
                    Diagnostics.d(TAG, "Bid value is null");
                }
            }
        }
        else{
            Diagnostics.d(TAG, "Amazon config is null");
        }

        return null;
    }

    /**
     * Both arguments must be non-null: adType is compared with equals and passed to the targeting
     * listener.
     */
    public PublisherAdRequest getPublisherAdRequest(String placementId, @AdType String adType){
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();

        Map<String, List<String>> map = getA9BidParams(placementId);
        if (map != null) {
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                builder.addCustomTargeting(entry.getKey(), entry.getValue());

            }
        }else{
            Diagnostics.d(TAG, "A9 params are null");
        }

        // Request a native banner from Facebook for small ads
        if(adType.equals(AdType.SMALL_BANNER)){
            Bundle b = new FacebookExtras().setNativeBanner(true).build();
            builder.addNetworkExtrasBundle(FacebookAdapter.class, b);
        }

        // Runs after the A9 keys and the Facebook extra are set, just before the privacy bundle is
        // attached.
        targetingListener.addCustomTargetingParams(builder, adType);

        Bundle extras = new Bundle();
        // rdp is 1 when the user has opted out under CCPA, otherwise 0; the flag goes to the AdMob
        // adapter's extras bundle.
        if (adUtils.isCCPAFlagOPTOUT()) {
            extras.putInt("rdp", 1);
        } else {
            extras.putInt("rdp", 0);
        }
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);


        PublisherAdRequest publisherAdRequest = builder.build();

        Bundle bundle = publisherAdRequest.getNetworkExtrasBundle(AdMobAdapter.class);
        Diagnostics.d(TAG, "Request Google Ad :: " + placementId + " :: Location ::" + publisherAdRequest.getLocation() + " :: Custom Targeting params : " + publisherAdRequest.getCustomTargeting()+ " :: RDP Flag: "+bundle);

        return publisherAdRequest;
    }

    /**
     * Builds one AdLoader that accepts either a native ad or a banner view of the sizes from
     * getAdSize. A missing or empty placement ID returns without loading anything and leaves the
     * loading flag untouched.
     */
    public void loadInfeedAds(AdData adData,
                              UnifiedNativeAd.OnUnifiedNativeAdLoadedListener onUnifiedNativeAdLoadedListener,
                              AdListener adListener, OnPublisherAdViewLoadedListener publisherAdViewLoadedListener,
                              Handler handler) {
        if(TextUtils.isEmpty(adData.getPlacementId()))
            return;

        AdLoader.Builder builder = new AdLoader.Builder(activityContext, adData.getPlacementId());
        builder.forUnifiedNativeAd(onUnifiedNativeAdLoadedListener);
        builder.forPublisherAdView(publisherAdViewLoadedListener, getAdSize(adData.getAdType()));
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(adData.isMuteEnabled())
                .build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();
        builder.withNativeAdOptions(adOptions);
        PublisherAdViewOptions publisherAdViewOptions = new PublisherAdViewOptions.Builder().build();
        builder.withPublisherAdViewOptions(publisherAdViewOptions);
        // Every event goes to the caller's adListener; the failure, impression and
        // leave-application events also decide when the next load is posted on the handler.
        builder.withAdListener(new AdListener(){
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                adListener.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                adListener.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                adData.setAdLoading(false);
                int retryCount = adData.getRetryCount();
                // Retries are used up, so the failure is reported to the caller. Unless the ad is
                // paused, a normal refresh is then scheduled with a fresh budget of
                // MAX_AD_RETRIES.
                if (retryCount <= 0) {
                    adListener.onAdFailedToLoad(i);
                    if(adData.isPaused()) {
                        return;
                    }
                    scheduleNativeRefresh(handler,adData, onUnifiedNativeAdLoadedListener, adListener, publisherAdViewLoadedListener);
                    return;
                }
                // The delay doubles on each attempt. With a full budget of 3 and a 30000 ms
                // refresh interval, the retries wait 2^0 x 30000 = 30000, then 60000, then 120000
                // ms, and the count falls 3, 2, 1, 0.
                double retryInterval = Math.pow(2, MAX_AD_RETRIES - retryCount);
                adData.setRetryCount(--retryCount);
                handler.removeCallbacksAndMessages(null);
                long diff = (long) (retryInterval * adData.getRefreshInterval());
                Diagnostics.d(TAG, String.format("Retrying ad load %s for %s more times with delay interval %s", adData.getPlacementId(), adData.getRetryCount(), diff));
                handler.postDelayed(() -> loadInfeedAds(adData, onUnifiedNativeAdLoadedListener, adListener,
                        publisherAdViewLoadedListener, handler), diff);
            }


            @Override
            public void onAdImpression() {
                super.onAdImpression();
                // While paused, no refresh is scheduled and the caller is not told of the
                // impression either.
                if(adData.isPaused()) {
                    Diagnostics.d(TAG, "Ad paused, not refreshing");
                    return;
                }
                // Refreshes count from the impression rather than from the load, so an ad that is
                // loaded but never shown is not replaced by this path.
                scheduleNativeRefresh(handler, adData, onUnifiedNativeAdLoadedListener, adListener, publisherAdViewLoadedListener);
                adListener.onAdImpression();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                adListener.onAdLeftApplication();
                refreshNativeAd(handler, adData, onUnifiedNativeAdLoadedListener, adListener, publisherAdViewLoadedListener);
            }


            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // A successful load only clears the flag; the next refresh waits for
                // onAdImpression.
                adData.setAdLoading(false);
                adListener.onAdLoaded();
            }

        });


        AdLoader adLoader = builder.build();
        adLoader.loadAd(getPublisherAdRequest(adData.getPlacementId(),adData.getAdType()));
        // The flag is set after loadAd returns. refreshNativeAd reads it to avoid starting an
        // overlapping request.
        adData.setAdLoading(true);
        Diagnostics.d(TAG, String.format("Loading infeed ads for placement ID : %s and ad type %s",
                adData.getPlacementId(), adData.getAdType()));
    }

    /**
     * Only creates the interstitial, sets its unit ID and attaches the caller's listener; this
     * method does not request an ad. It returns null when the placement ID is empty.
     */
    public PublisherInterstitialAd loadIntestitialAds(AdData adData, Context context, AdListener adListener) {
        if(TextUtils.isEmpty(adData.getPlacementId())){
            return null;
        }
        PublisherInterstitialAd interstitialAd = new PublisherInterstitialAd(context);
        interstitialAd.setAdUnitId(adData.getPlacementId());
        Diagnostics.d(TAG, String.format("Loading interstitial ads for placement ID : %s and ad type %s",
                adData.getPlacementId(), adData.getAdType()));
        interstitialAd.setAdListener(adListener);
        return interstitialAd;
    }


}
