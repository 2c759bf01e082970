package blocking;

import android.content.Context;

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
}
