/*
 * Builds REST InterfaceResource objects for a device's interfaces by merging three sources. The
 * first is the device settings' set of selected interface names. The second is user-defined tags
 * and capacities, both keyed by an InterfaceEntityId. The third is live monitor models, looked up
 * in a device-to-name index. That index is built once in the constructor from the hierarchy
 * model's selected interfaces and is then shared by every later lookup, so a factory reflects the
 * hierarchy as it stood when the factory was created. A separate path builds lighter resources
 * from historical data, using only the historical service.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.EntityTag.EntityTagType;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.wan.WanType;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.server.rest.resources.InterfaceResource.Builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InterfaceResourceFactory {

	/**
	 * Index built once in the constructor; every live model lookup in this class goes through it.
	 */
	private IndexedDeviceInterfaceModelResolver deviceInterfaceModelResolver;

	public InterfaceResourceFactory(HierarchyMonitorModel hierarchyMonitorModel) {
		ValidationUtils.checkNull(hierarchyMonitorModel);
		this.deviceInterfaceModelResolver = new IndexedDeviceInterfaceModelResolver(hierarchyMonitorModel);
	}

	/**
	 * Produces one resource per interface name selected in the device's settings, in the set's
	 * iteration order, and a device with no settings yields an empty list. Each entry is built by
	 * generateInterfaceResource with the same arguments.
	 */
	public List<InterfaceResource> generateInterfaceResourcesForDevice(SdfConfigManager configManager, HierarchyMonitorModel hierarchyMonitorModel,
			UserDefinedEntityProperties userDefinedEntityProperties, CapacityService capacityService, DeviceSerial deviceSerial) {
		ValidationUtils.checkAllNull(configManager, userDefinedEntityProperties, hierarchyMonitorModel, deviceSerial);

		Set<String> selectedInterfaceNames = getInterfaces(configManager, deviceSerial);
		List<InterfaceResource> selectedInterfaceResources = new ArrayList<InterfaceResource>();
		for (String interfaceName : selectedInterfaceNames) {
			InterfaceResource interfaceResource = generateInterfaceResource(userDefinedEntityProperties, hierarchyMonitorModel, capacityService, deviceSerial, interfaceName);
			selectedInterfaceResources.add(interfaceResource);
		}
		return selectedInterfaceResources;
	}

	public InterfaceResource generateInterfaceResource(UserDefinedEntityProperties userDefinedEntityProperties, HierarchyMonitorModel hierarchyMonitorModel,
			CapacityService capacityService, DeviceSerial deviceSerial, String interfaceName) {
		ValidationUtils.checkAllNull(userDefinedEntityProperties, hierarchyMonitorModel, deviceSerial, interfaceName);

		// The live model comes from the constructor-time index, not from the hierarchyMonitorModel
		// argument. It is null when the interface isn't in that index, and then only the tag,
		// capacity and WAN type fields are filled below.
		InterfaceMonitorModel interfaceModel = deviceInterfaceModelResolver.getInterfaceModel(deviceSerial, interfaceName);

		InterfaceEntityId interfaceEntityId = new InterfaceEntityId(deviceSerial, interfaceName);
		Set<EntityTag> label = userDefinedEntityProperties.getTagsForEntityId(interfaceEntityId, EntityTagType.LABEL);
		Long inputCapacity = capacityService.getInputCapacityInKbps(interfaceEntityId);
		Long outputCapacity = capacityService.getOutputCapacityInKbps(interfaceEntityId);
		Set<EntityTag> wan = userDefinedEntityProperties.getTagsForEntityId(interfaceEntityId, EntityTagType.WAN);
		Set<EntityTag> xCon = userDefinedEntityProperties.getTagsForEntityId(interfaceEntityId, EntityTagType.XCON);
		// WAN tags take precedence over XCON tags. An interface tagged both WAN and XCON gets
		// STANDARD, one tagged only XCON gets XCON, and one with neither stays NONE.
		WanType wanType = WanType.NONE;
		if (!wan.isEmpty()) {
			wanType = WanType.STANDARD;
		} else if (!xCon.isEmpty()) {
			wanType = WanType.XCON;
		}
		Set<EntityTag> serviceProvider = userDefinedEntityProperties.getTagsForEntityId(interfaceEntityId, EntityTagType.SERVICE_PROVIDER);
		Set<EntityTag> tags = userDefinedEntityProperties.getTagsForEntityId(interfaceEntityId, EntityTagType.STR);

		// Label and service provider are single-valued here, so when several tags exist only the
		// first one the set's iterator yields is kept. Empty tag sets become null rather than
		// empty collections.
		Builder interfaceResourceBuilder = new InterfaceResource.Builder(deviceSerial, interfaceName) //
				.setLabel(label.isEmpty() ? null : label.iterator().next()) //
				.setInputCapacity(inputCapacity) //
				.setOutputCapacity(outputCapacity) //
				.setWanType(wanType) //
				.setServiceProvider(serviceProvider.isEmpty() ? null : serviceProvider.iterator().next()) //
				.setTags(tags.isEmpty() ? null : tags);
		if (interfaceModel != null) {
			// Long.parseLong throws NumberFormatException if the model's ifIndex string isn't a
			// decimal number, which aborts this resource and, when called from the device-wide
			// method, the whole list.
			interfaceResourceBuilder //
					.setAbbreviatedName(interfaceModel.toString()) //
					.setAddress(interfaceModel.getIpAddress()) //
					.setSubnetMask(interfaceModel.getSubnetMask()) //
					.setIfIndex(Long.parseLong(interfaceModel.getIfIndexString())) //
					.setDescription(interfaceModel.getDescription()) //
					.setSpeed(interfaceModel.getSpeed()) //
					.setType(interfaceModel.getType()) //
					.setMtu(interfaceModel.getMtu()) //
					.setDestination(interfaceModel.getDestination()) //
					.setStatus(interfaceModel.getTrueStatus());
		}
		return interfaceResourceBuilder.build();
	}

	/**
	 * Builds resources from stored history rather than live state. For each historically selected
	 * name it first resolves the interface index, then fetches the historical info by that index,
	 * and fills only the name, abbreviated name, ifIndex and type display name.
	 */
	public List<InterfaceResource> generateHistoricalInterfaceResourcesForDevice(HistoricalDeviceInfoService historicalDeviceInfoService, DeviceSerial deviceSerial) {
		ValidationUtils.checkAllNull(historicalDeviceInfoService, deviceSerial);

		Set<String> historicalInterfaces = historicalDeviceInfoService.getHistoricalSelectedInterfaceNames(deviceSerial);
		List<InterfaceResource> historicalInterfaceResources = new ArrayList<InterfaceResource>();
		for (String interfaceName : historicalInterfaces) {
			long interfaceIndex = historicalDeviceInfoService.getInterfaceIndex(deviceSerial, interfaceName);
			HistoricalInterfaceInfo historicalInterfaceInfo = historicalDeviceInfoService.getHistoricalInterfaceInfo(deviceSerial, interfaceIndex);
			InterfaceResource interfaceResource = new InterfaceResource.Builder(deviceSerial, interfaceName) //
					.setDeviceSerial(deviceSerial) //
					.setName(interfaceName) //
					.setAbbreviatedName(historicalInterfaceInfo.getInterfaceId().getAbbreviatedInterfaceName()) //
					.setIfIndex(interfaceIndex) //
					.setType(historicalInterfaceInfo.getType().getDisplayName()) //
					.build();
			historicalInterfaceResources.add(interfaceResource);
		}
		return historicalInterfaceResources;
	}

	/**
	 * Returns the live description from the constructor-time index, or null when the device or the
	 * interface isn't in it. The interface name goes through checkEmptyString here rather than
	 * checkNull.
	 */
	public String getInterfaceDescription(DeviceSerial deviceSerial, String interfaceName) {
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkEmptyString(interfaceName);

		InterfaceMonitorModel interfaceMonitorModel = deviceInterfaceModelResolver.getInterfaceModel(deviceSerial, interfaceName);
		if (interfaceMonitorModel != null) {
			return interfaceMonitorModel.getDescription();
		}
		return null;
	}

	/**
	 * Reads the selected interface names from the device's settings. A device without settings
	 * maps to an empty set, so callers can iterate without a null check.
	 */
	private static Set<String> getInterfaces(SdfConfigManager configManager, DeviceSerial deviceSerial) {
		ValidationUtils.checkAllNull(configManager, deviceSerial);

		DeviceSettings deviceSetting = configManager.getDeviceSettings(deviceSerial);
		return deviceSetting == null ? Collections.emptySet() : deviceSetting.getSelectedInterfaceNames();
	}

	/**
	 * Two-level index, from device serial to interface name to monitor model, built from the
	 * hierarchy model's selected interfaces.
	 */
	private static final class IndexedDeviceInterfaceModelResolver {

		private Map<DeviceSerial, Map<String, InterfaceMonitorModel>> allSelectedInterfaces;

		public IndexedDeviceInterfaceModelResolver(HierarchyMonitorModel hierarchyMonitorModel) {
			ValidationUtils.checkNull(hierarchyMonitorModel);

			// The map goes through CollectionUtils.toImmutableMap once here; the lookups below
			// only read it.
			this.allSelectedInterfaces = CollectionUtils.toImmutableMap(hierarchyMonitorModel.getAllSelectedInterfaces());
		}

		/**
		 * Returns null in two cases: the device has no entry, or the device has no interface of
		 * that name. Callers must handle null for both.
		 */
		public InterfaceMonitorModel getInterfaceModel(DeviceSerial deviceSerial, String interfaceName) {
			ValidationUtils.checkNull(deviceSerial);
			ValidationUtils.checkNull(interfaceName);

			Map<String, InterfaceMonitorModel> interfaceNameToMonitorModel = allSelectedInterfaces.get(deviceSerial);
			if (interfaceNameToMonitorModel != null) {
				return interfaceNameToMonitorModel.get(interfaceName);
			}
			return null;
		}

	}
}
