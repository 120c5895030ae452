/*
 * Which endpoint of a flow an address rule checks: source, destination, or either, with short
 * labels for display.
 */
package com.melritix.lanet.commons.topology.colormapping;

import com.melritix.commons.util.Labeled;

public enum AttributeDirection implements Labeled {

    BOTH("Src or Dst"),
    SOURCE("Src"),
    DESTINATION("Dst");

    AttributeDirection(String displayName) {
        this.displayName = displayName;
    }

    private String displayName;

    @Override
    public String getDisplayName() {
        return this.displayName;
    }
}
