/*
 * Maps the TruthValue codes "1" and "2" to TRUE and FALSE, with capitalized display labels.
 */
package com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

/**
 * Possible values when a MIB parameter is of type TruthValue.
 */
public enum TruthValueType implements Labeled, Serializable {
    TRUE("1", "True"),
    FALSE("2", "False");

    private final String value;
    private final String description;

    TruthValueType(final String value, final String description) {
        this.value = value;
        this.description = description;
    }

    public String value() {
        return this.value;
    }

    @Override
    public String getDisplayName() {
        return this.description;
    }

    public static TruthValueType getTypeByValue( final String value ) {
        for (final TruthValueType t : TruthValueType.values()) {
            // A code other than "1" or "2", including "0" or null, falls through the loop and
            // yields null rather than a default, so callers must not assume FALSE.
            if (t.value.equals(value)) return t;
        }
        return null;
    }
}
