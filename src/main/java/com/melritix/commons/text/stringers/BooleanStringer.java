/*
 * Converts Boolean to and from text, rejecting null in both directions with
 * IllegalArgumentException.
 */
package com.melritix.commons.text.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;

import net.jcip.annotations.Immutable;

@Immutable
public final class BooleanStringer implements Stringer<Boolean> {

    @Override
    public Class<Boolean> getType() {
        return Boolean.class;
    }

    @Override
    public String toString(Boolean object) {
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        // The output is lowercase "true" or "false", which fromString reads back.
        return object.toString();
    }

    @Override
    public Boolean fromString(String string) throws ConversionException {
        if (string == null) {
            throw new IllegalArgumentException("string is null");
        }
        // Matching ignores case, so "TRUE" and "False" are accepted. Surrounding spaces, or forms
        // such as "1" or "yes", raise ConversionException.
        if (string.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        } else if (string.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        } else {
            throw new ConversionException("\"" + string + "\" is not a valid boolean value.");
        }
    }
}
