/*
 * Segment end point for one interface of a device, holding the InterfaceId as its vertex, the
 * interface name as its label, and an interface index. Equality requires the same concrete class,
 * equal parent state and the same index. The hash is computed once in the constructor from the
 * InterfaceId and the index, which works because both are final.
 */
package com.melritix.lanet.client.core.topology.netflow.model;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentEndPointImpl;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class FlowSegmentInterfaceEndPoint extends FlowSegmentEndPointImpl<InterfaceId> implements Serializable {

    private final int interfaceIndex;
    private final int hashCode;


    public FlowSegmentInterfaceEndPoint(final InterfaceId interfaceId, final int interfaceIndex) {
        super(interfaceId, interfaceId.getInterfaceName());
        // An interface named exactly "Null0" (case-sensitive) stores index 0 whatever index is
        // passed, so such end points with the same InterfaceId are equal and hash alike.
        if (interfaceId.getInterfaceName().equals("Null0"))
            this.interfaceIndex = 0;
        else
            this.interfaceIndex = interfaceIndex;
        // Must come after interfaceIndex is set; computing it earlier would hash the default index
        // 0.
        this.hashCode = generateHashCode();
    }


    public InterfaceId getInterfaceId() {
        return super.getTopologyVertex();
    }


    public DeviceSerial getDeviceSerial() {
        return getInterfaceId().getDeviceSerial();
    }


    public int getInterfaceIndex() {
        return interfaceIndex;
    }


    public String getInterfaceName() {
        return getInterfaceId().getInterfaceName();
    }


    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass means an instance of a subclass never equals an instance of this
        // class.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final FlowSegmentInterfaceEndPoint other = (FlowSegmentInterfaceEndPoint) obj;
        return // check parent (interfaceId)
        super.equals(other) && getInterfaceIndex() == other.getInterfaceIndex();
    }


    private int generateHashCode() {
        int hash = 3;
        // Hashes the InterfaceId rather than the label, matching the parent state that equals
        // compares.
        hash = 37 * hash + getInterfaceId().hashCode();
        hash = 37 * hash + interfaceIndex;
        return hash;
    }


    @Override
    public int hashCode() {
        return hashCode;
    }


    @Override
    public String toString() {
        return "FlowSegmentInterfaceEndPoint[interfaceId=" + getInterfaceId() + ", interfaceIndex=" + getInterfaceIndex() + ", label=" + getLabel() + "]";
    }

}
