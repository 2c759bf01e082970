// Stand-in for the ironSource SDK's banner view: a plain grey placeholder where the banner goes.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;

public class IronSourceBannerLayout extends FrameLayout {
    private final Activity activity;
    private final ISBannerSize size;
    private LevelPlayBannerListener listener;
    private boolean destroyed;

    IronSourceBannerLayout(Activity activity, ISBannerSize size) {
        super(activity);
        this.activity = activity;
        this.size = size;
        setBackgroundColor(0xFFD0D0D0);
    }

    public Activity getActivity() {
        return activity;
    }

    public ISBannerSize getSize() {
        return size;
    }

    public void setLevelPlayBannerListener(LevelPlayBannerListener listener) {
        this.listener = listener;
    }

    public LevelPlayBannerListener getLevelPlayBannerListener() {
        return listener;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }
}
