package com.melritix.lanet.commons.core.wan;

import com.melritix.commons.util.Labeled;

/**
 * Three WAN classifications, each carrying the label that getDisplayName returns for display
 * through the Labeled interface.
 */
public enum WanType implements Labeled {
    STANDARD("WAN"),
    XCON("XCon"),
    NONE("None");

    private String displayName;

    WanType(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return this.displayName;
    }
}
