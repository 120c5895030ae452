/*
 * Tracks, per device, the aggregate interfaces in the topology and the member aggregates each one
 * contains. An outer map keyed by device serial holds one inner map per device, keyed by an
 * InterfaceId built from serial and interface name. Any call that looks up a device creates its
 * inner map on first use, not only addDevice. Removing a member stores a rebuilt enclosing
 * aggregate with that member dropped.
 */
package com.melritix.lanet.client.ui.topology;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.topology.vertex.AggregateInterfaceId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the references between aggregate interfaces and their inner interfaces.
 * This class is thread-safe.
 */
@ThreadSafe
public class AggregateInterfacesCache {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Both levels are synchronized maps; compound steps also lock the outer map or the relevant
	 * device map.
	 */
	private final Map<DeviceSerial, Map<InterfaceId, AggregateInterfaceId>> aggregateInterfacesMap = Collections.synchronizedMap(new HashMap<DeviceSerial, Map<InterfaceId, AggregateInterfaceId>>());

	private Map<InterfaceId, AggregateInterfaceId> getDeviceAggregateInterfaceMap(DeviceSerial deviceSerial) {
		// Lookup and creation must be atomic so concurrent callers share the same device map
		synchronized (aggregateInterfacesMap) {
			Map<InterfaceId, AggregateInterfaceId> interfaces = aggregateInterfacesMap.get(deviceSerial);
			if (interfaces == null) {
				interfaces = Collections.synchronizedMap(new HashMap<InterfaceId, AggregateInterfaceId>());
				aggregateInterfacesMap.put(deviceSerial, interfaces);
			}
			return interfaces;
		}
	}

	public void addDevice(DeviceSerial deviceSerial) {
		ValidationUtils.checkNull(deviceSerial);
		getDeviceAggregateInterfaceMap(deviceSerial);
	}

	public void removeDevice(DeviceSerial deviceSerial) {
		ValidationUtils.checkNull(deviceSerial);
		// Drops every aggregate recorded for the device; a later lookup for the same serial
		// recreates an empty map.
		aggregateInterfacesMap.remove(deviceSerial);
	}

	public void addAggregateInterface(AggregateInterfaceId aggregateInterfaceId) {
		ValidationUtils.checkNull(aggregateInterfaceId);
		Map<InterfaceId, AggregateInterfaceId> interfaces = getDeviceAggregateInterfaceMap(aggregateInterfaceId.getDeviceSerial());
		// Replaces any aggregate already stored under the same serial and interface name.
		interfaces.put(new InterfaceId(aggregateInterfaceId.getDeviceSerial(), aggregateInterfaceId.getInterfaceName()), aggregateInterfaceId);
	}

	/**
	 * Remove the aggregate interface from the map containing the enclosured interface.
	 *
	 * @param aggregateInterfaceId The aggregate interface to remove
	 * @return The enclosing aggregate if any or null
	 */
	public AggregateInterfaceId removeAggregateInterface(AggregateInterfaceId aggregateInterfaceId) {
		ValidationUtils.checkNull(aggregateInterfaceId);
		AggregateInterfaceId enclosingInterface;
		Map<InterfaceId, AggregateInterfaceId> interfaces = getDeviceAggregateInterfaceMap(aggregateInterfaceId.getDeviceSerial());
		// Lookup and rewrite hold the device map's lock so concurrent removals see each other's
		// result.
		synchronized (interfaces) {
			// This nested call locks the same device map again, which Java monitors allow because
			// they are reentrant.
			enclosingInterface = getAggregateInterfaceContainingInterface(aggregateInterfaceId);
			if (enclosingInterface != null) {
				// Removal works on a copy, so the enclosing value's own set is left untouched, and
				// the LinkedHashSet keeps member order; e.g. enclosing ae0 with {ae1, ae2} minus
				// ae1 gives {ae2}.
				Set<AggregateInterfaceId> aggregateInterfaces =  new LinkedHashSet<>(enclosingInterface.getAggregateInterfaces());
				if (!aggregateInterfaces.remove(aggregateInterfaceId)) {
					LOGGER.debug("Aggregate interface {} not contained in enclosing interface {}", aggregateInterfaceId, enclosingInterface);
				}
				AggregateInterfaceId aggregateInterface = new AggregateInterfaceId(
						enclosingInterface.getDeviceSerial(),
						enclosingInterface.getInterfaceName(),
						enclosingInterface.getType(),
						aggregateInterfaces
				);
				// Overwrites the enclosing entry with the rebuilt value, while the caller still
				// receives the earlier enclosing instance.
				interfaces.put(new InterfaceId(aggregateInterface.getDeviceSerial(), aggregateInterface.getInterfaceName()), aggregateInterface);
			} else {
				// With no enclosing aggregate, the entry keyed by the given id itself is removed
				// instead.
				interfaces.remove(aggregateInterfaceId);
			}
		}
		return enclosingInterface;
	}

	public AggregateInterfaceId getAggregateInterface(InterfaceId interfaceId) {
		ValidationUtils.checkNull(interfaceId);
		Map<InterfaceId, AggregateInterfaceId> interfaces = getDeviceAggregateInterfaceMap(interfaceId.getDeviceSerial());
		// Returns null when the interface has no entry, and leaves an empty map behind for an
		// unknown device.
		return interfaces.get(interfaceId);
	}

	public AggregateInterfaceId getAggregateInterfaceContainingInterface(InterfaceId interfaceId) {
		ValidationUtils.checkNull(interfaceId);
		Map<InterfaceId, AggregateInterfaceId> interfaces = getDeviceAggregateInterfaceMap(interfaceId.getDeviceSerial());
		// Iterating a synchronized map's values requires holding its lock manually.
		synchronized (interfaces) {
			for (AggregateInterfaceId aggregateInterface : interfaces.values()) {
				// Members are compared as AggregateInterfaceId, so the plain id is wrapped; the
				// first match in HashMap iteration order wins.
				if (aggregateInterface.getAggregateInterfaces().contains(new AggregateInterfaceId(interfaceId))) {
					return aggregateInterface;
				}
			}
			return null;
		}
	}
}
