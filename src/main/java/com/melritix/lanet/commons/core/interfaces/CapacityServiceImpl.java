/*
 * Resolves interface capacity from two sources in a fixed order: first the user-defined
 * INPUT_CAPACITY or OUTPUT_CAPACITY tag, then the monitored interface speed as a fallback. The
 * per-interface getters carry that order. The map builders reuse those getters through lambdas,
 * walking each device's selected interface names from its settings and keeping only interfaces
 * that resolve to a non-null capacity. The device set comes from the caller, from every serial the
 * config manager knows, or from that list split by the WAN device set from WanService.
 */
package com.melritix.lanet.commons.core.interfaces;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.domain.device.DeviceSettings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class CapacityServiceImpl implements CapacityService {

    /**
     * Source of the devices that have WAN interfaces; it is used only to include or exclude
     * devices in the all-interfaces maps.
     */
    private final WanService wanService;

    /**
     * Supplies the capacity tags for each interface; its getTagsForEntityId is passed as the tag
     * supplier to the default resolvers.
     */
    private final UserDefinedEntityProperties userDefinedEntityProperties;

    /**
     * Provides the full device serial list and each device's settings, whose selected interface
     * names decide which interfaces appear in the maps.
     */
    private final SdfConfigManager sdfConfigManager;

    /**
     * Fallback source: the monitored interface speed, taken as bps.
     */
    private final HierarchyMonitorModel hierarchyMonitorModel;

    /**
     * All four dependencies are required; a null one is rejected before any field is set.
     */
    public CapacityServiceImpl(UserDefinedEntityProperties userDefinedEntityProperties, SdfConfigManager sdfConfigManager, HierarchyMonitorModel hierarchyMonitorModel, WanService wanService) {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(hierarchyMonitorModel);
        ValidationUtils.checkNull(wanService);
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.sdfConfigManager = sdfConfigManager;
        this.hierarchyMonitorModel =hierarchyMonitorModel;
        this.wanService = wanService;
    }

    @Override
    public Long getInputCapacityInKbps(final InterfaceEntityId interfaceEntityId) {
        // Tries the tag first and the speed second. The speed fallback is the same for input and
        // output, because the monitor model gives one speed per interface. For example, with no
        // tag and a speed of 100000000 bps, the result is 100000 Kbps.
        Long capacity = capacityTagResolverForInterfacesInKbps(interfaceEntityId, EntityTag.EntityTagType.INPUT_CAPACITY, userDefinedEntityProperties::getTagsForEntityId);
        return capacity != null ? capacity : capacityBwResolverForInterfacesInKbps(interfaceEntityId.getDeviceSerial(), interfaceEntityId.getInterfaceName(), hierarchyMonitorModel);
    }

    @Override
    public Long getInputCapacityInBps(final InterfaceEntityId interfaceEntityId) {
        // In bps, a tag named "50" yields 50000, while the fallback returns the speed without
        // conversion.
        Long capacity = capacityTagResolverForInterfacesInBps(interfaceEntityId, EntityTag.EntityTagType.INPUT_CAPACITY, userDefinedEntityProperties::getTagsForEntityId);
        return capacity != null ? capacity : capacityBwResolverForInterfacesInBps(interfaceEntityId.getDeviceSerial(), interfaceEntityId.getInterfaceName(), hierarchyMonitorModel);
    }

    @Override
    public Long getOutputCapacityInKbps(final InterfaceEntityId interfaceEntityId) {
        // Mirrors the input getter with the OUTPUT_CAPACITY tag type; the speed fallback is
        // identical to the input one.
        Long capacity = capacityTagResolverForInterfacesInKbps(interfaceEntityId, EntityTag.EntityTagType.OUTPUT_CAPACITY, userDefinedEntityProperties::getTagsForEntityId);
        return capacity != null ? capacity : capacityBwResolverForInterfacesInKbps(interfaceEntityId.getDeviceSerial(), interfaceEntityId.getInterfaceName(), hierarchyMonitorModel);
    }

    @Override
    public Long getOutputCapacityInBps(final InterfaceEntityId interfaceEntityId) {
        Long capacity = capacityTagResolverForInterfacesInBps(interfaceEntityId, EntityTag.EntityTagType.OUTPUT_CAPACITY, userDefinedEntityProperties::getTagsForEntityId);
        return capacity != null ? capacity : capacityBwResolverForInterfacesInBps(interfaceEntityId.getDeviceSerial(), interfaceEntityId.getInterfaceName(), hierarchyMonitorModel);
    }

    @Override
    public ImmutableMap<InterfaceEntityId, Long> getInputInterfaceCapacityForDevicesInKbps(Set<DeviceSerial> deviceSerials) {
        // Each per-device-set variant passes the matching single-interface getter, so
        // tag-then-speed resolution applies to each interface.
        return capacityResolverForDevices(deviceSerials, interfaceEntityId -> getInputCapacityInKbps(interfaceEntityId));
    }

    @Override
    public ImmutableMap<InterfaceEntityId, Long> getInputInterfaceCapacityForDevicesInBps(Set<DeviceSerial> deviceSerials) {
        return capacityResolverForDevices(deviceSerials, interfaceEntityId -> getInputCapacityInBps(interfaceEntityId));
    }

    @Override
    public ImmutableMap<InterfaceEntityId, Long> getOutputInterfaceCapacityForDevicesInKbps(Set<DeviceSerial> deviceSerials) {
        return capacityResolverForDevices(deviceSerials, interfaceEntityId -> getOutputCapacityInKbps(interfaceEntityId));
    }

    @Override
    public ImmutableMap<InterfaceEntityId, Long> getOutputInterfaceCapacityForDevicesInBps(Set<DeviceSerial> deviceSerials) {
        return capacityResolverForDevices(deviceSerials, interfaceEntityId -> getOutputCapacityInBps(interfaceEntityId));
    }

    @Override
    public ImmutableMap<InterfaceEntityId, Long> getAllInputInterfaceCapacityInKbps(boolean isWanTagged) {
        return capacityResolverForAllInterfaces(isWanTagged, interfaceEntityId -> getInputCapacityInKbps(interfaceEntityId));
    }

    @Override
    public ImmutableMap<InterfaceEntityId, Long> getAllInputInterfaceCapacityInBps(boolean isWanTagged) {
        return capacityResolverForAllInterfaces(isWanTagged, interfaceEntityId -> getInputCapacityInBps(interfaceEntityId));
    }

    @Override
    public ImmutableMap<InterfaceEntityId, Long> getAllOutputInterfaceCapacityInKbps(boolean isWanTagged) {
        return capacityResolverForAllInterfaces(isWanTagged, interfaceEntityId -> getOutputCapacityInKbps(interfaceEntityId));
    }

    @Override
    public ImmutableMap<InterfaceEntityId, Long> getAllOutputInterfaceCapacityInBps(boolean isWanTagged) {
        return capacityResolverForAllInterfaces(isWanTagged, interfaceEntityId -> getOutputCapacityInBps(interfaceEntityId));
    }

    @Override
    public ImmutableMap<InterfaceEntityId, Long> getAllInputInterfaceCapacityInKbps() {
        // Covers every configured device regardless of WAN membership, copying the serials into a
        // new HashSet to match the Set parameter.
        return capacityResolverForDevices(new HashSet<>(sdfConfigManager.getDeviceSerials()), interfaceEntityId -> getInputCapacityInKbps(interfaceEntityId));
    }

    @Override
    public ImmutableMap<InterfaceEntityId, Long> getAllInputInterfaceCapacityInBps() {
        return capacityResolverForDevices(new HashSet<>(sdfConfigManager.getDeviceSerials()), interfaceEntityId -> getInputCapacityInBps(interfaceEntityId));
    }

    @Override
    public ImmutableMap<InterfaceEntityId, Long> getAllOutputInterfaceCapacityInKbps() {
        return capacityResolverForDevices(new HashSet<>(sdfConfigManager.getDeviceSerials()), interfaceEntityId -> getOutputCapacityInKbps(interfaceEntityId));
    }

    @Override
    public ImmutableMap<InterfaceEntityId, Long> getAllOutputInterfaceCapacityInBps() {
        return capacityResolverForDevices(new HashSet<>(sdfConfigManager.getDeviceSerials()), interfaceEntityId -> getOutputCapacityInBps(interfaceEntityId));
    }

    /**
     * Builds the map for the given devices. A device with no settings is skipped entirely, and an
     * interface whose resolver returns null is left out. A missing key therefore means no tag and
     * no known speed, or no device settings. Keys are new InterfaceEntityId values pairing the
     * serial with each selected interface name, and the set of names keeps them distinct per
     * device.
     */
    private ImmutableMap<InterfaceEntityId, Long> capacityResolverForDevices(Set<DeviceSerial> deviceSerials, final Function<InterfaceEntityId, Long> interfaceCapacityResolverFunction) {
        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(interfaceCapacityResolverFunction);
        Map<InterfaceEntityId, Long> interfaceEntityIdToCapacityMap = new HashMap<>();
        for (DeviceSerial deviceSerial : deviceSerials) {
            DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(deviceSerial);
            if (deviceSettings != null) {
                Set<String> selectedInterfaceNames = deviceSettings.getSelectedInterfaceNames();
                for (String selectedInterfaceName : selectedInterfaceNames) {
                    InterfaceEntityId interfaceEntityId = new InterfaceEntityId(deviceSerial, selectedInterfaceName);
                    Long capacity = interfaceCapacityResolverFunction.apply(interfaceEntityId);
                    if (capacity != null) {
                        interfaceEntityIdToCapacityMap.put(interfaceEntityId, capacity);
                    }
                }
            }
        }
        // The mutable working map is turned into an ImmutableMap for callers.
        return CollectionUtils.toImmutableMap(interfaceEntityIdToCapacityMap);
    }

    /**
     * Splits devices by WAN membership: true resolves only the WAN devices, and false resolves
     * every configured serial except them. The WAN set is fetched in both branches because the
     * false branch needs it for the subtraction.
     */
    private ImmutableMap<InterfaceEntityId, Long> capacityResolverForAllInterfaces(boolean isWanTagged, final Function<InterfaceEntityId, Long> interfaceCapacityResolverFunction) {
        ValidationUtils.checkNull(interfaceCapacityResolverFunction);
        Set<DeviceSerial> wanDevices = wanService.getDevicesWithWan();
        if (isWanTagged) {
            return capacityResolverForDevices(wanDevices, interfaceCapacityResolverFunction);
        } else {
            // The serials are copied first, so removeAll changes only this local set and not the
            // collection the config manager returned.
            Set<DeviceSerial> deviceSerials = new HashSet<>(sdfConfigManager.getDeviceSerials());
            deviceSerials.removeAll(wanDevices);
            return capacityResolverForDevices(deviceSerials, interfaceCapacityResolverFunction);
        }
    }
}
