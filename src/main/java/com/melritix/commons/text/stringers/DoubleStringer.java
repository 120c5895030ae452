/*
 * Converts Double to and from plain decimal text. It uses one US-locale NumberFormat with no
 * grouping and with fraction digits shown only as needed. The format is locked on each use.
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
public class DoubleStringer implements Stringer<Double> {

    @GuardedBy("self")
    private final NumberFormat format = NumberFormat.getNumberInstance(Locale.US);

    public DoubleStringer() {
        format.setGroupingUsed(false);
        // With a minimum of 0 and a very large maximum, 2.0 prints as "2" and 0.125 prints as
        // "0.125". This avoids the default cut to three fraction digits, which would print "0.125"
        // as "0.12".
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(Integer.MAX_VALUE);
    }

    @Override
    public Class<Double> getType() {
        return Double.class;
    }

    @Override
    public String toString(Double object) {
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        synchronized (format) {
            return format.format(object.doubleValue());
        }
    }

    @Override
    public Double fromString(String string) throws ConversionException {
        if (string == null) {
            throw new IllegalArgumentException("string is null");
        }
        ParsePosition pos = new ParsePosition(0);
        Number n;
        synchronized (format) {
            n = format.parse(string, pos);
        }
        // Only parses that consume the whole string are accepted; "1.5x" stops at "x" and fails.
        // The parse may return a Long for whole numbers, which is why doubleValue is used.
        if ((n == null) || (pos.getIndex() != string.length())) {
            throw new ConversionException("\"" + string + "\" is not a valid double value.");
        }
        return n.doubleValue();
    }
}
