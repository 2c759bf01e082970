/*
 * Describes a voicemail endpoint that lists voicemails and applies a batch of actions, both
 * answering through Callback2. It also defines the action model that the sync code passes between
 * endpoints.
 */
package voicemail.sync;

import callback.Callback2;
import com.dallenia.common.voicemail.data.Voicemail;
import greeting.VoicemailInfo;

import java.util.List;

public interface VoicemailRemote {


    /**
     * ActionFactory uses INSERT and DELETE for both voicemails and greetings.
     */
    enum ActionType {
        INSERT,
        DELETE,
        FETCH_VOICEMAIL_CONTENT,
        MARK_AS_READ,
        FETCH_GREETING_CONTENT,
        DELETE_GREETING_FILE,
        SKIPPED,
        MOVE_TO_SAVED,
        BLOCK,
    }

    interface Action {
        ActionType getType();

        Voicemail getVoicemail();

        VoicemailInfo getGreeting();
    }

    interface GroupAction {
        ActionType getType();

        void addVoicemail(Voicemail voicemail);

        Voicemail[] getVoicemails();
    }


    void fetchVoicemails(Callback2<List<Voicemail>> callback);

    void applyActions(List<Action> actions, Callback2<Void> callback);

}
