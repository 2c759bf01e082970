package startup;

import android.content.Context;

import androidx.multidex.MultiDex;

import app.db.Database;

/**
 * Prepares the application's base context in attachBaseContext, before any component is created:
 * the class path, and the context the vnote databases open with (the provider sets the same one
 * when it starts first, so the start does not depend on which of the two runs first).
 */
public final class BaseContextInstaller {

    private BaseContextInstaller() {
    }

    public static void install(Context base) {
        MultiDex.install(base);
        Database.setContext(base);
    }
}
