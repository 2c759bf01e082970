package com.lanrerex.integration.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.security.Security;
import java.util.Arrays;
import java.util.Comparator;

import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start, for tests: Android creates the manifest's content providers (highest
 * initOrder first) before Application.onCreate, and Robolectric does not (robolectric#8461). Robolectric
 * takes this Test-prefixed class in place of the manifest's CM_App; it creates the providers as Android
 * would, then CM_App starts unchanged. The device's SIM is Robolectric's telephony stand-in, its key store
 * AndroidKeyStoreProvider.
 */
public class TestCM_App extends CM_App {

    @Override
    public void onCreate() {
        // A device reports an empty operator name where Robolectric's telephony reports none.
        shadowOf((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).setSimOperatorName("");
        // Each process has the key store of its own start.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
        createProviders(this);
        super.onCreate();
    }

    /** Creates the manifest's content providers as a process start does, highest initOrder first. */
    public static void createProviders(Context context) {
        try {
            ProviderInfo[] providers = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            if (providers != null) {
                Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
                for (ProviderInfo info : providers) {
                    Robolectric.buildContentProvider(
                            Class.forName(info.name).asSubclass(android.content.ContentProvider.class)).create(info);
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
