/*
 * Converts Float to and from text. Formatting uses Float.toString with a trailing ".0" removed.
 * Parsing uses a US-locale NumberFormat with no grouping, locked on each use.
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
public class FloatStringer implements Stringer<Float> {

    @GuardedBy("self")
    private final NumberFormat format = NumberFormat.getNumberInstance(Locale.US);

    public FloatStringer() {
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(Integer.MAX_VALUE);
    }

    @Override
    public Class<Float> getType() {
        return Float.class;
    }

    @Override
    public String toString(Float object) {
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        // use Float.toString() and strip a trailing ".0"
        String s = object.toString();
        // Only a whole-number result ends in ".0", so 3.0f becomes "3" while 2.5f stays "2.5".
        if (s.endsWith(".0")) {
            s = s.substring(0, s.length() - 2);
        }
        return s;
    }

    @Override
    public Float fromString(String string) throws ConversionException {
        if (string == null) {
            throw new IllegalArgumentException("string is null");
        }
        ParsePosition pos = new ParsePosition(0);
        Number n;
        synchronized (format) {
            n = format.parse(string, pos);
        }
        // The whole string must be consumed; "2.5f" stops at "f" and fails.
        if ((n == null) || (pos.getIndex() != string.length())) {
            throw new ConversionException("\"" + string + "\" is not a valid float value.");
        }
        // floatValue narrows the parsed number, so digits beyond float precision are rounded. For
        // example, "0.1" returns the float nearest to 0.1.
        return n.floatValue();
    }
}
