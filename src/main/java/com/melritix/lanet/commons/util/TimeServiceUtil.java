package com.melritix.lanet.commons.util;

import java.util.Calendar;

/**
 * Static access to the current time and to calendars in the default time zone and locale.
 */
public final class TimeServiceUtil {

    private TimeServiceUtil() {
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Returns a new calendar set to the given epoch milliseconds.
     */
    public static Calendar getCalendar(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return calendar;
    }
}
