/*
 * Declares lookups of interface capacity in Kbps and bps, for one interface, for the selected
 * interfaces of a device set, or for all devices with an optional WAN split. The default methods
 * supply two sources and their unit conversions. A capacity tag's name is parsed as Kbps and
 * multiplied by 1000 for bps. The monitored interface speed is taken as bps and divided by 1000
 * for Kbps. Each default method rejects null arguments through ValidationUtils.checkNull before
 * any lookup.
 */
package com.melritix.lanet.commons.core.interfaces;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;

import java.util.Set;
import java.util.function.BiFunction;

public interface CapacityService {

    Long getInputCapacityInBps(InterfaceEntityId interfaceEntityId);

    Long getInputCapacityInKbps(InterfaceEntityId interfaceEntityId);

    Long getOutputCapacityInKbps(InterfaceEntityId interfaceEntityId);

    Long getOutputCapacityInBps(InterfaceEntityId interfaceEntityId);

    ImmutableMap<InterfaceEntityId, Long> getInputInterfaceCapacityForDevicesInKbps(Set<DeviceSerial> deviceSerials);

    ImmutableMap<InterfaceEntityId, Long> getInputInterfaceCapacityForDevicesInBps(Set<DeviceSerial> deviceSerials);

    ImmutableMap<InterfaceEntityId, Long> getOutputInterfaceCapacityForDevicesInKbps(Set<DeviceSerial> deviceSerials);

    ImmutableMap<InterfaceEntityId, Long> getOutputInterfaceCapacityForDevicesInBps(Set<DeviceSerial> deviceSerials);

    ImmutableMap<InterfaceEntityId, Long> getAllInputInterfaceCapacityInKbps(boolean isWanTagged);

    ImmutableMap<InterfaceEntityId, Long> getAllInputInterfaceCapacityInBps(boolean isWanTagged);

    ImmutableMap<InterfaceEntityId, Long> getAllOutputInterfaceCapacityInKbps(boolean isWanTagged);

    ImmutableMap<InterfaceEntityId, Long> getAllOutputInterfaceCapacityInBps(boolean isWanTagged);

    ImmutableMap<InterfaceEntityId, Long> getAllInputInterfaceCapacityInKbps();

    ImmutableMap<InterfaceEntityId, Long> getAllInputInterfaceCapacityInBps();

    ImmutableMap<InterfaceEntityId, Long> getAllOutputInterfaceCapacityInKbps();

    ImmutableMap<InterfaceEntityId, Long> getAllOutputInterfaceCapacityInBps();

    /**
     * Delegates to the Kbps tag resolver and multiplies by 1000, so a tag named "100" becomes
     * 100000 bps. When no tag exists, the null is passed through unchanged.
     */
    default Long capacityTagResolverForInterfacesInBps(final InterfaceEntityId interfaceEntityId,
                                                       final EntityTag.EntityTagType entityTagType,
                                                       final BiFunction<InterfaceEntityId,
                                                               EntityTag.EntityTagType,
                                                               Set<EntityTag>> capacityTagSupplier) {
        ValidationUtils.checkNull(interfaceEntityId);
        ValidationUtils.checkNull(entityTagType);
        ValidationUtils.checkNull(capacityTagSupplier);
        Long capacityInKbps = capacityTagResolverForInterfacesInKbps(interfaceEntityId, entityTagType, capacityTagSupplier);
        if (capacityInKbps != null) {
            return capacityInKbps * 1000;
        }
        return capacityInKbps;
    }

    /**
     * Asks the supplier for tags of the given type on the interface and parses the first tag the
     * set's iterator yields as a decimal long. With several tags, the one chosen depends on the
     * set's iteration order. An empty set returns null, and a tag name that is not a whole number
     * makes Long.parseLong throw NumberFormatException.
     */
    default Long capacityTagResolverForInterfacesInKbps(final InterfaceEntityId interfaceEntityId,
                                                        final EntityTag.EntityTagType entityTagType,
                                                        final BiFunction<InterfaceEntityId,
                                                                EntityTag.EntityTagType,
                                                                Set<EntityTag>> capacityTagSupplier) {
        ValidationUtils.checkNull(interfaceEntityId);
        ValidationUtils.checkNull(entityTagType);
        ValidationUtils.checkNull(capacityTagSupplier);
        Long capacity = null;
        Set<EntityTag> capacities = capacityTagSupplier.apply(interfaceEntityId, entityTagType);
        if (!capacities.isEmpty()) {
            EntityTag capacityTag = capacities.iterator().next();
            capacity = Long.parseLong(capacityTag.getName());
        }
        return capacity;
    }

    /**
     * Reads the interface from the hierarchy model by device serial and name and returns its speed
     * as bps. An interface the model does not know gives null.
     */
    default Long capacityBwResolverForInterfacesInBps(DeviceSerial deviceSerial, String interfaceName, HierarchyMonitorModel hierarchyMonitorModel) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(hierarchyMonitorModel);
        InterfaceMonitorModel imm = hierarchyMonitorModel.getInterface(deviceSerial, interfaceName);
        if (imm != null) {
            return imm.getSpeed();
        }
        return null;
    }

    /**
     * Integer division truncates: 1544000 bps gives 1544 Kbps, and 999 bps gives 0, which is
     * returned rather than null.
     */
    default Long capacityBwResolverForInterfacesInKbps(DeviceSerial deviceSerial, String interfaceName, HierarchyMonitorModel hierarchyMonitorModel) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(hierarchyMonitorModel);
        Long capacity = capacityBwResolverForInterfacesInBps(deviceSerial, interfaceName, hierarchyMonitorModel);
        if (capacity != null) {
            return capacity / 1000;
        }
        return null;
    }
}
