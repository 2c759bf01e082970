/*
 * Describes greeting failures in fetching, uploading or file access, each marked by an error_cause
 * value. Unlike most notifications here, the factories return an unfinished Builder, so callers
 * must call build() themselves and may add more fields first.
 */
package voicemail.notification;

import android.os.Bundle;

import com.dallenia.common.voicemail.data.GreetingData;

import greeting.RequestOptions2;

public class GreetingsErrorNotification extends VoicemailNotification {

    public static GreetingsErrorNotification.Builder greetingFetchingError() {
        return new Builder()
                .setErrorCause(ErrorCause.GREETING_FETCHING_ERROR);
    }

    /**
     * Only the upload case adds greeting details and the update type; the other two factories set
     * the cause alone.
     */
    public static GreetingsErrorNotification.Builder greetingUploadError(RequestOptions2 requestOption, GreetingData greeting) {
        return new Builder()
                .setErrorCause(ErrorCause.GREETING_UPLOAD_ERROR)
                .setGreeting(greeting)
                .setUpdateType(requestOption);
    }

    public static GreetingsErrorNotification.Builder greetingFilesAccessError() {
        return new Builder()
                .setErrorCause(ErrorCause.GREETING_FILES_ACCESS);
    }

    public static class Builder {
        private Bundle bundle;

        public Builder() {
            bundle = new Bundle();
        }

        public GreetingsErrorNotification.Builder setUpdateType(RequestOptions2 updateType) {
            bundle.putSerializable("greeting_update_type", updateType);
            return this;
        }

        public GreetingsErrorNotification.Builder setErrorCause(ErrorCause cause) {
            bundle.putSerializable("error_cause", cause);
            return this;
        }

        /**
         * A null greeting is skipped without error and leaves all four greeting keys absent.
         * Otherwise the id, URI, path and type are copied as separate entries instead of storing
         * the greeting object.
         */
        public GreetingsErrorNotification.Builder setGreeting(GreetingData greeting) {
            if (greeting != null) {
                bundle.putSerializable("greeting_id", greeting.getGreetingId());
                bundle.putSerializable("greeting_subject", greeting.getGreetingUri());
                bundle.putSerializable("greeting_file", greeting.getGreetingPath());
                bundle.putSerializable("greeting_type_file", greeting.getGreetingType());
            }
            return this;
        }

        public GreetingsErrorNotification build() {
            return new GreetingsErrorNotification(bundle);
        }
    }

    private GreetingsErrorNotification(Bundle bundle) {
        super("com.dallenia.vmserver.omtp.action.GREETINGS_ERROR", bundle);
    }
}
