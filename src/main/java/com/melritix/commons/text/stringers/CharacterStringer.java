/*
 * Converts a Character to and from its numeric code written in decimal, not the character itself.
 * For example, 'A' becomes "65" and "65" becomes 'A'. One US-locale integer format with grouping
 * off is shared and locked on each use.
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
public class CharacterStringer implements Stringer<Character> {

    @GuardedBy("self")
    private final NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);

    public CharacterStringer() {
        format.setGroupingUsed(false);
    }

    @Override
    public Class<Character> getType() {
        return Character.class;
    }

    @Override
    public String toString(Character object) {
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        synchronized (format) {
            // charValue widens to a number here, so the output is the code in decimal.
            return format.format(object.charValue());
        }
    }

    @Override
    public Character fromString(String string) throws ConversionException {
        if (string == null) {
            throw new IllegalArgumentException("string is null");
        }
        char c;
        int i;
        ParsePosition pos = new ParsePosition(0);
        Number n;
        synchronized (format) {
            n = format.parse(string, pos);
        }
        // Rejects an empty parse, leftover text, negative values, and values beyond int range
        // (where intValue differs from longValue). It also rejects codes above Character.MAX_VALUE
        // (65535); for example, "70000" passes the int check but fails this last one.
        if (((n == null) || (pos.getIndex() != string.length())) ||
                     ((i = n.intValue()) < 0) || (i != n.longValue()) || (i > Character.MAX_VALUE)) {
            throw new ConversionException("not a char value: " + string);
        }
        c = (char) i;
        return c;
    }
}
