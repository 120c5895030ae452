/*
 * Converts between UnsignedLong and plain decimal text, formatting the raw 64 bits as unsigned and
 * parsing only digit strings that fit in 64 unsigned bits.
 */
package com.melritix.commons.text.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.text.Stringer;

import java.util.regex.Pattern;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class UnsignedLongStringer implements Stringer<UnsignedLong> {

    /**
     * Screens out any non-digit before parsing, because parseUnsignedLong alone would accept a
     * leading '+'.
     */
    private static final Pattern DIGITS = Pattern.compile("[0-9]+");

    @Override
    public Class<UnsignedLong> getType() {
        return UnsignedLong.class;
    }

    /**
     * Formats the full 64-bit unsigned value, so a stored -1 gives "18446744073709551615".
     */
    @Override
    public String toString(UnsignedLong object) {
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        return Long.toUnsignedString(object.getUnsignedValue());
    }

    @Override
    public UnsignedLong fromString(String string) throws ConversionException {
        if (string == null) {
            throw new IllegalArgumentException("string is null");
        }
        // Only plain decimal digits from 0 to 18446744073709551615 are accepted; a sign, a
        // grouping separator or a larger value is rejected.
        if (!DIGITS.matcher(string).matches()) {
            throw new ConversionException("\"" + string + "\" is not a valid unsigned long value.");
        }
        try {
            // The pattern does not bound the length, so the range check happens here.
            // "18446744073709551616" passes the pattern, but parseUnsignedLong throws on it, and
            // that becomes a ConversionException.
            return new UnsignedLong(Long.parseUnsignedLong(string));
        } catch (NumberFormatException nfe) {
            throw new ConversionException("\"" + string + "\" is not a valid unsigned long value.", nfe);
        }
    }
}
