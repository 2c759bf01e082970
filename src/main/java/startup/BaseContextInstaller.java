package startup;

import android.content.Context;

import androidx.multidex.MultiDex;

/**
 * Prepares the application's base context in attachBaseContext, before any component is created.
 */
public final class BaseContextInstaller {

    private BaseContextInstaller() {
    }

    public static void install(Context base) {
        MultiDex.install(base);
    }
}
