/*
 * Records the raw health of one monitored device and its interfaces, VLAN access ports and
 * per-interface classes, and works out from those records the status reported for the device and
 * each component. Setters such as setInterfaceDrops, setAccessPortDrops, setHasClassDrops and the
 * admin/op status setters fill the sets and lazy maps below. The getTrue*Status methods combine
 * that state in a fixed order of precedence: loading, then a down device, then a down interface,
 * then disabled polling, then CPU or memory health, then drops. The update* methods copy the
 * results onto the shared monitor model objects. Only the two loaded-state fields are read and
 * written under LOADED_STATE_LOCK.
 */
package com.melritix.lanet.server.monitormodel;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.device.LoadedState;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.collections15.Factory;
import org.apache.commons.collections15.map.LazyMap;

/**
 * Tracks the status of the various components of a monitored Qos Node device
 * and converts detailed status information about devices to the appropriate
 * true status codes that should be reported to the user
 * <p>
 * The loaded state fields are guarded by LOADED_STATE_LOCK.
 */
final class DeviceStatusModel {
	
	/**
	 * Raw status as last set from outside. getTrueDeviceStatus returns it unchanged only when no
	 * higher-precedence condition applies, and setDeviceLoading resets it to LOADING.
	 */
	private QosNodeStatus deviceStatus = QosNodeStatus.NORMAL;

	/**
	 * Either flag being false makes the true device status CRITICAL, unless the device is loading,
	 * down or not polled.
	 */
	private boolean deviceCpuHealthy = true;
	private boolean deviceMemoryHealthy = true;
	
	// Is polling enabled for the device?  If not return status as INACTIVE
	private boolean devicePollEnabled = true;

	/**
	 * Lazy map: looking up an unknown interface name creates and stores an InterfaceInfo whose
	 * admin and op status are NORMAL, so status getters never see null for a new name.
	 */
	private final Map<String, InterfaceInfo> interfaceInfoMap = makeInterfaceInfoMap();

	/**
	 * Names of interfaces reporting drops in each direction. Names stay here while an interface is
	 * down, and the query methods skip them, so drops reappear as soon as the interface comes back
	 * up.
	 */
	private final Set<String> inboundInterfacesWithDrops = new HashSet<>();
	private final Set<String> outboundInterfacesWithDrops = new HashSet<>();

	/**
	 * Interface name to direction to the names of classes with drops. Both levels are lazy, so any
	 * get(interfaceName).get(direction) returns a live, possibly empty, set.
	 */
	private final Map<String, Map<InterfaceDirection, Set<String>>> classesWithDrops = makeClassesWithDropsMap();
	
	/**
	 * Down sets kept in step with interfaceInfoMap by setInterfaceAdminStatus and
	 * setInterfaceOpStatus. The drop queries test these sets, and the interface status methods
	 * test InterfaceInfo.
	 */
	private final Set<String> adminDownInterfaces = new HashSet<>();
	private final Set<String> opDownInterfaces = new HashSet<>();

	/**
	 * VLAN index to the names of its access ports that have drops in that direction. Lazy, so an
	 * unknown index reads as an empty set.
	 */
	private final Map<Integer, Set<String>> inboundAccessPortsWithDrops = makeAccessPortDropsMap();
	private final Map<Integer, Set<String>> outboundAccessPortsWithDrops = makeAccessPortDropsMap();

	/**
	 * Guards only the two LoadedState fields. The other fields are read and written without it.
	 */
	private final Object LOADED_STATE_LOCK = new Object();
	@GuardedBy("LOADED_STATE_LOCK")
	private LoadedState configModelLoadedState = LoadedState.NOT_LOADED;
	@GuardedBy("LOADED_STATE_LOCK")
	private LoadedState hierarchyLoadedState = LoadedState.NOT_LOADED;

	/**
	 * Device-wide drop test. It counts only drops on interfaces or access ports that are neither
	 * admin nor operationally down.
	 */
	public boolean hasDeviceDrops() {
		return hasVlanDrops() || hasInterfaceDrops() || hasClassDrops();
	}

	/**
	 * Returns true at the first interface with drops that is not down. Example: "Gi0/1" has
	 * inbound drops but is admin down, so it is skipped, and the result is false unless some other
	 * up interface has drops.
	 */
	public boolean hasInterfaceDrops() {
		for (String inboundInterface : inboundInterfacesWithDrops) {
			if (!isInterfaceDown(inboundInterface)) {
				return true;
			}
		}

		for (String outboundInterface : outboundInterfacesWithDrops) {
			if (!isInterfaceDown(outboundInterface)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Down means down by either admin or operational status. Every drop query uses this check to
	 * ignore down components.
	 */
	private boolean isInterfaceDown(String interfaceName) {
		checkNull(interfaceName);
		return adminDownInterfaces.contains(interfaceName) || opDownInterfaces.contains(interfaceName);
	}

	/**
	 * A down interface reports no drops in either direction, whatever the drop sets hold.
	 */
	public boolean hasInterfaceDrops(String interfaceName) {
		checkNull(interfaceName);
		if (isInterfaceDown(interfaceName)) {
			return false;
		}
		return inboundInterfacesWithDrops.contains(interfaceName) || outboundInterfacesWithDrops.contains(interfaceName);
	}

	/**
	 * Same as the single-argument form but limited to the set for one direction.
	 */
	public boolean hasInterfaceDrops(String interfaceName, InterfaceDirection direction) {
		checkNull(interfaceName);
		checkNull(direction);

		if (isInterfaceDown(interfaceName)) {
			return false;
		}
		switch (direction) {
			case INPUT:
				return inboundInterfacesWithDrops.contains(interfaceName);

			case OUTPUT:
				return outboundInterfacesWithDrops.contains(interfaceName);

			default:
				throw new IllegalArgumentException("Invalid direction: " + direction);
		}
	}

	/**
	 * Scans every VLAN's access ports in both directions and is true at the first port with drops
	 * that is not down. VLANs are not grouped, so one up port anywhere is enough.
	 */
	public boolean hasVlanDrops() {
		for (Set<String> accessPorts : inboundAccessPortsWithDrops.values()) {
			for (String accessPort : accessPorts) {
				if (!isInterfaceDown(accessPort)) {
					return true;
				}
			}
		}

		for (Set<String> accessPorts : outboundAccessPortsWithDrops.values()) {
			for (String accessPort : accessPorts) {
				if (!isInterfaceDown(accessPort)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * get on the lazy maps creates an empty set for an unknown index, so an unknown VLAN returns
	 * false rather than failing, and leaves an empty entry behind.
	 */
	public boolean hasVlanDrops(Integer vlanIndex) {
		if (vlanIndex == null) {
			throw new IllegalArgumentException("vlanIndex is null");
		}
		for (String accessPort : this.inboundAccessPortsWithDrops.get(vlanIndex)) {
			if (!isInterfaceDown(accessPort)) {
				return true;
			}
		}
		for (String accessPort : this.outboundAccessPortsWithDrops.get(vlanIndex)) {
			if (!isInterfaceDown(accessPort)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The access-port set is chosen by direction. A port that is down does not count, even when it
	 * is listed with drops.
	 */
	public boolean hasVlanDrops(Integer vlanIndex, InterfaceDirection direction) {
		checkNull(vlanIndex);
		checkNull(direction);

		Set<String> accessPorts;

		switch (direction) {
			case INPUT:
				accessPorts = inboundAccessPortsWithDrops.get(vlanIndex);
				break;
			case OUTPUT:
				accessPorts = outboundAccessPortsWithDrops.get(vlanIndex);
				break;
			default:
				throw new IllegalArgumentException("Invalid direction: " + direction);
		}

		for (String accessPort : accessPorts) {
			if (!isInterfaceDown(accessPort)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Interfaces that are down are skipped entirely. For an up interface, any non-empty class set
	 * in either direction makes the result true.
	 */
	public boolean hasClassDrops() {
		for (Entry<String, Map<InterfaceDirection, Set<String>>> interfaceClassMapEntry : classesWithDrops
				.entrySet()) {
			if (isInterfaceDown(interfaceClassMapEntry.getKey())) {
				continue;
			}
			for (Set<String> classes : interfaceClassMapEntry.getValue().values()) {
				if (!classes.isEmpty()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The lazy lookup means an interface never given any classes yields an empty inner map and
	 * returns false.
	 */
	public boolean hasClassDrops(String interfaceName) {
		checkNull(interfaceName);
		if (isInterfaceDown(interfaceName)) {
			return false;
		}
		for (Set<String> classes : classesWithDrops.get(interfaceName).values()) {
			if (!classes.isEmpty()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True only when the given direction's class set on an up interface is non-empty.
	 */
	public boolean hasClassDrops(String interfaceName, InterfaceDirection direction) {
		checkNull(interfaceName);
		checkNull(direction);
		if (isInterfaceDown(interfaceName)) {
			return false;
		}
		return !classesWithDrops.get(interfaceName).get(direction).isEmpty();
	}

	/**
	 * A down interface yields an empty set even when classes are recorded, matching hasClassDrops.
	 * Otherwise the stored set is passed through CollectionUtils.toImmutableSet.
	 */
	public Set<String> getClassesWithDrops(String interfaceName, InterfaceDirection direction) {
		checkNull(interfaceName);
		checkNull(direction);
		if (isInterfaceDown(interfaceName)) {
			return CollectionUtils.toImmutableSet(new HashSet<>());
		}
		return CollectionUtils.toImmutableSet(classesWithDrops.get(interfaceName).get(direction));
	}

	/**
	 * Replaces the whole class set for one interface and direction. It clears and refills the live
	 * set rather than storing the caller's set, so the lazy map keeps owning it.
	 */
	public void setClassesWithDrops(String interfaceName, InterfaceDirection direction, Set<String> classes) {
		checkNull(interfaceName);
		checkNull(direction);
		checkNull(classes);

		classesWithDrops.get(interfaceName).get(direction).clear();
		classesWithDrops.get(interfaceName).get(direction).addAll(classes);
	}

	/**
	 * Adds or removes the name in the set for the direction. Repeating the same call leaves the
	 * set unchanged.
	 */
	public void setInterfaceDrops(String interfaceName, InterfaceDirection direction, boolean hasDrops) {
		checkNull(interfaceName);
		checkNull(direction);

		Set<String> interfacesWithDrops;

		switch (direction) {
			case INPUT:
				interfacesWithDrops = inboundInterfacesWithDrops;
				break;
			case OUTPUT:
				interfacesWithDrops = outboundInterfacesWithDrops;
				break;
			default:
				throw new IllegalArgumentException("Invalid direction: " + direction);
		}

		if (hasDrops) {
			interfacesWithDrops.add(interfaceName);
		} else {
			interfacesWithDrops.remove(interfaceName);
		}
	}

	/**
	 * Marks one access port of a VLAN as having drops or not, in one direction. The VLAN's set is
	 * created on first use.
	 */
	public void setAccessPortDrops(Integer vlanIndex, InterfaceDirection direction, String interfaceName,
			boolean hasDrops) {
		checkNull(vlanIndex);
		checkNull(direction);

		Map<Integer, Set<String>> accessPortsWithDrops;

		switch (direction) {
			case INPUT:
				accessPortsWithDrops = inboundAccessPortsWithDrops;
				break;
			case OUTPUT:
				accessPortsWithDrops = outboundAccessPortsWithDrops;
				break;
			default:
				throw new IllegalArgumentException("Invalid direction: " + direction);
		}

		if (hasDrops) {
			accessPortsWithDrops.get(vlanIndex).add(interfaceName);
		} else {
			accessPortsWithDrops.get(vlanIndex).remove(interfaceName);
		}
	}

	/**
	 * Toggles a single class in the class set for one interface and direction, unlike
	 * setClassesWithDrops, which replaces the whole set.
	 */
	public void setHasClassDrops(String interfaceName, InterfaceDirection direction, String className,
			boolean hasDrops) {
		checkNull(interfaceName);
		checkNull(direction);
		checkNull(className);

		Set<String> classes = classesWithDrops.get(interfaceName).get(direction);

		if (hasDrops) {
			classes.add(className);
		} else {
			classes.remove(className);
		}
	}

	/**
	 * Removes every trace of the interface: drop and down sets, its class map, its entry in every
	 * VLAN's access-port sets, and its InterfaceInfo. A later lookup by the same name recreates
	 * default entries through the lazy maps.
	 */
	public void removeInterface(String interfaceName) {
		checkNull(interfaceName);

		inboundInterfacesWithDrops.remove(interfaceName);
		outboundInterfacesWithDrops.remove(interfaceName);
		adminDownInterfaces.remove(interfaceName);
		opDownInterfaces.remove(interfaceName);

		classesWithDrops.remove(interfaceName);

		for (Set<String> accessPorts : inboundAccessPortsWithDrops.values()) {
			accessPorts.remove(interfaceName);
		}

		for (Set<String> accessPorts : outboundAccessPortsWithDrops.values()) {
			accessPorts.remove(interfaceName);
		}
		
		interfaceInfoMap.remove(interfaceName); // Remove entry from map if it exists
	}

	/**
	 * Drops both directions' access-port sets for the VLAN. A later query for that index sees a
	 * fresh empty set.
	 */
	public void removeVlan(Integer vlanIndex) {
		checkNull(vlanIndex);
		inboundAccessPortsWithDrops.remove(vlanIndex);
		outboundAccessPortsWithDrops.remove(vlanIndex);
	}

	/**
	 * Clears the class set for the direction but keeps the interface's entry, so other-direction
	 * classes and interface drops are untouched.
	 */
	public void removePolicy(String interfaceName, InterfaceDirection direction) {
		checkNull(interfaceName);
		checkNull(direction);

		classesWithDrops.get(interfaceName).get(direction).clear();
	}

	public void setRawDeviceStatus(QosNodeStatus status) {
		checkNull(status);
		this.deviceStatus = status;
	}

	/**
	 * Returns LOADING until both loads have finished (succeeded or failed). After that it returns
	 * the stored status without applying polling, health or drop rules.
	 */
	public QosNodeStatus getRawDeviceStatus() {
		if (!isDeviceLoaded()) {
			return QosNodeStatus.LOADING;
		} else {
			return this.deviceStatus;
		}
	}
	
	public void setDeviceCpuHealthy(boolean deviceCpuHealthy) {
		this.deviceCpuHealthy = deviceCpuHealthy;
	}

	public void setDeviceMemoryHealthy(boolean deviceMemoryHealthy) {
		this.deviceMemoryHealthy = deviceMemoryHealthy;
	}
	
	public boolean isDeviceCpuHealthy() {
		return deviceCpuHealthy;
	}

	public boolean isDeviceMemoryHealthy() {
		return deviceMemoryHealthy;
	}
	
	public void setDevicePollEnabled(boolean devicePollEnabled) {
		this.devicePollEnabled = devicePollEnabled;
	}
	
	public boolean isDevicePollEnabled() {
		return devicePollEnabled;
	}
	
	/**
	 * Any status other than DOWN takes the interface out of the admin-down set. The status is then
	 * stored in InterfaceInfo, creating the entry if needed.
	 */
	public void setInterfaceAdminStatus(String interfaceName, QosNodeStatus adminStatus) {
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}

		if (adminStatus == null) {
			throw new IllegalArgumentException("adminStatus is null");
		}

		if (adminStatus == QosNodeStatus.DOWN) {
			adminDownInterfaces.add(interfaceName);
		} else {
			adminDownInterfaces.remove(interfaceName);
		}
		interfaceInfoMap.get(interfaceName).setAdminStatus(adminStatus);
	}

	/**
	 * Same pattern as setInterfaceAdminStatus, but for the operational-down set and
	 * InterfaceInfo's op status.
	 */
	public void setInterfaceOpStatus(String interfaceName, QosNodeStatus opStatus) {
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}

		if (opStatus == null) {
			throw new IllegalArgumentException("opStatus is null");
		}

		if (opStatus == QosNodeStatus.DOWN) {
			opDownInterfaces.add(interfaceName);
		} else {
			opDownInterfaces.remove(interfaceName);
		}
		interfaceInfoMap.get(interfaceName).setOpStatus(opStatus);
	}

	/**
	 * An interface with no recorded status reads as NORMAL through the lazy InterfaceInfo default.
	 */
	public QosNodeStatus getInterfaceAdminStatus(String interfaceName) {
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		return interfaceInfoMap.get(interfaceName).getAdminStatus();
	}

	public QosNodeStatus getInterfaceOpStatus(String interfaceName) {
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		return interfaceInfoMap.get(interfaceName).getOpStatus();
	}

	/**
	 * Checks are in precedence order. Example: after setDeviceLoading(false) and then
	 * setConfigModelLoaded(true) and setHierarchyLoaded(true), deviceStatus is still LOADING, so
	 * LOADING is returned until setRawDeviceStatus changes it.
	 */
	public QosNodeStatus getTrueDeviceStatus() {
		if (!isDeviceLoaded()) {
			return QosNodeStatus.LOADING;
		} else if (isDeviceLoaded() && hierarchyLoadedState == LoadedState.FAILED) {
			return QosNodeStatus.DOWN;
		} else if (deviceStatus == QosNodeStatus.LOADING || deviceStatus == QosNodeStatus.DOWN) {
			// a loading or down device reports its raw status regardless of polling
			return deviceStatus;
		}

		// Polling is checked only after the raw LOADING/DOWN case, so a down device stays DOWN
		// even when polling is disabled.
		if (!devicePollEnabled) {
			return QosNodeStatus.INACTIVE;
		}

		// Health outranks drops: an unhealthy device with drops reports CRITICAL, not CONGESTED.
		if(!deviceCpuHealthy || !deviceMemoryHealthy){
			return QosNodeStatus.CRITICAL;
		}

		// If the raw status was set to something other than NORMAL, such as CRITICAL, it is
		// returned here when there are no drops.
		if (hasDeviceDrops()) {
			return QosNodeStatus.CONGESTED;
		} else {
			return deviceStatus;
		}
	}

	/**
	 * Order: LOADING, then device DOWN, then interface DOWN, then INACTIVE when polling is off,
	 * then CONGESTED if interface or class drops exist in either direction, else NORMAL.
	 */
	public QosNodeStatus getTrueInterfaceStatus(String interfaceName) {
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}

		if (!isDeviceLoaded()) {
			return QosNodeStatus.LOADING;
		} else if (getTrueDeviceStatus() == QosNodeStatus.DOWN) {
			// a down device takes precedence over its components
			return getTrueDeviceStatus();
		} else {
			// The lazy lookup means an unknown interface is treated as up with no drops and
			// reports NORMAL.
			final InterfaceInfo interfaceInfo = interfaceInfoMap.get(interfaceName);
			if (QosNodeStatus.DOWN == interfaceInfo.getAdminStatus() || QosNodeStatus.DOWN == interfaceInfo.getOpStatus()) {
				return QosNodeStatus.DOWN;
			} else {
				if (!devicePollEnabled) {
					return QosNodeStatus.INACTIVE;
				}
				return (hasInterfaceDrops(interfaceName) || hasClassDrops(interfaceName)) ? QosNodeStatus.CONGESTED : QosNodeStatus.NORMAL;
			}
		}
	}

	/**
	 * Same precedence as the single-argument form, but drops count only for the given direction.
	 */
	public QosNodeStatus getTrueInterfaceStatus(String interfaceName, InterfaceDirection direction) {
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}

		if (direction == null) {
			throw new IllegalArgumentException("direction is null");
		}

		if (!isDeviceLoaded()) {
			return QosNodeStatus.LOADING;
		} else if (getTrueDeviceStatus() == QosNodeStatus.DOWN) {
			// a down device takes precedence over its components
			return getTrueDeviceStatus();
		} else {
			final InterfaceInfo interfaceInfo = interfaceInfoMap.get(interfaceName);
			if (interfaceInfo.isDown()) {
				return QosNodeStatus.DOWN;
			} else {
				if (!devicePollEnabled) {
					return QosNodeStatus.INACTIVE;
				}
				return (hasInterfaceDrops(interfaceName, direction) || hasClassDrops(interfaceName, direction)) ? QosNodeStatus.CONGESTED : QosNodeStatus.NORMAL;
			}
		}
	}

	/**
	 * VLANs have no down state of their own. After the device checks, only polling and access-port
	 * drops decide the result.
	 */
	public QosNodeStatus getTrueVlanStatus(Integer vlanIndex) {

		if (vlanIndex == null) {
			throw new IllegalArgumentException("vlanIndex is null");
		}

		if (!isDeviceLoaded()) {
			return QosNodeStatus.LOADING;
		} else if (getTrueDeviceStatus() == QosNodeStatus.DOWN) {
			// a down device takes precedence over its components
			return getTrueDeviceStatus();
		} else {
			if (!devicePollEnabled) {
				return QosNodeStatus.INACTIVE;
			}
			return hasVlanDrops(vlanIndex) ? QosNodeStatus.CONGESTED : QosNodeStatus.NORMAL;
		}
	}

	/**
	 * Direction-specific variant. Like the other VLAN queries, it creates an empty entry for an
	 * unknown index.
	 */
	public QosNodeStatus getTrueVlanStatus(Integer vlanIndex, InterfaceDirection direction) {
		if (vlanIndex == null) {
			throw new IllegalArgumentException("vlanIndex is null");
		}

		if (direction == null) {
			throw new IllegalArgumentException("direction is null");
		}

		if (!isDeviceLoaded()) {
			return QosNodeStatus.LOADING;
		} else if (getTrueDeviceStatus() == QosNodeStatus.DOWN) {
			// a down device takes precedence over its components
			return getTrueDeviceStatus();
		} else {
			if (!devicePollEnabled) {
				return QosNodeStatus.INACTIVE;
			}
			return hasVlanDrops(vlanIndex, direction) ? QosNodeStatus.CONGESTED : QosNodeStatus.NORMAL;
		}
	}

	/**
	 * Same precedence as the interface status methods, but only class drops count, not interface
	 * drops.
	 */
	public QosNodeStatus getTrueServicePolicyStatus(String interfaceName, InterfaceDirection direction) {
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}

		if (direction == null) {
			throw new IllegalArgumentException("direction is null");
		}

		if (!isDeviceLoaded()) {
			return QosNodeStatus.LOADING;
		} else if (getTrueDeviceStatus() == QosNodeStatus.DOWN) {
			// a down device takes precedence over its components
			return getTrueDeviceStatus();
		} else {
			final InterfaceInfo interfaceInfo = interfaceInfoMap.get(interfaceName);
			if (interfaceInfo.isDown()) {
				return QosNodeStatus.DOWN;
			} else {
				if (!devicePollEnabled) {
					return QosNodeStatus.INACTIVE;
				}
				return hasClassDrops(interfaceName, direction) ? QosNodeStatus.CONGESTED : QosNodeStatus.NORMAL;
			}
		}
	}

	/**
	 * Copies the computed device status, health flags and every kind of drop flag onto the router
	 * model. Each value is recomputed from current state.
	 */
	public void updateDevice(RouterMonitorModel router) {
		if (router == null) {
			throw new IllegalArgumentException("model is null");
		}

		router.setTrueStatus(getTrueDeviceStatus());

		router.setCPUHealthy(isDeviceCpuHealthy());
		router.setMemoryHealthy(isDeviceMemoryHealthy());
		router.setHasDrops(hasDeviceDrops());
		router.setHasIfDrops(hasInterfaceDrops());
		router.setHasClassDrops(hasClassDrops());
		router.setHasVlanDrops(hasVlanDrops());
	}

	/**
	 * The model's own name selects the state. Per-direction values are written for every
	 * InterfaceDirection constant, so both directions are always refreshed together.
	 */
	public void updateInterface(InterfaceMonitorModel interfac) {
		if (interfac == null) {
			throw new IllegalArgumentException("interfac is null");
		}

		final String interfaceName = interfac.getName();
		
		interfac.setTrueStatus(getTrueInterfaceStatus(interfaceName));
		interfac.setAdminStatus(getInterfaceAdminStatus(interfaceName));
		interfac.setOpStatus(getInterfaceOpStatus(interfaceName));

		for (InterfaceDirection direction : InterfaceDirection.values()) {
			interfac.setTrueStatus(direction, getTrueInterfaceStatus(interfaceName, direction));
			interfac.setHasIfDrops(direction, hasInterfaceDrops(interfaceName, direction));
			interfac.setHasClassDrops(direction, hasClassDrops(interfaceName, direction));
		}
	}

	/**
	 * The VLAN index is read from the model, and overall and per-direction status and drop flags
	 * are written back.
	 */
	public void updateVlan(VlanMonitorModel vlan) {
		if (vlan == null) {
			throw new IllegalArgumentException("model is null");
		}

		final Integer vlanIndex = vlan.getVlanIndex();

		vlan.setTrueStatus(getTrueVlanStatus(vlanIndex));

		for (InterfaceDirection direction : InterfaceDirection.values()) {
			vlan.setTrueStatus(direction, getTrueVlanStatus(vlanIndex, direction));
			vlan.setIfDrops(direction, hasVlanDrops(vlanIndex, direction));
		}
	}

	/**
	 * The policy is identified only by interface and direction. The model receives the computed
	 * status and the class names with drops.
	 */
	public void updateServicePolicy(ServicePolicyMonitorModel servicePolicy, String interfaceName,
			InterfaceDirection direction) {
		if (servicePolicy == null) {
			throw new IllegalArgumentException("model is null");
		}

		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}

		if (direction == null) {
			throw new IllegalArgumentException("direction is null");
		}

		servicePolicy.setTrueStatus(getTrueServicePolicyStatus(interfaceName, direction));
		servicePolicy.setClassesWithDrops(getClassesWithDrops(interfaceName, direction));
	}

	/**
	 * True only when both the config model and the hierarchy are LOADED or FAILED. For example,
	 * config LOADED with hierarchy LOADING gives false.
	 */
	public boolean isDeviceLoaded() {
		synchronized(LOADED_STATE_LOCK) {
			return (configModelLoadedState == LoadedState.LOADED || configModelLoadedState == LoadedState.FAILED)
					&& (hierarchyLoadedState == LoadedState.LOADED || hierarchyLoadedState == LoadedState.FAILED);
		}
	}

	/* A monitor-only device has its config model marked as loaded right away */
	public void setDeviceLoading(boolean isMonitorOnlyDevice) {
		// Written outside the lock. A monitor-only device starts with its config model already
		// LOADED, so only the hierarchy load must finish before the device counts as loaded.
		deviceStatus = QosNodeStatus.LOADING;
		synchronized(LOADED_STATE_LOCK) {
			configModelLoadedState = isMonitorOnlyDevice ? LoadedState.LOADED : LoadedState.LOADING;
			hierarchyLoadedState = LoadedState.LOADING;
		}
	}

	public LoadedState getConfigModelLoadedState() {
		synchronized (LOADED_STATE_LOCK) {
			return configModelLoadedState;
		}
	}

	/**
	 * A failed load still moves the state to a finished value (FAILED), which isDeviceLoaded
	 * accepts.
	 */
	public void setConfigModelLoaded(boolean loadSucceeded) {
		synchronized (LOADED_STATE_LOCK) {
			configModelLoadedState = loadSucceeded ? LoadedState.LOADED : LoadedState.FAILED;
		}
	}

	public LoadedState getHierarchyLoadedState() {
		synchronized (LOADED_STATE_LOCK) {
			return hierarchyLoadedState;
		}
	}

	/**
	 * A FAILED hierarchy is what makes getTrueDeviceStatus report DOWN.
	 */
	public void setHierarchyLoaded(boolean loadSucceeded) {
		synchronized (LOADED_STATE_LOCK) {
			hierarchyLoadedState = loadSucceeded ? LoadedState.LOADED : LoadedState.FAILED;
		}
	}

	/**
	 * Two-level lazy map: the outer factory builds a fresh inner lazy map per interface, and the
	 * inner factory builds a fresh HashSet per direction.
	 */
	private static Map<String, Map<InterfaceDirection, Set<String>>> makeClassesWithDropsMap() {
		return LazyMap.decorate(
				new HashMap<String, Map<InterfaceDirection, Set<String>>>(),
				(Factory<Map<InterfaceDirection, Set<String>>>) () -> {
					return LazyMap.decorate(
							new HashMap<InterfaceDirection, Set<String>>(),
							(Factory<Set<String>>) HashSet::new);
				}
		);
	}

	/**
	 * Each new interface name gets its own InterfaceInfo that starts as NORMAL/NORMAL.
	 */
	private static Map<String, InterfaceInfo> makeInterfaceInfoMap() {
		return LazyMap.decorate(
				new HashMap<String, InterfaceInfo>(),
				(Factory<InterfaceInfo>) () -> { return new InterfaceInfo(); }
		);
	}

	/**
	 * Called once per direction, so the inbound and outbound maps never share sets.
	 */
	private static Map<Integer, Set<String>> makeAccessPortDropsMap() {
		return LazyMap.decorate(new HashMap<Integer, Set<String>>(), (Factory<Set<String>>) HashSet::new);
	}

	/**
	 * Per-interface admin and op status. Both default to NORMAL and reject null.
	 */
	private static class InterfaceInfo {
		private QosNodeStatus adminStatus = QosNodeStatus.NORMAL;
		private QosNodeStatus opStatus = QosNodeStatus.NORMAL;

		public QosNodeStatus getAdminStatus() {
			return adminStatus;
		}

		public QosNodeStatus getOpStatus() {
			return opStatus;
		}

		/**
		 * Down if either status is DOWN, the same rule isInterfaceDown applies to the down sets.
		 */
		public boolean isDown() {
			return adminStatus == QosNodeStatus.DOWN || opStatus == QosNodeStatus.DOWN;
		}

		public void setAdminStatus(QosNodeStatus adminStatus) {
			if (adminStatus == null) {
				throw new IllegalArgumentException("adminStatus is null");
			}
			this.adminStatus = adminStatus;
		}

		public void setOpStatus(QosNodeStatus opStatus) {
			if (opStatus == null) {
				throw new IllegalArgumentException("opStatus is null");
			}
			this.opStatus = opStatus;
		}
	}
}
