/*
 * Object form of the remote ads config JSON, which BlendAdsViewCacheImpl parses with Gson; it
 * groups the global switch, the Amazon settings, the in-feed placements keyed by name, and the
 * interstitial settings. Keys missing from the JSON leave fields at Java defaults: false, 0 or
 * null.
 */
package com.inmobi.blend.ads.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdsConfigModel {

    private boolean ads_enabled;
    private AmazonAdsConfigBean amazon_ads;
    /**
     * Declared as LinkedHashMap so Gson builds that type, which keeps the JSON key order; the view
     * cache relies on that order for its first (preloaded) and last (fallback) placements.
     */
    private LinkedHashMap<String, InFeedAdsModel> infeed_ads;
    private InterstitialAdsBean interstitial_ads;

    public AmazonAdsConfigBean getAmazon_ads() {
        return amazon_ads;
    }

    /**
     * Returns the stored map itself, not a copy; null when the JSON had no infeed_ads key.
     */
    public Map<String, InFeedAdsModel> getInfeed_ads() {
        return infeed_ads;
    }

    public InterstitialAdsBean getInterstitial_ads() {
        return interstitial_ads;
    }

    public boolean isAds_enabled() {
        return ads_enabled;
    }

    public void setAds_enabled(boolean ads_enabled) {
        this.ads_enabled = ads_enabled;
    }

    public void setAmazon_ads(AmazonAdsConfigBean amazon_ads) {
        this.amazon_ads = amazon_ads;
    }

    public void setInfeed_ads(LinkedHashMap<String, InFeedAdsModel> infeed_ads) {
        this.infeed_ads = infeed_ads;
    }

    public void setInterstitial_ads(InterstitialAdsBean interstitial_ads) {
        this.interstitial_ads = interstitial_ads;
    }

    /**
     * Amazon ad settings: on/off switch, refresh rate, per-format limits, and a placement map
     * using the same model type as the in-feed entries.
     */
    public static class AmazonAdsConfigBean {
        /**
         * Gives Gson a no-arg constructor to use when it creates the bean.
         */
        public AmazonAdsConfigBean() {
        }

        /**
         * int_ad_limit, video_ad_limit and mrec_ad_limit stay 0 when the bean is built this way.
         */
        public AmazonAdsConfigBean(boolean ads_enabled, int a9_refresh_rate, int banner_ad_limit, Map<String, InFeedAdsModel> placements) {
            this.ads_enabled = ads_enabled;
            this.a9_refresh_rate = a9_refresh_rate;
            this.banner_ad_limit = banner_ad_limit;
            this.placements = placements;
        }

        private int banner_ad_limit;
        private int int_ad_limit;
        private int video_ad_limit;
        private int mrec_ad_limit;
        private boolean ads_enabled;
        private int a9_refresh_rate;
        private Map<String, InFeedAdsModel> placements;

        public int getA9_refresh_rate() {
            return a9_refresh_rate;
        }

        public int getBanner_ad_limit() {
            return banner_ad_limit;
        }

        public int getInt_ad_limit() {
            return int_ad_limit;
        }

        public int getMrec_ad_limit() {
            return mrec_ad_limit;
        }

        public Map<String, InFeedAdsModel> getPlacements() {
            return placements;
        }

        public int getVideo_ad_limit() {
            return video_ad_limit;
        }

        public boolean isAds_enabled() {
            return ads_enabled;
        }

        public void setA9_refresh_rate(int a9_refresh_rate) {
            this.a9_refresh_rate = a9_refresh_rate;
        }

        public void setAds_enabled(boolean ads_enabled) {
            this.ads_enabled = ads_enabled;
        }

        public void setBanner_ad_limit(int banner_ad_limit) {
            this.banner_ad_limit = banner_ad_limit;
        }

        public void setInt_ad_limit(int int_ad_limit) {
            this.int_ad_limit = int_ad_limit;
        }

        public void setMrec_ad_limit(int mrec_ad_limit) {
            this.mrec_ad_limit = mrec_ad_limit;
        }

        public void setPlacements(Map<String, InFeedAdsModel> placements) {
            this.placements = placements;
        }

        public void setVideo_ad_limit(int video_ad_limit) {
            this.video_ad_limit = video_ad_limit;
        }

    }

    /**
     * Interstitial settings: placement id, screen count, per-session limit, interval between ads
     * and refresh interval.
     */
    public static class InterstitialAdsBean {
        private String placement_id;
        private int screen_count;
        private int ads_per_session;
        private long interval_between_ads;
        private long refresh_interval;

        /**
         * interval_between_ads has no setter, so only reflection, such as Gson's, can set it.
         */
        public long getIntervalBetweenAds() {
            return interval_between_ads;
        }

        public String getPlacement_id() {
            return placement_id;
        }

        public int getScreen_count() {
            return screen_count;
        }

        public void setAds_per_session(int ads_per_session) {
            this.ads_per_session = ads_per_session;
        }

        public void setPlacement_id(String placement_id) {
            this.placement_id = placement_id;
        }

        public void setScreen_count(int screen_count) {
            this.screen_count = screen_count;
        }

        public int getAds_per_session() {
            return ads_per_session;
        }

        public long getRefresh_interval() {
            return refresh_interval;
        }

        public void setRefresh_interval(long refresh_interval) {
            this.refresh_interval = refresh_interval;
        }

    }

}
