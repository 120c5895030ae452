/*
 * The two actions a display filter entry can take, show or hide, each with a label returned by
 * getDisplayName.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

public enum FilterEntryAction implements Labeled, Serializable {
    SHOW("Show"), HIDE("Hide");

    private final String displayName;

    @Override
    public String getDisplayName() {
        return displayName;
    }

    FilterEntryAction(String displayName) {
        this.displayName = displayName;
    }
}
