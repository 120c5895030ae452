/*
 * Formats a start and end date as one range string with zone name and UTC offset, locking the
 * shared SimpleDateFormat because it is not thread-safe.
 */
package com.melritix.lanet.server.core.tech.reporting;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeRangePrintingUtils {
    public static final SimpleDateFormat RANGE_DATE_FORMAT = new SimpleDateFormat("MM/dd/yy hh:mm:ss a z '(UTC'Z')'");

    public static String getDateRangeString(final Date startDate, final Date endDate) {
        synchronized (RANGE_DATE_FORMAT) {
            return RANGE_DATE_FORMAT.format(startDate) + " - " + RANGE_DATE_FORMAT.format(endDate);
        }
    }
}
