/*
 * Groups flow options query results by exporter id into one serializable NodeResult.
 */
package com.melritix.lanet.remote.netflow.dto.device;

import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsQueryResults;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SystemFlowOptionsQueryResults implements Serializable, NodeResult {
    private final Map<ExporterId, FlowOptionsQueryResults> flowOptionsQueryResultsPerExporterId = new HashMap<>();

    /**
     * Copies the entries into its own HashMap, so later changes to the given map are not seen; a
     * null map makes putAll throw NullPointerException.
     */
    public SystemFlowOptionsQueryResults(Map<ExporterId, FlowOptionsQueryResults> flowOptionsQueryResultsPerExporterId) {
        this.flowOptionsQueryResultsPerExporterId.putAll(flowOptionsQueryResultsPerExporterId);
    }

    public Map<ExporterId, FlowOptionsQueryResults> getFlowOptionsResultsPerExporterId() {
        return flowOptionsQueryResultsPerExporterId;
    }
}
