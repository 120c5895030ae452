/*
 * Converts DSCP values between an unsigned byte and text, preferring standard per-hop-behavior
 * display names. toString shows a known DSCP number as its StandardDscp display name and otherwise
 * shows the plain number. fromString first looks the text up as a display name and otherwise
 * parses it as a number.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.values;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.UnsignedByteStringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.StandardDscp;

public class DscpUByteStringer implements Stringer<UnsignedByte> {
    /**
     * A single numeric stringer is kept per instance and reused for the fallback parsing in
     * fromString.
     */
    private final UnsignedByteStringer stringer = new UnsignedByteStringer();

    public Class<UnsignedByte> getType() {
        return UnsignedByte.class;
    }

    @Override
    public String toString(final UnsignedByte value) {
        ValidationUtils.checkNull(value);

        int dscpNumber = value.intValue();
        StandardDscp standardDscp = StandardDscp.getEnumOrNullForValue(dscpNumber);
        if (standardDscp != null) {
            return standardDscp.getDisplayName();
        }
        return value.toString();
    }

    @Override
    public UnsignedByte fromString(final String string) throws ConversionException {
        ValidationUtils.checkNull(string);

        StandardDscp standardDscp = StandardDscp.getEnumOrNullForDisplayName(string, true);
        if (standardDscp != null) {
            return new UnsignedByte((byte) standardDscp.getValue());
        }

        try {
            // Display-name matching comes first, so a name wins over numeric parsing. The numeric
            // failure is replaced by a message naming both accepted forms, and the original
            // exception is not attached.
            return stringer.fromString(string);
        } catch (ConversionException ce) {
            throw new ConversionException("\"" + string + "\" is not a valid Per Hop Behavior (PHB) code or DSCP value.");
        }
    }

}
