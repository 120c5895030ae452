/*
 * Holds the server's in-memory topology model: device models keyed by serial, plus many derived
 * lookup tables for names, addresses, interfaces, subnets and ifIndex mappings, all kept
 * consistent under the single DATA_LOCK monitor. addOrUpdateDevices first clears a known device's
 * derived entries through removeDevice(serial, false) and then rebuilds them from the new
 * TopologyDeviceModel. The public removeDevice also drops the model, the device's connection pairs
 * and the cached associations of devices sharing a subnet with it. Connection pairs, trunk links
 * and tunnel interface maps arrive separately through their setters. Several reads serve volatile
 * or concurrent snapshots that writers reset to null or remove, so the next read rebuilds them.
 * Associated topology elements are computed by AssociatedTopologyElementsFactory with this model
 * as input and cached per device until that device changes.
 */
package com.melritix.lanet.server.core.topologymanager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.link.InterDeviceTrunkLink;
import com.melritix.lanet.client.core.topology.vertex.InterfaceIdBandwidthWrapper;
import com.melritix.lanet.client.ui.topology.InterfaceIdPair;
import com.melritix.lanet.client.ui.topology.TopologyDeviceModel;
import com.melritix.lanet.client.ui.topology.TopologyInterfaceModel;
import com.melritix.lanet.common.core.topology.vertex.AggregateInterfaceId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.device.InterfaceIndexAndNameMapping;
import com.melritix.lanet.commons.core.topology.vertex.InterfaceType;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIdConnection;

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
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread safe class for use with the topology manager topology creation. It is a container for the device
 * information(via {@link TopologyDeviceModel} containing device serial, IP address, interfaces information, etc). It
 * contains quick lookup methods for ifIndex/name mappings, device to interfaces, interfaces map back to containing
 * device, etc.
 */
@ThreadSafe
class SystemTopologyModel implements SystemTopologyModelView {

	/**
	 * Only used to decide whether association timings are measured.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

	// Data lock as device information is complex and has many dependencies
	private final Object DATA_LOCK = new Object();

	/**
	 * Primary store of device models, in insertion order. removeDevice(serial, false) leaves the
	 * entry in place, so the put in addOrUpdateDevices returns the previous model for an update.
	 */
	@GuardedBy("DATA_LOCK")
	private final Map<DeviceSerial, TopologyDeviceModel> deviceSerialToModelMap = new LinkedHashMap<>();

	// Make this volatile for quicker access so it doesn't always have to lock
	private volatile Set<DeviceSerial> allDeviceSerials = null;

	/**
	 * One serial per system name. A later device with the same name takes the entry over. Removals
	 * use remove(name, serial), so dropping one device never clears a name now held by another
	 * device.
	 */
	@GuardedBy("DATA_LOCK")
	private final Map<String, DeviceSerial> systemNameToDeviceSerialMap = new LinkedHashMap<>();

	// TODO: is this really a many to many if you have duplicate hostNames? This doesn't check for that
	@GuardedBy("DATA_LOCK")
	private final Map<String, Set<DeviceSerial>> hostNameToDeviceSerialMap = new LinkedHashMap<>();

	/**
	 * Per-device ifIndex to interface-name mapping, rebuilt from scratch on every add or update.
	 * Only interfaces that report an ifIndex contribute, each under its original interface name,
	 * not its aggregate id.
	 */
	@GuardedBy("DATA_LOCK")
	private final Map<DeviceSerial, InterfaceIndexAndNameMapping> deviceSerialToIfIndexAndNameMap = new HashMap<>();

	/**
	 * Device address by serial. hasDevice(DeviceSerial) reads this map, so a device counts as
	 * present exactly while its address is recorded here.
	 */
	@GuardedBy("DATA_LOCK")
	private final Map<DeviceSerial, Ipv4Address> deviceSerialToaddressCache = new HashMap<>();

	/**
	 * Reverse of the device address cache. When two devices report the same address, the device
	 * written last owns the entry.
	 */
	@GuardedBy("DATA_LOCK")
	private final Map<Ipv4Address, DeviceSerial> addressToDeviceSerialCache = new HashMap<>();

	/**
	 * Serials flagged as newly added or as having a changed interface map. It is a concurrent set
	 * outside the lock. getDoesDeviceHaveInterfaceChangesAndReset clears it one serial at a time,
	 * and device removal does not clear it.
	 */
	private final Set<DeviceSerial> devicesWithInterfaceChangesSet = new ConcurrentHashSet<>();

	/**
	 * For each device, maps every interface id from its model to the id used in the topology: an
	 * AggregateInterfaceId for trunk ports and non-SVI VLANs, the id itself otherwise. The address
	 * and subnet caches are keyed by these mapped values, not the originals.
	 */
	@GuardedBy("DATA_LOCK")
	private final Map<DeviceSerial, Map<InterfaceId, InterfaceId>> deviceSerialToInterfacesMap = new HashMap<>();

	// TODO: note, use caching for lots of reads unless the data is updated all the time. Note cache may not be atomic,
	// therefore can cause problems if many devices are loaded at roughly the same time.
	private final Map<DeviceSerial, Set<InterfaceId>> deviceSerialToInterfacesSetMap = new ConcurrentHashMap<>();

	/**
	 * Per device, each address to the mapped interface carrying it. If one device has the same
	 * address on two interfaces, only the last one visited is kept.
	 */
	@GuardedBy("DATA_LOCK")
	private final Map<DeviceSerial, Map<Ipv4Address, InterfaceId>> deviceToAddressToInterfaceIdCache = new HashMap<>();

	/**
	 * Lazily computed associated elements per device. An entry is dropped whenever its device is
	 * added, updated or removed. On a full removal, the entries of devices sharing a subnet with
	 * it are dropped too.
	 */
	@GuardedBy("DATA_LOCK")
	private final Map<DeviceSerial, AssociatedTopologyElements> deviceToAssociatedElementsMap = new LinkedHashMap<>();

	/**
	 * Connection pairs keyed by interface id. getConnectedToInterfaceId resolves whichever end is
	 * looked up to the other end. setInterfaceIdConnectionPairsMap replaces the whole map, and
	 * full device removal deletes both ends of affected pairs.
	 */
	@GuardedBy("DATA_LOCK")
	private Map<InterfaceId, InterDeviceInterfaceIdConnection> ifIdConnectionPairsMap = new HashMap<>();

	/**
	 * Inter-device trunk links per device, each stored as an unmodifiable copy. Adding, updating
	 * or removing devices does not touch this map.
	 */
	@GuardedBy("DATA_LOCK")
	private final Map<DeviceSerial, List<InterDeviceTrunkLink>> deviceInterDeviceLinksMap = new LinkedHashMap<>();

	/**
	 * Snapshot served by getAllInterDeviceTrunkLinks. Null means stale, and each write that
	 * changes the trunk link map sets it back to null.
	 */
	private volatile Map<DeviceSerial, List<InterDeviceTrunkLink>> deviceInterDeviceLinksMapCopy = null;

	/**
	 * Tunnel interface pairs per device, stored immutable. removeDevice drops the entry even when
	 * it runs as part of an update, so a device's tunnel map has to be set after the device is
	 * added or re-added.
	 */
	@GuardedBy("DATA_LOCK")
	private final Map<DeviceSerial, Map<InterfaceId, InterfaceIdPair>> deviceTunnelInterfacesMap = new
			LinkedHashMap<>();

	/**
	 * Each address to every mapped interface carrying it, across all devices. A set is removed
	 * from the map once it becomes empty.
	 */
	@GuardedBy("DATA_LOCK")
	private final Map<Ipv4Address, Set<InterfaceId>> addressToInterfaceIdCache = new HashMap<>();

	/**
	 * Address of each mapped interface id. removeDevice takes entries out of this map to learn
	 * which shared address sets to prune.
	 */
	@GuardedBy("DATA_LOCK")
	private final Map<InterfaceId, Ipv4Address> interfaceIdToAddressCache = new HashMap<>();

	/**
	 * Subnet of each mapped interface id. removeDevice scans this map to find the removed device's
	 * subnet memberships.
	 */
	@GuardedBy("DATA_LOCK")
	private final Map<InterfaceId, Ipv4Subnet> interfaceIdToSubnetCache = new HashMap<>();

	/**
	 * Subnet to its member interfaces, each with the bandwidth captured when the interface was
	 * added. Empty member maps are removed, so a present key always has at least one member;
	 * existence and exclusivity checks rely on this.
	 */
	@GuardedBy("DATA_LOCK")
	private final Map<Ipv4Subnet, Map<InterfaceId, InterfaceIdBandwidthWrapper>> subnetToInterfaceIdsCache = new
			LinkedHashMap<>();

	/**
	 * Subnet snapshot slot, set to null whenever subnet membership changes.
	 */
	private volatile Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> subnetToInterfaceIdsBwCacheCopy = null;

	/**
	 * One view wrapper per model, created with the model and returned by getModelView.
	 */
	private final SystemTopologyModelView viewInstance = new SystemTopologyModelViewImpl(this);

	public SystemTopologyModelView getModelView() {
		return viewInstance;
	}

	private void logTopologyMessage(Supplier<String> message) {
	}

	private void logAssociationCalculationStatistic(long startTime, Supplier<String> caclulationDescription) {
	}

	public void addOrUpdateDevice(TopologyDeviceModel device) {
		ValidationUtils.checkNull(device);
		addOrUpdateDevices(Collections.singletonList(device));
	}

	/**
	 * Each device is processed in turn inside one lock hold, so readers never see a device half
	 * rebuilt. A serial repeated in the same collection goes through the same path again and ends
	 * with the later model.
	 */
	public void addOrUpdateDevices(Collection<TopologyDeviceModel> devices) {
		ValidationUtils.checkNull(devices);

		synchronized (DATA_LOCK) {
			for (TopologyDeviceModel device : devices) {
				DeviceSerial deviceSerial = device.getDeviceId().getDeviceSerial();

				// Since we do have the systemName and interface storing procedure in addOrUpdate device, we should
				// consider removing any existing data when adding/updating a device.
				if (hasDevice(deviceSerial)) {
					// Don't remove any device at the end of the call (device will be replaced)
					removeDevice(deviceSerial, false);
				}

				// Because removeDevice(serial, false) kept the stored model, this put returns the
				// old model for an update and null for a first add. That difference decides how
				// the change flag below is set.
				TopologyDeviceModel previousModel = deviceSerialToModelMap.put(deviceSerial, device);

				String systemName = device.getDeviceId().getSystemName();
				String hostName = device.getDeviceId().getHostName();
				Ipv4Address deviceIpAddress = device.getIpAddress().getIpv4Address();

				// For an update, name mappings still pointing at this serial under the old names
				// are dropped. The device is flagged only if its interface map differs;
				// Objects.equals also treats two null maps as equal.
				if (previousModel != null) {
					String previousSystemName = previousModel.getDeviceId().getSystemName();

					if (!previousSystemName.equals(systemName)) {
						systemNameToDeviceSerialMap.remove(previousSystemName, deviceSerial);
					}

					String previousHostName = previousModel.getDeviceId().getHostName();

					if (!previousHostName.equals(hostName)) {
						Set<DeviceSerial> previousHostNameDeviceSerials = hostNameToDeviceSerialMap.get(previousHostName);
						if (previousHostNameDeviceSerials != null) {
							previousHostNameDeviceSerials.remove(deviceSerial);
							if (previousHostNameDeviceSerials.isEmpty()) {
								hostNameToDeviceSerialMap.remove(previousHostName);
							}
						}
					}

					if (!Objects.equals(previousModel.getInterfaceMap(), device.getInterfaceMap())) {
						devicesWithInterfaceChangesSet.add(deviceSerial);
					}
				} else {
					// A new serial makes the cached serial snapshot stale. A new device is always
					// flagged as having interface changes.
					allDeviceSerials = null;
					devicesWithInterfaceChangesSet.add(deviceSerial);
				}

				// Last writer wins for a system name shared by two devices. Host names instead
				// collect every serial that uses them.
				systemNameToDeviceSerialMap.put(systemName, deviceSerial);
				Set<DeviceSerial> hostNameDeviceSerials = hostNameToDeviceSerialMap.get(hostName);
				if (hostNameDeviceSerials == null) {
					hostNameDeviceSerials = new LinkedHashSet<>();
					hostNameToDeviceSerialMap.put(hostName, hostNameDeviceSerials);
				}
				hostNameDeviceSerials.add(deviceSerial);

				// Recording the address here is what makes hasDevice report this device from now
				// on.
				deviceSerialToaddressCache.put(deviceSerial, deviceIpAddress);
				addressToDeviceSerialCache.put(deviceIpAddress, deviceSerial);

				Map<InterfaceId, TopologyInterfaceModel> interfaceMap = device.getInterfaceMap();
				Map<InterfaceId, InterfaceId> interfaceIdsMap = new LinkedHashMap<>();
				List<TopologyInterfaceModel> interfaceList = new ArrayList<>();
				Map<Integer, String> ifIndexToIfNameMap = new HashMap<>();
				// Builds the ifIndex mapping and the original-to-mapped id table, and files
				// address and subnet data under the mapped id. These tables are swapped in only
				// after the loop.
				for (TopologyInterfaceModel interfaceModel : interfaceMap.values()) {
					InterfaceId interfaceId = interfaceModel.getInterfaceId();

					// Example: one interface with ifIndex 3 named Gi0/1 and one without an ifIndex
					// give a mapping with the single entry 3 -> Gi0/1. A repeated ifIndex keeps
					// the last name seen.
					if (interfaceModel.hasIfIndex()) {
						Integer ifIndex = interfaceModel.getIfIndex();
						String interfaceName = interfaceModel.getInterfaceId().getInterfaceName();
						ifIndexToIfNameMap.put(ifIndex, interfaceName);
					}
					// Trunk is tested before non-SVI VLAN, so an interface that is both becomes a
					// TRUNK aggregate. interfaceId is reassigned so that every cache below uses
					// the aggregate id.
					if (interfaceModel.isTrunkPort()) {
						InterfaceId aggregateInterfaceId = new AggregateInterfaceId(deviceSerial, interfaceId
								.getInterfaceName(), InterfaceType.TRUNK);
						interfaceIdsMap.put(interfaceId, aggregateInterfaceId);
						interfaceId = aggregateInterfaceId;
					} else if (interfaceModel.isNonSviVlan()) {
						InterfaceId aggregateInterfaceId = new AggregateInterfaceId(deviceSerial, interfaceId
								.getInterfaceName(), InterfaceType.NON_INTERFACE_VLAN);
						interfaceIdsMap.put(interfaceId, aggregateInterfaceId);
						interfaceId = aggregateInterfaceId;
					} else {
						interfaceIdsMap.put(interfaceId, interfaceId);
					}
					// The address is indexed three ways: by mapped interface, as a shared
					// cross-device set per address, and per device.
					if (interfaceModel.hasIpAddress()) {
						Ipv4Address interfaceIpAddress = interfaceModel.getIpAddress().getIpv4Address();

						interfaceIdToAddressCache.put(interfaceId, interfaceIpAddress);

						Set<InterfaceId> ipAddressInterfaces = addressToInterfaceIdCache.get(interfaceIpAddress);
						if (ipAddressInterfaces == null) {
							ipAddressInterfaces = new LinkedHashSet<>();
							addressToInterfaceIdCache.put(interfaceIpAddress, ipAddressInterfaces);
						}
						ipAddressInterfaces.add(interfaceId);

						Map<Ipv4Address, InterfaceId> ipAddressToInterfaceMap = deviceToAddressToInterfaceIdCache.get
								(deviceSerial);
						if (ipAddressToInterfaceMap == null) {
							ipAddressToInterfaceMap = new LinkedHashMap<>();
							deviceToAddressToInterfaceIdCache.put(deviceSerial, ipAddressToInterfaceMap);
						}
						ipAddressToInterfaceMap.put(interfaceIpAddress, interfaceId);
					}

					// An interface without a subnet gets no subnet entry, so it never appears in
					// subnet lookups, exclusivity checks or subnet-driven neighbour resets.
					if (interfaceModel.hasSubnet()) {
						Long bandwidth;
						if (interfaceModel.hasBandwidth()) {
							bandwidth = interfaceModel.getBandwidth();
						} else {
							// Fallback bandwidth when the interface reports none. The wrapper
							// stored for the subnet keeps this value until the device is next
							// updated.
							bandwidth = 4294967295L;
						}

						Ipv4Subnet interfaceSubnet = interfaceModel.getSubnet();

						interfaceIdToSubnetCache.put(interfaceId, interfaceSubnet);

						InterfaceIdBandwidthWrapper ifIdBwWrapper = new InterfaceIdBandwidthWrapper(interfaceId,
								bandwidth);

						Map<InterfaceId, InterfaceIdBandwidthWrapper> subnetIfIds = subnetToInterfaceIdsCache.get
								(interfaceSubnet);
						if (subnetIfIds == null) {
							subnetIfIds = new LinkedHashMap<>();
							subnetToInterfaceIdsCache.put(interfaceSubnet, subnetIfIds);
						}

						// Adding the same mapped id to a subnet again replaces its wrapper rather
						// than duplicating it.
						subnetIfIds.put(interfaceId, ifIdBwWrapper);

						// Reset the copy so we can create it again
						subnetToInterfaceIdsBwCacheCopy = null;
					}
				}

				// Built from the map filled by the loop, so the device's mapping is replaced whole
				// rather than merged.
				InterfaceIndexAndNameMapping ifIndexAndNameMapping = new InterfaceIndexAndNameMapping(ifIndexToIfNameMap);
				deviceSerialToIfIndexAndNameMap.put(deviceSerial, ifIndexAndNameMapping);
				deviceSerialToInterfacesMap.put(deviceSerial, interfaceIdsMap);
				// Drops the cached interface set so that getDeviceSelectedInterfaces rebuilds it
				// from the new table.
				deviceSerialToInterfacesSetMap.remove(deviceSerial);

				// Reset the device associated elements. Any information related to the device and the device subnets
				// are no longer valid
				resetDeviceAssociatedElements(deviceSerial);
			}

		}
	}

	/* (non-Javadoc)
	 * @see com.melritix.lanet.server.core.topologymanager.SystemTopologyModelView#getDeviceModel(com.melritix
	 * .lanet.common.domain.device.DeviceSerial)
	 */
	@Override
	public TopologyDeviceModel getDeviceModel(DeviceSerial deviceSerial) {
		ValidationUtils.checkNull(deviceSerial);

		synchronized (DATA_LOCK) {
			return deviceSerialToModelMap.get(deviceSerial);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.melritix.lanet.server.core.topologymanager.SystemTopologyModelView#isDeviceLoaded(com.melritix
	 * .lanet.common.domain.device.DeviceSerial)
	 */
	@Override
	public boolean isDeviceLoaded(DeviceSerial deviceSerial) {
		// An unknown device counts as not loaded.
		TopologyDeviceModel deviceModel = getDeviceModel(deviceSerial);
		if (deviceModel != null) {
			return deviceModel.isLoaded();
		}
		return false;
	}

	@Override
	public boolean getDoesDeviceHaveInterfaceChangesAndReset(DeviceSerial deviceSerial) {
		// The remove both reads and clears the flag, so a second call returns false until the
		// device is flagged again by addOrUpdateDevices.
		return devicesWithInterfaceChangesSet.remove(deviceSerial);
	}

	/**
	 * With isActualRemove false, only derived data is cleared so addOrUpdateDevices can rebuild
	 * it; the model, connection pairs and neighbours' cached associations are kept. With true, all
	 * of these go as well. Trunk links and change flags are not touched in either case.
	 */
	private void removeDevice(DeviceSerial deviceSerial, boolean isActualRemove) {
		// Synchronize removal of all data maps
		Set<DeviceSerial> resetDevicesAssociatedElements = new LinkedHashSet<>();

		// Callers in addOrUpdateDevices already hold this monitor. Java monitors are reentrant, so
		// the nested acquire succeeds.
		synchronized (DATA_LOCK) {
			deviceTunnelInterfacesMap.remove(deviceSerial);

			// Search the interface to subnet cache of items we need to remove.
			Iterator<Map.Entry<InterfaceId, Ipv4Subnet>> iterator = interfaceIdToSubnetCache.entrySet().iterator();
			// The subnet cache is not indexed by device, so every interface-to-subnet entry is
			// scanned. The cost grows with the total number of interfaces in the model.
			while (iterator.hasNext()) {
				Map.Entry<InterfaceId, Ipv4Subnet> entry = iterator.next();

				InterfaceId interfaceId = entry.getKey();

				if (deviceSerial.equals(interfaceId.getDeviceSerial())) {
					// This is an interface that belongs to the device being removed. Remove it.
					iterator.remove();

					Ipv4Subnet interfaceSubnet = entry.getValue();

					Map<InterfaceId, InterfaceIdBandwidthWrapper> subnetIfIds = subnetToInterfaceIdsCache.get
							(interfaceSubnet);

					if (subnetIfIds != null) {
						subnetIfIds.remove(interfaceId);
						// Any membership change makes the subnet snapshot stale.
						subnetToInterfaceIdsBwCacheCopy = null;

						// An emptied subnet is removed so hasSubnet and getAllSubnets stop
						// reporting it. Otherwise, on a full removal, the devices of the remaining
						// members are collected. Example: if subnet S has interfaces on devices A
						// and B, removing A leaves B's interface, and B's cached elements are
						// reset at the end.
						if (subnetIfIds.isEmpty()) {
							subnetToInterfaceIdsCache.remove(interfaceSubnet);
						} else if (isActualRemove) {
							// This interface is now entangled with other device interfaces (time to reset their
							// associated elements)
							for (InterfaceId subnetIfId : subnetIfIds.keySet()) {
								DeviceSerial subnetDevice = subnetIfId.getDeviceSerial();

								resetDevicesAssociatedElements.add(subnetDevice);
							}
						}
					}
				}
			}

			// Remove the IP to interfaceId cache data
			Map<Ipv4Address, InterfaceId> ipAddressToInterfaceMap = deviceToAddressToInterfaceIdCache.remove
					(deviceSerial);
			// Every interface of the device is visited, since the per-device cache keeps only one
			// interface per address.
			Map<InterfaceId, InterfaceId> deviceInterfacesMap = deviceSerialToInterfacesMap.get(deviceSerial);

			// The per-device map exists only if some interface had an address. The interface table
			// supplies the mapped ids that the address caches are keyed by.
			if (ipAddressToInterfaceMap != null && deviceInterfacesMap != null) {
				for (InterfaceId interfaceId : deviceInterfacesMap.values()) {
					// Removing the interface's address entry also yields the address whose shared
					// set must lose this interface. An interface without an address gives null and
					// is skipped.
					Ipv4Address interfaceIpAddress = interfaceIdToAddressCache.remove(interfaceId);

					Set<InterfaceId> ipAddressInterfaces = (interfaceIpAddress != null) ? addressToInterfaceIdCache
							.get(interfaceIpAddress) : null;
					if (ipAddressInterfaces != null) {
						ipAddressInterfaces.remove(interfaceId);

						// Remove the address from the cache if the cache
						// set becomes empty.
						if (ipAddressInterfaces.isEmpty()) {
							addressToInterfaceIdCache.remove(interfaceIpAddress);
						}
					}
				}
			}

			// Remove the device serial to address mappings
			Ipv4Address deviceIpAddress = deviceSerialToaddressCache.remove(deviceSerial);

			if (deviceIpAddress != null) {
				addressToDeviceSerialCache.remove(deviceIpAddress);
			}

			deviceSerialToIfIndexAndNameMap.remove(deviceSerial);

			// The interface table is removed only at this point, because the address pruning above
			// still had to read it.
			Map<InterfaceId, InterfaceId> interfacesMap = deviceSerialToInterfacesMap.remove(deviceSerial);
			deviceSerialToInterfacesSetMap.remove(deviceSerial);

			// Both ends of each pair are removed so that the partner no longer resolves to a
			// removed interface. Example: pair (A1, B7) is stored under both keys, and removing
			// device A drops the keys A1 and B7.
			if (isActualRemove && interfacesMap != null) {
				// Remove any associations with the device interfaces
				for (InterfaceId interfaceId : interfacesMap.values()) {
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

			TopologyDeviceModel deviceModel;
			// An update keeps the model so that the caller's put returns it. In both cases the
			// stored model's name mappings are cleared and the serial snapshot is invalidated.
			if (isActualRemove) {
				deviceModel = deviceSerialToModelMap.remove(deviceSerial);
			} else {
				deviceModel = deviceSerialToModelMap.get(deviceSerial);
			}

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

			// The device's own cached associations are discarded in both modes.
			resetDeviceAssociatedElements(deviceSerial);

			if (isActualRemove) {
				// The device itself was reset just above, so it is skipped in the neighbour loop.
				resetDevicesAssociatedElements.remove(deviceSerial);

				for (DeviceSerial resetDeviceAssociatedElements : resetDevicesAssociatedElements) {
					resetDeviceAssociatedElements(resetDeviceAssociatedElements);
				}
			}
		}
	}

	/**
	 * Full removal: also drops the model, the device's connection pairs and the cached
	 * associations of devices sharing its subnets.
	 */
	public void removeDevice(DeviceSerial deviceSerial) {
		ValidationUtils.checkNull(deviceSerial);
		removeDevice(deviceSerial, true);
	}

	@Override
	public Set<DeviceSerial> getAllDeviceSerials() {
		// Reads the volatile snapshot once without the lock. If it is stale, an unmodifiable
		// insertion-ordered copy is rebuilt under the lock; more than one thread may rebuild, each
		// from a consistent view. Adding a new serial, or removing a device with a stored model,
		// resets the snapshot to null.
		Set<DeviceSerial> deviceSerials = allDeviceSerials;
		if (deviceSerials == null) {
			synchronized (DATA_LOCK) {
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

	@Override
	public Map<String, DeviceSerial> getSystemNameToDeviceSerialMap() {
		synchronized (DATA_LOCK) {
			// Returned as a copy, so callers may change it without affecting the model.
			return new LinkedHashMap<>(systemNameToDeviceSerialMap);
		}
	}

	@Override
	public DeviceSerial getDeviceSerialFromSystemName(String systemName) {
		synchronized (DATA_LOCK) {
			return systemNameToDeviceSerialMap.get(systemName);
		}
	}

	@Override
	public Map<String, Set<DeviceSerial>> getHostNameToDeviceSerialMap() {
		synchronized (DATA_LOCK) {
			// The serial sets are copied too, so a non-empty result shares no mutable state with
			// the model. With no host names, the shared immutable empty map is returned instead.
			if (!hostNameToDeviceSerialMap.isEmpty()) {
				Map<String, Set<DeviceSerial>> hostNameToDeviceSerialMap = new LinkedHashMap<>(this
						.hostNameToDeviceSerialMap.size());

				for (Map.Entry<String, Set<DeviceSerial>> entry : this.hostNameToDeviceSerialMap.entrySet()) {
					String hostName = entry.getKey();
					Set<DeviceSerial> hostNameDeviceSerials = entry.getValue();

					hostNameToDeviceSerialMap.put(hostName, new LinkedHashSet<>(hostNameDeviceSerials));
				}

				return hostNameToDeviceSerialMap;
			}
		}

		return Collections.EMPTY_MAP;
	}

	@Override
	public List<DeviceSerial> getDeviceSerialsFromHostName(String hostName) {
		synchronized (DATA_LOCK) {
			Set<DeviceSerial> deviceSerials = hostNameToDeviceSerialMap.get(hostName);
			// Serials come back in the order their devices were first given this host name.
			if ((deviceSerials != null) && !deviceSerials.isEmpty()) {
				return new ArrayList<>(deviceSerials);
			}
		}

		return Collections.EMPTY_LIST;
	}

	@Override
	public InterfaceId getDeviceInterface(InterfaceId interfaceId) {
		// Translates an id from a device model to its topology id: the aggregate id for trunk
		// ports and non-SVI VLANs, the id itself otherwise. Returns null if the device or the id
		// is unknown.
		ValidationUtils.checkNull(interfaceId);

		synchronized (DATA_LOCK) {

			DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
			Map<InterfaceId, InterfaceId> deviceInterfacesMap = deviceSerialToInterfacesMap.get(deviceSerial);

			if (deviceInterfacesMap != null) {
				return deviceInterfacesMap.get(interfaceId);
			}
		}

		return null;
	}

	@Override
	public Set<InterfaceId> getDeviceSelectedInterfaces(DeviceSerial deviceSerial) {
		ValidationUtils.checkNull(deviceSerial);

		// Fast path without the lock. On a miss, the set is built from the mapped ids, with
		// duplicates collapsed, and cached until the device is re-added or removed. An unknown
		// device gets an empty set that is not cached.
		Set<InterfaceId> interfaces = deviceSerialToInterfacesSetMap.get(deviceSerial);

		if (interfaces == null) {
			synchronized (DATA_LOCK) {
				Map<InterfaceId, InterfaceId> deviceInterfacesMap = deviceSerialToInterfacesMap.get(deviceSerial);

				if (deviceInterfacesMap != null) {
					interfaces = Collections.unmodifiableSet(new LinkedHashSet<>(deviceInterfacesMap.values()));
					deviceSerialToInterfacesSetMap.put(deviceSerial, interfaces);
				} else {
					return Collections.emptySet();
				}
			}
		}
		return interfaces;
	}

	@Override
	public Set<Ipv4Subnet> getDeviceSubnets(DeviceSerial deviceSerial) {
		ValidationUtils.checkNull(deviceSerial);
		synchronized (DATA_LOCK) {
			// Union of exclusive and non-exclusive subnets, exclusive ones first. It may trigger
			// the association calculation for the device if none is cached.
			AssociatedTopologyElements associatedElements = getAssociatedElements(deviceSerial);
			Set<Ipv4Subnet> subnets = new LinkedHashSet<>();
			subnets.addAll(associatedElements.getExclusiveSubnets());
			subnets.addAll(associatedElements.getNonExclusiveSubnets());
			return subnets;
		}
	}

	@Override
	public TopologyInterfaceModel getInterfaceModel(InterfaceId interfaceId) {
		ValidationUtils.checkNull(interfaceId);

		synchronized (DATA_LOCK) {
			DeviceSerial deviceSerial = interfaceId.getDeviceSerial();

			// Looks the id up exactly as given in the device model's own interface map.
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

	@Override
	public Map<DeviceSerial, InterfaceIndexAndNameMapping> getAllDevicesIfIndexAndNameMap() {
		synchronized (DATA_LOCK) {
			return new LinkedHashMap<>(deviceSerialToIfIndexAndNameMap);
		}
	}

	@Override
	public InterfaceIndexAndNameMapping getInterfaceIndexAndNameMapping(DeviceSerial deviceSerial) {
		ValidationUtils.checkNull(deviceSerial);

		InterfaceIndexAndNameMapping ifIndexAndNameMapping;

		synchronized (DATA_LOCK) {
			ifIndexAndNameMapping = deviceSerialToIfIndexAndNameMap.get(deviceSerial);
		}

		// Never returns null: an unknown device gets the shared empty mapping. The lookup is done
		// under the lock and the fallback outside it.
		if (ifIndexAndNameMapping != null) {
			return ifIndexAndNameMapping;
		}

		return InterfaceIndexAndNameMapping.getEmptyInstance();
	}

	@Override
	public Long getInterfaceBandwidth(InterfaceId interfaceId) {
		ValidationUtils.checkNull(interfaceId);

		synchronized (DATA_LOCK) {
			// Reentrant call into getInterfaceModel. Null is returned when the interface is
			// unknown.
			TopologyInterfaceModel interfaceModel = getInterfaceModel(interfaceId);

			if (interfaceModel != null) {
				return interfaceModel.getBandwidth();
			}
		}

		return null;
	}

	@Override
	public InterfaceIdBandwidthWrapper getInterfaceBandwidthWrapper(InterfaceId interfaceId) {
		ValidationUtils.checkNull(interfaceId);

		// Starts from the same fallback as addOrUpdateDevices and is replaced by the model's
		// bandwidth when the interface is found. Unlike the subnet wrapper, this reads the current
		// model on every call.
		Long bandwidth = 4294967295L;

		// synchronize for interface model access
		synchronized (DATA_LOCK) {
			TopologyInterfaceModel interfaceModel = getInterfaceModel(interfaceId);

			if (interfaceModel != null) {
				bandwidth = interfaceModel.getBandwidth();
			}
		}

		return new InterfaceIdBandwidthWrapper(interfaceId, bandwidth);
	}

	@Override
	public boolean hasDevice(DeviceSerial deviceSerial) {
		ValidationUtils.checkNull(deviceSerial);

		synchronized (DATA_LOCK) {
			// Presence is judged by the address cache, which add and remove keep in step with the
			// device.
			return deviceSerialToaddressCache.containsKey(deviceSerial);
		}
	}

	@Override
	public boolean hasDevice(Ipv4Address ipAddress) {
		ValidationUtils.checkNull(ipAddress);

		synchronized (DATA_LOCK) {
			return addressToDeviceSerialCache.containsKey(ipAddress);
		}
	}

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

	@Override
	public Ipv4Address getAssociatedIpAddress(InterfaceId interfaceId) {
		ValidationUtils.checkNull(interfaceId);

		synchronized (DATA_LOCK) {
			return interfaceIdToAddressCache.get(interfaceId);
		}
	}

	@Override
	public boolean hasInterface(Ipv4Address ipAddress) {
		ValidationUtils.checkNull(ipAddress);

		synchronized (DATA_LOCK) {
			Set<InterfaceId> interfaces = addressToInterfaceIdCache.get(ipAddress);
			return ((interfaces != null) && !interfaces.isEmpty());
		}
	}

	@Override
	public boolean hasInterface(InterfaceId interfaceId) {
		ValidationUtils.checkNull(interfaceId);

		synchronized (DATA_LOCK) {
			DeviceSerial deviceSerial = interfaceId.getDeviceSerial();

			Map<InterfaceId, InterfaceId> interfacesMap = deviceSerialToInterfacesMap.get(deviceSerial);
			// True for both an original id and its mapped aggregate id. containsValue is a linear
			// scan over the device's interface table.
			return ((interfacesMap != null) && (interfacesMap.containsKey(interfaceId) || interfacesMap
					.containsValue(interfaceId)));
		}
	}

	@Override
	public InterfaceId getAssociatedInterface(DeviceSerial deviceSerial, Ipv4Address ipAddress) {
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(ipAddress);

		synchronized (DATA_LOCK) {
			// Per-device lookup, so an address present on several devices resolves only to this
			// device's interface.
			Map<Ipv4Address, InterfaceId> ipAddressToInterfaceMap = deviceToAddressToInterfaceIdCache.get
					(deviceSerial);

			if (ipAddressToInterfaceMap != null) {
				return ipAddressToInterfaceMap.get(ipAddress);
			}
		}
		return null;
	}

	@Override
	public Set<InterfaceId> getAssociatedInterfaces(Ipv4Address ipAddress) {
		ValidationUtils.checkNull(ipAddress);

		synchronized (DATA_LOCK) {
			Set<InterfaceId> interfaces = addressToInterfaceIdCache.get(ipAddress);
			if ((interfaces != null) && !interfaces.isEmpty()) {
				// Returns an unmodifiable copy. An unknown or empty address yields the shared
				// empty set.
				return Collections.unmodifiableSet(new LinkedHashSet<>(interfaces));
			}
		}

		return Collections.EMPTY_SET;
	}

	@Override
	public Set<InterfaceId> getAssociatedInterfaces(Ipv4Subnet subnet) {
		ValidationUtils.checkNull(subnet);

		synchronized (DATA_LOCK) {
			Map<InterfaceId, InterfaceIdBandwidthWrapper> subnetToInterfacesMap = subnetToInterfaceIdsCache.get
					(subnet);
			if ((subnetToInterfacesMap != null) && !subnetToInterfacesMap.isEmpty()) {
				// Returns a mutable copy of the member ids in insertion order.
				return new LinkedHashSet<>(subnetToInterfacesMap.keySet());
			}
		}

		return Collections.emptySet();
	}

	@Override
	public Set<InterfaceIdBandwidthWrapper> getAssociatedInterfacesBw(Ipv4Subnet subnet) {
		ValidationUtils.checkNull(subnet);

		synchronized (DATA_LOCK) {
			Map<InterfaceId, InterfaceIdBandwidthWrapper> interfaces = subnetToInterfaceIdsCache.get(subnet);
			if ((interfaces != null) && !interfaces.isEmpty()) {
				return Collections.unmodifiableSet(new LinkedHashSet<>(interfaces.values()));
			}
		}

		return Collections.EMPTY_SET;
	}

	@Override
	public boolean isExclusiveSubnet(InterfaceId interfaceId, Ipv4Subnet subnet) {
		ValidationUtils.checkNull(interfaceId);
		ValidationUtils.checkNull(subnet);
		synchronized (DATA_LOCK) {
			Map<InterfaceId, InterfaceIdBandwidthWrapper> interfaces = subnetToInterfaceIdsCache.get(subnet);
			if ((interfaces == null) || interfaces.isEmpty()) {
				return false;
			}
			// Exclusive means the subnet has exactly this one member. Example: with only X as a
			// member, the result is true for X; with X and Y, it is false for both.
			return ((interfaces.size() == 1) && interfaces.containsKey(interfaceId));
		}
	}

	/**
	 * Saves the given map for interface ID connection pairs and returns the
	 * previous map in a thread safe manner.
	 *
	 * @param ifIdConnectionPairsMap the new connection pairs map
	 * @return the previous connection pairs map
	 */
	public Map<InterfaceId, InterDeviceInterfaceIdConnection> setInterfaceIdConnectionPairsMap(Map<InterfaceId,
			InterDeviceInterfaceIdConnection> ifIdConnectionPairsMap) {
		Map<InterfaceId, InterDeviceInterfaceIdConnection> previousIfIdConnectionPairsMap;

		synchronized (DATA_LOCK) {
			// The caller receives the previous map object itself, which the model no longer
			// references. The new map is copied, so later changes by the caller do not reach the
			// model.
			previousIfIdConnectionPairsMap = this.ifIdConnectionPairsMap;
			this.ifIdConnectionPairsMap = new LinkedHashMap<>(ifIdConnectionPairsMap);
		}

		return previousIfIdConnectionPairsMap;
	}

	@Override
	public Map<InterfaceId, InterDeviceInterfaceIdConnection> getInterfaceIdConnectionPairsMap() {
		Map<InterfaceId, InterDeviceInterfaceIdConnection> ifIdConnectionPairsMap;

		synchronized (DATA_LOCK) {
			ifIdConnectionPairsMap = new LinkedHashMap<>(this.ifIdConnectionPairsMap);
		}

		// Copied under the lock and wrapped read-only, so later replacements or removals don't
		// show through.
		return Collections.unmodifiableMap(ifIdConnectionPairsMap);
	}

	@Override
	public boolean hasConnectedToInterfaceId(InterfaceId interfaceId) {
		InterfaceId connectedInterfaceId = getConnectedToInterfaceId(interfaceId);

		return (connectedInterfaceId != null);
	}

	@Override
	public InterfaceId getConnectedToInterfaceId(InterfaceId interfaceId) {
		InterDeviceInterfaceIdConnection connectionPair;

		synchronized (DATA_LOCK) {
			// Only the lookup needs the lock; the pair is read outside it.
			connectionPair = ifIdConnectionPairsMap.get(interfaceId);
		}

		if (connectionPair != null) {
			// Returns the opposite end: for pair (A1, B7), looking up A1 gives B7 and looking up
			// B7 gives A1.
			if (connectionPair.getInterface1().equals(interfaceId)) {
				return connectionPair.getInterface2();
			}

			return connectionPair.getInterface1();
		}

		return null;
	}

	/**
	 * Adds/replaces the given trunk links to the maps for the given device
	 * serial.
	 *
	 * @param deviceSerial the device serial
	 * @param trunkLinks the new trunk links
	 * @return The previous trunk links.
	 */
	public List<InterDeviceTrunkLink> setInterDeviceTrunkLinks(DeviceSerial deviceSerial, List<InterDeviceTrunkLink>
			trunkLinks) {
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(trunkLinks);

		List<InterDeviceTrunkLink> previousLinks;

		synchronized (DATA_LOCK) {
			// Stored as an unmodifiable copy, so the caller's list can change afterwards without
			// affecting the model. The snapshot of all links is reset on every call.
			List<InterDeviceTrunkLink> trunkLinksCopy = Collections.unmodifiableList(new ArrayList<>(trunkLinks));
			previousLinks = deviceInterDeviceLinksMap.put(deviceSerial, trunkLinksCopy);
			deviceInterDeviceLinksMapCopy = null;
		}

		// Change the return to empty list rather than null
		if (previousLinks == null) {
			previousLinks = Collections.emptyList();
		}

		return previousLinks;
	}

	/**
	 * Replaces the inter-device trunk links in maps with the given map.
	 *
	 * @param deviceTrunkLinksMap the new trunk links per device serial
	 * @return The previous trunk links of the given devices.
	 */
	public List<InterDeviceTrunkLink> setInterDeviceTrunkLinks(Map<DeviceSerial,
			List<InterDeviceTrunkLink>> deviceTrunkLinksMap) {
		ValidationUtils.checkNull(deviceTrunkLinksMap);

		Set<InterDeviceTrunkLink> previousTrunkLinks = new LinkedHashSet<>();

		synchronized (DATA_LOCK) {
			for (Map.Entry<DeviceSerial, List<InterDeviceTrunkLink>> entry : deviceTrunkLinksMap.entrySet()) {
				DeviceSerial deviceSerial = entry.getKey();
				List<InterDeviceTrunkLink> newTrunkLinks = entry.getValue();

				// Calls the single-device setter while already holding the lock, which the
				// reentrant monitor allows. That setter turns a missing entry into an empty list,
				// so its result is never null.
				List<InterDeviceTrunkLink> previousDeviceTrunkLinks = setInterDeviceTrunkLinks(deviceSerial,
						newTrunkLinks);

				if (previousDeviceTrunkLinks != null) {
					previousTrunkLinks.addAll(previousDeviceTrunkLinks);
				}
			}
		}

		// Collected in a LinkedHashSet, so links equal to one another across devices are returned
		// once, in first-seen order.
		return new ArrayList<>(previousTrunkLinks);
	}

	@Override
	public List<InterDeviceTrunkLink> getDeviceInterDeviceTrunkLinks(DeviceSerial deviceSerial) {
		ValidationUtils.checkNull(deviceSerial);

		synchronized (DATA_LOCK) {
			// Returns the stored unmodifiable list, or null for a device with no links set.
			return deviceInterDeviceLinksMap.get(deviceSerial);
		}
	}

	@Override
	public Map<DeviceSerial, List<InterDeviceTrunkLink>> getAllInterDeviceTrunkLinks() {
		// Same snapshot scheme as the device serials: a stale slot is rebuilt under the lock. The
		// outer map is an unmodifiable copy, and the lists inside it are the stored unmodifiable
		// ones.
		Map<DeviceSerial, List<InterDeviceTrunkLink>> linksMapCopy = deviceInterDeviceLinksMapCopy;
		if (linksMapCopy == null) {
			synchronized (DATA_LOCK) {
				linksMapCopy = Collections.unmodifiableMap(new LinkedHashMap<>(deviceInterDeviceLinksMap));
				deviceInterDeviceLinksMapCopy = linksMapCopy;
			}
		}

		return linksMapCopy;
	}

	/**
	 * Removes the inter-device trunk links for the given device serial from the model.
	 *
	 * @param deviceSerial the device serial
	 * @return The now removed trunk links which were modeled for the given device
	 * serial.
	 */
	public List<InterDeviceTrunkLink> removeInterDeviceTrunkLinks(DeviceSerial deviceSerial) {
		ValidationUtils.checkNull(deviceSerial);

		return removeInterDeviceTrunkLinks(Collections.singletonList(deviceSerial));
	}

	/**
	 * Removes the inter-device trunk links for the given device serials from the model.
	 *
	 * @param deviceSerials the device serials
	 * @return The now removed trunk links which were modeled for the given
	 * device serials.
	 */
	public List<InterDeviceTrunkLink> removeInterDeviceTrunkLinks(List<DeviceSerial> deviceSerials) {
		ValidationUtils.checkNull(deviceSerials);

		List<InterDeviceTrunkLink> removedTrunkLinks = new ArrayList<>();

		synchronized (DATA_LOCK) {
			for (DeviceSerial deviceSerial : deviceSerials) {
				List<InterDeviceTrunkLink> removedDeviceTrunkLinks = deviceInterDeviceLinksMap.remove(deviceSerial);

				if (removedDeviceTrunkLinks != null) {
					// The snapshot is reset only when something was actually removed.
					deviceInterDeviceLinksMapCopy = null;
					removedTrunkLinks.addAll(removedDeviceTrunkLinks);
				}
			}
		}

		return removedTrunkLinks;
	}

	public void setDeviceTunnelInterfacesMap(DeviceSerial deviceSerial, Map<InterfaceId, InterfaceIdPair> ifIdPairsMap) {
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(ifIdPairsMap);

		synchronized (DATA_LOCK) {
			// Stored as an immutable map so the returned reference can be handed out without
			// copying.
			deviceTunnelInterfacesMap.put(deviceSerial, CollectionUtils.toImmutableMap(ifIdPairsMap));
		}
	}

	@Override
	public Map<InterfaceId, InterfaceIdPair> getDeviceTunnelInterfacesMap(DeviceSerial deviceSerial) {
		ValidationUtils.checkNull(deviceSerial);

		synchronized (DATA_LOCK) {
			Map<InterfaceId, InterfaceIdPair> tunnelInterfacesMap = deviceTunnelInterfacesMap.get(deviceSerial);

			// Empty and missing maps both yield the shared empty map, so callers never get null.
			if (tunnelInterfacesMap != null && !tunnelInterfacesMap.isEmpty()) {
				return tunnelInterfacesMap;
			}
		}

		return Collections.EMPTY_MAP;
	}

	@Override
	public Set<InterfaceIdPair> getDeviceTunnelAssociationPairs(DeviceSerial deviceSerial) {
		Map<InterfaceId, InterfaceIdPair> tunnelInterfacesMap = getDeviceTunnelInterfacesMap(deviceSerial);

		if (tunnelInterfacesMap != null && !tunnelInterfacesMap.isEmpty()) {
			return CollectionUtils.toImmutableSet(tunnelInterfacesMap.values());
		}

		return Collections.EMPTY_SET;
	}

	@Override
	public boolean hasTunnelAssociation(InterfaceId interfaceId) {
		ValidationUtils.checkNull(interfaceId);
		DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
		Map<InterfaceId, InterfaceIdPair> tunnelInterfacePairsMap = getDeviceTunnelInterfacesMap(deviceSerial);
		// The device is taken from the id, and the id itself must be a key of that device's tunnel
		// map.
		return tunnelInterfacePairsMap.containsKey(interfaceId);
	}

	@Override
	public Ipv4Subnet getAssociatedSubnet(InterfaceId interfaceId) {
		ValidationUtils.checkNull(interfaceId);
		synchronized (DATA_LOCK) {
			return interfaceIdToSubnetCache.get(interfaceId);
		}
	}

	@Override
	public boolean hasSubnet(Ipv4Subnet subnet) {
		ValidationUtils.checkNull(subnet);

		synchronized (DATA_LOCK) {
			Map<InterfaceId, InterfaceIdBandwidthWrapper> interfaces = subnetToInterfaceIdsCache.get(subnet);
			return ((interfaces != null) && !interfaces.isEmpty());
		}
	}

	/**
	 * Every device's associations are recomputed on their next request.
	 */
	protected void resetAllAssociatedElements() {
		synchronized (DATA_LOCK) {
			deviceToAssociatedElementsMap.clear();
		}
	}

	private void resetDeviceAssociatedElements(DeviceSerial deviceSerial) {
		synchronized (DATA_LOCK) {
			deviceToAssociatedElementsMap.remove(deviceSerial);
		}
	}

	@Override
	public AssociatedTopologyElements getAssociatedElements(DeviceSerial deviceSerial) {
		ValidationUtils.checkNull(deviceSerial);

		// Timing is taken only when debug logging is on; otherwise the start time stays 0.
		long startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0L;

		synchronized (DATA_LOCK) {
			AssociatedTopologyElements deviceElements = deviceToAssociatedElementsMap.get(deviceSerial);

			if (deviceElements == null) {
				// Computed for every element type, for this single device, with this model passed
				// as the data source. The calculation runs while the lock is held, so no model
				// change can interleave with it.
				deviceElements = AssociatedTopologyElementsFactory.getAssociatedTopologyElements(new HashSet<>(
						EnumSet.allOf(AssociatedTopologyElementsFactory.ElementType.class)),
						Collections.singleton(deviceSerial), this);
				deviceToAssociatedElementsMap.put(deviceSerial, deviceElements);
			}

			logAssociationCalculationStatistic(startTime, () -> "Associated elements for " + deviceSerial
					.getSerialString());

			return deviceElements;
		}
	}

	@Override
	public AssociatedTopologyElements getAssociatedElements(Collection<DeviceSerial> deviceSerials) {
		ValidationUtils.checkNull(deviceSerials);

		long startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0L;

		synchronized (DATA_LOCK) {
			// TODO: Don't do caching for now as these could be variarions of seleceted devices in our view. (A more
			// thorough caching algorithm would have to be written to handles these situations, thus this might be a
			// performance bottleneck. TBD later)
			AssociatedTopologyElements devicesElements = AssociatedTopologyElementsFactory
					.getAssociatedTopologyElements(new HashSet<>(EnumSet.allOf(
							AssociatedTopologyElementsFactory.ElementType.class)), deviceSerials, this);

			logAssociationCalculationStatistic(startTime, () -> "Associated elements for " + deviceSerials);
			return devicesElements;
		}
	}

	@Override
	public InterfaceIdBandwidthWrapper getInterfaceBandwithWrapperForSubnet(Ipv4Subnet subnet, InterfaceId
			interfaceId) {
		ValidationUtils.checkNull(subnet);
		ValidationUtils.checkNull(interfaceId);

		synchronized (DATA_LOCK) {
			Map<InterfaceId, InterfaceIdBandwidthWrapper> subnetInterfaceBandwidthMap = subnetToInterfaceIdsCache.get
					(subnet);
			if ((subnetInterfaceBandwidthMap != null) && !subnetInterfaceBandwidthMap.isEmpty()) {
				// Returns the wrapper captured when the device was added, including the fallback
				// bandwidth for interfaces that reported none.
				return subnetInterfaceBandwidthMap.get(interfaceId);
			}
		}

		return null;
	}

	@Override
	public Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> getSubnetToInterfaceBandwidthsMap() {
		// Builds a subnet-to-wrappers map in subnet insertion order, each set a fresh copy. With
		// no subnets, the shared empty map is returned.
		if (subnetToInterfaceIdsBwCacheCopy == null) {
			synchronized (DATA_LOCK) {
				if (!subnetToInterfaceIdsCache.isEmpty()) {
					Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> subnetToInterfacesMap = new LinkedHashMap<>
							(subnetToInterfaceIdsCache.size());

					for (Map.Entry<Ipv4Subnet, Map<InterfaceId, InterfaceIdBandwidthWrapper>> entry :
							subnetToInterfaceIdsCache.entrySet()) {
						Ipv4Subnet subnet = entry.getKey();
						Map<InterfaceId, InterfaceIdBandwidthWrapper> interfaceIdToBandwidthMap = entry.getValue();

								subnetToInterfacesMap.put(subnet, new LinkedHashSet<>(interfaceIdToBandwidthMap.values
										()));
					}

					return subnetToInterfacesMap;
				}
			}

			return Collections.EMPTY_MAP;
		}

		return subnetToInterfaceIdsBwCacheCopy;
	}

	@Override
	public Set<Ipv4Subnet> getAllSubnets() {
		synchronized (DATA_LOCK) {
			if (!subnetToInterfaceIdsCache.isEmpty()) {
				return new LinkedHashSet<>(subnetToInterfaceIdsCache.keySet());
			}
		}

		return Collections.EMPTY_SET;
	}

	@Override
	public boolean hasAssociatedInterfaces(Ipv4Subnet subnet) {
		ValidationUtils.checkNull(subnet);

		// Delegates to the bandwidth lookup, which returns an empty set for an unknown subnet.
		Set<InterfaceIdBandwidthWrapper> associatedInterfaces = getAssociatedInterfacesBw(subnet);

		return !associatedInterfaces.isEmpty();
	}

	@Override
	public boolean hasAssociatedSubnet(InterfaceId interfaceId) {
		ValidationUtils.checkNull(interfaceId);

		synchronized (DATA_LOCK) {
			Ipv4Subnet subnet = interfaceIdToSubnetCache.get(interfaceId);

			return (subnet != null);
		}
	}

	@Override
	public boolean vertexExists(Object vertex) {
		// Dispatches on the vertex kind. Devices are checked by recorded address, interfaces by
		// original or mapped id, and subnets by non-empty membership. Any other type throws
		// IllegalArgumentException.
		if (vertex instanceof DeviceSerial) {
			DeviceSerial deviceSerial = (DeviceSerial) vertex;

			return hasDevice(deviceSerial);
		} else if (vertex instanceof InterfaceId) {
			InterfaceId interfaceId = (InterfaceId) vertex;

			return hasInterface(interfaceId);
		} else if (vertex instanceof Ipv4Subnet) {
			Ipv4Subnet subnet = (Ipv4Subnet) vertex;

			return hasSubnet(subnet);
		}

		throw new IllegalArgumentException("Currently unsupported vertex type: " + vertex.getClass().getName());
	}

	@Override
	public boolean isValidVertex(Object vertex) {
		// Same checks as vertexExists, but the vertex is passed to the null check first.
		ValidationUtils.checkNull(vertex);

		if (vertex instanceof DeviceSerial) {
			return hasDevice((DeviceSerial) vertex);
		} else if (vertex instanceof InterfaceId) {
			return hasInterface((InterfaceId) vertex);
		} else if (vertex instanceof Ipv4Subnet) {
			return hasSubnet((Ipv4Subnet) vertex);
		}

		throw new IllegalArgumentException("Unexpected vertex type: " + vertex.getClass().getName());
	}

	@Override
	public Object getRemappedElement(Object topologyElement) {
		// Every element, subnets included, is returned unchanged.
		synchronized (DATA_LOCK) {
			if (topologyElement != null) {
				// NOTE: there is no need remap for now
				if (topologyElement instanceof Ipv4Subnet) {
					Ipv4Subnet subnet = (Ipv4Subnet) topologyElement;
				}
			}
		}

		return topologyElement;
	}
}
