/*
 * Turns a LongRange of millisecond timestamps into display text, using the default locale and time
 * zone. A single value prints as a short date plus a medium time. For a range, the start always
 * prints that way; the end prints the same way when the two ends fall on different calendar days,
 * and as time only when they share a day. A null range prints as the null string given to the
 * constructor.
 */
package com.melritix.commons.lang;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimeRangeToStringParser implements ToStringParser<LongRange> {

    /**
     * DateFormat instances are not thread-safe, so one parser should not be used by several
     * threads at once without outside locking.
     */
    private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

    private final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);

    private final String nullValueString;

    public TimeRangeToStringParser(String nullValueString) {
        ValidationUtils.checkNull(nullValueString);
        this.nullValueString = nullValueString;
    }

    @Override
    public String getNullValueString() {
        return nullValueString;
    }

    /**
     * Compares year and day-of-year in the default time zone, and a single value never counts as
     * spanning days. For example, 23:00 and 01:00 the next morning differ in day-of-year, so both
     * ends get full dates.
     */
    private boolean timeRangeSpansMultipleDays(LongRange timeRange) {
        if (timeRange.isRange()) {
            Calendar startTime = new GregorianCalendar();
            startTime.setTimeInMillis(timeRange.getStart());
            Calendar endTime = new GregorianCalendar();
            endTime.setTimeInMillis(timeRange.getEnd());
            return startTime.get(Calendar.YEAR) != endTime.get(Calendar.YEAR)
                    || startTime.get(Calendar.DAY_OF_YEAR) != endTime.get(Calendar.DAY_OF_YEAR);
        }
        return false;
    }

    @Override
    public String parse(LongRange value) throws Exception {
        if (value != null) {
            if (value.isRange()) {
                if (timeRangeSpansMultipleDays(value)) {
                    return dateFormat.format(value.getStart()) + " - " + dateFormat.format(value.getEnd());
                } else {
                    return dateFormat.format(value.getStart()) + " - " + timeFormat.format(value.getEnd());
                }
            } else {
                return dateFormat.format(value.getValue());
            }
        } else {
            return getNullValueString();
        }
    }
}
