/*
 * Holds flex flow options mappers in two tables: a global one keyed by technology type name plus
 * info element id, and one per device serial holding the same kind of keyed table. add and
 * addDevice register the given type and, for the ALL type, also six concrete types; addMapping and
 * addDeviceMapping register exactly the listed names. Lookups return null when nothing is
 * registered. The copy constructor duplicates each mapper, while merging shares mappers and inner
 * maps between managers. FlexFlowOptionsManagerResultProcessor fills the global table by reading
 * an existing mapper and re-registering a new one per type.
 */
package com.melritix.lanet.commons.core.nfstore.flex.optionsmap;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlexFlowOptionsManager implements Serializable {

	/**
	 * Global table; after an ALL registration or a multi-name addMapping, one mapper instance sits
	 * under several keys.
	 */
	private final Map<FlexFlowOptionsManagerKey, FlexFlowOptionsMapper> mapping = new HashMap<>();
	/**
	 * Per-device tables; each inner map is created on the first registration for that device.
	 */
	private final Map<DeviceSerial, Map<FlexFlowOptionsManagerKey, FlexFlowOptionsMapper>> deviceMapping = new HashMap<>();

	public FlexFlowOptionsManager() {
	}

	/**
	 * Builds new outer and inner maps and wraps each mapper in a new FlexFlowOptionsMapper, so
	 * later adds or merges on either manager do not show up in the other.
	 */
	public FlexFlowOptionsManager(final FlexFlowOptionsManager flexFlowOptionsManager) {
		ValidationUtils.checkNull(flexFlowOptionsManager);

		for (Map.Entry<FlexFlowOptionsManagerKey, FlexFlowOptionsMapper> mappingEntry : flexFlowOptionsManager.mapping.entrySet()) {
			this.mapping.put(mappingEntry.getKey(), new FlexFlowOptionsMapper<>(mappingEntry.getValue()));
		}

		for (Map.Entry<DeviceSerial, Map<FlexFlowOptionsManagerKey, FlexFlowOptionsMapper>> deviceMappingEntry : flexFlowOptionsManager.deviceMapping.entrySet()) {
			Map<FlexFlowOptionsManagerKey, FlexFlowOptionsMapper> deviceDeviceMapping = new HashMap<>();

			for (Map.Entry<FlexFlowOptionsManagerKey, FlexFlowOptionsMapper> mappingEntry :deviceMappingEntry.getValue().entrySet()) {
				deviceDeviceMapping.put(mappingEntry.getKey(), new FlexFlowOptionsMapper<>(mappingEntry.getValue()));
			}

			this.deviceMapping.put(deviceMappingEntry.getKey(), deviceDeviceMapping);
		}
	}

	/**
	 * Copies only the outer maps: the inner per-device maps stay the caller's objects, so a later
	 * addDevice through this manager also changes the caller's inner map.
	 */
	public FlexFlowOptionsManager(final Map<FlexFlowOptionsManagerKey, FlexFlowOptionsMapper> mapping, final Map<DeviceSerial, Map<FlexFlowOptionsManagerKey, FlexFlowOptionsMapper>> deviceMapping) {
		ValidationUtils.checkNull(mapping);
		ValidationUtils.checkNull(deviceMapping);
		this.mapping.putAll(new HashMap<>(mapping));
		this.deviceMapping.putAll(new HashMap<>(deviceMapping));
	}

	public FlexFlowOptionsMapper getMapping(final String flowTechnologyTypeName, final InfoElementId infoElementId) {
		ValidationUtils.checkNull(flowTechnologyTypeName);
		ValidationUtils.checkNull(infoElementId);

		FlexFlowOptionsManagerKey key = new FlexFlowOptionsManagerKey(flowTechnologyTypeName, infoElementId);

		return mapping.get(key);
	}

	/**
	 * Unlike the other methods here, deviceSerial is not null-checked; a serial with no table
	 * gives null rather than falling back to the global table.
	 */
	public FlexFlowOptionsMapper getMapping(final DeviceSerial deviceSerial, final String flowTechnologyTypeName, final InfoElementId infoElementId) {
		ValidationUtils.checkNull(flowTechnologyTypeName);
		ValidationUtils.checkNull(infoElementId);

		if (deviceMapping.containsKey(deviceSerial)) {
			FlexFlowOptionsManagerKey key = new FlexFlowOptionsManagerKey(flowTechnologyTypeName, infoElementId);
			return deviceMapping.get(deviceSerial).get(key);
		} else {
			return null;
		}
	}

	/**
	 * deviceSerial is not checked, so null is accepted as a HashMap key. A later call with the
	 * same type and id replaces the earlier mapper.
	 */
	public void addDevice(final DeviceSerial deviceSerial, final String flowTechnologyTypeName, final InfoElementId infoElementId, final FlexFlowOptionsMapper mapping) {
		ValidationUtils.checkNull(flowTechnologyTypeName);
		ValidationUtils.checkNull(infoElementId);
		ValidationUtils.checkNull(mapping);

		FlexFlowOptionsManagerKey key = new FlexFlowOptionsManagerKey(flowTechnologyTypeName, infoElementId);

		Map<FlexFlowOptionsManagerKey, FlexFlowOptionsMapper> deviceMap = deviceMapping.get(deviceSerial);
		if (deviceMap == null) {
			deviceMap = new HashMap<>();
			deviceMapping.put(deviceSerial, deviceMap);
		}
		deviceMap.put(key, mapping);

		// A mapping for ALL is also registered for every single technology type.
		if (FlowTechnologyType.ALL.getDisplayName().equals(flowTechnologyTypeName)) {
			key = new FlexFlowOptionsManagerKey(FlowTechnologyType.AVC.getDisplayName(), infoElementId);
			deviceMap.put(key, mapping);
			key = new FlexFlowOptionsManagerKey(FlowTechnologyType.MEDIANET.getDisplayName(), infoElementId);
			deviceMap.put(key, mapping);
			key = new FlexFlowOptionsManagerKey(FlowTechnologyType.NETFLOW.getDisplayName(), infoElementId);
			deviceMap.put(key, mapping);
			key = new FlexFlowOptionsManagerKey(FlowTechnologyType.NSEL.getDisplayName(), infoElementId);
			deviceMap.put(key, mapping);
			key = new FlexFlowOptionsManagerKey(FlowTechnologyType.PFR.getDisplayName(), infoElementId);
			deviceMap.put(key, mapping);
			key = new FlexFlowOptionsManagerKey(FlowTechnologyType.UNKNOWN.getDisplayName(), infoElementId);
			deviceMap.put(key, mapping);
		}
	}

	/**
	 * Last write wins for a key, so add(ALL, id, m2) after add of NETFLOW with m1 leaves m2 under
	 * NETFLOW as well.
	 */
	public void add(final String flowTechnologyTypeName, final InfoElementId infoElementId, final FlexFlowOptionsMapper mapping) {
		ValidationUtils.checkNull(flowTechnologyTypeName);
		ValidationUtils.checkNull(infoElementId);
		ValidationUtils.checkNull(mapping);

		FlexFlowOptionsManagerKey key = new FlexFlowOptionsManagerKey(flowTechnologyTypeName, infoElementId);

		this.mapping.put(key, mapping);

		// A mapping for ALL is also registered for every single technology type.
		if (FlowTechnologyType.ALL.getDisplayName().equals(flowTechnologyTypeName)) {
			key = new FlexFlowOptionsManagerKey(FlowTechnologyType.AVC.getDisplayName(), infoElementId);
			this.mapping.put(key, mapping);
			key = new FlexFlowOptionsManagerKey(FlowTechnologyType.MEDIANET.getDisplayName(), infoElementId);
			this.mapping.put(key, mapping);
			key = new FlexFlowOptionsManagerKey(FlowTechnologyType.NETFLOW.getDisplayName(), infoElementId);
			this.mapping.put(key, mapping);
			key = new FlexFlowOptionsManagerKey(FlowTechnologyType.NSEL.getDisplayName(), infoElementId);
			this.mapping.put(key, mapping);
			key = new FlexFlowOptionsManagerKey(FlowTechnologyType.PFR.getDisplayName(), infoElementId);
			this.mapping.put(key, mapping);
			key = new FlexFlowOptionsManagerKey(FlowTechnologyType.UNKNOWN.getDisplayName(), infoElementId);
			this.mapping.put(key, mapping);
		}
	}

	/**
	 * No ALL expansion here: each name in the list, ALL included, is stored only under itself, and
	 * an empty list stores nothing.
	 */
	public void addMapping(final List<String> flowTechnologyTypeNames, final InfoElementId infoElementId, final FlexFlowOptionsMapper mapping) {
		ValidationUtils.checkNull(flowTechnologyTypeNames);
		ValidationUtils.checkNull(infoElementId);
		ValidationUtils.checkNull(mapping);

		for (String flowTechnologyTypeName : flowTechnologyTypeNames) {
			FlexFlowOptionsManagerKey key = new FlexFlowOptionsManagerKey(flowTechnologyTypeName, infoElementId);
			this.mapping.put(key, mapping);
		}
	}

	public void addDeviceMapping(final DeviceSerial deviceSerial, final List<String> flowTechnologyTypeNames, final InfoElementId infoElementId, final FlexFlowOptionsMapper mapping) {
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(flowTechnologyTypeNames);
		ValidationUtils.checkNull(infoElementId);
		ValidationUtils.checkNull(mapping);

		for (String flowTechnologyTypeName : flowTechnologyTypeNames) {
			FlexFlowOptionsManagerKey key = new FlexFlowOptionsManagerKey(flowTechnologyTypeName, infoElementId);

			// Although this lookup runs on each pass, the device map is created at most once, on
			// the first name.
			Map<FlexFlowOptionsManagerKey, FlexFlowOptionsMapper> deviceMap = deviceMapping.get(deviceSerial);
			if (deviceMap == null) {
				deviceMap = new HashMap<>();
				deviceMapping.put(deviceSerial, deviceMap);
			}
			deviceMap.put(key, mapping);
		}
	}

	/**
	 * Neither manager is changed. On equal keys the argument wins; for devices, the argument's
	 * whole inner map replaces this one's, so device D with {a} here and {b} in the argument ends
	 * with only {b}. Inner maps and mappers are shared, not copied.
	 */
	public FlexFlowOptionsManager mergeToNew(final FlexFlowOptionsManager flexFlowOptionsManager) {
		ValidationUtils.checkNull(flexFlowOptionsManager);

		Map<FlexFlowOptionsManagerKey, FlexFlowOptionsMapper> mapping = new HashMap<>();
		mapping.putAll(this.mapping);
		mapping.putAll(flexFlowOptionsManager.mapping);

		Map<DeviceSerial, Map<FlexFlowOptionsManagerKey, FlexFlowOptionsMapper>> deviceMapping = new HashMap<>();
		deviceMapping.putAll(this.deviceMapping);
		deviceMapping.putAll(flexFlowOptionsManager.deviceMapping);

		return new FlexFlowOptionsManager(mapping, deviceMapping);
	}

	/**
	 * Same precedence as mergeToNew, but it changes this manager, and the argument's inner device
	 * maps become shared with it.
	 */
	public void merge(final FlexFlowOptionsManager flexFlowOptionsManager) {
		ValidationUtils.checkNull(flexFlowOptionsManager);

		this.mapping.putAll(flexFlowOptionsManager.mapping);
		this.deviceMapping.putAll(flexFlowOptionsManager.deviceMapping);
	}
}
