package com.melritix.lanet.server.node.status;

import com.melritix.lanet.commons.node.NodeId;

import java.time.Instant;

import org.bson.codecs.pojo.annotations.BsonId;

/**
 * One run of a node in the "node_status" collection: when it started, when it stopped (null while
 * it runs) and when its heartbeat last updated the document. Mapped by the automatic POJO codec,
 * so it has a no-argument constructor and setters.
 */
public class HistoricalNodeStatusDocument {
    @BsonId
    private String id;
    private NodeId nodeId;
    private Instant startTime;
    private Instant endTime;
    private Instant lastUpdatedTime;

    public HistoricalNodeStatusDocument() {
    }

    public HistoricalNodeStatusDocument(String id, NodeId nodeId, Instant startTime, Instant endTime, Instant lastUpdatedTime) {
        this.id = id;
        this.nodeId = nodeId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public void setNodeId(NodeId nodeId) {
        this.nodeId = nodeId;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public void setStartTime(Instant startTime) {
        this.startTime = startTime;
    }

    public Instant getEndTime() {
        return endTime;
    }

    public void setEndTime(Instant endTime) {
        this.endTime = endTime;
    }

    public Instant getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(Instant lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }
}
