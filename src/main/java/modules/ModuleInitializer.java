package modules;

import android.app.Activity;
import android.content.Context;
import android.provider.BlockedNumberContract;
import android.telecom.TelecomManager;

import app.log2.VvmLog;

/**
 * The call-blocking module: the system's blocked numbers, and its screen.
 */
public final class ModuleInitializer {

    private static Context context;

    private ModuleInitializer() {
    }

    public static void init(Context appContext) {
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
    }

    public static boolean isAvailable() {
        try {
            return context != null && BlockedNumberContract.canCurrentUserBlockNumbers(context);
        } catch (RuntimeException e) {
            VvmLog.error("Blocked numbers unavailable: %s", e);
            return false;
        }
    }

    public static boolean isBlocked(String number) {
        try {
            return number != null && isAvailable() && BlockedNumberContract.isBlocked(context, number);
        } catch (RuntimeException e) {
            VvmLog.error("Cannot check blocked number: %s", e);
            return false;
        }
    }

    public static void launch(Activity activity) {
        TelecomManager telecom = activity.getSystemService(TelecomManager.class);
        if (telecom != null) {
            activity.startActivity(telecom.createManageBlockedNumbersIntent());
        }
    }
}
