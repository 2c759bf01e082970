/*
 * Dependency-injection provider for BlendAdsViewCacheImpl: it holds one provider per constructor
 * argument and, on each get call, pulls a value from each and builds an instance through
 * newInstance. The static create only wraps providers, while newInstance takes the arguments
 * directly.
 */
package com.inmobi.blend.ads.cache;

import javax.inject.Provider;

import android.content.Context;

import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.utils.BlendAdUtils;

public final class BlendAdsViewCacheImpl_Factory implements Provider {
    private final Provider<Context> contextProvider;

    private final Provider<InitFirebaseRemoteConfig> configInitializerProvider;

    private final Provider<BlendAdUtils> prefUtilsProvider;

    public BlendAdsViewCacheImpl_Factory(Provider<Context> contextProvider, Provider<InitFirebaseRemoteConfig> configInitializerProvider, Provider<BlendAdUtils> prefUtilsProvider) {
        this.contextProvider = contextProvider;
        this.configInitializerProvider = configInitializerProvider;
        this.prefUtilsProvider = prefUtilsProvider;
    }

    @Override
    public BlendAdsViewCacheImpl get() {
        return newInstance(contextProvider.get(), configInitializerProvider.get(), prefUtilsProvider.get());
    }

    /**
     * Nothing is fetched from the providers until get is called.
     */
    public static BlendAdsViewCacheImpl_Factory create(Provider<Context> contextProvider, Provider<InitFirebaseRemoteConfig> configInitializerProvider, Provider<BlendAdUtils> prefUtilsProvider) {
        return new BlendAdsViewCacheImpl_Factory(contextProvider, configInitializerProvider, prefUtilsProvider);
    }

    public static BlendAdsViewCacheImpl newInstance(Context context, InitFirebaseRemoteConfig configInitializer, BlendAdUtils prefUtils) {
        return new BlendAdsViewCacheImpl(context, configInitializer, prefUtils);
    }
}
