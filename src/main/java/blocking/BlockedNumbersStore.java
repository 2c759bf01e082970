package blocking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The app's store of blocked and nuisance numbers; CM_App calls init once at start.
 */
public final class BlockedNumbersStore {

    private static Context appContext;

    private BlockedNumbersStore() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Opens the call services screen, where blocked numbers are managed. */
    public static void openCallServices(Activity activity) {
        activity.startActivity(new Intent().setClassName(activity, "com.dallenia.smcallsservices.settings.SMBlockedNumbersActivity"));
    }
}
