/*
 * Top-level payload of the flow-rate event: the per-node samples, stored as passed after a null
 * check, and a fixed version string "1".
 */
package com.melritix.lanet.server.telemetry.asyncsampled;

import com.melritix.commons.util.ValidationUtils;

import java.util.List;

public class MultipleFlowRateSampleData {
    private final String version = "1";
    private final List<NodeFlowRateSampleData> flowRates;

    public MultipleFlowRateSampleData(List<NodeFlowRateSampleData> flowRates) {
        ValidationUtils.checkNull(flowRates);
        this.flowRates = flowRates;
    }

    public List<NodeFlowRateSampleData> getFlowRates() {
        return flowRates;
    }

    public String getVersion() {
        return version;
    }
}
