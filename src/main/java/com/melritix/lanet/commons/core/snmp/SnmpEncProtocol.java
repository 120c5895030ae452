/*
 * Lists SNMP v3 privacy (encryption) protocols with display labels, and looks up a constant by its
 * exact name.
 */
package com.melritix.lanet.commons.core.snmp;

import com.melritix.commons.util.Labeled;

public enum SnmpEncProtocol implements Labeled {
    NONE("None"),
    CBC_DES("DES"),
    TRIPLE_DES("3-DES"),
    AES("AES 128-bit"),
    AES_192("AES 192-bit"),
    /**
     * This shares its label with AES_192, and AES_256_NON_STD shares one with AES_256, so labels
     * cannot identify a constant.
     */
    AES_192_NON_STD("AES 192-bit"),
    AES_256("AES 256-bit"),
    AES_256_NON_STD("AES 256-bit");

    private String displayName;

    SnmpEncProtocol(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Matches against the constant name, such as "AES_192_NON_STD", not the label. The match is
     * case-sensitive, and an unknown name or null throws IllegalArgumentException.
     */
    public static SnmpEncProtocol getEnumForName(String name) {
        for (SnmpEncProtocol type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No SnmpEncProtocol with name: " + name);
    }

}
