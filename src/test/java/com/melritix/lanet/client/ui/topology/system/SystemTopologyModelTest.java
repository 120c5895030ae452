/*
 * Each test builds a SystemTopologyModel from small router models, changes it, and checks the
 * model's lookups. A router model has a serial, a system name, a management address and,
 * optionally, one Gi0/0 interface on a shared /30. The lookups checked are serials, host names,
 * addresses, subnet-to-interface and subnet-to-object sets, interface connections and drawn edges.
 * The tests cover removals that must clear every lookup, updates that must replace old entries,
 * two devices sharing one host name, refused input, and two merged clouds on one subnet.
 */
package com.melritix.lanet.client.ui.topology.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.lanet.client.ui.topology.TopologyDeviceModel;
import com.melritix.lanet.client.ui.topology.TopologyInterfaceModel;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectShapeType;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectType;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIdConnection;

import edu.uci.ics.jung.graph.util.EdgeType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The system topology's model: devices (nodes) with their interfaces, the subnets and interface
 * connections that link them, and the links a user draws.
 */
class SystemTopologyModelTest {

    private static final Ipv4Subnet WAN = subnet("127.0.5.0");
    private static final DeviceSerial R1 = new DeviceSerial("R1");
    private static final DeviceSerial R2 = new DeviceSerial("R2");
    /**
     * Both routers use the interface name Gi0/0; the ids still differ because each carries its own
     * device serial.
     */
    private static final InterfaceId R1_WAN = new InterfaceId(R1, "Gi0/0");
    private static final InterfaceId R2_WAN = new InterfaceId(R2, "Gi0/0");

    /**
     * Wraps the checked parse exception so the helper can be called from a static field
     * initializer.
     */
    private static Ipv4Subnet subnet(String base) {
        try {
            return new Ipv4Subnet(Ipv4Address.parse(base), 30);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * With a null wanAddress the device has no interfaces. Otherwise it has one Gi0/0 interface
     * with ifIndex 1 and bandwidth 1,000,000, placed on WAN. The system name fills both name
     * fields of the DeviceId.
     */
    private static TopologyDeviceModel router(DeviceSerial serial, String systemName, String address, String wanAddress) throws Exception {
        List<TopologyInterfaceModel> interfaces = wanAddress == null ? Collections.emptyList() : List.of(
                new TopologyInterfaceModel.TopologyInterfaceBuilder(serial, "Gi0/0", true)
                        .setIfIndex(1).setBandwidth(1_000_000L).setIpAddressAndSubnet(IpAddress.parse(wanAddress), WAN).build());
        return new TopologyDeviceModel(new DeviceId(serial, systemName, systemName), IpAddress.parse(address), true, interfaces);
    }

    @Test
    void devicesAndTheLinksBetweenThemAreAddedAndRemovedTogether() throws Exception {
        SystemTopologyModel model = new SystemTopologyModel();
        model.addOrUpdateDevices(List.of(router(R1, "r1", "127.0.0.1", "127.0.5.1"), router(R2, "r2", "127.0.0.2", "127.0.5.2")));
        // The connection is stored under both of its end interfaces, so a lookup from either end
        // finds the same cable; a LinkedHashMap keeps insertion order.
        Map<InterfaceId, InterDeviceInterfaceIdConnection> connections = new LinkedHashMap<>();
        InterDeviceInterfaceIdConnection cable = new InterDeviceInterfaceIdConnection(R1_WAN, R2_WAN);
        connections.put(R1_WAN, cable);
        connections.put(R2_WAN, cable);
        model.setInterfaceIdConnectionPairsMap(connections);
        UserDefinedEdge drawn = new UserDefinedEdge();
        // A user-drawn undirected link between the two device vertices, kept apart from the cable.
        model.addUserDefinedEdge(new EdgeSpec<>(drawn, R1, R2, EdgeType.UNDIRECTED));

        assertEquals(Set.of(R1, R2), model.getAllDeviceSerials());
        assertEquals(Set.of(R1_WAN, R2_WAN), model.getAssociatedInterfaces(WAN));
        assertEquals(R2, model.getAssociatedDeviceSerial(Ipv4Address.parse("127.0.0.2")));
        assertEquals(R2_WAN, model.getConnectedToInterfaceId(R1_WAN));
        assertEquals(1, model.getUserDefinedEdgeSpecsForVertex(R2).size());

        // Removing R2 must clear it from every lookup checked next, not just from the serial set.
        model.removeDevice(R2);

        assertEquals(Set.of(R1), model.getAllDeviceSerials());
        // WAN keeps R1's interface, so the subnet stays while one interface is still on it.
        assertEquals(Set.of(R1_WAN), model.getAssociatedInterfaces(WAN));
        assertFalse(model.hasDevice(Ipv4Address.parse("127.0.0.2")));
        assertNull(model.getConnectedToInterfaceId(R1_WAN), "both ends of the cable go with the device");
        assertTrue(model.getVertexToUserDefinedEdgesMap().get(R1).isEmpty(), "a drawn link to a removed device is not shown");

        // The drawn link must be removed separately; it is only hidden while R2 is gone.
        model.removeUserDefinedEdge(drawn);
        assertTrue(model.getUserDefinedEdgeSpecsForVertex(R1).isEmpty());
        model.removeDevice(R1);
        // Once the last device on WAN is gone, the subnet has no interfaces and is itself dropped.
        assertTrue(model.getAssociatedInterfaces(WAN).isEmpty());
        assertFalse(model.hasSubnet(WAN));
    }

    @Test
    void anUpdatedDeviceIsIndexedUnderItsNewNameAddressAndInterfacesOnly() throws Exception {
        SystemTopologyModel model = new SystemTopologyModel();
        model.addOrUpdateDevice(router(R1, "r1", "127.0.0.1", "127.0.5.1"));
        // A first call returns true for a newly added device and, as the name says, clears the
        // flag.
        assertTrue(model.getDoesDeviceHaveInterfaceChangesAndReset(R1), "a new device counts as changed");

        // Same serial with a new system name, a new address and no interface; the old name,
        // address and WAN entries must all go.
        model.addOrUpdateDevice(router(R1, "core", "127.0.0.9", null));

        assertEquals(Set.of(R1), model.getAllDeviceSerials());
        assertNull(model.getDeviceSerialFromSystemName("r1"));
        assertEquals(R1, model.getDeviceSerialFromSystemName("core"));
        assertFalse(model.hasDevice(Ipv4Address.parse("127.0.0.1")));
        assertTrue(model.hasDevice(Ipv4Address.parse("127.0.0.9")));
        assertTrue(model.getAssociatedInterfaces(WAN).isEmpty());
        // Dropping Gi0/0 sets the flag again; it reads true once and then false.
        assertTrue(model.getDoesDeviceHaveInterfaceChangesAndReset(R1));
        assertFalse(model.getDoesDeviceHaveInterfaceChangesAndReset(R1), "the change is reported once");
    }

    @Test
    void renamingOneHostKeepsTheOtherDeviceOfTheSharedHostName() throws Exception {
        SystemTopologyModel model = new SystemTopologyModel();
        // Two devices share the host name "h", so that name maps to a set of serials.
        model.addOrUpdateDevices(List.of(router(R1, "h", "127.0.0.1", null), router(R2, "h", "127.0.0.2", null)));

        // Renaming R1 must remove only R1 from the set for "h", not the whole entry.
        model.addOrUpdateDevice(router(R1, "h2", "127.0.0.1", null));

        assertEquals(Set.of(R2), model.getHostNameToDeviceSerialMap().get("h"));
        assertEquals(R2, model.getDeviceSerialFromSystemName("h"));
    }

    @Test
    void missingDevicesAndUnknownVertexKindsAreRefusedAndUnknownSerialsIgnored() throws Exception {
        SystemTopologyModel model = new SystemTopologyModel();
        model.addOrUpdateDevice(router(R1, "r1", "127.0.0.1", "127.0.5.1"));

        // A null device is refused with IllegalArgumentException; a String is not a valid vertex
        // kind, so it is refused too.
        assertThrows(IllegalArgumentException.class, () -> model.addOrUpdateDevice(null));
        assertThrows(IllegalArgumentException.class, () -> model.isValidVertex("r1"));
        // Removing a serial the model never held changes nothing; the assertions that follow show
        // R1 and its WAN entry left as they were.
        model.removeDevice(R2);

        assertEquals(Set.of(R1), model.getAllDeviceSerials());
        assertEquals(Set.of(R1_WAN), model.getAssociatedInterfaces(WAN));
        assertFalse(model.isValidVertex(R2));
    }

    @Test
    void removingOneMergedCloudKeepsTheOtherCloudOnTheSharedSubnet() {
        // Both merged clouds list WAN, so the subnet maps to two object ids until one is removed.
        GenericNetworkObject first = new GenericNetworkObject(new GenericNetworkObjectId(), GenericNetworkObjectType.MERGED_CLOUDS,
                GenericNetworkObjectShapeType.NETWORK_CLOUD, null, List.of(WAN), null, "first", "", 1.0, "");
        GenericNetworkObject second = new GenericNetworkObject(new GenericNetworkObjectId(), GenericNetworkObjectType.MERGED_CLOUDS,
                GenericNetworkObjectShapeType.NETWORK_CLOUD, null, List.of(WAN), null, "second", "", 1.0, "");
        SystemTopologyModel model = new SystemTopologyModel();
        model.addOrUpdateGenericNetworkObjects(List.of(first, second));

        // Removing one cloud must remove only its own id from WAN's set and keep the other.
        model.removeGenericNetworkObject(first.getId());

        assertEquals(Set.of(second.getId()), model.getAssociatedGnos(WAN));
    }
}
