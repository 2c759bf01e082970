/*
 * Wraps a QuotaRootInfo in a notification under the QUOTA action.
 */
package voicemail.notification;

import android.os.Bundle;

import com.dallenia.common.voicemail.data.QuotaRootInfo;
import com.dallenia.common.voicemail.service.VoicemailService;

public class QuotaNotification extends VoicemailNotification {

    /**
     * Declared to return VoicemailService, so callers get the interface type rather than
     * QuotaNotification.
     */
    public static VoicemailService of(QuotaRootInfo value) {
        return new Builder()
                .setQuotaInfo(value)
                .build();
    }

    public static class Builder {
        private Bundle bundle;

        public Builder() {
            bundle = new Bundle();
        }

        public Builder setQuotaInfo(QuotaRootInfo info) {
            // Stored with putParcelable, so QuotaRootInfo is Parcelable and readers fetch it with
            // getParcelable.
            bundle.putParcelable("quota_value", info);
            return this;
        }

        public QuotaNotification build() {
            return new QuotaNotification(bundle);
        }
    }

    private QuotaNotification(Bundle bundle) {
        super("com.dallenia.vmserver.omtp.action.QUOTA", bundle);
    }
}
