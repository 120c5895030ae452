/*
 * Maps interface operational-status codes, held as the strings "1" to "7", to constants whose
 * lowercase description serves as the display name.
 */
package com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

/**
 * ifOperStatusType
 */
@SuppressWarnings({"MissortedModifiers", "unused", "SpellCheckingInspection"})
public enum IfOperStatusType implements Labeled, Serializable {

    // Display names are descriptions, not constant names: LLDOWN shows as "lower layer down" and
    // NOT_PRESENT as "not present".
    UP        ("1"   ,  "up"),
    DOWN      ("2"   ,  "down"),
    TESTING   ("3"   ,  "testing"),
    UNKNOWN   ("4"   ,  "unknown"),
    DORMANT   ("5"   ,  "dormant"),
    NOT_PRESENT ("6"   ,  "not present"),
    LLDOWN    ("7"   ,  "lower layer down");

    private final String value;
    private final String description;

    IfOperStatusType(String value, String description) {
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

    // Exact string match with no trimming or parsing: "7" gives LLDOWN, while " 7", "07" or null
    // return null.
    public static IfOperStatusType getTypeByValue(String value) {
        for (IfOperStatusType t : values()) {
            if (t.value.equals(value))
                return t;
        }
        return null;
    }

}
