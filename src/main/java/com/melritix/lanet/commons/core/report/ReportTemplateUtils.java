package com.melritix.lanet.commons.core.report;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Adjust a date from UTC to the current locale's time zone.
 */
public final class ReportTemplateUtils {

    private ReportTemplateUtils() {
    }


    /**
     * Converts a UTC date to a localized date (which takes into account the
     * time zone and daylight saving offsets).
     *
     * @param utcDate the UTC date.
     * @return long the converted local date.
     */
    public static long getLocalTime(final long utcDate) {
        // Uses the JVM default time zone. The offset is taken at utcDate itself, so daylight
        // saving in force at that instant applies. For example, a zone at UTC-5 adds -18,000,000
        // ms.
        final TimeZone tz = Calendar.getInstance().getTimeZone();
        return utcDate + tz.getOffset(utcDate);
    }
}
