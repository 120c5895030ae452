/*
 * Checks two index rules of SystemTopologyModel. A host name shared by several devices maps to a
 * set of serials, and a device's removal clears every interface entry under an address. The device
 * helper builds a TopologyDeviceModel whose DeviceId uses the serial string as its second part,
 * with the given host name and management address.
 */
package com.melritix.lanet.server.core.topologymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melritix.lanet.client.ui.topology.TopologyDeviceModel;
import com.melritix.lanet.client.ui.topology.TopologyInterfaceModel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.device.DeviceId;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SystemTopologyModelTest {

    private static final DeviceSerial R1 = new DeviceSerial("R1");
    private static final DeviceSerial R2 = new DeviceSerial("R2");

    private static TopologyDeviceModel device(DeviceSerial serial, String hostName, String address,
            List<TopologyInterfaceModel> interfaces) throws Exception {
        return new TopologyDeviceModel(new DeviceId(serial, serial.getSerialString(), hostName), IpAddress.parse(address), true,
                interfaces);
    }

    @Test
    void renamingOneHostKeepsTheOtherDeviceOfTheSharedHostName() throws Exception {
        SystemTopologyModel model = new SystemTopologyModel();
        // Both devices start under host name "h", so that entry holds {R1, R2}.
        model.addOrUpdateDevices(List.of(device(R1, "h", "127.0.0.1", Collections.emptyList()),
                device(R2, "h", "127.0.0.2", Collections.emptyList())));

        // Updating R1 with a new host name has to take R1 out of the set for "h" and leave R2
        // there, rather than drop the whole "h" entry.
        model.addOrUpdateDevice(device(R1, "h2", "127.0.0.1", Collections.emptyList()));

        assertEquals(Set.of(R2), model.getHostNameToDeviceSerialMap().get("h"));
        assertEquals(Set.of(R1), model.getHostNameToDeviceSerialMap().get("h2"));
    }

    @Test
    void removingADeviceDropsEveryInterfaceSharingAnAddress() throws Exception {
        // A /30 subnet, which both interfaces below use.
        Ipv4Subnet subnet = new Ipv4Subnet(Ipv4Address.parse("127.0.5.0"), 30);
        SystemTopologyModel model = new SystemTopologyModel();
        model.addOrUpdateDevice(device(R1, "h", "127.0.0.1", List.of(
                new TopologyInterfaceModel.TopologyInterfaceBuilder(R1, "Gi0/0", true)
                        .setIfIndex(1).setIpAddressAndSubnet(IpAddress.parse("127.0.5.1"), subnet).build(),
                new TopologyInterfaceModel.TopologyInterfaceBuilder(R1, "Gi0/1", true)
                        .setIfIndex(2).setIpAddressAndSubnet(IpAddress.parse("127.0.5.1"), subnet).build())));

        model.removeDevice(R1);

        // After the removal no interface may remain under the address, so removing one of the two
        // entries is not enough.
        assertFalse(model.hasInterface(Ipv4Address.parse("127.0.5.1")));
    }
}
