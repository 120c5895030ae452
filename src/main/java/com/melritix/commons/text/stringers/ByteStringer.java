/*
 * Converts Byte to and from plain decimal text. It uses one US-locale integer NumberFormat with
 * grouping turned off, so no thousands separators are written or accepted. The format holds
 * mutable state, so each format and parse call locks on it.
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
public class ByteStringer implements Stringer<Byte> {

    /**
     * Used as its own lock; any new use of this format must also synchronize on it.
     */
    @GuardedBy("self")
    private final NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);

    public ByteStringer() {
        format.setGroupingUsed(false);
    }

    @Override
    public Class<Byte> getType() {
        return Byte.class;
    }

    @Override
    public String toString(Byte object) {
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        synchronized (format) {
            return format.format(object.byteValue());
        }
    }

    @Override
    public Byte fromString(String string) throws ConversionException {
        if (string == null) {
            throw new IllegalArgumentException("string is null");
        }
        byte b;
        ParsePosition pos = new ParsePosition(0);
        Number n;
        synchronized (format) {
            n = format.parse(string, pos);
        }
        // Parsing fails when nothing parses, or when characters are left over (for example "12a"
        // stops at "a"). It also fails when the number does not fit a byte: "200" parses to 200,
        // but byteValue gives -56, which differs from 200.
        if (((n == null) || (pos.getIndex() != string.length())) ||
                     ((b = n.byteValue()) != n.longValue())) {
            throw new ConversionException("\"" + string + "\" is not a valid byte value.");
        }
        return b;
    }
}
