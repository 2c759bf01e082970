/*
 * Manages one shared IronSource banner setup for the whole process. The static initialize method
 * creates or updates the singleton and starts SDK setup when ads are enabled with a valid config.
 * On later calls it restarts setup only if the enabled flag or the app key changed. showAd
 * registers one BannerHolder per Activity and loads its banner once the static initComplete flag
 * is set; until then it starts lazy initialization, and InitListener later loads every registered
 * holder on the main thread. Pause, stop and destroy each remove the activity's holder, emptying
 * its container and destroying the banner.
 */
package ads.ironsource;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;
import com.dallenia.common.app.AppApplication;
import com.dallenia.common.utils.ThreadUtils;

import app.analytics.FirebaseEvents;
import app.log2.VvmLog;

import java.util.HashMap;

import configdata.AdsConfig;

public class IronSourceAdManager {
    /**
     * Set true by InitListener when the SDK reports completion and reset to false by initialize
     * when it restarts setup; loadAdIfReady loads banners only while it is true.
     */
    private static boolean initComplete;
    /**
     * True from the start of SDK setup until InitListener runs; while it is true, initIfNeeded
     * reports back without starting a second setup.
     */
    private static boolean initPending;
    private static IronSourceAdManager instance;
    private final Boolean defaultFlag = false;
    private boolean adsEnabled;
    /**
     * Holds at most one holder per Activity instance, added by createAndShowAd and removed by
     * removeAdForActivity. Holders stay here while init is pending, so InitListener can load them
     * later.
     */
    private HashMap<Activity, BannerHolder> bannerHolders = new HashMap<Activity, BannerHolder>();
    private AdsConfig config;

    public interface InitCallback {
        void onComplete(boolean success);
    }

    /**
     * Completion handler passed to IronSource.init: it marks initialization done, then loads
     * banners for every activity registered in the meantime.
     */
    private class InitListener implements InitializationListener {
        private InitCallback callback;

        public InitListener(InitCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onInitializationComplete() {
            VvmLog.debug("SMIronSrcAdManager onInitializationComplete: %d pending BannerAdJobs",
                    bannerHolders.size());

            IntegrationHelper.validateIntegration(AppApplication.getAppContext());
            FirebaseEvents.logIronSrcInitialized();

            // The flags must change before the main-thread loop runs, because loadAdIfReady checks
            // initComplete and would otherwise start initIfNeeded again instead of loading.
            IronSourceAdManager.initPending = false;
            IronSourceAdManager.initComplete = true;

            // loadAd adds views to activity layouts, so the loop over pending holders is posted to
            // the main thread.
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (BannerHolder bh : bannerHolders.values()) {
                        loadAdIfReady(bh);
                    }
                }
            });

            // The callback may be null, because initIfNeeded starts setup with a null callback;
            // when present it is always told true here.
            if (callback != null) {
                callback.onComplete(true);
            }
        }
    }

    /**
     * Per-holder listener that logs banner lifecycle events and reports most of them to analytics;
     * the holder is read only to log the banner size when a load succeeds.
     */
    private class BannerEventListener implements LevelPlayBannerListener {
        private BannerHolder holder;

        public BannerEventListener(BannerHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAdLoaded(AdInfo adInfo) {
            VvmLog.debug("onAdLoaded: %s %s", holder.getBannerLayout().getSize().getDescription(), adInfo);
            FirebaseEvents.logBannerAdLoaded(adInfo.getAdNetwork());
        }

        @Override
        public void onAdLoadFailed(IronSourceError error) {
            VvmLog.error("onAdLoadFailed: " + error);
            FirebaseEvents.logBannerAdLoadFailed(error.getErrorCode(), error.getErrorMessage());
        }

        @Override
        public void onAdClicked(AdInfo adInfo) {
            VvmLog.debug("onBannerClick: " + adInfo.getAdNetwork());
            FirebaseEvents.logBannerAdClicked(adInfo.getAdNetwork());
        }

        @Override
        public void onAdScreenPresented(AdInfo adInfo) {
            VvmLog.debug("onAdScreenPresented: " + adInfo);
            FirebaseEvents.logBannerAdPresented(adInfo.getAdNetwork());
        }

        @Override
        public void onAdScreenDismissed(AdInfo adInfo) {
            VvmLog.debug("onAdScreenDismissed: " + adInfo);
        }

        @Override
        public void onAdLeftApplication(AdInfo adInfo) {
            VvmLog.debug("onAdLeftApplication: " + adInfo.getAdNetwork());
            FirebaseEvents.logBannerAdLeftApp(adInfo.getAdNetwork());
        }
    }

    /**
     * loadAd maps MREC to ISBannerSize.RECTANGLE and BANNER to ISBannerSize.BANNER.
     */
    public enum AdSize {
        BANNER,
        MREC
    }

    /**
     * Ties one activity to two view ids: the ad view whose visibility is toggled, and the
     * container the banner layout is inserted into. It also holds the banner layout, which loadAd
     * creates lazily.
     */
    private class BannerHolder {
        private Activity activity;
        private int adViewId;
        private IronSourceBannerLayout bannerLayout;
        private int containerId;
        private AdSize size;

        protected BannerHolder(Activity activity, int adViewId, int containerId, AdSize size) {
            this.activity = activity;
            this.containerId = containerId;
            this.adViewId = adViewId;
            this.size = size;
        }

        public Activity getActivity() {
            return activity;
        }

        public int getContainerId() {
            return containerId;
        }

        public int getAdViewId() {
            return adViewId;
        }

        public AdSize getSize() {
            return size;
        }

        public IronSourceBannerLayout getBannerLayout() {
            return bannerLayout;
        }

        public void setBannerLayout(IronSourceBannerLayout bannerLayout) {
            this.bannerLayout = bannerLayout;
        }

        public void setVisibility(int visibility) {
            // The id must exist in the activity's current layout; otherwise findViewById returns
            // null and this call throws.
            getActivity().findViewById(getAdViewId()).setVisibility(visibility);
        }

        /**
         * Empties the banner layout, then the container, then hides the ad view. The cast requires
         * the container to be a RelativeLayout.
         */
        private void hideAd() {
            VvmLog.debug("hideAd: hiding ad in activity %s", this.getActivity());
            if (this.getBannerLayout() != null) {
                this.getBannerLayout().removeAllViews();
            }
            ((RelativeLayout) this.getActivity().findViewById(this.getContainerId())).removeAllViews();
            this.setVisibility(View.GONE);
        }

        /**
         * Runs once per holder: while a banner layout exists, a repeat call only logs. The first
         * call creates the banner, makes it the sole child of the container at full size, attaches
         * the event listener before requesting the load, and then loads.
         */
        private void loadAd() {
            if (this.getBannerLayout() != null) {
                IronSourceBannerLayout bannerView = this.getBannerLayout();
                VvmLog.debug("loadAd: BannerView already created '%s' ad in activity %s isActivated", bannerView.getSize().getDescription(), bannerView.getActivity());
            } else {
                ISBannerSize bannerSize = this.getSize() == AdSize.MREC ? ISBannerSize.RECTANGLE : ISBannerSize.BANNER;

                this.setBannerLayout(IronSource.createBanner(this.getActivity(), bannerSize));
                ViewGroup bannerContainer = this.getActivity().findViewById(this.getContainerId());
                // Clearing the container first leaves the new banner as its only child.
                bannerContainer.removeAllViews();
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                bannerContainer.addView(this.bannerLayout, 0, layoutParams);
                this.getBannerLayout().setLevelPlayBannerListener(new BannerEventListener(this));
                IronSource.loadBanner(this.getBannerLayout());
            }
        }
    }

    /**
     * Private, so initialize is the only place that creates the singleton.
     */
    private IronSourceAdManager(boolean adsEnabled, AdsConfig config) {
        VvmLog.debug("SMIronSrcAdManager");
        this.config = config;
        this.adsEnabled = adsEnabled;
    }

    /**
     * An existing holder is reused, so later calls for the same activity ignore their ids and size
     * until it is removed; for example, showAd(a, …, BANNER) followed by showAd(a, …, MREC) still
     * shows BANNER.
     */
    private void createAndShowAd(Activity activity, int adViewId, int containerId, AdSize adSize) {

        BannerHolder holder = this.bannerHolders.get(activity);
        if (holder == null) {
            holder = new BannerHolder(activity, adViewId, containerId, adSize);
            this.bannerHolders.put(activity, holder);
        }

        loadAdIfReady(holder);
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    public AdsConfig getConfig() {
        return config;
    }

    /**
     * Only replaces the stored values; deciding whether to reinitialize is left to initialize.
     */
    public void updateConfig(boolean adsEnabled, AdsConfig config) {
        this.config = config;
        this.adsEnabled = adsEnabled;
    }

    /**
     * Lazy setup path used by loadAdIfReady. With an invalid config, or with setup pending or
     * done, it starts nothing and reports the current initComplete, so a caller arriving during a
     * pending setup gets false.
     */
    private void initIfNeeded(InitCallback callback) {
        VvmLog.debug("ironSrcInitPendng %b ironSrcInitComplete %b ironSrcAdsConfig.ironsrc_app_key %s",
                initPending, initComplete, this.config.appKey);

        if (!this.config.isValid() || initPending || initComplete) {
            if (callback != null) {
                callback.onComplete(initComplete);
            }
            return;
        }
        initPending = true;
        setupIronSourceSdk(callback);
    }

    /**
     * On the first call, setup starts only if ads are enabled and the config is valid. On later
     * calls with enabled ads and a valid config, it restarts only if the stored enabled flag
     * differs or the app key changed; for example, same key and already enabled means no restart,
     * and the callback gets the current initComplete. A disabled or invalid config never starts
     * setup but is still stored.
     */
    public static void initialize(boolean adsEnabled, AdsConfig config, InitCallback callback) {
        VvmLog.debug("initialize: adsEnabled %b ironsrc_app_key %s", adsEnabled, config.appKey);

        boolean shouldIntitialize = false;

        if (adsEnabled && config.isValid()) {
            shouldIntitialize = true;
        }

        if (instance == null) {
            instance = new IronSourceAdManager(adsEnabled, config);
        } else {
            if (adsEnabled && config.isValid()) {
                shouldIntitialize = instance.isAdsEnabled() != adsEnabled
                        || !TextUtils.equals(config.appKey, instance.getConfig().appKey);
            }

            VvmLog.debug("initialize: adsEnabled %b ironsrc_app_key %s shouldIntitialize %b",
                    adsEnabled, config.appKey, shouldIntitialize);
            instance.updateConfig(adsEnabled, config);
        }

        if (shouldIntitialize) {
            VvmLog.debug("initialize: calling setupIronSourceSdk");
            // Resetting the flags first stops loadAdIfReady from loading until the new setup
            // completes, and keeps initIfNeeded from starting a duplicate.
            IronSourceAdManager.initPending = true;
            IronSourceAdManager.initComplete = false;
            instance.setupIronSourceSdk(callback);
        } else {
            VvmLog.debug("initialize: onInitializationComplete(%b)", initComplete);
            callback.onComplete(initComplete);
        }
    }

    public static void onActivityCreated(Activity activity) {
    }

    /**
     * Pause, stop and destroy all go through the same removal, so a banner is torn down whenever
     * its activity leaves the foreground, and showAd must be called again to bring it back.
     */
    public static void onActivityPause(Activity activity) {
        onActivityStop(activity);
    }

    public static void onActivityStop(Activity activity) {
        if (instance != null) {
            instance.removeAdForActivity(activity);
        }
    }

    public static void onActivityDestroyed(Activity activity) {
        onActivityStop(activity);
    }

    /**
     * A holder registered before init completed has no banner layout yet, so it is only hidden and
     * unregistered; otherwise its banner is also destroyed after removal from the map.
     */
    private void removeAdForActivity(Activity activity) {
        BannerHolder holder = instance.bannerHolders.get(activity);
        if (holder != null) {
            VvmLog.debug("destroyAd removing ad from map for activity %s", activity);
            holder.hideAd();
            bannerHolders.remove(activity);
            IronSourceBannerLayout bannerView = holder.getBannerLayout();
            if (bannerView != null) {
                VvmLog.debug("destroyAd destroying %s as for activity %s", bannerView.getSize().getDescription(), activity);
                IronSource.destroyBanner(bannerView);
            }
        }
    }

    /**
     * Registers the impression and log listeners and enables adapter debugging before calling
     * init, which is limited to the banner ad unit; the caller's callback reaches InitListener.
     */
    private void setupIronSourceSdk(InitCallback callback) {
        VvmLog.debug("setupIronSourceSdk with app key %s",
                this.config.appKey);

        IntegrationHelper.validateIntegration(AppApplication.getAppContext());

        IronSource.addImpressionDataListener(new ImpressionDataListener() {
            @Override
            public void onImpressionSuccess(ImpressionData impressionData) {
                VvmLog.debug("onImpressionSuccess: " + impressionData);
            }
        });

        VvmLog.debug("setupIronSourceSdk: init ironSource SDK with appKey: " + this.config.appKey);

        IronSource.setLogListener(new LogListener() {
            @Override
            public void onLog(IronSourceLogger.IronSourceTag tag, String message, int log_level) {
                // Levels 0 to 3 map to verbose, info, warn and error; any other level is logged at
                // debug with its number.
                switch (log_level) {
                    case 0:
                        VvmLog.verbose("%s: %s", tag.name(), message);
                        break;
                    case 1:
                        VvmLog.info("%s: %s", tag.name(), message);
                        break;
                    case 2:
                        VvmLog.warn("%s: %s", tag.name(), message);
                        break;
                    case 3:
                        VvmLog.error("%s: %s", tag.name(), message);
                        break;
                    default:
                        VvmLog.debug("level %d: %s: %s", log_level, tag.name(), message);
                        break;
                }
            }
        });
        IronSource.setAdaptersDebug(true);
        IronSource.init(AppApplication.getAppContext(), getConfig().appKey,
                new InitListener(callback), IronSource.AD_UNIT.BANNER);
    }

    public static void showAd(Activity activity, int adViewId, int containerId, AdSize adSize) {
        // Does nothing before the first initialize call, because no instance exists yet.
        if (instance != null) {
            instance.createAndShowAd(activity, adViewId, containerId, adSize);
        }
    }

    /**
     * Either makes the ad view visible and loads the banner, or starts lazy setup. In that case
     * the holder stays in the map, so InitListener loads it once setup finishes.
     */
    private void loadAdIfReady(BannerHolder holder) {
        if (initComplete) {
            VvmLog.debug("showAd: loading '%s' in activity %s",
                    holder.getSize(), holder.getActivity());
            holder.setVisibility(View.VISIBLE);
            holder.loadAd();
        } else {
            this.initIfNeeded(null);
        }
    }
}
