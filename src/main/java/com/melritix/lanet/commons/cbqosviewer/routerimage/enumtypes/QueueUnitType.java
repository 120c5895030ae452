/*
 * Maps the unit codes "1", "2" and "3" to packets, cells and bytes, with the lowercase unit word
 * as display name.
 */
package com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

/**
 * QueueUnit type
 */
@SuppressWarnings({"unused", "MissortedModifiers"})
public enum QueueUnitType implements Labeled, Serializable {

    PACKETS("1", "packets"),
    CELLS("2", "cells"),
    BYTES("3",  "bytes");


    private final String value;
    private final String description;

    QueueUnitType(String value, String description)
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

    // Linear exact-match lookup: "3" gives BYTES, and an unmatched code or null gives null.
    public static QueueUnitType getTypeByValue(String value)
    {
        for(QueueUnitType t : values())
        {
            if(t.value.equals(value))
                return t;
        }
        return null;
    }

}
