/*
 * Keeps the most recent spanning-tree data reported for each device and VLAN, turns each new
 * report into a list of typed changes, and derives bridge-to-bridge connections and per-port views
 * from it. For a report that has VLANs, addStpDeviceData rebuilds the index from bridge MAC/port
 * pairs to device interfaces, stores the report, and compares each VLAN with the previous one
 * through parseChanges. It then calls createDeviceStpConnections, which rebuilds that device's
 * connections and republishes the port snapshots through regenerateStpPortMaps. The plain HashMaps
 * are shared under DATA_LOCK. The root-bridge sets live in a concurrent map and the port snapshots
 * in volatile fields, so their getters read without the lock. Identifiers that cannot be resolved
 * when a report arrives are resolved again each time getDeviceVlanConnectionsUnsynch reads the
 * cached connections.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInterfaceId;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.domain.lan.BridgeMacPortId;
import com.melritix.lanet.commons.domain.lan.BridgePortId;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.dto.lan.StpDeviceDataDto;
import com.melritix.lanet.commons.remote.dto.lan.StpPortDataDto;
import com.melritix.lanet.commons.remote.dto.lan.StpVlanDataDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Private helpers that read or write the plain maps, including regenerateStpPortMaps and
 * getDeviceVlanConnectionsUnsynch, take no lock of their own. They rely on being called from
 * inside a synchronized (DATA_LOCK) block, so a new public method that calls them must take the
 * lock first or it will race with addStpDeviceData.
 */
@ThreadSafe
public class StpLastChangeDataCache {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Per-instance lock rather than a static one, so two separate caches never block each other.
     */
    private final Object DATA_LOCK = new Object();
    /**
     * Holds each device's own bridge ID per VLAN. It is replaced as a whole on every update that
     * has VLANs, so it lists only the VLANs of the latest report. It is read by getBridgeId and
     * getDeviceVlanBridgeIdMap, and every access in this class happens under DATA_LOCK.
     */
    private final Map<DeviceSerial, Map<Short, BridgeId>> deviceToVlanBridgeIdMap = new HashMap<>();
    /**
     * Filled with the bridge MAC of every VLAN of every reporting device. Root-bridge and
     * designated-bridge MACs seen in port data are turned into devices through this map, so a MAC
     * resolves only once the device owning it has reported. clearCache empties it.
     */
    @GuardedBy("DATA_LOCK")
    private final Map<MacAddress, DeviceId> bridgeMacToDeviceIdMap = new HashMap<>();
    /**
     * Records, per device, exactly which keys that device put into
     * bridgeMacPortIdToDeviceInterfaceIdMap, so those keys can be removed again when the device's
     * data is replaced or cleared.
     */
    @GuardedBy("DATA_LOCK")
    private final Map<DeviceSerial, Set<BridgeMacPortId>> deviceToBridgeMacPortIdMap = new HashMap<>();
    /**
     * A single map for all devices. Its keys include the low-byte port aliases built in
     * createBridgePortToDeviceIfIdMap. When two devices produce the same key, the later putAll
     * wins.
     */
    @GuardedBy("DATA_LOCK")
    private final Map<BridgeMacPortId, DeviceInterfaceId> bridgeMacPortIdToDeviceInterfaceIdMap = new HashMap<>();
    /**
     * Holds the DeviceId of each device that sent a report with VLANs.
     */
    @GuardedBy("DATA_LOCK")
    private final Map<DeviceSerial, DeviceId> deviceIdMap = new HashMap<>();
    /**
     * Keeps the latest VLAN data per device. Updates put VLANs one at a time into the existing
     * inner map, so a VLAN that drops out of a newer report keeps its older data here until
     * clearDeviceData or clearCache.
     */
    @GuardedBy("DATA_LOCK")
    private final Map<DeviceSerial, Map<Short, StpVlanDataDto>> latestDataCache = new HashMap<>();
    /**
     * Holds the whole latest report with VLANs for each device. regenerateStpPortMaps reads it in
     * its second pass, and getDeviceVlanConnectionsUnsynch reads it to build connections on
     * demand.
     */
    @GuardedBy("DATA_LOCK")
    private final Map<DeviceSerial, StpDeviceDataDto> deviceDataCache = new HashMap<>();
    /**
     * Replaced per device on each report with VLANs, so it holds only the changes found in that
     * device's most recent update.
     */
    @GuardedBy("DATA_LOCK")
    private final Map<DeviceSerial, Map<Short, StpDeviceVlanChanges>> lastChangesMap = new HashMap<>();
    /**
     * Keeps the connection list per device and VLAN. getDeviceVlanConnectionsUnsynch may swap a
     * list for one with newly resolved identifiers, so the stored lists can differ from what
     * createDeviceStpConnections first returned.
     */
    @GuardedBy("DATA_LOCK")
    private final Map<DeviceSerial, Map<Short, List<StpConnection>>> bridgeVlanMacConnectionsMap = new HashMap<>();

    /**
     * Concurrent so that isRootBridge and getRootBridgeDeviceSerials can read it without
     * DATA_LOCK. Its writes happen in parseChanges while the lock is held.
     */
    private final ConcurrentHashMap<Short, ConcurrentHashSet<DeviceSerial>> vlanToRootBridgeDeviceSerialMap = new ConcurrentHashMap<>();

    /**
     * Port snapshot keyed by device, VLAN and port type. After the first regeneration every level
     * is unmodifiable, and the field is swapped in one assignment, so readers can iterate the
     * reference they read without locking.
     */
    private volatile Map<DeviceSerial, Map<Short, Map<StpPortType, List<StpPort>>>> deviceVlanStpPortTypesMap = new HashMap<>();
    /**
     * Port snapshot keyed by device, VLAN and interface name, published the same way as the map
     * above. getStpPort reads it.
     */
    private volatile Map<DeviceSerial, Map<Short, Map<String, StpPort>>> deviceVlanInterfaceNameStpPortMap = new HashMap<>();

    /**
     * Null when built with the no-argument constructor. getConnectedToDeviceInterfaceId then skips
     * the neighbour lookup.
     */
    private final SdfConfigManager configManager;

    private final HierarchyMonitorModel monitorModel;

    /**
     * With both collaborators null, destinations are resolved only from reported STP data and
     * never from monitored interface links.
     */
    public StpLastChangeDataCache() {
        this.configManager = null;
        this.monitorModel = null;
    }

    public StpLastChangeDataCache(SdfConfigManager configManager, HierarchyMonitorModel monitorModel) {
        this.configManager = configManager;
        this.monitorModel = monitorModel;
    }

    /**
     * Empties only the maps listed here. The connection lists, root-bridge sets and published port
     * snapshots are left as they are until the next regeneration or update.
     */
    public void clearCache() {
        synchronized (DATA_LOCK) {
            deviceToVlanBridgeIdMap.clear();
            bridgeMacToDeviceIdMap.clear();
            deviceToBridgeMacPortIdMap.clear();
            bridgeMacPortIdToDeviceInterfaceIdMap.clear();
            deviceIdMap.clear();
            latestDataCache.clear();
            deviceDataCache.clear();
            lastChangesMap.clear();
        }
    }

    /**
     * Caller must hold DATA_LOCK. This removes exactly the keys recorded for this device, so keys
     * from other devices stay, unless another device produced an equal key.
     */
    private void clearDeviceBridgePortIdData(DeviceSerial deviceSerial) {
        Set<BridgeMacPortId> bridgePortIdSet = deviceToBridgeMacPortIdMap.remove(deviceSerial);
        if (bridgePortIdSet != null) {
            for (BridgeMacPortId bridgeMacPortId : bridgePortIdSet) {
                bridgeMacPortIdToDeviceInterfaceIdMap.remove(bridgeMacPortId);
            }
        }
    }

    private void clearDeviceFromBridgeIdToDeviceIdMap(DeviceSerial deviceSerial) {
    }

    /**
     * The device's connection lists and its ports in the published snapshots are not touched here.
     * They are rebuilt only on the next regeneration.
     */
    public void clearDeviceData(DeviceSerial deviceSerial) {
        synchronized (DATA_LOCK) {
            clearDeviceBridgePortIdData(deviceSerial);
            clearDeviceFromBridgeIdToDeviceIdMap(deviceSerial);
            deviceIdMap.remove(deviceSerial);
            latestDataCache.remove(deviceSerial);
            deviceDataCache.remove(deviceSerial);
            lastChangesMap.remove(deviceSerial);
        }
    }

    /**
     * Maps each (bridge MAC, STP base port) of every VLAN to the device interface behind the
     * port's ifIndex. Example: VLAN bridge MAC M, base port 261 mapped to ifIndex 10, which names
     * interface X, gives (M,261)→X and also (M,5)→X, because 261 & 0xFF is 5. VLANs sharing a
     * bridge MAC write into the same key space, and a later VLAN overwrites an equal key.
     */
    private Map<BridgeMacPortId, DeviceInterfaceId> createBridgePortToDeviceIfIdMap(StpDeviceDataDto stpDeviceData) {
        Map<BridgeMacPortId, DeviceInterfaceId> bridgeMacPortIdToDeviceIfIdMap = new HashMap<>();

        Map<Long, DeviceInterfaceId> ifIndexToDeviceIfIdMap = stpDeviceData.getIfIndexToDeviceInterfaceIdMap();
        for (StpVlanDataDto stpVlanData : stpDeviceData.getVlanDataMap().values()) {
            BridgeId bridgeId = stpVlanData.getBridgeId();
            Map<Long, Long> stpPortToIfIndexMap = stpVlanData.getBasePortToIfMap();

            for (Map.Entry<Long, Long> entry : stpPortToIfIndexMap.entrySet()) {
                long stpPortNumber = entry.getKey();
                Long ifIndex = entry.getValue();

                // Ports with no ifIndex get no entry, so their connections fall back to
                // device-level resolution.
                if (ifIndex != null) {
                    BridgeMacPortId bridgeMacPortId = new BridgeMacPortId(bridgeId.getMacAddress(), stpPortNumber);
                    DeviceInterfaceId deviceInterfaceId = ifIndexToDeviceIfIdMap.get(ifIndex);

                    // Also map the port number truncated to its low byte
                    long truncatedPortNum = stpPortNumber & 0xFF;
                    if (deviceInterfaceId != null){
                        bridgeMacPortIdToDeviceIfIdMap.put(bridgeMacPortId, deviceInterfaceId);
                        // The low-byte alias is added only when it differs from the real number
                        // and is not itself a port of this VLAN. That way a genuine port 5 keeps
                        // its own mapping instead of being overwritten by port 261.
                        if (truncatedPortNum != stpPortNumber && !stpPortToIfIndexMap.containsKey(truncatedPortNum)) {
                            bridgeMacPortId = new BridgeMacPortId(bridgeId.getMacAddress(), truncatedPortNum);
                            bridgeMacPortIdToDeviceIfIdMap.put(bridgeMacPortId, deviceInterfaceId);
                        }
                    } else {
                        bridgeMacPortId = new BridgeMacPortId(bridgeId.getMacAddress(), truncatedPortNum);
                        deviceInterfaceId =  ifIndexToDeviceIfIdMap.get(ifIndex);
                        if (deviceInterfaceId != null) {
                            bridgeMacPortIdToDeviceIfIdMap.put(bridgeMacPortId, deviceInterfaceId);
                        }
                    }
                }
            }
        }

        return bridgeMacPortIdToDeviceIfIdMap;
    }

    /**
     * Main update entry. It returns the per-VLAN changes of this report as an unmodifiable map. A
     * report with an empty VLAN map only drops the device's port-index keys and returns an empty
     * map; its previous reports, changes and connections stay cached.
     */
    public Map<Short, StpDeviceVlanChanges> addStpDeviceData(StpDeviceDataDto stpDeviceData) {
        ValidationUtils.checkNull(stpDeviceData);

        Map<Short, StpDeviceVlanChanges> changes = new HashMap<>();

        DeviceSerial deviceSerial = stpDeviceData.getDeviceId().getDeviceSerial();
        synchronized (DATA_LOCK) {
            if (!stpDeviceData.getVlanDataMap().isEmpty()) {
                // Old keys are removed before the rebuild so that ports missing from the new
                // report do not keep resolving to interfaces.
                clearDeviceBridgePortIdData(deviceSerial);
                clearDeviceFromBridgeIdToDeviceIdMap(deviceSerial);

                deviceDataCache.put(deviceSerial, stpDeviceData);

                // Create new Map of Bridge Port Ids to Device Interface Ids
                Map<BridgeMacPortId, DeviceInterfaceId> bridgeMacPortIdToDeviceIfIdMap = createBridgePortToDeviceIfIdMap(stpDeviceData);

                if (!bridgeMacPortIdToDeviceIfIdMap.isEmpty()) {
                    // Copied into its own set so later removal is not tied to the map just built.
                    // When no port resolved, nothing is recorded and the next clear removes
                    // nothing.
                    Set<BridgeMacPortId> bridgeMacPortIdSet = new LinkedHashSet<>(bridgeMacPortIdToDeviceIfIdMap.keySet());
                    deviceToBridgeMacPortIdMap.put(deviceSerial, bridgeMacPortIdSet);
                }

                bridgeMacPortIdToDeviceInterfaceIdMap.putAll(bridgeMacPortIdToDeviceIfIdMap);

                DeviceId deviceId = stpDeviceData.getDeviceId();
                deviceIdMap.put(deviceSerial, deviceId);

                Map<Short, BridgeId> vlanBridgeIdMap = new HashMap<>();
                Map<Short, StpDeviceVlanChanges> vlanChangesMap = new HashMap<>();
                // The existing VLAN map is reused, not replaced, so VLANs absent from this report
                // keep their earlier data.
                Map<Short, StpVlanDataDto> deviceVlanMap = latestDataCache.get(deviceSerial);

                if (deviceVlanMap == null) {
                    deviceVlanMap = new HashMap<>();
                    latestDataCache.put(deviceSerial, deviceVlanMap);
                }

                for (Map.Entry<Short, StpVlanDataDto> entry : stpDeviceData.getVlanDataMap().entrySet()) {
                    short vlanIndex = entry.getKey();
                    StpVlanDataDto newVlanDataDto = entry.getValue();
                    // put hands back the previous data for this VLAN. A null result, on first
                    // sight of the VLAN, makes parseChanges report INITIAL_DATA.
                    StpVlanDataDto oldVlanDataDto = deviceVlanMap.put(vlanIndex, newVlanDataDto);
                    vlanBridgeIdMap.put(vlanIndex, newVlanDataDto.getBridgeId());
                    // Registered before parseChanges runs for this VLAN, so if this bridge is
                    // itself the root, the root-bridge MAC in its port data already resolves to
                    // this device.
                    bridgeMacToDeviceIdMap.put(newVlanDataDto.getBridgeId().getMacAddress(), deviceId);
                    StpDeviceVlanChanges vlanChanges = parseChanges(deviceSerial, vlanIndex, oldVlanDataDto, newVlanDataDto);
                    changes.put(vlanIndex, vlanChanges);
                    vlanChangesMap.put(vlanIndex, vlanChanges);
                }

                // Both maps are replaced, so getBridgeId and getLastChangesMap reflect only the
                // VLANs of this report.
                deviceToVlanBridgeIdMap.put(deviceSerial, vlanBridgeIdMap);
                lastChangesMap.put(deviceSerial, vlanChangesMap);

                // Runs after every cache above is updated, so connection building sees this
                // device's new port index and bridge MACs. This call also republishes the port
                // snapshots. Its returned map is not needed here.
                createDeviceStpConnections(stpDeviceData);
            } else {
                clearDeviceBridgePortIdData(deviceSerial);
                clearDeviceFromBridgeIdToDeviceIdMap(deviceSerial);
            }
        }

        return Collections.unmodifiableMap(changes);
    }

    /**
     * Called only when the root port number changed. It finds the root port in each version and
     * resolves both ends through the port index alone, with no device-level fallback. It returns
     * null when both versions resolve to the same source interface, including when both are null.
     * Example: a root port moving from 261 to 5 where both map to interface X is not reported.
     */
    private StpChange<StpConnection> createRootPortChange(
            StpVlanDataDto oldVlanDataDto,
            StpVlanDataDto newVlanDataDto
    ) {
        long oldTimestamp = oldVlanDataDto.getTimestamp();
        long newTimestamp = newVlanDataDto.getTimestamp();
        // The VLAN index is read from the old data. The caller compares only data stored under the
        // same VLAN key.
        short vlanIndex = oldVlanDataDto.getVlanIndex();

        BridgeId oldRootBridge = null;
        DeviceId oldRootBridgeDeviceId = null;
        BridgeId newRootBridge = null;
        DeviceId newRootBridgeDeviceId = null;

        StpPortDataDto oldRootPort = null;
        // A root port number of 0 leaves the old side empty. The root bridge ends up taken from
        // the last port scanned, which is the root port when that port is found.
        if (oldVlanDataDto.getStpRootPortNumber() > 0) {
            for (StpPortDataDto port : oldVlanDataDto.getStpPorts()) {
                oldRootBridge = port.getRootBridgeId();
                // The device may be null when the root bridge MAC belongs to a device that has not
                // reported yet.
                oldRootBridgeDeviceId = bridgeMacToDeviceIdMap.get(oldRootBridge.getMacAddress());

                if (port.getBasePortNumber() == oldVlanDataDto.getStpRootPortNumber()) {
                    oldRootPort = port;
                    break;
                }
            }
        }

        StpPortDataDto newRootPort = null;
        if (newVlanDataDto.getStpRootPortNumber() > 0) {
            for (StpPortDataDto port : newVlanDataDto.getStpPorts()) {
                newRootBridge = port.getRootBridgeId();
                newRootBridgeDeviceId = bridgeMacToDeviceIdMap.get(newRootBridge.getMacAddress());

                if (port.getBasePortNumber() == newVlanDataDto.getStpRootPortNumber()) {
                    newRootPort = port;
                    break;
                }
            }
        }

        // Create old connection
        BridgePortId oldSource = null;
        DeviceInterfaceId oldSourceDeviceIfId = null;
        BridgePortId oldDestination = null;
        DeviceInterfaceId oldDestinationDeviceIfId = null;

        // Without a root port, source and destination stay null, and the old connection below
        // becomes null.
        if (oldRootPort != null) {
            oldSource = new BridgePortId(oldVlanDataDto.getBridgeId(), oldRootPort.getBasePortNumber());
            BridgeMacPortId oldSourceMacPortId = new BridgeMacPortId(oldVlanDataDto.getBridgeId().getMacAddress(), oldRootPort.getBasePortNumber());
            oldSourceDeviceIfId = bridgeMacPortIdToDeviceInterfaceIdMap.get(oldSourceMacPortId);

            oldDestination = new BridgePortId(oldRootPort.getDesignatedBridgeId(), oldRootPort.getDesignatedBridgePortNumber());
            BridgeMacPortId oldDestinationMacPortId = new BridgeMacPortId(oldRootPort.getDesignatedBridgeId().getMacAddress(), oldRootPort.getDesignatedBridgePortNumber());
            oldDestinationDeviceIfId = bridgeMacPortIdToDeviceInterfaceIdMap.get(oldDestinationMacPortId);
        }

        // Create new connection
        BridgePortId newSource = null;
        DeviceInterfaceId newSourceDeviceIfId = null;
        BridgePortId newDestination = null;
        DeviceInterfaceId newDestinationDeviceIfId = null;

        if (newRootPort != null) {
            newSource = new BridgePortId(newVlanDataDto.getBridgeId(), newRootPort.getBasePortNumber());
            BridgeMacPortId newSourceMacPortId = new BridgeMacPortId(newVlanDataDto.getBridgeId().getMacAddress(), newRootPort.getBasePortNumber());
            newSourceDeviceIfId = bridgeMacPortIdToDeviceInterfaceIdMap.get(newSourceMacPortId);

            newDestination = new BridgePortId(newRootPort.getDesignatedBridgeId(), newRootPort.getDesignatedBridgePortNumber());
            BridgeMacPortId newDestinationMacPortId = new BridgeMacPortId(newRootPort.getDesignatedBridgeId().getMacAddress(), newRootPort.getDesignatedBridgePortNumber());
            newDestinationDeviceIfId = bridgeMacPortIdToDeviceInterfaceIdMap.get(newDestinationMacPortId);
        }

        // Compare source device interface IDs
        if (Objects.equals(oldSourceDeviceIfId, newSourceDeviceIfId)) {
            // Source ID didn't really change, so don't report it
            LOGGER.debug("STP root port ID changed ({} to {}), but not reported since it resolves to the same device interface ID {}", oldSource, newSource, oldSourceDeviceIfId);
            return null;
        } else {
            // Each side is null when its version has no root port, so the change can be (null,
            // new) or (old, null), for example when a bridge becomes or stops being the root.
            StpConnection oldRootConnection = ((oldSource == null) || (oldDestination == null)) ? null : new StpConnection(
                    oldTimestamp,
                    vlanIndex,
                    ImmutablePair.makePair(oldRootBridge, oldRootBridgeDeviceId),
                    true,
                    oldRootPort.getStpPortState(),
                    ImmutablePair.makePair(oldSource, oldSourceDeviceIfId),
                    ImmutablePair.makePair(oldDestination, oldDestinationDeviceIfId)
            );

            StpConnection newRootConnection = ((newSource == null) || (newDestination == null)) ? null : new StpConnection(
                    newTimestamp,
                    vlanIndex,
                    ImmutablePair.makePair(newRootBridge, newRootBridgeDeviceId),
                    true,
                    newRootPort.getStpPortState(),
                    ImmutablePair.makePair(newSource, newSourceDeviceIfId),
                    ImmutablePair.makePair(newDestination, newDestinationDeviceIfId)
            );

            StpChange<StpConnection> change = new StpChange<>(StpChangeType.ROOT_PORT, oldRootConnection, newRootConnection);
            return change;
        }
    }

    /**
     * The connected group index fields take precedence over the plain connected-interface fields.
     * It returns null when the chosen branch lacks a device name or interface name, or when
     * neither index is present.
     */
    private DeviceInterfaceId getDeviceInterfaceId(InterfaceInfoConnection ifConnection) {
        if (ifConnection.hasConnectedGroupInterfaceIndexId()) {
            DeviceSerial deviceSerial = ifConnection.getConnectedDeviceSerial();
            String deviceSystemName = ifConnection.getConnectedDeviceName();
            Long ifIndex = ifConnection.getConnectedGroupIndex().longValue();
            String ifName = ifConnection.getConnectedGroupIfName();
            if (deviceSystemName != null && ifName != null) {
                return (new DeviceInterfaceId(deviceSerial, deviceSystemName, ifName, ifIndex));
            }
        } else if (ifConnection.hasConnectedInterfaceIndexId()) {
            DeviceSerial deviceSerial = ifConnection.getConnectedDeviceSerial();
            String deviceSystemName = ifConnection.getConnectedDeviceName();
            Long ifIndex = ifConnection.getConnectedIfIndex().longValue();
            String ifName = ifConnection.getConnectedIfName();
            if (deviceSystemName != null && ifName != null) {
                return (new DeviceInterfaceId(deviceSerial, deviceSystemName, ifName, ifIndex));
            }
        }
        return (null);
    }

    /**
     * Asks the monitor model which interface, on another device, is linked to the given interface.
     * It returns null when either collaborator is null, the router or its interface configuration
     * is unknown, no link is recorded, or the link points back into the same device. The interface
     * index is narrowed to int for the lookup.
     */
    private DeviceInterfaceId getConnectedToDeviceInterfaceId(DeviceInterfaceId deviceInterfaceId) {
        DeviceInterfaceId connectedToDeviceInterfaceId = null;
        if (configManager != null && monitorModel != null) {
            DeviceSerial deviceSerial = deviceInterfaceId.getDeviceSerial();
            RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
            if (rmm != null && rmm.getInterfaceConfiguration() != null) {
                InterfaceConfiguration ifConfig = rmm.getInterfaceConfiguration();
                if (ifConfig != null) {
                    int ifIndex = (int) deviceInterfaceId.getInterfaceIndex();
                    InterfaceInfoConnection ifInfoConnection = monitorModel.getInterfaceConnection(deviceSerial, ifIndex);
                    if (ifInfoConnection != null) {
                        connectedToDeviceInterfaceId = getDeviceInterfaceId(ifInfoConnection);
                        // A link on the same device is discarded so that a destination is never
                        // replaced by an interface of the source device itself.
                        if (connectedToDeviceInterfaceId != null && connectedToDeviceInterfaceId.getDeviceSerial().equals(deviceInterfaceId.getDeviceSerial())) {
                            connectedToDeviceInterfaceId = null;
                        }
                    }
                }
            }
        }
        return (connectedToDeviceInterfaceId);
    }

    /**
     * Resolution order: the exact (MAC, port) key first, then a device-level id with interface
     * index 0 when only the bridge MAC is known, otherwise null. Callers treat index 0 as resolved
     * to a device but not yet to an interface.
     */
    private DeviceInterfaceId getDeviceInterfaceIdFromBridgeMacPortId(BridgeMacPortId bridgeMacPortId) {
        // Return null for BridgeId with default value, the "not applicable" case
        if (bridgeMacPortId.getBridgeMac().getValue() == 0)  {
            return null;
        }

        DeviceInterfaceId deviceIfId = bridgeMacPortIdToDeviceInterfaceIdMap.get(bridgeMacPortId);
        if (deviceIfId == null) {
            DeviceId deviceId = bridgeMacToDeviceIdMap.get(bridgeMacPortId.getBridgeMac());
            if (deviceId != null) {
                deviceIfId = new DeviceInterfaceId(deviceId.getDeviceSerial(), deviceId.getSystemName(), "", 0);
            }
        }

        return deviceIfId;
    }

    /**
     * Builds the connection from one port of this bridge to the designated bridge port it points
     * at, or returns null through the check below. Both ends use
     * getDeviceInterfaceIdFromBridgeMacPortId. The destination then gets a low-byte retry and,
     * when it reached only device level, the monitored neighbour of the source. The root bridge's
     * device may stay null.
     */
    private StpConnection createStpConnection(
            long timestamp,
            short vlanIndex,
            BridgeId bridgeId,
            boolean isRootPort,
            StpPortDataDto stpPort
    ) {
        // Return null for BridgeId with default value, the "not applicable" case
        if (stpPort.getDesignatedBridgeId().getValue() == 0) {
            return null;
        }

        BridgePortId source = new BridgePortId(bridgeId, stpPort.getBasePortNumber());
        BridgeMacPortId sourceMacPortId = new BridgeMacPortId(bridgeId.getMacAddress(), stpPort.getBasePortNumber());
        DeviceInterfaceId sourceDeviceIfId = getDeviceInterfaceIdFromBridgeMacPortId(sourceMacPortId);

        BridgePortId destination = new BridgePortId(stpPort.getDesignatedBridgeId(), stpPort.getDesignatedBridgePortNumber());
        BridgeMacPortId destinationMacPortId = new BridgeMacPortId(stpPort.getDesignatedBridgeId().getMacAddress(), stpPort.getDesignatedBridgePortNumber());
        DeviceInterfaceId destinationDeviceIfId = getDeviceInterfaceIdFromBridgeMacPortId(destinationMacPortId);

        // Example: designated port 261 found no entry, so port 5 on the same bridge MAC is tried.
        // Numbers up to 255 are not retried because the masked value is identical.
        if (destinationDeviceIfId == null) {
            // Try again with truncated destination bridge port number
            long truncatedPortNumber = stpPort.getDesignatedBridgePortNumber() & 0xFF;
            if (truncatedPortNumber != stpPort.getDesignatedBridgePortNumber()) {
                destinationMacPortId = new BridgeMacPortId(stpPort.getDesignatedBridgeId().getMacAddress(), truncatedPortNumber);
                destinationDeviceIfId = getDeviceInterfaceIdFromBridgeMacPortId(destinationMacPortId);
            }
        }

        // Interface index 0 means the destination resolved only to a device. The monitored link of
        // the source interface can name the exact remote interface, and it replaces the
        // device-level id only when the lookup succeeds.
        if (sourceDeviceIfId != null && destinationDeviceIfId != null && destinationDeviceIfId.getInterfaceIndex() == 0L) {
            DeviceInterfaceId derivedIfId = getConnectedToDeviceInterfaceId(sourceDeviceIfId);
            if (derivedIfId != null) {
                destinationDeviceIfId = derivedIfId;
            }
        }

        BridgeId rootBridgeId = stpPort.getRootBridgeId();
        DeviceId rootBridgeDeviceId = bridgeMacToDeviceIdMap.get(rootBridgeId.getMacAddress());

        return new StpConnection(
                timestamp,
                vlanIndex,
                ImmutablePair.makePair(rootBridgeId, rootBridgeDeviceId),
                isRootPort,
                stpPort.getStpPortState(),
                ImmutablePair.makePair(source, sourceDeviceIfId),
                ImmutablePair.makePair(destination, destinationDeviceIfId)
        );
    }

    /**
     * Finds which device a connection end belongs to: first from its resolved interface, then from
     * its bridge MAC. A null result makes populateStpPortMaps skip that end.
     */
    private DeviceSerial getDeviceSerial(Pair<BridgePortId, DeviceInterfaceId> stpPortId) {
        if (stpPortId.getSecond() != null) {
            return stpPortId.getSecond().getDeviceSerial();
        } else {
            MacAddress bridgeMac = stpPortId.getFirst().getBridgeMacPortId().getBridgeMac();
            DeviceId deviceId = bridgeMacToDeviceIdMap.get(bridgeMac);
            if (deviceId != null) {
                return deviceId.getDeviceSerial();
            }
        }
        return null;
    }

    /**
     * Adds one port to both maps under construction, creating each nesting level on first use. A
     * null device serial drops the port from both maps. The interface-name map receives only ports
     * with a resolved interface, and a second port with the same name in the same VLAN overwrites
     * the first.
     */
    private void populateStpPortMaps(
            Map<DeviceSerial, Map<Short, Map<StpPortType, List<StpPort>>>> newDeviceVlanStpPortTypesMap,
            Map<DeviceSerial, Map<Short, Map<String, StpPort>>> newDeviceVlanInterfaceNameStpPortMap,
            DeviceSerial deviceSerial,
            StpPort stpPort
    ) {
        if (deviceSerial == null) {
            return;
        }

        Map<Short, Map<StpPortType, List<StpPort>>> vlansPortTypeMap = newDeviceVlanStpPortTypesMap.get(deviceSerial);
        if (vlansPortTypeMap == null) {
            vlansPortTypeMap = new HashMap<>();
            newDeviceVlanStpPortTypesMap.put(deviceSerial, vlansPortTypeMap);
        }

        short vlanIndex = stpPort.getVlanIndex();
        Map<StpPortType, List<StpPort>> portTypeMap = vlansPortTypeMap.get(vlanIndex);
        if (portTypeMap == null) {
            // An EnumMap iterates in the enum's declaration order, and getDeviceStpPortsTypeMap
            // keeps that order in its copy.
            portTypeMap = new EnumMap<>(StpPortType.class);
            vlansPortTypeMap.put(vlanIndex, portTypeMap);
        }

        StpPortType portType = stpPort.getPortType();
        List<StpPort> portList = portTypeMap.get(portType);
        if (portList == null) {
            portList = new ArrayList<>();
            portTypeMap.put(portType, portList);
        }
        portList.add(stpPort);

        // Populate interface name map
        if (stpPort.getPortId().getSecond() != null) {
            Map<Short, Map<String, StpPort>> vlansIfNameStpPortMap = newDeviceVlanInterfaceNameStpPortMap.get(deviceSerial);
            if (vlansIfNameStpPortMap == null) {
                vlansIfNameStpPortMap = new HashMap<>();
                newDeviceVlanInterfaceNameStpPortMap.put(deviceSerial, vlansIfNameStpPortMap);
            }

            Map<String, StpPort> ifNamePortMap = vlansIfNameStpPortMap.get(vlanIndex);
            if (ifNamePortMap == null) {
                ifNamePortMap = new HashMap<>();
                vlansIfNameStpPortMap.put(vlanIndex, ifNamePortMap);
            }

            String interfaceName = stpPort.getPortId().getSecond().getInterfaceId().getInterfaceName();
            ifNamePortMap.put(interfaceName, stpPort);
        }
    }

    /**
     * Resolves base port → ifIndex → interface name. When either step is missing it falls back to
     * a label, for example "STP Port #7", which also becomes the lookup key in the name maps.
     */
    private String getIfNameFromStpPortNumber(long stpPortNumber, Map<Long, DeviceInterfaceId> ifIndexToDeviceIfIdMap, Map<Long, Long> stpPortToIfIndexMap) {
        Long ifIndex = stpPortToIfIndexMap.get(stpPortNumber);
        DeviceInterfaceId deviceIfId = null;
        if (ifIndex != null) {
            deviceIfId = ifIndexToDeviceIfIdMap.get(ifIndex);
        }
        if (deviceIfId != null) {
            return deviceIfId.getInterfaceName();
        }
        return "STP Port #" + stpPortNumber;
    }

    /**
     * Keys every reported port by its interface name or fallback label. Two ports giving the same
     * name collapse to the last one in list order.
     */
    private Map<String, StpPortDataDto> getIfNamePortMap(
            Map<Long, DeviceInterfaceId> ifIndexToDeviceIfIdMap,
            Map<Long, Long> stpPortToIfIndexMap,
            List<StpPortDataDto> stpPortList
    ) {
        Map<String, StpPortDataDto> ifNamePortMap = new HashMap<>();
        for (StpPortDataDto portData : stpPortList) {
            long stpPortNumber = portData.getBasePortNumber();
            String ifName = getIfNameFromStpPortNumber(stpPortNumber, ifIndexToDeviceIfIdMap, stpPortToIfIndexMap);
            ifNamePortMap.put(ifName, portData);
        }
        return ifNamePortMap;
    }

    /**
     * Get-or-create on the map under construction. The returned inner map is live, so the caller's
     * puts land directly in the snapshot being built. Devices with no connections therefore still
     * get an entry, which may stay empty.
     */
    private Map<String, StpPort> getIfNamePortMapFromMap(
            Map<DeviceSerial, Map<Short, Map<String, StpPort>>> deviceVlanInterfaceNameStpPortMap,
            DeviceSerial deviceSerial,
            short vlanIndex
    ) {
        Map<Short, Map<String, StpPort>> vlanInterfacePortMap = deviceVlanInterfaceNameStpPortMap.get(deviceSerial);
        if (vlanInterfacePortMap == null) {
            vlanInterfacePortMap = new HashMap<>();
            deviceVlanInterfaceNameStpPortMap.put(deviceSerial, vlanInterfacePortMap);
        }
        Map<String, StpPort> ifNamePortMap = vlanInterfacePortMap.get(vlanIndex);
        if (ifNamePortMap == null) {
            ifNamePortMap = new HashMap<>();
            vlanInterfacePortMap.put(vlanIndex, ifNamePortMap);
        }
        return ifNamePortMap;
    }

    /**
     * Get-or-create returning the live list from the map under construction. A type level created
     * here is a HashMap, not the EnumMap that populateStpPortMaps creates, so its iteration order
     * is not the enum order.
     */
    private List<StpPort> getPortTypeListFromMap(
            Map<DeviceSerial, Map<Short, Map<StpPortType, List<StpPort>>>> deviceVlanStpPortTypesMap,
            DeviceSerial deviceSerial,
            short vlanIndex,
            StpPortType portType
    ) {
        Map<Short, Map<StpPortType, List<StpPort>>> vlanPortTypeMap = deviceVlanStpPortTypesMap.get(deviceSerial);
        if (vlanPortTypeMap == null) {
            vlanPortTypeMap = new HashMap<>();
            deviceVlanStpPortTypesMap.put(deviceSerial, vlanPortTypeMap);
        }
        Map<StpPortType, List<StpPort>> portTypeMap = vlanPortTypeMap.get(vlanIndex);
        if (portTypeMap == null) {
            portTypeMap = new HashMap<>();
            vlanPortTypeMap.put(vlanIndex, portTypeMap);
        }
        List<StpPort> stpPortList = portTypeMap.get(portType);
        if (stpPortList == null) {
            stpPortList = new ArrayList<>();
            portTypeMap.put(portType, stpPortList);
        }
        return stpPortList;
    }

    /**
     * Builds a port known only from its STP state, with no connection behind it. FORWARDING
     * becomes DESIGNATED, DISABLED and BROKEN keep their names, and every other state becomes
     * BLOCKED. An unresolved interface becomes a device-level id with index 0 on this device, so
     * the port still belongs to a device.
     */
    private StpPort createAmbiguousStpPort(
            long timestamp,
            BridgeId bridgeId,
            DeviceId deviceId,
            short vlanIndex,
            StpPortDataDto portData
    ) {
        DeviceSerial deviceSerial = deviceId.getDeviceSerial();
        long stpPortNumber = portData.getBasePortNumber();
        StpPortState portState = portData.getStpPortState();
        StpPortType portType;
        switch (portState) {
            case DISABLED:
                portType = StpPortType.DISABLED;
                break;
            case BROKEN:
                portType = StpPortType.BROKEN;
                break;
            case FORWARDING:
                portType = StpPortType.DESIGNATED;
                break;
            default:
                portType = StpPortType.BLOCKED;
                break;
        }
        BridgeId rootBridgeId = portData.getRootBridgeId();
        DeviceId rootBridgeDeviceId = bridgeMacToDeviceIdMap.get(rootBridgeId.getMacAddress());
        Pair<BridgeId, DeviceId> rootBridge = ImmutablePair.makePair(rootBridgeId, rootBridgeDeviceId);

        BridgePortId bridgePortId = new BridgePortId(bridgeId, stpPortNumber);
        DeviceInterfaceId deviceIfId = getDeviceInterfaceIdFromBridgeMacPortId(bridgePortId.getBridgeMacPortId());
        if (deviceIfId == null) {
            deviceIfId = new DeviceInterfaceId(deviceSerial, deviceId.getSystemName(), "", 0);
        }
        Pair<BridgePortId, DeviceInterfaceId> portId = ImmutablePair.makePair(bridgePortId, deviceIfId);

        return new StpPortAmbiguous(timestamp, vlanIndex, portType, portState, rootBridge, portId);
    }

    /**
     * Rebuilds both port snapshots from scratch and publishes them at the end. It must run with
     * DATA_LOCK held, since it reads and writes the guarded maps. Pass one turns cached
     * connections into ports, and pass two adds ports that no connection covers.
     */
    private void regenerateStpPortMaps() {
        // Build temporary maps
        Map<DeviceSerial, Map<Short, Map<StpPortType, List<StpPort>>>> newDeviceVlanStpPortTypesMap =
                new HashMap<>();
        Map<DeviceSerial, Map<Short, Map<String, StpPort>>> newDeviceVlanInterfaceNameStpPortMap =
                new HashMap<>();

        // First pass - look for Bridge MAC/port connections
        for (Map.Entry<DeviceSerial, Map<Short, List<StpConnection>>> entry : bridgeVlanMacConnectionsMap.entrySet()) {
            DeviceSerial deviceSerial = entry.getKey();
            Set<Short> vlanIndexes = entry.getValue().keySet();
            Map<Short, List<StpConnection>> vlanConnectionsMap = new HashMap<>();

            for (short vlanIndex : vlanIndexes) {
                // This re-resolves identifiers that were unknown when the connections were built,
                // so ports get the best device and interface information available now.
                List<StpConnection> stpConnections = getDeviceVlanConnectionsUnsynch(deviceSerial, vlanIndex);

                for (StpConnection stpConnection : stpConnections) {
                    // Each connection yields two ports: the source end, filed under the device
                    // being iterated, and the destination end, filed under whichever device its
                    // identifiers resolve to, or dropped when none.
                    StpPort sourcePort = new StpPortConnection(true, stpConnection);
                    populateStpPortMaps(newDeviceVlanStpPortTypesMap, newDeviceVlanInterfaceNameStpPortMap, deviceSerial, sourcePort);

                    StpPort destinationPort = new StpPortConnection(false, stpConnection);
                    DeviceSerial destinationDeviceSerial = getDeviceSerial(destinationPort.getPortId());
                    populateStpPortMaps(newDeviceVlanStpPortTypesMap, newDeviceVlanInterfaceNameStpPortMap, destinationDeviceSerial, destinationPort);
                }
                vlanConnectionsMap.put(vlanIndex, stpConnections);
            }
            // The device's entry is replaced by a map holding the lists just returned, which may
            // be the re-resolved ones.
            if (!vlanConnectionsMap.isEmpty()) {
                bridgeVlanMacConnectionsMap.put(deviceSerial, vlanConnectionsMap);
            } else {
                bridgeVlanMacConnectionsMap.remove(deviceSerial);
            }
        }

        // Second pass, look for ambiguous STP ports by device interface name
        List<StpDeviceDataDto> deviceDtoList = new ArrayList<>(deviceDataCache.values());
        for (StpDeviceDataDto deviceData : deviceDtoList) {
            DeviceId deviceId = deviceData.getDeviceId();
            DeviceSerial deviceSerial = deviceId.getDeviceSerial();

            Map<Long, DeviceInterfaceId> ifIndexToDeviceIfIdMap = deviceData.getIfIndexToDeviceInterfaceIdMap();
            Map<Short, StpVlanDataDto> vlanDataMap = deviceData.getVlanDataMap();

            for (Map.Entry<Short, StpVlanDataDto> vlanEntry : vlanDataMap.entrySet()) {
                Short vlanIndex = vlanEntry.getKey();
                StpVlanDataDto vlanData = vlanEntry.getValue();
                // Taken from deviceToVlanBridgeIdMap, which was filled from the same report in
                // addStpDeviceData.
                BridgeId bridgeId = getBridgeId(vlanIndex, deviceSerial);
                long timestamp = vlanData.getTimestamp();
                Map<Long, Long> stpPortToIfIndexMap = vlanData.getBasePortToIfMap();
                List<StpPortDataDto> portList = vlanData.getStpPorts();

                Map<String, StpPort> ifNamePortMap = getIfNamePortMapFromMap(newDeviceVlanInterfaceNameStpPortMap, deviceSerial, vlanIndex);

                // Ports whose interface name already came from a connection keep that richer
                // entry, and only the remaining reported ports are added as ambiguous.
                if (!ifNamePortMap.isEmpty()) {
                    // Only add the ports that are not already known from the connections as ambiguous ports
                    Map<String, StpPortDataDto> ifNamePortDtoMap = getIfNamePortMap(ifIndexToDeviceIfIdMap, stpPortToIfIndexMap, portList);
                    Set<String> diffIfNames = CollectionUtils.setDifference(ifNamePortDtoMap.keySet(), ifNamePortMap.keySet());
                    if (!diffIfNames.isEmpty()) {
                        for (String ifName : diffIfNames) {
                            StpPortDataDto portData = ifNamePortDtoMap.get(ifName);
                            StpPort stpPort = createAmbiguousStpPort(timestamp, bridgeId, deviceId, vlanIndex, portData);
                            ifNamePortMap.put(ifName, stpPort);

                            List<StpPort> stpPortList = getPortTypeListFromMap(newDeviceVlanStpPortTypesMap, deviceSerial, vlanIndex, stpPort.getPortType());
                            stpPortList.add(stpPort);
                        }
                    }
                } else {
                    // Add all STP port data as ambiguous since we have absolutely no other port information
                    for (StpPortDataDto portData : portList) {
                        StpPort stpPort = createAmbiguousStpPort(timestamp, bridgeId, deviceId, vlanIndex, portData);
                        List<StpPort> stpPortList = getPortTypeListFromMap(newDeviceVlanStpPortTypesMap, deviceSerial, vlanIndex, stpPort.getPortType());
                        stpPortList.add(stpPort);

                        long stpPortNumber = portData.getBasePortNumber();
                        String ifName = getIfNameFromStpPortNumber(stpPortNumber, ifIndexToDeviceIfIdMap, stpPortToIfIndexMap);

                        ifNamePortMap.put(ifName, stpPort);
                    }
                }
            }
        }

        // Sort new per port type lists then make all maps and lists unmodifiable
        for (Map.Entry<DeviceSerial, Map<Short, Map<StpPortType, List<StpPort>>>> deviceEntry : newDeviceVlanStpPortTypesMap.entrySet()) {
            Map<Short, Map<StpPortType, List<StpPort>>> vlansStpPortTypesMap = deviceEntry.getValue();
            for (Map.Entry<Short, Map<StpPortType, List<StpPort>>> vlanEntry : deviceEntry.getValue().entrySet()) {
                Map<StpPortType, List<StpPort>> portTypeMap = vlanEntry.getValue();
                for (Map.Entry<StpPortType, List<StpPort>> portTypeEntry : portTypeMap.entrySet()) {
                    List<StpPort> stpPortList = portTypeEntry.getValue();
                    Collections.sort(stpPortList);     // Ensure predictable ordering
                    portTypeEntry.setValue(Collections.unmodifiableList(stpPortList));
                }
                vlanEntry.setValue(Collections.unmodifiableMap(portTypeMap));
            }
            deviceEntry.setValue(Collections.unmodifiableMap(vlansStpPortTypesMap));
        }

        for (Map.Entry<DeviceSerial, Map<Short, Map<String, StpPort>>> deviceEntry : newDeviceVlanInterfaceNameStpPortMap.entrySet()) {
            Map<Short, Map<String, StpPort>> vlansIfNameStpPortMap = deviceEntry.getValue();
            for (Map.Entry<Short, Map<String, StpPort>> vlansEntry : vlansIfNameStpPortMap.entrySet()) {
                Map<String, StpPort> ifNamePortMap = vlansEntry.getValue();
                vlansEntry.setValue(Collections.unmodifiableMap(ifNamePortMap));
            }
            deviceEntry.setValue(Collections.unmodifiableMap(vlansIfNameStpPortMap));
        }

        // Use new maps
        deviceVlanStpPortTypesMap = Collections.unmodifiableMap(newDeviceVlanStpPortTypesMap);
        deviceVlanInterfaceNameStpPortMap = Collections.unmodifiableMap(newDeviceVlanInterfaceNameStpPortMap);
    }

    private void clearRootBridgeConnections(short vlanIndex) {
        List<DeviceSerial> rootDeviceSerials = getRootBridgeDeviceSerials(vlanIndex);
        for (DeviceSerial rootDeviceSerial : rootDeviceSerials) {
            Map<Short, List<StpConnection>> vlanConnectionsMap = bridgeVlanMacConnectionsMap.get(rootDeviceSerial);
            if (vlanConnectionsMap != null) {
                vlanConnectionsMap.remove(vlanIndex);
            }
        }
    }

    /**
     * Rebuilds all connection lists of one device from its report, replaces its entry, and
     * republishes the port snapshots. A bridge with root port 0 gets an empty list for that VLAN.
     * The device entry is removed only when the report has no VLANs. The result is an unmodifiable
     * view of the stored map.
     */
    private Map<Short, List<StpConnection>> createDeviceStpConnections(StpDeviceDataDto stpDeviceData) {
        DeviceSerial deviceSerial = stpDeviceData.getDeviceId().getDeviceSerial();
        Map<Short, List<StpConnection>> vlanConnectionsMap = new HashMap<>();

        for (Map.Entry<Short, StpVlanDataDto> entry : stpDeviceData.getVlanDataMap().entrySet()) {
            List<StpConnection> vlanConnections = new ArrayList<>();
            short vlanIndex = entry.getKey();
            StpVlanDataDto stpVlanData = entry.getValue();

            // if stpRootPortNumber is 0, then this device is a root bridge, so nothing to do
            if (stpVlanData.getStpRootPortNumber() > 0) {
                long timestamp = stpVlanData.getTimestamp();
                BridgeId bridgeId = stpVlanData.getBridgeId();

                for (StpPortDataDto stpPort : stpVlanData.getStpPorts()) {
                    // Example: with root port 3, port 3 is kept. Port 5, whose designated bridge
                    // is this bridge, is skipped because it points at itself. Port 6, whose
                    // designated bridge is another bridge, is kept.
                    boolean isRootPort = (stpVlanData.getStpRootPortNumber() == stpPort.getBasePortNumber());
                    if (!isRootPort) {
                        // Non-root ports will have the same designated bridge ID as this bridge ID, skip these
                        if (stpPort.getDesignatedBridgeId().equals(bridgeId)) {
                            continue;
                        }
                    }

                    StpConnection connection = createStpConnection(timestamp, vlanIndex, bridgeId, isRootPort, stpPort);
                    // Null means createStpConnection found no designated bridge for the port.
                    if (connection != null) {
                        vlanConnections.add(connection);
                    }
                }
            }
            vlanConnectionsMap.put(vlanIndex, vlanConnections);
        }

        // Save new connection map
        if (!vlanConnectionsMap.isEmpty()) {
            bridgeVlanMacConnectionsMap.put(deviceSerial, vlanConnectionsMap);
        } else {
            bridgeVlanMacConnectionsMap.remove(deviceSerial);
        }
        regenerateStpPortMaps();

        return Collections.unmodifiableMap(vlanConnectionsMap);
    }

    /**
     * Compares the previous and new data of one VLAN and lists typed changes. First sight gives
     * INITIAL_DATA. Otherwise it checks bridge ID, root bridge, root port and, for non-root
     * bridges only, each port's state and designated port. The caller always passes non-null new
     * data, whose timestamp stamps the result.
     */
    private StpDeviceVlanChanges parseChanges(
            DeviceSerial deviceSerial,
            short vlanIndex,
            StpVlanDataDto oldVlanDataDto,
            StpVlanDataDto newVlanDataDto
    ) {
        List<StpChange<?>> changes = new ArrayList<>();

        if (oldVlanDataDto == null && newVlanDataDto != null) {
            // VLAN created
            StpChange<StpVlanDataDto> change = new StpChange<>(StpChangeType.INITIAL_DATA, null, newVlanDataDto);
            // Only the first port is inspected, because of the break. When its root bridge MAC is
            // known, that device is added to the VLAN's root set, and earlier members are kept.
            for (StpPortDataDto port : newVlanDataDto.getStpPorts()) {
                DeviceId deviceId = bridgeMacToDeviceIdMap.get(port.getRootBridgeId().getMacAddress());
                if (deviceId != null) {
                    ConcurrentHashSet<DeviceSerial> vlanBridgeIdDeviceSerials = vlanToRootBridgeDeviceSerialMap.get(vlanIndex);
                    if (vlanBridgeIdDeviceSerials == null) {
                        vlanBridgeIdDeviceSerials = new ConcurrentHashSet<>();
                        vlanToRootBridgeDeviceSerialMap.put(vlanIndex, vlanBridgeIdDeviceSerials);
                    }
                    vlanBridgeIdDeviceSerials.add(deviceId.getDeviceSerial());
                }

                break;
            }
            changes.add(change);
        } else if (oldVlanDataDto != null && newVlanDataDto != null) {
            // Check for change in Bridge ID
            if (!oldVlanDataDto.getBridgeId().equals(newVlanDataDto.getBridgeId())) {
                if (oldVlanDataDto.getBridgeId().getPriority() != newVlanDataDto.getBridgeId().getPriority()) {
                    StpChange<BridgeId> change = new StpChange<>(StpChangeType.BRIDGE_ID_PRIORITY, oldVlanDataDto.getBridgeId(), newVlanDataDto.getBridgeId());
                    changes.add(change);
                }

                if (!oldVlanDataDto.getBridgeId().getMacAddress().equals(newVlanDataDto.getBridgeId().getMacAddress())) {
                    StpChange<BridgeId> change = new StpChange<>(StpChangeType.BRIDGE_ID_MAC, oldVlanDataDto.getBridgeId(), newVlanDataDto.getBridgeId());
                    changes.add(change);
                }
            }

            // The root bridge is taken from the first port, and is compared only when both old
            // and new VLAN data list at least one port.
            BridgeId oldRootBridge = oldVlanDataDto.getStpPorts().isEmpty() ? null : oldVlanDataDto.getStpPorts().get(0).getRootBridgeId();
            BridgeId newRootBridge = newVlanDataDto.getStpPorts().isEmpty() ? null : newVlanDataDto.getStpPorts().get(0).getRootBridgeId();

            // Check for change in root Bridge ID
            if (oldRootBridge != null && newRootBridge != null && !oldRootBridge.getMacAddress().equals(newRootBridge.getMacAddress())) {
                DeviceId oldValueDeviceId = bridgeMacToDeviceIdMap.get(oldRootBridge.getMacAddress());
                DeviceId newValueDeviceId = bridgeMacToDeviceIdMap.get(newRootBridge.getMacAddress());
                StpChange<Pair<BridgeId, DeviceId>> change = new StpChange<>(
                        StpChangeType.ROOT_BRIDGE,
                        ImmutablePair.makePair(oldRootBridge, oldValueDeviceId),
                        ImmutablePair.makePair(newRootBridge, newValueDeviceId)
                );

                // With a known new root, the VLAN's set is rebuilt as that device plus every root
                // resolved from all devices' latest data. This device's new data is already in
                // latestDataCache at this point. When only the old root is known, that device is
                // removed instead.
                if (newValueDeviceId != null) {
                    ConcurrentHashSet<DeviceSerial> vlanBridgeIdDeviceSerials = vlanToRootBridgeDeviceSerialMap.get(vlanIndex);
                    if (vlanBridgeIdDeviceSerials == null) {
                        vlanBridgeIdDeviceSerials = new ConcurrentHashSet<>();
                        vlanToRootBridgeDeviceSerialMap.put(vlanIndex, vlanBridgeIdDeviceSerials);
                    }
                    vlanBridgeIdDeviceSerials.clear();
                    vlanBridgeIdDeviceSerials.add(newValueDeviceId.getDeviceSerial());
                    vlanBridgeIdDeviceSerials.addAll(getRootBridgesForVlan(vlanIndex));
                } else if (oldValueDeviceId != null) {
                    ConcurrentHashSet<DeviceSerial> vlanBridgeIdDeviceSerials = vlanToRootBridgeDeviceSerialMap.get(vlanIndex);
                    if (vlanBridgeIdDeviceSerials != null) {
                        vlanBridgeIdDeviceSerials.remove(oldValueDeviceId.getDeviceSerial());
                    }
                }

                changes.add(change);
            }

            // Check for change in STP root port
            if (oldVlanDataDto.getStpRootPortNumber() != newVlanDataDto.getStpRootPortNumber()) {
                // Null when the root port moved but resolves to the same source interface. Nothing
                // is added in that case.
                StpChange<StpConnection> change = createRootPortChange(oldVlanDataDto, newVlanDataDto);
                if (change != null) {
                    changes.add(change);
                }
            }

            // A bridge that is root in the new data (root port 0) gets no per-port comparison.
            // Ports present only in the new data have no old counterpart and produce no change.
            if (newVlanDataDto.getStpRootPortNumber() > 0) {
                Map<Long, StpPortDataDto> oldPorts = new HashMap<>();
                for (StpPortDataDto port : oldVlanDataDto.getStpPorts()) {
                    oldPorts.put(port.getBasePortNumber(), port);
                }

                for (StpPortDataDto newPort : newVlanDataDto.getStpPorts()) {
                    long portNumber = newPort.getBasePortNumber();
                    StpPortDataDto oldPort = oldPorts.get(portNumber);

                    if (oldPort != null) {
                        // Either connection may be null when createStpConnection returns null for
                        // that port, so consumers of PORT_STATE must accept null sides.
                        if (oldPort.getStpPortState() != newPort.getStpPortState()) {
                            StpConnection oldConnection = createStpConnection(oldVlanDataDto.getTimestamp(), vlanIndex, oldVlanDataDto.getBridgeId(), (oldVlanDataDto.getStpRootPortNumber() == oldPort.getBasePortNumber()), oldPort);
                            StpConnection newConnection = createStpConnection(newVlanDataDto.getTimestamp(), vlanIndex, newVlanDataDto.getBridgeId(), (newVlanDataDto.getStpRootPortNumber() == newPort.getBasePortNumber()), newPort);

                            StpChange<StpConnection> change = new StpChange<>(StpChangeType.PORT_STATE, oldConnection, newConnection);
                            changes.add(change);
                        }

                        // Now check designated bridge Id
                        if (!oldPort.getDesignatedBridgeId().equals(newPort.getDesignatedBridgeId()) || (oldPort.getDesignatedBridgePortNumber() != newPort.getDesignatedBridgePortNumber())) {
                            StpConnection oldConnection = createStpConnection(oldVlanDataDto.getTimestamp(), vlanIndex, oldVlanDataDto.getBridgeId(), (oldVlanDataDto.getStpRootPortNumber() == oldPort.getBasePortNumber()), oldPort);
                            StpConnection newConnection = createStpConnection(newVlanDataDto.getTimestamp(), vlanIndex, newVlanDataDto.getBridgeId(), (newVlanDataDto.getStpRootPortNumber() == newPort.getBasePortNumber()), newPort);

                            if (oldConnection != null && newConnection != null && !Objects.equals(oldConnection.getDestination().getSecond(), newConnection.getDestination().getSecond())) {
                                // Port IDs actually changed
                                StpChange<StpConnection> change = new StpChange<>(StpChangeType.DESIGNATED_PORT_ID, oldConnection, newConnection);
                                changes.add(change);
                            } else {
                                // Destination ID didn't really change, so don't report it
                                LOGGER.debug(() -> "STP designated port ID changed (" + ((oldConnection != null) ? oldConnection.getDestination().getFirst() : "null") + " to " + ((newConnection != null) ? newConnection.getDestination().getFirst() : "null") + "), but not reported since it resolves to the same device interface ID" + ((oldConnection != null) ? oldConnection.getDestination().getSecond() : "null"));
                            }
                        }
                    }
                }
            }
        }

        return new StpDeviceVlanChanges(deviceSerial, vlanIndex, newVlanDataDto.getTimestamp(), changes);
    }

    /**
     * Caller must hold DATA_LOCK. It collects, for one VLAN, the devices owning the root bridge
     * MAC named in each device's latest data. MACs of devices that have not reported are skipped,
     * so the set can be smaller than the number of distinct roots seen.
     */
    private Set<DeviceSerial> getRootBridgesForVlan(short vlanIndex) {
        Set<DeviceSerial> rootBridgeSerials = new HashSet<>();

        for (Map<Short, StpVlanDataDto> vlanDataMap : latestDataCache.values()) {
            StpVlanDataDto vlanData = vlanDataMap.get(vlanIndex);
            if (vlanData != null) {
                BridgeId rootBridgeId = vlanData.getRootBridgeId();
                if (rootBridgeId != null) {
                    DeviceId deviceId = bridgeMacToDeviceIdMap.get(rootBridgeId.getMacAddress());
                    if (deviceId != null) {
                        rootBridgeSerials.add(deviceId.getDeviceSerial());
                    }
                }
            }
        }

        return rootBridgeSerials;
    }

    private static Object buildAddingStpDeviceDataMessage(String systemName, long timestamp) {
        return ("Adding spanning tree data for " + systemName + " with timestamp " + NFResources.getFormattedDateTime(timestamp));
    }

    /**
     * Returns a copy, so callers neither see later updates nor hold the lock while iterating.
     */
    public Map<MacAddress, DeviceId> getBridgeMacToDeviceIdMap() {
        synchronized (DATA_LOCK) {
            return Collections.unmodifiableMap(new HashMap<>(bridgeMacToDeviceIdMap));
        }
    }

    /**
     * Null when the device has no report with VLANs. Otherwise it returns an unmodifiable copy of
     * its VLAN-to-bridge-ID map.
     */
    public Map<Short, BridgeId> getDeviceVlanBridgeIdMap(DeviceSerial deviceSerial) {
        synchronized (DATA_LOCK) {
            Map<Short, BridgeId> vlanBridgeIdMap = deviceToVlanBridgeIdMap.get(deviceSerial);
            if (vlanBridgeIdMap != null) {
                return Collections.unmodifiableMap(new HashMap<>(vlanBridgeIdMap));
            }
        }
        return null;
    }

    public Map<BridgeMacPortId, DeviceInterfaceId> getBridgeMacPortToDeviceInterfaceIdMap() {
        synchronized (DATA_LOCK) {
            return Collections.unmodifiableMap(new HashMap<>(bridgeMacPortIdToDeviceInterfaceIdMap));
        }
    }

    /**
     * Copies both map levels under the lock. The StpDeviceVlanChanges values themselves are
     * shared, not copied.
     */
    public Map<DeviceSerial, Map<Short, StpDeviceVlanChanges>> getLastChangesMap() {
        Map<DeviceSerial, Map<Short, StpDeviceVlanChanges>> copy = new HashMap<>();
        synchronized (DATA_LOCK) {
            for (Map.Entry<DeviceSerial, Map<Short, StpDeviceVlanChanges>> entry : lastChangesMap.entrySet()) {
                copy.put(entry.getKey(), Collections.unmodifiableMap(new HashMap<>(entry.getValue())));
            }
        }
        return Collections.unmodifiableMap(copy);
    }

    public DeviceId getDeviceId(DeviceSerial deviceSerial) {
        synchronized (DATA_LOCK) {
            return deviceIdMap.get(deviceSerial);
        }
    }

    public Map<DeviceSerial, DeviceId> getDeviceIdMap() {
        Map<DeviceSerial, DeviceId> copy = new HashMap<>();
        synchronized (DATA_LOCK) {
            copy.putAll(deviceIdMap);
        }
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Copies both map levels under the lock. The VLAN data objects are shared with the cache.
     */
    public Map<DeviceSerial, Map<Short, StpVlanDataDto>> getDataMap() {
        Map<DeviceSerial, Map<Short, StpVlanDataDto>> copy = new HashMap<>();
        synchronized (DATA_LOCK) {
            for (Map.Entry<DeviceSerial, Map<Short, StpVlanDataDto>> entry : latestDataCache.entrySet()) {
                copy.put(entry.getKey(), Collections.unmodifiableMap(new HashMap<>(entry.getValue())));
            }
        }
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Caller must hold DATA_LOCK. For cached connections it retries resolution of each end and of
     * the root bridge's device, using data that may have arrived since they were built. Rebuilt
     * connections are written back, so later reads start from the improved ids. With nothing
     * cached, it builds from the device's report, and that also republishes the port snapshots.
     */
    private List<StpConnection> getDeviceVlanConnectionsUnsynch(DeviceSerial deviceSerial, short vlanIndex) {
        List<StpConnection> deviceVlanConnections = new ArrayList<>();

        // Once set, it stays set for the rest of the list, so every later connection is also
        // re-created, with its values unchanged when nothing new resolved.
        boolean updated = false;
        Map<Short, List<StpConnection>> vlanConnectionsMap = bridgeVlanMacConnectionsMap.get(deviceSerial);
        if (vlanConnectionsMap != null) {
            List<StpConnection> vlanConnections = vlanConnectionsMap.get(vlanIndex);
            if (vlanConnections != null) {
                for (StpConnection vlanConnection : vlanConnections) {
                    Pair<BridgePortId, DeviceInterfaceId> sourcePair = vlanConnection.getSource();
                    // Index 0 marks a source resolved only to its device. The exact port-index key
                    // can now name the interface if the device's port map has since gained it.
                    if (sourcePair.getSecond().getInterfaceIndex() == 0L) {
                        DeviceInterfaceId deviceIfId = bridgeMacPortIdToDeviceInterfaceIdMap.get(sourcePair.getFirst().getBridgeMacPortId());
                        if (deviceIfId != null) {
                            updated = true;
                            sourcePair = ImmutablePair.makePair(sourcePair.getFirst(), deviceIfId);
                        }
                    }

                    Pair<BridgePortId, DeviceInterfaceId> destinationPair = vlanConnection.getDestination();
                    if (destinationPair.getSecond() == null || destinationPair.getSecond().getInterfaceIndex() == 0L) {
                        DeviceInterfaceId deviceIfId = bridgeMacPortIdToDeviceInterfaceIdMap.get(destinationPair.getFirst().getBridgeMacPortId());
                        if (deviceIfId != null) {
                            updated = true;
                            destinationPair = ImmutablePair.makePair(destinationPair.getFirst(), deviceIfId);
                        } else {
                            // The fallback order for the destination is: exact port-index key,
                            // then the monitored neighbour of the source interface, then a
                            // device-level id from the destination bridge MAC.
                            if (sourcePair.getSecond() != null && deviceIfId == null) {
                                DeviceInterfaceId derivedIfId = getConnectedToDeviceInterfaceId(sourcePair.getSecond());
                                if (derivedIfId != null) {
                                    deviceIfId = derivedIfId;
                                }
                            }
                            if (deviceIfId == null) {
                                MacAddress bridgeMac = destinationPair.getFirst().getBridgeMacPortId().getBridgeMac();
                                DeviceId deviceId = bridgeMacToDeviceIdMap.get(bridgeMac);
                                if (deviceId != null) {
                                    updated = true;
                                    deviceIfId = new DeviceInterfaceId(deviceId.getDeviceSerial(), deviceId.getSystemName(), "", 0);
                                    destinationPair = ImmutablePair.makePair(destinationPair.getFirst(), deviceIfId);
                                }
                            } else {
                                updated = true;
                                destinationPair = ImmutablePair.makePair(destinationPair.getFirst(), deviceIfId);
                            }
                        }
                    }

                    // The root bridge device was unknown when built. It resolves here once the
                    // root bridge's device has reported.
                    Pair<BridgeId, DeviceId> rootBridgePair = vlanConnection.getRootBridge();
                    if (rootBridgePair.getSecond() == null) {
                        BridgeId rootBridgeId = rootBridgePair.getFirst();
                        DeviceId rootDeviceId = bridgeMacToDeviceIdMap.get(rootBridgeId.getMacAddress());
                        if (rootDeviceId != null) {
                            updated = true;
                            rootBridgePair = ImmutablePair.makePair(rootBridgeId, rootDeviceId);
                        }
                    }

                    if (updated) {
                        vlanConnection = new StpConnection(
                                vlanConnection.getTimestamp(),
                                vlanConnection.getVlanIndex(),
                                rootBridgePair,
                                vlanConnection.isSourceRootPort(),
                                vlanConnection.getSourceState(),
                                sourcePair,
                                destinationPair
                        );
                    }

                    deviceVlanConnections.add(vlanConnection);
                }
            }

            // The returned list is unmodifiable and is stored back only when something was
            // re-resolved, so unchanged lists keep their original instance.
            List<StpConnection> vlanConnections1 = Collections.unmodifiableList(deviceVlanConnections);
            if (updated) {
                vlanConnectionsMap.put(vlanIndex, vlanConnections1);
            }
            return vlanConnections1;
        }

        // If not built yet, build the cache and try again
        StpDeviceDataDto deviceData = deviceDataCache.get(deviceSerial);
        if (deviceData == null) {
            return Collections.emptyList();
        }
        vlanConnectionsMap = createDeviceStpConnections(deviceData);
        List<StpConnection> vlanConnections = vlanConnectionsMap.get(vlanIndex);
        if (vlanConnections != null) {
            return Collections.unmodifiableList(new ArrayList<>(vlanConnections));
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Locked entry point. The returned connections may carry identifiers resolved later than those
     * stored when the report arrived.
     */
    public List<StpConnection> getDeviceVlanConnections(DeviceSerial deviceSerial, short vlanIndex) {
        ValidationUtils.checkNull(deviceSerial);

        synchronized (DATA_LOCK) {
            return getDeviceVlanConnectionsUnsynch(deviceSerial, vlanIndex);
        }
    }

    /**
     * Reads only the cached lists and never triggers the lazy build. It is false for an unknown
     * device, an unknown VLAN or an empty list, which includes VLANs where the device is root.
     */
    public boolean hasDeviceVlanConnections(DeviceSerial deviceSerial, short vlanIndex) {
        ValidationUtils.checkNull(deviceSerial);

        synchronized (DATA_LOCK) {
            Map<Short, List<StpConnection>> vlanConnectionsMap = bridgeVlanMacConnectionsMap.get(deviceSerial);
            if (vlanConnectionsMap != null) {
                List<StpConnection> vlanConnections = vlanConnectionsMap.get(vlanIndex);
                return (vlanConnections != null) && !vlanConnections.isEmpty();
            }
        }
        return false;
    }

    public Map<DeviceSerial, StpDeviceDataDto> getDeviceDataMap() {
        synchronized (DATA_LOCK) {
            return Collections.unmodifiableMap(new HashMap<>(deviceDataCache));
        }
    }

    /**
     * Lock-free read of the concurrent root-bridge sets that parseChanges maintains. It is false
     * when no root device was ever recorded for the VLAN.
     */
    public boolean isRootBridge(short vlanIndex, DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        Set<DeviceSerial> vlanRootBridgesDeviceSerial = vlanToRootBridgeDeviceSerialMap.get(vlanIndex);
        if (vlanRootBridgesDeviceSerial != null) {
            return vlanRootBridgesDeviceSerial.contains(deviceSerial);
        }

        return false;
    }

    /**
     * Returns a fresh list copied from the concurrent set. Its order is not defined.
     */
    public List<DeviceSerial> getRootBridgeDeviceSerials(short vlanIndex) {
        Set<DeviceSerial> vlanRootBridgesDeviceSerial = vlanToRootBridgeDeviceSerialMap.get(vlanIndex);
        if (vlanRootBridgesDeviceSerial != null) {
            return new ArrayList<>(vlanRootBridgesDeviceSerial);
        }

        return Collections.emptyList();
    }

    /**
     * Null when the device or the VLAN is not in its latest report with VLANs.
     */
    public BridgeId getBridgeId(short vlanIndex, DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        synchronized (DATA_LOCK) {
            Map<Short, BridgeId> vlanBridgeIdMap =  deviceToVlanBridgeIdMap.get(deviceSerial);
            if (vlanBridgeIdMap != null) {
                return vlanBridgeIdMap.get(vlanIndex);
            }
        }

        return null;
    }

    /**
     * The volatile field is read once into a local, so the whole flattening walks one consistent
     * snapshot even if a regeneration publishes a new one meanwhile.
     */
    public List<StpPort> getAllStpPorts() {
        Map<DeviceSerial, Map<Short, Map<StpPortType, List<StpPort>>>> deviceVlanStpPortTypesMapReference = deviceVlanStpPortTypesMap;
        if (deviceVlanStpPortTypesMapReference == null) {
            return Collections.emptyList();
        }

        List<StpPort> stpPorts = new ArrayList<>();
        for (Map<Short, Map<StpPortType, List<StpPort>>> vlanPortTypeMap : deviceVlanStpPortTypesMapReference.values()) {
            for (Map<StpPortType, List<StpPort>> portTypeMap : vlanPortTypeMap.values()) {
                for (List<StpPort> stpPortList : portTypeMap.values()) {
                    stpPorts.addAll(stpPortList);
                }
            }
        }

        return Collections.unmodifiableList(stpPorts);
    }

    /**
     * Lock-free read of the published snapshot. It returns empty maps for an unknown device or
     * VLAN, and otherwise a copy that keeps the snapshot's port-type order, with every list
     * copied.
     */
    public Map<StpPortType, List<StpPort>> getDeviceStpPortsTypeMap(short vlanIndex, DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        Map<Short, Map<StpPortType, List<StpPort>>> vlanStpPortsTypeMap = deviceVlanStpPortTypesMap.get(deviceSerial);
        if (vlanStpPortsTypeMap == null) {
            return Collections.emptyMap();
        }

        Map<StpPortType, List<StpPort>> stpPortsTypeMap = vlanStpPortsTypeMap.get(vlanIndex);
        if (stpPortsTypeMap == null) {
            return Collections.emptyMap();
        }

        Map<StpPortType, List<StpPort>> stpPortsTypeMapCopy = new LinkedHashMap<>(stpPortsTypeMap.size());
        for (Map.Entry<StpPortType, List<StpPort>> entry : stpPortsTypeMap.entrySet()) {
            StpPortType portType = entry.getKey();
            List<StpPort> portList = entry.getValue();
            stpPortsTypeMapCopy.put(portType, Collections.unmodifiableList(new ArrayList<>(portList)));
        }

        return Collections.unmodifiableMap(stpPortsTypeMapCopy);
    }


    /**
     * Looks the port up by the interface's device serial and interface name. Ambiguous ports with
     * no resolved interface are keyed by labels such as "STP Port #7", so only an InterfaceId
     * carrying that label finds them. It returns null when absent.
     */
    public StpPort getStpPort(short vlanIndex, InterfaceId interfaceId) {
        ValidationUtils.checkNull(interfaceId);

        DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
        String interfaceName = interfaceId.getInterfaceName();
        Map<Short, Map<String, StpPort>> deviceVlanIfNameStpPortMap = deviceVlanInterfaceNameStpPortMap.get(deviceSerial);
        if (deviceVlanIfNameStpPortMap != null) {
            Map<String, StpPort> vlanIfNameStpPortMap = deviceVlanIfNameStpPortMap.get(vlanIndex);
            if (vlanIfNameStpPortMap != null) {
                return vlanIfNameStpPortMap.get(interfaceName);
            }
        }

        return null;
    }

    /**
     * Hands out the published reference itself without copying. That is unmodifiable at every
     * level after a regeneration, and before any regeneration it is the initial empty map.
     */
    public Map<DeviceSerial, Map<Short, Map<StpPortType, List<StpPort>>>> getDeviceVlanStpPortTypesMap() {
        return deviceVlanStpPortTypesMap;
    }

    /**
     * Caller must hold DATA_LOCK. It lists the devices whose latest data contains this VLAN,
     * including VLANs kept from earlier reports.
     */
    private List<DeviceSerial> getVlanDevices(short vlanIndex) {
        List<DeviceSerial> vlanDevices = new ArrayList<>();
        for (Map.Entry<DeviceSerial, Map<Short, StpVlanDataDto>> entry : latestDataCache.entrySet()) {
            Map<Short, StpVlanDataDto> vlanDataMap = entry.getValue();
            if (vlanDataMap.keySet().contains(vlanIndex)) {
                DeviceSerial deviceSerial = entry.getKey();
                vlanDevices.add(deviceSerial);
            }
        }
        return vlanDevices;
    }


    /**
     * Collects under the lock the connections of every device that has data for this VLAN. It may
     * trigger lazy builds through getDeviceVlanConnectionsUnsynch. When the flag is false, devices
     * whose latest data gives root port 0 are skipped. The result is a new mutable list.
     */
    public List<StpConnection> getAllVlanStpConnections(short vlanIndex, boolean includeRootBridgeConnections) {

        List<StpConnection> stpConnections = new ArrayList<>();
        synchronized (DATA_LOCK) {
            List<DeviceSerial> stpDevices = getVlanDevices(vlanIndex);
            for (DeviceSerial stpDevice : stpDevices) {
                if (includeRootBridgeConnections) {
                    stpConnections.addAll(getDeviceVlanConnectionsUnsynch(stpDevice, vlanIndex));
                } else {
                    Map<Short, StpVlanDataDto> vlanDataMap = latestDataCache.get(stpDevice);
                    StpVlanDataDto vlanData = vlanDataMap.get(vlanIndex);

                    // Skip root bridges, which have no root port
                    if (vlanData.getStpRootPortNumber() > 0) {
                        stpConnections.addAll(getDeviceVlanConnectionsUnsynch(stpDevice, vlanIndex));
                    }
                }
            }

        }

        return stpConnections;
    }
}
