/*
 * Converts Long to and from plain decimal text using one US-locale integer NumberFormat. Grouping
 * is off, and the format is locked on each use.
 */
package com.melritix.commons.text.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;

@Immutable
public final class LongStringer implements Stringer<Long> {

    @GuardedBy("self")
    private final NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);

    public LongStringer() {
        format.setGroupingUsed(false);
    }

    @Override
    public Class<Long> getType() {
        return Long.class;
    }

    @Override
    public String toString(Long object) {
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        synchronized (format) {
            return format.format(object.longValue());
        }
    }

    @Override
    public Long fromString(String string) throws ConversionException {
        if (string == null) {
            throw new IllegalArgumentException("string is null");
        }
        ParsePosition pos = new ParsePosition(0);
        Number n;
        synchronized (format) {
            n = format.parse(string, pos);
        }
        // DecimalFormat returns a Double when the value does not fit a long, as with
        // "9223372036854775808". Requiring a Long therefore rejects out-of-range input, along with
        // empty parses and leftover text.
        if (((n == null) || (pos.getIndex() != string.length())) ||
                ((n instanceof Long) == false)) {
            throw new ConversionException("\"" + string + "\" is not a valid long value.");
        }
        return (Long) n;
    }
}
