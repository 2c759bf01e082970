package voicemail.mirror;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallenia.common.voicemail.data.Voicemail;
import com.dallenia.common.voicemail.data.VoicemailImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import callback.Callback2;
import voicemail.sync.VoicemailRemote;

/**
 * The mirror kept in SharedPreferences: one entry per source id the last sync saw on the server,
 * holding whether it was read.
 */
public class PrefsMirrorStore implements MirrorStore, VoicemailRemote {

    private final SharedPreferences prefs;

    public PrefsMirrorStore(Context context) {
        prefs = context.getSharedPreferences("omtp_mirror", Context.MODE_PRIVATE);
    }

    private static Voicemail seen(String sourceId, boolean read) {
        return VoicemailImpl.createEmptyBuilder().setSourceId(sourceId).setIsRead(read).build();
    }

    @Override
    public Voicemail findBySourceId(String sourceId) {
        return prefs.contains(sourceId) ? seen(sourceId, prefs.getBoolean(sourceId, false)) : null;
    }

    @Override
    public void fetchVoicemails(Callback2<List<Voicemail>> callback) {
        List<Voicemail> voicemails = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            voicemails.add(seen(entry.getKey(), Boolean.TRUE.equals(entry.getValue())));
        }
        callback.onSuccess(voicemails);
    }

    @Override
    public void applyActions(List<Action> actions, Callback2<Void> callback) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Action action : actions) {
            String sourceId = action.getVoicemail().getSourceId();
            switch (action.getType()) {
                case INSERT:
                    editor.putBoolean(sourceId, action.getVoicemail().isRead());
                    break;
                case MARK_AS_READ:
                    editor.putBoolean(sourceId, true);
                    break;
                case DELETE:
                    editor.remove(sourceId);
                    break;
                default:
                    break;
            }
        }
        editor.commit();
        callback.onSuccess(null);
    }
}
