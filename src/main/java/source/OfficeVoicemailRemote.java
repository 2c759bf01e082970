package source;

import com.dallenia.common.voicemail.data.Voicemail;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.log2.VvmLog;
import app.voicemail.api.VoicemailService;
import callback.Callback2;
import voicemail.sync.ActionFactory;
import voicemail.sync.VoicemailRemote;

/**
 * The sync's office side: the voicemail on the server, through the app's VoicemailService.
 */
class OfficeVoicemailRemote implements VoicemailRemote {

    private final VoicemailService service;

    OfficeVoicemailRemote(VoicemailService service) {
        this.service = service;
    }

    @Override
    public void fetchVoicemails(Callback2<List<Voicemail>> callback) {
        service.fetchVoicemails(callback);
    }

    @Override
    public void applyActions(List<Action> actions, Callback2<Void> callback) {
        Map<ActionType, List<Voicemail>> byType = ActionFactory.groupVoicemailsByType(actions);
        apply(byType, byType.keySet().iterator(), callback);
    }

    /** One server call per action type, one after the other. */
    private void apply(Map<ActionType, List<Voicemail>> byType, Iterator<ActionType> types, Callback2<Void> callback) {
        if (!types.hasNext()) {
            callback.onSuccess(null);
            return;
        }
        ActionType type = types.next();
        Voicemail[] voicemails = byType.get(type).toArray(new Voicemail[0]);
        Callback2<Void> next = new Callback2<Void>() {
            @Override
            public void onSuccess(Void result) {
                apply(byType, types, callback);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        };
        switch (type) {
            case DELETE:
                service.deleteVoicemails(next, voicemails);
                break;
            case MOVE_TO_SAVED:
                service.archiveVoicemails(next, voicemails);
                break;
            case MARK_AS_READ:
                service.markVoicemailsAsRead(next, voicemails);
                break;
            default:
                VvmLog.debug("Office: no server call for %s", type);
                next.onSuccess(null);
        }
    }
}
