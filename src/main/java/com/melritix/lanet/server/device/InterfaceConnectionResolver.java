package com.melritix.lanet.server.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.lan.LacpMappings;
import com.melritix.lanet.commons.core.lan.LacpPortId;
import com.melritix.lanet.commons.core.lan.ServerInterfaceConfiguration;
import com.melritix.lanet.commons.device.DeviceSerialToNameMappingsManager;
import com.melritix.lanet.commons.domain.device.InterfaceConnectionMappings;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConnectionDataSource;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.domain.device.layer2.model.RawInterfaceInfoConnection;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CdpCacheTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.Dot3AdAggPortTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.PagpEtherChannelTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.PagpProtocolConfigTableEntry;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns the raw, per-device neighbour data (CDP, PAgP, static port channels, LACP) of every known
 * device into resolved interface-to-interface connections.
 * <p>
 * A device's connections depend on the other devices too: the neighbour's serial comes from the
 * device name mappings, the neighbour's ifIndex from the neighbour's interface configuration, and
 * an LACP partner is found by its actor system id. So every update re-resolves all known devices
 * and reports the devices whose connections changed.
 */
@ThreadSafe
public class InterfaceConnectionResolver {

    private static final Logger LOGGER = LogManager.getLogger();

    private final DeviceSerialToNameMappingsManager deviceNameMappings;

    private final InterfaceConnectionMappings interfaceConnectionMappings = new InterfaceConnectionMappings();

    private final Object lock = new Object();

    /**
     * The latest interface configuration of each device, kept so that a device's neighbours can be
     * resolved against it when another device changes.
     */
    @GuardedBy("lock")
    private final Map<DeviceSerial, ServerInterfaceConfiguration> deviceConfigurations = new LinkedHashMap<>();

    public InterfaceConnectionResolver(DeviceSerialToNameMappingsManager deviceNameMappings) {
        ValidationUtils.checkNull(deviceNameMappings);
        this.deviceNameMappings = deviceNameMappings;
    }

    /**
     * The current resolved connections of every device.
     */
    public InterfaceConnectionMappings getInterfaceConnectionMappings() {
        return interfaceConnectionMappings;
    }

    /**
     * Records the new interface configurations of {@code updatedDevices}, forgets {@code
     * removedDevices}, and re-resolves the connections of all known devices.
     *
     * @return the devices whose connections were added, changed or removed, with their new
     * connections (an empty map for a device that no longer has any).
     */
    public Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> updateInterfaceConnections(
            Map<DeviceSerial, ServerInterfaceConfiguration> updatedDevices, Set<DeviceSerial> removedDevices) {
        ValidationUtils.checkNull(updatedDevices);
        ValidationUtils.checkNull(removedDevices);

        synchronized (lock) {
            for (DeviceSerial removed : removedDevices) {
                deviceConfigurations.remove(removed);
            }
            for (Map.Entry<DeviceSerial, ServerInterfaceConfiguration> entry : updatedDevices.entrySet()) {
                if (entry.getValue() != null && !removedDevices.contains(entry.getKey())) {
                    deviceConfigurations.put(entry.getKey(), entry.getValue());
                } else {
                    deviceConfigurations.remove(entry.getKey());
                }
            }

            Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> resolved = new LinkedHashMap<>();
            for (Map.Entry<DeviceSerial, ServerInterfaceConfiguration> entry : deviceConfigurations.entrySet()) {
                resolved.put(entry.getKey(), resolveDevice(entry.getKey(), entry.getValue()));
            }
            // Devices that are gone, or that no longer have a configuration, lose their
            // connections. An empty map removes them from the mappings.
            for (DeviceSerial known : interfaceConnectionMappings.getDevicesInterfaceConnectionsMap().keySet()) {
                if (!resolved.containsKey(known)) {
                    resolved.put(known, new LinkedHashMap<>());
                }
            }

            Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changed = interfaceConnectionMappings.setDevicesInterfaceConnections(resolved);
            LOGGER.debug("Interface connections changed for {} of {} devices", changed.size(), resolved.size());
            return changed;
        }
    }

    // Must be called inside lock
    private Map<Integer, InterfaceInfoConnection> resolveDevice(DeviceSerial deviceSerial, ServerInterfaceConfiguration configuration) {
        Map<Integer, InterfaceInfoConnection> connections = new LinkedHashMap<>();
        for (Map.Entry<Integer, RawInterfaceInfoConnection> entry : configuration.getRawInterfaceInfoConnectionMap().entrySet()) {
            RawInterfaceInfoConnection raw = entry.getValue();
            if (raw == null || entry.getKey() == null) {
                continue;
            }
            InterfaceInfoConnection connection;
            try {
                connection = resolve(deviceSerial, raw);
            } catch (RuntimeException e) {
                LOGGER.warn("Cannot resolve the connection of interface {} of device {} from {}", entry.getKey(), deviceSerial, raw, e);
                continue;
            }
            if (connection != null) {
                connections.put(entry.getKey(), connection);
            }
        }
        return connections;
    }

    // Must be called inside lock
    private InterfaceInfoConnection resolve(DeviceSerial deviceSerial, RawInterfaceInfoConnection raw) {
        InterfaceConnectionDataSource source = raw.getIfConnectionDataSource();
        switch (source) {
            case CDP:
            case STATIC:
                return resolveCdp(deviceSerial, source, raw.getCdpCacheTableEntries());
            case PAGP:
                return resolvePagp(deviceSerial, raw);
            case LACP:
            case LACP_WITH_CDP:
                return resolveLacp(deviceSerial, raw);
            case NONE:
            default:
                return null;
        }
    }

    /**
     * A CDP neighbour names the device and its port. With several neighbours on the port (a hub or
     * a shared segment) only the device is known, and only when they all name the same one.
     */
    private InterfaceInfoConnection resolveCdp(DeviceSerial deviceSerial, InterfaceConnectionDataSource source, List<CdpCacheTableEntry> cdpEntries) {
        if (cdpEntries == null || cdpEntries.isEmpty()) {
            return new InterfaceInfoConnection(source, null, null, null, null, null, null);
        }
        String deviceId = cdpEntries.get(0).getDeviceId();
        for (CdpCacheTableEntry cdpEntry : cdpEntries) {
            if (!Objects.equals(deviceId, cdpEntry.getDeviceId())) {
                return new InterfaceInfoConnection(source, null, null, null, null, null, null);
            }
        }
        String port = cdpEntries.size() == 1 ? cdpEntries.get(0).getDevicePort() : null;
        return build(deviceSerial, source, deviceId, port, null, null);
    }

    private InterfaceInfoConnection resolvePagp(DeviceSerial deviceSerial, RawInterfaceInfoConnection raw) {
        PagpProtocolConfigTableEntry pagp = raw.getPagpProtocolConfigTableEntry();
        List<CdpCacheTableEntry> cdpEntries = raw.getCdpCacheTableEntries();
        CdpCacheTableEntry cdp = cdpEntries.size() == 1 ? cdpEntries.get(0) : null;

        String partnerName = blankToNull(pagp.getPartnerDeviceName());
        if (partnerName == null && cdp != null) {
            partnerName = blankToNull(cdp.getDeviceId());
        }
        String cdpPort = (cdp != null && partnerName != null && Objects.equals(partnerName, cdp.getDeviceId())) ? cdp.getDevicePort() : null;
        return build(deviceSerial, InterfaceConnectionDataSource.PAGP, partnerName, cdpPort,
                positiveOrNull(pagp.getPartnerIfIndex()), positiveOrNull(pagp.getPartnerGroupIfIndex()));
    }

    /**
     * The LACP partner is the known device whose actor system id is the partner system id of the
     * port; its port number gives the partner's ifIndex. With CDP preferred (LACP_WITH_CDP), or
     * when no known device has that system id, the CDP neighbour names the device and port.
     */
    private InterfaceInfoConnection resolveLacp(DeviceSerial deviceSerial, RawInterfaceInfoConnection raw) {
        InterfaceConnectionDataSource source = raw.getIfConnectionDataSource();
        Dot3AdAggPortTableEntry lacp = raw.getDot3AdAggPortTableEntry();
        List<CdpCacheTableEntry> cdpEntries = raw.getCdpCacheTableEntries();
        CdpCacheTableEntry cdp = cdpEntries.size() == 1 ? cdpEntries.get(0) : null;

        LacpPortId partnerPortId = lacp.getPartnerPortId();
        DeviceSerial partnerSerial = findDeviceByActorSystemId(deviceSerial, partnerPortId.getActorSystemId());

        if (source == InterfaceConnectionDataSource.LACP_WITH_CDP || partnerSerial == null) {
            if (cdp == null) {
                return new InterfaceInfoConnection(source, null, null, null, null, null, null);
            }
            return build(deviceSerial, source, cdp.getDeviceId(), cdp.getDevicePort(), null, null);
        }

        ServerInterfaceConfiguration partnerConfiguration = deviceConfigurations.get(partnerSerial);
        LacpMappings partnerMappings = partnerConfiguration.getLacpMappings();
        Integer partnerIfIndex = partnerMappings.getInterfaceIndex(partnerPortId.getActorPortNumber());
        Integer partnerGroupIfIndex = null;
        if (partnerIfIndex != null) {
            Dot3AdAggPortTableEntry partnerEntry = partnerMappings.getIfIndexToLacpDataMap().get(partnerIfIndex);
            if (partnerEntry != null) {
                partnerGroupIfIndex = positiveOrNull(partnerEntry.getGroupIfIndex());
            }
        }
        String partnerName = deviceName(partnerSerial);
        if (partnerName == null && cdp != null) {
            partnerName = cdp.getDeviceId();
        }
        return build(deviceSerial, source, partnerName, null, partnerIfIndex, partnerGroupIfIndex, partnerSerial);
    }

    // Must be called inside lock
    private DeviceSerial findDeviceByActorSystemId(DeviceSerial self, MacAddress actorSystemId) {
        if (actorSystemId == null) {
            return null;
        }
        for (Map.Entry<DeviceSerial, ServerInterfaceConfiguration> entry : deviceConfigurations.entrySet()) {
            if (entry.getKey().equals(self)) {
                continue;
            }
            LacpMappings mappings = entry.getValue().getLacpMappings();
            if (mappings != null && !mappings.isEmpty() && actorSystemId.equals(mappings.getActorSystemId())) {
                return entry.getKey();
            }
        }
        return null;
    }

    private InterfaceInfoConnection build(DeviceSerial self, InterfaceConnectionDataSource source, String connectedDeviceName,
                                          String connectedIfName, Integer connectedIfIndex, Integer connectedGroupIfIndex) {
        String name = blankToNull(connectedDeviceName);
        DeviceSerial connectedSerial = name != null ? deviceNameMappings.getDeviceSerial(name) : null;
        return build(self, source, name, connectedIfName, connectedIfIndex, connectedGroupIfIndex, connectedSerial);
    }

    /**
     * Fills in what the neighbour's own interface configuration knows: the ifIndex of a named
     * port, the name of an indexed port, and the port channel the port belongs to.
     */
    // Must be called inside lock
    private InterfaceInfoConnection build(DeviceSerial self, InterfaceConnectionDataSource source, String connectedDeviceName,
                                          String connectedIfName, Integer connectedIfIndex, Integer connectedGroupIfIndex,
                                          DeviceSerial connectedSerial) {
        String name = blankToNull(connectedDeviceName);
        if (name == null) {
            return new InterfaceInfoConnection(source, null, null, null, null, null, null);
        }
        String ifName = blankToNull(connectedIfName);
        Integer ifIndex = positiveOrNull(connectedIfIndex);
        Integer groupIfIndex = positiveOrNull(connectedGroupIfIndex);
        String groupIfName = null;

        ServerInterfaceConfiguration neighbour = connectedSerial != null ? deviceConfigurations.get(connectedSerial) : null;
        if (neighbour != null) {
            String resolvedName = deviceName(connectedSerial);
            if (resolvedName != null) {
                name = resolvedName;
            }
            if (ifIndex == null && ifName != null) {
                ifIndex = positiveOrNull(neighbour.getInterfaceIndex(ifName));
            }
            if (ifIndex != null) {
                String indexedName = blankToNull(neighbour.getInterfaceName(ifIndex));
                if (indexedName != null) {
                    ifName = indexedName;
                }
                if (groupIfIndex == null) {
                    groupIfIndex = groupOf(neighbour, ifIndex);
                }
            }
            if (groupIfIndex != null) {
                groupIfName = blankToNull(neighbour.getInterfaceName(groupIfIndex));
            }
        }
        if (Objects.equals(connectedSerial, self)) {
            LOGGER.debug("Device {} reports itself as neighbour {}", self, name);
        }
        return new InterfaceInfoConnection(source, name, connectedSerial, groupIfIndex, groupIfName, ifIndex, ifName);
    }

    /**
     * The port channel of a neighbour's port, from its own PAgP, static or LACP data.
     */
    private static Integer groupOf(ServerInterfaceConfiguration neighbour, int ifIndex) {
        RawInterfaceInfoConnection raw = neighbour.getRawInterfaceInfoConnectionMap().get(ifIndex);
        if (raw != null) {
            PagpEtherChannelTableEntry etherChannel = raw.getPagpEtherChannelTableEntry();
            if (etherChannel != null && etherChannel.getGroupIfIndex() > 0) {
                return etherChannel.getGroupIfIndex();
            }
            Dot3AdAggPortTableEntry lacp = raw.getDot3AdAggPortTableEntry();
            if (lacp != null && lacp.getGroupIfIndex() > 0) {
                return lacp.getGroupIfIndex();
            }
        }
        LacpMappings lacpMappings = neighbour.getLacpMappings();
        if (lacpMappings != null) {
            Dot3AdAggPortTableEntry lacp = lacpMappings.getIfIndexToLacpDataMap().get(ifIndex);
            if (lacp != null && lacp.getGroupIfIndex() > 0) {
                return lacp.getGroupIfIndex();
            }
        }
        return null;
    }

    private String deviceName(DeviceSerial serial) {
        String name = blankToNull(deviceNameMappings.getSystemName(serial));
        return name != null ? name : blankToNull(deviceNameMappings.getHostName(serial));
    }

    private static String blankToNull(String s) {
        return (s == null || s.trim().isEmpty()) ? null : s.trim();
    }

    private static Integer positiveOrNull(Integer i) {
        return (i == null || i <= 0) ? null : i;
    }
}
