/*
 * Converts between Date, Calendar and text in fixed patterns, does calendar arithmetic in the
 * device's default time zone, and answers day-level questions such as same day, today or
 * yesterday. Most parsing and formatting goes through two lazily built shared SimpleDateFormat
 * instances, one in the default zone and one pinned to UTC. Each use reapplies its pattern inside
 * a block synchronized on that instance, because the formatters keep whichever pattern was applied
 * last. Parse failures are logged rather than thrown, and each method documents what it returns
 * instead.
 */
package com.elvalio.kit.util;

import android.text.format.DateUtils;

import com.elvalio.app.R;
import com.elvalio.kit.development.DebugLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil
{
    private static final String TAG = "DateUtil";
    public static final long SECONDS_PER_DAY = 86400L;


	public static final String DAY_FORMAT = "yyyy-MM-dd";
	/**
	 * The epoch start written in DATE_TIME_FORMAT, so it can be parsed back with
	 * dateFromDateTimeString.
	 */
	public static final String DISTANT_PAST = "1970-01-01T00:00:00";

	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String DATE_TIME_FORMAT_SSSZ = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	public static final String DATE_TIME_FORMAT_COMMNENTS = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_TIME_FORMAT_GMT = "EEE MMM dd HH:mm:ss zzz yyyy";

	public static final String DATE_MM_dd = "MM/dd"; //eg. 01/19
	public static final String DATE_EEEE_dd_yyyy = "EEEE,dd yyyy"; //eg. Friday,06 2015
	public static final String DATE_EEEE = "EEEE"; //eg. Friday
	public static final String DATE_MMMM_dd = "MMMM dd"; //eg. November 06
	public static final String DATE_MM_dd_yyyy = "MM/dd/yyyy"; //eg.01/19/2016
	public static final String DATE_hh_mm_ss = "hh:mm:ss";
	public static final String DATE_EEEE_h_mm_a = "EEEE, h:mma";
    public static final String DATE_MMM_d_yyyy_HH_mm_ss = "MMM d yyyy HH:mm:ss";

	/**
	 * Shared default-zone formatter created on first use by getStandardDateFormatter; its pattern
	 * changes with every call that uses it.
	 */
	public static SimpleDateFormat dateUtilityDF;
	public static SimpleDateFormat dateUtilityUTCDF;

	/**
	 * Synchronized so that two threads racing on first use cannot each create and keep a separate
	 * instance.
	 */
	private static synchronized SimpleDateFormat getStandardDateFormatter() {
		if (dateUtilityDF==null)
			dateUtilityDF = new SimpleDateFormat();
		return dateUtilityDF;
	}

	private static synchronized SimpleDateFormat getUTCDateFormatter() {
		if (dateUtilityUTCDF==null) {
			// This pattern is only the initial one; every caller reapplies its own pattern before
			// parsing or formatting.
			dateUtilityUTCDF = new SimpleDateFormat(DATE_TIME_FORMAT);
			dateUtilityUTCDF.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return dateUtilityUTCDF;
	}

	public static Date dateFromUTCDateTimeString(String dts) {
		return dateFromUTCString(dts, DATE_TIME_FORMAT);
	}

	/**
	 * Parses dts as UTC with the given pattern; on a ParseException it logs and returns the
	 * current time, not null, unlike dateFromString.
	 */
	public static Date dateFromUTCString(String dts, String pattern) {
		SimpleDateFormat df = getUTCDateFormatter();
		Date d = new Date();
		try {
			// The lock keeps applyPattern and parse together, since another thread could otherwise
			// swap the pattern between the two calls.
			synchronized (df) {
				df.applyPattern(pattern);
				d = df.parse(dts);
			}
		} catch (ParseException e) {
            DebugLog.e(TAG, "ParseException: "+e);
        }
		return d;
	}

	public static Date dateFromDateTimeString(String dts) {
		return dateFromString(dts, DATE_TIME_FORMAT);
	}

	/**
	 * Parses in the default time zone; returns null both for a null dts and for text that does not
	 * match the pattern.
	 */
	public static Date dateFromString(String dts, String pattern) {
        if (dts == null) {
            DebugLog.e(TAG,"Date time string is null!!");
            return null;
        }
		SimpleDateFormat df = getStandardDateFormatter();
		Date d = null;
		try {
			synchronized (df) {
				df.applyPattern(pattern);
				d = df.parse(dts);
			}
		} catch (ParseException e) {
            DebugLog.e(TAG, "ParseException: "+e);
        }
		return d;
	}

	public static String formatDate(Date date) {
		return formatDate(date, DATE_TIME_FORMAT);
	}

	/**
	 * A null date is replaced by the current time, so this never returns null for a null argument.
	 */
	public static String formatDate(Date date, String format) {
		if(date == null)
		{
			DebugLog.e(TAG,"*******  DATE SENT IN IS NULL. REPLACING WITH CURRENT DATE  ********");
			date = new Date();
		}
		SimpleDateFormat formatter = getStandardDateFormatter();
		synchronized (formatter) {
			formatter.applyPattern(format);
			return formatter.format(date);
		}
	}

	public static String formatDateUTC(Date date) {
		return formatDateUTC(date, DATE_TIME_FORMAT);
	}

	/**
	 * Same as formatDate but renders the instant in UTC, e.g. midnight UTC prints as 00:00:00
	 * whatever the device zone.
	 */
	public static String formatDateUTC(Date date, String format) {
		if (date == null)
		{
			DebugLog.e(TAG,"*******  DATE SENT IN IS NULL. REPLACING WITH CURRENT DATE  ********");
			date = new Date();
		}
		SimpleDateFormat formatter = getUTCDateFormatter();
		synchronized (formatter) {
			formatter.applyPattern(format);
			return formatter.format(date);
		}
	}

	/**
	 * Round-trips now through the UTC formatter, whose pattern has no milliseconds, so
	 * 12:00:00.750 comes back as 12:00:00.000.
	 */
	public static Date dateUTC() {
		return dateFromUTCDateTimeString(formatDateUTC(new Date()));
	}

	public static Date addTimeInterval(Date date, long seconds) {
		date = new Date(date.getTime() + seconds);
		return date;
	}

    /**
     * Calendar.add carries overflow into larger fields in the default zone: Jan 31 plus 1 day
     * gives Feb 1.
     */
    public static Date dateByAddingDaysToDate(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        date = cal.getTime();
        return date;
    }

    public static Date dateByAddingWeeksToDate(Date date, int weeks) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.WEEK_OF_YEAR, weeks);
        date = cal.getTime();
        return date;
    }

    /**
     * Calendar.add clamps to the last valid day, so Jan 31 plus 1 month gives the end of February.
     */
    public static Date dateByAddingMonthsToDate(Date date, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, months);
        date = cal.getTime();
        return date;
    }

    public static Date dateByAddingYearsToDate(Date date, int years) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.YEAR, years);
        date = cal.getTime();
        return date;
    }

	// distance in seconds = to - from
	public static int timeIntervalSinceDate(Date to, Date from) {
        if (to == null || from == null)
            return 0;
		return (int) ((to.getTime() - from.getTime())/1000);
	}

	public static int timeIntervalSinceDate(Calendar to, Calendar from) {
        if (to == null || from == null)
            return 0;
		return (int) ((to.getTimeInMillis() - from.getTimeInMillis())/1000);
	}


	/**
	 * Counted from the current time, so each call returns a later instant rather than one fixed
	 * date.
	 */
	public static Date distantFuture() {
		Date date = dateByAddingDaysToDate(new Date(), 36500); // ~100 years
		return date;
	}

	/**
	 * Compares yyyyMMdd strings in the default zone; a fresh formatter per call avoids the shared
	 * lock.
	 */
	public static boolean isSameDay(Date date0, Date date1) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(date0).equals(sdf.format(date1));
	}

    /**
     * True only when date0 falls on a strictly later calendar day; it checks year, then month,
     * then day, so the same day returns false.
     */
    public static boolean isDayAfterOtherDay(Date date0, Date date1) {
        Calendar c0 = Calendar.getInstance();
        c0.setTime(date0);
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        if (c0.get(Calendar.YEAR)>c1.get(Calendar.YEAR)) {
            return true;
        }
        else if (c0.get(Calendar.YEAR)==c1.get(Calendar.YEAR)) {
            if (c0.get(Calendar.MONTH)>c1.get(Calendar.MONTH))
                return true;
            else if (c0.get(Calendar.MONTH) == c1.get(Calendar.MONTH) && c0.get(Calendar.DAY_OF_MONTH)>c1.get(Calendar.DAY_OF_MONTH))
                return true;
        }
        return false;
    }

	/**
	 * Returns 0 for null, otherwise 1 to 31 in the default zone.
	 */
	public static int getDayOfMonth(Date date) {
		if (date == null)
			return 0;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.DAY_OF_MONTH);
	}

    public static String getDayOfMonthAsString(Date date) {
        if (date == null){
            DebugLog.e(TAG,"getDayAsStringFromDate(): date is null");
            return "";
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.DAY_OF_MONTH)+"";
    }

	/**
	 * Uses Calendar constants, Sunday as 1 through Saturday as 7, so the 0 returned for null
	 * cannot clash with a real day.
	 */
	public static int getDayOfWeek(Date date) {
		if (date == null)
			return 0;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.DAY_OF_WEEK);
	}

    /**
     * Returns a string resource ID, not text; -1 means a null date. Calendar.MONTH is zero-based,
     * so case 0 is January.
     */
    public static int getMonthAsStringFromDate(Date date) {
        int resourceId = -1;
        if (date == null){
            DebugLog.e(TAG,"getMonthAsStringFromDate(): date is null");
            return resourceId;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        switch (cal.get(Calendar.MONTH)){
            case 0:
                resourceId = R.string.january;
                break;
            case 1:
                resourceId = R.string.february;
                break;
            case 2:
                resourceId = R.string.march;
                break;
            case 3:
                resourceId = R.string.april;
                break;
            case 4:
                resourceId = R.string.may;
                break;
            case 5:
                resourceId = R.string.june;
                break;
            case 6:
                resourceId = R.string.july;
                break;
            case 7:
                resourceId = R.string.august;
                break;
            case 8:
                resourceId = R.string.september;
                break;
            case 9:
                resourceId = R.string.october;
                break;
            case 10:
                resourceId = R.string.november;
                break;
            case 11:
                resourceId = R.string.december;
                break;
        }
        return resourceId;
    }

    public static String getYearAsStringFromDate(Date date) {
        if (date == null){
            DebugLog.e(TAG,"getYearAsStringFromDate(): date is null");
            return "";
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return cal.get(Calendar.YEAR)+"";
    }

	/**
	 * Clears the time fields in the default zone; paired with endOfDayForDate it gives an
	 * inclusive day range.
	 */
	public static Date startOfDayForDate(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

    /**
     * Sets 23:59:59.999 so that the range still includes the last millisecond of the day.
     */
    public static Date endOfDayForDate(Date d) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

	public static boolean isToday(Date date) {
		return DateUtils.isToday(date.getTime());
	}

    public static boolean isYesterday(Date date){
        // If date plus 24 hours lands today, the date was yesterday: yesterday 15:00 plus a day is
        // today 15:00.
        return DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS);
    }

    public static boolean isTomorrow(Date date){
        // Mirrors isYesterday by moving the date back a day before checking.
        return DateUtils.isToday(date.getTime() - DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Parses DATE_TIME_FORMAT in the default zone; on failure the calendar keeps its initial
     * value, the current time.
     */
    public static Calendar stringToCalendar(String dateTime) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DateUtil.DATE_TIME_FORMAT, Locale.getDefault());
        try {
            cal.setTime(sdf.parse(dateTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return cal;
    }

	public static Calendar dateToCalendar(Date date) {
        // A null date yields the current time rather than null.
        if (date == null) {
            return Calendar.getInstance();
        }
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

    /**
     * Whole days from date1 to date2, truncated, using a fixed 86,400,000 ms per day: 36 hours
     * gives 1, and -36 hours gives -1.
     */
    public static int getDaysDifference(Date date1,Date date2){
        if (date1 == null || date2 == null) {
            return 0;
        }

        return (int) ((date2.getTime() - date1.getTime()) / (1000 * 60 * 60 * 24));
    }

    /**
     * Reparses inputDate with inputFormat and prints it with outputFormat: "2016-01-19" from
     * yyyy-MM-dd to MM/dd gives "01/19"; it returns "" when parsing fails.
     */
    public static String formateDateFromstring(String inputFormat, String outputFormat, String inputDate){

        Date inputParsed;
        SimpleDateFormat inputParser = new SimpleDateFormat(inputFormat, Locale.getDefault());
        SimpleDateFormat formatter = new SimpleDateFormat(outputFormat, Locale.getDefault());

        String outputDate = "";
        try {
            inputParsed  = inputParser.parse(inputDate);
            outputDate = formatter.format(inputParsed);
        } catch (ParseException e) {
            DebugLog.e(TAG, "ParseException - dateFormat");
        }

        return outputDate;
    }




}
