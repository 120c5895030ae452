/*
 * Playback segment event that extends the device event with a second interface map holding
 * selected interfaces, alongside the full map kept by the parent. The parent checks source,
 * refresh id, interface map and batch; this class adds a check only for the selected map.
 */
package com.melritix.lanet.client.core.topology.netflow.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentBatch;

import java.util.UUID;

public class NetflowPlaybackTopologySegmentEvent extends NetflowDeviceTopologySegmentEvent {


    private final InterfaceInfoMap selectedInterfaceInfoMap;

    /**
     * Without a selection, the selected map is the empty instance, so getSelectedInterfaceInfoMap
     * returns an empty map rather than null.
     */
    public NetflowPlaybackTopologySegmentEvent(
            final Object source,
            final UUID refreshId,
            final InterfaceInfoMap interfaceInfoMap,
            final FlowSegmentBatch segmentBatch) {
        super(source, refreshId, interfaceInfoMap, segmentBatch);
        this.selectedInterfaceInfoMap = InterfaceInfoMap.getEmptyInstance();
    }

    public NetflowPlaybackTopologySegmentEvent(
            final Object source,
            final UUID refreshId,
            final InterfaceInfoMap interfaceInfoMap,
            final InterfaceInfoMap selectedInterfaceInfoMap,
            final FlowSegmentBatch segmentBatch) {
        // The parent's checks run first, so a null batch or interface map fails before the
        // selected map is examined.
        super(source, refreshId, interfaceInfoMap, segmentBatch);
        ValidationUtils.checkNull(selectedInterfaceInfoMap);
        this.selectedInterfaceInfoMap = selectedInterfaceInfoMap;
    }


    public InterfaceInfoMap getSelectedInterfaceInfoMap() {
        return selectedInterfaceInfoMap;
    }

}
