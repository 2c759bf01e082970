package app.freetrial.rules;

import com.google.gson.annotations.SerializedName;

/**
 * Starts a trial of durationDays on the first new message when no trial was ever stored.
 */
public class StartFirstMessageRule {
    @SerializedName("duration_days")
    private int durationDays;

    public int getDurationDays() {
        return durationDays;
    }
}
