/*
 * Identity conversion for String. Both directions return the input unchanged and reject null with
 * IllegalArgumentException.
 */
package com.melritix.commons.text.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;

import net.jcip.annotations.Immutable;

@Immutable
public final class StringStringer implements Stringer<String> {

    @Override
    public Class<String> getType() {
        return String.class;
    }

    @Override
    public String toString(String string) {
        if (string == null) {
            throw new IllegalArgumentException("string is null");
        }
        return string;
    }

    @Override
    public String fromString(String string) throws ConversionException {
        if (string == null) {
            throw new IllegalArgumentException("string is null");
        }
        // Any non-null string, including an empty one, round-trips unchanged.
        return string;
    }
}
