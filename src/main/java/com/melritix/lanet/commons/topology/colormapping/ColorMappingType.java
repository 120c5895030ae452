/*
 * Kinds of color mapping, each with a display label, plus a shared Stringer for text conversion.
 */
package com.melritix.lanet.commons.topology.colormapping;

import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.EnumStringer;
import com.melritix.commons.util.Labeled;

public enum ColorMappingType implements Labeled {
    PORT("Port"),
    DSCP("DSCP"),
    IP_ADDRESS("IP Address"),
    BYTE_COUNT("Byte Count"),
    RATE("Rate"),
    PERFORMANCE("Performance"),
    DISPLAY_FILTER("Display Filter Colors");

    private String displayName;

    /**
     * Built from the enum class itself, so adding a constant needs no change here.
     */
    public static final Stringer<ColorMappingType> Parse = new EnumStringer<ColorMappingType>(ColorMappingType.class);

    private ColorMappingType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

}
