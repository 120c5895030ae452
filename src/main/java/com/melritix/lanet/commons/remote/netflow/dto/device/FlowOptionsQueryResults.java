/*
 * Carries a list of FlowOptionsResult as a NodeResult. The constructor copies the given list into
 * its own ArrayList, but the getter returns that list itself, not a copy.
 */
package com.melritix.lanet.commons.remote.netflow.dto.device;

import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * NodeResult containing a list of instances of FlowOptionsResult
 */
public class FlowOptionsQueryResults implements Serializable, NodeResult {
    private final List<FlowOptionsResult> flowOptionResults = new ArrayList<>();

    public FlowOptionsQueryResults(List<FlowOptionsResult> flowTechResult) {
        // addAll on a null list throws NullPointerException.
        this.flowOptionResults.addAll(flowTechResult);

    }

    public List<FlowOptionsResult> getFlowOptionsResults() {
        return flowOptionResults;
    }
}
