package greeting;

import android.text.TextUtils;

import com.dallenia.common.voicemail.data.GreetingData;
import com.dallenia.common.voicemail.data.Voicemail;

/**
 * A greeting kept in the voicemail server's greetings folder, with the local file of its audio.
 */
public class VoicemailInfo {

    private final Voicemail voicemail;
    private final String uid;
    private final String subject;
    private final String type;
    private final boolean active;
    private final String filePath;

    public VoicemailInfo(Voicemail voicemail, String uid, String subject, String type,
                         boolean active, String filePath) {
        this.voicemail = voicemail;
        this.uid = uid;
        this.subject = subject;
        this.type = type;
        this.active = active;
        this.filePath = filePath;
    }

    public Voicemail getVoicemail() {
        return voicemail;
    }

    public String getUid() {
        return uid;
    }

    public String getSubject() {
        return subject;
    }

    public boolean hasSubject() {
        return !TextUtils.isEmpty(subject);
    }

    /** A subject other than the server's default name, which is the greeting type. */
    public boolean hasCustomSubject() {
        return hasSubject() && !subject.equals(type);
    }

    /** What a greeting without a custom subject is called by: its uid. */
    public String getNameArgument() {
        return uid;
    }

    public String getType() {
        return type;
    }

    public boolean isActive() {
        return active;
    }

    public String getFilePath() {
        return filePath;
    }

    public GreetingData toGreetingData() {
        return new GreetingData(type, uid,
                voicemail != null && voicemail.getUri() != null ? voicemail.getUri().toString() : null,
                filePath).withSubject(subject);
    }
}
