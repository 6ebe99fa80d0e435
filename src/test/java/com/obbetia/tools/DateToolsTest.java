/*
 * Exercises DateTools' parsing, formatting, relative counts and period bounds. Fixed instants come
 * from at(), which builds local wall-clock times, so the stamps for them do not depend on the
 * host's zone. The other checks start from System.currentTimeMillis() and compare against the same
 * clock. time() formats in the default zone, and its substrings pick out the date or the clock
 * time. One check sets the default zone and restores it in a finally block.
 */
package com.obbetia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateToolsTest {
    /**
     * Milliseconds in a day, 86,400,000, computed as a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /** 2007-08-14 13:30:00 GMT */
    private static final long INSTANT = 1187098200000L;
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void datesAreParsedFormattedAndStamped() {
        // "11082012" reads as day 11, month 08, year 2012. Only the "yyyy-MM-dd " prefix is
        // compared, so the time of day the parse leaves is not checked.
        assertEquals("2012-08-11 ", time(DateTools.toCalendar("11082012").getTimeInMillis()).substring(0, 11));
        assertEquals("2012-08-11 ", time(DateTools.toTimeInMillis("11082012")).substring(0, 11));
        // UTC stamps use the form yyyyMMdd'T'HHmmss'Z', and parsing one gives back the exact
        // instant.
        assertEquals("20070814T133000Z", DateTools.dateToUTC(new Date(INSTANT)));
        assertEquals(INSTANT, DateTools.UTCToDate("20070814T133000Z").getTime());

        // Noon on 12 June 2024 in the default zone is "now" for the stamps below.
        long now = at(2024, Calendar.JUNE, 12, 12);
        assertEquals("12 Jun", DateTools.getMonthString(new Date(now)));
        // Fifteen months back, the stamp gives weekday, day, month name and year.
        assertEquals("Sunday, 5 March 2023", DateTools.getDateStamp(now, at(2023, Calendar.MARCH, 5, 12)));
        // A year back to the day, and weeks back across New Year, are dated, not today or a weekday.
        assertEquals("Monday, 12 June 2023", DateTools.getDateStamp(now, at(2023, Calendar.JUNE, 12, 12)));
        assertEquals("Wednesday, 20 December 2023",
                DateTools.getDateStamp(at(2024, Calendar.JANUARY, 5, 12), at(2023, Calendar.DECEMBER, 20, 12)));
        // At 9:30 on the day before now, the stamp says Yesterday followed by a 12-hour time.
        assertEquals("Yesterday - 9:30 AM", DateTools.getDateTimeStamp(now, at(2024, Calendar.JUNE, 11, 9) + 1800000));
        assertEquals(new SimpleDateFormat("MMMM", Locale.US).format(new Date()), DateTools.getCurrentMonthString());
    }

    @Test
    public void relativeTimesAreCounted() {
        long now = System.currentTimeMillis();
        // 59 seconds already count as one minute, so the count is not a plain truncation toward 0.
        assertEquals(1, DateTools.getRelativeMinutes(now, now - 59000));
        assertEquals(2, DateTools.getRelativeHours(now, now - 2 * 3600000));
        assertEquals("5 minutes ago", DateTools.getRelativeTime(mContext, now - 5 * 60000, now));
        assertEquals("5 hours ago", DateTools.getRelativeTime(mContext, now - 5 * 3600000, now));
        // 330 days come out as 11 months.
        assertEquals("11 months ago", DateTools.getRelativeTime(mContext, now - 330 * DAY, now));
        assertEquals("2 minutes", DateTools.getDuration(mContext, 150));

        // A birthday (ddMM...) put in this year, in GMT: two days off.
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        // The date is two days ahead, except in December. There, now + 2 days could fall in
        // January, and a birthday put into this year would then be almost a year behind, so the
        // date goes two days back instead.
        int offset = Calendar.getInstance(gmt).get(Calendar.MONTH) == Calendar.DECEMBER ? -2 : 2;
        SimpleDateFormat ddMMyyyy = new SimpleDateFormat("ddMMyyyy");
        ddMMyyyy.setTimeZone(gmt);
        // Only day and month matter, since the birthday is put into this year. Formatting in GMT
        // makes the written date match the GMT day the check is about.
        assertEquals(offset, DateTools.getRelativeDays(ddMMyyyy.format(new Date(now + offset * DAY))));

        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -30);
        // Thirty years back plus one day puts the birthday tomorrow, so the age in whole years is
        // still 29.
        born.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(29, DateTools.getRelativeTimeByYear(born));

        TimeZone zone = TimeZone.getDefault();
        // Summer time starts there on 10 March 2024: that day has 23 hours.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // Noon on 10 March back to noon on 5 March is only 119 hours because of the short day,
            // yet the result is -5 whole days. The 1990 in the string does not enter the count.
            assertEquals(-5, DateTools.getDiffDaysWith(at(2024, Calendar.MARCH, 10, 12), "05031990"));
        } finally {
            // Restored in finally, so a failed assertion does not leave New York as the default
            // zone for later tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void periodBoundsFollowNow() {
        long now = System.currentTimeMillis();
        assertTrue(DateTools.isToday(now));
        // tomorrow(7, 15) gives tomorrow's date at exactly 07:15:00 local time.
        assertEquals(time(now + DAY).substring(0, 11) + "07:15:00", time(DateTools.tomorrow(7, 15)));
        // Both expected values are built on whole GMT days. 1187098200000 / 86400000 floors to
        // 13739, the day starting at 1187049600000. Dividing by 1000 compares whole seconds only.
        assertEquals(INSTANT / DAY * DAY / 1000, DateTools.removeHHMMSS(INSTANT) / 1000);
        // This is the day's last millisecond: 1187049600000 + 86399999 = 1187135999999.
        assertEquals(INSTANT / DAY * DAY + DAY - 1, DateTools.to23_59_59_999(INSTANT));
        long begin = DateTools.getBeginMonth();
        // The start of the current month is the 1st at local midnight, with no leftover
        // milliseconds.
        assertEquals(time(now).substring(0, 8) + "01 00:00:00", time(begin));
        assertEquals(0, begin % 1000);

        assertEndAt7pm(DateTools.getEndDay(), now, DAY);
        Calendar week = assertEndAt7pm(DateTools.getEndWeek(), now, 7 * DAY);
        // The week ends on Saturday where weeks start on Sunday, and on Sunday otherwise.
        int lastDay = week.getFirstDayOfWeek() == Calendar.SUNDAY ? Calendar.SATURDAY : Calendar.SUNDAY;
        assertEquals(lastDay, week.get(Calendar.DAY_OF_WEEK));
        Calendar month = assertEndAt7pm(DateTools.getEndMonth(), now, 31 * DAY);
        // The month ends on its own last day, whatever the month's length.
        assertEquals(month.getActualMaximum(Calendar.DAY_OF_MONTH), month.get(Calendar.DAY_OF_MONTH));

        Calendar yearAgo = Calendar.getInstance();
        // LAST_YEAR gives a time in the previous calendar year.
        yearAgo.setTimeInMillis(DateTools.getDateWithTimeFrame(DateTools.LAST_YEAR));
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1, yearAgo.get(Calendar.YEAR));
    }

    /** The end of a period: 19:00 of a day after now, within a_Within of it. */
    private static Calendar assertEndAt7pm(long a_End, long a_Now, long a_Within) {
        // The end must be strictly after now. So when now is past 19:00, a day's end is the next
        // day's 19:00, which is still within DAY.
        assertTrue(a_End > a_Now && a_End <= a_Now + a_Within);
        assertEquals("19:00", time(a_End).substring(11, 16));
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(a_End);
        return end;
    }

    private static long at(int a_Year, int a_Month, int a_Day, int a_Hour) {
        // The month is the 0-based Calendar constant. Minutes, seconds and milliseconds are zero,
        // in the default zone.
        return new GregorianCalendar(a_Year, a_Month, a_Day, a_Hour, 0).getTimeInMillis();
    }

    private static String time(long a_Time) {
        // Uses the default zone. Characters 0 to 10 are the date and a space, and 11 to 15 are
        // hours and minutes.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(a_Time));
    }
}
