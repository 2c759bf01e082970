package app.http;

import java.util.Calendar;
import java.util.Date;

/**
 * The Class CalendarDate.
 */
public class CalendarDate
{

	/** The days_in_month. */
	static long[] DAYS_IN_MONTH = {31,  /* Jan */
	28,  /* Feb */
	31,  /* Mar */
	30, /* Apr */
	31, /* may */
	30,  /* jun */
	31, /* jul */
	31, /* Aug */
	30,  /* sep */
	31, /* oct */
	30,  /* nov*/
	31  /* dec */
	}; 

	/**
	 * This is indexed by Calendar.MONTH, which is zero-based.
	 */
	public static final String[] MONTH_NAMES = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

	/** The SEPARATOR. */
	public static String SEPARATOR = " ";
	
	/** The use month names. */
	public static boolean useMonthNames = true;
	
	public static int dayOffset = 1;

	/** The year. */
	public long year;
	
	/** The day. */
	public long day;
	
	/** The hours. */
	public long hours;
	
	/** The minutes. */
	public long minutes;
	
	/** The millis. */
	public long millis;
	
	/** The seconds. */
	public long seconds;
	
	/** The month. */
	public long month;
	
	/** The weekday. */
	public long weekDay;     /* sunday = 0 */
	
	/** The yearday. */
	public long yearDay; /* 0 based */

	/**
	 * Instantiates a new calendar date.
	 *
	 * @param timeFromAbsEpoch the time from abs epoch
	 */
	public CalendarDate(long timeFromAbsEpoch)
	{
		// The argument is seconds, not milliseconds; the fallbacks below pass aMillis/1000.
		decompose(timeFromAbsEpoch);
	}

	public static String nextMonthDate(long aMillis)
	{
		Calendar lGregorianCalendar = Calendar.getInstance(); 
		Date lDate = new Date(aMillis);
		lGregorianCalendar.setTime(lDate);
		// Calendar.add keeps the day where it exists and otherwise clamps it to the last day of
		// the next month. The output puts the month first and uses the full year.
		lGregorianCalendar.add(Calendar.MONTH, 1);
		return formatDate(lGregorianCalendar.getTimeInMillis(),1,-1);
	}

	/**
	 * Days in year.
	 *
	 * @param year the year
	 * @return the long
	 */
	static long daysInYear(long year)
	{
		// Every year divisible by four counts as a leap year, with no century rule. year is an
		// offset that the fallbacks turn into a calendar year by adding 1900, and 1900 is
		// divisible by four, so testing the offset gives the same answer.
		if ((year & 3) != 0)
			return(365);
		return(366);
	}    

	/**
	 * Format date.
	 *
	 * @param aMillis the a millis
	 * @return the string
	 */
	
	public static String formatDateShort(long aMillis, int dateSeparator, int yearLengthOpt)
	{
		try
		{
			Calendar lGregorianCalendar = Calendar.getInstance(); 
			Date lDate = new Date(aMillis);
			lGregorianCalendar.setTime(lDate);
			int day = lGregorianCalendar.get(Calendar.DATE);
			int month = lGregorianCalendar.get(Calendar.MONTH) + 1;
			int year = lGregorianCalendar.get(Calendar.YEAR);
			String day_s, mth_s, yr_s;
			day_s = (day >= 10) ? "" + day : "0" + day; // append leading zero if needed to have 2 digits
			mth_s = (month >= 10) ? "" + month : "0" + month; // append leading zero if needed to have 2 digits
			yr_s = "" + year;

			// Option 0 keeps only the third and fourth digits of the year. A year that is not four
			// digits makes substring throw, which drops into the fallback.
			if(yearLengthOpt == 0)
			{
				System.out.println("year String is " + yr_s);
				yr_s = yr_s.substring(2, 4);
			}

			// This argument picks the field order, not the separator, which is always "/". Any
			// value beyond 2 gives month and day only.
			if(dateSeparator == 0)
				return (day_s + "/" + mth_s + "/" + yr_s);
			else if(dateSeparator == 1)
				return (mth_s + "/" + day_s + "/" + yr_s);
			else if(dateSeparator == 2)
				return (yr_s + "/" + mth_s + "/" + day_s);
			else // if(dateSeparator == 3)
				return (mth_s + "/" + day_s );
		}
		catch(Exception e)
		{
			// The fallback ignores the format options and the time zone: decompose works in UTC,
			// and the result is always month/day/full year.
			CalendarDate cd = new CalendarDate(aMillis/1000);
			return ((cd.month + 1) + "/" + (cd.day) + "/" + (cd.year+ 1900));
		}
	}

	public static String formatDateWithSeparator(long aMillis, int dateSeparator, int yearLengthOpt, boolean getmthnames, String sep)
	{
		try
		{
			Calendar lGregorianCalendar = Calendar.getInstance(); 
			Date lDate = new Date(aMillis);
			lGregorianCalendar.setTime(lDate);
			int day = lGregorianCalendar.get(Calendar.DATE);
			int month = lGregorianCalendar.get(Calendar.MONTH);
			int year = lGregorianCalendar.get(Calendar.YEAR);

			String mth_s, yr_s;
			mth_s = "" + (month + 1);
			yr_s = "" + year;
			if(getmthnames)
			{
				mth_s = MONTH_NAMES[month]; // use short names of the months
			}

			if(yearLengthOpt == 0)
			{
				System.out.println("year String is " + yr_s);
				yr_s = yr_s.substring(2, 4);
			}

			if(dateSeparator == 0)
				return (day + sep + mth_s + sep + yr_s);
			else if(dateSeparator == 1)
				return (mth_s + sep + day + sep + yr_s);
			else if(dateSeparator == 2)
				return (yr_s + sep + mth_s + sep + day);
			else // if(dateSeparator == 3)
				return (mth_s + sep + day);
		}
		catch(Exception e)
		{
			CalendarDate cd = new CalendarDate(aMillis/1000);
			// With a null sep the fallback uses "/".
			return sep == null ? ((cd.month + 1) + "/" + (cd.day) + "/" + (cd.year+ 1900)): ((cd.month + 1) + sep + (cd.day) + sep + (cd.year+ 1900));
		}
	}
	public static String formatDate(long aMillis, int dateSeparator, int yearLengthOpt)
	{
		try
		{
			Calendar lGregorianCalendar = Calendar.getInstance(); 
			Date lDate = new Date(aMillis);
			lGregorianCalendar.setTime(lDate);
			int day = lGregorianCalendar.get(Calendar.DATE);
			int month = lGregorianCalendar.get(Calendar.MONTH);
			int year = lGregorianCalendar.get(Calendar.YEAR);

			String mth_s, yr_s;
			mth_s = "" + (month + 1);
			yr_s = "" + year;
			// SEPARATOR and useMonthNames are static, so changing either one affects every caller.
			if(useMonthNames)
			{
				mth_s = MONTH_NAMES[month]; // use short names of the months
			}

			if(yearLengthOpt == 0)
			{
				System.out.println("year String is " + yr_s);
				yr_s = yr_s.substring(2, 4);
			}

			// Order 1 gives month, day, then ", " before the year.
			if(dateSeparator == 0)
				return (day + SEPARATOR + mth_s + SEPARATOR + yr_s);
			else if(dateSeparator == 1)
				return (mth_s + SEPARATOR + day + ", " + yr_s);
			else if(dateSeparator == 2)
				return (yr_s + SEPARATOR + mth_s + SEPARATOR + day);
			else // if(dateSeparator == 3)
				return (mth_s + SEPARATOR + day);
		}
		catch(Exception e)
		{
			CalendarDate cd = new CalendarDate(aMillis/1000);
			return ((cd.month + 1) + "/" + (cd.day) + "/" + (cd.year+ 1900));
		}
	}

	/**
	 * Format duration.
	 *
	 * @param aMillis the a millis
	 * @return the string
	 */
	public static String formatDuration(long aMillis)
	{
		// Minutes are not folded into hours: 125000 ms gives "2:05", and one hour gives "60:00".
		return String.format("%d:%02d", (aMillis/1000)/60, ((aMillis/1000) % 60));
	}

	/**
	 * Format time.
	 *
	 * @param aMillis the a millis
	 * @param timeFormat the time format
	 * @return the string
	 */
	public static String formatTime(long aMillis, int timeFormat)
	{
		return formatTimeFull(aMillis, timeFormat, false, true);
	}
	
	public static String formatTimeFull(long aMillis, int timeFormat, boolean upperCaseAmPm, boolean space)
	{
		Calendar lGregorianCalendar = Calendar.getInstance(); 
		Date lDate = new Date(aMillis);
		lGregorianCalendar.setTime(lDate);
		int hoursInt = lGregorianCalendar.get(Calendar.HOUR);
		int minutesInt = lGregorianCalendar.get(Calendar.MINUTE);
		String minutesStr = minutesInt < 10 ? "0"+lGregorianCalendar.get(Calendar.MINUTE) : "" + lGregorianCalendar.get(Calendar.MINUTE);

		if(timeFormat == 0)          // 12 hour format
		{
			if(hoursInt == 0)
				hoursInt = 12;   // wrap hour around 0 and 12 to be between 1-12
			// Hours are zero-padded, giving e.g. "09:05 AM". A timeFormat other than 0 or 1
			// returns an empty string.
			String hours_s= hoursInt < 10 ? "0"+ hoursInt : ""+hoursInt ;

			String s = hours_s+ ":" + minutesStr + (space ? " ":"");        
			int amPm = lGregorianCalendar.get(Calendar.AM_PM);
			if(amPm == 0)
				s+= "AM";
			else 
				s+= "PM";
			if(upperCaseAmPm)
				s = s.toUpperCase();
			return s;
		}
		else if (timeFormat == 1)  // 24 hour format
		{
			String hours_s= lGregorianCalendar.get(Calendar.HOUR_OF_DAY) < 10 ? "0"+ lGregorianCalendar.get(Calendar.HOUR_OF_DAY) : ""+ lGregorianCalendar.get(Calendar.HOUR_OF_DAY) ;
			return hours_s+":"+minutesStr;
		}    
		else
			return "";
	}

	/**
	 * Decompose.
	 *
	 * @param aMillis the a millis
	 */
	void decompose(long aMillis)
	{
		long timeFromAbsEpoch = aMillis;
		long dayst = 0;

		/* First seconds, minutes and hours */
		dayst = timeFromAbsEpoch / 86400; // 86400 i.e seconds in day
		// Example: 90061 s gives one whole day with 3661 s left over, which is 1 h, 1 min, 1 s.
		timeFromAbsEpoch %= 86400;

		seconds = (timeFromAbsEpoch % 60);
		timeFromAbsEpoch /= 60;
		minutes = (timeFromAbsEpoch % 60);
		hours = (timeFromAbsEpoch / 60);

		weekDay = (WEEKDAY_ADD + dayst) % 7;

		// year is an offset, and the fallbacks add 1900 to it for display.
		year = EPOCH_YEAR;
		for(;;)
		{
			long days = daysInYear(year);
			if (dayst < days)
				break;
			year++;
			dayst -= days;
		}

		yearDay = (long)dayst;

		/* Month assignment */

		long[] daysInMonth = DAYS_IN_MONTH.clone();
		if(daysInYear(year) == 366)
		{
			// A private copy of the table is patched for leap years, so the shared array always
			// reads 28 for February.
			daysInMonth[FEBRUARY_INDEX] = 29;
		}

		for(month = 0; dayst >= daysInMonth[(int) month]; month++)
		{
			dayst -= daysInMonth[(int) month];
		}

		// day is 1-based while month and yearDay are 0-based: 86400 s gives month 0, day 2,
		// yearDay 1.
		day = dayst+ 1;

		// Only whole seconds are kept, so millis is always 0.
		millis = 0;
	}

	/** The Constant FEBRUARY_INDEX. */
	static final int     FEBRUARY_INDEX     = 1;

	/** The Constant WEEKDAY_ADD. */
	static final long    WEEKDAY_ADD        = 7340036;

	/** The Constant EPOCH_YEAR. */
	static final long    EPOCH_YEAR         = 70;
}
