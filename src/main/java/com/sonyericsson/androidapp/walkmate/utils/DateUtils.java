/*
 * Turns the clock into the dates and weekday positions used to key the stored daily data. Local
 * dates come from a fresh Calendar in the default time zone. Today's midnight marks the day
 * boundary, and getTodayIndex places today within a week that starts on the locale's first
 * weekday.
 */
package com.sonyericsson.androidapp.walkmate.utils;

import java.util.Calendar;

/**
 * Date helpers. Each call reads the default time zone and locale anew, so a change of either is
 * seen by the next call. Dates are int arrays of {year, month 1-12, day of month}.
 */
public final class DateUtils {

    /**
     * Returns today's date.
     *
     * @return {year, month 1-12, day of month}
     */
    public static int[] getDateToday() {
        return convertMillisToDate(getMillisNow());
    }

    /**
     * Converts a point in time to its local date.
     *
     * @param millis milliseconds since the epoch
     * @return {year, month 1-12, day of month}
     */
    public static int[] convertMillisToDate(long millis) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.getInstance starts at the current time, so the given millis must be set before
        // any field is read.
        calendar.setTimeInMillis(millis);
        // Calendar.MONTH is 0-based, the tables store 1 to 12.
        return new int[] {
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)
        };
    }

    /**
     * Returns the start of today, local time. The value stays the same all day, so a new value
     * means that the day has changed.
     *
     * @return milliseconds since the epoch at today's midnight
     */
    public static long getMillisToday() {
        Calendar calendar = Calendar.getInstance();
        // Clearing the time fields keeps today's date, so any moment of the same local day gives
        // the same millis. HOUR_OF_DAY is used instead of HOUR because setting HOUR to 0 would
        // leave afternoon times at noon.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the current time.
     *
     * @return milliseconds since the epoch
     */
    public static long getMillisNow() {
        return System.currentTimeMillis();
    }

    /**
     * Returns the first day of the week of the default locale.
     *
     * @return a Calendar day constant, e.g. Calendar.SUNDAY or Calendar.MONDAY
     */
    public static int getFirstDayOfWeek() {
        // Sunday is first in some locales and Monday in others, so callers must not assume either.
        return Calendar.getInstance().getFirstDayOfWeek();
    }

    /**
     * Returns today's row in the week data, counted from the locale's first day of the week.
     *
     * @return 0 for the first day of the week up to 6 for the last
     */
    public static int getTodayIndex() {
        Calendar calendar = Calendar.getInstance();
        // Adding 7 keeps the value non-negative: with Monday first, Sunday gives (1 - 2 + 7) % 7,
        // which is 6.
        return (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
    }
}
