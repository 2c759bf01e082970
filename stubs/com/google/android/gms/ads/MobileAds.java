// Stand-in for the Google Mobile Ads SDK (play-services-ads of this API generation is not on Maven Central): SDK entry point; it starts at once with no ad network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static volatile InitializationStatus status;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        InitializationStatus done = new InitializationStatus() {
        };
        status = done;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(done));
        }
    }

    public static InitializationStatus getInitializationStatus() {
        return status;
    }

    public static String getVersionString() {
        return "0.0.0";
    }
}
