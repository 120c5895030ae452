package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.Labeled;

/**
 * Has no numeric MIB value or lookup. StpPortConnection produces only ROOT, DESIGNATED and
 * BLOCKED.
 */
public enum StpPortType implements Labeled {

    /** Port Type: root */
    ROOT("Root"),

    /** Port Type: designated */
    DESIGNATED("Designated"),

    /** Port Type: blocked */
    BLOCKED("Blocked"),

    /** Port Type: disabled. */
    DISABLED("Disabled"),

    /** Port Type: broken. */
    BROKEN("Broken");

    private final String displayName;

    StpPortType(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return this.displayName;
    }
}
