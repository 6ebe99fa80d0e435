/*
 * Static date helpers working in the default time zone or in GMT, with no shared state: each call
 * builds its own Calendar. They parse ddMMyyyy strings and compact yyyyMMdd[Thhmmss[Z]] strings,
 * measure gaps in seconds, minutes, hours, days and years, and find the next 19:00 deadline for
 * the day, week or month. getRelativeTime measures minutes first and falls back to
 * getRelativeTimeByDay, whose bucket codes getRelativeTimeByDayRessource decodes using the shared
 * DAY/WEEK/MONTH/YEAR offsets. Day counts go through the private getRelativeDays(Calendar,
 * Calendar), which moves both calendars it is given to noon.
 */
package com.obbetia.tools;

import android.content.Context;

import com.obbetia.appkik.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateTools
{
	private static final String					TAG = "DateTools - ";
	
	/*************************************************
	 * Returns time in ms of a date in ddMMyyyy format, 0 if invalid
	 *************************************************/
	public static long toTimeInMillis(String a_Date)
	{
		long lResult = 0;
		
		if (a_Date != null)
		{
	
			if (a_Date.length() == 8)
			{
				// 11082012
				Calendar cal = Calendar.getInstance();
				
				
				String temp;
				int day;
				int month;
				int year;
				
				temp = a_Date.substring(0, 2);
				if (temp != null && temp.length() > 0)
				{
					day = Integer.parseInt(temp);
					temp = a_Date.substring(2, 4);
					if (temp != null && temp.length() > 0)
					{
						month = Integer.parseInt(temp) - 1;
						temp = a_Date.substring(4);
						if (temp != null && temp.length() > 0)
						{
							year = Integer.parseInt(temp);
							
							// Calendar.getInstance keeps the current time of day, so "11082012"
							// gives 11 Aug 2012 at the present clock time, not midnight. Calendar
							// is lenient by default, so day 32 rolls into the next month.
							// Non-digit input makes parseInt throw instead of returning 0.
							cal.set(year, month, day);
							lResult = cal.getTimeInMillis();
						}
					}
				}
				
			}
		}
		
		return lResult;
	}
	
	
	
	/*************************************************
	 * 	Returns a Calendar of a date in ddMMyyyy format, null if invalid
	 *************************************************/
	
	public static Calendar toCalendar(String a_Date)
	{
		Calendar cal = null;
		
		if (a_Date != null && a_Date.length() == 8)
		{
			// 11082012
			cal = Calendar.getInstance();
			
			
			String temp;
			int day;
			int month;
			int year;
			
			temp = a_Date.substring(0, 2);
			if (temp != null && temp.length() > 0)
			{
				day = Integer.parseInt(temp);
				temp = a_Date.substring(2, 4);
				if (temp != null && temp.length() > 0)
				{
					month = Integer.parseInt(temp)-1;
					temp = a_Date.substring(4);
					if (temp != null && temp.length() > 0)
					{
						year = Integer.parseInt(temp);
						
						cal.set(year, month, day);
						return cal;
					}
				}
			}
			
			
		}
		
		return cal;
	}
	
	
	/*************************************************
	 * Returns diff in days between a_Date (time in ms) and a_Birthday (ddMMyyyy) moved to the year of a_Date
	 *************************************************/
	
	public static int getDiffDaysWith(long a_Date, String a_Birthday)
	{
		Calendar lCalendarNow = new GregorianCalendar();
		Calendar lCalendarEnt = new GregorianCalendar();
				
		lCalendarEnt.setTimeInMillis(a_Date);	
		
		Calendar lCalendarEntSec = toCalendar(a_Birthday);
		
		// A birthday string that is null or not 8 characters yields 500 instead of a day count.
		if (lCalendarEntSec == null)
			return 500;
				
		// Moves the birthday into the year of a_Date. Example: a_Date on 1 March and birthday 10
		// March gives 9; birthday 20 February gives -9 in a non-leap year.
		lCalendarEntSec.set(Calendar.YEAR, lCalendarEnt.get(Calendar.YEAR));
		
		return getRelativeDays(lCalendarEnt, lCalendarEntSec);
	}

	/************************************************
	 * UTC format
	 ************************************************/
	public static String dateToUTC(Date a_Date)
	{
		return dateToUTC(a_Date, true);
	}
	public static String dateToUTC(Date a_Date, boolean a_GmtTimezone)
	{
		Calendar cal = Calendar.getInstance();
		StringBuffer result = new StringBuffer(17);
		// The order matters: index 0 is the month, which gets +1, and index 1 is the day, after
		// which 'T' is inserted. Example: 14 Aug 2007 13:30:00 GMT gives "20070814T133000Z".
		int[] fields = { Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };
		if (a_GmtTimezone)
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		cal.setTime(a_Date);
		result.append(Integer.toString(cal.get(Calendar.YEAR)));
		for (int i = 0; i < fields.length; ++i)
		{
			int number = cal.get(fields[i]);
			if (i == 0)
				number++; // For months, java use 0-11
			String strNumber = Integer.toString(number);
			if (strNumber.length() == 1)
				result.append("0");
			result.append(strNumber);
			if (i == 1)
				result.append("T");
		}
		result.append("Z");
		return result.toString();
	}
	
	public static Date UTCToDate(String a_sDate)
	{
		return UTCToDate(a_sDate, false, false);
	}
	
	public static Date UTCToDate(String a_sDate, boolean a_ForceGmtTime, boolean a_ForceLocalTime)
	{
		Calendar lCalendar = null;
		
		if (a_sDate != null)
		{
			// A 16-character string ending in Z is read as GMT unless local time is forced.
			// Forcing GMT wins over forcing local time.
			if (a_ForceGmtTime || (!a_ForceLocalTime && a_sDate.length() == 16)) // 16 end with Z
				lCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			else
				lCalendar = Calendar.getInstance();
			
			
			// The 'T' at index 8 and the trailing Z are skipped, not checked. Length 8 leaves the
			// hours, minutes and seconds at the moment of the call.
			switch (a_sDate.length())
			{
				// 20070814: date only
				case 8:
					break;
					
				// 20070814T133000: not UTC, local time
				case 15:
				// 20070814T133000Z: UTC
				case 16:
					lCalendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(a_sDate.substring(9, 11)).intValue());
					lCalendar.set(Calendar.MINUTE, Integer.valueOf(a_sDate.substring(11, 13)).intValue());
					lCalendar.set(Calendar.SECOND, Integer.valueOf(a_sDate.substring(13, 15)).intValue());
					break;
				// Any other length returns the current time unchanged, as does a null string.
				default:
					return lCalendar.getTime();
			}
			lCalendar.set(Calendar.YEAR, Integer.valueOf(a_sDate.substring(0, 4)).intValue());
			lCalendar.set(Calendar.MONTH, Integer.valueOf(a_sDate.substring(4, 6)).intValue() - 1);
			lCalendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(a_sDate.substring(6, 8)).intValue());
			lCalendar.set(Calendar.MILLISECOND, 0);
		}
		else
			lCalendar = Calendar.getInstance();
		
		return lCalendar.getTime();
	}
	
	// Delta in seconds between today and a_Date (ddMM...) put in this year, in GMT
	public static long getRelativeSeconds(String a_Date)
	{
		Calendar lGregorianCalendarNow = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		Calendar lGregorianCalendarStartTime = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		String lsDate = a_Date;
		long ldiff = 0;
		int day;
		int month;
				
		// today
		lGregorianCalendarNow.setTimeInMillis(onlyDay(System.currentTimeMillis()));

		// birthday
		if (lsDate != null && lsDate.length() == 8)
		{
			// The year digits are ignored. A wrong length throws IllegalArgumentException and
			// non-digits throw NumberFormatException.
			day = Integer.parseInt(lsDate.substring(0, 2));
			month = Integer.parseInt(lsDate.substring(2, 4));
			
		}
		else
			throw new IllegalArgumentException();

		// Put birthday to this year
		lGregorianCalendarStartTime.set(lGregorianCalendarNow.get(Calendar.YEAR), month - 1, day, 12, 0, 0);
		
		ldiff = lGregorianCalendarStartTime.getTimeInMillis() - lGregorianCalendarNow.getTimeInMillis();
		
		// Pads by one second away from zero before the division truncates. The same day gives 1
		// and three days ahead gives 259201, which getRelativeDays turns into 3.
		if (ldiff >= 0)
			ldiff += 1000;
		else
			ldiff -= 1000;
		
		return ldiff/1000;
	}

	// Delta in days between today and a_Date (ddMM...) put in this year
	public static long getRelativeDays(String a_Date)
	{
		// Truncating division drops the one-second pad: 259201/86400 = 3 and -172801/86400 = -2.
		return getRelativeSeconds(a_Date)/(60*60*24);
	}

	// Return the same date, but with [hours:minutes:seconds] = [12:00:00]
	
	private static long onlyDay(long  a_Date)
	{
		String sTemp;
		sTemp = dateToUTC(new Date(a_Date));
		return UTCToDate(sTemp.substring(0, 9)+"120000Z").getTime();
	}
	
	public static long removeHHMMSS(long a_Date)
	{
		Calendar lBeginOfDay = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		Calendar lGregorianCalendarDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
				
		lGregorianCalendarDate.setTimeInMillis(a_Date);
		lBeginOfDay.set(lGregorianCalendarDate.get(Calendar.YEAR), lGregorianCalendarDate.get(Calendar.MONTH), lGregorianCalendarDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		// The six-field set leaves the milliseconds from construction, so they are set explicitly.
		// The result is 00:00:00.001 GMT, not midnight exactly.
		lBeginOfDay.set(Calendar.MILLISECOND,  1);
		
		return lBeginOfDay.getTimeInMillis();
	}
	
	// Return the same date, but with [hours:minutes:seconds.ms] = [23:59:59.999]
	public static long to23_59_59_999(long a_Date)
	{
		Calendar lEndOfDay = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		Calendar lGregorianCalendarDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
				
		lGregorianCalendarDate.setTimeInMillis(a_Date);
		lEndOfDay.set(lGregorianCalendarDate.get(Calendar.YEAR), lGregorianCalendarDate.get(Calendar.MONTH), lGregorianCalendarDate.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
		// Set explicitly because the six-field set keeps the construction-time milliseconds.
		lEndOfDay.set(Calendar.MILLISECOND,  999);
		
		return lEndOfDay.getTimeInMillis();
	}

	public static long getRelativeSeconds(long a_Now, long a_StartTime)
	{		
		final long MILLISECONDE = 1000;
		long ldiff;
		
		ldiff = (a_Now -a_StartTime);
		
		// Pads by one second before truncating: 2500 ms gives 3 s, 0 gives 1 s and -2500 gives -1
		// s.
		ldiff += MILLISECONDE;

		return ldiff/MILLISECONDE;
	}

	public static long getRelativeMinutes(long a_Now, long a_Date)
	{
		final long SECONDE_PER_MINUTES = 60;

		// Each unit truncates the one below it: 119 minutes gives 1 hour.
		return getRelativeSeconds(a_Now, a_Date)/SECONDE_PER_MINUTES;
	}

	public static long getRelativeHours(long a_Now, long a_Date)
	{
		final long MINUTES_PER_HOURS = 60;

		return getRelativeMinutes(a_Now, a_Date)/MINUTES_PER_HOURS;
	}

	public static String getRelativeTime(Context a_Context, long a_StartTime, long a_Now)
	{
		String lsReturn = "";
		long lTimeDiff =0;

		// A positive result means a_StartTime is in the past.
		lTimeDiff = getRelativeMinutes(a_Now, a_StartTime);

		// Up to 59 minutes, including 0 and 1, uses the same prefix + minutes + ago form. 60 to
		// 119 minutes gives the one-hour string, and up to 1439 minutes gives whole hours (150
		// gives 2).
		if (lTimeDiff <= 1)
		{
			lsReturn =  a_Context.getResources().getString(R.string.dateutils_datetime_prefix) + lTimeDiff + a_Context.getResources().getString(R.string.time_minutes_ago);
		}
		else if (lTimeDiff <= 59)
		{
			lsReturn =  a_Context.getResources().getString(R.string.dateutils_datetime_prefix) + lTimeDiff + a_Context.getResources().getString(R.string.time_minutes_ago);
		}
		else if (lTimeDiff <= (60+59))
		{
			lsReturn =  a_Context.getResources().getString(R.string.time_one_hour_ago);
		}
		else if (lTimeDiff <= (24*60-1))
		{
	        lTimeDiff = lTimeDiff/60;
	        lsReturn =  a_Context.getResources().getString(R.string.dateutils_datetime_prefix) + lTimeDiff + a_Context.getResources().getString(R.string.time_hours_ago);
		}
		else
		{
			// A gap of one day or more switches to calendar-day buckets; note the argument order
			// (a_Now, a_StartTime).
			lsReturn = getRelativeTimeByDayRessource(a_Context, getRelativeTimeByDay(a_Now, a_StartTime));
		}
		
		return lsReturn;
	}

	
	/**
	 * Returns whole days from a_Now to a_Date, positive when a_Date is later. Both arguments are
	 * changed in place to noon with zero milliseconds, and rounding absorbs 23- or 25-hour days.
	 */
	private static int getRelativeDays(java.util.Calendar a_Now, java.util.Calendar a_Date)
	{
		
		
		int ldiff = 0;
		
		if (a_Date.get(Calendar.YEAR) ==  a_Now.get(Calendar.YEAR) && a_Date.get(Calendar.MONTH) ==  a_Now.get(Calendar.MONTH) && a_Date.get(Calendar.DAY_OF_MONTH) ==  a_Now.get(Calendar.DAY_OF_MONTH))
		{
			ldiff = 0;
		}
		else
		{
			// Avec les DayLight savings les heurs peuvent etre differentes.
			// On met 12h00 pour etre garanti d'avoir une diff en jours exacte.
			a_Now.set(a_Now.get(Calendar.YEAR), a_Now.get(Calendar.MONTH),a_Now.get(Calendar.DATE),12,0,0);
			a_Date.set(a_Date.get(Calendar.YEAR), a_Date.get(Calendar.MONTH),a_Date.get(Calendar.DATE),12,0,0);
			
			a_Now.set(Calendar.MILLISECOND,  0);
			a_Date.set(Calendar.MILLISECOND,  0);
			
			ldiff = (int)Math.round((a_Date.getTimeInMillis() - a_Now.getTimeInMillis()) / (1000.0*60*60*24));
			
		}
		
		return ldiff;
	}
	
	/**
	 * Counts days from a_Time1 to a_Time2 in the default zone; a positive result means a_Time2 is
	 * on a later day.
	 */
	public static int getRelativeDays(long a_Time1, long a_Time2)
	{
		java.util.Calendar a_Now = java.util.Calendar.getInstance();
		java.util.Calendar a_Date = java.util.Calendar.getInstance();
		
		a_Date.setTimeInMillis(a_Time2);
		a_Now.setTimeInMillis(a_Time1);
				
		return getRelativeDays(a_Now, a_Date);
	}
	
	public static long getBeginMonth()
	{
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = 1;
		
		java.util.Calendar begin = java.util.Calendar.getInstance();
		// getInstance carries the current seconds and milliseconds, so both are cleared.
		begin.set(year, month, day, 0, 0, 0);
		begin.set(Calendar.MILLISECOND, 0);
		
    	return begin.getTimeInMillis();
	}
	
	/**
	 * Returns today's 19:00 in the default zone, or tomorrow's once that has passed. The
	 * five-field set keeps the current seconds and milliseconds, so 20:15:42 gives tomorrow at
	 * 19:00:42.
	 */
	public static long getEndDay()
	{
		java.util.Calendar cal = java.util.Calendar.getInstance();
		long timeNow = System.currentTimeMillis();
		cal.setTimeInMillis(timeNow);
		
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
				
		java.util.Calendar begin = java.util.Calendar.getInstance();
		begin.set(year, month, day, 19, 0);
		
		long beginMillis = begin.getTimeInMillis();
		if (beginMillis < timeNow) {
			begin.add(Calendar.HOUR, 24);
			beginMillis = begin.getTimeInMillis();
		}
		
		return beginMillis;
	}
	
	public static long getEndWeek()
	{
		java.util.Calendar cal = java.util.Calendar.getInstance();
		long timeNow = System.currentTimeMillis();
		cal.setTimeInMillis(timeNow);
				
		int firstDay = cal.getFirstDayOfWeek();
		int endDay;
		int diff;
		
		// The end day is Saturday when weeks start on Sunday; for any other first day it is
		// Sunday.
		if ( firstDay == Calendar.SUNDAY)
			endDay = Calendar.SATURDAY;
		else
			endDay = Calendar.SUNDAY;
		
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		
		// Saturday is 7, the highest value, so this diff is never negative: Thursday (5) gives 2.
		// For Sunday, Wednesday (4) gives (1+7-4)%7 = 4.
		if (endDay == Calendar.SATURDAY)
			diff = endDay - dayOfWeek;
		else
			// Days left until next Sunday
			diff = (endDay + 7 - dayOfWeek) % 7;
		
		java.util.Calendar begin = java.util.Calendar.getInstance();
		begin.set(year, month, day, 19, 0);
		if (diff > 0)
			begin.add(Calendar.HOUR, diff*24);
		
		long beginMillis = begin.getTimeInMillis();
		// On the end day after 19:00, the result moves to the next week's end day.
		if (beginMillis < timeNow) {
			begin.add(Calendar.HOUR, 7*24);
			beginMillis = begin.getTimeInMillis();
		}
		return beginMillis;
	}
	
		
	public static long getEndMonth()
	{
		java.util.Calendar cal = java.util.Calendar.getInstance();
		long timeNow = System.currentTimeMillis();
		cal.setTimeInMillis(timeNow);
		
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		// The last day of the current month, for example 30 in April or 28 or 29 in February.
		int endDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
				
		java.util.Calendar begin = java.util.Calendar.getInstance();
		begin.set(year, month, endDay, 19, 0);
		
		long beginMillis = begin.getTimeInMillis();
		if (beginMillis < timeNow) {
			// add keeps the day number, clamped to the target month, so the day is set to that
			// month's last.
			begin.add(Calendar.MONTH, 1);
			begin.set(Calendar.DAY_OF_MONTH, begin.getActualMaximum(Calendar.DAY_OF_MONTH));
			beginMillis = begin.getTimeInMillis();
		}
		
		return beginMillis;
	}
	
	
	/**
	 * Unlike the two-argument overload, this returns the raw day count from now to a_LastTime,
	 * negative for a past date, not a bucket code.
	 */
	public static int getRelativeTimeByDay(long a_LastTime)
	{
		return getRelativeDays(System.currentTimeMillis(), a_LastTime);
	}
	
	/**
	 * Encodes the gap as a bucket code. 0 to 6 days stay as they are, then 10 plus weeks, 20 plus
	 * 30-day months, and 40 plus years. The code is -1 when a_Time2 falls on a later day than
	 * a_Time1. Example: 10 days back gives 11, 45 gives 21, 330 gives 31 and 400 gives 41.
	 */
	public static int getRelativeTimeByDay(long a_Time1, long a_Time2)
	{
		int ldiff = 0;
		
		ldiff = getRelativeDays(a_Time1, a_Time2);
		
		
		if (ldiff == 0)
			// Aujourdhui
			ldiff = 0;
		else if (ldiff < 0)
		{
			ldiff = Math.abs(ldiff);
						
			// Codes 10 and 20 never come out, because 7 or more days gives at least 1 week and 30
			// or more gives at least 1 month. The highest codes reached are 14 (29 days) and 32
			// (364 days).
			if (ldiff < 7) {
				// Derniere semaine
				ldiff = DAY + ldiff;
			} else if (ldiff < 30) {
				// Dernier mois
				ldiff = WEEK + ldiff/7;
			} else if (ldiff < 365) {
				ldiff = MONTH + ldiff/30;
			} else {
				ldiff = YEAR + ldiff/365;
			}
		} else {
			
			ldiff = -1;
		}
		
		return ldiff;
	}
	
	public static String getMonthString(Date a_Date) {
		
		SimpleDateFormat format = new SimpleDateFormat("d MMM");
		
		return format.format(a_Date);
	}
	
	/**
	 * Whole years from a_Date to now in a_Date's zone, reduced by one if this year's anniversary
	 * is still ahead. Born 10 Mar 2000: on 9 Mar 2024 this gives 23, and on 10 Mar it gives 24.
	 */
	public static int getRelativeTimeByYear(java.util.Calendar a_Date)
	{
		int ldiff = 0;
		
		java.util.Calendar lNow  = new GregorianCalendar(a_Date.getTimeZone());
		lNow.setTimeInMillis(System.currentTimeMillis());
		
		ldiff = lNow.get(Calendar.YEAR) - a_Date.get(Calendar.YEAR);
		
		java.util.Calendar lEnteredDate = new GregorianCalendar(a_Date.getTimeZone());
				
		// Date entrée à 00h00
        lEnteredDate.set(lNow.get(Calendar.YEAR),  a_Date.get(Calendar.MONTH), a_Date.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        lEnteredDate.set(Calendar.MILLISECOND, 0);
        
        // Date courrante a zero ... pour comparaison
        lNow.set(Calendar.HOUR_OF_DAY,  0);
        lNow.set(Calendar.MINUTE,  0);
        lNow.set(Calendar.SECOND,  0);
        lNow.set(Calendar.MILLISECOND,  0);
        
        
        if (lEnteredDate.after(lNow) == true)
        	ldiff = ldiff - 1;
		
		return ldiff;
	}
	
	/**
	 * Reads the codes of getRelativeTimeByDay: below 10 is days, 10 to 19 weeks and 20 to 39
	 * months. Codes of 40 and above give an empty string.
	 */
	public static String getRelativeTimeByDayRessource(Context a_Context, int a_ResId)
	{
		String sReturn = "";
		if (a_ResId < WEEK)
		{
			if (a_ResId == 0)
				// Aujourdhui
				sReturn =  a_Context.getResources().getString(R.string.dateutils_today);
			else if (a_ResId == 1)
				// Hier
				sReturn = a_Context.getResources().getString(R.string.dateutils_yesterday);
			else
				sReturn = a_Context.getResources().getString(R.string.dateutils_datetime_prefix)+ a_ResId +a_Context.getResources().getString(R.string.dateutils_days_ago);
		}
		else if (a_ResId < MONTH)
		{
			// Semaines
			int ldiffTmp = a_ResId - WEEK;
			
			// Code 11 gives the last-week string, and 12 to 14 give a number of weeks.
			if (ldiffTmp == 1)
			{
				// Semaine derniere
				sReturn = a_Context.getResources().getString(R.string.dateutils_last_week);
			}
			else
			{
				sReturn = a_Context.getResources().getString(R.string.dateutils_datetime_prefix)+ ldiffTmp +a_Context.getResources().getString(R.string.dateutils_weeks_ago);
			}
		}
		else if (a_ResId < YEAR)
		{
			// Dernier mois
			int ldiffTmp = a_ResId - MONTH;
			
			// Code 21 gives the last-month string, and 22 to 32 give a number of months.
			if (ldiffTmp == 1)
			{
				// Mois dernier
				sReturn = a_Context.getResources().getString(R.string.dateutils_last_month);
			}
			else
			{
				sReturn = a_Context.getResources().getString(R.string.dateutils_datetime_prefix)+ ldiffTmp +a_Context.getResources().getString(R.string.dateutils_months_ago);
			}
		}
		// Pas de traduction au dessus d'un an
		
		return sReturn;
	}
	
	
	
	/**
	 * Offsets shared by getRelativeTimeByDay and getRelativeTimeByDayRessource. Each must stay
	 * above the previous offset plus its largest count (4 weeks, 12 months), or the decoding
	 * ranges overlap.
	 */
	public static final int								DAY			= 0;
	public static final int								WEEK		= 10;
	public static final int								MONTH		= 20;
	public static final int								YEAR		= 40;
	
	/**
	 * Keys for getDateWithTimeFrame.
	 */
	public static final int								LAST_MONTH				= 0;
	public static final int								LAST_THREE_MONTH		= 1;
	public static final int								LAST_SIX_MONTH			= 2;
	public static final int								LAST_YEAR				= 3;

	public static boolean								isToday(long a_Date)
	{
		boolean lbReturn = false;
		Calendar lGregorianCalendarNow   = new GregorianCalendar();
		Calendar lGregorianCalendarEnt  = new GregorianCalendar();
				
		lGregorianCalendarEnt.setTimeInMillis(a_Date);	
		lGregorianCalendarNow.setTimeInMillis(System.currentTimeMillis());
		
		// The comparison is by calendar date in the default zone, so any time from 00:00 to 23:59
		// today counts.
		if (lGregorianCalendarEnt.get(Calendar.YEAR) == lGregorianCalendarNow.get(Calendar.YEAR) &&
				lGregorianCalendarEnt.get(Calendar.MONTH) == lGregorianCalendarNow.get(Calendar.MONTH) &&
				lGregorianCalendarEnt.get(Calendar.DAY_OF_MONTH) == lGregorianCalendarNow.get(Calendar.DAY_OF_MONTH))
		{
			lbReturn = true; 
		}
		
		return lbReturn;
	}
	
	public static long tomorrow(int a_Hour, int a_Minute) {
		Calendar lGregorianCalendarNow   = new GregorianCalendar();
		Calendar lGregorianCalendarEnt  = new GregorianCalendar();
				
		lGregorianCalendarNow.setTimeInMillis(System.currentTimeMillis());
		
		// Tomorrow's date at a_Hour:a_Minute in the default zone. Lenient Calendar rolls day 32 into
		// the next month.
		lGregorianCalendarEnt.set(lGregorianCalendarNow.get(Calendar.YEAR), lGregorianCalendarNow.get(Calendar.MONTH),lGregorianCalendarNow.get(Calendar.DAY_OF_MONTH) + 1, a_Hour, a_Minute, 00);
		lGregorianCalendarEnt.set(Calendar.MILLISECOND, 0);		
		return lGregorianCalendarEnt.getTimeInMillis();
	}
	
	// For UI Purpose
	public static String	getDuration(Context a_Context, long a_Duration) { // Seconds input
		// Input is in seconds and is truncated: 3599 gives 59 minutes, 7199 gives the one-hour
		// string and 7200 gives 2 hours.
		if (a_Duration < 60)
			return a_Duration + a_Context.getResources().getString(R.string.time_seconds);
		else if (a_Duration < 2*60)
			return a_Context.getResources().getString(R.string.time_one_minute);
		else if (a_Duration < 60*60)
			return a_Duration/60 + a_Context.getResources().getString(R.string.time_minutes);
		else if (a_Duration < 2*60*60)
			return a_Context.getResources().getString(R.string.time_one_hour);
		else
			return a_Duration/3600 + a_Context.getResources().getString(R.string.time_hours);
	}
	
	public static String	getDateStamp(long a_Now, long a_Date)
	{
		java.util.Calendar now = java.util.Calendar.getInstance();
		java.util.Calendar date = java.util.Calendar.getInstance();
		
		now.setTimeInMillis(a_Now);
		date.setTimeInMillis(a_Date);
		
		// Counts the calendar days from a_Date to a_Now, in the default zone.
		int dayDiff = getRelativeDays(a_Date, a_Now);
		
		String sDateStamp;
		
		if (dayDiff == 0)
			sDateStamp = "Today";
		else if (dayDiff == 1)
			sDateStamp = "Yesterday";
		else if (dayDiff < 7)
			sDateStamp = getDayOfWeek(date.get(Calendar.DAY_OF_WEEK));
		else {
			
			int monthNow = now.get(Calendar.MONTH);
			int monthDate = date.get(Calendar.MONTH);
			int day = date.get(Calendar.DAY_OF_WEEK);
			int dayOfMonth = date.get(Calendar.DAY_OF_MONTH);
			
			// Example for 14 Aug 2007: "Tuesday 14" in the same month, "Tuesday, August 14" in the
			// same year, otherwise "Tuesday, 14 August 2007".
			if (monthNow == monthDate && now.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
				sDateStamp = getDayOfWeek(day) + " " + dayOfMonth;
			} else {
				int yearNow = now.get(Calendar.YEAR);
				int yearDate = date.get(Calendar.YEAR);
				if (yearNow == yearDate) 
					sDateStamp = getDayOfWeek(day) + ", " +getMonth(monthDate) + " " + dayOfMonth;
				else 
					sDateStamp = getDayOfWeek(day) + ", " + dayOfMonth + " " + getMonth(monthDate) + " " + yearDate;
			}
			
		}
		
		
		return sDateStamp;
		
		
	}
	
	private static String getDayOfWeek(int a_DayOfWeek) {
		
		String sDay = "";
		
        // A value outside the Calendar weekday constants gives an empty string.
        switch (a_DayOfWeek) {
            case Calendar.SUNDAY: 
            	sDay = "Sunday";
                break;
            case Calendar.MONDAY:
            	sDay = "Monday";
                break;
            case Calendar.TUESDAY:
            	sDay = "Tuesday";
                break;
            case Calendar.WEDNESDAY:
            	sDay = "Wednesday";
                break;
            case Calendar.THURSDAY:
            	sDay = "Thursday";
                break;
            case Calendar.FRIDAY:
            	sDay = "Friday";
            	break;
            case Calendar.SATURDAY:
            	sDay = "Saturday";
            	break;
        }
		
		return sDay;
	}
	
	
	public static String getCurrentMonthString() {
		
		Calendar c = Calendar.getInstance();
		int month = c.get(Calendar.MONTH);
		return getMonth(month);
	}
	
	
	private static String getMonth(int a_Month) {
		
		String sMonth = "";
		
        // A value outside the Calendar month constants gives an empty string.
        switch (a_Month) {
            case Calendar.JANUARY: 
            	sMonth = "January";
                break;
            case Calendar.FEBRUARY:
            	sMonth = "February";
                break;
            case Calendar.MARCH:
            	sMonth = "March";
                break;
            case Calendar.APRIL:
            	sMonth = "April";
                break;
            case Calendar.MAY:
            	sMonth = "May";
                break;
            case Calendar.JUNE:
            	sMonth = "June";
            	break;
            case Calendar.JULY:
            	sMonth = "July";
            	break;
            case Calendar.AUGUST:
                sMonth = "August";
                break;
            case Calendar.SEPTEMBER: 
            	sMonth = "September";
                break;
            case Calendar.OCTOBER:
            	sMonth = "October";
                break;
            case Calendar.NOVEMBER:
            	sMonth = "November";
                break;
            case Calendar.DECEMBER:
            	sMonth = "December";
                break;
        }
		
		return sMonth;
	}
	
	
	public static String	getDateTimeStamp(long a_Now, long a_Date) 
	{
		
		java.util.Calendar now = java.util.Calendar.getInstance();
		java.util.Calendar date = java.util.Calendar.getInstance();
		
		// Both formats use the default locale, so day names, month names and AM/PM follow it.
		SimpleDateFormat sdfTime = new SimpleDateFormat("EEE d MMM '-' h:mm a");
		SimpleDateFormat sdfHour = new SimpleDateFormat(" '-' h:mm a");
		
		
		now.setTimeInMillis(a_Now);
		date.setTimeInMillis(a_Date);
		
		int dayDiff = getRelativeDays(a_Date, a_Now);
		
		String sDateStamp;
		
		if (dayDiff == 0)
			sDateStamp = "Today" + sdfHour.format(a_Date);
		else if (dayDiff == 1)
			sDateStamp = "Yesterday" + sdfHour.format(a_Date);
		else
			sDateStamp = sdfTime.format(a_Date);
		
		return sDateStamp;
	}	
	
	
	public static long getDateWithTimeFrame(int a_TimeFrame)
	{
		
		Calendar gc = Calendar.getInstance();
		gc.setTimeInMillis(System.currentTimeMillis());
		// An unknown key returns the current time. Month subtraction clamps the day, so 31 March
		// minus one month lands on the last day of February.
		switch (a_TimeFrame)
		{
		
	        case LAST_MONTH: 
	        	gc.add(Calendar.MONTH, -1);
                break;
            case LAST_THREE_MONTH: 
                gc.add(Calendar.MONTH, -3);
                break;
            case LAST_SIX_MONTH: 
            	gc.add(Calendar.MONTH, -6);
                break;
            case LAST_YEAR: 
            	gc.add(Calendar.MONTH, -12);
                break;
        }
				
		return gc.getTimeInMillis();
	}
}
