// Stand-in for the Google Mobile Ads SDK (play-services-ads of this API generation is not on Maven Central): an ad request with custom targeting and network extras.
package com.google.android.gms.ads.doubleclick;

import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PublisherAdRequest {
    private final Bundle customTargeting;
    private final Map<Class<?>, Bundle> networkExtras;

    private PublisherAdRequest(Builder builder) {
        this.customTargeting = new Bundle(builder.customTargeting);
        this.networkExtras = new HashMap<>(builder.networkExtras);
    }

    public Bundle getCustomTargeting() {
        return customTargeting;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    public Location getLocation() {
        return null;
    }

    public static final class Builder {
        private final Bundle customTargeting = new Bundle();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addCustomTargeting(String key, List<String> values) {
            if (values != null) {
                customTargeting.putStringArrayList(key, new ArrayList<>(values));
            }
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
