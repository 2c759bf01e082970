package extras;

import android.content.Intent;

/**
 * The UID extra that names the voicemail or greeting of an OMTP fetch intent.
 */
public final class VoicemailIntentExtras {

    public static final String EXTRA_UID = "com.dallenia.vmserver.omtp.extra.UID_EXTRA";

    /** The same extra, under the name the fetch worker reads it by. */
    public static final String IDENTIFIER_EXTRA = EXTRA_UID;

    private VoicemailIntentExtras() {
    }

    public static String getIdentifier(Intent intent) {
        return intent.getStringExtra(EXTRA_UID);
    }

    public static void copyUid(Intent from, Intent to) {
        to.putExtra(EXTRA_UID, from.getStringExtra(EXTRA_UID));
    }
}
