/*
 * Converts between UnsignedShort and decimal text through one US integer NumberFormat per
 * instance. It locks on that format for each format and parse call, because NumberFormat keeps
 * mutable state.
 */
package com.melritix.commons.text.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.text.Stringer;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class UnsignedShortStringer implements Stringer<UnsignedShort> {

    @GuardedBy("self")
    private final NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);

    public UnsignedShortStringer() {
        // Without this, 65535 would be written as "65,535". Parsing would stop at the comma of
        // "65,535", so that input is rejected by the index check.
        format.setGroupingUsed(false);
    }

    @Override
    public Class<UnsignedShort> getType() {
        return UnsignedShort.class;
    }

    @Override
    public String toString(UnsignedShort object) {
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        synchronized (format) {
            return format.format(object.longValue());
        }
    }

    @Override
    public UnsignedShort fromString(String string) throws ConversionException {
        if (string == null) {
            throw new IllegalArgumentException("string is null");
        }
        short s;
        // The position lets the check below reject trailing text. Parse stops at the first
        // character it cannot use, so "12a" yields 12 with the index at 2, not 3.
        ParsePosition pos = new ParsePosition(0);
        Number n;
        synchronized (format) {
            // Parse returns null and leaves the index at 0 when nothing at the start reads as a
            // number, for example with an empty string.
            n = format.parse(string, pos);
        }
        // Only 0 to 65535 is accepted. Masking with 0xFFFF reads the short as unsigned, so "65535"
        // gives -1, which masks back to 65535 and matches. "65536" masks to 0 and "-1" to 65535, so
        // both are rejected.
        if (((n == null) || (pos.getIndex() != string.length())) ||
                     (((s = n.shortValue()) & 0xFFFF) != n.longValue())) {
            throw new ConversionException("\"" + string + "\" is not a valid unsigned short value.");
        }
        return new UnsignedShort(s);
    }
}
