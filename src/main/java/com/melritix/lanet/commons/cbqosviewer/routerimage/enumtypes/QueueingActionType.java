/*
 * Maps queueing bandwidth codes to constants that carry both a short unit suffix and a longer
 * display description.
 */
package com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

/**
 * QueueingActionType
 */
@SuppressWarnings({"unused", "MissortedModifiers"})
public enum QueueingActionType implements Labeled, Serializable {

    DEFAULT("0",  "", ""),
    KBPS("1",    "kbps", "kbps"),
    PERCENTAGE("2",  "%", "Percent"),
    PERCENTAGEREMAINING("3",  "% Remaining", "Percent Remaining");


    private final String value;
    // Short suffix shown beside a number, e.g. "%" for PERCENTAGE, whereas getDisplayName returns
    // the spelled-out "Percent".
    private final String unit;
    private final String description;

    QueueingActionType(String value, String unit, String description)
    {
        this.value = value;
        this.unit = unit;
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    @Override
    public String getDisplayName() {
        return description;
    }

    // Exact string lookup: "0" gives DEFAULT, whose unit and description are both empty strings,
    // and an unmatched code returns null.
    public static QueueingActionType getTypeByValue(String value)
    {
        for(QueueingActionType t : values())
        {
            if(t.value.equals(value))
                return t;
        }
        return null;
    }

}
