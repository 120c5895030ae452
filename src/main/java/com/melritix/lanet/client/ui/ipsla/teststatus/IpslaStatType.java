package com.melritix.lanet.client.ui.ipsla.teststatus;

import java.io.Serializable;

/**
 * This enum identifies the two possible ways we might display data in the test status
 * table: Current or the Averages.
 */
public enum IpslaStatType implements Serializable {
    Current,
    Averages;

    private String displayName;

    private IpslaStatType() {
    }

    /**
     * Matches the exact, case-sensitive constant name first, then the ordinal strings "0" and "1".
     * Any other input, null included, throws IllegalArgumentException.
     */
    public static IpslaStatType getEnumForName(String name) {
        for (IpslaStatType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }

        // Numeric names: Current is 0 and Averages is 1
        if ("0".equals(name)) {
            return Current;
        }

        if ("1".equals(name)) {
            return Averages;
        }

        throw new IllegalArgumentException("No IpslaStatType with name: " + name);
    }
}
