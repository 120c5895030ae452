/*
 * Snapshot of flow-collector buffer health: one overall status plus a map of
 * NodeFlowCollectorBufferOverflowStats keyed by NodeId. The constructor passes both arguments to
 * ValidationUtils.checkNull and copies the map. Both fields are final, and equals and hashCode
 * cover both, so two snapshots with the same status and the same map entries compare equal and
 * hash alike.
 */
package com.melritix.lanet.commons.core.netflow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class FlowCollectorBufferOverflowStats implements Serializable {

    private final FlowCollectorBufferStatus overallStatus;
    private final Map<NodeId, NodeFlowCollectorBufferOverflowStats> nodeOverflowCountsMap;

    public FlowCollectorBufferOverflowStats(FlowCollectorBufferStatus overallStatus,
                                            Map<NodeId, NodeFlowCollectorBufferOverflowStats> nodeOverflowCountsMap) {
        ValidationUtils.checkNull(overallStatus);
        ValidationUtils.checkNull(nodeOverflowCountsMap);

        this.overallStatus = overallStatus;
        // The LinkedHashMap copy keeps the caller's iteration order and cuts the snapshot off from
        // later changes to the caller's map. The unmodifiable wrapper makes the map that the
        // getter hands out read-only.
        this.nodeOverflowCountsMap = Collections.unmodifiableMap(new LinkedHashMap<>(nodeOverflowCountsMap));
    }

    public FlowCollectorBufferStatus getOverallStatus() {
        return overallStatus;
    }

    public Map<NodeId, NodeFlowCollectorBufferOverflowStats> getNodeOverflowCountsMap() {
        return nodeOverflowCountsMap;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 17 * hash + Objects.hashCode(this.overallStatus);
        hash = 17 * hash + Objects.hashCode(this.nodeOverflowCountsMap);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        final FlowCollectorBufferOverflowStats other = (FlowCollectorBufferOverflowStats) obj;

        // Comparing references is enough because the status is an enum constant.
        if (this.overallStatus != other.overallStatus) {
            return false;
        }

        // Map equality compares entries, not the order they iterate in.
        if (!Objects.equals(this.nodeOverflowCountsMap, other.nodeOverflowCountsMap)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[overallStatus=" + getOverallStatus() + ", nodeOverflowCountsMap=" + getNodeOverflowCountsMap() + "]";
    }
}
