package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registers the OMTP engine's receiver of airplane mode changes for the life of the process.
 */
public final class ReceiverRegistry {

    private ReceiverRegistry() {
    }

    public static void register(Context context, BroadcastReceiver receiver) {
        context.getApplicationContext().registerReceiver(receiver,
                new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED), Context.RECEIVER_EXPORTED);
    }
}
