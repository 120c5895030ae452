/*
 * Maps a two-valued code, "1" or "2", to NONE or NOT, shown as "Match" or "Match Not".
 */
package com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

/**
 * MatchNotType
 */
@SuppressWarnings({"MissortedModifiers", "unused"})
public enum MatchNotType implements Labeled, Serializable {

    NONE ("1",  "Match"),
    NOT ("2",  "Match Not");

    private final String value;
    private final String description;

    MatchNotType(String value, String description) {
        this.value = value;
        this.description = description;
    }

    public String value() {
        return value;
    }
    @Override
    public String getDisplayName() {
        return description;
    }

    // Returns the constant whose code equals the argument exactly; any other string, including
    // null, gives null.
    public static MatchNotType getTypeByValue(String value) {
        for (MatchNotType t : values()) {
            if (t.value.equals(value))
                return t;
        }
        return null;
    }

}
