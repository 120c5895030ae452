/*
 * Lists the class-map types, each pairing a lowercase type keyword with a display name, and offers
 * two lookups: one by keyword and one by class name.
 */
package com.melritix.lanet.commons.core.qos.classmap;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMapTypeQueuings;

public enum ClassMapType implements Labeled {

    QOS("qos", "QoS"), QUEUING("queuing", "Queuing"), CONTROL_PLANE("control-plane", "Control Plane"), NETWORK_QOS("network-qos", "Network QoS")
    ;

    private final String type;
    private final String displayName;

    ClassMapType(String type, String displayName) {
        ValidationUtils.checkEmptyString(type);
        ValidationUtils.checkEmptyString(displayName);
        this.type = type;
        this.displayName = displayName;
    }

    public String getType() {
        return type;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Linear, case-insensitive scan: "QUEUING" returns QUEUING, and an unknown or null keyword
     * falls through to return null.
     */
    public static ClassMapType getClassMapTypeFromType(String type) {
        for (ClassMapType v : ClassMapType.values()) {
            if (v.type.equalsIgnoreCase(type)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Returns only QUEUING or QOS, never CONTROL_PLANE or NETWORK_QOS, and defaults to QOS for any
     * class not recognised as a queuing class.
     */
    public static ClassMapType getClassMapTypeForClass(String className) {
        if (ClassMapTypeQueuings.isTypeQueuingClass(className)) {
            return QUEUING;
        }
        return QOS;
    }
}
