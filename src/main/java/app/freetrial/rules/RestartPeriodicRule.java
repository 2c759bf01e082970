package app.freetrial.rules;

import com.google.gson.annotations.SerializedName;

/**
 * Starts a new trial on a new message once minDaysSinceLastTrial days have passed since the last one ended.
 */
public class RestartPeriodicRule {
    @SerializedName("min_days_since_last_freetrial")
    private int minDaysSinceLastTrial;

    @SerializedName("duration_days")
    private int durationDays;

    public int getMinDaysSinceLastTrial() {
        return minDaysSinceLastTrial;
    }

    public int getDurationDays() {
        return durationDays;
    }
}
