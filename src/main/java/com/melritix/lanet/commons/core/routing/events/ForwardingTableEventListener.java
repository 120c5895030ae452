package com.melritix.lanet.commons.core.routing.events;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableResults;

/**
 * Listens for routing events.
 */
public interface ForwardingTableEventListener  {

    /**
     * The forwarding table for the given device ID has changed.
     *
     * @param deviceId          the ID of the device
     * @param forwardingResults the new forwarding table results
     */
    void forwardingTableChanged(DeviceSerial deviceId, FullForwardingTableResults forwardingResults);

}
