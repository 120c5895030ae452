/*
 * Holds an ordered list of ThresholdLevel entries plus a direction flag: when isGreaterThan is
 * true, a value matches a level at or above its value; otherwise it must be strictly below.
 */
package com.melritix.lanet.server.core.topologyFlowManager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

class Threshold {
    private final boolean isGreaterThan;
    private final ImmutableList<ThresholdLevel> levels;

    /**
     * levels may be empty, in which case every non-null value evaluates to NORMAL.
     */
    Threshold(boolean isGreaterThan, List<ThresholdLevel> levels) {
        ValidationUtils.checkNull(levels);
        this.isGreaterThan = isGreaterThan;
        this.levels = CollectionUtils.toImmutableList(levels);
    }

    public boolean isGreaterThan() {
        return isGreaterThan;
    }

    public ImmutableList<ThresholdLevel> getLevels() {
        return levels;
    }
}
