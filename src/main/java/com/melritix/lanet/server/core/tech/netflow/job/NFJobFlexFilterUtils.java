/*
 * Builds report filter setups for netflow searches that carry flex search strings. The main
 * overload merges a device and interface selection (the combo) with the flex filter entities. When
 * both are non-empty it keeps their common set, and it throws if that set is empty.
 * createFilterEntritiesFilter then turns the merged entities into device and interface filters
 * plus the set of devices to query. getTaskFilters is called twice: once without and once with the
 * interface display filter from that setup. The two arrays, the device list and the fast
 * exporter-id interface filter go into an NFReportJobFilterSetupForAll. The shorter overload
 * passes null for the device and interface.
 */
package com.melritix.lanet.server.core.tech.netflow.job;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntityEvaluator;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.ConflictingTagFilterException;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedFlowDeviceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedFlowInterfaceFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Helper class that assists in creating and adjusting NF Report Filters. */
public class NFJobFlexFilterUtils {

    /**
     * Used only for debug tracing of the combo merge and of the sizes of the built filters.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Setup Report Filter to when the Netflow search query contains a flex string
     *
     * @throws InterfaceFilterResolutionException
     * @throws ConflictingTagFilterException
     */
    public static NFReportJobFilterSetupForAll setupReportFilterForFlexStringFilter(ResolvedNFDisplayFilter displayFilter,
                                                                                    NFDisplayFilter[] flexStringFilter,
                                                                                    long startTime,
                                                                                    String direction,
                                                                                    List<FlexFilterEntity> filterEntities,
                                                                                    NFDisplayFilterServerManager nFDisplayFilterServerManager,
                                                                                    HistoricalDeviceInfoService historicalDeviceInfoService,
                                                                                    HierarchyMonitorModel hierarchyMonitorModel)
                                                                                        throws InterfaceFilterResolutionException, ConflictingTagFilterException {

        // With a null device and interface no combo entity is added, so the flex filter entities
        // are used exactly as given.
        return setupReportFilterForFlexStringFilter(displayFilter,
                flexStringFilter,
                startTime,
                direction,
                filterEntities,
                null,
                null,
                nFDisplayFilterServerManager,
                historicalDeviceInfoService,
                hierarchyMonitorModel);
    }

    /**
     * Setup Report Filter to when the Netflow search query contains a flex string
     *
     * @throws InterfaceFilterResolutionException
     * @throws ConflictingTagFilterException if the search string conflicts with the selected device or interface
     */
    public static NFReportJobFilterSetupForAll setupReportFilterForFlexStringFilter(ResolvedNFDisplayFilter displayFilter,
                                                                                    NFDisplayFilter[] flexStringFilter,
                                                                                    long startTime,
                                                                                    String direction,
                                                                                    List<FlexFilterEntity> filterEntities,
                                                                                    DeviceSerial deviceSerial,
                                                                                    String interfaceName,
                                                                                    NFDisplayFilterServerManager nFDisplayFilterServerManager,
                                                                                    HistoricalDeviceInfoService historicalDeviceInfoService,
                                                                                    HierarchyMonitorModel hierarchyMonitorModel)
                    throws InterfaceFilterResolutionException, ConflictingTagFilterException {

        // Stays the caller's filter unless the direction maps to a match type; then
        // NFJobFilterUtils adds a direction filter to a new copy.
        ResolvedNFDisplayFilter resolvedDisplayFilterWithDirection = displayFilter;
        NFDataDirectionMatchType directionMatchType = NFJobUtils.getDirectionMatchType(direction);
        if (directionMatchType != null) {
            resolvedDisplayFilterWithDirection = NFJobFilterUtils.addDirectionToFilter(displayFilter, directionMatchType);
        }

        // Computed once from the raw direction string and applied to every interface filter built
        // below.
        NFFlowInterface flowInterfaceDirection = NFJobUtils.getDirection(direction);

        // Adding tag filters.
        Set<FlexFilterEntity> filterEntriesFromCombo = new HashSet<>();
        // A combo entity is added only for a real device, not for null and not for
        // ALL_DEVICES_SERIAL. A null or "All Interfaces" interface gives a device-only entity, and
        // a named interface gives a device-plus-interface entity.
        if (deviceSerial != null && !ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial)) {
            if (interfaceName != null && !"All Interfaces".equals(interfaceName)) {
                filterEntriesFromCombo.add(new FlexFilterEntity(deviceSerial, interfaceName));
            } else if (interfaceName == null || "All Interfaces".equals(interfaceName)) {
                // This branch holds for every case the first branch rejects, so a specific device
                // always adds exactly one combo entity.
                filterEntriesFromCombo.add(new FlexFilterEntity(deviceSerial));
            }
        }

        List<FlexFilterEntity> commonFlexFilterEntities = new ArrayList<>();
        // Three cases. No combo entity means the flex entities are used as they are. Both sides
        // non-empty means their common set is used. A combo entity with no flex entities means the
        // combo entity is used alone.
        if (filterEntriesFromCombo.size() == 0) {
            commonFlexFilterEntities.addAll(filterEntities);
        } else if (filterEntriesFromCombo.size() > 0 && filterEntities.size() > 0) {
            // There is a conflict if the set intersection is empty.
            Set<FlexFilterEntity> filterEntriesFromFlexSearch = new HashSet<>(filterEntities);
            // Converted to sets, so duplicate flex entities collapse before the common set is
            // worked out. The order of the resulting list follows the returned set.
            commonFlexFilterEntities.addAll(FlexFilterEntityEvaluator.findCommonSet(filterEntriesFromFlexSearch, filterEntriesFromCombo));
            LOGGER.debug("adjusting filterEntries with combo ({}): {}", filterEntriesFromCombo, commonFlexFilterEntities);
            if (commonFlexFilterEntities.size() == 0) {
                // Raised when the combo selection and the flex entities have nothing in common, so
                // the report is not run with an empty entity set.
                throw new ConflictingTagFilterException("The Search string conflicts with the selection made in the Source combobox.");
            }
        } else if (filterEntriesFromCombo.size() > 0 && filterEntities.size() == 0) {
            commonFlexFilterEntities.addAll(filterEntriesFromCombo);
            LOGGER.debug("setting filterEntries to combo: {}", commonFlexFilterEntities);
        }

        // Passing false means device filters are dropped when none of the entities resolves to an
        // interface filter.
        NFReportJobTagFilterSetup setup = NFJobFlexFilterUtils.createFilterEntritiesFilter(commonFlexFilterEntities,
            flowInterfaceDirection,
            hierarchyMonitorModel,
            historicalDeviceInfoService,
            false);

        // The plain task filters, built without any interface display filter.
        ResolvedNFDisplayFilter[] taskFilters = getTaskFilters(displayFilter,
            flexStringFilter,
            null,
            resolvedDisplayFilterWithDirection,
            startTime,
            nFDisplayFilterServerManager);

        // Add setup tag filters to task filters
        ResolvedNFDisplayFilter resolvedDisplayFilterForInterfaces = setup.getResolvedNFDisplayFilter();
        // The same task filters with the setup's interface display filter placed first when it is
        // non-null. Because getTaskFilters runs twice, each flex string filter is resolved through
        // the manager twice.
        ResolvedNFDisplayFilter[] taskFiltersWithSlowInterfaceFilter = getTaskFilters(displayFilter,
            flexStringFilter,
            resolvedDisplayFilterForInterfaces,
            resolvedDisplayFilterWithDirection,
            startTime,
            nFDisplayFilterServerManager);

        // A supplier lambda, so the message is built only when debug logging is on.
        LOGGER.debug(() ->
            "created flex string filters. " +
                "taskFilters: " + (taskFiltersWithSlowInterfaceFilter != null ? taskFiltersWithSlowInterfaceFilter.length : "null") +
                ", devicesForQuery: " + setup.getDevicesForQuery().size() );

        // Argument order: the task filters with the interface display filter, a list copy of the
        // devices to query, the plain task filters, then the setup's fast exporter-id interface
        // filter.
        return new NFReportJobFilterSetupForAll(taskFiltersWithSlowInterfaceFilter,
                new ArrayList<>(setup.getDevicesForQuery()),
                taskFilters,
                setup.getFastExporterIdInterfaceFilter());
    }

    /**
     * Lays out the array as an optional interface display filter, then the direction-adjusted
     * display filter, then one resolved filter per flex string. For example, three flex strings
     * plus an interface filter give length 5, with the flex filters at indexes 2 to 4. Without
     * flex strings the array holds only the first one or two filters.
     */
    private static ResolvedNFDisplayFilter[] getTaskFilters(ResolvedNFDisplayFilter displayFilter,
                                                            NFDisplayFilter[] flexStringFilter,
                                                            ResolvedNFDisplayFilter resolvedDisplayFilterForInterfaces,
                                                            ResolvedNFDisplayFilter resolvedDisplayFilterWithDirection,
                                                            long startTime,
                                                            NFDisplayFilterServerManager nFDisplayFilterServerManager) {
        ResolvedNFDisplayFilter[] taskFilters = null;
        if (flexStringFilter == null) {
            if (resolvedDisplayFilterForInterfaces != null) {
                taskFilters = new ResolvedNFDisplayFilter[] {
                        resolvedDisplayFilterForInterfaces,
                        resolvedDisplayFilterWithDirection
                };
            } else {
                taskFilters = new ResolvedNFDisplayFilter[] { resolvedDisplayFilterWithDirection };
            }
        } else {
            // Marks where the resolved flex filters start: 2 after an interface filter and a
            // direction filter, 1 after a direction filter alone.
            int baseFilterStartIndex = 0;
            if (resolvedDisplayFilterForInterfaces != null) {
                baseFilterStartIndex = 2;
                taskFilters = new ResolvedNFDisplayFilter[flexStringFilter.length + 2];
                taskFilters[0] = resolvedDisplayFilterForInterfaces;
                taskFilters[1] = resolvedDisplayFilterWithDirection;
            } else {
                baseFilterStartIndex = 1;
                taskFilters = new ResolvedNFDisplayFilter[flexStringFilter.length + 1];
                taskFilters[0] = resolvedDisplayFilterWithDirection;
            }

            ResolvedNFDisplayFilter[] resolvedBaseFilters = new ResolvedNFDisplayFilter[flexStringFilter.length];
            for (int i = 0; i < flexStringFilter.length; i++) {
                // Each flex string is resolved for startTime with interface resolution skipped,
                // and null is passed as the last argument.
                resolvedBaseFilters[i] = nFDisplayFilterServerManager.getResolvedNetflowDisplayFilterIgnoreInterfaceResolution(flexStringFilter[i], startTime, null);
            }
            // Appends the resolved flex filters after the leading filters, filling the array
            // exactly.
            System.arraycopy(resolvedBaseFilters, 0, taskFilters, baseFilterStartIndex, resolvedBaseFilters.length);
        }
        return taskFilters;
    }

    /**
     * Turns each flex entity into a device filter or an interface filter and gathers every
     * entity's device into the query set. An entity with no interface name gives a device filter.
     * "Local" maps to index Integer.MAX_VALUE and "Null0" to index 0. Any other name is looked up
     * in the router's interface configuration, or in the historical device info service when that
     * configuration is null.
     */
    public static NFReportJobTagFilterSetup createFilterEntritiesFilter(List<FlexFilterEntity> filterEntities,
                                                                        NFFlowInterface flowInterfaceDirection,
                                                                        HierarchyMonitorModel hierarchyMonitorModel,
                                                                        HistoricalDeviceInfoService historicalDeviceInfoService,
                                                                        boolean includeDeviceFilter) {

        Set<DeviceSerial> devicesForQuery = new HashSet<>();

        List<ResolvedFlowInterfaceFilter> interfaceFilters = new ArrayList<>();
        List<ResolvedFlowDeviceFilter> deviceFilters = new ArrayList<>();
        for (FlexFilterEntity flexFilterEntity : filterEntities) {
            DeviceSerial deviceSerial = flexFilterEntity.getDeviceSerial();
            // The device joins the query set before its interface is resolved, so an entity whose
            // interface cannot be resolved still adds its device. The later adds into this set
            // change nothing.
            devicesForQuery.add(deviceSerial);
            if (flexFilterEntity.getInterfaceName() == null) {
                deviceFilters.add(ResolvedFlowDeviceFilter.newInstance(deviceSerial));
            } else {
                String interfaceName = flexFilterEntity.getInterfaceName();
                if ("Local".equals(interfaceName)) {
                    devicesForQuery.add(deviceSerial);
                    // These interface filters pass an empty serial string, unlike
                    // NFJobFilterUtils.createInterfaceFilter, which passes the device's serial
                    // string.
                    interfaceFilters.add(ResolvedFlowInterfaceFilter.newInstance(deviceSerial,
                            "",
                            interfaceName,
                            Integer.MAX_VALUE,
                            flowInterfaceDirection));
                } else if ("Null0".equals(interfaceName)) {
                    devicesForQuery.add(deviceSerial);
                    interfaceFilters.add(ResolvedFlowInterfaceFilter.newInstance(deviceSerial,
                            "",
                            interfaceName,
                            0,
                            flowInterfaceDirection));
                } else {
                    // When the hierarchy has no router for the serial, the entity adds no filter,
                    // though its device stays in the query set.
                    RouterMonitorModel routerMonitorModel = hierarchyMonitorModel.getRouter(deviceSerial);
                    if (routerMonitorModel != null) {
                        InterfaceConfiguration interfaceConfiguration = routerMonitorModel.getInterfaceConfiguration();
                        if (interfaceConfiguration != null) {
                            // An interface name missing from the configuration gives a null index,
                            // and then the entity is skipped.
                            Integer interfaceIndex = interfaceConfiguration.getInterfaceIndex(interfaceName);
                            if (interfaceIndex != null) {
                                devicesForQuery.add(deviceSerial);
                                interfaceFilters.add(ResolvedFlowInterfaceFilter.newInstance(deviceSerial,
                                        "",
                                        interfaceName,
                                        interfaceIndex,
                                        flowInterfaceDirection));
                            }
                        } else {
                            // Used only when the router has no interface configuration. The Long
                            // index is narrowed with intValue, so only its low 32 bits are kept.
                            Long interfaceIndex = historicalDeviceInfoService.getInterfaceIndex(deviceSerial, interfaceName);
                            if (interfaceIndex != null) {
                                devicesForQuery.add(deviceSerial);
                                interfaceFilters.add(ResolvedFlowInterfaceFilter.newInstance(deviceSerial,
                                        "",
                                        interfaceName,
                                        interfaceIndex.intValue(),
                                        flowInterfaceDirection));
                            }
                        }
                    }
                }
            }
        }

        // With includeDeviceFilter false, device filters survive only when at least one interface
        // filter was resolved. For example, entities {A} give deviceFilters [A] and no interface
        // filters, so [A] is cleared; adding an entity B with a resolvable interface keeps both
        // lists.
        if (includeDeviceFilter == false && interfaceFilters.size() == 0) {
            deviceFilters.clear();
        }

        NFReportJobTagFilterSetup
            setup = new NFReportJobTagFilterSetup(devicesForQuery, interfaceFilters, deviceFilters);
        return setup;
    }
}
