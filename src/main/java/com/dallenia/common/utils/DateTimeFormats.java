/*
 * Formats millisecond timestamps and durations as display strings using the default time zone and
 * locale. formatDateTime picks how much of the date to show by calling isToday and isSameYear,
 * then adds the clock time from formatTime. formatTime delegates to formatTimeOfDay, which builds
 * either a 12-hour or a 24-hour string. The duration formatters split a plain millisecond count
 * with integer division and remainder, without any Calendar.
 */
package com.dallenia.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeFormats {
    public static boolean enabled = false;
    public static int format = 1;
    public static String dateSeparator = "/";
    /**
     * Month lengths of a non-leap year, so February is 28.
     */
    static long[] daysPerMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    public static final String[] monthNames = { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

    /**
     * Pattern gives month-day-year, 24-hour time with milliseconds and the zone name.
     */
    public static String formatTimestamp(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS z").format(cal.getTime());
    }

    /**
     * Compares calendar year and day of year in the default time zone. A time from the same day of
     * a different year gives false because the years differ.
     */
    public static boolean isToday(long time) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR) && (now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR) == 0);
    }

    public static boolean isSameYear(long time) {
        Calendar that = Calendar.getInstance();
        that.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        return now.get(Calendar.YEAR) == that.get(Calendar.YEAR);
    }

    /**
     * Today gives only the time, for example "1:07 PM". An earlier day this year puts "MMM d" in
     * front, and any other year also adds the year.
     */
    public static String formatDateTime(long time, int dateOption, int dateFlags, int timeOption) {
        final boolean isToday = isToday(time);
        String todaysTime = formatTime(time, timeOption);

        if (isToday) {
            return todaysTime;
        } else if (isSameYear(time)) {
            String escapedDate = new SimpleDateFormat("MMM d").format(new Date(time));
            return escapedDate + " " + todaysTime;
        } else {
            String escapedDate = new SimpleDateFormat("MMM d y").format(new Date(time));
            return escapedDate + " " + todaysTime;
        }
    }

    /**
     * Example: 125000 ms is 125 s, which is 2 minutes and 5 seconds, giving "2:05". Minutes are
     * not capped at 60.
     */
    public static String formatMinutesSeconds(long miliseconds) {
        long timeSeconds = miliseconds / 1000;
        long remainderSeconds = timeSeconds % 60;
        long minutes = timeSeconds / 60;

        return String.format("%d:%02d", minutes, remainderSeconds);
    }

    /**
     * Example: 90061001 ms is 1 whole day with 3661001 ms left over, giving "1 days 1:1:1.001".
     * Hours, minutes and seconds are not zero-padded, and the day part is included even when it is
     * 0.
     */
    public static String formatDuration(long miliseconds) {
        String retval = "";
        // Despite its name, this holds the milliseconds remaining after whole days.
        long hour = miliseconds % 86400000;
        long dayInMilis = miliseconds / 86400000;

        retval += dayInMilis + " days ";

        retval += hour / 3600000 + ":";
        retval += hour % 3600000 / 60000 + ":";
        retval += hour % 60000 / 1000 + ".";
        retval += String.format("%03d", miliseconds % 1000);

        return retval.trim();
    }

    /**
     * Example: 65123 ms gives 65 s, which is 1 minute with 5 s left, and 123 ms, so the result is
     * "1:05.123".
     */
    public static String formatPreciseTime(long miliseconds) {
        long timeSeconds = miliseconds / 1000;
        long remainderSeconds = timeSeconds % 60;
        long minutes = timeSeconds / 60;

        long miliRemainder = miliseconds - timeSeconds * 1000;

        return String.format("%d:%02d.%03d", minutes, remainderSeconds, miliRemainder);
    }

    public static String formatTime(long time, int timeOpt) {
        return formatTimeOfDay(time, timeOpt, false, true);
    }

    /**
     * timeOpt 0 gives 12-hour time with AM/PM, 1 gives zero-padded 24-hour time, and any other
     * value gives an empty string.
     */
    public static String formatTimeOfDay(long time, int timeOpt, boolean onlyToUppercase, boolean addSpaceBeforeAmPm) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));

        /* Add 0 to display minutes between 0 and 10 */
        String timeM = (cal.get(Calendar.MINUTE) < 10 ? "0" : "") + cal.get(Calendar.MINUTE);
        String timeString;
        String timeAmPm = "" ;
        int hour;

        if (timeOpt == 0) {
            hour = cal.get(Calendar.HOUR);
            // Calendar.HOUR is 0 at both midnight and noon, so 0 is shown as 12, as in "12:30 AM".
            if (hour == 0) {
                hour = 12;
            }

            timeString = hour + ":" + timeM;
            timeAmPm = (cal.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");

            timeString = timeString + (addSpaceBeforeAmPm ? " " : "") + timeAmPm;
            if (onlyToUppercase) {
                return timeString.toUpperCase();
            }
            return timeString;

        }
        // Example: 9:05 gives "09:05", and 21:05 gives "21:05".
        if (timeOpt == 1) {
            // 24h mode
            hour = cal.get(Calendar.HOUR_OF_DAY);
            timeString = (hour < 10 ? "0" : "") + hour + ":" + timeM;
            return timeString;
        }

        return "";
    }
}
