/*
 * Holds a free-trial period as two ISO-8601 instant strings and decides, from remotely configured
 * rules, whether a new message should start a trial. Static helpers read the stored info from
 * PreferenceStore and the rules from RemoteConfigHelper. shouldStartOnNewMessage tries the
 * first-message rule, then the periodic restart, then the time window, and returns a fresh
 * instance for the first rule that matches. A null field and an empty string mean different
 * things: null makes the info incomplete, while empty strings, as from empty(), mean no trial has
 * run yet.
 */
package app.freetrial;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dallenia.common.utils.PreferenceStore;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

import app.freetrial.rules.FreeTrialRules;
import app.freetrial.rules.RestartPeriodicRule;
import app.freetrial.rules.StartFirstMessageRule;
import app.freetrial.rules.StartWindowRule;
import app.log2.VvmLog;
import app.remoteconfig.RemoteConfigHelper;

import com.google.gson.annotations.SerializedName;

public class FreeTrialInfo {

    /**
     * Both dates are kept as strings so Gson can read and write them under the given JSON keys;
     * getDaysRemaining and isActiveNow parse them with Instant.parse each time.
     */
    @SerializedName("freeTrialStartTime")
    private String startTime;

    @SerializedName("freeTrialEndTime")
    private String endTime;

    /**
     * Both fields are empty rather than null, so isComplete is true and hasDates is false; that is
     * the only state startOnFirstMessage accepts.
     */
    public static FreeTrialInfo empty() {
        return new FreeTrialInfo("", "");
    }

    /**
     * Returns null on malformed JSON; a key missing from valid JSON leaves its field null, which
     * makes isComplete false.
     */
    public static FreeTrialInfo fromJson(String json) {
        try {
            VvmLog.debug("Creating FreeTrialInfo from json: %s", json);
            return new Gson().fromJson(json, FreeTrialInfo.class);
        } catch (JsonSyntaxException e) {
            VvmLog.error("Error parsing FreeTrialInfo json " + json + " " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns -1 when nothing is stored or a date is null; otherwise the value can be negative
     * once the trial has ended, and it is 0 for empty dates.
     */
    public static int getActiveDaysRemaining() {
        var freeTrialInfo = PreferenceStore.getFreeTrialInfo();
        if (freeTrialInfo != null && freeTrialInfo.isComplete()) {
            return freeTrialInfo.getDaysRemaining();
        }
        return -1;
    }

    /**
     * Unlike getActiveDaysRemaining, a missing record gives 0 here, and an incomplete record is
     * still asked for its days.
     */
    public static int getCurrentDaysRemaining() {
        var freeTrialInfo = PreferenceStore.getFreeTrialInfo();
        if (freeTrialInfo != null) {
            return freeTrialInfo.getDaysRemaining();
        }
        return 0;
    }

    /**
     * True only when both dates are non-empty; it does not check whether the current time lies
     * between them.
     */
    public static boolean isActive() {
        var info = PreferenceStore.getFreeTrialInfo();
        return info != null && info.hasDates();
    }

    /**
     * All four checks must hold, so a remote disable flag ends a running trial even when the
     * stored dates still cover now.
     */
    public static boolean isTrialRunning() {
        var info = PreferenceStore.getFreeTrialInfo();
        return info != null
                && info.isComplete()
                && info.isActiveNow()
                && !FreeTrialInfo.isRemoteDisabled();
    }

    /**
     * Missing rules or flags count as not disabled.
     */
    public static boolean isRemoteDisabled() {
        var rules = RemoteConfigHelper.getFreeTrialRules();
        if (rules == null) {
            return false;
        }
        var flags = rules.getFlags();
        if (flags != null) {
            return flags.isRemoteDisabled();
        }
        return false;
    }

    /**
     * Unlike isRemoteDisabled, missing rules or flags default to false, so no trial starts until
     * rules have been synced.
     */
    public static boolean isStartAllowed() {
        var rules  = RemoteConfigHelper.getFreeTrialRules();
        if (rules == null) {
            VvmLog.warn("freeTrialRules has not been synced from Firestore so we can't determine if free trial should start.");
            return false;
        }
        var flags = rules.getFlags();
        if (flags != null) {
            return flags.isStartAllowed();
        }
        return false;
    }

    /**
     * Returns a new info with fresh dates, or null when the disabled flag is set, when no rule
     * matches, or when a rule throws; it does not store the result.
     */
    public static FreeTrialInfo shouldStartOnNewMessage() {
        var currentFreeTrialInfo = PreferenceStore.getFreeTrialInfo();
        var rules = RemoteConfigHelper.getFreeTrialRules();
        try {
            if (isRuleDisabled(rules)) {
                return null;
            }
            // The first-message rule and the periodic rule cannot both match, because one needs
            // empty dates and the other needs non-empty ones.
            var result = startOnFirstMessage(rules, currentFreeTrialInfo);
            if (result != null) {
                return result;
            }
            result = restartPeriodically(rules, currentFreeTrialInfo);
            if (result != null) {
                return result;
            }
            // The window rule ignores the stored info, so it can start a trial even while one is
            // already running.
            result = startInWindow(rules);
            if (result != null) {
                return result;
            }
        } catch (Exception e) {
            VvmLog.error("Exception in shouldNewMessageStartFreeTrial: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    private static FreeTrialInfo restartPeriodically(FreeTrialRules rules, FreeTrialInfo freeTrialInfo) {
        if (freeTrialInfo == null ||  rules == null) {
            return null;
        }
        // a previous trial with both dates stored is required
        if (!freeTrialInfo.isComplete()) {
            return null;
        }
        if (!freeTrialInfo.hasDates()) {
            return null;
        }
        try {
            RestartPeriodicRule rule = rules.getRestartPeriodic();
            if (rule != null) {
                // This is the number of days since the trial ended. If the trial ended ten days
                // ago, getDaysRemaining gives -10, so this value is 10 and a minimum of 7 matches.
                // While 3 days remain it is -3, which no minimum of 0 or more reaches.
                var daysSinceEndTrial = -freeTrialInfo.getDaysRemaining();
                if (rule.getMinDaysSinceLastTrial() <= daysSinceEndTrial) {
                    VvmLog.debug("Matched Free trial rule '%s'. %s:%d %s:%d",
                            "restart_freetrial_on_new_message_periodically",
                            "min_days_since_last_freetrial",
                            rule.getMinDaysSinceLastTrial(),
                            "duration_days",
                            rule.getDurationDays()
                    );
                    // Instant.toString writes ISO-8601 text that Instant.parse reads back, and the
                    // end is the start plus durationDays spans of 24 hours.
                    return new FreeTrialInfo(
                            Instant.now().toString(),
                            Instant.now().plus(rule.getDurationDays(), ChronoUnit.DAYS).toString()
                    );
                }
                VvmLog.debug("Free trial rule %s not found in remote config", "restart_freetrial_on_new_message_periodically");
            }
        } catch (Exception e) {
            VvmLog.error("Exception in checkStartFreeTrialOnFirstNewMessageRule: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    private static FreeTrialInfo startInWindow(FreeTrialRules rules) {
        if (rules == null) {
            return null;
        }
        try {
            StartWindowRule rule = rules.getStartWindow();
            if (rule != null) {
                // A missing or malformed start or end throws here; the exception is logged and the
                // method returns null.
                var startTime = Instant.parse(rule.getStart());
                var endTime = Instant.parse(rule.getEnd());
                var now = Instant.now();
                // Both ends are inclusive, so a message at exactly the window's start or end
                // instant matches.
                if (!now.isBefore(startTime) && !now.isAfter(endTime)) {
                    VvmLog.debug("Matched Free trial rule '%s'. %s:%s %s:%s %s:%d",
                            "start_freetrial_on_first_new_message",
                            "start_of_window", startTime,
                            "end_of_window", endTime,
                            "duration_days", rule.getDurationDays()
                    );
                    return new FreeTrialInfo(
                            Instant.now().toString(),
                            Instant.now().plus(rule.getDurationDays(), ChronoUnit.DAYS).toString()
                    );
                }
                VvmLog.debug("Free trial rule %s not found in remote config", "restart_freetrial_on_next_new_message_in_window");
            }
        } catch (DateTimeParseException e) {
            VvmLog.error("Exception in checkStartFreeTrialOnFirstNewMessageRule: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            VvmLog.error("Exception in checkStartFreeTrialOnFirstNewMessageRule: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    private static FreeTrialInfo startOnFirstMessage(FreeTrialRules rules, FreeTrialInfo freeTrialInfo) {
        if (freeTrialInfo == null || rules == null) {
            return null;
        }
        // Null dates make the stored info unusable, so no rule is applied; empty dates from
        // empty() pass this check.
        if (!freeTrialInfo.isComplete()) {
            return null;
        }
        // only applies when no previous trial dates are stored
        if (freeTrialInfo.hasDates()) {
            return null;
        }
        try {
            StartFirstMessageRule rule = rules.getStartFirstMessage();
            if (rule != null) {
                VvmLog.debug("Matched Free trial rule '%s' %s:%d",
                        "start_freetrial_on_first_new_message",
                        "duration_days", rule.getDurationDays()
                );
                return new FreeTrialInfo(
                        Instant.now().toString(),
                        Instant.now().plus(rule.getDurationDays(), ChronoUnit.DAYS).toString()
                );
            } else {
                VvmLog.debug("Free trial rule %s not found in remote config", "start_freetrial_on_first_new_message");
            }
        } catch (Exception e) {
            VvmLog.error("Exception in checkStartFreeTrialOnFirstNewMessageRule: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Missing rules or flags leave the rules enabled.
     */
    private static boolean isRuleDisabled(FreeTrialRules rules) {
        if (rules != null) {
            var flags = rules.getFlags();
            if (flags != null) {
                return flags.isDisabled();
            }
        }
        return false;
    }

    public FreeTrialInfo(String startTime, String endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Counts calendar days between today and the end date in the device's time zone, not 24-hour
     * spans: an end at 00:30 tomorrow gives 1, while one at 23:30 today gives 0. The result is
     * negative after the end, and 0 for an empty, null or unparsable end.
     */
    public int getDaysRemaining() {
        int result = 0;
        try {
            if (!TextUtils.isEmpty(endTime)) {
                // calendar days between today and the end date, also across year boundaries
                LocalDate endDay = Instant.parse(endTime).atZone(ZoneId.systemDefault()).toLocalDate();
                LocalDate currentDay = LocalDate.now();
                result = (int) ChronoUnit.DAYS.between(currentDay, endDay);
            }
        } catch (DateTimeParseException e) {
            VvmLog.error("Exception parsing '%s' %s", endTime, e.getMessage());
        }
        return result;
    }

    /**
     * Empty strings count as missing here, whereas isComplete only rejects null.
     */
    public boolean hasDates() {
        return !TextUtils.isEmpty(endTime) && !TextUtils.isEmpty(startTime);
    }

    public boolean isComplete() {
        return startTime != null && endTime != null;
    }

    /**
     * Both bounds are exclusive, unlike the inclusive window check in startInWindow; an unparsable
     * date gives false.
     */
    public boolean isActiveNow() {
        Instant now = Instant.now();
        try {
            return isComplete()
                    && !TextUtils.isEmpty(endTime)
                    && !TextUtils.isEmpty(startTime)
                    && now.isAfter(Instant.parse(startTime)) && now.isBefore(Instant.parse(endTime));
        } catch (DateTimeParseException e) {
            VvmLog.error("Error parsing FreeTrialInfo dates '%s' '%s' %s", startTime, endTime, e.getMessage());
            return false;
        }
    }

    /**
     * Uses the SerializedName keys, so the output can be read back with fromJson.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
