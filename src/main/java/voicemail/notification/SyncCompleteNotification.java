/*
 * Reports the end of a sync step under the SYNC_COMPLETE action: success carries the step flag,
 * start time and duration, while failure carries the flag and the exception.
 */
package voicemail.notification;

import android.os.Bundle;

public final class SyncCompleteNotification extends VoicemailNotification {

    public static SyncCompleteNotification ofSync(
            ActivationStep flag,
            long startTime,
            long duration) {
        return new Builder()
                .setSyncFlag(flag)
                .setStartTime(startTime)
                .setDuration(duration)
                .build();
    }

    /**
     * Start time and duration are not written on error, so those keys are absent and getLong on
     * them returns 0.
     */
    public static SyncCompleteNotification ofSyncError(ActivationStep flag, Exception e) {
        return new Builder()
                .setSyncFlag(flag)
                .setException(e)
                .build();
    }

    public static class Builder {
        private Bundle bundle = new Bundle();

        /**
         * The value is stored as given; nothing here converts or checks its units.
         */
        public Builder setDuration(long duration) {
            bundle.putLong("sync_duration", duration);
            return this;
        }

        public Builder setSyncFlag(ActivationStep flag) {
            bundle.putSerializable("sync_flag", flag);
            return this;
        }

        public Builder setStartTime(long time) {
            bundle.putLong("sync_start_time", time);
            return this;
        }

        public Builder setException(Exception e) {
            // Same key GreetingActionCompleteNotification uses for its exception.
            bundle.putSerializable("sync_exception_flag", e);
            return this;
        }

        public SyncCompleteNotification build() {
            return new SyncCompleteNotification(bundle);
        }
    }

    private SyncCompleteNotification(Bundle bundle) {
        super("com.dallenia.vmserver.omtp.action.SYNC_COMPLETE", bundle);
    }
}
