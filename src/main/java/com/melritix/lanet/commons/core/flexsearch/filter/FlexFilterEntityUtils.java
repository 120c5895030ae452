/*
 * Static helpers that split FlexFilterEntity collections into device-level and interface-level
 * parts, and that build interface entities from interface tag ids; each one rejects a null
 * collection.
 */
package com.melritix.lanet.commons.core.flexsearch.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class FlexFilterEntityUtils {

    /**
     * An entity counts as device-level when its interface name is null or empty; serials are
     * deduplicated.
     */
    public static Set<DeviceSerial> resolveNoInterfaceEntitiesToDeviceSerials(Collection<FlexFilterEntity> entities) {
        ValidationUtils.checkNull(entities);
        return entities.stream()
            .filter(entity -> StringUtils.isEmpty(entity.getInterfaceName()))
            .map(FlexFilterEntity::getDeviceSerial)
            .collect(Collectors.toSet());
    }

    /**
     * Keeps only entities with a non-empty interface name, dropping device-level ones.
     */
    public static Set<FlexFilterEntity> filterInterfaceEntities(Collection<FlexFilterEntity> entities) {
        ValidationUtils.checkNull(entities);
        return entities.stream()
            .filter(entity -> StringUtils.isNotEmpty(entity.getInterfaceName()))
            .collect(Collectors.toSet());
    }

    /**
     * Each interface id becomes one entity holding its device serial and interface name; equal
     * results collapse.
     */
    public static Set<FlexFilterEntity> mapInterfaceIdsToFlexFilterEntities(Collection<InterfaceEntityId> interfaceEntityIds) {
        ValidationUtils.checkNull(interfaceEntityIds);
        return interfaceEntityIds.stream()
            .map(interfaceEntityId -> new FlexFilterEntity(interfaceEntityId.getDeviceSerial(), interfaceEntityId.getInterfaceName()))
            .collect(Collectors.toSet());
    }
}
