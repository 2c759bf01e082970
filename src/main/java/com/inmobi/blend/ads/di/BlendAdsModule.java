/*
 * Contract for what the ads module must supply: a targeting listener, a preference helper built
 * from a Context, and the Context itself.
 */
package com.inmobi.blend.ads.di;

import android.content.Context;

import com.inmobi.blend.ads.BlendAdManager;
import com.inmobi.blend.ads.utils.BlendAdUtils;

public interface BlendAdsModule {

    BlendAdManager.CustomTargetingListener provideTargetListener();

    BlendAdUtils providePrefUtils(Context context);

    Context provideContext();
}
