/*
 * Pairs a FlowStatus with the boundary value at which a metric reaches it; the evaluator compares
 * a metric value with this boundary and returns the status on the first match.
 */
package com.melritix.lanet.server.core.topologyFlowManager;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.FlowStatus;

public class ThresholdLevel {
    private final FlowStatus level;
    private final Number value;

    public ThresholdLevel(FlowStatus level, Number value) {
        ValidationUtils.checkNull(level);
        ValidationUtils.checkNull(value);
        this.level = level;
        this.value = value;
    }

    public FlowStatus getLevel() {
        return level;
    }

    public Number getValue() {
        return value;
    }
}
