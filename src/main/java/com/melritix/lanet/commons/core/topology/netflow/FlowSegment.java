package com.melritix.lanet.commons.core.topology.netflow;

import java.awt.Color;
import java.util.Set;
import java.util.UUID;

/**
 * Represents the flow data for a flow segment.  A path will contain one or more segments.
 * Each segment consists of a pair of devices/nodes/vertices (a source and destination), along with all of the flows traversing that path segment.
 */
public interface FlowSegment {

    /**
     * @return the set of IDs of all the flows traversing this segment
     */
    public Set<UUID> getFlowIds();

    /**
     * @return the set of IDs of all the related flows traversing this segment
     */
    public Set<UUID> getRelatedFlowIds();

    /**
     * @return the color to draw this segment
     */
    public Color getColor();

    /**
     * @return the device/interface from which this segment originates
     */
    public FlowSegmentEndPoint<?> getFromEndPoint();

    /**
     * @return the device/interface to which this segment connects
     */
    public FlowSegmentEndPoint<?> getToEndPoint();

    /**
     * @return the thickness of this segment
     */
    public float getThickness();

    /**
     * Returns the tool tip text to attach to this segment in the view.
     * This method never returns null; instead, it returns the empty string
     * if no tool tip should be displayed.
     *
     * @return the tool tip text for this segment
     */
    public String getTooltipText();

    /**
     * Retrieves a flow ID indicating whether this flow segment is a duplicate of another.
     *
     * @return the ID. Flow segments with the same ID are duplicates. If this one is not a
     *     duplicate of another, an ID is generated, anyhow.
     */
    public int getDuplicateId();

    /**
     * Retrieves the total bytes transferred over all flows comprising this segment.
     *
     * @return the number of bytes
     */
    public long getBytes();

    /**
     * Retrieves the average bit rate over all flows comprising this segment.
     *
     * @return the average bit rate in bits per second
     */
    public float getBitRate();

    /**
     * Retrieves the number of flows comprising this segment.
     *
     * @return the number of flows
     */
    public int getNumFlows();

    /**
     * Returns total number of packets transmitted across this segment.
     * @return total number of packets. <code>null</code> will be returned if the total number of packets
     * is not known.
     */
    public Long getPackets();

    /**
     * Compares this FlowSegment with the specified object for equality.
     *
     * @param obj the reference object with which to compare
     * @return true if this object is the same as obj argument, false otherwise
     */
    @Override
    public boolean equals(Object obj);

    /**
     * Returns a hash code value for the object.
     *
     * @return a hash code value for this object
     */
    @Override
    public int hashCode();
}
