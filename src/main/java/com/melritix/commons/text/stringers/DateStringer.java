/*
 * Converts a Date to and from text of the form year-month-day 'T'
 * hours:minutes:seconds.milliseconds, followed by a numeric zone offset. One SimpleDateFormat
 * holds mutable state, so every format and parse call locks on it.
 */
package com.melritix.commons.text.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;

@Immutable
public final class DateStringer implements Stringer<Date> {

    @GuardedBy("self")
    private final DateFormat format;

    public DateStringer() {
        // Formatting writes the time in the JVM default time zone. Z appends the offset, for
        // example +0100, which the parser reads back to recover the same instant.
        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    @Override
    public Class<Date> getType() {
        return Date.class;
    }

    @Override
    public String toString(Date object) {
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        synchronized (format) {
            return format.format(object);
        }
    }

    @Override
    public Date fromString(String string) throws ConversionException {
        if (string == null) {
            throw new IllegalArgumentException("string is null");
        }
        ParsePosition pos = new ParsePosition(0);
        Date date;
        synchronized (format) {
            date = format.parse(string, pos);
        }
        // The whole string must be consumed, so trailing characters such as a space after the
        // offset make the parse fail.
        if ((date == null) || (pos.getIndex() != string.length())) {
            throw new ConversionException("not a date value: " + string);
        }
        return date;
    }
}
