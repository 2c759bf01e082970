/*
 * Announces a newly received voicemail by its uid and folder authority under the NEW_VOICEMAIL
 * action, and records an analytics event each time the factory runs.
 */
package voicemail.notification;

import android.os.Bundle;

import app.analytics.FirebaseEvents;

import com.dallenia.common.voicemail.data.VoicemailUris.FolderAuthority;

public final class NewVoicemailNotification extends VoicemailNotification {

    public static NewVoicemailNotification ofNewVoicemail(String uid, FolderAuthority folder) {
        // The event is logged when the notification is built, not when it is sent, so building
        // without sending still counts.
        FirebaseEvents.logSimpleEvent("OMTPVoicemailReceivedSuccess");
        return new Builder()
                .setVoicemailUid(uid)
                .setFolder(folder)
                .build();
    }

    public static class Builder {
        private Bundle bundle;

        public Builder() {
            bundle = new Bundle();
        }

        public Builder setVoicemailUid(String uid) {
            bundle.putString("voicemail_uid", uid);
            return this;
        }

        public Builder setFolder(FolderAuthority folder) {
            // Stores the folder's database authority string, not the folder object; a null folder
            // throws NullPointerException here.
            bundle.putString("folder_authority", folder.getDBAuthority());
            return this;
        }

        public NewVoicemailNotification build() {
            return new NewVoicemailNotification(bundle);
        }
    }

    private NewVoicemailNotification(Bundle bundle) {
        super("com.dallenia.vmserver.omtp.action.NEW_VOICEMAIL", bundle);
    }
}
