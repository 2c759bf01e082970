package broadcast;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Registers a screen's receiver for the app's subscription changes for as long as the screen
 * lives, and takes it off when the screen is destroyed.
 */
public final class ReceiverRegistrar {

    static final String SUBSCRIPTION_CHANGE = "com.dallenia.billing.SUBSCRIPTION_CHANGE";

    private ReceiverRegistrar() {
    }

    public static void register(final Activity activity, final BroadcastReceiver receiver) {
        activity.registerReceiver(receiver, new IntentFilter(SUBSCRIPTION_CHANGE), Context.RECEIVER_NOT_EXPORTED);
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity destroyed) {
                if (destroyed == activity) {
                    activity.unregisterReceiver(receiver);
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
    }
}
