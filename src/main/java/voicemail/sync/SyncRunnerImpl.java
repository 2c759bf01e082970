/*
 * Implements SyncRunner by handing each run to a new SyncRunnerTask.
 */
package voicemail.sync;

import callback.Callback2;
import com.dallenia.common.voicemail.data.GreetingData;
import greeting.RequestOptions2;
import greeting.TransferListener;

public class SyncRunnerImpl implements SyncRunner {

    @Override
    public void run(GreetingRemote vmOffice, GreetingRemote vmApp,
                    Callback2<Void> accountsCallback,
                    RequestOptions2 requestOptionsForRemote,
                    GreetingData[] dataUpdates,
                    TransferListener downloadListener,
                    SyncListener listener) {
        // All arguments pass through unchanged to a task created for each call, so this class
        // keeps no state between runs; execute starts the task.
        new SyncRunnerTask(vmOffice, vmApp, accountsCallback, requestOptionsForRemote, dataUpdates, downloadListener, listener).execute();
    }
}
