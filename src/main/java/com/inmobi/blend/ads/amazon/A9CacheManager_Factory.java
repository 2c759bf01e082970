package com.inmobi.blend.ads.amazon;

import ai.a_2;

import com.inmobi.blend.ads.firebase.InitFirebaseRemoteConfig;
import com.inmobi.blend.ads.utils.BlendAdUtils;

public final class A9CacheManager_Factory implements a_2 {
    private final a_2<InitFirebaseRemoteConfig> configInitializerProvider;
    private final a_2<BlendAdUtils> prefUtilsProvider;

    public A9CacheManager_Factory(a_2<InitFirebaseRemoteConfig> configInitializerProvider, a_2<BlendAdUtils> prefUtilsProvider) {
        this.configInitializerProvider = configInitializerProvider;
        this.prefUtilsProvider = prefUtilsProvider;
    }

    @Override 
    public A9CacheManager get() {
        // Reads both providers on every call and builds a new manager each time.
        return newInstance(configInitializerProvider.get(), prefUtilsProvider.get());
    }

    public static A9CacheManager_Factory create(a_2<InitFirebaseRemoteConfig> configInitializerProvider, a_2<BlendAdUtils> prefUtilsProvider) {
        return new A9CacheManager_Factory(configInitializerProvider, prefUtilsProvider);
    }

    /**
     * Builds a manager directly from ready values, with no providers involved.
     */
    public static A9CacheManager newInstance(InitFirebaseRemoteConfig configInitializer, BlendAdUtils prefUtils) {
        return new A9CacheManager(configInitializer, prefUtils);
    }
}
