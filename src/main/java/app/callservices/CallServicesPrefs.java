/*
 * Reads and writes call-service settings in a private SharedPreferences file that is opened
 * through the application object on every call, and falls back to defaults when a key has never
 * been written.
 */
package app.callservices;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallenia.common.app.AppApplication;

import blocking.BlockedNumbersStore;

public class CallServicesPrefs {

    /**
     * LOCAL_ONLY's ordinal is the fallback when no service has been stored.
     */
    private static final BlockedNumbersStore.CallInfoService DEFAULT_SERVICE =
            BlockedNumbersStore.CallInfoService.LOCAL_ONLY;

    private static final String PREF_CALLINFO_SERVICE = "callinfo_service";
    private static final String PREF_SERVICE_ENABLED = "callservices_enabled";
    private static final String PREF_DISALLOW_ALL_CALLS = "callid_disallowallcalls";

    private static SharedPreferences getPrefs() {
        return AppApplication.getApplication().getSharedPreferences("smcallservices_prefs.xml", Context.MODE_PRIVATE);
    }

    public static boolean isServicesEnabled() {
        SharedPreferences prefs = getPrefs();
        // Services count as enabled until the key is written as false.
        return prefs.getBoolean(PREF_SERVICE_ENABLED, true);
    }

    public static BlockedNumbersStore.CallInfoService getService() {
        SharedPreferences prefs = getPrefs();
        // The service is stored as its enum ordinal, so reordering the CallInfoService constants
        // changes what saved values mean.
        return BlockedNumbersStore.CallInfoService.fromValue(prefs.getInt(PREF_CALLINFO_SERVICE, DEFAULT_SERVICE.ordinal()));
    }

    public static void setService(BlockedNumbersStore.CallInfoService service) {
        SharedPreferences prefs = getPrefs();
        // commit writes synchronously on the calling thread.
        prefs.edit().putInt(PREF_CALLINFO_SERVICE, service.ordinal()).commit();
    }

    public static boolean isDisallowAllCalls() {
        SharedPreferences prefs = getPrefs();
        return prefs.getBoolean(PREF_DISALLOW_ALL_CALLS, false);
    }
}
