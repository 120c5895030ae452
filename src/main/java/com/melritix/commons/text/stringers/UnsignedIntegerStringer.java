/*
 * Converts UnsignedInteger to and from decimal text. Formatting writes the object's longValue.
 * Parsing accepts only whole numbers from 0 to 4294967295 and stores them as a signed int bit
 * pattern. One US-locale integer format with grouping off is locked on each use.
 */
package com.melritix.commons.text.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.text.Stringer;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class UnsignedIntegerStringer implements Stringer<UnsignedInteger> {

    @GuardedBy("self")
    private final NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);

    public UnsignedIntegerStringer() {
        format.setGroupingUsed(false);
    }

    @Override
    public Class<UnsignedInteger> getType() {
        return UnsignedInteger.class;
    }

    @Override
    public String toString(UnsignedInteger object) {
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        synchronized (format) {
            return format.format(object.longValue());
        }
    }

    @Override
    public UnsignedInteger fromString(String string) throws ConversionException {
        if (string == null) {
            throw new IllegalArgumentException("string is null");
        }
        int i;
        ParsePosition pos = new ParsePosition(0);
        Number n;
        synchronized (format) {
            n = format.parse(string, pos);
        }
        if (((n == null) || (pos.getIndex() != string.length())) ||
                     (((i = n.intValue()) & 0xFFFFFFFFL) != n.longValue())) {
            throw new ConversionException("\"" + string + "\" is not a valid unsigned integer value.");
        }
        // i is the signed pattern, so 4294967295 is passed as -1.
        return new UnsignedInteger(i);
    }
}
