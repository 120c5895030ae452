/*
 * Keeps the client-side state of a system topology view: device models with their interfaces,
 * addresses and subnets, generic network objects, user-defined edges, groups with collapsed or
 * expanded states, graph edge objects and on-screen geometry. Writers call the add, update, set
 * and remove methods. These update several paired index maps under DATA_LOCK and then drop the
 * cached results derived from them. Readers use the SystemTopologyModelView methods, many of which
 * return copies or unmodifiable snapshots. Derived results such as associated elements, edge
 * chains and copied maps are rebuilt on the first read after being dropped. Group and device
 * geometry lives in an inner tracker with its own lock; the outer class forwards to it, and the
 * tracker reads group membership back from the outer class.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.link.GnoSubnetEdge;
import com.melritix.lanet.client.core.topology.graph.link.InterDeviceTrunkLink;
import com.melritix.lanet.client.core.topology.groups.model.CollapsedGroupsAssociatedTopologyElements;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.ExpandedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.InterfaceIdBandwidthWrapper;
import com.melritix.lanet.client.core.topology.vertex.TopologyGroup;
import com.melritix.lanet.client.ui.topology.InterfaceIdPair;
import com.melritix.lanet.client.ui.topology.TopologyDeviceModel;
import com.melritix.lanet.client.ui.topology.TopologyInterfaceModel;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.core.topology.vertex.AggregateInterfaceId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.device.InterfaceIndexAndNameMapping;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.vertex.InterfaceType;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIdConnection;

import java.awt.Dimension;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Most mutable state is guarded by DATA_LOCK and is touched only while holding it. A few fields
 * are volatile snapshots that are set to null on each relevant change and rebuilt lazily on read.
 * Two collections are concurrent, so they can be read without the lock. Private helpers such as
 * addGroupMembers rely on their callers already holding DATA_LOCK. Java monitors are reentrant, so
 * public methods call each other freely while holding it.
 */
@ThreadSafe
class SystemTopologyModel implements SystemTopologyModelView, GroupBoundsTrackerSetter {

    @SuppressWarnings("unused") private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Starting value of groupAutoCollapseThreshold, and the value resetGroupAutoCollapseThreshold
     * restores. This class only stores and returns the threshold; it does no calculation with it.
     */
    public static final double DEFAULT_GROUP_AUTOCOLLAPSE_THRESHOLD = 0.007;

    @SuppressWarnings("unused") private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

    // Core device data
    private final Object DATA_LOCK = new Object();
    /**
     * Insertion-ordered. An update puts an existing key again, which keeps its original position,
     * so getAllDeviceSerials lists devices in the order they were first added. The map holds the
     * TopologyDeviceModel objects themselves, and getDeviceModel hands them out as stored.
     */
    @GuardedBy("DATA_LOCK") private final Map<DeviceSerial, TopologyDeviceModel> deviceSerialToModelMap = new LinkedHashMap<>();
    /**
     * Unmodifiable snapshot of the keys of deviceSerialToModelMap, or null when stale. It is set
     * to null whenever a device is added, updated or removed, and getAllDeviceSerials rebuilds it.
     */
    private volatile Set<DeviceSerial> allDeviceSerials = null;
    /**
     * Holds one serial per system name, so a second device reporting the same name overwrites the
     * first. Removals use remove(key, value), so a name is unmapped only while it still points at
     * the device being removed or renamed.
     */
    @GuardedBy("DATA_LOCK") private final Map<String, DeviceSerial> systemNameToDeviceSerialMap = new LinkedHashMap<>();
    /**
     * Several devices may share a host name, so each name keeps an insertion-ordered set. Empty
     * sets are removed, so every key here has at least one device.
     */
    @GuardedBy("DATA_LOCK") private final Map<String, Set<DeviceSerial>> hostNameToDeviceSerialMap = new LinkedHashMap<>();

    /**
     * Built from every interface that reports an ifIndex, selected or not, and replaced whole on
     * each update.
     */
    @GuardedBy("DATA_LOCK") private final Map<DeviceSerial, InterfaceIndexAndNameMapping> deviceSerialToIfIndexAndNameMap = new HashMap<>();
    /**
     * Device serial to management address. hasDevice(DeviceSerial) tests this map, so it decides
     * whether a device counts as present. addOrUpdateDevices fills it for every device, and both
     * removal modes clear it.
     */
    @GuardedBy("DATA_LOCK") private final Map<DeviceSerial, Ipv4Address> deviceSerialToaddressCache = new HashMap<>();
    /**
     * Reverse of deviceSerialToaddressCache. When two devices report the same address, the device
     * added last owns the entry.
     */
    @GuardedBy("DATA_LOCK") private final Map<Ipv4Address, DeviceSerial> addressToDeviceSerialCache = new HashMap<>();
    /**
     * Devices that are new, or whose interface map changed since they were last asked about.
     * getDoesDeviceHaveInterfaceChangesAndReset removes an entry as it reads it, so each recorded
     * change is reported once. The set is concurrent, so it is read without DATA_LOCK.
     */
    private final Set<DeviceSerial> devicesWithInterfaceChangesSet = new ConcurrentHashSet<>();
    /**
     * Per device, maps each raw interface ID to the ID the topology uses. A plain selected
     * interface maps to itself, and a selected trunk or non-SVI VLAN interface maps to an
     * AggregateInterfaceId. Unselected interfaces are not keys; instead, one synthetic "Other
     * VLANs" key maps to an aggregate that holds all of them.
     */
    @GuardedBy("DATA_LOCK") private final Map<DeviceSerial, Map<InterfaceId, InterfaceId>> deviceSerialToInterfacesMap = new HashMap<>();
    /**
     * Cached unmodifiable value sets of deviceSerialToInterfacesMap. A device's entry is removed
     * whenever its map is rebuilt or removed, and getDeviceSelectedInterfaces reads the entry
     * without DATA_LOCK.
     */
    private final Map<DeviceSerial, Set<InterfaceId>> deviceSerialToInterfacesSetMap = new ConcurrentHashMap<>();
    /**
     * Per device, maps an address to a topology interface ID. Only one interface is kept per
     * address, so when two selected interfaces on a device share an address, the one iterated last
     * wins.
     */
    @GuardedBy("DATA_LOCK") private final Map<DeviceSerial, Map<Ipv4Address, InterfaceId>> deviceToAddressToInterfaceIdCache = new HashMap<>();

    // Collapsed/expanded groups and devices
    /**
     * Associated topology elements for each device.
     */
    @GuardedBy("DATA_LOCK") private final Map<DeviceSerial, AssociatedTopologyElements> deviceToAssociatedElementsMap = new LinkedHashMap<>();
    /**
     * Current collapsed/expanded state for each collapsed device.
     */
    @GuardedBy("DATA_LOCK") private final Map<DeviceSerial, CollapsedState> deviceCollapsedStateMap = new LinkedHashMap<>();
    /**
     * Devices whose state is exactly EXPANDED. EXPANDING, COLLAPSING and COLLAPSED devices are
     * excluded, so getNonCollapsedDeviceCount counts only settled expanded devices.
     */
    @GuardedBy("DATA_LOCK") private final Set<DeviceSerial> nonCollapsedDevices = new HashSet<>();
    /**
     * Map of interface IDs to connected interface IDs.
     */
    @GuardedBy("DATA_LOCK") private Map<InterfaceId, InterDeviceInterfaceIdConnection> ifIdConnectionPairsMap = new HashMap<>();
    /**
     * Trunk links per device. Each value is an unmodifiable copy of the list passed to
     * setInterDeviceTrunkLinks.
     */
    @GuardedBy("DATA_LOCK") private final Map<DeviceSerial, List<InterDeviceTrunkLink>> deviceInterDeviceLinksMap = new LinkedHashMap<>();
    /**
     * Unmodifiable snapshot of deviceInterDeviceLinksMap. Every setter and remover sets it to
     * null, and getAllInterDeviceTrunkLinks rebuilds it.
     */
    private volatile Map<DeviceSerial, List<InterDeviceTrunkLink>> deviceInterDeviceLinksMapCopy = null;
    /**
     * Tunnel interface pairs per device, stored as immutable maps. Both removal modes of
     * removeDevice drop the entry, so after a device update it stays empty until
     * setDeviceTunnelInterfacesMap is called again.
     */
    @GuardedBy("DATA_LOCK") private final Map<DeviceSerial, Map<InterfaceId, InterfaceIdPair>> deviceTunnelInterfacesMap = new LinkedHashMap<>();

    // Interface data
    @GuardedBy("DATA_LOCK") private final Map<Ipv4Address, Set<InterfaceId>> addressToInterfaceIdCache = new HashMap<>();
    /**
     * Keyed by topology interface ID, so a trunk port's address is found under its
     * AggregateInterfaceId, not under its raw ID.
     */
    @GuardedBy("DATA_LOCK") private final Map<InterfaceId, Ipv4Address> interfaceIdToAddressCache = new HashMap<>();
    /**
     * Keyed by topology interface ID, like the address cache. removeDevice scans this map to learn
     * which subnets a device took part in.
     */
    @GuardedBy("DATA_LOCK") private final Map<InterfaceId, Ipv4Subnet> interfaceIdToSubnetCache = new HashMap<>();
    /**
     * Subnet to the topology interfaces in it, each with a bandwidth wrapper. Emptied inner maps
     * are removed, so a subnet key exists only while at least one interface uses it.
     * isExclusiveSubnet relies on the inner map's size.
     */
    @GuardedBy("DATA_LOCK") private final Map<Ipv4Subnet, Map<InterfaceId, InterfaceIdBandwidthWrapper>> subnetToInterfaceIdsCache = new LinkedHashMap<>();
    /**
     * Snapshot of subnetToInterfaceIdsCache with wrapper sets. It is set to null whenever a
     * subnet's interfaces change.
     */
    private volatile Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> subnetToInterfaceIdsBwCacheCopy = null;

    // Generic network objects (clouds) data
    /**
     * All generic network objects loaded for topology.
     */
    @GuardedBy("DATA_LOCK") private final Map<GenericNetworkObjectId, GenericNetworkObject> gnoCache = new LinkedHashMap<>();
    /**
     * Addresses associated with each GNO.
     */
    @GuardedBy("DATA_LOCK") private final Map<GenericNetworkObjectId, IpAddress> gnoIdToAddressCache = new HashMap<>();
    /**
     * Address to the IP_END_POINT objects at that address. Sets are dropped once empty, and other
     * object types are not indexed here.
     */
    @GuardedBy("DATA_LOCK") private final Map<IpAddress, Set<GenericNetworkObjectId>> addressToGnoIdCache = new HashMap<>();
    /**
     * Subnet to the MERGED_CLOUDS objects covering it. A cloud appears under each of its subnets,
     * and empty sets are dropped.
     */
    @GuardedBy("DATA_LOCK") private final Map<Ipv4Subnet, Set<GenericNetworkObjectId>> subnetToMergedCloudsMap = new LinkedHashMap<>();
    /**
     * Cached union of all ids in subnetToMergedCloudsMap. It is set to null whenever a merged
     * cloud is added or removed.
     */
    private volatile Set<GenericNetworkObjectId> mergedCloudGnoIds = null;
    /**
     * Set to null together with mergedCloudGnoIds whenever a merged cloud is added or removed.
     * getMergedCloudGenericNetworkObjects reads it.
     */
    private volatile Set<GenericNetworkObject> mergedCloudGnos = null;

    // User defined edges data
    @GuardedBy("DATA_LOCK") private final Map<UserDefinedEdge, EdgeSpec<Object, UserDefinedEdge>> userDefinedEdgesToEdgeSpecMap = new HashMap<>();
    /**
     * Each edge spec is indexed under both its from and to vertex, so one edge shows up in two
     * sets. An edge whose two ends are the same vertex shows up once, because the set ignores the
     * second add. Sets emptied by removal stay in the map.
     */
    @GuardedBy("DATA_LOCK") private final Map<Object, Set<EdgeSpec<Object, UserDefinedEdge>>> vertexToUserDefinedEdgeMap = new HashMap<>();
    /**
     * Cached chain result. Adding or removing a user-defined edge sets it to null, and
     * getUserDefinedEdgeChains rebuilds it.
     */
    @GuardedBy("DATA_LOCK") private List<List<EdgeSpec<Object, UserDefinedEdge>>> userDefinedEdgeChains;

    // Group data
    @GuardedBy("DATA_LOCK") private final Map<GroupIdentifier, Group2> groupIdToGroupMap = new HashMap<>();
    /**
     * Cached list of group ids. It is set to null when a group is added or removed.
     */
    private volatile List<GroupIdentifier> groupIds = null;
    /**
     * Vertex object used for the group while it is collapsed. It is created once, when the group
     * is first added, and kept until removeGroup.
     */
    @GuardedBy("DATA_LOCK") private final Map<GroupIdentifier, CollapsedTopologyGroup> groupIdToCollapsedTopologyGroupMap = new HashMap<>();
    /**
     * Created alongside the collapsed vertex. getTopologyGroup returns it whenever the group is
     * not exactly COLLAPSED.
     */
    @GuardedBy("DATA_LOCK") private final Map<GroupIdentifier, ExpandedTopologyGroup> groupIdToExpandedTopologyGroupMap = new HashMap<>();
    /**
     * Per-group cache of associated elements. Any device reset clears it wholesale, because a
     * group's elements are computed from its member devices.
     */
    @GuardedBy("DATA_LOCK") private final Map<GroupIdentifier, AssociatedTopologyElements> groupToAssociatedElementsMap = new HashMap<>();
    /**
     * Holds one group per device. Adding a device to a second group overwrites the first mapping,
     * which is why removeGroupMembers checks the current owner before removing.
     */
    @GuardedBy("DATA_LOCK") private final Map<DeviceSerial, GroupIdentifier> deviceSerialToGroupIdMap = new HashMap<>();
    /**
     * Current collapsed/expanded state for each group.
     */
    @GuardedBy("DATA_LOCK") private final Map<GroupIdentifier, CollapsedState> groupCollapsedStateMap = new LinkedHashMap<>();
    /**
     * Associated topology elements data for all collapsed groups.
     */
    @GuardedBy("DATA_LOCK") private CollapsedGroupsAssociatedTopologyElements collapsedGroupElements;

    // Topology edges data
    @GuardedBy("DATA_LOCK") private final Map<Class<?>, Set<Object>> edgeClassToEdgeObjectsMap = new HashMap<>();

    /**
     * Holds device and group geometry under its own lock. The outer geometry methods forward to
     * it.
     */
    private final GroupBoundsTrackerSetter groupBoundsTracker = new GroupBoundsTrackerImpl();
    /**
     * Single view wrapper created with this model. getModelView returns this same instance on
     * every call.
     */
    private final SystemTopologyModelView viewInstance = new SystemTopologyModelViewImpl(this);

    /**
     * Volatile, so any thread reads the latest value without DATA_LOCK.
     */
    private volatile double groupAutoCollapseThreshold = DEFAULT_GROUP_AUTOCOLLAPSE_THRESHOLD;

    /**
     * Package-private, so instances are created from within this package. Every collection starts
     * empty, and the threshold starts at its default.
     */
    SystemTopologyModel() {
    }

    public SystemTopologyModelView getModelView() {
        return viewInstance;
    }

    private void logAssociationCalculationStatistic(long startTime, Supplier<String> caclulationDescription) {
    }

    /**
     * Wraps the single device in a list so that both entry points share one code path and one lock
     * hold in addOrUpdateDevices.
     */
    public void addOrUpdateDevice(TopologyDeviceModel device) {
        ValidationUtils.checkNull(device);

        addOrUpdateDevices(Collections.singletonList(device));
    }

    /**
     * Indexes each device in turn under DATA_LOCK. First the old entry's indexes are cleared. Then
     * the names and management address are mapped, and each interface is classified and indexed by
     * address and subnet. Finally the device's cached associated elements are dropped. If the
     * collection holds the same serial twice, the later model replaces the earlier one.
     */
    public void addOrUpdateDevices(Collection<TopologyDeviceModel> devices) {
        ValidationUtils.checkNull(devices);

        synchronized (DATA_LOCK) {
            for (TopologyDeviceModel device : devices) {
                DeviceSerial deviceSerial = device.getDeviceId().getDeviceSerial();
                // We need to explicitly remove the old device first if it exists
                // because the new one could lack interfaces that the old
                // one has, and the next steps would not have any association with that interface.
                if (hasDevice(deviceSerial)) {
                    // The partial removal clears the address, subnet, interface and name indexes,
                    // but keeps the model entry and the device's geometry. It also drops the
                    // device's collapsed state, its nonCollapsedDevices membership and its tunnel
                    // map, and this method does not restore any of them.
                    removeDevice(deviceSerial, false);
                }
                // The partial removal keeps the model entry, so put returns the old model on every
                // update and null only for a new device.
                TopologyDeviceModel previousModel = deviceSerialToModelMap.put(deviceSerial, device);
                String systemName = device.getDeviceId().getSystemName();
                String hostName = device.getDeviceId().getHostName();
                Ipv4Address deviceIpAddress = device.getIpAddress().getIpv4Address();

                if (previousModel != null) {
                    // Remove existing system name mapping if it changed.
                    String previousSystemName = previousModel.getDeviceId().getSystemName();
                    // Unmaps the old system name only if it still points at this device. Another
                    // device that now owns that name keeps its mapping.
                    if (!previousSystemName.equals(systemName)) {
                        systemNameToDeviceSerialMap.remove(previousSystemName, deviceSerial);
                    }
                    // Remove existing host name mapping if it changed.
                    String previousHostName = previousModel.getDeviceId().getHostName();
                    // The old host name's set loses this device and is removed if left empty. This
                    // keeps the rule that every host name key has at least one device.
                    if (!previousHostName.equals(hostName)) {
                        Set<DeviceSerial> previousHostNameDeviceSerials = hostNameToDeviceSerialMap.get(previousHostName);
                        if (previousHostNameDeviceSerials != null) {
                            previousHostNameDeviceSerials.remove(deviceSerial);
                            if (previousHostNameDeviceSerials.isEmpty()) {
                                hostNameToDeviceSerialMap.remove(previousHostName);
                            }
                        }
                    }

                    // Check and see if any interfaces have been added/removed.
                    // We invalidate selected interfaces in both cases for simplicity.
                    if (!Objects.equals(previousModel.getInterfaceMap(), device.getInterfaceMap())) {
                        // Map equality compares every interface key and model. Any changed
                        // interface model marks the device as changed, not only an added or
                        // removed interface.
                        devicesWithInterfaceChangesSet.add(deviceSerial);
                    }
                } else {
                    // A new device changes the key set, so the cached serial snapshot is dropped.
                    allDeviceSerials = null;
                    // A new device has been added.
                    devicesWithInterfaceChangesSet.add(deviceSerial);
                }
                // Overwrites any existing mapping, so getDeviceSerialFromSystemName returns the
                // device added last with this system name.
                systemNameToDeviceSerialMap.put(systemName, deviceSerial);

                // Host name sets are created on first use and keep insertion order.
                Set<DeviceSerial> hostNameDeviceSerials = hostNameToDeviceSerialMap.get(hostName);
                if (hostNameDeviceSerials == null) {
                    hostNameDeviceSerials = new LinkedHashSet<>();
                    hostNameToDeviceSerialMap.put(hostName, hostNameDeviceSerials);
                }
                hostNameDeviceSerials.add(deviceSerial);

                // Writes the management address in both directions. If another device already had
                // this address, the reverse map now points at this device.
                deviceSerialToaddressCache.put(deviceSerial, deviceIpAddress);
                addressToDeviceSerialCache.put(deviceIpAddress, deviceSerial);

                Map<InterfaceId, TopologyInterfaceModel> interfaceMap = device.getInterfaceMap();
                // Insertion-ordered, so getDeviceSelectedInterfaces returns interfaces in the
                // order they were classified, with the "Other VLANs" entry last.
                Map<InterfaceId, InterfaceId> interfaceIdsMap = new LinkedHashMap<>();
                // Every interface that is not selected ends up here, whatever its type, and is
                // later folded into the single "Other VLANs" aggregate.
                List<AggregateInterfaceId> nonSelectedVlanIfIds = new ArrayList<>();

                Map<Integer, String> ifIndexToIfNameMap = new HashMap<>();

                for (TopologyInterfaceModel interfaceModel : interfaceMap.values()) {
                    InterfaceId interfaceId = interfaceModel.getInterfaceId();
                    // Interfaces without an ifIndex are left out of the index-to-name mapping. If
                    // two interfaces report the same ifIndex, the one iterated last keeps it.
                    if (interfaceModel.hasIfIndex()) {
                        Integer ifIndex = interfaceModel.getIfIndex();
                        String interfaceName = interfaceModel.getInterfaceId().getInterfaceName();
                        ifIndexToIfNameMap.put(ifIndex, interfaceName);
                    }

                    // Only selected interfaces get a topology ID and address or subnet indexing.
                    if (interfaceModel.isSelected()) {
                        if (interfaceModel.isTrunkPort()) {
                            // interfaceId is reassigned to the aggregate, so the address and
                            // subnet indexes below are keyed by the aggregate ID. Example: a
                            // selected trunk Po1 maps Po1 to AggregateInterfaceId(serial, "Po1",
                            // TRUNK), and its address is stored under that aggregate.
                            InterfaceId aggregateInterfaceId = new AggregateInterfaceId(deviceSerial, interfaceId.getInterfaceName(), InterfaceType.TRUNK);
                            interfaceIdsMap.put(interfaceId, aggregateInterfaceId);
                            interfaceId = aggregateInterfaceId;
                        } else if (interfaceModel.isNonSviVlan()) {
                            // Same rewrite as for trunks, but with type NON_INTERFACE_VLAN. The
                            // trunk test runs first, so an interface that reports both is treated
                            // as a trunk.
                            InterfaceId aggregateInterfaceId = new AggregateInterfaceId(deviceSerial, interfaceId.getInterfaceName(), InterfaceType.NON_INTERFACE_VLAN);
                            interfaceIdsMap.put(interfaceId, aggregateInterfaceId);
                            interfaceId = aggregateInterfaceId;
                        } else {
                            // A plain selected interface is its own topology ID.
                            interfaceIdsMap.put(interfaceId, interfaceId);
                        }

                        // Add interfaces and their associated IP address,
                        // if present
                        if (interfaceModel.hasIpAddress()) {
                            // Three indexes are written for the address: interface to address,
                            // address to every interface holding it across devices, and this
                            // device's address to one interface.
                            Ipv4Address interfaceIpAddress = interfaceModel.getIpAddress().getIpv4Address();
                            interfaceIdToAddressCache.put(interfaceId, interfaceIpAddress);
                            Set<InterfaceId> ipAddressInterfaces = addressToInterfaceIdCache.get(interfaceIpAddress);
                            if (ipAddressInterfaces == null) {
                                ipAddressInterfaces = new LinkedHashSet<>();
                                addressToInterfaceIdCache.put(interfaceIpAddress, ipAddressInterfaces);
                            }
                            // This is a set, so an address shared by several interfaces, even on
                            // different devices, keeps an entry for each of them.
                            ipAddressInterfaces.add(interfaceId);

                            Map<Ipv4Address, InterfaceId> ipAddressToInterfaceMap = deviceToAddressToInterfaceIdCache.get(deviceSerial);
                            if (ipAddressToInterfaceMap == null) {
                                ipAddressToInterfaceMap = new LinkedHashMap<>();
                                deviceToAddressToInterfaceIdCache.put(deviceSerial, ipAddressToInterfaceMap);
                            }
                            // Keeps one interface per address per device. A later interface with
                            // the same address replaces the earlier one here, but not in
                            // addressToInterfaceIdCache.
                            ipAddressToInterfaceMap.put(interfaceIpAddress, interfaceId);
                        }

                        // Add interfaces and their associated subnet,
                        // if present
                        if (interfaceModel.hasSubnet()) {
                            Long bandwidth;
                            // An interface with no reported bandwidth gets the fixed fallback
                            // 4294967295. getInterfaceBandwidthWrapper uses the same constant when
                            // it finds no model.
                            if (interfaceModel.hasBandwidth()) {
                                bandwidth = interfaceModel.getBandwidth();
                            } else {
                                bandwidth = 4294967295L;
                            }
                            Ipv4Subnet interfaceSubnet = interfaceModel.getSubnet();
                            // Subnet indexes are also keyed by topology ID, so an aggregate joins
                            // its subnet under its aggregate ID.
                            interfaceIdToSubnetCache.put(interfaceId, interfaceSubnet);
                            InterfaceIdBandwidthWrapper ifIdBwWrapper = new InterfaceIdBandwidthWrapper(interfaceId, bandwidth);
                            Map<InterfaceId, InterfaceIdBandwidthWrapper> subnetIfIds = subnetToInterfaceIdsCache.get(interfaceSubnet);
                            if (subnetIfIds == null) {
                                subnetIfIds = new LinkedHashMap<>();
                                subnetToInterfaceIdsCache.put(interfaceSubnet, subnetIfIds);
                            }
                            // An interface appears once within a subnet; a repeated put replaces
                            // its wrapper.
                            subnetIfIds.put(interfaceId, ifIdBwWrapper);
                            // The subnet's contents changed, so the wrapper snapshot is rebuilt on
                            // the next read.
                            subnetToInterfaceIdsBwCacheCopy = null;
                        }
                    } else {
                        String vlanInterfaceName = interfaceId.getInterfaceName();
                        // The aggregate is built with an empty member set. It serves only as a
                        // sortable member of the combined "Other VLANs" aggregate.
                        AggregateInterfaceId nonSelectedVlanInterfaceId = new AggregateInterfaceId(deviceSerial, vlanInterfaceName, InterfaceType.NON_INTERFACE_VLAN, new HashSet<>());
                        nonSelectedVlanIfIds.add(nonSelectedVlanInterfaceId);
                    }
                }

                // Rebuilt from scratch on every update, so interfaces that disappeared drop out of
                // the mapping.
                InterfaceIndexAndNameMapping ifIndexAndNameMapping = new InterfaceIndexAndNameMapping(ifIndexToIfNameMap);
                deviceSerialToIfIndexAndNameMap.put(deviceSerial, ifIndexAndNameMapping);

                // The "Other VLANs" entry exists only when the device has at least one unselected
                // interface. The list is sorted first, so the aggregate's members follow
                // AggregateInterfaceId ordering. Example: with Gi0/1 selected and two VLAN
                // interfaces unselected, the map holds Gi0/1 to Gi0/1 plus "Other VLANs" to an
                // aggregate of both VLANs in sorted order.
                if (!nonSelectedVlanIfIds.isEmpty()) {
                    Collections.sort(nonSelectedVlanIfIds);
                    interfaceIdsMap.put(new InterfaceId(deviceSerial, "Other VLANs"), new AggregateInterfaceId(deviceSerial, "Other VLANs", InterfaceType.NON_INTERFACE_VLAN, new LinkedHashSet<>(nonSelectedVlanIfIds)));
                }

                // The new map replaces the old one. The cached value set is dropped so that
                // getDeviceSelectedInterfaces rebuilds it from this map.
                deviceSerialToInterfacesMap.put(deviceSerial, interfaceIdsMap);
                deviceSerialToInterfacesSetMap.remove(deviceSerial);

                // Invalidate associated elements for this device
                // so that they recalculate next time.
                // We do this in case we added/removed an interface and/or
                // subnet.
                resetDeviceAssociatedElements(deviceSerial);
            }
        }
    }

    /**
     * Returns the stored model object itself, or null for an unknown device.
     */
    @Override
    public TopologyDeviceModel getDeviceModel(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        synchronized (DATA_LOCK) {
            return deviceSerialToModelMap.get(deviceSerial);
        }
    }

    /**
     * An unknown device counts as not loaded; otherwise the model's own flag decides.
     */
    @Override
    public boolean isDeviceLoaded(DeviceSerial deviceSerial) {
        TopologyDeviceModel deviceModel = getDeviceModel(deviceSerial);
        if (deviceModel != null) {
            return deviceModel.isLoaded();
        } else {
            return false;
        }
    }

    /**
     * Reads and clears in one step. The concurrent set's remove returns true only for the call
     * that actually removes the entry, so each recorded change is reported to exactly one caller.
     */
    @Override
    public boolean getDoesDeviceHaveInterfaceChangesAndReset(DeviceSerial deviceSerial) {
        return devicesWithInterfaceChangesSet.remove(deviceSerial);
    }

    /**
     * Null when the device never received a state, or lost it through removal or an update.
     */
    @Override
    public CollapsedState getDeviceCollapsedState(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        synchronized (DATA_LOCK) {
            return deviceCollapsedStateMap.get(deviceSerial);
        }
    }

    /**
     * Called when the collapsed state of a device
     * has changed in order to reset related cached data
     * for any associations involving the device.
     */
    public void setDeviceCollapsedState(DeviceSerial deviceSerial, CollapsedState collapsedState) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(collapsedState);

        // The state is stored only for devices present in the model. For an unknown serial, the
        // call changes nothing except dropping the collapsed-group cache. This matters in
        // addOrUpdateGroup, where members that are not loaded yet keep no state.
        synchronized (DATA_LOCK) {
            if (hasDevice(deviceSerial)) {
                deviceCollapsedStateMap.put(deviceSerial, collapsedState);
                // Only an exact EXPANDED counts as non-collapsed; any other state removes the
                // device from that set.
                if (collapsedState == CollapsedState.EXPANDED) {
                    nonCollapsedDevices.add(deviceSerial);
                } else {
                    nonCollapsedDevices.remove(deviceSerial);
                }
            }
            // Collapsed-group associations may change with any device state, so the aggregate
            // cache is dropped even when nothing was stored.
            resetCollapsedElements();
        }
    }

    /**
     * Used both for real removal and by addOrUpdateDevices. Both modes clear the device's
     * collapsed state, tunnel map, subnet and address indexes, interface maps, index-to-name
     * mapping and name mappings. A real removal also drops the model entry, the device's tracked
     * geometry and its interface connection pairs. It also resets the cached associated elements
     * of other devices that share its subnets.
     */
    private void removeDevice(DeviceSerial deviceSerial, boolean isActualRemove) {
        // Collects other devices whose subnet membership changes. It is filled only on a real
        // removal, and its devices are reset at the end.
        Set<DeviceSerial> resetDevicesAssociatedElements = new LinkedHashSet<>();

        // Only do this if we're actually removing the device from
        // the model. If we're just adding/updating the device,
        // leave the bounds in case the device is in a group.
        if (isActualRemove) {
            // Remove this device from bounds maps.
            groupBoundsTracker.removeDevice(deviceSerial);
        }

        synchronized (DATA_LOCK) {
            // Remove the collapsed state for this device.
            deviceCollapsedStateMap.remove(deviceSerial);
            nonCollapsedDevices.remove(deviceSerial);

            deviceTunnelInterfacesMap.remove(deviceSerial);

            // Recalculate any associated VLAN to subnet info that
            // this device might be part of.
            Iterator<Entry<InterfaceId, Ipv4Subnet>> iterator = interfaceIdToSubnetCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<InterfaceId, Ipv4Subnet> entry = iterator.next();
                InterfaceId interfaceId = entry.getKey();
                if (deviceSerial.equals(interfaceId.getDeviceSerial())) {
                    iterator.remove();
                    Ipv4Subnet interfaceSubnet = entry.getValue();
                    Map<InterfaceId, InterfaceIdBandwidthWrapper> subnetIfIds = subnetToInterfaceIdsCache.get(interfaceSubnet);
                    if (subnetIfIds != null) {
                        // Removing the interface changes the subnet's contents, so the wrapper
                        // snapshot is dropped.
                        subnetIfIds.remove(interfaceId);
                        subnetToInterfaceIdsBwCacheCopy = null;

                        // An emptied subnet is removed entirely, keeping the rule that every
                        // subnet key has at least one interface.
                        if (subnetIfIds.isEmpty()) {
                            subnetToInterfaceIdsCache.remove(interfaceSubnet);
                        } else {
                            if (isActualRemove) {
                                for (InterfaceId subnetIfId : subnetIfIds.keySet()) {
                                    DeviceSerial subnetDevice = subnetIfId.getDeviceSerial();
                                    // Invalidate associated elements for
                                    // each device whose subnet associations may
                                    // have changed when we remove this device from
                                    // the subnet.
                                    resetDevicesAssociatedElements.add(subnetDevice);
                                }
                            }
                        }
                    }
                }
            }

            Map<Ipv4Address, InterfaceId> ipAddressToInterfaceMap = deviceToAddressToInterfaceIdCache.remove(deviceSerial);
            // Every interface of the device is visited, since the per-device cache keeps only one
            // interface per address.
            Map<InterfaceId, InterfaceId> deviceInterfacesMap = deviceSerialToInterfacesMap.get(deviceSerial);
            // A device with no addressed selected interface has no per-device address map, and
            // then there is nothing to clean here. The loop uses topology IDs, the same keys the
            // address caches use. The "Other VLANs" aggregate has no address, so the null check
            // skips it.
            if (ipAddressToInterfaceMap != null && deviceInterfacesMap != null) {
                for (InterfaceId interfaceId : deviceInterfacesMap.values()) {
                    Ipv4Address interfaceIpAddress = interfaceIdToAddressCache.get(interfaceId);
                    Set<InterfaceId> ipAddressInterfaces = (interfaceIpAddress != null) ? addressToInterfaceIdCache.get(interfaceIpAddress) : null;
                    if (ipAddressInterfaces != null) {
                        ipAddressInterfaces.remove(interfaceId);
                        if (ipAddressInterfaces.isEmpty()) {
                            addressToInterfaceIdCache.remove(interfaceIpAddress);
                        }
                    }
                    interfaceIdToAddressCache.remove(interfaceId);
                }
            }

            // Removes the management address in both directions.
            Ipv4Address deviceIpAddress = deviceSerialToaddressCache.remove(deviceSerial);
            if (deviceIpAddress != null) {
                addressToDeviceSerialCache.remove(deviceIpAddress);
            }

            deviceSerialToIfIndexAndNameMap.remove(deviceSerial);

            // The values of the removed map are the device's topology IDs, and the loop below uses
            // them to clear connection pairs.
            Map<InterfaceId, InterfaceId> interfacesMap = deviceSerialToInterfacesMap.remove(deviceSerial);
            deviceSerialToInterfacesSetMap.remove(deviceSerial);
            // Connection pairs are kept during an update. On a real removal, the entries for both
            // ends go. Example: for the pair (A:Gi0/1, B:Gi0/2), removing A removes the entries
            // under A:Gi0/1 and under B:Gi0/2.
            if (isActualRemove && (interfacesMap != null)) {
                for (InterfaceId interfaceId : interfacesMap.values()) {
                    // Remove interface ID from any ID translation maps.
                    InterDeviceInterfaceIdConnection ifIdConnectionPair = ifIdConnectionPairsMap.remove(interfaceId);
                    if (ifIdConnectionPair != null) {
                        if (ifIdConnectionPair.getInterface1().equals(interfaceId)) {
                            ifIdConnectionPairsMap.remove(ifIdConnectionPair.getInterface2());
                        } else {
                            ifIdConnectionPairsMap.remove(ifIdConnectionPair.getInterface1());
                        }
                    }
                }
            }

            // An update keeps the stored model so the caller's put returns it; a real removal
            // deletes it.
            TopologyDeviceModel deviceModel;
            if (isActualRemove) {
                deviceModel = deviceSerialToModelMap.remove(deviceSerial);
            } else {
                deviceModel = deviceSerialToModelMap.get(deviceSerial);
            }
            // Name mappings are removed in both modes, using the names in the stored model. On an
            // update these are the old names, and the caller then maps the new ones.
            if (deviceModel != null) {
                allDeviceSerials = null;
                String systemName = deviceModel.getDeviceId().getSystemName();
                systemNameToDeviceSerialMap.remove(systemName, deviceSerial);
                String hostName = deviceModel.getDeviceId().getHostName();

                Set<DeviceSerial> hostNameDeviceSerials = hostNameToDeviceSerialMap.get(hostName);
                if (hostNameDeviceSerials != null) {
                    hostNameDeviceSerials.remove(deviceSerial);
                    if (hostNameDeviceSerials.isEmpty()) {
                        hostNameToDeviceSerialMap.remove(hostName);
                    }
                }
            }

            // Reset the current associated elements for the device we are removing.
            resetDeviceAssociatedElements(deviceSerial);
            // The removed device was already reset just above, so it is taken out of the set
            // before the others are reset.
            if (isActualRemove) {
                // Reset the current associated elements for devices we
                // aren't removing that might have associations that changed
                // when we removed this device, ie. devices that have a subnet
                // whose mapping changed when we removed the device.
                resetDevicesAssociatedElements.remove(deviceSerial);
                for (DeviceSerial resetDeviceAssociatedElements : resetDevicesAssociatedElements) {
                    resetDeviceAssociatedElements(resetDeviceAssociatedElements);
                }
            }
        }
    }

    /**
     * Real removal: besides the model indexes, this clears the device's geometry and its
     * connection pairs.
     */
    @Override
    public void removeDevice(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        removeDevice(deviceSerial, true);
    }

    /**
     * Reads the volatile snapshot first and takes DATA_LOCK only to rebuild it. The set keeps the
     * order in which devices were first added.
     */
    @Override
    public Set<DeviceSerial> getAllDeviceSerials() {
        Set<DeviceSerial> deviceSerials = allDeviceSerials;
        if (deviceSerials == null) {
            synchronized (DATA_LOCK) {
                // An empty model yields the shared immutable empty set instead of a new copy.
                if (!deviceSerialToModelMap.isEmpty()) {
                    deviceSerials = Collections.unmodifiableSet(new LinkedHashSet<>(deviceSerialToModelMap.keySet()));
                } else {
                    deviceSerials = Collections.emptySet();
                }
                allDeviceSerials = deviceSerials;
            }
        }
        return deviceSerials;
    }

    /**
     * Counts devices whose state is exactly EXPANDED.
     */
    @Override
    public int getNonCollapsedDeviceCount() {
        synchronized (DATA_LOCK) {
            return nonCollapsedDevices.size();
        }
    }

    /**
     * Returns a fresh copy. Its order follows the HashSet behind nonCollapsedDevices, not the
     * order in which devices were expanded.
     */
    @Override
    public Set<DeviceSerial> getNonCollapsedDeviceSerials() {
        synchronized (DATA_LOCK) {
            if (nonCollapsedDevices.isEmpty()) {
                return Collections.emptySet();
            } else {
                return new LinkedHashSet<>(nonCollapsedDevices);
            }
        }
    }

    /**
     * A shallow copy that the caller may change without affecting the model.
     */
    @Override
    public Map<String, DeviceSerial> getSystemNameToDeviceSerialMap() {
        synchronized (DATA_LOCK) {
            return new LinkedHashMap<>(systemNameToDeviceSerialMap);
        }
    }

    /**
     * Null when no device reports this system name.
     */
    @Override
    public DeviceSerial getDeviceSerialFromSystemName(String systemName) {
        synchronized (DATA_LOCK) {
            return systemNameToDeviceSerialMap.get(systemName);
        }
    }

    /**
     * Each serial set is copied too, so a caller that changes a returned set cannot alter the
     * model's sets. An empty model returns the shared immutable empty map.
     */
    @Override
    public Map<String, Set<DeviceSerial>> getHostNameToDeviceSerialMap() {
        synchronized (DATA_LOCK) {
            if (!hostNameToDeviceSerialMap.isEmpty()) {
                Map<String, Set<DeviceSerial>> hostNameToDeviceSerialMap = new LinkedHashMap<>(this.hostNameToDeviceSerialMap.size());
                for (Entry<String, Set<DeviceSerial>> entry : this.hostNameToDeviceSerialMap.entrySet()) {
                    String hostName = entry.getKey();
                    Set<DeviceSerial> hostNameDeviceSerials = entry.getValue();
                    hostNameToDeviceSerialMap.put(hostName, new LinkedHashSet<>(hostNameDeviceSerials));
                }
                return hostNameToDeviceSerialMap;
            } else {
                return Collections.EMPTY_MAP;
            }
        }
    }

    /**
     * Returns a new list in insertion order, or the shared immutable empty list when the host name
     * is unknown.
     */
    @Override
    public List<DeviceSerial> getDeviceSerialsFromHostName(String hostName) {
        synchronized (DATA_LOCK) {
            Set<DeviceSerial> deviceSerials = hostNameToDeviceSerialMap.get(hostName);
            if (deviceSerials != null && !deviceSerials.isEmpty()) {
                return new ArrayList<>(deviceSerials);
            } else {
                return Collections.EMPTY_LIST;
            }
        }
    }

    /**
     * Translates a raw interface ID to its topology ID. A selected trunk returns its
     * AggregateInterfaceId, and the "Other VLANs" key returns the aggregate of unselected
     * interfaces. An unselected interface or an unknown device gives null, because neither is a
     * key.
     */
    @Override
    public InterfaceId getDeviceInterface(InterfaceId interfaceId) {
        ValidationUtils.checkNull(interfaceId);

        synchronized (DATA_LOCK) {
            DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
            Map<InterfaceId, InterfaceId> deviceInterfacesMap = deviceSerialToInterfacesMap.get(deviceSerial);
            if (deviceInterfacesMap != null) {
                return deviceInterfacesMap.get(interfaceId);
            } else {
                return null;
            }
        }
    }

    /**
     * Reads the concurrent cache without the lock. Only a miss takes DATA_LOCK and stores the
     * unmodifiable value set, which includes aggregate IDs and the "Other VLANs" aggregate. An
     * unknown device gets an empty set, which is not cached.
     */
    @Override
    public Set<InterfaceId> getDeviceSelectedInterfaces(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        Set<InterfaceId> interfaces = deviceSerialToInterfacesSetMap.get(deviceSerial);
        if (interfaces == null) {
            synchronized (DATA_LOCK) {
                Map<InterfaceId, InterfaceId> deviceInterfacesMap = deviceSerialToInterfacesMap.get(deviceSerial);
                if (deviceInterfacesMap != null) {
                    interfaces = Collections.unmodifiableSet(new LinkedHashSet<>(deviceInterfacesMap.values()));
                    deviceSerialToInterfacesSetMap.put(deviceSerial, interfaces);
                    return interfaces;
                } else {
                    return Collections.emptySet();
                }
            }
        } else {
            return interfaces;
        }
    }

    /**
     * Computes or reuses the device's associated elements, which also fills the per-device cache,
     * then joins its exclusive and non-exclusive subnets into a new set.
     */
    @Override
    public Set<Ipv4Subnet> getDeviceSubnets(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        synchronized (DATA_LOCK) {
            Set<Ipv4Subnet> subnets;
            AssociatedTopologyElements associatedElements = getAssociatedElements(deviceSerial);
            subnets = new LinkedHashSet<>();
            subnets.addAll(associatedElements.getExclusiveSubnets());
            subnets.addAll(associatedElements.getNonExclusiveSubnets());
            return subnets;
        }
    }

    /**
     * Looks the ID up in the device model's own interface map, keyed as the model stores it. Null
     * when the device or the interface is unknown.
     */
    @Override
    public TopologyInterfaceModel getInterfaceModel(InterfaceId interfaceId) {
        ValidationUtils.checkNull(interfaceId);

        synchronized (DATA_LOCK) {
            DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
            TopologyDeviceModel device = deviceSerialToModelMap.get(deviceSerial);
            if (device != null) {
                Map<InterfaceId, TopologyInterfaceModel> interfaceModelMap = device.getInterfaceMap();
                if (interfaceModelMap != null) {
                    TopologyInterfaceModel interfaceModel = interfaceModelMap.get(interfaceId);
                    if (interfaceModel != null) {
                        return interfaceModel;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Copies the outer map only; the mapping objects are shared with the model.
     */
    @Override
    public Map<DeviceSerial, InterfaceIndexAndNameMapping> getAllDevicesIfIndexAndNameMap() {
        synchronized (DATA_LOCK) {
            return new LinkedHashMap<>(deviceSerialToIfIndexAndNameMap);
        }
    }

    /**
     * An unknown device gets the mapping class's empty instance instead of null.
     */
    @Override
    public InterfaceIndexAndNameMapping getInterfaceIndexAndNameMapping(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        InterfaceIndexAndNameMapping ifIndexAndNameMapping;
        synchronized (DATA_LOCK) {
            ifIndexAndNameMapping =  deviceSerialToIfIndexAndNameMap.get(deviceSerial);
        }
        if (ifIndexAndNameMapping != null) {
            return ifIndexAndNameMapping;
        } else {
            return InterfaceIndexAndNameMapping.getEmptyInstance();
        }
    }

    /**
     * Returns whatever the model reports, or null when no interface model is found.
     * getInterfaceModel takes the same monitor, so the nested lock simply re-enters.
     */
    @Override
    public Long getInterfaceBandwidth(InterfaceId interfaceId) {
        ValidationUtils.checkNull(interfaceId);

        synchronized (DATA_LOCK) {
            TopologyInterfaceModel interfaceModel = getInterfaceModel(interfaceId);
            if (interfaceModel != null) {
                return interfaceModel.getBandwidth();
            }
        }
        return null;
    }

    /**
     * When no interface model is found, falls back to the same 4294967295 constant that
     * addOrUpdateDevices uses. Otherwise it wraps the model's bandwidth as reported.
     */
    @Override
    public InterfaceIdBandwidthWrapper getInterfaceBandwidthWrapper(InterfaceId interfaceId) {
        ValidationUtils.checkNull(interfaceId);

        Long bandwidth = 4294967295L;
        synchronized (DATA_LOCK) {
            TopologyInterfaceModel interfaceModel = getInterfaceModel(interfaceId);
            if (interfaceModel != null) {
                bandwidth = interfaceModel.getBandwidth();
            }
        }
        return new InterfaceIdBandwidthWrapper(interfaceId, bandwidth);
    }


    /**
     * A device counts as present when it has an entry in the management address map, which every
     * indexed device gets.
     */
    @Override
    public boolean hasDevice(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        synchronized (DATA_LOCK) {
            return deviceSerialToaddressCache.containsKey(deviceSerial);
        }
    }

    /**
     * True when some device uses this management address.
     */
    @Override
    public boolean hasDevice(Ipv4Address ipAddress) {
        ValidationUtils.checkNull(ipAddress);

        synchronized (DATA_LOCK) {
            return addressToDeviceSerialCache.containsKey(ipAddress);
        }
    }

    /**
     * Null when no device uses this address. When several devices share it, returns the device
     * added last.
     */
    @Override
    public DeviceSerial getAssociatedDeviceSerial(Ipv4Address ipAddress) {
        ValidationUtils.checkNull(ipAddress);

        synchronized (DATA_LOCK) {
            return addressToDeviceSerialCache.get(ipAddress);
        }
    }

    @Override
    public Ipv4Address getAssociatedIpAddress(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        synchronized (DATA_LOCK) {
            return deviceSerialToaddressCache.get(deviceSerial);
        }
    }

    /**
     * Expects a topology ID; for a trunk, that is the aggregate ID, not the raw one.
     */
    @Override
    public Ipv4Address getAssociatedIpAddress(InterfaceId interfaceId) {
        ValidationUtils.checkNull(interfaceId);

        synchronized (DATA_LOCK) {
            return interfaceIdToAddressCache.get(interfaceId);
        }
    }

    /**
     * Only IP_END_POINT objects have an address here; other types return null.
     */
    @Override
    public IpAddress getAssociatedIpAddress(GenericNetworkObjectId gnoId) {
        ValidationUtils.checkNull(gnoId);

        synchronized (DATA_LOCK) {
            return gnoIdToAddressCache.get(gnoId);
        }
    }

    /**
     * True when any selected interface on any device holds the address.
     */
    @Override
    public boolean hasInterface(Ipv4Address ipAddress) {
        ValidationUtils.checkNull(ipAddress);

        synchronized (DATA_LOCK) {
            Set<InterfaceId> interfaces = addressToInterfaceIdCache.get(ipAddress);
            return ((interfaces != null) && !interfaces.isEmpty());
        }
    }

    /**
     * Accepts both raw and topology IDs, so a trunk matches by its raw key or by its
     * AggregateInterfaceId value. containsValue scans the device's map, so the cost grows with the
     * device's interface count.
     */
    @Override
    public boolean hasInterface(InterfaceId interfaceId) {
        ValidationUtils.checkNull(interfaceId);

        synchronized (DATA_LOCK) {
            DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
            Map<InterfaceId, InterfaceId> interfacesMap = deviceSerialToInterfacesMap.get(deviceSerial);
            return ((interfacesMap != null) && (interfacesMap.containsKey(interfaceId) || interfacesMap.containsValue(interfaceId)));
        }
    }

    /**
     * Uses the per-device map, which keeps one interface per address.
     */
    @Override
    public InterfaceId getAssociatedInterface(DeviceSerial deviceSerial, Ipv4Address ipAddress) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(ipAddress);

        synchronized (DATA_LOCK) {
            Map<Ipv4Address, InterfaceId> ipAddressToInterfaceMap = deviceToAddressToInterfaceIdCache.get(deviceSerial);
            if (ipAddressToInterfaceMap != null) {
                return ipAddressToInterfaceMap.get(ipAddress);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns an unmodifiable copy; an unknown address gets the shared empty set.
     */
    @Override
    public Set<InterfaceId> getAssociatedInterfaces(Ipv4Address ipAddress) {
        ValidationUtils.checkNull(ipAddress);

        synchronized (DATA_LOCK) {
            Set<InterfaceId> interfaces = addressToInterfaceIdCache.get(ipAddress);
            if ((interfaces != null) && !interfaces.isEmpty()) {
                return Collections.unmodifiableSet(new LinkedHashSet<>(interfaces));
            } else {
                return Collections.EMPTY_SET;
            }
        }
    }

    /**
     * Topology IDs of the subnet's interfaces, copied in insertion order.
     */
    @Override
    public Set<InterfaceId> getAssociatedInterfaces(Ipv4Subnet subnet) {
        ValidationUtils.checkNull(subnet);

        synchronized (DATA_LOCK) {
            Map<InterfaceId, InterfaceIdBandwidthWrapper> subnetToInterfacesMap = subnetToInterfaceIdsCache.get(subnet);
            if ((subnetToInterfacesMap != null) && !subnetToInterfacesMap.isEmpty()) {
                return new LinkedHashSet<>(subnetToInterfacesMap.keySet());
            } else {
                return Collections.emptySet();
            }
        }
    }

    /**
     * Unmodifiable copy of the subnet's bandwidth wrappers.
     */
    @Override
    public Set<InterfaceIdBandwidthWrapper> getAssociatedInterfacesBw(Ipv4Subnet subnet) {
        ValidationUtils.checkNull(subnet);

        synchronized (DATA_LOCK) {
            Map<InterfaceId, InterfaceIdBandwidthWrapper> interfaces = subnetToInterfaceIdsCache.get(subnet);
            if ((interfaces != null) && !interfaces.isEmpty()) {
                return Collections.unmodifiableSet(new LinkedHashSet<>(interfaces.values()));
            } else {
                return Collections.EMPTY_SET;
            }
        }
    }

    @Override
    public boolean isExclusiveSubnet(InterfaceId interfaceId, Ipv4Subnet subnet) {
        ValidationUtils.checkNull(interfaceId);
        ValidationUtils.checkNull(subnet);

        synchronized (DATA_LOCK) {
            Map<InterfaceId, InterfaceIdBandwidthWrapper> interfaces = subnetToInterfaceIdsCache.get(subnet);
            if (interfaces != null && !interfaces.isEmpty()) {
                return ((interfaces.size() == 1) && interfaces.containsKey(interfaceId));
            } else {
                return false;
            }

        }
    }

    /**
     * Replaces the whole map with an ordered copy and returns the previous map object itself,
     * which the model no longer references. Cached associated elements are left as they are.
     */
    public Map<InterfaceId, InterDeviceInterfaceIdConnection> setInterfaceIdConnectionPairsMap(Map<InterfaceId, InterDeviceInterfaceIdConnection> ifIdConnectionPairsMap) {
        Map<InterfaceId, InterDeviceInterfaceIdConnection> previousIfIdConnectionPairsMap;
        synchronized (DATA_LOCK) {
            previousIfIdConnectionPairsMap = this.ifIdConnectionPairsMap;
            this.ifIdConnectionPairsMap = new LinkedHashMap<>(ifIdConnectionPairsMap);
        }
        return previousIfIdConnectionPairsMap;
    }

    /**
     * An unmodifiable copy taken under the lock, so later changes to the model do not show through
     * it.
     */
    @Override
    public Map<InterfaceId, InterDeviceInterfaceIdConnection> getInterfaceIdConnectionPairsMap() {
        Map<InterfaceId, InterDeviceInterfaceIdConnection> ifIdConnectionPairsMap;
        synchronized (DATA_LOCK) {
            ifIdConnectionPairsMap = new LinkedHashMap<>(this.ifIdConnectionPairsMap);
        }
        return Collections.unmodifiableMap(ifIdConnectionPairsMap);
    }

    /**
     * True when the interface is one end of a stored connection.
     */
    @Override
    public boolean hasConnectedToInterfaceId(InterfaceId interfaceId) {
        InterfaceId connectedInterfaceId = getConnectedToInterfaceId(interfaceId);
        return (connectedInterfaceId != null);
    }

    /**
     * The pair is found by either of its ends, and the other end is returned. Example: looking up
     * the pair (A:Gi0/1, B:Gi0/2) with B:Gi0/2 returns A:Gi0/1. Null when the interface has no
     * pair.
     */
    @Override
    public InterfaceId getConnectedToInterfaceId(InterfaceId interfaceId) {
        InterDeviceInterfaceIdConnection connectionPair;
        synchronized (DATA_LOCK) {
            connectionPair = ifIdConnectionPairsMap.get(interfaceId);
        }
        if (connectionPair != null) {
            if (connectionPair.getInterface1().equals(interfaceId)) {
                return connectionPair.getInterface2();
            } else {
                return connectionPair.getInterface1();
            }
        }
        return null;
    }

    /**
     * Stores an unmodifiable copy, so later changes to the caller's list are not seen. Returns the
     * previous list, or an empty list when the device had none.
     */
    public List<InterDeviceTrunkLink> setInterDeviceTrunkLinks(DeviceSerial deviceSerial, List<InterDeviceTrunkLink> trunkLinks) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(trunkLinks);

        List<InterDeviceTrunkLink> previousLinks;
        synchronized (DATA_LOCK) {
            // Invalidate copy-on-read version.
            deviceInterDeviceLinksMapCopy = null;
            List<InterDeviceTrunkLink> trunkLinksCopy = Collections.unmodifiableList(new ArrayList<>(trunkLinks));
            previousLinks = deviceInterDeviceLinksMap.put(deviceSerial, trunkLinksCopy);
        }
        if (previousLinks == null) {
            previousLinks = Collections.emptyList();
        }
        return previousLinks;
    }

    /**
     * Runs the per-device setter for each entry within one lock hold. Previous links are collected
     * in a LinkedHashSet, so a link that appeared under several devices is returned once, in
     * first-seen order.
     */
    public List<InterDeviceTrunkLink> setInterDeviceTrunkLinks(Map<DeviceSerial, List<InterDeviceTrunkLink>> deviceTrunkLinksMap) {
        ValidationUtils.checkNull(deviceTrunkLinksMap);

        Set<InterDeviceTrunkLink> previousTrunkLinks = new LinkedHashSet<>();


        synchronized (DATA_LOCK) {
            // Invalidate copy-on-read version.
            deviceInterDeviceLinksMapCopy = null;
            for (Entry<DeviceSerial, List<InterDeviceTrunkLink>> entry : deviceTrunkLinksMap.entrySet()) {
                DeviceSerial deviceSerial = entry.getKey();
                List<InterDeviceTrunkLink> newTrunkLinks = entry.getValue();
                List<InterDeviceTrunkLink> previousDeviceTrunkLinks = setInterDeviceTrunkLinks(deviceSerial, newTrunkLinks);
                if (previousDeviceTrunkLinks != null) {
                    previousTrunkLinks.addAll(previousDeviceTrunkLinks);
                }
            }
        }
        return new ArrayList<>(previousTrunkLinks);
    }

    /**
     * Returns the stored unmodifiable list, or null when none has been set.
     */
    @Override
    public List<InterDeviceTrunkLink> getDeviceInterDeviceTrunkLinks(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        synchronized (DATA_LOCK) {
            return deviceInterDeviceLinksMap.get(deviceSerial);
        }
    }

    /**
     * Reads the volatile snapshot without the lock. A miss builds an unmodifiable shallow copy
     * whose values are the stored unmodifiable lists.
     */
    @Override
    public Map<DeviceSerial, List<InterDeviceTrunkLink>> getAllInterDeviceTrunkLinks() {
        Map<DeviceSerial, List<InterDeviceTrunkLink>> allInterDeviceTrunkLinks = deviceInterDeviceLinksMapCopy;
        if (allInterDeviceTrunkLinks == null) {
            synchronized (DATA_LOCK) {
                allInterDeviceTrunkLinks = Collections.unmodifiableMap(new LinkedHashMap<>(deviceInterDeviceLinksMap));
                deviceInterDeviceLinksMapCopy = allInterDeviceTrunkLinks;
            }
        }
        return allInterDeviceTrunkLinks;
    }

    public List<InterDeviceTrunkLink> removeInterDeviceTrunkLinks(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        return removeInterDeviceTrunkLinks(Collections.singletonList(deviceSerial));
    }

    /**
     * Concatenates the removed lists in the order of the given serials. Unlike the bulk setter, a
     * link stored under two removed devices appears twice.
     */
    public List<InterDeviceTrunkLink> removeInterDeviceTrunkLinks(List<DeviceSerial> deviceSerials) {
        ValidationUtils.checkNull(deviceSerials);

        List<InterDeviceTrunkLink> removedTrunkLinks = new ArrayList<>();

        synchronized (DATA_LOCK) {
            // Invalidate copy-on-read version.
            deviceInterDeviceLinksMapCopy = null;
            for (DeviceSerial deviceSerial : deviceSerials) {
                List<InterDeviceTrunkLink> removedDeviceTrunkLinks = deviceInterDeviceLinksMap.remove(deviceSerial);
                if (removedDeviceTrunkLinks != null) {
                    removedTrunkLinks.addAll(removedDeviceTrunkLinks);
                }
            }
        }
        return removedTrunkLinks;
    }

    /**
     * Stores an immutable copy made by CollectionUtils, replacing any earlier map for the device.
     */
    public void setDeviceTunnelInterfacesMap(DeviceSerial deviceSerial, Map<InterfaceId, InterfaceIdPair> ifIdPairsMap) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(ifIdPairsMap);

        synchronized (DATA_LOCK) {
            deviceTunnelInterfacesMap.put(deviceSerial, CollectionUtils.toImmutableMap(ifIdPairsMap));
        }
    }

    /**
     * Returns the stored immutable map itself; an absent or empty map gives the shared empty map.
     */
    @Override
    public Map<InterfaceId, InterfaceIdPair> getDeviceTunnelInterfacesMap(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        synchronized (DATA_LOCK) {
            Map<InterfaceId, InterfaceIdPair> tunnelInterfacesMap = deviceTunnelInterfacesMap.get(deviceSerial);
            if ((tunnelInterfacesMap != null) && !tunnelInterfacesMap.isEmpty()) {
                return tunnelInterfacesMap;
            } else {
                return Collections.EMPTY_MAP;
            }
        }
    }

    /**
     * Immutable set built from the map's values; empty when the device has no tunnel pairs.
     */
    @Override
    public Set<InterfaceIdPair> getDeviceTunnelAssociationPairs(DeviceSerial deviceSerial) {
        Map<InterfaceId, InterfaceIdPair> tunnelInterfacesMap = getDeviceTunnelInterfacesMap(deviceSerial);
        if ((tunnelInterfacesMap != null) && !tunnelInterfacesMap.isEmpty()) {
            return CollectionUtils.toImmutableSet(tunnelInterfacesMap.values());
        } else {
            return Collections.EMPTY_SET;
        }
    }

    /**
     * getDeviceTunnelInterfacesMap returns a map for unknown devices too, so containsKey is called
     * directly.
     */
    @Override
    public boolean hasTunnelAssociation(InterfaceId interfaceId) {
        ValidationUtils.checkNull(interfaceId);

        DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
        Map<InterfaceId, InterfaceIdPair> tunnelInterfacePairsMap = getDeviceTunnelInterfacesMap(deviceSerial);
        return tunnelInterfacePairsMap.containsKey(interfaceId);
    }

    /**
     * Expects a topology ID; null when the interface has no subnet.
     */
    @Override
    public Ipv4Subnet getAssociatedSubnet(InterfaceId interfaceId) {
        ValidationUtils.checkNull(interfaceId);

        synchronized (DATA_LOCK) {
            return interfaceIdToSubnetCache.get(interfaceId);
        }
    }

    /**
     * True while any interface uses the subnet.
     */
    @Override
    public boolean hasSubnet(Ipv4Subnet subnet) {
        ValidationUtils.checkNull(subnet);

        synchronized (DATA_LOCK) {
            Map<InterfaceId, InterfaceIdBandwidthWrapper> interfaces = subnetToInterfaceIdsCache.get(subnet);
            return ((interfaces != null) && !interfaces.isEmpty());
        }
    }

    /**
     * Clears every level of the associated-element cache. Changes to generic network objects and
     * user-defined edges can affect any device, so they use this reset.
     */
    protected void resetAllAssociatedElements() {
        synchronized (DATA_LOCK) {
            deviceToAssociatedElementsMap.clear();
            groupToAssociatedElementsMap.clear();
            collapsedGroupElements = null;
        }
    }

    /**
     * Drops this device's entry and every group entry, since a group's elements are built from its
     * member devices. It also drops the collapsed-group aggregate, which is built from group
     * entries.
     */
    private void resetDeviceAssociatedElements(DeviceSerial deviceSerial) {
        synchronized (DATA_LOCK) {
            deviceToAssociatedElementsMap.remove(deviceSerial);
            // Invalidate all group elements since they could be affected.
            groupToAssociatedElementsMap.clear();

            collapsedGroupElements = null;
        }
    }

    /**
     * Drops one group's entry and the collapsed-group aggregate built from it; device entries are
     * kept.
     */
    private void resetGroupAssociatedElements(GroupIdentifier groupId) {
        synchronized (DATA_LOCK) {
            groupToAssociatedElementsMap.remove(groupId);
            // Invalidate all collapsed group elements since they could be affected.
            collapsedGroupElements = null;
        }
    }

    /**
     * Used when only collapsed states change. Per-device and per-group elements stay valid, but
     * the set of groups that feed the aggregate may change.
     */
    private void resetCollapsedElements() {
        synchronized (DATA_LOCK) {
            collapsedGroupElements = null;
        }
    }

    /**
     * Returns the device's cached elements, or computes them through
     * AssociatedTopologyElementsFactory with every element type, passing this model as the data
     * source. The result is cached until a reset. Any calls the factory makes back into this model
     * re-enter DATA_LOCK on the same thread.
     */
    @Override
    public AssociatedTopologyElements getAssociatedElements(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        AssociatedTopologyElements elements;
        long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        synchronized (DATA_LOCK) {
            AssociatedTopologyElements deviceElements = deviceToAssociatedElementsMap.get(deviceSerial);
            if (deviceElements != null) {
                elements = deviceElements;
            } else {
                deviceElements = AssociatedTopologyElementsFactory.getAssociatedTopologyElements(
                                                                                EnumSet.allOf(AssociatedTopologyElementsFactory.ElementType.class),
                                                                                Collections.singleton(deviceSerial),
                                                                                this);
                deviceToAssociatedElementsMap.put(deviceSerial, deviceElements);
                elements = deviceElements;
            }

            logAssociationCalculationStatistic(debugStartTime, () -> "Associated elements for " + deviceSerial.getSerialString());
        }
        return elements;
    }

    /**
     * Not cached; every call recomputes the elements for the given devices.
     */
    @Override
    public AssociatedTopologyElements getAssociatedElements(Collection<DeviceSerial> deviceSerials) {
        ValidationUtils.checkNull(deviceSerials);

        long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        synchronized (DATA_LOCK) {
            AssociatedTopologyElements devicesElements;
            devicesElements = AssociatedTopologyElementsFactory.getAssociatedTopologyElements(EnumSet.allOf(AssociatedTopologyElementsFactory.ElementType.class), deviceSerials, this);
            logAssociationCalculationStatistic(debugStartTime, () -> "Associated elements for " + deviceSerials);

            return devicesElements;
        }
    }

    /**
     * Cached per group, like the device form, and computed from the group's current members. The
     * group must be present: for an unknown id with no cached entry, group is null and getMembers
     * throws NullPointerException.
     */
    @Override
    public AssociatedTopologyElements getAssociatedElements(GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);

        AssociatedTopologyElements elements;
        long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        synchronized (DATA_LOCK) {
            AssociatedTopologyElements groupElements = groupToAssociatedElementsMap.get(groupId);
            if (groupElements != null) {
                elements = groupElements;
            } else {
                Group2 group = groupIdToGroupMap.get(groupId);
                Set<DeviceSerial> memberSerials = group.getMembers();
                groupElements = AssociatedTopologyElementsFactory.getAssociatedTopologyElements(
                                                                                EnumSet.allOf(AssociatedTopologyElementsFactory.ElementType.class),
                                                                                memberSerials,
                                                                                this);
                groupToAssociatedElementsMap.put(groupId, groupElements);
                elements = groupElements;
            }

            logAssociationCalculationStatistic(debugStartTime, () -> "Associated elements for groupId=" + groupId.getIdString());

        }
        return elements;
    }

    /**
     * Returns all associations with collapsed groups.
     */
    @Override
    public CollapsedGroupsAssociatedTopologyElements getAllCollapsedGroupElements() {
        CollapsedGroupsAssociatedTopologyElements collapsedGroupElements;
        long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        synchronized (DATA_LOCK) {
            // Rebuilt only after a reset has set the field to null.
            if (this.collapsedGroupElements == null) {
                Map<GroupIdentifier, AssociatedTopologyElements> collapsedGroupElementsMap = new HashMap<>();
                for (Entry<GroupIdentifier, CollapsedState> entry : groupCollapsedStateMap.entrySet()) {
                    GroupIdentifier groupId = entry.getKey();
                    CollapsedState collapsedState = entry.getValue();
                    // Includes only groups that are exactly COLLAPSED. COLLAPSING groups are left
                    // out, unlike in getCollapsingAndCollapsedGroups.
                    if (collapsedState == CollapsedState.COLLAPSED) {
                        // Reuses or fills the per-group cache, so building the aggregate also
                        // fills group entries.
                        AssociatedTopologyElements collapsedGroupElements1 = getAssociatedElements(groupId);
                        collapsedGroupElementsMap.put(groupId, collapsedGroupElements1);
                    }
                }
                // The aggregate object is shared with every caller until the next reset.
                this.collapsedGroupElements = new CollapsedGroupsAssociatedTopologyElements(collapsedGroupElementsMap);
            }

            logAssociationCalculationStatistic(debugStartTime, () -> "All collapsed elements");

            collapsedGroupElements = this.collapsedGroupElements;
        }

        return collapsedGroupElements;
    }


    /**
     * Null when the subnet is unknown or does not contain the interface.
     */
    @Override
    public InterfaceIdBandwidthWrapper getInterfaceBandwithWrapperForSubnet(Ipv4Subnet subnet, InterfaceId interfaceId) {
        ValidationUtils.checkNull(subnet);
        ValidationUtils.checkNull(interfaceId);

        synchronized (DATA_LOCK) {
            Map<InterfaceId, InterfaceIdBandwidthWrapper>  subnetInterfaceBandwidthMap = subnetToInterfaceIdsCache.get(subnet);
            if ((subnetInterfaceBandwidthMap != null) && !subnetInterfaceBandwidthMap.isEmpty()) {
                return subnetInterfaceBandwidthMap.get(interfaceId);
            } else {
                return null;
            }
        }
    }

    /**
     * Built from subnetToInterfaceIdsCache under the lock and kept until a device update or
     * removal changes a subnet's interfaces. Callers receive the cached map itself.
     */
    @Override
    public Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> getSubnetToInterfaceBandwidthsMap() {
        if (subnetToInterfaceIdsBwCacheCopy == null) {
            synchronized (DATA_LOCK) {
                // An empty model stores the shared immutable empty map.
                if (!subnetToInterfaceIdsCache.isEmpty()) {
                    Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> subnetToInterfacesMap = new LinkedHashMap<>(subnetToInterfaceIdsCache.size());
                    for (Entry<Ipv4Subnet, Map<InterfaceId, InterfaceIdBandwidthWrapper>> entry : subnetToInterfaceIdsCache.entrySet()) {
                        Ipv4Subnet subnet = entry.getKey();
                        Map<InterfaceId, InterfaceIdBandwidthWrapper> interfaceIdToBandwidthMap = entry.getValue();
                        subnetToInterfacesMap.put(subnet, new LinkedHashSet<>(interfaceIdToBandwidthMap.values()));
                    }
                    this.subnetToInterfaceIdsBwCacheCopy = subnetToInterfacesMap;
                } else {
                    subnetToInterfaceIdsBwCacheCopy = Collections.EMPTY_MAP;
                }
            }
        }
        return subnetToInterfaceIdsBwCacheCopy;
    }

    /**
     * A copy of the subnet keys in insertion order.
     */
    @Override
    public Set<Ipv4Subnet> getAllSubnets() {
        synchronized (DATA_LOCK) {
            if (!subnetToInterfaceIdsCache.isEmpty()) {
                return new LinkedHashSet<>(subnetToInterfaceIdsCache.keySet());
            } else {
                return Collections.EMPTY_SET;
            }
        }
    }

    /**
     * Any existing object with this id is removed first, so its old address or subnet entries do
     * not linger; then the new object is indexed by type. Only IP_END_POINT and MERGED_CLOUDS
     * objects get indexes; other types are kept only in gnoCache. Every call resets all associated
     * elements.
     */
    public void addOrUpdateGenericNetworkObject(GenericNetworkObject gno) {
        ValidationUtils.checkNull(gno);

        synchronized (DATA_LOCK) {
            GenericNetworkObjectId gnoId = gno.getId();
            GenericNetworkObject oldGno = gnoCache.get(gnoId);
            if (oldGno != null) {
                removeGenericNetworkObject(gnoId);
            }
            gnoCache.put(gnoId, gno);

            switch (gno.getType()) {
                case IP_END_POINT: {
                    IpAddress ipAddress = gno.getAddress();
                    gnoIdToAddressCache.put(gnoId, ipAddress);
                    Set<GenericNetworkObjectId> gnoIds = addressToGnoIdCache.get(ipAddress);
                    if (gnoIds == null) {
                        gnoIds = new LinkedHashSet<>();
                        addressToGnoIdCache.put(ipAddress, gnoIds);
                    }
                    gnoIds.add(gnoId);
                    break;
                }
                // Example: a merged cloud over subnets S1 and S2 gets the entries S1 to {id} and
                // S2 to {id}. Both cached merged-cloud views are dropped first.
                case MERGED_CLOUDS: {
                    mergedCloudGnoIds = null;
                    mergedCloudGnos = null;
                    Set<Ipv4Subnet> subnets = gno.getSubnets();
                    for (Ipv4Subnet subnet : subnets) {
                        Set<GenericNetworkObjectId> gnoIds = subnetToMergedCloudsMap.get(subnet);
                        if (gnoIds == null) {
                            gnoIds = new LinkedHashSet<>();
                            subnetToMergedCloudsMap.put(subnet, gnoIds);
                        }
                        gnoIds.add(gnoId);
                    }
                    break;
                }
            }
            resetAllAssociatedElements();
        }
    }

    /**
     * Holds DATA_LOCK across the whole batch, so readers that take the lock see the model either
     * before or after all objects are applied. Each item still resets the associated elements on
     * its own.
     */
    public void addOrUpdateGenericNetworkObjects(Collection<GenericNetworkObject> gnos) {
        ValidationUtils.checkNull(gnos);

        if (!gnos.isEmpty()) {
            synchronized (DATA_LOCK) {
                for (GenericNetworkObject gno : gnos) {
                    addOrUpdateGenericNetworkObject(gno);
                }
            }
        }
    }

    @Override
    public GenericNetworkObject getGenericNetworkObject(GenericNetworkObjectId gnoId) {
        ValidationUtils.checkNull(gnoId);

        synchronized (DATA_LOCK) {
            return gnoCache.get(gnoId);
        }
    }

    @Override
    public boolean hasGenericNetworkObject(GenericNetworkObjectId gnoId) {
        ValidationUtils.checkNull(gnoId);

        synchronized (DATA_LOCK) {
            GenericNetworkObject gno = gnoCache.get(gnoId);
            return (gno != null);
        }
    }

    /**
     * A copy in insertion order; an empty model gives the shared empty set.
     */
    @Override
    public Set<GenericNetworkObjectId> getAllGenericNetworkObjectIds() {
        synchronized (DATA_LOCK) {
            if (!gnoCache.isEmpty()) {
                return new LinkedHashSet<>(gnoCache.keySet());
            } else {
                return Collections.EMPTY_SET;
            }
        }
    }

    /**
     * A copy of the stored objects in insertion order.
     */
    @Override
    public Set<GenericNetworkObject> getAllGenericNetworkObjects() {
        synchronized (DATA_LOCK) {
            if (!gnoCache.isEmpty()) {
                return new LinkedHashSet<>(gnoCache.values());
            } else {
                return Collections.EMPTY_SET;
            }
        }
    }

    /**
     * Union of every subnet's merged-cloud ids, deduplicated and insertion-ordered, cached as an
     * unmodifiable set.
     */
    @Override
    public Set<GenericNetworkObjectId> getMergedCloudGnoIds() {
        if (mergedCloudGnoIds == null) {
            synchronized (DATA_LOCK) {
                Set<GenericNetworkObjectId> mergedCloudGnos = new LinkedHashSet<>();
                for (Set<GenericNetworkObjectId> mergedCloudGnoIds : subnetToMergedCloudsMap.values()) {
                    mergedCloudGnos.addAll(mergedCloudGnoIds);
                }
                this.mergedCloudGnoIds = Collections.unmodifiableSet(mergedCloudGnos);
            }
        }
        return mergedCloudGnoIds;
    }

    /**
     * Resolves each merged-cloud id through gnoCache into a new set. A cloud covering several
     * subnets is added once, because the set removes duplicates.
     */
    @Override
    public Set<GenericNetworkObject> getMergedCloudGenericNetworkObjects() {
        if (mergedCloudGnos == null) {
            Set<GenericNetworkObject> mergedCloudGnos;
            synchronized (DATA_LOCK) {
                mergedCloudGnos = new LinkedHashSet<>();
                for (Set<GenericNetworkObjectId> mergedCloudGnoIds : subnetToMergedCloudsMap.values()) {
                    for (GenericNetworkObjectId mergedCloudGnoId : mergedCloudGnoIds) {
                        GenericNetworkObject mergedCloudGno = gnoCache.get(mergedCloudGnoId);
                        mergedCloudGnos.add(mergedCloudGno);
                    }
                }
            }
            return mergedCloudGnos;
        } else {
            return mergedCloudGnos;
        }
    }

    /**
     * Undoes the indexes that were added for the object's type. The associated elements are reset
     * even when the id was unknown.
     */
    public void removeGenericNetworkObject(GenericNetworkObjectId gnoId) {
        ValidationUtils.checkNull(gnoId);

        synchronized (DATA_LOCK) {
            GenericNetworkObject gno = gnoCache.remove(gnoId);
            if (gno != null) {
                switch (gno.getType()) {
                    case IP_END_POINT: {
                        IpAddress ipAddress = gno.getAddress();
                        gnoIdToAddressCache.remove(gnoId);
                        Set<GenericNetworkObjectId> gnoIds = addressToGnoIdCache.get(ipAddress);
                        if (gnoIds != null) {
                            gnoIds.remove(gnoId);
                            if (gnoIds.isEmpty()) {
                                addressToGnoIdCache.remove(ipAddress);
                            }
                        }
                        break;
                    }
                    case MERGED_CLOUDS: {
                        mergedCloudGnoIds = null;
                        mergedCloudGnos = null;
                        Set<Ipv4Subnet> subnets = gno.getSubnets();
                        for (Ipv4Subnet subnet : subnets) {
                            Set<GenericNetworkObjectId> gnoIds = subnetToMergedCloudsMap.get(subnet);
                            if (gnoIds != null) {
                                gnoIds.remove(gnoId);
                                if (gnoIds.isEmpty()) {
                                    subnetToMergedCloudsMap.remove(subnet);
                                }
                            }
                        }
                        break;
                    }
                }
            }
            resetAllAssociatedElements();
        }
    }

    /**
     * Holds one lock for the whole batch, as addOrUpdateGenericNetworkObjects does.
     */
    public void removeGenericNetworkObjects(Collection<GenericNetworkObjectId> gnoIds) {
        ValidationUtils.checkNull(gnoIds);

        if (!gnoIds.isEmpty()) {
            synchronized (DATA_LOCK) {
                for (GenericNetworkObjectId gnoId : gnoIds) {
                    removeGenericNetworkObject(gnoId);
                }
            }
        }
    }

    /**
     * Unmodifiable copy of the IP_END_POINT ids at this address.
     */
    @Override
    public Set<GenericNetworkObjectId> getAssociatedGnos(IpAddress ipAddress) {
        ValidationUtils.checkNull(ipAddress);

        synchronized (DATA_LOCK) {
            Set<GenericNetworkObjectId> gnoIds = addressToGnoIdCache.get(ipAddress);
            if (gnoIds != null) {
                return Collections.unmodifiableSet(new LinkedHashSet<>(gnoIds));
            } else {
                return Collections.EMPTY_SET;
            }
        }
    }

    /**
     * Unmodifiable copy of the merged-cloud ids covering this subnet.
     */
    @Override
    public Set<GenericNetworkObjectId> getAssociatedGnos(Ipv4Subnet subnet) {
        ValidationUtils.checkNull(subnet);

        synchronized (DATA_LOCK) {
            Set<GenericNetworkObjectId> gnoIds = subnetToMergedCloudsMap.get(subnet);
            if (gnoIds != null) {
                return Collections.unmodifiableSet(new LinkedHashSet<>(gnoIds));
            } else {
                return Collections.EMPTY_SET;
            }
        }
    }

    /**
     * Copies each id set as well, so callers, including getUserDefinedEdgeChains, get sets that
     * later model changes do not affect.
     */
    @Override
    public Map<Ipv4Subnet, Set<GenericNetworkObjectId>> getSubnetToMergedCloudIdsMap() {
        synchronized (DATA_LOCK) {
            Map<Ipv4Subnet, Set<GenericNetworkObjectId>> subnetToMergedCloudIdsMap = new LinkedHashMap<>(subnetToMergedCloudsMap.size());
            for (Entry<Ipv4Subnet, Set<GenericNetworkObjectId>> entry : subnetToMergedCloudsMap.entrySet()) {
                Ipv4Subnet subnet = entry.getKey();
                Set<GenericNetworkObjectId> mergedCloudIds = new LinkedHashSet<>(entry.getValue());
                subnetToMergedCloudIdsMap.put(subnet, mergedCloudIds);
            }

            return subnetToMergedCloudIdsMap;
        }
    }

    @Override
    public boolean hasAssociatedGno(IpAddress ipAddress) {
        ValidationUtils.checkNull(ipAddress);

        synchronized (DATA_LOCK) {
            Set<GenericNetworkObjectId> gnoIds = addressToGnoIdCache.get(ipAddress);
            return ((gnoIds != null) && !gnoIds.isEmpty());
        }
    }

    @Override
    public boolean hasAssociatedGno(Ipv4Subnet subnet) {
        ValidationUtils.checkNull(subnet);

        synchronized (DATA_LOCK) {
            Set<GenericNetworkObjectId> gnoIds = subnetToMergedCloudsMap.get(subnet);
            return ((gnoIds != null) && !gnoIds.isEmpty());
        }
    }

    /**
     * Uses the wrapper copy, which is empty for an unknown subnet.
     */
    @Override
    public boolean hasAssociatedInterfaces(Ipv4Subnet subnet) {
        ValidationUtils.checkNull(subnet);

        Set<InterfaceIdBandwidthWrapper> associatedInterfaces = getAssociatedInterfacesBw(subnet);
        return !associatedInterfaces.isEmpty();
    }

    /**
     * True when a topology interface ID has a subnet entry.
     */
    @Override
    public boolean hasAssociatedSubnet(InterfaceId interfaceId) {
        ValidationUtils.checkNull(interfaceId);

        synchronized (DATA_LOCK) {
            Ipv4Subnet subnet = interfaceIdToSubnetCache.get(interfaceId);
            return (subnet != null);
        }
    }

    /**
     * Stores the spec under its edge and indexes it under both end vertices. Chains and associated
     * elements may depend on any edge, so both caches are dropped.
     */
    public void addUserDefinedEdge(EdgeSpec<Object, UserDefinedEdge> userDefinedEdgeSpec) {
        ValidationUtils.checkNull(userDefinedEdgeSpec);

        synchronized (DATA_LOCK) {
            // Chain data needs to get recalculated now that a new
            // edge has been added. This is the simplest way to do it.
            userDefinedEdgeChains = null;
            Object vertex1 = userDefinedEdgeSpec.getFromVertex();
            Object vertex2 = userDefinedEdgeSpec.getToVertex();
            UserDefinedEdge userDefinedEdge = userDefinedEdgeSpec.getEdge();

            userDefinedEdgesToEdgeSpecMap.put(userDefinedEdge, userDefinedEdgeSpec);

            Set<EdgeSpec<Object, UserDefinedEdge>> mappedUserDefinedEdgeSpecs = vertexToUserDefinedEdgeMap.get(vertex1);
            if (mappedUserDefinedEdgeSpecs == null) {
                mappedUserDefinedEdgeSpecs = new LinkedHashSet<>();
                vertexToUserDefinedEdgeMap.put(vertex1, mappedUserDefinedEdgeSpecs);
            }
            mappedUserDefinedEdgeSpecs.add(userDefinedEdgeSpec);

            mappedUserDefinedEdgeSpecs = vertexToUserDefinedEdgeMap.get(vertex2);
            if (mappedUserDefinedEdgeSpecs == null) {
                mappedUserDefinedEdgeSpecs = new LinkedHashSet<>();
                vertexToUserDefinedEdgeMap.put(vertex2, mappedUserDefinedEdgeSpecs);
            }
            mappedUserDefinedEdgeSpecs.add(userDefinedEdgeSpec);
            resetAllAssociatedElements();
        }
    }

    /**
     * Applies each edge within one lock hold.
     */
    public void addUserDefinedEdges(Collection<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdgeSpecs) {
        ValidationUtils.checkNull(userDefinedEdgeSpecs);

        synchronized (DATA_LOCK) {
            for (EdgeSpec<Object, UserDefinedEdge> userDefinedEdgeSpec : userDefinedEdgeSpecs) {
                addUserDefinedEdge(userDefinedEdgeSpec);
            }
        }
    }

    /**
     * A copy of the specs touching the vertex; empty for a vertex with none.
     */
    @Override
    public Set<EdgeSpec<Object, UserDefinedEdge>> getUserDefinedEdgeSpecsForVertex(Object vertex) {
        ValidationUtils.checkNull(vertex);

        synchronized (DATA_LOCK) {
            Set<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdgeSpecs = vertexToUserDefinedEdgeMap.get(vertex);
            if (userDefinedEdgeSpecs != null) {
                return new LinkedHashSet<>(userDefinedEdgeSpecs);
            } else {
                return Collections.EMPTY_SET;
            }
        }
    }

    /**
     * Dispatches on the vertex type and calls the matching presence test; a topology group is
     * checked by its group id. Any other type throws IllegalArgumentException.
     */
    @Override
    public boolean vertexExists(Object vertex) {
        if (vertex instanceof DeviceSerial) {
            DeviceSerial deviceSerial = (DeviceSerial)vertex;
            return hasDevice(deviceSerial);
        } else if (vertex instanceof InterfaceId) {
            InterfaceId interfaceId = (InterfaceId)vertex;
            return hasInterface(interfaceId);
        } else if (vertex instanceof Ipv4Subnet) {
            Ipv4Subnet subnet = (Ipv4Subnet)vertex;
            return hasSubnet(subnet);
        } else if (vertex instanceof GenericNetworkObjectId) {
            GenericNetworkObjectId gnoId = (GenericNetworkObjectId)vertex;
            return hasGenericNetworkObject(gnoId);
        } else if (vertex instanceof TopologyGroup) {
            TopologyGroup topologyGroup = (TopologyGroup)vertex;
            GroupIdentifier groupId = topologyGroup.getId();
            return hasGroup(groupId);
        } else {
            throw new IllegalArgumentException("Currently unsupported vertex type: " + vertex.getClass().getName());
        }
    }

    /**
     * Returns a filtered copy. Vertices no longer in the model are left out, and for each kept
     * vertex only edges whose two ends still exist are copied. A kept vertex whose edges all fail
     * the test still appears, with an empty set.
     */
    @Override
    public Map<Object, Set<EdgeSpec<Object, UserDefinedEdge>>> getVertexToUserDefinedEdgesMap() {
        synchronized (DATA_LOCK) {
            if (!vertexToUserDefinedEdgeMap.isEmpty()) {
                Map<Object, Set<EdgeSpec<Object, UserDefinedEdge>>> vertexToUserDefinedEdgeMapCopy;

                vertexToUserDefinedEdgeMapCopy = new LinkedHashMap<>(vertexToUserDefinedEdgeMap.size());

                for (Entry<Object, Set<EdgeSpec<Object, UserDefinedEdge>>> entry : vertexToUserDefinedEdgeMap.entrySet()) {
                    Object vertex = entry.getKey();
                    if (vertexExists(vertex)) {
                        Set<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdgeSpecs = entry.getValue();
                        Set<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdgeSpecsCopy = new LinkedHashSet<>();
                        for (EdgeSpec<Object, UserDefinedEdge> userDefinedEdgeSpec : userDefinedEdgeSpecs) {
                            Object fromVertex = userDefinedEdgeSpec.getFromVertex();
                            Object toVertex = userDefinedEdgeSpec.getToVertex();
                            if (vertexExists(fromVertex) && vertexExists(toVertex)) {
                                userDefinedEdgeSpecsCopy.add(userDefinedEdgeSpec);
                            }
                        }
                        vertexToUserDefinedEdgeMapCopy.put(vertex, userDefinedEdgeSpecsCopy);
                    }
                }
                return vertexToUserDefinedEdgeMapCopy;
            } else {
                return Collections.EMPTY_MAP;
            }
        }
    }

    /**
     * Runs the same tests as vertexExists, but rejects null first and uses its own message for
     * unknown types.
     */
    @Override
    public boolean isValidVertex(Object vertex) {
        ValidationUtils.checkNull(vertex);

        if (vertex instanceof DeviceSerial) {
            return hasDevice((DeviceSerial)vertex);
        } else if (vertex instanceof InterfaceId) {
            return hasInterface((InterfaceId)vertex);
        } else if (vertex instanceof TopologyGroup) {
            TopologyGroup topologyGroup = (TopologyGroup)vertex;
            GroupIdentifier groupId = topologyGroup.getId();
            return hasGroup(groupId);
        } else if (vertex instanceof Ipv4Subnet) {
            return hasSubnet((Ipv4Subnet)vertex);
        } else if (vertex instanceof GenericNetworkObjectId) {
            return hasGenericNetworkObject((GenericNetworkObjectId)vertex);
        } else {
            throw new IllegalArgumentException("Unexpected vertex type: " + vertex.getClass().getName());
        }
    }

    /**
     * The two id collections are read only when the chain cache is empty. Later calls return the
     * cached chains whatever collections they pass, until a user-defined edge is added or removed.
     * Only edges with both ends present in the model take part.
     */
    @Override
    public List<List<EdgeSpec<Object, UserDefinedEdge>>> getUserDefinedEdgeChains(Collection<GenericNetworkObjectId> allNonExclusiveMergedCloudGnoIds, Collection<GenericNetworkObjectId> allMergedCloudGnoIds) {
        ValidationUtils.checkNull(allNonExclusiveMergedCloudGnoIds);
        ValidationUtils.checkNull(allMergedCloudGnoIds);

        synchronized (DATA_LOCK) {
            if (userDefinedEdgeChains == null) {
                List<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdgeSpecs = new ArrayList<>();

                for (EdgeSpec<Object, UserDefinedEdge> edgeSpec : userDefinedEdgesToEdgeSpecMap.values()) {
                    Object fromVertex = edgeSpec.getFromVertex();
                    Object toVertex = edgeSpec.getToVertex();
                    if (isValidVertex(fromVertex) && isValidVertex(toVertex)) {
                        userDefinedEdgeSpecs.add(edgeSpec);
                    }
                }
                // Passes a deep copy of the merged-cloud index to the factory.
                Map<Ipv4Subnet, Set<GenericNetworkObjectId>> subnetToMergedCloudGnoIdsMap = getSubnetToMergedCloudIdsMap();

                userDefinedEdgeChains = AssociatedTopologyElementsFactory.getUserDefinedEdgeChains(userDefinedEdgeSpecs, allNonExclusiveMergedCloudGnoIds, allMergedCloudGnoIds, subnetToMergedCloudGnoIdsMap);
            }
            return userDefinedEdgeChains;
        }
    }

    /**
     * An unknown edge leaves the maps unchanged, but both caches are still dropped. Sets emptied
     * here stay keyed by their vertex.
     */
    public void removeUserDefinedEdge(UserDefinedEdge userDefinedEdge) {
        ValidationUtils.checkNull(userDefinedEdge);

        synchronized (DATA_LOCK) {
            // Chain data needs to get recalculated now that an
            // edge has been removed. This is the simplest way to do it.
            userDefinedEdgeChains = null;
            EdgeSpec<Object, UserDefinedEdge> removedEdgeSpec = userDefinedEdgesToEdgeSpecMap.remove(userDefinedEdge);
            if (removedEdgeSpec != null) {
                Object vertex1 = removedEdgeSpec.getFromVertex();
                Set<EdgeSpec<Object, UserDefinedEdge>> mappedUserDefinedEdgeSpecs = vertexToUserDefinedEdgeMap.get(vertex1);
                if (mappedUserDefinedEdgeSpecs != null) {
                    mappedUserDefinedEdgeSpecs.remove(removedEdgeSpec);
                }
                Object vertex2 = removedEdgeSpec.getToVertex();
                mappedUserDefinedEdgeSpecs = vertexToUserDefinedEdgeMap.get(vertex2);
                if (mappedUserDefinedEdgeSpecs != null) {
                    mappedUserDefinedEdgeSpecs.remove(removedEdgeSpec);
                }
            }
            resetAllAssociatedElements();
        }
    }

    /**
     * Removes each edge within one lock hold.
     */
    public void removeUserDefinedEdges(Collection<UserDefinedEdge> userDefinedEdges) {
        ValidationUtils.checkNull(userDefinedEdges);

        synchronized (DATA_LOCK) {
            for (UserDefinedEdge userDefinedEdge : userDefinedEdges) {
                removeUserDefinedEdge(userDefinedEdge);
            }
        }
    }

    /**
     * Callers hold DATA_LOCK. Each member is mapped to the group, and its state moves toward the
     * group's. A COLLAPSED group turns EXPANDED members into COLLAPSING, and an EXPANDED group
     * turns COLLAPSED members into EXPANDING. Any other combination, including a transitional
     * group state, leaves the member's state unchanged.
     */
    private void addGroupMembers(GroupIdentifier groupId, String groupName, Set<DeviceSerial> addedGroupMembers, CollapsedState collapsedState) {
        for (DeviceSerial addedMember : addedGroupMembers) {
            deviceSerialToGroupIdMap.put(addedMember, groupId);
            CollapsedState deviceCollapsedState = getDeviceCollapsedState(addedMember);
            if ((collapsedState == CollapsedState.COLLAPSED) && (deviceCollapsedState == CollapsedState.EXPANDED)) {
                setDeviceCollapsedState(addedMember, CollapsedState.COLLAPSING);
            } else if ((collapsedState == CollapsedState.EXPANDED) && (deviceCollapsedState == CollapsedState.COLLAPSED)) {
                setDeviceCollapsedState(addedMember, CollapsedState.EXPANDING);
            }
        }
        logTopologyMessage(() -> addGroupMembersMessage(addedGroupMembers, groupName));
    }

    private void removeGroupMembers(GroupIdentifier groupId, String groupName, Set<DeviceSerial> removedGroupMembers, CollapsedState collapsedState) {
        for (DeviceSerial removedMember : removedGroupMembers) {
            GroupIdentifier removedFromGroupId = deviceSerialToGroupIdMap.get(removedMember);
            // This check is necessary in case a device has been moved from one group to another.
            // In that case, the new group will have already added the device before this method
            // is called, so the removal below would blow away the new data.
            if ((groupId.equals(removedFromGroupId))) {
                deviceSerialToGroupIdMap.remove(removedMember);
                // Only a group that is exactly COLLAPSED expands its leaving members. A member
                // leaving a COLLAPSING or expanded group keeps its state.
                if (collapsedState == CollapsedState.COLLAPSED) {
                    setDeviceCollapsedState(removedMember, CollapsedState.EXPANDING);
                }
            }
        }
        logTopologyMessage(() -> removeGroupMembersMessage(removedGroupMembers, groupName));
    }

    /**
     * A known group id is treated as an update. The group state is derived from the old and new
     * collapsed flags, membership differences are applied, and members present both before and
     * after take the group state. A new id gets its vertex objects and a starting state: settled
     * during initial population, transitional otherwise.
     */
    public void addOrUpdateGroup(Group2 group, boolean isInitialPopulation) {
        ValidationUtils.checkNull(group);

        synchronized (DATA_LOCK) {
            GroupIdentifier groupId = group.getId();
            Group2 oldGroup = groupIdToGroupMap.put(groupId, group);

            if (oldGroup != null) {
                CollapsedState groupCollapsedState;
                // Example: old collapsed and new expanded gives EXPANDING. Old expanded and new
                // collapsed gives COLLAPSING. Matching flags give the settled state.
                if (oldGroup.isCollapsed() && !group.isCollapsed()) {
                    // Group was previously collapsed but was expanded just
                    // prior to this event. Ensure that
                    // the group remains with expanded members expanded.
                    groupCollapsedState = CollapsedState.EXPANDING;
                } else if (!oldGroup.isCollapsed() && group.isCollapsed()) {
                    // Group was previously expanded but was collapsed just
                    // prior to this event. Ensure that
                    // the group remains with collapsed members collapsed.
                    groupCollapsedState = CollapsedState.COLLAPSING;
                } else {
                    groupCollapsedState = group.isCollapsed() ? CollapsedState.COLLAPSED : CollapsedState.EXPANDED;
                }
                setGroupCollapsedState(groupId, groupCollapsedState);

                // Reset group's members with the latest set of device members.
                Set<DeviceSerial> oldMembers = oldGroup.getMembers();
                Set<DeviceSerial> newMembers = group.getMembers();
                // Members are compared by set difference in both directions. The old group's name
                // is used in the log messages.
                Set<DeviceSerial> addedMembers = CollectionUtils.setDifference(newMembers, oldMembers);
                addGroupMembers(groupId, oldGroup.getName(), addedMembers, groupCollapsedState);
                Set<DeviceSerial> removedMembers = CollectionUtils.setDifference(oldMembers, newMembers);
                removeGroupMembers(groupId, oldGroup.getName(), removedMembers, groupCollapsedState);
                // Bounds are invalidated only when membership actually changed, so a pure state
                // change keeps the cached group geometry.
                if (!addedMembers.isEmpty() || !removedMembers.isEmpty()) {
                    groupBoundsTracker.setGroupMembershipBoundsChanged(groupId);
                }

                // Entire group remains with same collapsed/expanded state, except the setting of members.
                Set<DeviceSerial> sameMembers = CollectionUtils.setIntersection(oldMembers, newMembers);
                for (DeviceSerial sameMember : sameMembers) {
                    setDeviceCollapsedState(sameMember, groupCollapsedState);
                }
            } else {
                // New group, so add all members.
                CollapsedTopologyGroup topologyGroup = new CollapsedTopologyGroup(groupId);
                groupIdToCollapsedTopologyGroupMap.put(groupId, topologyGroup);
                ExpandedTopologyGroup topologyGroupBackground = new ExpandedTopologyGroup(groupId);
                groupIdToExpandedTopologyGroupMap.put(groupId, topologyGroupBackground);
                CollapsedState groupCollapsedState;
                // During initial population, new groups start in a settled state. Groups added
                // later start COLLAPSING or EXPANDING.
                if (isInitialPopulation) {
                    groupCollapsedState = group.isCollapsed() ? CollapsedState.COLLAPSED : CollapsedState.EXPANDED;
                } else {
                    groupCollapsedState = group.isCollapsed() ? CollapsedState.COLLAPSING : CollapsedState.EXPANDING;
                }
                setGroupCollapsedState(groupId, groupCollapsedState);

                Set<DeviceSerial> memberSerials = group.getMembers();
                // addGroupMembers acts only on COLLAPSED or EXPANDED group states. The loop below
                // covers transitional group states and members that have no state yet.
                addGroupMembers(groupId, group.getName(), memberSerials, groupCollapsedState);
                for (DeviceSerial memberSerial : memberSerials) {
                    deviceSerialToGroupIdMap.put(memberSerial, groupId);

                    // A member with no state takes the group's state. If the device is not loaded
                    // yet, setDeviceCollapsedState stores nothing, and only the local variable
                    // carries the group state through the checks below.
                    CollapsedState deviceCollapsedState = getDeviceCollapsedState(memberSerial);
                    if (deviceCollapsedState == null) {
                        setDeviceCollapsedState(memberSerial, groupCollapsedState);
                        deviceCollapsedState = groupCollapsedState;
                    }
                    // Example: a new group added as COLLAPSING with an EXPANDED member sets that
                    // member to COLLAPSING.
                    if ((groupCollapsedState == CollapsedState.COLLAPSING) && (deviceCollapsedState == CollapsedState.EXPANDED)) {
                        setDeviceCollapsedState(memberSerial, CollapsedState.COLLAPSING);
                    } else if ((groupCollapsedState == CollapsedState.EXPANDING) && (deviceCollapsedState == CollapsedState.COLLAPSED)) {
                        setDeviceCollapsedState(memberSerial, CollapsedState.EXPANDING);
                    }
                }
                // New group, invalidate the cached group IDs.
                groupIds = null;
            }
            // If the groups differ only in their collapsed flag, member associations are
            // unchanged, so only the collapsed-group aggregate is dropped. Any other case resets
            // this group's cached elements, including a new group, a changed group and an
            // identical one.
            if ((oldGroup != null) && (oldGroup.equalsIgnoreCollapsedState(group)) && !oldGroup.equals(group)) {
                resetCollapsedElements();
            } else {
                resetGroupAssociatedElements(groupId);
            }
        }
    }

    /**
     * Holds one lock for the batch; the flag applies to every group in it.
     */
    public void addOrUpdateGroups(Collection<Group2> groups, boolean isInitialPopulation) {
        ValidationUtils.checkNull(groups);

        synchronized (DATA_LOCK) {
            for (Group2 group : groups) {
                addOrUpdateGroup(group, isInitialPopulation);
            }
        }
    }

    @Override
    public boolean hasGroup(GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);

        synchronized (DATA_LOCK) {
            return groupIdToGroupMap.containsKey(groupId);
        }
    }

    /**
     * True when the device belongs to some group.
     */
    @Override
    public boolean hasGroup(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        synchronized (DATA_LOCK) {
            return deviceSerialToGroupIdMap.containsKey(deviceSerial);
        }
    }

    /**
     * True only for exactly COLLAPSED; a COLLAPSING group counts as not collapsed.
     */
    @Override
    public boolean isCollapsedGroup(GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);

        synchronized (DATA_LOCK) {
            return getGroupCollapsedState(groupId) == CollapsedState.COLLAPSED;
        }
    }

    /**
     * Same test as hasCollapsedGroupWithMember: the device's group must be exactly COLLAPSED.
     */
    @Override
    public boolean hasCollapsedGroup(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        synchronized (DATA_LOCK) {
            GroupIdentifier groupId = deviceSerialToGroupIdMap.get(deviceSerial);
            if (groupId != null) {
                return (getGroupCollapsedState(groupId) == CollapsedState.COLLAPSED);
            } else {
                return false;
            }
        }
    }

    /**
     * Immutable list in the HashMap's iteration order.
     */
    @Override
    public List<Group2> getAllGroups() {
        synchronized (DATA_LOCK) {
            return CollectionUtils.toImmutableList(groupIdToGroupMap.values());
        }
    }

    @Override
    public Group2 getGroup(GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);

        synchronized (DATA_LOCK) {
            return groupIdToGroupMap.get(groupId);
        }
    }

    /**
     * Reads the cached list without the lock and rebuilds it under the lock on a miss. The list is
     * in HashMap key order, and callers receive the cached list itself.
     */
    @Override
    public List<GroupIdentifier> getGroupIds() {
        if (groupIds == null) {
            synchronized (DATA_LOCK) {
                groupIds = new ArrayList<>(groupIdToGroupMap.keySet());
            }
        }
        return groupIds;
    }

    @Override
    public CollapsedTopologyGroup getCollapsedTopologyGroup(GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);

        synchronized (DATA_LOCK) {
            return groupIdToCollapsedTopologyGroupMap.get(groupId);
        }
    }

    @Override
    public ExpandedTopologyGroup getExpandedTopologyGroup(GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);

        synchronized (DATA_LOCK) {
            return groupIdToExpandedTopologyGroupMap.get(groupId);
        }
    }

    /**
     * Returns the collapsed vertex only for a group that is exactly COLLAPSED, so a collapsing
     * group still returns its expanded vertex. Both lookups give null for an unknown group.
     */
    @Override
    public TopologyGroup getTopologyGroup(GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);

        if (isCollapsedGroup(groupId)) {
            return getCollapsedTopologyGroup(groupId);
        } else {
            return getExpandedTopologyGroup(groupId);
        }
    }

    @Override
    public GroupIdentifier getAssociatedGroupId(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        synchronized (DATA_LOCK) {
            return deviceSerialToGroupIdMap.get(deviceSerial);
        }
    }

    /**
     * Looks up the member's group id, then the group; null when the device has no group.
     */
    @Override
    public Group2 getAssociatedGroup(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        synchronized (DATA_LOCK) {
            GroupIdentifier groupId = getAssociatedGroupId(deviceSerial);
            if (groupId != null) {
                return getGroup(groupId);
            } else {
                return null;
            }
        }
    }

    /**
     * Null for a group that never received a state or has been removed.
     */
    @Override
    public CollapsedState getGroupCollapsedState(GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);

        synchronized (DATA_LOCK) {
            return groupCollapsedStateMap.get(groupId);
        }
    }

    @Override
    public boolean hasCollapsedGroupWithMember(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        synchronized (DATA_LOCK) {
            GroupIdentifier groupId = deviceSerialToGroupIdMap.get(deviceSerial);
            if (groupId != null) {
                CollapsedState collapsedState = groupCollapsedStateMap.get(groupId);
                return (collapsedState == CollapsedState.COLLAPSED);
            } else {
                return false;
            }
        }
    }

    /**
     * Same lookup as getAssociatedGroupId.
     */
    @Override
    public GroupIdentifier getGroupIdWithMember(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        synchronized (DATA_LOCK) {
            return deviceSerialToGroupIdMap.get(deviceSerial);
        }
    }

    /**
     * Groups that are exactly COLLAPSED, in the order their states were first set.
     */
    @Override
    public Set<GroupIdentifier> getCollapsedGroups() {
        final Set<GroupIdentifier> collapsedGroups;
        synchronized (DATA_LOCK) {
            collapsedGroups = new LinkedHashSet<>();
            for (Entry<GroupIdentifier, CollapsedState> entry : groupCollapsedStateMap.entrySet()) {
                GroupIdentifier groupId = entry.getKey();
                CollapsedState collapsedState = entry.getValue();
                if (collapsedState == CollapsedState.COLLAPSED) {
                    collapsedGroups.add(groupId);
                }
            }
        }
        return collapsedGroups;
    }

    /**
     * Include both groups in 'Collapsing' state as well as those still considered 'Collapsed'.
     */
    @Override
    public Set<GroupIdentifier> getCollapsingAndCollapsedGroups() {
        final Set<GroupIdentifier> collapsedGroups;
        synchronized (DATA_LOCK) {
            collapsedGroups = new LinkedHashSet<>();
            for (Entry<GroupIdentifier, CollapsedState> entry : groupCollapsedStateMap.entrySet()) {
                GroupIdentifier groupId = entry.getKey();
                CollapsedState collapsedState = entry.getValue();
                if (collapsedState == CollapsedState.COLLAPSED || collapsedState == CollapsedState.COLLAPSING) {
                    collapsedGroups.add(groupId);
                }
            }
        }
        return collapsedGroups;
    }

    /**
     * Called when the collapsed state of a group
     * has changed in order to reset related cached data
     * for any associations involving the group.
     */
    public void setGroupCollapsedState(GroupIdentifier groupId, CollapsedState collapsedState) {
        ValidationUtils.checkNull(groupId);
        ValidationUtils.checkNull(collapsedState);

        synchronized (DATA_LOCK) {
            // Does not check that the group exists, and does not touch member device states;
            // callers such as addOrUpdateGroup adjust the members themselves.
            groupCollapsedStateMap.put(groupId, collapsedState);
            resetCollapsedElements();
        }
    }

    /**
     * Drops the group, its state and its vertices, and removes every member's group mapping.
     * Members that were exactly COLLAPSED are marked EXPANDING. The group's cached elements and
     * geometry are cleared. An unknown id changes nothing.
     */
    @Override
    public void removeGroup(GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);

        synchronized (DATA_LOCK) {
            Group2 group = groupIdToGroupMap.remove(groupId);
            if (group != null) {
                groupCollapsedStateMap.remove(groupId);
                Set<DeviceSerial> memberDeviceSerials = group.getMembers();
                for (DeviceSerial memberDeviceSerial : memberDeviceSerials) {
                    deviceSerialToGroupIdMap.remove(memberDeviceSerial);

                    // Ensure that collapsed devices are expanded
                    // if they were part of this removed group.
                    CollapsedState deviceCollapsedState = deviceCollapsedStateMap.get(memberDeviceSerial);
                    if (deviceCollapsedState == CollapsedState.COLLAPSED) {
                        setDeviceCollapsedState(memberDeviceSerial, CollapsedState.EXPANDING);
                    }
                }
                resetGroupAssociatedElements(groupId);
                groupIdToCollapsedTopologyGroupMap.remove(groupId);
                groupIdToExpandedTopologyGroupMap.remove(groupId);
                // The tracker's group removal touches only concurrent maps and does not take
                // GROUP_POSITION_LOCK, so it is called while DATA_LOCK is held.
                groupBoundsTracker.removeGroup(groupId);
                // Group removed, invalidate the cached group IDs.
                groupIds = null;
            }
        }
    }

    /**
     * Removes each id within one lock hold.
     */
    public void removeGroups(Collection<GroupIdentifier> groupIds) {
        ValidationUtils.checkNull(groupIds);

        synchronized (DATA_LOCK) {
            for (GroupIdentifier groupId : groupIds) {
                removeGroup(groupId);
            }
        }
    }

    /**
     * Edges are bucketed by exact runtime class, so a subclass instance goes into its own bucket.
     * Returns true only when an equal edge was not already stored.
     */
    public boolean addEdge(Object edge) {
        ValidationUtils.checkNull(edge);

        Class<?> edgeClass = edge.getClass();

        synchronized (DATA_LOCK) {
            Set<Object> edges = edgeClassToEdgeObjectsMap.get(edgeClass);
            if (edges == null) {
                edges = new LinkedHashSet<>();
                edgeClassToEdgeObjectsMap.put(edgeClass, edges);
            }
            return edges.add(edge);
        }
    }

    /**
     * Checks only the bucket for the edge's exact class.
     */
    @Override
    public boolean hasEdge(Object edge) {
        ValidationUtils.checkNull(edge);

        Class<?> edgeClass = edge.getClass();

        synchronized (DATA_LOCK) {
            Set<Object> edges = edgeClassToEdgeObjectsMap.get(edgeClass);
            return (edges != null) && edges.contains(edge);
        }
    }

    /**
     * False when the edge was not stored. Emptied buckets remain in the map.
     */
    public boolean removeEdge(Object edge) {
        ValidationUtils.checkNull(edge);

        Class<?> edgeClass = edge.getClass();

        synchronized (DATA_LOCK) {
            Set<Object> edges = edgeClassToEdgeObjectsMap.get(edgeClass);
            if (edges != null) {
                return edges.remove(edge);
            } else {
                return false;
            }
        }
    }

    /**
     * Updates the stored GnoSubnetEdge objects for one device in place. The bucket holds only
     * objects whose class is exactly GnoSubnetEdge, so the cast holds. The name must be a
     * non-empty string.
     */
    public void updateSubnetGroupInterfaceEdgeToolTips(DeviceSerial deviceSerial, String deviceName) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkEmptyString(deviceName);

        synchronized (DATA_LOCK) {
            Set<Object> edges = edgeClassToEdgeObjectsMap.get(GnoSubnetEdge.class);

            if (edges != null) {
                for (Object edge : edges) {
                    GnoSubnetEdge gnoSubnetEdge = (GnoSubnetEdge) edge;
                    if (gnoSubnetEdge.getInterfaceId().getDeviceSerial().equals(deviceSerial)) {
                        gnoSubnetEdge.setDeviceName(deviceName);
                    }
                }
            }
        }
    }

    /**
     * Sets the name of every stored GnoSubnetEdge from the map; a device missing from the map gets
     * a null name.
     */
    public void updateAllGnoSubnetEdgeToolTips(Map<DeviceSerial, String> deviceSerialToDeviceNameMap) {
        ValidationUtils.checkNull(deviceSerialToDeviceNameMap);

        synchronized (DATA_LOCK) {
            Set<Object> edges = edgeClassToEdgeObjectsMap.get(GnoSubnetEdge.class);

            if (edges != null) {
                for (Object edge : edges) {
                    if (edge instanceof GnoSubnetEdge) {
                        GnoSubnetEdge gnoSubnetEdge = (GnoSubnetEdge) edge;
                        DeviceSerial deviceSerial = gnoSubnetEdge.getInterfaceId().getDeviceSerial();
                        String deviceName = deviceSerialToDeviceNameMap.get(deviceSerial);
                        gnoSubnetEdge.setDeviceName(deviceName);
                    }
                }
            }
        }
    }

    /**
     * Uses the current collapsed-group aggregate, computing it first if it was reset.
     */
    @Override
    public Object getRemappedElement(Object topologyElement) {
        synchronized (DATA_LOCK) {
            CollapsedGroupsAssociatedTopologyElements collapsedElements = getAllCollapsedGroupElements();
            return getRemappedElement(topologyElement, collapsedElements);
        }
    }

    /**
     * Remaps in two steps. A subnet covered by merged clouds becomes the first cloud id in
     * insertion order. Then the element, or that cloud, is replaced by its group's collapsed
     * vertex when the aggregate assigns it to a group. Example: subnet S in cloud C, with C in
     * collapsed group G, returns G's collapsed vertex. Null, and elements with no cloud or
     * collapsed group, come back unchanged.
     */
    @Override
    public Object getRemappedElement(Object topologyElement, CollapsedGroupsAssociatedTopologyElements collapsedElements) {
        synchronized (DATA_LOCK) {
            Object remappedElement = topologyElement;
            if (topologyElement != null) {
                if (topologyElement instanceof Ipv4Subnet) {
                    Ipv4Subnet subnet = (Ipv4Subnet)topologyElement;
                    Set<GenericNetworkObjectId> mergedClouds = getAssociatedGnos(subnet);
                    if ((mergedClouds != null) && !mergedClouds.isEmpty()) {
                        remappedElement = mergedClouds.iterator().next();
                    }
                }
                GroupIdentifier groupId = collapsedElements.getAssociatedGroup(remappedElement);
                if (groupId != null) {
                    CollapsedTopologyGroup group = getCollapsedTopologyGroup(groupId);
                    if (group != null) {
                        remappedElement = group;
                    }
                }
            }
            return remappedElement;
        }
    }

    /**
     * Builds text only; it is passed through a supplier, so the string is made only when the
     * message is logged.
     */
    private static String removeGroupMembersMessage(Set removedGroupMembers, String groupName) {
        return "***Groups: Removed " + removedGroupMembers.size() + " members from group " + groupName;
    }

    private static String addGroupMembersMessage(Set addedGroupMembers, String groupName) {
        return "***Groups: Added " + addedGroupMembers.size() + " members to group " + groupName;
    }

    /**
     * Calls the supplier only when both the local flag and debug logging are enabled, so the
     * message text is built only then.
     */
    private void logTopologyMessage(Supplier<String> message) {
        // Change to true to enable topology layout-related logging
        final boolean isTopologyDebuggingEnabled = false;

        if (isTopologyDebuggingEnabled & LOGGER.isDebugEnabled()) {
            LOGGER.debug("***TopologyDebugging*** " + message.get());
        }
    }

    /**
     * This method and the geometry methods below forward to groupBoundsTracker and add no locking
     * of their own.
     */
    @Override
    public Area getOccupiedArea() {
        return groupBoundsTracker.getOccupiedArea();
    }

    @Override
    public Rectangle2D getDeviceBounds(DeviceSerial deviceSerial) {
        return groupBoundsTracker.getDeviceBounds(deviceSerial);
    }

    @Override
    public Rectangle2D getGroupBounds(GroupIdentifier groupId) {
        return groupBoundsTracker.getGroupBounds(groupId);
    }

    @Override
    public Point2D getGroupCenter(GroupIdentifier groupId) {
        return groupBoundsTracker.getGroupCenter(groupId);
    }

    @Override
    public Dimension getGroupDimension(GroupIdentifier groupId) {
        return groupBoundsTracker.getGroupDimension(groupId);
    }

    @Override
    public boolean isDraggingGroup(GroupIdentifier groupId) {
        return groupBoundsTracker.isDraggingGroup(groupId);
    }

    @Override
    public boolean isInDraggingGroup(DeviceSerial deviceSerial) {
        return groupBoundsTracker.isInDraggingGroup(deviceSerial);
    }

    @Override
    public Point2D getGroupMemberPosition(DeviceSerial deviceSerial) {
        return groupBoundsTracker.getGroupMemberPosition(deviceSerial);
    }

    @Override
    public boolean hasDeviceBounds(DeviceSerial deviceSerial) {
        return groupBoundsTracker.hasDeviceBounds(deviceSerial);
    }

    @Override
    public void updateDeviceBounds(DeviceSerial deviceSerial, Rectangle2D bounds) {
        groupBoundsTracker.updateDeviceBounds(deviceSerial, bounds);
    }

    @Override
    public void setGroupMembershipBoundsChanged(GroupIdentifier groupId) {
        groupBoundsTracker.setGroupMembershipBoundsChanged(groupId);
    }

    @Override
    public void setDraggingGroupPosition(GroupIdentifier groupId, Point2D groupPosition) {
        groupBoundsTracker.setDraggingGroupPosition(groupId, groupPosition);
    }

    @Override
    public void setGroupsDragging(Set<GroupIdentifier> groupIds, boolean isDragging) {
        groupBoundsTracker.setGroupsDragging(groupIds, isDragging);
    }

    /**
     * The field is volatile, so it is read without the lock.
     */
    @Override
    public double getGroupAutoCollapseThreshold() {
        return groupAutoCollapseThreshold;
    }

    /**
     * Stores the value as given, with no range check.
     */
    public void setGroupAutoCollapseThreshold(double groupAutoCollapseThreshold) {
        this.groupAutoCollapseThreshold = groupAutoCollapseThreshold;
    }

    /**
     * Restores DEFAULT_GROUP_AUTOCOLLAPSE_THRESHOLD.
     */
    public void resetGroupAutoCollapseThreshold() {
        this.groupAutoCollapseThreshold = DEFAULT_GROUP_AUTOCOLLAPSE_THRESHOLD;
    }

    /**
     * Clears the tracked device and group geometry.
     */
    @Override
    public void resetLayout() {
        groupBoundsTracker.resetLayout();
    }

    /**
     * Device bounds are the base data and are held under GROUP_POSITION_LOCK. Group bounds,
     * centers and dimensions are derived from them and cached in concurrent maps; they are removed
     * whenever a member's bounds or the membership change. While groups are dragged, stored member
     * bounds stay in place and per-group x and y offsets describe the move. Ending the drag folds
     * the offsets and any deferred size changes into the stored bounds. Group membership is read
     * from the outer class, which takes DATA_LOCK, sometimes while GROUP_POSITION_LOCK is held.
     * While holding DATA_LOCK, the outer class calls only tracker methods that do not take
     * GROUP_POSITION_LOCK.
     */
    @ThreadSafe
    private class GroupBoundsTrackerImpl implements GroupBoundsTrackerSetter {

        private final Object GROUP_POSITION_LOCK = new Object();
        /**
         * Last applied bounds per device, insertion-ordered. During a drag they keep the pre-drag
         * position.
         */
        @GuardedBy("GROUP_POSITION_LOCK") private final Map<DeviceSerial, Rectangle2D> deviceBoundsMap = new LinkedHashMap<>();
        /**
         * Cached bounding box of each group's members, without any drag offset.
         */
        private final Map<GroupIdentifier, Rectangle2D> groupBoundsMap = new ConcurrentHashMap<>();
        private final Map<GroupIdentifier, Dimension> groupDimensionsMap = new ConcurrentHashMap<>();
        /**
         * Cached group center, including the drag offsets that were current when it was computed.
         */
        private final Map<GroupIdentifier, Point2D> groupCenterMap = new ConcurrentHashMap<>();
        /**
         * Size changes reported for devices in dragged groups, applied when dragging stops. At
         * that point it is replaced by a new empty map.
         */
        private volatile Map<DeviceSerial, Rectangle2D> updatedDevicePositionMap = new LinkedHashMap<>();
        /**
         * Immutable set of the groups being dragged. It is replaced rather than changed, so it can
         * be read without a lock.
         */
        private volatile Set<GroupIdentifier> draggingGroups = Collections.emptySet();
        /**
         * Per-group x offset between the dragged position and the cached center. Offsets are
         * cleared for all groups when dragging stops.
         */
        private volatile Map<GroupIdentifier, Double> draggingGroupsDxMap = new HashMap<>();
        private volatile Map<GroupIdentifier, Double> draggingGroupsDyMap = new HashMap<>();
        /**
         * Union of all device bounds, built lazily. Once built, updates and removals keep it in
         * step, and it is set to null when dragging stops.
         */
        private volatile Area occupiedArea = null;

        /**
         * On a miss, builds the union of every device rectangle under the lock. Callers receive
         * the cached Area object itself.
         */
        @Override
        public Area getOccupiedArea() {
            if (occupiedArea == null) {
                Area area = new Area();
                synchronized (GROUP_POSITION_LOCK) {
                    for (Rectangle2D deviceBounds : deviceBoundsMap.values()) {
                        area.add(new Area(deviceBounds));
                    }
                    occupiedArea = area;
                }
            }
            return occupiedArea;
        }

        @Override
        public Rectangle2D getDeviceBounds(DeviceSerial deviceSerial) {
            synchronized (GROUP_POSITION_LOCK) {
                return deviceBoundsMap.get(deviceSerial);
            }
        }

        /**
         * Bounding box of the members that have bounds; members without bounds are skipped.
         * Returns null when no member has bounds or the group is unknown. Example: members at
         * (0,0,10,10) and (20,5,10,10) give minX 0, maxX 30, minY 0 and maxY 15, so the bounds are
         * (0,0,30,15). A freshly computed result also drops the cached center, so the center is
         * recomputed from it.
         */
        @Override
        public Rectangle2D getGroupBounds(GroupIdentifier groupId) {
            ValidationUtils.checkNull(groupId);

            Rectangle2D groupBounds = groupBoundsMap.get(groupId);
            if (groupBounds == null) {
                if (hasGroup(groupId)) {
                    Group2 group = getGroup(groupId);
                    Set<DeviceSerial> groupMembers = group.getMembers();
                    Double minX = null;
                    Double maxX = null;
                    Double minY = null;
                    Double maxY = null;
                    synchronized (GROUP_POSITION_LOCK) {
                        for (DeviceSerial groupMember : groupMembers) {
                            Rectangle2D memberBounds = deviceBoundsMap.get(groupMember);
                            if (memberBounds != null) {
                                if ((minX == null) || (memberBounds.getMinX() < minX)) {
                                    minX = memberBounds.getMinX();
                                }
                                if ((maxX == null) || (memberBounds.getMaxX() > maxX)) {
                                    maxX = memberBounds.getMaxX();
                                }
                                if ((minY == null) || (memberBounds.getMinY() < minY)) {
                                    minY = memberBounds.getMinY();
                                }
                                if ((maxY == null) || (memberBounds.getMaxY() > maxY)) {
                                    maxY = memberBounds.getMaxY();
                                }
                            }
                        }
                    }

                    if ((minX != null) && (maxX != null) && (minY != null) && (maxY != null)) {
                        double width = maxX - minX;
                        double height = maxY - minY;
                        groupBounds = new Rectangle2D.Double(minX, minY, width, height);
                        groupBoundsMap.put(groupId, groupBounds);
                        // If the group bounds recalculates also invalidate
                        // the center just in case it changed.
                        groupCenterMap.remove(groupId);
                    }
                }
            }
            return groupBounds;
        }

        /**
         * Center of the group bounds plus the group's current drag offset, cached until the bounds
         * change. Example: a bounds center of (15,7.5) with offsets dx 5 and dy -2 gives (20,5.5).
         */
        @Override
        public Point2D getGroupCenter(GroupIdentifier groupId) {
            ValidationUtils.checkNull(groupId);

            Point2D groupCenter = groupCenterMap.get(groupId);
            if (groupCenter == null) {
                if (hasGroup(groupId)) {
                    Rectangle2D groupBounds = getGroupBounds(groupId);
                    if (groupBounds != null) {
                        double newX = groupBounds.getCenterX() + getDraggingGroupDx(groupId);
                        double newY = groupBounds.getCenterY() + getDraggingGroupDy(groupId);
                        groupCenter = new Point2D.Double(newX, newY);
                        groupCenterMap.put(groupId, groupCenter);
                    }
                }
            }
            return groupCenter;
        }

        /**
         * Width and height of the group bounds, cast to int so fractions are dropped: 30.7 by 15.2
         * becomes 30 by 15. Cached until the group's membership or bounds data is cleared.
         */
        @Override
        public Dimension getGroupDimension(GroupIdentifier groupId) {
            ValidationUtils.checkNull(groupId);

            Dimension groupDimension = groupDimensionsMap.get(groupId);
            if (groupDimension == null) {
                if (hasGroup(groupId)) {
                    Rectangle2D groupBounds =  getGroupBounds(groupId);
                    if (groupBounds != null) {
                        groupDimension = new Dimension((int)groupBounds.getWidth(), (int)groupBounds.getHeight());
                        groupDimensionsMap.put(groupId, groupDimension);
                    }
                }
            }
            return groupDimension;
        }

        /**
         * Drops the three derived values for the group; the next read recomputes them from member
         * bounds.
         */
        @Override
        public void setGroupMembershipBoundsChanged(GroupIdentifier groupId) {
            ValidationUtils.checkNull(groupId);

            groupBoundsMap.remove(groupId);
            groupCenterMap.remove(groupId);
            groupDimensionsMap.remove(groupId);
        }

        /**
         * If the group has no member bounds, the given position itself becomes the group's center.
         * Otherwise the offset from the cached center is stored, and if no center is cached,
         * nothing is recorded. Example: a cached center of (15,7.5) and a position of (25,10)
         * store dx 10 and dy 2.5.
         */
        @Override
        public void setDraggingGroupPosition(GroupIdentifier groupId, Point2D groupPosition) {
            ValidationUtils.checkNull(groupId);
            ValidationUtils.checkNull(groupPosition);

            if (getGroupBounds(groupId) == null) {
                // No bounds set yet, group has no members.
                groupCenterMap.put(groupId, groupPosition);
            } else {
                Point2D rawGroupCenter = groupCenterMap.get(groupId);
                if (rawGroupCenter != null) {
                    double dx = groupPosition.getX() - rawGroupCenter.getX();
                    draggingGroupsDxMap.put(groupId, dx);
                    double dy = groupPosition.getY() -  rawGroupCenter.getY();
                    draggingGroupsDyMap.put(groupId, dy);
                }
            }
        }

        /**
         * Adds the offset to the corner of each member's stored rectangle, keeping its size, then
         * drops the cached bounds and center so they follow the moved members. Zero offsets skip
         * the work. The group must still exist, because the result of getGroup is used directly.
         */
        private void recalculateDraggedGroupMemberPositions(GroupIdentifier groupId) {
            double dx = getDraggingGroupDx(groupId);
            double dy = getDraggingGroupDy(groupId);
            if ((dx != 0) || (dy != 0)) {
                synchronized (GROUP_POSITION_LOCK) {
                    Group2 group = getGroup(groupId);
                    Set<DeviceSerial> groupMembers = group.getMembers();
                    for (DeviceSerial groupMember : groupMembers) {
                        Rectangle2D existingBounds = deviceBoundsMap.get(groupMember);
                        if (existingBounds != null) {
                            double x = existingBounds.getMinX() + dx;
                            double y = existingBounds.getMinY() + dy;
                            Rectangle2D updatedBounds = new Rectangle2D.Double(x, y, existingBounds.getWidth(), existingBounds.getHeight());
                            deviceBoundsMap.put(groupMember, updatedBounds);
                        } else {
                            LOGGER.debug(() -> "***TopologyDebugging*** existingBounds not found for " + groupMember.getSerialString());
                        }
                    }
                    groupBoundsMap.remove(groupId);
                    groupCenterMap.remove(groupId);
                }
            }
        }

        /**
         * Starting a drag only records the set of groups. Stopping it first applies the given
         * groups' offsets to their members, so the centers used for deferred resizes are the
         * post-drag positions. Then the deferred sizes are applied, all offsets are cleared, and
         * the occupied area is rebuilt on the next read.
         */
        @Override
        public void setGroupsDragging(Set<GroupIdentifier> groupIds, boolean isDragging) {
            ValidationUtils.checkNull(groupIds);

            if (isDragging) {
                draggingGroups = Collections.unmodifiableSet(new HashSet<>(groupIds));
            } else {
                draggingGroups = Collections.emptySet();

                // The deferred map is swapped for a new one before it is applied. The dragging set
                // is already empty, so later updates go straight to deviceBoundsMap.
                Map<DeviceSerial, Rectangle2D> updatedDevicePositionMapCopy = new LinkedHashMap<>(updatedDevicePositionMap);
                updatedDevicePositionMap = new LinkedHashMap<>();

                synchronized (GROUP_POSITION_LOCK) {
                    for (GroupIdentifier groupId : groupIds) {
                        recalculateDraggedGroupMemberPositions(groupId);
                    }

                    for (Entry<DeviceSerial, Rectangle2D> entry : updatedDevicePositionMapCopy.entrySet()) {
                        DeviceSerial deviceSerial = entry.getKey();
                        Rectangle2D bounds = entry.getValue();
                        // Deferred entries are recorded only for devices that already had bounds,
                        // so previousBounds is expected here. Example: a previous center of
                        // (50,40) and a new size of 20 by 10 give the corner (40,35).
                        Rectangle2D previousBounds = deviceBoundsMap.get(deviceSerial);
                        // We only set the width/height since those are the only
                        // things to have changed. We need to ensure the
                        // center position of the bounds (not the min x/y) stays the same as it was.
                        double width = bounds.getWidth();
                        double height = bounds.getHeight();
                        double centerX = previousBounds.getCenterX();
                        double centerY = previousBounds.getCenterY();
                        double updatedX = centerX - (width / 2d);
                        double updatedY = centerY - (height / 2d);
                        Rectangle2D updatedBounds = new Rectangle2D.Double(updatedX, updatedY, width, height);
                        deviceBoundsMap.put(deviceSerial, updatedBounds);
                        logTopologyMessage(() -> "Deferred updating bounds for " + deviceSerial.getSerialString() + " from " + previousBounds + " to " + bounds);
                        // Resizing a member changes its group's extent, so the group's derived
                        // values are dropped.
                        if (hasGroup(deviceSerial)) {
                            GroupIdentifier groupId = getAssociatedGroupId(deviceSerial);
                            setGroupMembershipBoundsChanged(groupId);
                        }
                    }

                    // Offsets are cleared for every group, not only the groups passed in.
                    draggingGroupsDxMap.clear();
                    draggingGroupsDyMap.clear();
                }
                occupiedArea = null;
            }
            logTopologyMessage(() -> "Setting groups " + groupIds + (isDragging ? " to dragging " : " to not dragging"));
        }

        /**
         * Equal bounds are ignored. For a device in a dragged group, only a size change is kept,
         * in the deferred map; a pure move is dropped, since the drag offset already covers
         * position. Otherwise the bounds are stored and the device's group geometry is dropped.
         */
        @Override
        public void updateDeviceBounds(DeviceSerial deviceSerial, Rectangle2D bounds) {
            ValidationUtils.checkNull(deviceSerial);
            ValidationUtils.checkNull(bounds);

            synchronized (GROUP_POSITION_LOCK) {
                Rectangle2D previousBounds = deviceBoundsMap.get(deviceSerial);
                if (!Objects.equals(bounds, previousBounds)) {
                    if (isInDraggingGroup(deviceSerial)) {
                        // Don't update the bounds used for the dragging group calculations
                        // until the groups stops being dragged. This will avoid
                        // issues with repeated recalculations of the dragged group
                        // that will lead to floating point errors. Size changes are
                        // stored in a second map that gets put in place once the
                        // group stops dragging.
                        if ((previousBounds != null) && ((bounds.getWidth() != previousBounds.getWidth()) || (bounds.getHeight() != previousBounds.getHeight()))) {
                            updatedDevicePositionMap.put(deviceSerial, bounds);
                        }
                    } else {
                        deviceBoundsMap.put(deviceSerial, bounds);

                        GroupIdentifier groupId = getAssociatedGroupId(deviceSerial);
                        if (groupId != null) {
                            setGroupMembershipBoundsChanged(groupId);
                        }
                        logTopologyMessage(() -> "Updating bounds for " + deviceSerial.getSerialString() + " from " + previousBounds + " to " + bounds);
                    }

                    // An already-built occupied area is patched by subtracting the previous
                    // rectangle and adding the new one; this also happens while dragging.
                    if (occupiedArea != null) {
                        if (previousBounds != null) {
                            occupiedArea.subtract(new Area(previousBounds));
                        }
                        occupiedArea.add(new Area(bounds));
                    }
                }
            }
        }

        @Override
        public boolean isDraggingGroup(GroupIdentifier groupId) {
            return draggingGroups.contains(groupId);
        }

        /**
         * Looks up the device's group; an ungrouped device looks up null in the dragging set.
         */
        @Override
        public boolean isInDraggingGroup(DeviceSerial deviceSerial) {
            ValidationUtils.checkNull(deviceSerial);

            GroupIdentifier groupId = getAssociatedGroupId(deviceSerial);
            return draggingGroups.contains(groupId);
        }

        /**
         * Zero when the group has no recorded offset.
         */
        private double getDraggingGroupDx(GroupIdentifier groupId) {
            Double dx = draggingGroupsDxMap.get(groupId);
            if (dx == null) {
                dx = 0d;
            }
            return dx;
        }

        private double getDraggingGroupDy(GroupIdentifier groupId) {
            Double dy = draggingGroupsDyMap.get(groupId);
            if (dy == null) {
                dy = 0d;
            }
            return dy;
        }

        /**
         * Center of the device's stored rectangle, moved by its group's offset, so during a drag
         * members follow the drag while their stored bounds stay unchanged. Null for an ungrouped
         * device or a device without bounds.
         */
        @Override
        public Point2D getGroupMemberPosition(DeviceSerial deviceSerial) {
            ValidationUtils.checkNull(deviceSerial);

            GroupIdentifier groupId = getAssociatedGroupId(deviceSerial);
            Rectangle2D groupMemberBounds;
            synchronized (GROUP_POSITION_LOCK) {
                groupMemberBounds  = deviceBoundsMap.get(deviceSerial);
            }
            if ((groupId != null) && (groupMemberBounds != null)) {
                double newX = groupMemberBounds.getCenterX() + getDraggingGroupDx(groupId);
                double newY = groupMemberBounds.getCenterY() + getDraggingGroupDy(groupId);
                return new Point2D.Double(newX, newY);
            } else {
                return null;
            }
        }

        @Override
        public boolean hasDeviceBounds(DeviceSerial deviceSerial) {
            ValidationUtils.checkNull(deviceSerial);

            synchronized (GROUP_POSITION_LOCK) {
                return deviceBoundsMap.containsKey(deviceSerial);
            }
        }

        private void clearGroupBoundsData(GroupIdentifier groupId) {
            groupBoundsMap.remove(groupId);
            groupCenterMap.remove(groupId);
            groupDimensionsMap.remove(groupId);
        }

        /**
         * Clears only the derived group data; the members' device bounds stay.
         */
        @Override
        public void removeGroup(GroupIdentifier groupId) {
            ValidationUtils.checkNull(groupId);

            clearGroupBoundsData(groupId);
        }

        /**
         * This is reached from the outer removeDevice before DATA_LOCK is taken. The device's group
         * geometry is cleared so the next read recomputes it without this device.
         */
        @Override
        public void removeDevice(DeviceSerial deviceSerial) {
            ValidationUtils.checkNull(deviceSerial);

            synchronized (GROUP_POSITION_LOCK) {
                Rectangle2D deviceBounds = deviceBoundsMap.remove(deviceSerial);
                // A cached area is patched here. When no area is cached, the next read rebuilds
                // it.
                if ((occupiedArea != null) && (deviceBounds != null)) {
                    occupiedArea.subtract(new Area(deviceBounds));
                }
            }
            // The group lookups take DATA_LOCK after GROUP_POSITION_LOCK has been released.
            if (hasGroup(deviceSerial)) {
                GroupIdentifier groupId = getAssociatedGroupId(deviceSerial);
                clearGroupBoundsData(groupId);
            }
        }

        /**
         * Clears device bounds and derived group data under the lock. The dragging set, the
         * offsets and the deferred sizes are left as they are.
         */
        @Override
        public void resetLayout() {
            synchronized (GROUP_POSITION_LOCK) {
                deviceBoundsMap.clear();
                groupBoundsMap.clear();
                groupCenterMap.clear();
                groupDimensionsMap.clear();
            }
        }

        private Object missingDeviceBoundsMessage(DeviceSerial groupMember, Group2 group) {
            return "***TopologyDebugging*** No device bounds for " + groupMember.getSerialString() + " in " + group.getName();
        }
    }

    /**
     * Only COLLAPSED and EXPANDED are settled. The tests in this class compare exact values, so a
     * transitional state counts as neither collapsed nor expanded. A transitional value is
     * replaced only when a caller sets a new state, directly or through addOrUpdateGroup or
     * removeGroup.
     */
    public enum CollapsedState {
        COLLAPSED,
        // We keep track of collapsing and expanding states to ensure
        // that all members of a group collapse at the same time.
        COLLAPSING,
        EXPANDED,
        EXPANDING
        ;
    }
}
