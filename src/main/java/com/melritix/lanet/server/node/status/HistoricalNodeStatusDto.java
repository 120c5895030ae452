/*
 * Immutable holder for one node's status period: the node id plus start, end and last-updated
 * times, all kept as plain strings and exposed through getters.
 */
package com.melritix.lanet.server.node.status;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public final class HistoricalNodeStatusDto {
    private final String nodeId;
    private final String startTime;
    private final String endTime;
    private final String lastUpdatedTime;

    public HistoricalNodeStatusDto(String nodeId, String startTime, String endTime, String lastUpdatedTime) {
        // endTime is not among the values passed to this check, so it is the one field the
        // constructor leaves unvalidated.
        ValidationUtils.checkAllNull(nodeId, startTime, lastUpdatedTime);
        this.nodeId = nodeId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    @Override
    public String toString() {
        return "HistoricalNodeStatusDocument{" +
                "nodeId='" + nodeId + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", lastUpdatedTime=" + lastUpdatedTime +
                '}';
    }
}
