/*
 * Maps duplex codes held as strings to Unknown, Half or Full, each with a display label.
 * getTypeByValue does the reverse lookup.
 */
package com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

/**
 * Ethernet Duplex
 */
@SuppressWarnings({"unused", "DuplicateStringLiteralInspection"})
public enum EthernetDuplex implements Labeled, Serializable {

    UNKNOWN ("1",  "Unknown"),
    HALF ("2",  "Half"),
    FULL ("3",  "Full");

    private final String value;
    private final String label;

    EthernetDuplex (String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String getDisplayName() {
        return label;
    }

    // Exact string comparison over the three constants: "3" gives FULL. An unmatched code or null
    // returns null rather than UNKNOWN, so callers see those two cases differently.
    public static EthernetDuplex getTypeByValue(String value) {
        for (EthernetDuplex duplex : values()) {
            if (duplex.value.equals(value))
                return duplex;
        }
        return null;
    }

}
