/*
 * Interface for an end point key with a value of type E that also exposes the segment end point it
 * is connected to.
 */
package com.melritix.lanet.client.core.topology.netflow.model;

import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentEndPoint;

public interface FlowEndPointId <E>{
    public FlowSegmentEndPoint<?> getConnectedToSegmentEndPoint();
    public E getEndPointValue();
}
