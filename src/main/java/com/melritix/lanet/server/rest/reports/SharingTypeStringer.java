/*
 * Converts SharingType to and from its string value, matching input against each constant's string
 * while ignoring case.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.util.ValidationUtils;

public class SharingTypeStringer implements Stringer<SharingType> {

    /**
     * values() returns a fresh array on each call, so it is taken once here and reused.
     */
    private static final SharingType[] ALL_TYPES = SharingType.values();

    public Class<SharingType> getType() {
        return SharingType.class;
    }

    @Override
    public String toString(SharingType t) {
        ValidationUtils.checkNull(t);
        return t.getStringValue();
    }

    @Override
    public SharingType fromString(String s) throws ConversionException {
        for (SharingType type : ALL_TYPES) {
            if (type.getStringValue().equalsIgnoreCase(s)) {
                return type;
            }
        }
        // Reached for null or unmatched input, since equalsIgnoreCase returns false for null.
        throw new ConversionException("Could not find a Sharing Type based on the SharingType Class");
    }
}
