package app.freetrial.rules;

import com.google.gson.annotations.SerializedName;

/**
 * Starts a trial on a new message that arrives between the two ISO-8601 instants start and end.
 */
public class StartWindowRule {
    @SerializedName("start_of_window")
    private String start;

    @SerializedName("end_of_window")
    private String end;

    @SerializedName("duration_days")
    private int durationDays;

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public int getDurationDays() {
        return durationDays;
    }
}
