/*
 * Hosts one in-feed ad slot as a FrameLayout. At construction it gets its dependencies injected,
 * reads the ad config JSON from remote config, builds an AdData for the placement (or for a
 * fallback placement when the config has no entry), and inflates a native ad layout chosen by ad
 * type. loadAd hands that AdData to BlendAdManager with two delivery callbacks, one for a native
 * ad and one for a publisher banner view, plus an AdListener and the shared Handler. Whichever ad
 * arrives replaces the current child, and the previous ad object of that kind is destroyed first.
 * pause and resume toggle AdData's paused flag and the banner's pause state, resume can schedule a
 * fresh load after the refresh interval, and destroy must be called by the owner to clear handler
 * work, destroy both ad objects and detach the view.
 */
package com.inmobi.blend.ads.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.inmobi.blend.ads.AdConfigFiles;
import com.inmobi.blend.ads.BlendAdManager;
import com.inmobi.blend.ads.R;
import com.inmobi.blend.ads.cache.BlendAdsViewCacheImpl;
import com.inmobi.blend.ads.di.BlendAdsComponent;
import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.model.AdData;
import com.inmobi.blend.ads.model.AdsConfigModel;
import com.inmobi.blend.ads.model.InFeedAdsModel;
import com.inmobi.blend.ads.utils.BlendAdUtils;
import com.inmobi.blend.ads.utils.Diagnostics;
import com.inmobi.blend.ads.utils.EventLog;
import com.inmobi.blend.ads.utils.GsonUtils;

import io.branch.referral.util.BranchEvent;

import java.util.HashMap;

/**
 * AdView that holds display ads.
 * Could display either Banner or MRec banner based on the placementName
 */
public class BlendNativeBannerAdViewInternal extends FrameLayout {
    /**
     * Default refresh interval after which ad is replaced
     */
    private static final int DEFAULT_REFRESH_INTERVAL = 15000;

    /**
     * Maximum number of retries for ad if ad loading fails
     */
    private static final int MAX_AD_RETRIES = 3;

    /**
     * Log TAG for the class
     */
    private static final String TAG = "BlendPublisherAdView";

    /**
     * Blend Network layer to load the ads for the placement
     */
    BlendAdManager blendAdManager;

    /**
     * Gate checked by loadAd; when isAdsEnable returns false no load is started and isAdLoaded
     * stays unchanged.
     */
    BlendAdUtils blendAdUtils;

   /*
     Firebase Utility to get the remote config
    */

    InitFirebaseRemoteConfig configInitializer;

    /**
     * holder for the ad view to be displayed
     */
    private AdData adData;

    /**
     * Whether an ad load has already been started
     */
    private boolean isAdLoaded = false;

    /**
     * Placement Name for which AdView would populate ads
     */
    private String adPlacementName;

    /**
     * Infeed Ad Object for the placement
     */
    private InFeedAdsModel inFeedAdsModel;

    /**
     * Default ad type to be used
     */
    private String fallbackAdType;

    /**
     * Context passed to the constructor; used for layout inflation and as the second place init
     * looks for a BlendAdsComponent to inject from.
     */
    private final Context context;

    /**
     * Most recent native ad delivered by the manager; destroyed before it is replaced and again in
     * destroy().
     */
    private UnifiedNativeAd nativeInfeedAd;

    /**
     * AdView to be shown. It could be a Banner view or Mrec view
     */
    private PublisherAdView adView;

    /*
        Runner to refresh the ads
     */
    private Handler mHandler = new Handler();

    /**
     * Theme last passed to resume(); each native render applies it through updateAdTheme. It
     * starts as light until resume is called.
     */
    private boolean isLightTheme = true;

    /**
     * Shown by populateUnifiedNativeAdView when the ad has a main image and hidden otherwise.
     */
    private CardView mediaCardView;

    /**
     * Injected; init uses it only to look up the fallback placement id for fallbackAdType.
     */
    BlendAdsViewCacheImpl adsViewCache;

    BlendAdManager.CustomTargetingListener customTargetingListener;

    /**
     * Inflated once in init and refilled for every native ad, so all native renders share this one
     * view and its asset children.
     */
    private UnifiedNativeAdView unifiedNativeAdView;

    /**
     * Fields are assigned before init() because init reads adPlacementName and fallbackAdType and
     * inflates with context; on return the view has its AdData and native layout but no ad yet.
     */
    public BlendNativeBannerAdViewInternal(Context context, String placementName, String fallbackAdType) {
        super(context);
        this.context = context;
        this.adPlacementName = placementName;
        this.fallbackAdType = fallbackAdType;
        init();
    }

    /**
     * Builds a fresh map on each call, so a caller can add keys such as failure_code without
     * affecting other events. It reads adData, which init sets on both of its branches.
     */
    private HashMap<String, String> getAdEventParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("placement_id", adData.getPlacementId());
        params.put("placement_name", adPlacementName);
        return params;
    }

    /**
     * Returns Layout Parameters to be applied to the child ad view.
     * Use these layout params to align your ad view inside the parent
     */
    private RelativeLayout.LayoutParams getViewLayoutParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        return params;
    }

    /**
     * Chooses the layout by ad type: "small", "fullScreen", or else the medium layout. Only the
     * small layout sets mediaCardView, which populateUnifiedNativeAdView relies on.
     */
    private void inflateNativeAdView() {
        // The string constant is on the left of each comparison, so a null ad type matches none of
        // them and falls through to the same layout as medium instead of throwing.
        if ("small".equals(adData.getAdType())) {
            unifiedNativeAdView = (UnifiedNativeAdView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.infeed_ad_small_layout, null);
            mediaCardView = unifiedNativeAdView.findViewById(R.id.card_media);
        } else if ("medium".equals(adData.getAdType())) {
            unifiedNativeAdView = (UnifiedNativeAdView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.infeed_ad_layout, null);
        } else if ("fullScreen".equals(adData.getAdType())) {
            unifiedNativeAdView = (UnifiedNativeAdView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.infeed_fullscreen_ad_layout, null);
        } else {
            unifiedNativeAdView = (UnifiedNativeAdView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.infeed_ad_layout, null);
        }
        // The populate methods read these asset views back through the getters, so every layout
        // chosen above needs the ad_headline, ad_body, ad_call_to_action, ad_app_icon and ad_media
        // ids.
        unifiedNativeAdView.setHeadlineView(unifiedNativeAdView.findViewById(R.id.ad_headline));
        unifiedNativeAdView.setBodyView(unifiedNativeAdView.findViewById(R.id.ad_body));
        unifiedNativeAdView.setCallToActionView(unifiedNativeAdView.findViewById(R.id.ad_call_to_action));
        unifiedNativeAdView.setIconView(unifiedNativeAdView.findViewById(R.id.ad_app_icon));
        unifiedNativeAdView.setMediaView((MediaView) unifiedNativeAdView.findViewById(R.id.ad_media));
    }

    private void init() {
        // Injection has to happen here, before the config read below, because configInitializer
        // and adsViewCache are set only by the injector. The application context is tried first,
        // then the constructor context.
        Context context = getContext().getApplicationContext();
        if (context instanceof BlendAdsComponent) {
            ((BlendAdsComponent) context).inject(this);
        } else {
            if (this.context instanceof  BlendAdsComponent) {
                ((BlendAdsComponent) this.context).inject(this);
            }
        }

        // Reads the ad config JSON string from remote config under the shared key and parses it
        // with the shared Gson instance.
        final String adsJson = configInitializer.getValue(AdConfigFiles.getAdsConfigKey(), String.class);
        AdsConfigModel adsConfigModel = GsonUtils.getInstance().getGson().fromJson(adsJson, AdsConfigModel.class);
        // The placement name is lowercased before lookup, so keys under infeed_ads must be
        // lowercase to match; for example "Home" looks up "home".
        inFeedAdsModel = adsConfigModel.getInfeed_ads().get(adPlacementName.toLowerCase());
        // No config entry: use the cached placement for fallbackAdType, pass true in the slot the
        // configured branch fills with the mute flag, use the default 15000 ms refresh and 3
        // retries, and log AD_NO_RC_ERROR with the placement name.
        if (inFeedAdsModel == null) {
            String placementId = adsViewCache.getFallbackPlacement(fallbackAdType);
            adData = new AdData(placementId, fallbackAdType, true,
                    DEFAULT_REFRESH_INTERVAL, MAX_AD_RETRIES);
            HashMap<String, String> paramMap = new HashMap<>();
            paramMap.put("placement_name", adPlacementName);
            EventLog.trackEvent("AD_NO_RC_ERROR", paramMap);
        } else {
            // A zero or negative configured interval is replaced by the default; for example 0
            // gives 15000 ms, while 30000 stays 30000.
            long refreshInterval = inFeedAdsModel.getRefresh_interval();
            adData = new AdData(inFeedAdsModel.getPlacement_id(), inFeedAdsModel.getAds_type(),
                    inFeedAdsModel.isIs_mute_enabled(), refreshInterval > 0 ? refreshInterval : DEFAULT_REFRESH_INTERVAL, MAX_AD_RETRIES);
        }
        // Inflation reads adData's ad type, so it must come after AdData is built.
        inflateNativeAdView();
    }

    /**
     * Set by the failure and impression callbacks to whether the ad was paused at that moment;
     * resume reads it to decide whether to schedule a reload.
     */
    private boolean isCachedAdRequest;

    /**
     * Render the infeed ad to the ad container.
     */
    private void renderInfeedNativeAd(UnifiedNativeAd adObj) {
        // A null ad leaves whatever is currently shown in place.
        if (adObj == null) {
            return;
        }
        // Clears the current child, either a banner or the previous native view, before the
        // refilled native view is added.
        if (getChildCount() > 0) {
            removeAllViews();
        }
        // The same unifiedNativeAdView is refilled on every render. Small ads use the compact
        // filler; medium, fullScreen and any other type use the MREC filler.
        switch (adData.getAdType()) {
            case "small":
                populateUnifiedNativeAdView(unifiedNativeAdView, adObj);
                break;
            case "medium":
            case "fullScreen":
            default:
                populateUnifiedNativeMrecAdView(unifiedNativeAdView, adObj);
                break;
        }
        // The view is detached from any other parent first, since Android's addView throws if the
        // child already has a parent.
        if (unifiedNativeAdView.getParent() != null) {
            ((ViewGroup)unifiedNativeAdView.getParent()).removeView(unifiedNativeAdView);
        }
        // Theme is applied after the assets are filled, so the background and text colors follow
        // the latest isLightTheme.
        updateAdTheme(isLightTheme);
        addView(unifiedNativeAdView);
    }

    /**
     * Swaps in a banner ad with the same clear, detach and add sequence as the native render, so
     * this container shows one ad view at a time.
     */
    private void updateAdItem(PublisherAdView publisherAdView) {
        if (publisherAdView == null) {
            return;
        }
        if (getChildCount() > 0) {
            removeAllViews();
        }
        if (publisherAdView.getParent() != null) {
            ((ViewGroup)publisherAdView.getParent()).removeView(publisherAdView);
        }
        addView(publisherAdView);
    }


    /**
     * Light theme gives grey text on the light card background and dark gives white text on the
     * other card. The background is always set, while each text view is recolored only if the
     * current layout contains it.
     */
    private void updateAdTheme(boolean isLightTheme) {
        final int textColorId = isLightTheme ? R.color.grey : R.color.white;
        final int adCardRectId = isLightTheme ? R.drawable.rectangular_ad_cards_light : R.drawable.rectangular_ad_cards;
        AppCompatTextView headLine = unifiedNativeAdView.findViewById(R.id.ad_headline);
        AppCompatTextView bodyText = unifiedNativeAdView.findViewById(R.id.ad_body);
        AppCompatTextView attributionText = unifiedNativeAdView.findViewById(R.id.ads_sponser);
        AppCompatButton ctaButton = unifiedNativeAdView.findViewById(R.id.ad_call_to_action);
        unifiedNativeAdView.setBackground(getResources().getDrawable(adCardRectId));
        if (headLine != null) {
            headLine.setTextColor(getResources().getColor(textColorId));
        }
        if (bodyText != null) {
            bodyText.setTextColor(getResources().getColor(textColorId));
        }
        if (attributionText != null) {
            attributionText.setTextColor(getResources().getColor(textColorId));
        }
    }

    /**
     * Destroy the ad view and should be called on the destruction of the parent window/view.
     * Call this method on onDestroy() of parent view to prevent memory leaks.
     */

    public void destroy() {
        // Removes every pending callback and message on the shared handler, including resume's
        // delayed reload, before the ads are torn down.
        mHandler.removeCallbacksAndMessages(null);
        if (nativeInfeedAd != null) {
            nativeInfeedAd.destroy();
        }
        if (adView != null) {
            adView.destroy();
        }
        if (getChildCount() > 0) {
            removeAllViews();
        }
        // Finally detaches this container from its parent so the host layout no longer holds it.
        if (getParent() != null) {
            ((ViewGroup)getParent()).removeView(this);
        }
        Diagnostics.d(TAG, adPlacementName + " destroy Called() ");
    }

    /**
     * This will load the ad if ads are enabled
     */

    public void loadAd() {
        // Runs once until isAdLoaded is cleared again, which in the shown code only resume's
        // delayed reload does. Each start resets the retry count to 3.
        if (blendAdUtils.isAdsEnable() && !isAdLoaded) {
            isAdLoaded = true;
            adData.setRetryCount(MAX_AD_RETRIES);
            // The manager reports through three callbacks: native ads reach the first lambda,
            // lifecycle events reach the AdListener, and banner views reach the last lambda. The
            // handler passed here is the same one destroy and resume clear.
            blendAdManager.loadInfeedAds(adData,
                    ad -> {
                        Diagnostics.d(TAG, "Loaded native ad view for placement " + adPlacementName);
                        // The previous native ad is destroyed before the reference is replaced;
                        // rendering happens only when the new ad is non-null.
                        if (nativeInfeedAd != null) {
                            nativeInfeedAd.destroy();
                        }
                        nativeInfeedAd = ad;
                        if (ad != null) {
                            renderInfeedNativeAd(ad);
                        }
                    },
                    new AdListener() {
                        /**
                         * Called when ad is loaded successfully
                         */
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            Diagnostics.d(TAG, adPlacementName + " onAdLoaded() :: ");
                            EventLog.trackEvent("AD_LOADED", getAdEventParams());
                        }

                        /**
                         * Called when ad is closed
                         */
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            Diagnostics.d(TAG, adPlacementName + " onAdClosed() :: ");
                        }

                        /**
                         * Called when ad fails to load
                         */
                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);
                            Diagnostics.d(TAG, "onAdFailedToLoad() :: " + i + " for placement ::" + adPlacementName);
                            HashMap<String, String> evenParams = getAdEventParams();
                            evenParams.put("failure_code", String.valueOf(i));
                            EventLog.trackEvent("AD_FAILED", evenParams);
                            // A failure while paused marks the request, so the next resume
                            // schedules a fresh load after the refresh interval.
                            if (adData.isPaused()) {
                                isCachedAdRequest = true;
                            } else {
                                isCachedAdRequest = false;
                            }
                        }

                        /**
                         * Called when ad impression is sent
                         */
                        @Override
                        public void onAdImpression() {
                            super.onAdImpression();
                            // The same pause check as on failure: an impression recorded while
                            // paused makes resume schedule a reload.
                            if (adData.isPaused()) {
                                isCachedAdRequest = true;
                            } else {
                                isCachedAdRequest = false;
                            }
                            Diagnostics.d(TAG, adPlacementName + " onAdImpression() ::  isPaused :: " + adData.isPaused());
                            EventLog.trackEvent("AD_IMPRESSION", getAdEventParams());
                            // Branch impression events go out only for medium, named as MREC, and
                            // small, named as a plain impression; fullScreen and other types send
                            // only AD_IMPRESSION.
                            if(adData.getAdType().equals("medium")){
                                BranchEvent branchEvent = new BranchEvent("AdImpression_MREC");
                                branchEvent.logEvent(getContext());
                                Diagnostics.d(TAG,"BRANCH_MREC_IMPRESSION");
                            }else if(adData.getAdType().equals("small")){
                                BranchEvent branchEvent = new BranchEvent("AdImpression");
                                branchEvent.logEvent(getContext());
                                Diagnostics.d(TAG,"BRANCH_BANNER_IMPRESSION");
                            }
                        }

                        /**
                         * Called when an ad is clicked
                         */
                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                            Diagnostics.d(TAG, "onAdClicked() :: ");
                            EventLog.trackEvent("AD_CLICKED", getAdEventParams());
                        }

                        @Override
                        public void onAdLeftApplication() {
                            super.onAdLeftApplication();
                            Diagnostics.d(TAG, "onAdLeftApplication() :: ");
                            // Tracked under the same AD_CLICKED event name as onAdClicked.
                            EventLog.trackEvent("AD_CLICKED", getAdEventParams());
                        }
                    },
                    adObj -> {
                        Diagnostics.d(TAG, "Loaded publisher ad view for placement " + adPlacementName);
                        // The previous banner is destroyed before the new one replaces it. A
                        // banner that arrives while paused is paused at once, so it matches the
                        // container's state.
                        if (adView != null) {
                            adView.destroy();
                        }
                        adView = adObj;
                        if (adView != null) {
                            updateAdItem(adView);
                            if (adData.isPaused()) {
                                adView.pause();
                            }
                        }
                    }, mHandler);
        }
    }

    /**
     * This will load the ad if ads are enabled and will not refresh the ads until resume is called
     */

    public void loadAndPause() {
        // Returns early if a load has already started, so this call neither reloads nor pauses an
        // ad that is already running.
        if (isAdLoaded) {
            return;
        }
        loadAd();
        // pause comes after loadAd and sets the paused flag that the banner callback checks, so a
        // banner delivered after this point is paused as it arrives.
        pause();
    }

    /**
     * This will pause the ads refresh runner. If refresh interval is reached then
     * ads will not be refreshed and loading of ad will be stopped.
     */

    public void pause() {
        // A second call while paused does nothing. Only the banner has a pause call here; the
        // native ad is left as it is.
        if(adData.isPaused()) {
            return;
        }
        adData.setPaused(true);
        if (adView != null) {
            adView.pause();
        }
        Diagnostics.d(TAG, adPlacementName + " pause Called(), isAdViewPaused :: " + adData.isPaused());
    }

    /**
     * Fills the small layout. With a main image, the image is rescaled to the small-ad size and
     * the media card is shown in place of the icon; without one, the icon is shown if present and
     * the card is hidden. mediaCardView must be set, which only the small layout does.
     */
    public void populateUnifiedNativeAdView(UnifiedNativeAdView adView, UnifiedNativeAd nativeAd) {
        ((TextView)adView.getHeadlineView()).setText(nativeAd.getHeadline());

        MediaContent mediaContent = nativeAd.getMediaContent();
        if (mediaContent != null && mediaContent.getMainImage() != null) {
            final Drawable nativeAdDrawable = mediaContent.getMainImage();
            if (nativeAdDrawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) nativeAdDrawable;
                if (bitmapDrawable.getBitmap() != null) {
                    // Scales to exactly ads_small_image_width by ads_small_image_height pixels
                    // without filtering, ignoring the source aspect ratio. The scaled drawable is
                    // written back into the MediaContent, so the ad's own content now holds the
                    // smaller image.
                    Bitmap bitmap = Bitmap.createScaledBitmap(
                            bitmapDrawable.getBitmap(),
                            getResources().getDimensionPixelSize(R.dimen.ads_small_image_width),
                            getResources().getDimensionPixelSize(R.dimen.ads_small_image_height),
                            false);
                    mediaContent.setMainImage(new BitmapDrawable(getResources(), bitmap));
                    adView.getMediaView().setImageScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }
            // Runs whether or not the image was rescaled; a drawable that is not a bitmap, or has
            // no bitmap, is shown unchanged.
            adView.getMediaView().setMediaContent(nativeAd.getMediaContent());
            mediaCardView.setVisibility(VISIBLE);
            adView.getMediaView().setVisibility(VISIBLE);
            adView.getIconView().setVisibility(GONE);
        } else {
            if (nativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(GONE);
            } else {
                ((ImageView)adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(VISIBLE);
            }
            mediaCardView.setVisibility(GONE);
            adView.getMediaView().setVisibility(GONE);
        }

        // A missing body or call to action becomes INVISIBLE rather than GONE, so the view keeps
        // its space in the layout.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView)adView.getBodyView()).setText(nativeAd.getBody());
        }


        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button)adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }
        // Called after every asset view is filled; it binds the ad to this view for the SDK's
        // click and impression handling.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Fills the medium and fullScreen layouts, and any other type. Media is shown as given with
     * CENTER_CROP, and body, call to action and icon are each shown or hidden by whether the ad
     * has them.
     */
    public void populateUnifiedNativeMrecAdView(UnifiedNativeAdView adView, UnifiedNativeAd nativeAd) {
        ((TextView)adView.getHeadlineView()).setText(nativeAd.getHeadline());
        adView.getMediaView().setMediaContent(nativeAd.getMediaContent());
        adView.getMediaView().setImageScaleType(ImageView.ScaleType.CENTER_CROP);

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView)adView.getBodyView()).setText(nativeAd.getBody());
        }


        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button)adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        // Unlike the small filler, the icon is shown next to the media whenever the ad provides
        // one.
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(GONE);
        } else {
            ((ImageView)adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(VISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }

    /**
     * This will resume the ads paused earlier from pause() call
     */
    public void resume(boolean isLightTheme) {
        // The theme is stored and applied at the end even when the ad was not paused.
        this.isLightTheme = isLightTheme;
        // Acts only when paused: it unpauses AdData and the banner. If the last failure or
        // impression came while paused, it clears pending handler work and schedules a reload
        // after the refresh interval, for example 15000 ms with the default.
        if(adData.isPaused()) {
            adData.setPaused(false);
            if(adView != null) {
                adView.resume();
            }
            if (isCachedAdRequest) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(() -> {
                    // Clearing isAdLoaded lets loadAd get past its once-only guard.
                    isAdLoaded = false;
                    loadAd();
                }, adData.getRefreshInterval());
            }
            Diagnostics.d(TAG, adPlacementName + " resume Called() :: isAdViewPaused " + adData.isPaused());
        }
        updateAdTheme(isLightTheme);
    }

    /**
     * Updates the placement name and reads its in-feed ad config again.
     *
     * @param placementName placement name to be set
     */
    public void updatePlacementName(String placementName) {
        // Re-reads and parses the config the same way init does and swaps in the entry for the
        // lowercased new name; a missing entry leaves inFeedAdsModel null. adData and the inflated
        // layout are not rebuilt here.
        final String adsJson = configInitializer.getValue(AdConfigFiles.getAdsConfigKey(), String.class);
        AdsConfigModel adsConfigModel = GsonUtils.getInstance().getGson().fromJson(adsJson, AdsConfigModel.class);
        inFeedAdsModel = adsConfigModel.getInfeed_ads().get(placementName.toLowerCase());
        this.adPlacementName = placementName;
    }
}
