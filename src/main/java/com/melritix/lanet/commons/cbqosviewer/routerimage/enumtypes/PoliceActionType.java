/*
 * Maps policing action codes, held as strings, to constants. Each constant's hyphenated
 * description, such as "set-dscp-transmit", serves as its display name.
 */
package com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

/**
 * PoliceActionType
 */
@SuppressWarnings({"unused", "MissortedModifiers", "SpellCheckingInspection"})
public enum PoliceActionType implements Labeled, Serializable {

    // Codes run from "1" to "8" and then jump to "10"; no constant has "9", so getTypeByValue("9")
    // returns null.
    TRANSMIT("1",        "transmit"),
    SETIPDSCP("2",      "set-dscp-transmit"),
    SETIPPRECEDENCE("3", "set-prec-transmit"),
    SETQOSGEOUP("4",     "set-qos-transmit"),
    DROP("5",            "drop"),
    SETMPLSEXP("6",      "set-mpls-exp-topmost-transmit"),
    SETATMCLP("7",       "set-clp-transmit"),
    SETFRDE("8",         "set-fre-de-transmit"),
    SETDISCARDCLASS("10","set-discard-class-transmit");

    private final String value;
    private final String description;

    PoliceActionType(String value, String description)
    {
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

    // Codes are compared as whole strings, so "10" gives SETDISCARDCLASS and never matches "1",
    // which gives TRANSMIT; unmatched input returns null.
    public static PoliceActionType getTypeByValue(String value)
    {
        for(PoliceActionType t : values())
        {
            if(t.value.equals(value))
                return t;
        }
        return null;
    }

}
