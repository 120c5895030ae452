/*
 * Maps class-map match criteria codes, held as strings, to constants whose description doubles as
 * the display name. getTypeByValue looks up the constant for a code string.
 */
package com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

/**
 * CBQoSClassMapMatchType
 */
@SuppressWarnings({"MissortedModifiers", "unused"})
public enum ClassMatchType implements Labeled, Serializable {

    MatchNone ("1"  ,  ""),
    MatchAll  ("2" ,  "match-all"),
    MatchAny  ("3" ,  "match-any");


    private final String value;
    private final String description;

    ClassMatchType(String value, String description) {
        this.value = value;
        this.description = description;
    }

    public String value() {
        return value;
    }
    public String description() {
        return description;
    }

    // Linear search comparing code strings exactly: "2" gives MatchAll, while an unknown code or
    // null gives null, because equals(null) is false.
    public static ClassMatchType getTypeByValue(String value) {
        for (ClassMatchType t : values()) {
            if (t.value.equals(value))
                return t;
        }
        return null;
    }

    @Override
    public String getDisplayName() {
        return description;
    }

}
