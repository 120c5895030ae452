/*
 * Device-level segment event that adds an interface map to the base refresh id and batch. The
 * two-argument constructor gives an empty batch and the empty interface map instance. The
 * four-argument one requires a non-null map, with the parent checking the batch.
 */
package com.melritix.lanet.client.core.topology.netflow.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentBatch;

import java.util.UUID;

public class NetflowDeviceTopologySegmentEvent extends AbstractNetflowTopologySegmentEvent {


    private final InterfaceInfoMap interfaceInfoMap;


    public NetflowDeviceTopologySegmentEvent(final Object source, final UUID refreshId) {
        super(source, refreshId);
        // Uses the empty instance rather than null, so getInterfaceInfoMap can be used without a
        // null check.
        this.interfaceInfoMap = InterfaceInfoMap.getEmptyInstance();
    }



    public NetflowDeviceTopologySegmentEvent(final Object source,
            final UUID refreshId,
            final InterfaceInfoMap interfaceInfoMap,
            final FlowSegmentBatch segmentBatch) {
        super(source, refreshId, segmentBatch);
        ValidationUtils.checkNull(interfaceInfoMap);
        this.interfaceInfoMap = interfaceInfoMap;
    }


    public InterfaceInfoMap getInterfaceInfoMap() {
        return interfaceInfoMap;
    }

}
