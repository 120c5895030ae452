/*
 * Names the kinds of router object handled by the cbqosviewer package, from policy map and class
 * map down to individual actions. They are keyed by the string codes "1" to "8", and each carries
 * a display label.
 */
package com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

/**
 * level 1 nodes objects
 */
@SuppressWarnings({"unused", "MissortedModifiers", "DuplicateStringLiteralInspection"})
public enum RouterObjectType implements Labeled, Serializable {

    // Labels are not uniform: TRAFFICSHAPING and POLICEACTION display as "TrafficShaping" and
    // "PoliceAction" without a space, unlike the other labels.
    POLICYMAP("1",  "Policy Map"),
    CLASSMAP("2",   "Class Map"),
    MATCHSTATEMENT("3",   "Match Statement"),
    QUEUEINGACTION("4",  "Queueing Action"),
    RANDOMDETECT("5",    "Random Detect"),
    TRAFFICSHAPING("6",  "TrafficShaping"),
    POLICEACTION("7",  "PoliceAction"),
    SETACTION("8", "Set Action");

    private final String value;
    private final String description;

    RouterObjectType(String value, String description)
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

    // Linear exact-match lookup: "7" gives POLICEACTION, and an unknown code or null returns null.
    public static RouterObjectType getTypeByValue(String value)
    {
        for(RouterObjectType t : values())
        {
            if(t.value.equals(value))
                return t;
        }
        return null;
    }
}
