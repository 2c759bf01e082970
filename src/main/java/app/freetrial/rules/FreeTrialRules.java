package app.freetrial.rules;

import com.google.gson.annotations.SerializedName;

/**
 * The flavor's free-trial rules from remote config. A rule that is absent is null and never matches.
 */
public class FreeTrialRules {
    @SerializedName("flags")
    private Flags flags;

    @SerializedName("start_freetrial_on_first_new_message")
    private StartFirstMessageRule startFirstMessage;

    @SerializedName("restart_freetrial_on_new_message_periodically")
    private RestartPeriodicRule restartPeriodic;

    @SerializedName("restart_freetrial_on_next_new_message_in_window")
    private StartWindowRule startWindow;

    public Flags getFlags() {
        return flags;
    }

    public StartFirstMessageRule getStartFirstMessage() {
        return startFirstMessage;
    }

    public RestartPeriodicRule getRestartPeriodic() {
        return restartPeriodic;
    }

    public StartWindowRule getStartWindow() {
        return startWindow;
    }

    /**
     * Absent flags read as false: not disabled, and no start allowed.
     */
    public static class Flags {
        @SerializedName("disabled")
        private boolean disabled;

        @SerializedName("remote_disabled")
        private boolean remoteDisabled;

        @SerializedName("start_allowed")
        private boolean startAllowed;

        public boolean isDisabled() {
            return disabled;
        }

        public boolean isRemoteDisabled() {
            return remoteDisabled;
        }

        public boolean isStartAllowed() {
            return startAllowed;
        }
    }
}
