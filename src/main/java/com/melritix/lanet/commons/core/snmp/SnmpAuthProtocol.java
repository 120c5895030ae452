/*
 * Lists the SNMP v3 authentication choices, each with a label for display, and looks up a constant
 * by its exact name.
 */
package com.melritix.lanet.commons.core.snmp;

import com.melritix.commons.util.Labeled;

public enum SnmpAuthProtocol implements Labeled {
    NONE("None"),
    MD5("MD5"),
    SHA("SHA");

    private String displayName;

    SnmpAuthProtocol(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Matches against the constant name, such as "MD5" or "NONE", not the display label. The match
     * is case-sensitive, so "md5" or null throws IllegalArgumentException.
     */
    public static SnmpAuthProtocol getEnumForName(String name) {
        for (SnmpAuthProtocol type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No SnmpAuthProtocol with name: " + name);
    }
}
