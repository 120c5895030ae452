/*
 * Builds the filter setups that netflow report jobs run with. createInterfaceFilter turns one
 * interface name on one device into an interface filter. addDirectionToFilter rebuilds a display
 * filter so that each of its entries carries a data-direction filter. The two setup methods pass
 * the direction string through NFJobUtils.getDirectionMatchType; when that gives a match type they
 * add direction to the display filter, and then they resolve interface filters with the same raw
 * direction string. Each setup wraps exactly one display filter and the resolved interface filters
 * in an NFReportJobFilterSetup. All methods are static and share no state except the logger.
 */
package com.melritix.lanet.server.core.tech.netflow.job;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedFlowInterfaceFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedNetflowDisplayFilterSettingsEntry;
import com.melritix.lanet.server.core.tech.netflow.filter.ResolvedNFDataDirectionFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Helper class that assists in creating and adjusting NF Report Filters. */
public class NFJobFilterUtils {

    /**
     * Used only for debug tracing of the chosen directions, interfaces and filter shapes.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Helper method for creating Interface to use for filtering the Netflow Traffic.
     *
     * @param deviceSerial         the serial of the device
     * @param interfaceName        the interface name
     * @param direction            the direction
     * @param interfaceInfoMap     the interface info map to use for getting interface index
     * @return new instance of the Resolved Filter or NULL if the interface is "All Interfaces" or its index
     * is negative
     */
    public static ResolvedFlowInterfaceFilter createInterfaceFilter(DeviceSerial deviceSerial,
                                                                    String interfaceName,
                                                                    String direction,
                                                                    InterfaceInfoMap interfaceInfoMap) {

        // The index comes from NFJobUtils using the given map; a negative result makes this method
        // return null further down.
        int interfaceIndex = NFJobUtils.getInterfaceIndex(interfaceName, interfaceInfoMap);
        NFFlowInterface filterDirection = NFJobUtils.getDirection(direction);
        // Index 0 overrides whatever direction was asked for, so for example "Inbound" on an
        // interface with index 0 still yields an INPUT_OR_OUTPUT filter.
        if (interfaceIndex == 0) {
            filterDirection = NFFlowInterface.INPUT_OR_OUTPUT;
        }
        LOGGER.debug("filterDirection: {}", filterDirection);
        LOGGER.debug("interface: {}, {}", interfaceIndex, interfaceName);

        // The match ignores case, so "all interfaces" also yields null. setupReportFilterForDevice
        // tests the same text case-sensitively, so a case variant gets past it and then gets null
        // from here.
        if (!"All Interfaces".equalsIgnoreCase(interfaceName)) {
            // Zero passes this test, so index-0 interfaces do get a filter, using the
            // INPUT_OR_OUTPUT direction forced above.
            if (interfaceIndex >= 0) {
                // The serial is passed both as the object and as its string form.
                ResolvedFlowInterfaceFilter theInterface = ResolvedFlowInterfaceFilter.newInstance(deviceSerial,
                                deviceSerial.getSerialString(),
                                interfaceName,
                                interfaceIndex,
                                filterDirection);
                return theInterface;
            }
        }
        return null;
    }

    /**
     * Helper method that adds a Direction filter to the existing Resolved Netlfow Display Filter
     *
     * @param resolvedDisplayFilter   the current Resolved Netflow Filter to which a display filter will be added
     * @param direction               the direction
     * @return the new instance of the ResolvedNetflowFilter with the Direction filter added
     */
    public static ResolvedNFDisplayFilter addDirectionToFilter(ResolvedNFDisplayFilter resolvedDisplayFilter,
                                                               NFDataDirectionMatchType direction) {
        ValidationUtils.checkNull(resolvedDisplayFilter);
        ValidationUtils.checkNull(direction);

        // A single direction filter instance is shared by every rebuilt entry.
        ResolvedNFDataDirectionFilter directionFilter = new ResolvedNFDataDirectionFilter(direction);
        LOGGER.debug("adding direction filter; {}", direction);

        // The input filter is never changed; a new filter is built from this list and returned.
        List<ResolvedNetflowDisplayFilterSettingsEntry> filterEntriesList = new ArrayList<>();
        // With existing entries, each is rebuilt with the direction added. With no entries, one
        // default entry that holds only the direction is created, so the result always has at
        // least one entry.
        if (resolvedDisplayFilter.getFilterEntries().size() > 0) {
            LOGGER.debug("adding direction filter to the existing filter");
            for (ResolvedNetflowDisplayFilterSettingsEntry filterEntry : resolvedDisplayFilter.getFilterEntries()) {
                // Each rebuilt entry keeps its action and IP version match type and copies each
                // component filter across, except the data direction, which the new direction
                // filter replaces. Only components passed to this builder reach the rebuilt entry,
                // so a new kind of entry component must be copied here too.
                ResolvedNetflowDisplayFilterSettingsEntry.Builder newFilterEntryBuilder = new ResolvedNetflowDisplayFilterSettingsEntry.Builder(filterEntry.getFilterEntryAction(),
                    filterEntry.getIpVersionMatchType())
                    .addAsnFilter(filterEntry.getAsnSourceDestinationFilter())
                    .addColorMapping(filterEntry.getColorMappingDefinition())
                    .addCountryFilter(filterEntry.getCountryFilter())
                    .addDataDirectionFilter(directionFilter)
                    .addFlowSizeFilter(filterEntry.getFlowSizeFilter())
                    .addInterfaceFilter(filterEntry.getInterfaceFilter())
                    .addDeviceFilter(filterEntry.getDeviceFilter())
                    .addIpAddressFilter(filterEntry.getIpFilter())
                    .addIpv6FlowLabelFilter(filterEntry.getIpv6FlowLabelFilter())
                    .addJitterMaxFilter(filterEntry.getJitterMaxFilter())
                    .addJitterMeanFilter(filterEntry.getJitterMeanFilter())
                    .addJitterMinFilter(filterEntry.getJitterMinFilter())
                    .addLossEventCountFilter(filterEntry.getLossEventCountFilter())
                    .addMacAddressFilter(filterEntry.getMacAddressFilter())
                    .addMeanMediaBitRateFilter(filterEntry.getMeanMediaBitRateFilter())
                    .addNextHopIpFilter(filterEntry.getNextHopIpFilter())
                    .addPacketLossCountFilter(filterEntry.getPacketLossCountFilter())
                    .addProtocolApplicationFilter(filterEntry.getProtocolApplicationFilterUuid(), filterEntry.getProtocolApplicationFilterSettings())
                    .addRoundTripTimeFilter(filterEntry.getRoundTripTimeFilter())
                    .addSsrcFilter(filterEntry.getSsrcFilter())
                    .addSwitchedTimeFilter(filterEntry.getSwitchedTimeFilter())
                    .addTcpFlagsFilter(filterEntry.getTcpFlagsFilter())
                    .addVlanFilter(filterEntry.getVlanFilter());
                // DSCP is copied only when the entry's FilterOn set marks it, not for every entry.
                if( filterEntry.getFilterOnSet().contains(FilterOn.DSCP) ) {
                    newFilterEntryBuilder.addDscpFilter(filterEntry.getDscpValue());
                }
                ResolvedNetflowDisplayFilterSettingsEntry newFilterEntry = newFilterEntryBuilder.build();
                filterEntriesList.add(newFilterEntry);
            }
        } else {
            LOGGER.debug("adding direction filter new filter");
            // The default entry shows matching traffic for both IPv4 and IPv6 and filters on
            // direction alone.
            ResolvedNetflowDisplayFilterSettingsEntry.Builder newFilterEntryBuilder = new ResolvedNetflowDisplayFilterSettingsEntry.Builder(FilterEntryAction.SHOW,
                IpVersionMatchType.IPv4_AND_IPv6)
                .addDataDirectionFilter(directionFilter);
            ResolvedNetflowDisplayFilterSettingsEntry newFilterEntry = newFilterEntryBuilder.build();
            filterEntriesList.add(newFilterEntry);
        }

        // Each call gets a fresh random UUID, so two calls on the same input give filters with
        // different ids. Color mapping definitions and the remaining-filter match value are
        // carried over unchanged.
        ResolvedNFDisplayFilter newFilter = ResolvedNFDisplayFilter.newInstance("Filter with Direction",
                UUID.randomUUID(),
                filterEntriesList,
                resolvedDisplayFilter.getColorMappingDefinitions(),
                resolvedDisplayFilter.getRemainingFilterMatchValue());
        return newFilter;
    }

    /**
     * Setup Report Filter for a set of WAN interfaces for multiple devices
     *
     * @param wanInterfaceNames     the WAN interface names per device
     * @param resolvedDisplayFilter the resolved netflow display filter
     * @return a setup containing a single display filter and one interface filter per WAN interface
     *         that resolves
     *
     * @throws InterfaceFilterResolutionException
     */
    public static NFReportJobFilterSetup setupReportFilterForAllWanDevices(ImmutableMap<DeviceSerial, ImmutableList<String>> wanInterfaceNames,
                                                                           DeviceToInterfaceInfoMap.Builder currentInterfaceInfoMapBuilder,
                                                                           ResolvedNFDisplayFilter resolvedDisplayFilter,
                                                                           String direction)
                    throws InterfaceFilterResolutionException {

        // Stays the caller's filter unless the direction string maps to a match type.
        ResolvedNFDisplayFilter resolvedDisplayFilterWithDirection = resolvedDisplayFilter;
        // A null match type means the display filter gets no direction filter.
        NFDataDirectionMatchType directionMatchType = NFJobUtils.getDirectionMatchType(direction);
        if (directionMatchType != null) {
            resolvedDisplayFilterWithDirection = addDirectionToFilter(resolvedDisplayFilter, directionMatchType);
        }

        // Collects the resolved interface filters across all devices in the map.
        ArrayList<ResolvedFlowInterfaceFilter> resolvedFlowInterfaceFilters = new ArrayList<>();
        wanInterfaceNames.forEach((deviceSerial, interfaceInfoList) -> {
            // A device that has no interface info map in the builder is skipped without error, so
            // its interfaces add no filters.
            InterfaceInfoMap interfaceInfoMap = currentInterfaceInfoMapBuilder.getFromDeviceSerial(deviceSerial);
            if (interfaceInfoMap != null) {
                for (String interfaceInfo : interfaceInfoList) {
                    // Every interface gets the same raw direction string. An entry named "All
                    // Interfaces", or one whose index is negative, comes back null and is dropped
                    // below.
                    ResolvedFlowInterfaceFilter interfaceFilter = NFJobFilterUtils.createInterfaceFilter(deviceSerial,
                            interfaceInfo,
                            direction,
                            interfaceInfoMap);
                    if (interfaceFilter != null) {
                        resolvedFlowInterfaceFilters.add(interfaceFilter);
                    }
                }
            }
        });

        // The setup always holds exactly this one display filter.
        ResolvedNFDisplayFilter[] resolvedNetflowDisplayFilters = new ResolvedNFDisplayFilter[] { resolvedDisplayFilterWithDirection };
        // The interface filter array can be empty here but never null, unlike in
        // setupReportFilterForDevice.
        NFReportJobFilterSetup filterSetup = new NFReportJobFilterSetup(resolvedNetflowDisplayFilters, resolvedFlowInterfaceFilters.toArray(new ResolvedFlowInterfaceFilter[0]));
        return filterSetup;
    }

    /**
     * Setup Report Filter for a specific device serial and interface
     *
     * @param deviceSerial          the drill down device serial
     * @param allInterfaceInfoMap   the interface info map for the device
     * @param resolvedDisplayFilter the resolved netflow display filter
     * @param interfaceName         the drill down interface name
     * @param direction             the drill down direction
     * @return a set containing a single filter
     *
     * @throws InterfaceFilterResolutionException
     */
    public static NFReportJobFilterSetup setupReportFilterForDevice(DeviceSerial deviceSerial,
                                                                    InterfaceInfoMap allInterfaceInfoMap,
                                                                    ResolvedNFDisplayFilter resolvedDisplayFilter,
                                                                    String interfaceName,
                                                                    String direction)
                    throws InterfaceFilterResolutionException {

        ResolvedNFDisplayFilter resolvedDisplayFilterWithDirection = resolvedDisplayFilter;
        // Stays null when the selection is "All Interfaces" or when the interface does not
        // resolve, and it is passed on to the setup as null.
        ResolvedFlowInterfaceFilter[] resolvedNetflowInterfaceFilters = null;
        NFDataDirectionMatchType directionMatchType = NFJobUtils.getDirectionMatchType(direction);
        if (directionMatchType != null) {
            resolvedDisplayFilterWithDirection = addDirectionToFilter(resolvedDisplayFilter, directionMatchType);
        }
        // This test is case-sensitive. A case variant of "All Interfaces" still reaches
        // createInterfaceFilter, which returns null for it.
        if (! "All Interfaces".equals(interfaceName)) {
            // we've drilled to specific interfaces
            if (directionMatchType != null) {// in or out
                // drill down to the specific interface and direction
                LOGGER.debug("Filter for {} and {}", interfaceName, direction);
                // With a definite direction, the interface filter uses that same direction string.
                // A null result leaves the array null.
                ResolvedFlowInterfaceFilter interfaceFilter = createInterfaceFilter(deviceSerial, interfaceName, direction, allInterfaceInfoMap);
                if (interfaceFilter != null) {
                    resolvedNetflowInterfaceFilters = new ResolvedFlowInterfaceFilter[] { interfaceFilter };
                }
            } else { // Inbound + Outbound
                LOGGER.debug("Filter for {} and Inbound+Outbound", interfaceName);
                // With no direction match type, the fixed string "Inbound and Outbound Combined"
                // is resolved by NFJobUtils.getDirection in place of the caller's direction.
                ResolvedFlowInterfaceFilter inputIngressFilter = NFJobFilterUtils.createInterfaceFilter(deviceSerial,
                    interfaceName,
                    "Inbound and Outbound Combined",
                    allInterfaceInfoMap);
                if (inputIngressFilter != null) {
                    resolvedNetflowInterfaceFilters = new ResolvedFlowInterfaceFilter[] {inputIngressFilter};
                }
            }
        }
        ResolvedNFDisplayFilter[] resolvedNetflowDisplayFilters = new ResolvedNFDisplayFilter[] { resolvedDisplayFilterWithDirection };
        // The interface filter array may be null here, so readers of getInterfaceFilters must
        // allow for that.
        NFReportJobFilterSetup filterSetup = new NFReportJobFilterSetup(resolvedNetflowDisplayFilters, resolvedNetflowInterfaceFilters);
        return filterSetup;
    }
}
