/*
 * Maps the string codes "1" to "5" to constants labeled Precedence, DSCP, Discard Class, L2 COS
 * and ATM CLP, with the label as display name.
 */
package com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

/**
 * RED
 */
@SuppressWarnings({"unused", "MissortedModifiers"})
public enum REDActionType implements Labeled, Serializable {

    PRECEDENCE("1", "Precedence"),
    DSCP("2",  "DSCP"),
    DISCARDCLASS("3",   "Discard Class"),
    L2COS("4",   "L2 COS"),
    ATMCLP("5",      "ATM CLP");

    private final String value;
    private final String description;

    REDActionType(String value, String description)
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

    // Exact, case-sensitive string match over the five constants; anything else, including null,
    // returns null.
    public static REDActionType getTypeByValue(String value)
    {
        for(REDActionType t : values())
        {
            if(t.value.equals(value))
                return t;
        }
        return null;
    }

}
