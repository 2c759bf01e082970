/*
 * Provider that builds A9CacheManager instances from providers of its two dependencies. It fetches
 * both dependencies on each get call, so every call yields a new manager.
 */
package com.inmobi.blend.ads.amazon;

import javax.inject.Provider;

import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.utils.BlendAdUtils;

public final class A9CacheManager_Factory implements Provider<A9CacheManager> {
    private final Provider<InitFirebaseRemoteConfig> configInitializerProvider;
    private final Provider<BlendAdUtils> prefUtilsProvider;

    public A9CacheManager_Factory(Provider<InitFirebaseRemoteConfig> configInitializerProvider, Provider<BlendAdUtils> prefUtilsProvider) {
        this.configInitializerProvider = configInitializerProvider;
        this.prefUtilsProvider = prefUtilsProvider;
    }

    @Override 
    public A9CacheManager get() {
        return newInstance(configInitializerProvider.get(), prefUtilsProvider.get());
    }

    public static A9CacheManager_Factory create(Provider<InitFirebaseRemoteConfig> configInitializerProvider, Provider<BlendAdUtils> prefUtilsProvider) {
        return new A9CacheManager_Factory(configInitializerProvider, prefUtilsProvider);
    }

    /**
     * Skips the providers and passes the given dependencies straight to the package-private
     * constructor.
     */
    public static A9CacheManager newInstance(InitFirebaseRemoteConfig configInitializer, BlendAdUtils prefUtils) {
        return new A9CacheManager(configInitializer, prefUtils);
    }
}
