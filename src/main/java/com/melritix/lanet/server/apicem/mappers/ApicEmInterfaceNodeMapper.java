package com.melritix.lanet.server.apicem.mappers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;
import com.melritix.lanet.server.apicem.apicemmodels.DnacNetworkDevice;
import com.melritix.lanet.server.apicem.apicemmodels.DnacNetworkDeviceInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mapper to map ApicEm input to the common InterfaceNodes
 *
 * This mapper accepts a list of DnacNetworkDeviceInterfaces and creates a Map of Device Id's to an
 * InterfaceNode List.
 */
public class ApicEmInterfaceNodeMapper {

    private final List<DnacNetworkDevice> allDevices;
    private final List<DnacNetworkDeviceInterface> allEpicInterfaces;
    /**
     * The map is filled once in the constructor. Later changes to the input lists do not update
     * it.
     */
    private final Map<String, List<ImmutableInterfaceNode>> deviceInterfaceMap = new HashMap<>();

    /**
     * Constructor for ApicEmInterfaceNodeMapper
     * @param allDevices all of the devices discovered from APIC
     * @param allEpicInterfaces all of the interfaces from APIC
     */
    public ApicEmInterfaceNodeMapper(List<DnacNetworkDevice> allDevices, List<DnacNetworkDeviceInterface> allEpicInterfaces) {
        ValidationUtils.checkNull(allDevices);
        ValidationUtils.checkNull(allEpicInterfaces);
        this.allDevices = allDevices;
        this.allEpicInterfaces = allEpicInterfaces;
        createDeviceInterfaceMap();
    }


    /**
     * returns an immutable version of this map
     * @return an immutable map of deviceIds to List of their Interface Nodes
     */
    public Map<String, List<ImmutableInterfaceNode>> getDeviceInterfaceMap() {
        // Callers get an immutable map and cannot alter the mapper's own map through it.
        return CollectionUtils.toImmutableMap(deviceInterfaceMap);
    }

    /**
     * Creates InterfaceNodes for each Network Device and assigns them to that Device's ID
     */
    private void createDeviceInterfaceMap() {
        // Every interface is checked against every device, so the cost is devices times
        // interfaces.
        for (DnacNetworkDevice device : allDevices) {
            List<ImmutableInterfaceNode> allInterfaceNodes = new ArrayList<>();
            for (DnacNetworkDeviceInterface inf : allEpicInterfaces) {
                // Interfaces with a null device id, or with an id matching no device, are left out
                // of the map.
                if (inf.getDeviceId() != null && inf.getDeviceId().equals(device.getId())) {
                    ImmutableInterfaceNode node = createInterfaceNode(inf);
                    allInterfaceNodes.add(node);
                }
            }
            // Devices with a null or empty id are dropped, even though their interfaces were
            // already scanned. If two devices share an id, the later put replaces the earlier one
            // with an identical list.
            if (!StringUtils.isNullOrEmptyString(device.getId())) {
                deviceInterfaceMap.put(device.getId(), allInterfaceNodes);
            }
        }
    }

    /**
     * creates an interface node from a DnacNetworkDeviceInterface
     * since all the information needed to construct an interface node is known
     * we can construct immutable interface nodes
     *
     * @param inf the DnacNetworkDeviceInterface to construct an InterfaceNode from
     * @return an immutable interface node with all known values
     */
    private static ImmutableInterfaceNode createInterfaceNode(DnacNetworkDeviceInterface inf) {

        // The speed string is multiplied by 1000, so "100000" gives 100,000,000. Null gives 0, and
        // a non-numeric value throws NumberFormatException out of the constructor.
        long speed = inf.getSpeed() != null ? Long.parseLong(inf.getSpeed()) * 1000 : 0;
        int ifIndex = inf.getIfIndex() != null ? Integer.parseInt(inf.getIfIndex()) : 0;
        // The match is a case-insensitive substring, so "UP" and "up" both count as operable. A
        // null status means false.
        boolean operable = inf.getStatus() != null && inf.getStatus().toLowerCase().contains("up");
        boolean admin = inf.getAdminStatus() != null && inf.getAdminStatus().toLowerCase().contains("up");
        Ipv4Address ipAddress = Ipv4Address.tryParse(inf.getIpv4Address());
        Ipv4Address mask = Ipv4Address.tryParse(inf.getIpv4Mask());
        return new ImmutableInterfaceNode(inf.getPortName(), null, null, null, null, null, speed, null, ifIndex,
                false, operable, admin, null,
                inf.getVlanId(), ipAddress, mask, inf.getDescription(),
                false, 0L, QosNodeStatus.NORMAL);
    }

}
