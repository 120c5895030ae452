/*
 * Holds one node's answer to the second timeseries step. It records the process id, a
 * FlexAggregatorDatasets per integer key, and per integer key a map from a long to a total entry.
 * The constructor passes all three arguments to checkNull and copies both maps' outer entries into
 * the object's own HashMaps.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public class NodeFlowFlexKeyTimeseriesAggregatorStageTwoResult implements NodeResult {

    private final UUID processId;
    private final Map<Integer, FlexAggregatorDatasets> flexDatasets = new HashMap<>();
    /**
     * putAll copies only the outer Integer entries, so each inner map keyed by long is the
     * caller's object.
     */
    private final Map<Integer, Map<Long, FlexDataEntry>> flexTotalDatasets = new HashMap<>();

    public NodeFlowFlexKeyTimeseriesAggregatorStageTwoResult(UUID processId,
                                                             Map<Integer, FlexAggregatorDatasets> flexDatasets,
                                                             Map<Integer, Map<Long, FlexDataEntry>> flexTotalDatasets) {
        checkNull(processId);
        checkNull(flexDatasets);
        checkNull(flexTotalDatasets);

        this.processId = processId;
        this.flexDatasets.putAll(flexDatasets);
        this.flexTotalDatasets.putAll(flexTotalDatasets);
    }

    public UUID getProcessId() {
        return processId;
    }

    /**
     * Returns the internal HashMap itself, so changes made through it are seen by every holder of
     * this result.
     */
    public Map<Integer, FlexAggregatorDatasets> getFlexDatasets() {
        return flexDatasets;
    }

    public Map<Integer, Map<Long, FlexDataEntry>> getFlexTotalDatasets() {
        return flexTotalDatasets;
    }
}
