/*
 * Identifies a flow end point by an address together with the segment end point it connects to.
 * Both values go through a null check before they are stored, and equality and hashing use exactly
 * these two values, so instances can serve as map keys or set members.
 */
package com.melritix.lanet.client.core.topology.netflow.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentEndPoint;
import com.melritix.lanet.commons.domain.ip.MappingAddress;

import java.io.Serializable;

public class IpFlowEndPointId implements FlowEndPointId<MappingAddress>, Serializable {

    private final FlowSegmentEndPoint<?> connectedToSegmentEndPoint;
    private final MappingAddress endPointValue;

    /**
     * The constructor is private, so newInstance is the only way to create an instance.
     */
    private IpFlowEndPointId(MappingAddress endPointValue, FlowSegmentEndPoint<?> connectedToSegmentEndPoint) {
        ValidationUtils.checkNull(endPointValue);
        ValidationUtils.checkNull(connectedToSegmentEndPoint);

        this.endPointValue = endPointValue;
        this.connectedToSegmentEndPoint = connectedToSegmentEndPoint;
    }

    public static IpFlowEndPointId newInstance(MappingAddress endPointValue, FlowSegmentEndPoint connectedToSegmentEndPoint) {
        return new IpFlowEndPointId(endPointValue, connectedToSegmentEndPoint);
    }

    @Override
    public FlowSegmentEndPoint getConnectedToSegmentEndPoint() {
        return connectedToSegmentEndPoint;
    }

    @Override
    public MappingAddress getEndPointValue() {
        return endPointValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IpFlowEndPointId) {
            IpFlowEndPointId ipFlowEndPointId = (IpFlowEndPointId) obj;
            // Both fields must match. The address side reads the other instance through its
            // getter, which returns the same field.
            return connectedToSegmentEndPoint.equals(ipFlowEndPointId.connectedToSegmentEndPoint)
                    && endPointValue.equals(ipFlowEndPointId.getEndPointValue());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Traced with connected hash a and address hash b, the result is 61*(61*7+a)+b =
        // 26047+61a+b, wrapping on int overflow.
        hash = 61 * hash + (this.connectedToSegmentEndPoint != null ? this.connectedToSegmentEndPoint.hashCode() : 0);
        hash = 61 * hash + (this.endPointValue != null ? this.endPointValue.hashCode() : 0);
        return hash;
    }
}
