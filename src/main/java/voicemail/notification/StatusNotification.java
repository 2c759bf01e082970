/*
 * Carries the TUI number and provisioning status under the STATUS action; there is no factory, so
 * callers set fields on the Builder and then call build().
 */
package voicemail.notification;

import android.os.Bundle;

import provisioning.ProvisioningStatus;

public class StatusNotification extends VoicemailNotification {

    public static class Builder {
        private Bundle bundle;

        public Builder() {
            bundle = new Bundle();
        }

        public Builder setTuiNumber(String value) {
            bundle.putString("tui_number", value);
            return this;
        }

        public Builder setProvisioningStatus(ProvisioningStatus status) {
            bundle.putSerializable("provisioning_status", status);
            return this;
        }

        public StatusNotification build() {
            return new StatusNotification(bundle);
        }
    }

    /**
     * Protected, so subclasses may reuse the STATUS action with their own Bundle.
     */
    protected StatusNotification(Bundle bundle) {
        super("com.dallenia.vmserver.omtp.action.STATUS", bundle);
    }
}
