package com.melritix.lanet.commons.remote.dto.routing.routemap;

import java.io.Serializable;

/**
 * The policy routing match counters of one route map entry, identified by map tag and sequence
 * number. The counters stay null until read from the device.
 */
public class RouteMapEntryStatistic implements Serializable {
    private final String mapTag;
    private final Integer sequenceNumber;
    private Long bytes;
    private Long packets;

    public RouteMapEntryStatistic(final String mapTag, final Integer sequenceNumber) {
        this.mapTag = mapTag;
        this.sequenceNumber = sequenceNumber;
    }

    public String getMapTag() {
        return this.mapTag;
    }

    public Integer getSequenceNumber() {
        return this.sequenceNumber;
    }

    public Long getBytes() {
        return this.bytes;
    }

    public void setBytes(final Long bytes) {
        this.bytes = bytes;
    }

    public Long getPackets() {
        return this.packets;
    }

    public void setPackets(final Long packets) {
        this.packets = packets;
    }
}
