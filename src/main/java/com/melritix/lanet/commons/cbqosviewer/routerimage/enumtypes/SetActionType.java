/*
 * Maps colon-separated hex byte strings to set-action constants, each with a display label.
 */
package com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

/**
 * SetActionType
 */
@SuppressWarnings({"MissortedModifiers", "unused", "SpellCheckingInspection"})
public enum SetActionType implements Labeled, Serializable {

    // The codes differ only in their first byte, which has exactly one bit set, stepping from 80
    // down to 01.
    IPDSCP("80:00:00:00",    "IP DSCP"),
    IPPRECEDENCE("40:00:00:00", "IP Precedence"),
    QOSGROUPNUMBER("20:00:00:00","QOS Group Number"),
    FRDEBIT("10:00:00:00",       "FR DE Bit"),
    ATMCLPBIT("08:00:00:00",     "ATM CLP Bit"),
    L2COS("04:00:00:00",         "L2 COS"),
    MPLSEXP("02:00:00:00",     "MPLS Exponent"),
    DISCARDCLASS("01:00:00:00",  "Discard Class");

    private final String value;
    private final String description;

    SetActionType(String value, String description) {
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

    // Matches the whole string exactly, so format and case matter: "80:00:00:00" gives IPDSCP,
    // while "80:0:0:0", "c0:00:00:00" or null returns null.
    public static SetActionType getTypeByValue(String value) {
        for (SetActionType t : values()) {
            if (t.value.equals(value))
                return t;
        }
        return null;
    }
}
