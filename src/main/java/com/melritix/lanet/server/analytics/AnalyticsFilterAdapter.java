/*
 * Turns FlexSearch filter entities into device-and-interface analytics filters. The public
 * generateFilters collects the distinct device serials and builds a serial-to-interface-info map
 * for them through generateMapping. It then hands both to the static generateFilters, which uses
 * an InterfaceResolver to turn each entity naming a device and an interface into a
 * ResolvedInterfaceEntity holding an interface index. Entities naming only a device become
 * all-interfaces filters, and these take precedence over interface-level filters for the same
 * device. Entities with no device serial contribute nothing.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.analytics.DeviceAndInterfacesFilter;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsFilterAdapter {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Both services are read only in generateMapping, to fetch each device's interface info.
     */
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final HierarchyMonitorModel hierarchyModel;

    public AnalyticsFilterAdapter(HistoricalDeviceInfoService historicalDeviceInfoService,
                                  HierarchyMonitorModel hierarchyModel) {
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(hierarchyModel);
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.hierarchyModel = hierarchyModel;
    }

    public List<DeviceAndInterfacesFilter> generateFilters(Collection<FlexFilterEntity> entities) {
        ValidationUtils.checkNull(entities);
        // Null serials are dropped and the set removes repeats, so each device is looked up once
        // in generateMapping however many entities name it.
        Set<DeviceSerial> uniqueSerials = entities.stream()
                .map(FlexFilterEntity::getDeviceSerial)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        DeviceToInterfaceInfoMap deviceToInterfaceInfoMap = generateMapping(uniqueSerials);
        return generateFilters(entities, deviceToInterfaceInfoMap);
    }

    /**
     * Takes a prebuilt mapping, so the grouping logic runs without any device lookups.
     * All-interfaces filters come first, in entity order, followed by one interface-level filter
     * per remaining device in HashMap order, which is unspecified. Example: entities (A, no
     * interface), (A, eth0), (B, eth1) give an all-interfaces filter for A, then a filter for B
     * holding the index of eth1. A's eth0 entry is discarded because A already accepts every
     * interface.
     */
    static List<DeviceAndInterfacesFilter> generateFilters(Collection<FlexFilterEntity> entities,
                                                           DeviceToInterfaceInfoMap deviceToInterfaceInfoMap) {
        ValidationUtils.checkNull(entities);
        ValidationUtils.checkNull(deviceToInterfaceInfoMap);

        InterfaceResolver interfaceResolver = new InterfaceResolver(deviceToInterfaceInfoMap);

        List<DeviceAndInterfacesFilter> filters = new ArrayList<>();
        // Devices already covered by an all-interfaces filter. The set is only consulted after the
        // loop, so the order in which entities arrive does not change the outcome.
        Set<DeviceSerial> acceptAllSerials = new HashSet<>();
        // Groups resolved interfaces per device so each device yields a single filter with all its
        // indexes; a repeated interface name contributes its index again.
        Map<DeviceSerial, List<ResolvedInterfaceEntity>> interfaceEntities = new HashMap<>();

        for (FlexFilterEntity entity : entities) {
            DeviceSerial deviceSerial = entity.getDeviceSerial();
            String interfaceName = entity.getInterfaceName();

            // If both non-null, resolve the entity to its interface index
            if (deviceSerial != null && interfaceName != null) {
                // Both values were checked just above, so resolve's IllegalArgumentException is
                // not reached from here. A null result means the device has no interface info or
                // the name has no index.
                ResolvedInterfaceEntity resolvedEntity = interfaceResolver.resolve(entity);
                if (resolvedEntity != null) {
                    interfaceEntities.computeIfAbsent(resolvedEntity.getDeviceSerial(),
                            serial -> new ArrayList<>())
                            .add(resolvedEntity);
                } else {
                    LOGGER.info("Skipping entity {} / {} since its index could not be found",
                            deviceSerial.getSerialString(), interfaceName);
                }
            } else if (deviceSerial != null) {
                // Each serial-only entity adds its own filter, so a serial repeated without
                // interface names adds an equal filter each time. An entity with a null serial
                // matches neither branch and is dropped.
                filters.add(DeviceAndInterfacesFilter.newAllInterfacesFilter(deviceSerial));
                acceptAllSerials.add(deviceSerial);
            }
        }

        // Add the interface entity filters
        interfaceEntities.forEach(((deviceSerial, resolvedEntities) -> {
            // Don't add this filter in case an equivalent filter exists
            if (!acceptAllSerials.contains(deviceSerial)) {
                // Each resolved entity is projected to its interface index to form the index list
                // for this device's filter.
                filters.add(DeviceAndInterfacesFilter.newFilter(deviceSerial,
                        FunctionUtils.map(resolvedEntities, ResolvedInterfaceEntity::getInterfaceIndex)));
            }
        }));

        return filters;
    }

    /**
     * Makes one NFJobUtils lookup per serial and freezes the results into the
     * DeviceToInterfaceInfoMap that InterfaceResolver queries by serial.
     */
    private DeviceToInterfaceInfoMap generateMapping(Set<DeviceSerial> serials) {
        ValidationUtils.checkNull(serials);

        DeviceToInterfaceInfoMap.Builder builder = new DeviceToInterfaceInfoMap.Builder();

        for (DeviceSerial serial : serials) {
            InterfaceInfoMap allInterfaceInfoMap = NFJobUtils.getAllInterfaceInfoMap(historicalDeviceInfoService,
                    hierarchyModel, serial);
            builder.putDeviceInterfaceInfoMap(serial, allInterfaceInfoMap);
        }

        return builder.build();
    }

    /**
     * Pairs a non-null device serial with the interface index found for one entity, so indexes can
     * be grouped by device.
     */
    @Immutable
    private static final class ResolvedInterfaceEntity {

        private final DeviceSerial deviceSerial;
        private final int interfaceIndex;

        private ResolvedInterfaceEntity(DeviceSerial deviceSerial, int interfaceIndex) {
            ValidationUtils.checkNull(deviceSerial);
            this.deviceSerial = deviceSerial;
            this.interfaceIndex = interfaceIndex;
        }

        public DeviceSerial getDeviceSerial() {
            return deviceSerial;
        }

        public int getInterfaceIndex() {
            return interfaceIndex;
        }

    }

    /**
     * Looks up interface indexes by device serial and interface name in the map it was built with.
     */
    @Immutable
    private static final class InterfaceResolver {

        private final DeviceToInterfaceInfoMap deviceToInterfaceInfoMap;

        private InterfaceResolver(DeviceToInterfaceInfoMap deviceToInterfaceInfoMap) {
            ValidationUtils.checkNull(deviceToInterfaceInfoMap);
            this.deviceToInterfaceInfoMap = deviceToInterfaceInfoMap;
        }

        /**
         * Resolves an entity into another entity
         * @return {@code null} if the entity is resolved to one which cannot be filtered on
         */
        public ResolvedInterfaceEntity resolve(FlexFilterEntity entity) {
            ValidationUtils.checkNull(entity);

            // Serial-only or interface-only entities are not resolvable here; the caller routes
            // serial-only entities to the all-interfaces branch instead.
            if (entity.getDeviceSerial() == null || entity.getInterfaceName() == null) {
                throw new IllegalArgumentException("Unsupported entity provided. Both serial and interface name must exist: " + entity);
            }

            DeviceSerial deviceSerial = entity.getDeviceSerial();
            InterfaceInfoMap interfaceInfoMap = deviceToInterfaceInfoMap.getFromDeviceSerial(deviceSerial);

            // Returning null rather than throwing lets the caller log the entity and carry on with
            // the rest.
            if (interfaceInfoMap == null) {
                return null;
            }

            Integer interfaceIndex = interfaceInfoMap.getIndexFromInterfaceName(entity.getInterfaceName());

            if (interfaceIndex == null) {
                return null;
            }

            return new ResolvedInterfaceEntity(deviceSerial, interfaceIndex);
        }

    }

}
