/*
 * Immutable value pairing the inbound and outbound InterfaceId of a flow through a device, with
 * equality and hash covering both ids, so it can serve as a map key.
 */
package com.melritix.lanet.client.core.netflow;

import com.melritix.lanet.common.domain.device.InterfaceId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class FlowDeviceInterfaceIds {

    private final InterfaceId inInterfaceId;
    private final InterfaceId outInterfaceId;
    
    /**
     * There are no null checks, so either id may be null, which hashCode and equals handle through
     * Objects.
     */
    public FlowDeviceInterfaceIds(InterfaceId inInterfaceId, InterfaceId outInterfaceId) {
        this.inInterfaceId = inInterfaceId;
        this.outInterfaceId = outInterfaceId;
    }
    
    public InterfaceId getInInterfaceId() {
        return inInterfaceId;
    }

    public InterfaceId getOutInterfaceId() {
        return outInterfaceId;
    }

    @Override
    public int hashCode() {
        // The order of the two ids matters. With id hashes in=1 and out=2, the result is
        // 19*(133+1)+2 = 2548, while swapping them gives 19*(133+2)+1 = 2566.
        int hash = 7;
        hash = 19 * hash + Objects.hashCode(this.inInterfaceId);
        hash = 19 * hash + Objects.hashCode(this.outInterfaceId);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes keeps equals symmetric, because a subclass instance never equals
        // a base instance.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FlowDeviceInterfaceIds other = (FlowDeviceInterfaceIds) obj;
        if (!Objects.equals(this.inInterfaceId, other.inInterfaceId)) {
            return false;
        }
        if (!Objects.equals(this.outInterfaceId, other.outInterfaceId)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[inInterfaceId=" + getInInterfaceId() + ", outInterfaceId=" + getOutInterfaceId() + "]";
    }
    
}
