// Stand-in for the ironSource (LevelPlay) mediation SDK, which Maven Central does not serve: it initializes, loads no ad.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IronSource {
    public enum AD_UNIT {
        BANNER
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<ImpressionDataListener> impressionListeners = new CopyOnWriteArrayList<>();
    private static volatile LogListener logListener;
    private static volatile boolean adaptersDebug;

    public static void init(Context context, String appKey, InitializationListener listener, AD_UNIT... adUnits) {
        log("init: app key " + appKey + "; no ad network in this build", 1);
        if (listener != null) {
            MAIN.post(listener::onInitializationComplete);
        }
    }

    public static void setAdaptersDebug(boolean enabled) {
        adaptersDebug = enabled;
    }

    public static void setLogListener(LogListener listener) {
        logListener = listener;
    }

    public static void addImpressionDataListener(ImpressionDataListener listener) {
        impressionListeners.add(listener);
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    /** No ad is ever served: the banner's listener hears a load failure. */
    public static void loadBanner(IronSourceBannerLayout banner) {
        if (banner == null || banner.isDestroyed()) {
            log("loadBanner: banner is null or destroyed", 3);
            return;
        }
        log("loadBanner: no fill for " + banner.getSize().getDescription(), 1);
        MAIN.post(() -> {
            LevelPlayBannerListener listener = banner.getLevelPlayBannerListener();
            if (listener != null && !banner.isDestroyed()) {
                listener.onAdLoadFailed(new IronSourceError(IronSourceError.ERROR_BN_LOAD_NO_FILL, "No ads to show"));
            }
        });
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        if (banner != null) {
            banner.destroy();
        }
    }

    private static void log(String message, int level) {
        LogListener listener = logListener;
        if (listener != null) {
            listener.onLog(IronSourceLogger.IronSourceTag.API, message, level);
        }
    }
}
