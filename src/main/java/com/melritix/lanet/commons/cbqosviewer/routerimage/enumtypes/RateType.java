/*
 * Maps rate unit codes "0" to "3" to constants whose description is the unit text used as the
 * display name.
 */
package com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

/**
 * RateType
 */
@SuppressWarnings({"unused", "MissortedModifiers"})
public enum RateType implements Labeled, Serializable {

    DEFAULT("0",    ""),
    BPS("1",        "bps"),
    PERCENTAGE("2",  "percentage"),
    CPS("3",        "cps");


    private final String value;
    private final String description;

    RateType(String value, String description)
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

    // Exact match on the code: "2" gives PERCENTAGE, "0" gives DEFAULT with an empty display name,
    // and unmatched codes return null.
    public static RateType getTypeByValue(String value)
    {
        for(RateType t : values())
        {
            if(t.value.equals(value))
                return t;
        }
        return null;
    }

}
