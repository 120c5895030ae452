/*
 * Converts Short to and from plain decimal text using one US-locale integer NumberFormat. Grouping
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
public class ShortStringer implements Stringer<Short> {

    @GuardedBy("self")
    private final NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);

    public ShortStringer() {
        // With grouping off, "1,000" is not accepted: parsing stops at the comma and the leftover
        // text fails the check.
        format.setGroupingUsed(false);
    }

    @Override
    public Class<Short> getType() {
        return Short.class;
    }

    @Override
    public String toString(Short object) {
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        synchronized (format) {
            return format.format(object.shortValue());
        }
    }

    @Override
    public Short fromString(String string) throws ConversionException {
        if (string == null) {
            throw new IllegalArgumentException("string is null");
        }
        short s;
        ParsePosition pos = new ParsePosition(0);
        Number n;
        synchronized (format) {
            n = format.parse(string, pos);
        }
        if (((n == null) ||
                     (pos.getIndex() != string.length())) ||
                    ((s = n.shortValue()) != n.longValue())) {
            throw new ConversionException("\"" + string + "\" is not a short value.");
        }
        return s;
    }
}
