/*
 * Builds notifications for the CHANGE_TUI_CHANGE_PASSWORD action, either empty or carrying an
 * exception under error_exception, the same key ChangeTuiLanguageNotification uses.
 */
package voicemail.notification;

import android.os.Bundle;

public class ProvisioningPasswordNotification extends VoicemailNotification {

    public static ProvisioningPasswordNotification fromException(Exception e) {
        return new Builder()
                .setException(e)
                .build();
    }

    public static ProvisioningPasswordNotification create() {
        return new Builder()
                .build();
    }

    public static class Builder {
        private Bundle bundle;

        public Builder() {
            bundle = new Bundle();
        }

        public Builder setException(Exception e) {
            bundle.putSerializable("error_exception", e);
            return this;
        }

        public ProvisioningPasswordNotification build() {
            return new ProvisioningPasswordNotification(bundle);
        }
    }

    /**
     * Protected, so subclasses may construct it with their own Bundle; within this class only
     * Builder.build() calls it.
     */
    protected ProvisioningPasswordNotification(Bundle bundle) {
        super("com.dallenia.vmserver.omtp.action.CHANGE_TUI_CHANGE_PASSWORD", bundle);
    }
}
