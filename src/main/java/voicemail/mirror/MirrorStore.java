package voicemail.mirror;

import com.dallenia.common.voicemail.data.Voicemail;

/**
 * The server's voicemail as the last sync saw it.
 */
public interface MirrorStore {

    /** Null when the last sync did not see a message with this source id. */
    Voicemail findBySourceId(String sourceId);
}
