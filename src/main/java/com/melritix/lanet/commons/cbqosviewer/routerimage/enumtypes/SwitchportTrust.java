/*
 * Maps switchport trust codes "1" to "4" to untrusted or to trusting CoS, IP precedence or DSCP,
 * each with a display label.
 */
package com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

/**
 * SwitchportTrust
 */
@SuppressWarnings({"unused", "DuplicateStringLiteralInspection"})
public enum SwitchportTrust implements Labeled, Serializable {

    UNTRUSTED("1",  "Untrusted"),
    TRUST_COS ("2",   "Trust CoS"),
    TRUST_PREC ("3",   "Trust IP Precedence"),
    TRUST_DSCP ("4",   "Trust DSCP");

    private final String value;
    private final String label;

    SwitchportTrust (String value, String label) {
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

    // Exact string comparison: "4" gives TRUST_DSCP, and an unmatched code or null returns null
    // rather than UNTRUSTED.
    public static SwitchportTrust getTypeByValue(String value) {
        for (SwitchportTrust duplex : values()) {
            if (duplex.value.equals(value))
                return duplex;
        }
        return null;
    }

}
