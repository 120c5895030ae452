package com.melritix.lanet.server.telemetry.asyncsampled;

import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;

/**
 * The flow rate of one flow type, in flows per second, in the flow rates telemetry sample.
 */
public class FlowRateData {
    private final FlowTechnologyType flowType;
    private final double flowRate;

    public FlowRateData(FlowTechnologyType flowType, double flowRate) {
        this.flowType = flowType;
        this.flowRate = flowRate;
    }

    public FlowTechnologyType getFlowType() {
        return flowType;
    }

    public double getFlowRate() {
        return flowRate;
    }
}
