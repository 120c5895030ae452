/*
 * Converts Integer to and from plain decimal text using one US-locale integer NumberFormat.
 * Grouping is off, and the format is locked on each use.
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
public class IntegerStringer implements Stringer<Integer> {

    @GuardedBy("self")
    private final NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);

    public IntegerStringer() {
        format.setGroupingUsed(false);
    }

    @Override
    public Class<Integer> getType() {
        return Integer.class;
    }

    @Override
    public String toString(Integer object) {
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        synchronized (format) {
            return format.format(object.intValue());
        }
    }

    @Override
    public Integer fromString(String string) throws ConversionException {
        if (string == null) {
            throw new IllegalArgumentException("string is null");
        }
        int i;
        ParsePosition pos = new ParsePosition(0);
        Number n;
        synchronized (format) {
            n = format.parse(string, pos);
        }
        // Rejects an empty parse and leftover text. An integer format stops at the decimal point,
        // so "1.5" fails. It also rejects values outside int range, found when intValue differs
        // from longValue: "3000000000" wraps to -1294967296 and fails.
        if (((n == null) ||
                     (pos.getIndex() != string.length())) ||
                    ((i = n.intValue()) != n.longValue())) {
            throw new ConversionException("\"" + string + "\" is not a valid integer value.");
        }
        return i;
    }
}
