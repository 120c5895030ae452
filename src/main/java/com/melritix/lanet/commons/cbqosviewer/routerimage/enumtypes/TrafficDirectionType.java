/*
 * Maps the traffic-direction codes of a MIB parameter to enum constants, each carrying a numeric
 * code string, a lowercase name, a display label and a short label. The two static lookups scan
 * values() in declaration order and return the first constant whose code or name matches exactly,
 * or null when nothing matches, so callers must handle a null result.
 */
package com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

/**
 * Possible values for "Traffic Direction" MIB parameters.
 */
public enum TrafficDirectionType implements Labeled, Serializable {
    /**
     * NONE uses "-1" as its code and empty strings for its name and short label, so
     * getTypeByString("") returns NONE.
     */
    NONE("-1", "", "None", ""),
    INPUT("1", "input", "Input", "In"),
    OUTPUT("2", "output", "Output", "Out");

    private final String value;
    private final String string;
    private final String description;
    private final String shortName;

    TrafficDirectionType( final String value, final String string, final String description, final String shortName ) {
        this.value = value;
        this.string = string;
        this.description = description;
        this.shortName = shortName;
    }

    public String value() {
        return value;
    }

    @Override
    public String getDisplayName() {
        return description;
    }

    public String string() {
        return string;
    }

    public String getShortName() {
        return shortName;
    }

    public static TrafficDirectionType getTypeByValue( final String value ) {
        for(final TrafficDirectionType t : TrafficDirectionType.values()){
            // t.value is never null, so a null argument fails every comparison and the method
            // returns null rather than throwing.
            if (t.value.equals(value)) return t;
        }
        return null;
    }

    public static TrafficDirectionType getTypeByString( final String str ) {
        for(final TrafficDirectionType t : TrafficDirectionType.values()) {
            if (t.string.equals(str)) return t;
        }
        return null;
    }
}
