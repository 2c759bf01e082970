// Stand-in for Firebase Remote Config's info about the last fetch.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
    long getFetchTimeMillis();

    FirebaseRemoteConfigSettings getConfigSettings();
}
