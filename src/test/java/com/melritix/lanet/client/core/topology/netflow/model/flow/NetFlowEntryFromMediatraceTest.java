package com.melritix.lanet.client.core.topology.netflow.model.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;

import org.junit.jupiter.api.Test;

/**
 * The flow entry a mediatrace hop builds from a system flow.
 */
class NetFlowEntryFromMediatraceTest {

    @Test
    void addressesKeepTheFlowsDirection() throws Exception {
        // The first address bean is the flow's source and the second its destination; the other
        // constructor arguments play no part in the assertions.
        SystemFlow flow = new SystemFlow(new NFIpAddressBean(IpAddress.parse("10.0.0.1"), null),
                new NFIpAddressBean(IpAddress.parse("10.0.0.2"), null), 1024, 80, 6, 0, null, null, null, null);
        NetFlowEntryFromMediatrace entry = new NetFlowEntryFromMediatrace(new DeviceSerial("R1"), 1, 2, flow);

        // If the entry swapped the two addresses, both asserts would fail.
        assertEquals("10.0.0.1", entry.getSrcIPAddress().getObjectValue().format());
        assertEquals("10.0.0.2", entry.getDstIPAddress().getObjectValue().format());
    }
}
