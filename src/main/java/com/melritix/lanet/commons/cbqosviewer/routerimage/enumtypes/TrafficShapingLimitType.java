/*
 * Maps the shaping-limit unit codes "1" and "2" of a MIB parameter to AVERAGE and PEAK, whose
 * lowercase descriptions also serve as display names.
 */
package com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

/**
 * Possible values for "CBQoS Traffic Shaping Limit Units Type" MIB parameters.
 */
public enum TrafficShapingLimitType implements Labeled, Serializable {
    AVERAGE("1", "average"),
    PEAK("2", "peak");

    private final String value;
    private final String description;

    TrafficShapingLimitType(final String value, final String description) {
        this.value = value;
        this.description = description;
    }

    public String value() {
        return this.value;
    }

    @Override
    public String getDisplayName() {
        return this.description;
    }

    public static TrafficShapingLimitType getTypeByValue( final String value ) {
        for(final TrafficShapingLimitType t : TrafficShapingLimitType.values()){
            // The comparison runs on the stored code, so a null or unknown value such as "3"
            // matches nothing and the method returns null.
            if (t.value.equals(value)) return t;
        }
        return null;
    }
}
