/*
 * Groups FlowTechnologyQueryResult values by exporter id into one serializable NodeResult.
 */
package com.melritix.lanet.remote.netflow.dto.device;

import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SystemFlowTechnologyQueryResult implements Serializable, NodeResult {
    private final Map<ExporterId, FlowTechnologyQueryResult> results = new HashMap<>();

    /**
     * Copies the entries into its own HashMap, so later changes to the given map are not seen; a
     * null map makes putAll throw NullPointerException.
     */
    public SystemFlowTechnologyQueryResult(Map<ExporterId, FlowTechnologyQueryResult> results) {
        this.results.putAll(results);
    }

    public Map<ExporterId, FlowTechnologyQueryResult> getResults() {
        return results;
    }
}
