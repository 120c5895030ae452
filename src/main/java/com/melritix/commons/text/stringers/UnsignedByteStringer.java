/*
 * Converts UnsignedByte to and from decimal text. Formatting writes the object's longValue.
 * Parsing accepts only whole numbers from 0 to 255 and stores them as a signed byte bit pattern.
 * One US-locale integer format with grouping off is locked on each use.
 */
package com.melritix.commons.text.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.text.Stringer;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class UnsignedByteStringer implements Stringer<UnsignedByte> {

    @GuardedBy("self")
    private final NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);

    public UnsignedByteStringer() {
        format.setGroupingUsed(false);
    }

    @Override
    public Class<UnsignedByte> getType() {
        return UnsignedByte.class;
    }

    @Override
    public String toString(UnsignedByte t) {
        if (t == null) {
            throw new IllegalArgumentException("object is null");
        }
        synchronized (format) {
            return format.format(t.longValue());
        }
    }

    @Override
    public UnsignedByte fromString(String string) throws ConversionException {
        if (string == null) {
            throw new IllegalArgumentException("string is null");
        }
        byte b;
        ParsePosition pos = new ParsePosition(0);
        Number n;
        synchronized (format) {
            n = format.parse(string, pos);
        }
        if (((n == null) || (pos.getIndex() != string.length())) ||
                     (((b = n.byteValue()) & 0xFF) != n.longValue())) {
            throw new ConversionException("\"" + string + "\" is not a valid unsigned byte value.");
        }
        // b is the signed pattern, so 255 is passed as -1.
        return new UnsignedByte(b);
    }
}
