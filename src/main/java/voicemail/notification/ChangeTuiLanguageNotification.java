/*
 * Builds notifications for the change-TUI-language action, either with an exception under the
 * error_exception key or, through create(), with an empty Bundle.
 */
package voicemail.notification;

import android.os.Bundle;

public final class ChangeTuiLanguageNotification extends VoicemailNotification {

    public static ChangeTuiLanguageNotification fromException(Exception e) {
        return new Builder()
                .setException(e)
                .build();
    }

    public static ChangeTuiLanguageNotification create() {
        return new Builder()
                .build();
    }

    public static class Builder {
        private Bundle bundle;

        public Builder() {
            bundle = new Bundle();
        }

        /**
         * A null exception is stored as a null entry under the key, and
         * VoicemailNotification.toString skips null entries.
         */
        public Builder setException(Exception e) {
            bundle.putSerializable("error_exception", e);
            return this;
        }

        public ChangeTuiLanguageNotification build() {
            return new ChangeTuiLanguageNotification(bundle);
        }
    }

    private ChangeTuiLanguageNotification(Bundle bundle) {
        super("com.dallenia.vmserver.omtp.action.CHANGE_TUI_LANGUAGE", bundle);
    }
}
