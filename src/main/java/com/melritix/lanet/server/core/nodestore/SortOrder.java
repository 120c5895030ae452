/*
 * Two sort directions, each carrying the lowercase label that getDisplayName returns to satisfy
 * the Labeled interface.
 */
package com.melritix.lanet.server.core.nodestore;

import com.melritix.commons.util.Labeled;

public enum SortOrder implements Labeled {
    TOP("top"),
    BOTTOM("bottom");

    private final String displayName;

    SortOrder(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
