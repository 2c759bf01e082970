/*
 * Contract for syncing greetings between two GreetingRemote endpoints. run takes request options,
 * greeting data updates and a download TransferListener. It reports each greeting's outcome to
 * SyncListener and overall completion to accountsCallback.
 */
package voicemail.sync;

import callback.Callback2;
import com.dallenia.common.voicemail.data.GreetingData;
import greeting.RequestOptions2;
import greeting.TransferListener;
import greeting.VoicemailInfo;

import java.util.List;

public interface SyncRunner {

    /**
     * Per-greeting outcomes: synced, replaced by a new VoicemailInfo, or failed, each passed with
     * the action lists tied to it.
     */
    interface SyncListener {
        void onGreetingSynced(VoicemailInfo info, List<VoicemailRemote.Action> appPreemptiveActions, List<VoicemailRemote.Action> vmActions);

        void onGreetingReplaced(VoicemailInfo oldInfo, VoicemailInfo newInfo, List<VoicemailRemote.Action> appPreemptiveActions, List<VoicemailRemote.Action> vmActions);

        void onGreetingFailed(VoicemailInfo message, List<VoicemailRemote.Action> appPreemptiveActions, List<VoicemailRemote.Action> vmActions);
    }

    void run(GreetingRemote vmOffice, GreetingRemote vmApp,
             Callback2<Void> accountsCallback,
             RequestOptions2 requestOptionsForRemote,
             GreetingData[] dataUpdates,
             TransferListener downloadListener,
             SyncListener listener);

}
