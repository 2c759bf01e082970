/*
 * Base activity that ties remote configuration, ad display and foreground tracking to the Android
 * lifecycle. onCreate and onResume each register a one-shot RemoteConfigManager listener and start
 * a fetch. When a fetch completes, applyRemoteConfig stores the ads-enabled flag in default shared
 * preferences, requests subscription status if that flag changed, and updates the billing feature
 * flag. The lifecycle callbacks forward to IronSourceAdManager, while showAds and disableAds keep
 * the adsShown flag and tell adListener when it changes. getVvmBrandList is a static helper that
 * parses a brand list out of a remote config string.
 */
package com.lanrerex.app.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import com.lanrerex.app.vnotes.CM_VnoteInbox;
import com.lanrerex.app.vnotes.CM_VnotePlaybackForm;
import com.lanrerex.app.vnotes.VnoteManager;
import com.lanrerex.integration.app.CM_App;
import com.lanrerex.integration.app.CM_Form;
import com.albebex.vvm.R;
import com.dallenia.vvm_ui.utils.BrandObject;

import java.util.ArrayList;

import ads.ironsource.IronSourceAdManager;
import mms.VoicemailService;
import app.config2.FeatureFlags;
import app.config3.ConfigUrls;
import configdata.FlavorSettings;
import remoteconfig.RemoteConfigManager;
import app.logging.DebugLog;

public class FlavorActivity extends CM_Form {
    /**
     * Static, so it is shared by every instance. It is set true in onResume and false in onPause.
     */
    private static boolean inForeground;
    /**
     * Preference key holding the ads-enabled value seen last time, so a change can be detected
     * across launches.
     */
    private final String remoteConfigAdsKey = "last_remote_config_enable_ads_value";
    protected SM_VnoteAdActivity.AdListener adListener;
    /**
     * Records whether this activity last turned ads on, so adListener is told only about changes.
     */
    private boolean adsShown = false;

    /**
     * Does nothing for a null context. Otherwise it deletes the notification channel with this
     * fixed id.
     */
    private static void removeOfflineNotificationChannel(Context context) {
        if (context == null) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.deleteNotificationChannel("offline_notification_channel");
    }

    public static ArrayList<BrandObject> getVvmBrandList() {
        String remoteVvmListString = RemoteConfigManager.getRemoteConfigString(ConfigUrls.getVvmBrandConfigUrl());

        if (remoteVvmListString != null && !remoteVvmListString.isEmpty()) {
            ArrayList<BrandObject> vvmBrandList;
            try {
                vvmBrandList = (ArrayList<BrandObject>) new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                        .fromJson(remoteVvmListString, new TypeToken<ArrayList<BrandObject>>() {
                        }.getType());
            } catch (JsonParseException e) {
                DebugLog.logError(62, "FirebaseRemoteConfig :: VVMBrandConfig unable to parse vvm config :: return null");
                return null;
            }

            if (vvmBrandList != null && vvmBrandList.size() != 0) {
                DebugLog.logDebug(62, "FirebaseRemoteConfig :: VVMBrandConfig vvmBrandList size :: " + vvmBrandList.size());

                return vvmBrandList;
            } else {
                DebugLog.logDebug(62, "FirebaseRemoteConfig :: VVMBrandConfig vvmConfig or vvmBrandList == null");

                return null;
            }
        } else {
            DebugLog.logDebug(62, "FirebaseRemoteConfig :: VVMBrandConfig ::  Unable to get vvm config file  :: return null ");

            return null;
        }
    }

    public static void setInForeground(boolean inForeground) {
        FlavorActivity.inForeground = inForeground;
    }

    /**
     * Does nothing when the flavor settings are null. The stored value defaults to the current
     * remote value, so on a first run with no stored key the two match and no status request is
     * made. Example: stored true, remote now false. If provisioned, subscription status is
     * requested, then false is stored, so a later call with false requests nothing.
     */
    private void applyRemoteConfig() {
        FlavorSettings settings = RemoteConfigManager.getDishFlavorSettings();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (settings != null) {
            boolean isAdsEnabled = RemoteConfigManager.isAdsEnabled();
            boolean lastStoredValue = sp.getBoolean(remoteConfigAdsKey, RemoteConfigManager.isAdsEnabled());

            if (lastStoredValue != isAdsEnabled) {
                if (VnoteManager.isProvisioned()) {
                    DebugLog.logDebug(57, "Firebase remote config isAdsEnabled has changed, calling getVttSubscriptionStatus");
                    VnoteManager.requestSubscriptionStatus();
                } else {
                    DebugLog.logDebug(57, "Firebase remote config isAdsEnabled has changed, not calling getVttSubscriptionStatus");
                }
            }
            // Written after the comparison so that the next call compares against this value.
            sp.edit().putBoolean(remoteConfigAdsKey, isAdsEnabled).apply();

            FeatureFlags.trialOff = RemoteConfigManager.isBillingFeatureEnabled();

            DebugLog.logDebug(57, " FirebaseRemoteConfig :: billingFeatureEnabledMinVersionCode " + settings.billingFeatureEnabledMinVersionCode);

            VnoteManager.check10xMigratedSubscription();
        }
    }

    /**
     * adListener is told false only if ads were marked shown before, so repeated calls notify at
     * most once. The ad manager is stopped on every call regardless.
     */
    protected void disableAds() {
        DebugLog.logDebug(57, "disableAds %s", this);

        boolean beforeAdsShown = this.adsShown;

        adsShown = false;

        IronSourceAdManager.onActivityStop(this);
        if (beforeAdsShown && adListener != null) {
            adListener.onAdResult(adsShown);
        }
    }

    /**
     * Only CM_VnoteInbox (banner) and CM_VnotePlaybackForm (MREC) place an ad; any other subclass
     * only sets the flag. In landscape the ad is stopped instead and no listener call is made, yet
     * adsShown still becomes true. The listener fires only in portrait, and only when the flag was
     * false before.
     */
    protected void showAds() {
        DebugLog.logDebug(57, "showAds %s", this);

        boolean beforeAdsShown = this.adsShown;

        adsShown = true;

        if (this instanceof CM_VnoteInbox) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                IronSourceAdManager.onActivityStop(this);
            } else {
                IronSourceAdManager.showAd(this, R.id.unity_banner_layout_wrapper, R.id.unity_banner_layout, IronSourceAdManager.AdSize.BANNER);
                if (beforeAdsShown == false) {
                    if (adListener != null) {
                        adListener.onAdResult(adsShown);
                    }
                }
            }
        } else if (this instanceof CM_VnotePlaybackForm) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                IronSourceAdManager.onActivityStop(this);
            } else {
                IronSourceAdManager.showAd(this, R.id.unity_mrec_banner_layout_wrapper, R.id.unity_mrec_banner_layout, IronSourceAdManager.AdSize.MREC);
                if (beforeAdsShown == false) {
                    if (adListener != null) {
                        adListener.onAdResult(adsShown);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These early returns skip all remote config setup and the channel removal when the app is
        // exiting, hands off to the combo app, or the user is not an admin.
        if (CM_App.isExiting()) {
            return;
        }
        if (CM_App.shouldLaunchOmtpComboApp(this)) {
            return;
        }

        if (!CM_App.isAdminUser(this)) {
            return;
        }

        // The listener removes itself after its first completion, so each registration runs
        // applyRemoteConfig once.
        RemoteConfigManager.addListener(new RemoteConfigManager.Listener() {
            @Override
            public void onComplete() {
                applyRemoteConfig();
                RemoteConfigManager.removeListener(this);
            }
        });

        // The fetch is skipped when remote config is disabled, but the listener above stays
        // registered.
        if (!RemoteConfigManager.isRemoteConfigDisabled()) {
            DebugLog.logDebug(6, "FlavorActivity fetching firebase remote config");
            RemoteConfigManager.fetchAndActivateRemoteConfig();
        }
        removeOfflineNotificationChannel(getBaseContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        IronSourceAdManager.onActivityDestroyed(this);
        if (this instanceof CM_VnoteInbox) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        setInForeground(false);

        IronSourceAdManager.onActivityPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        setInForeground(true);

        // The ad manager's creation hook runs on every resume, not in onCreate.
        IronSourceAdManager.onActivityCreated(this);

        // This registration and the fetch below happen on every resume, and this fetch is not
        // gated on isRemoteConfigDisabled, unlike the one in onCreate.
        RemoteConfigManager.addListener(new RemoteConfigManager.Listener() {
            @Override
            public void onComplete() {
                DebugLog.logDebug(6, "FlavorActivity fetching firebase remote config onComplete");
                applyRemoteConfig();
                RemoteConfigManager.removeListener(this);

                // After the config is applied, auto-provisioning is posted through
                // VoicemailService if the device is still not provisioned.
                if (!VnoteManager.isProvisioned()) {
                    DebugLog.logDebug(6, "onComplete calling PostAutoProvision");
                    VoicemailService.getInstance().postAutoProvision();
                }
            }
        });
        DebugLog.logDebug(6, "FlavorActivity fetching firebase remote config");
        RemoteConfigManager.fetchAndActivateRemoteConfig();
    }
}
