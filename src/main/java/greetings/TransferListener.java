package greetings;

import java.io.File;

import greeting.VoicemailInfo;

/**
 * Makes the greetings that the greeting screens show and record: the stored ones by uid, the
 * carrier's default greeting, and a new one whose file the recorder writes.
 */
public class TransferListener {

    static final String DEFAULT_GREETING_UID = "DEFAULT_GREETING";
    private static final String NEW_GREETINGS_DIR = "greetings";

    private final GreetingStore store;

    public TransferListener(GreetingStore store) {
        this.store = store;
    }

    /** A stored greeting; one that the store doesn't hold yet has only its uid. */
    public VoicemailInfo getGreeting(String uid) {
        VoicemailInfo greeting = store.getGreeting(uid);
        return greeting != null ? greeting
                : new VoicemailInfo(null, uid, null, GreetingType.NORMAL.getValue(), false, null);
    }

    /** The carrier's own greeting, active while no stored greeting is. */
    public VoicemailInfo getDefaultGreeting(String subject) {
        boolean active = true;
        for (VoicemailInfo greeting : store.getGreetings()) {
            active &= !greeting.isActive();
        }
        return new VoicemailInfo(null, DEFAULT_GREETING_UID, subject, GreetingType.NORMAL.getValue(),
                active, null);
    }

    /**
     * A new greeting of a type. Its file, named relative to the app's files folder as the
     * recorder takes it, is the same for each call, so the recording and the upload meet.
     */
    public VoicemailInfo createGreeting(boolean active, GreetingType type, String subject) {
        String uid = "new-" + type.getValue();
        return new VoicemailInfo(null, uid, subject, type.getValue(), active,
                NEW_GREETINGS_DIR + File.separator + uid + ".amr");
    }
}
