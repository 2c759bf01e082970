/*
 * Contract for synchronising voicemails across three VoicemailRemote endpoints. A run reports
 * per-voicemail outcomes through SyncCallbacks and overall completion through the separate
 * Callback2. The two methods take the same parameters and differ only in their entry point.
 */
package voicemail.sync;

import callback.Callback2;
import com.dallenia.common.voicemail.data.QuotaRootInfo;
import com.dallenia.common.voicemail.data.Voicemail;

import java.util.List;

public interface SyncOperations {

    /**
     * Each method passes the voicemail concerned together with lists of actions, named by the side
     * they belong to.
     */
    interface SyncCallbacks {

        void onDeleted(Voicemail voicemail, List<VoicemailRemote.Action> appPreemptiveAction);

        /**
         * markAsRead operation is finished
         */
        void onMarkedAsRead(Voicemail voicemail, List<VoicemailRemote.Action> appPreemptiveAction, List<VoicemailRemote.Action> vmOfficeAction);

        void onMovedToSaved(Voicemail voicemail, List<VoicemailRemote.Action> appPreemptiveAction, List<VoicemailRemote.Action> vmOfficeAction);

        /**
         * insert op final result
         */
        void onInserted(Voicemail voicemail, Voicemail insertedVoicemail, List<VoicemailRemote.Action> vmOfficeActions);

        /**
         * replace op final result
         */
        void onReplaced(Voicemail oldVoicemail, Voicemail newVoicemail, List<VoicemailRemote.Action> vmOfficeAction, List<VoicemailRemote.Action> vmAppActions);

        /**
         * Carries the quota usage along with action lists, the sorted full voicemail list and the
         * list of new voicemails.
         */
        void onQuotaUpdated(QuotaRootInfo quotaUsage, List<VoicemailRemote.Action> actions, List<VoicemailRemote.Action> vmOfficeAction, List<Voicemail> sortedVoicemails, List<Voicemail> newVoicemails);
    }

    void runSync(VoicemailRemote vmOffice, VoicemailRemote vmApp, VoicemailRemote vmLemuria, SyncCallbacks callbacks, Callback2<Void> callback);

    void runBatchSync(VoicemailRemote vmOffice, VoicemailRemote vmApp, VoicemailRemote vmLemuria, SyncCallbacks callbacks, Callback2<Void> callback);
}
