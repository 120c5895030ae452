/*
 * Builds and simplifies resolved NetFlow display filters. getNetflowInterfaceFilter turns one
 * device serial, interface name and flow direction into a single-entry SHOW filter resolved
 * against current device and interface data, and returns null when resolution fails.
 * getNoDisplayFilter builds the filter that applies no filtering. reduceFilterEntries collapses a
 * filter that contains a show-everything entry down to its HIDE entries, or to the no-filter
 * result when nothing is hidden.
 */
package com.melritix.lanet.server.core.tech.netflow.util;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepository;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FlowInterfaceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedFlowInterfaceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedNetflowDisplayFilterSettingsEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFFilterUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    public static ResolvedNFDisplayFilter getNetflowInterfaceFilter(TimeService timeService,
                                                                    SdfConfigManager configManager,
                                                                    HierarchyMonitorModel monitorModel,
                                                                    HistoricalDeviceInfoService historicalDeviceInfoService,
                                                                    DeviceSerial serial,
                                                                    String interfaceName,
                                                                    NFFlowInterface direction) {
        ValidationUtils.checkNull(timeService);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(direction);
        ValidationUtils.checkNull(historicalDeviceInfoService);

        // The unresolved filter is created first; resolving it below needs the device info and
        // interface data looked up by the same serial.
        FlowInterfaceFilter interfaceFilter = FlowInterfaceFilter.newInstance(serial, interfaceName, direction);

        DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
        // If the monitor model has no router for this serial, a null interface map is passed on to
        // resolution.
        RouterMonitorModel rmm = monitorModel.getRouter(serial);
        InterfaceInfoMap interfaceInfoMap = (rmm != null) ? rmm.getInterfaceInfoMap() : null;

        try {
            // Resolution uses the current time from timeService together with the historical
            // device info service.
            ResolvedFlowInterfaceFilter resolvedInterfaceFilter = ResolvedFlowInterfaceFilter.newInstance(historicalDeviceInfoService, deviceInfo, interfaceInfoMap,
                    interfaceFilter, timeService.getCurrentTimeMillis());

            // A single SHOW entry covering IPv4 and IPv6, whose only condition is the resolved
            // interface filter.
            final ResolvedNetflowDisplayFilterSettingsEntry entry = new ResolvedNetflowDisplayFilterSettingsEntry.
                    Builder(FilterEntryAction.SHOW, IpVersionMatchType.IPv4_AND_IPv6).
                    addInterfaceFilter(resolvedInterfaceFilter).
                    build();

            // Each call gets a fresh random UUID, so two calls for the same interface return
            // filters with different ids.
            List<ResolvedNetflowDisplayFilterSettingsEntry> entriesList = new ArrayList<>();
            entriesList.add(entry);

            // name and UUID are just placeholders
            return ResolvedNFDisplayFilter.newNoColorMappingInstance("Test Interface Filter",
                    UUID.randomUUID(), entriesList);
        } catch (InterfaceFilterResolutionException interfaceEx) {
            // Failure is logged with the serial and interface name and null is returned, so
            // callers must check for null.
            LOGGER.warn("Failed to retrieve the interface filter: " + serial.getSerialString() + " : " + interfaceName);
            return null;
        }
    }

    public static ResolvedNFDisplayFilter getNoDisplayFilter() {
        List<ResolvedNetflowDisplayFilterSettingsEntry> entriesList = new ArrayList<>();

        List<ColorMappingDefinition> colorMappingDefinitions = ColorMappingDefinitionUtils.getDefaultSettings();
        List<ResolvedColorMappingDefinition> resolvedColorMappingDefinitions =
                ColorMappingDefinitionUtils.getResolvedColorMappingDefinitions(colorMappingDefinitions);
        // Uses the fixed NO_DISPLAY_FILTERING_UUID, so every result has the same id, and takes the
        // last default color mapping as the remaining-match value; the default list must be
        // non-empty, since get(size - 1) on an empty list would be get(-1).
        ResolvedNFDisplayFilter noDisplayFilter = ResolvedNFDisplayFilter.newInstance("No Display Filtering",
                NFDisplayFilterRepository.NO_DISPLAY_FILTERING_UUID, entriesList,
                resolvedColorMappingDefinitions, ResolvedColorMappingDefinition.newInstance(colorMappingDefinitions.get(colorMappingDefinitions.size() -1)));

        return noDisplayFilter;
    }

    /**
     * Reduce the filterset to remove unneeded entries.
     */
    public static ResolvedNFDisplayFilter reduceFilterEntries(ResolvedNFDisplayFilter displayFilter) {
        ValidationUtils.checkNull(displayFilter);

        List<ResolvedNetflowDisplayFilterSettingsEntry> filterEntries = displayFilter.getFilterEntries();
        // A filter with no entries is returned unchanged.
        if (!filterEntries.isEmpty()) {
            List<ResolvedNetflowDisplayFilterSettingsEntry> hideFilters = new ArrayList<>();

            boolean hasShowAllFilter = false;
            // One pass sorts the entries: a SHOW with an empty filter-on set for both IPv4 and
            // IPv6 marks a show-all, other SHOW entries are kept nowhere, and every HIDE entry is
            // collected in order.
            for (ResolvedNetflowDisplayFilterSettingsEntry filterEntry : filterEntries) {
                switch (filterEntry.getFilterEntryAction()) {
                    case SHOW:
                        if (filterEntry.getFilterOnSet().isEmpty()
                                && IpVersionMatchType.IPv4_AND_IPv6.equals(filterEntry.getIpVersionMatchType())) {
                            hasShowAllFilter = true;
                        }

                        break;
                    case HIDE:
                        hideFilters.add(filterEntry);
                        break;
                    default:
                        // Any action other than SHOW or HIDE throws, so one unknown entry aborts
                        // the whole reduction.
                        throw new IllegalArgumentException("Unsupported filter entry action: " + filterEntry.getFilterEntryAction());
                }
            }

            // Without a show-all entry the original filter is returned as is. With one, [SHOW all,
            // HIDE A, SHOW B] reduces to name-Reduced holding only [HIDE A]; where the show-all
            // entry sits in the list does not matter.
            if (hasShowAllFilter) {
                if (hideFilters.isEmpty()) {
                    LOGGER.info("Using No Display Filter as the reduced filter for {} ({}) due to no true filtering needed",
                            displayFilter.getName(), displayFilter.getUuid().toString());
                    // Show-all with nothing hidden reduces to the no-filter result, dropping the
                    // original name, UUID and color mappings.
                    return getNoDisplayFilter();
                } else {
                    // Keeps the original UUID, color mappings and remaining-match value; only the
                    // name gains the -Reduced suffix and the entries shrink to the HIDE list.
                    return ResolvedNFDisplayFilter.newInstance(displayFilter.getName() + "-Reduced", displayFilter.getUuid(),
                            hideFilters, displayFilter.getColorMappingDefinitions(), displayFilter.getRemainingFilterMatchValue());
                }
            }
        }

        return displayFilter;
    }
}
