/*
 * Static helpers for QoS jobs that work out which devices and interfaces a query covers, and that
 * compute statistics over the returned data points. Device and interface selection starts from a
 * site name, explicit serials or the ALL_DEVICES / ALL_WAN_DEVICES markers. It is then narrowed by
 * a flex search string and by the caller's viewable serials, with null or empty viewable sets
 * usually meaning no restriction. The statistics helpers drop or zero no-data points, take
 * averages, maxima and 95th/99th percentiles over time-filtered points, and turn bandwidth into
 * utilization as a percentage of interface capacity. Every method is static, and the only shared
 * state is the final logger and the two comparators.
 */
package com.melritix.lanet.server.core.qos;

import com.google.common.base.Strings;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.report.Percentile;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreCalcUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosJobUtil {
    /**
     * Used only to report serials that ended up with no interface names while building the
     * device-to-interface map.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Orders data points by their Y value, which it casts to Float, so any point whose Y is not a
     * Float fails with a ClassCastException during comparison.
     */
    private static final Comparator<DataPointDto<?, ?>> Y_AXIS_DATA_POINT_COMPARATOR = Comparator.comparing(o -> (Float) o.getY());
    /**
     * Orders data values by their value's natural order; a null value would fail inside the
     * comparison, so values passed to the percentile evaluator must be non-null.
     */
    private static final Comparator<DataValue<Float>> DATA_VALUE_COMPARATOR = Comparator.comparing(DataValue::getValue);

    /**
     * Return the information about the interfaces of the specified 'site' that should be queried.
     *
     * @param selectedSite                   site name indicating which devices should be queried
     * @param isWan                          true -> WAN only; false -> both LAN and WAN
     * @param viewDeviceSerials              serials to which the user has access
     */
    public static Map<DeviceSerial, QosQueryDeviceContainer> handleSiteDeviceInterfaces(String selectedSite,
                                                                                        boolean isWan,
                                                                                        Set<DeviceSerial> viewDeviceSerials,
                                                                                        UserDefinedEntityProperties userDefinedEntityProperties,
                                                                                        SdfConfigManager sdfConfigManager,
                                                                                        HistoricalDeviceInfoService historicalDeviceInfoService,
                                                                                        FlexSearchStringDeviceResolver flexSearchStringDeviceResolver,
                                                                                        String flexSearch) {

        // The services are checked up front, while selectedSite, viewDeviceSerials and flexSearch
        // may be null.
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(flexSearchStringDeviceResolver);

        // Builders are kept per device serial so that every interface of the same device lands in
        // one container before the final build.
        Map<DeviceSerial, QosQueryDeviceContainer.Builder> builderMap = new HashMap<>();

        // This set is a freshly built HashSet, so narrowing it in place with retainAll below
        // doesn't touch any shared collection.
        Set<InterfaceEntityId> entityIds = getEntityIdsForSelectedSite(selectedSite, isWan, userDefinedEntityProperties, sdfConfigManager);

        // With a non-empty flex search, only interfaces that both belong to the site and are
        // returned by the flex resolver survive. For example, site {A/eth0, A/eth1} and flex
        // {A/eth1, B/eth0} leave {A/eth1}.
        if (!Strings.isNullOrEmpty(flexSearch)) {
            Set<InterfaceEntityId> entityIdsFromFlexSearch = flexSearchStringDeviceResolver.getInterfacesFromFlexFilterEntries(flexSearchStringDeviceResolver.getFlexFilterEntities(flexSearch, viewDeviceSerials));
            entityIds.retainAll(entityIdsFromFlexSearch);
        }

        for (InterfaceEntityId interfaceId : entityIds) {
            DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
            // A null viewDeviceSerials means no access filtering; otherwise interfaces of devices
            // outside the set are skipped.
            if (viewDeviceSerials != null && !viewDeviceSerials.contains(deviceSerial)) {
                // user does not have access to this device
                continue;
            }

            String interfaceName = interfaceId.getInterfaceName();

            // The name is looked up for every interface, but computeIfAbsent below uses it only
            // when the device's first interface creates the builder.
            String deviceName = getDeviceName(historicalDeviceInfoService, deviceSerial);

            Integer ifIndex = getIfIndex(historicalDeviceInfoService, interfaceName, deviceSerial);
            // An interface is dropped when its device has no recorded system name or its name
            // can't be mapped to an ifIndex, so a device whose every interface fails here gets no
            // entry at all.
            if (deviceName == null || ifIndex == null) {
                continue;
            }

            QosQueryDeviceContainer.Builder deviceContainerBuilder =
                    builderMap.computeIfAbsent(deviceSerial, serial -> new QosQueryDeviceContainer.Builder(serial, deviceName));
            deviceContainerBuilder.putInterface(ifIndex, interfaceName);
        }

        // Each builder is built once and the result is returned as an immutable map keyed by
        // device serial.
        return builderMap.entrySet().stream()
                .collect(ImmutableCollectors.toImmutableMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().build()));
    }

    private static Integer getIfIndex(HistoricalDeviceInfoService historicalDeviceInfoService, String interfaceName, DeviceSerial serial) {
        ValidationUtils.checkNull(historicalDeviceInfoService);

        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(historicalDeviceInfoService);

        // Maps the interface name to its SNMP ifIndex for this device; a null result makes the
        // caller skip the interface.
        return SnmpStoreCalcUtils.getIfIndex(historicalDeviceInfoService, serial, interfaceName);
    }

    private static String getDeviceName(HistoricalDeviceInfoService historicalDeviceInfoService, DeviceSerial serial) {
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(serial);

        // Returns the historical system name for the serial; null makes the caller skip the
        // interface.
        return historicalDeviceInfoService.getHistoricalDeviceSystemName(serial);
    }

    private static Set<InterfaceEntityId> getEntityIdsForSelectedSite(String selectedSite, boolean isWan,
                                                                      UserDefinedEntityProperties userDefinedEntityProperties,
                                                                      SdfConfigManager sdfConfigManager) {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(sdfConfigManager);

        // This sentinel site string yields an empty, still mutable set, so the caller's retainAll
        // works and the result is an empty map.
        if ("No sites defined.".equals(selectedSite)) {
            return new HashSet<>();
        }

        Set<InterfaceEntityId> allSiteInterfaces = getAllSiteInterfaces(selectedSite, userDefinedEntityProperties, sdfConfigManager);
        // For WAN-only queries, the site's interfaces are intersected with the entities tagged as
        // WAN; only tagged entities that are interfaces take part, and other entity kinds are
        // filtered out.
        if (isWan) {
            Set<InterfaceEntityId> wanInterfaceEntities = userDefinedEntityProperties
                    .getEntityIdsForTag(EntityTag.getWanInstance()).stream()
                    .filter(InterfaceEntityId.class::isInstance)
                    .map(InterfaceEntityId.class::cast)
                    .collect(Collectors.toSet());

            allSiteInterfaces.retainAll(wanInterfaceEntities);
        }
        return allSiteInterfaces;
    }

    private static Set<InterfaceEntityId> getAllSiteInterfaces(String site,
                                                               UserDefinedEntityProperties userDefinedEntityProperties,
                                                               SdfConfigManager sdfConfigManager) {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(sdfConfigManager);

        Set<InterfaceEntityId> results = new HashSet<>();
        // The site is resolved to its configured device serials, and each device then contributes
        // its selected interface names.
        Set<DeviceSerial> allDeviceSerialsForSite = SiteHelperUtils.getAllConfiguredDeviceSerialsForSite(site, userDefinedEntityProperties, sdfConfigManager);
        for (DeviceSerial deviceSerial : allDeviceSerialsForSite) {
            DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(deviceSerial);
            // Devices without settings contribute no interfaces rather than failing.
            if (deviceSettings != null) {
                Set<String> interfaceNames = deviceSettings.getSelectedInterfaceNames();
                for (String interfaceName : interfaceNames) {
                    results.add(new InterfaceEntityId(deviceSerial, interfaceName));
                }
            }
        }
        return results;
    }

    /**
     * Return the information about the devices and interfaces that should be queried along with viewing permissions.
     * DeviceSerials and InterfaceNames may be null also. Fields may be null.
     * <p>
     * For deviceSerials, null, empty and ALL_DEVICES mean all devices. ALL_WAN_DEVICES means all wan only devices.
     * <p>
     * For interfaces, null or empty means all interfaces.
     * <p>
     * If there is a flexSearchString, interfaces will be included only if a device or interface is included
     * in the results of the flexSearch query
     */
    public static Map<DeviceSerial, Set<String>> getDeviceToInterfacesMap(Set<DeviceSerial> deviceSerials,
                                                                          Set<DeviceSerial> viewableSerials,
                                                                          Map<DeviceSerial, Set<String>> deviceSerialToInterfaceNameMap,
                                                                          String flexSearchString,
                                                                          HistoricalDeviceInfoService historicalDeviceInfoService,
                                                                          FlexSearchStringDeviceResolver flexSearchStringDeviceResolver,
                                                                          WanService wanService) {
        // Only the three services are checked; every other argument may be null, and null or empty
        // collections have the meanings described above.
        ValidationUtils.checkAllNull(historicalDeviceInfoService, flexSearchStringDeviceResolver, wanService);

        // figure out what is being searched for
        boolean isAllWanDevices = false;
        boolean isAllDevices = false;
        // Only a one-element set can be an ALL_DEVICES or ALL_WAN_DEVICES query. For example,
        // {ALL_DEVICES} sets isAllDevices, {ALL_WAN_DEVICES} sets isAllWanDevices, and {A, B} sets
        // neither, meaning explicit devices.
        if (deviceSerials != null && !deviceSerials.isEmpty()) {
            if (deviceSerials.size() == 1) {
                if (deviceSerials.contains(ReportingConstants.ALL_DEVICES_SERIAL)) {
                    isAllDevices = true;
                } else if (deviceSerials.contains(ReportingConstants.ALL_WAN_DEVICES)) {
                    isAllWanDevices = true;
                }
            }
        } else {
            // a null or empty set of device serials means all devices
            isAllDevices = true;
        }

        boolean isAllInterfaces = false;
        // Only a one-entry map whose value is exactly {"All Interfaces"} counts as an
        // all-interfaces query; a larger map, or a set such as {"All Interfaces", "eth0"}, is
        // treated as explicit names and then rejected below.
        if (deviceSerialToInterfaceNameMap != null && !deviceSerialToInterfaceNameMap.isEmpty()) {
            if (deviceSerialToInterfaceNameMap.size() == 1) {
                isAllInterfaces = deviceSerialToInterfaceNameMap
                        .values().stream()
                        .anyMatch(interfaceNames -> interfaceNames != null
                                && interfaceNames.size() == 1 && interfaceNames.contains("All Interfaces"));
            }
        } else {
            isAllInterfaces = true;
        }

        // the device serials may only contain ALL_DEVICES as their single entry
        if (!isAllDevices && deviceSerials.contains(ReportingConstants.ALL_DEVICES_SERIAL)) {
            // Reached when the set has several entries and one is ALL_DEVICES, e.g. {A,
            // ALL_DEVICES}. A null set can't reach the contains call, because null sets
            // isAllDevices first.
            throw new IllegalArgumentException("Invalid device serial, not an ALL_DEVICES query");
        }

        // the set of interface names should not contain ALL_INTERFACES as a value
        if (!isAllInterfaces && deviceSerialToInterfaceNameMap.values().stream().anyMatch(interfaceNames -> interfaceNames != null && interfaceNames.contains("All Interfaces"))) {
            // Same rule for interfaces: "All Interfaces" is accepted only as the sole name in a
            // one-entry map. The map can't be null here, because a null map sets isAllInterfaces.
            throw new IllegalArgumentException("Invalid interface name, not an ALL_INTERFACES query");
        }

        // get all the devices and interfaces from flexSearch
        Set<DeviceSerial> serialsFromFlexSearch = null;
        HashMap<DeviceSerial, Set<String>> deviceInterfaceMapFromFlexSearch = null;

        // The two flex values stay null when there is no flex search string, and later steps use
        // that null to skip flex filtering entirely.
        if (!StringUtils.isNullOrEmptyString(flexSearchString)) {
            serialsFromFlexSearch = flexSearchStringDeviceResolver.resolveDevices(flexSearchString, viewableSerials);
            // Interfaces are resolved only within the flex-resolved devices, with a null device
            // result treated as an empty set.
            Set<InterfaceEntityId> resolvedInterfaceEntities = flexSearchStringDeviceResolver.resolveInterfaces(flexSearchString, serialsFromFlexSearch == null ? Collections.emptySet() : serialsFromFlexSearch);
            // The flex interfaces are regrouped as serial to set of names, so they can be matched
            // per device against the requested interfaces.
            deviceInterfaceMapFromFlexSearch = new HashMap<>();
            for (InterfaceEntityId interfaceEntityId : resolvedInterfaceEntities) {
                Set<String> ifNames = deviceInterfaceMapFromFlexSearch.computeIfAbsent(interfaceEntityId.getDeviceSerial(), k -> new HashSet<>());
                ifNames.add(interfaceEntityId.getInterfaceName());
            }
        }

        // get all the devices and interfaces from query params
        Set<DeviceSerial> serialsFromParams = new HashSet<>();
        HashMap<DeviceSerial, Set<String>> deviceInterfaceMapFromParams = new HashMap<>();

        // The requested serials come from exactly one of three sources: all devices, all WAN
        // devices, or the explicit serials passed in.
        if (isAllDevices) {
            // all devices (within the viewable serials)
            if (viewableSerials == null || viewableSerials.isEmpty()) {
                // With no viewable restriction, every historically known device is requested.
                serialsFromParams.addAll(historicalDeviceInfoService.getAllHistoricalDeviceSerials());
            } else {
                serialsFromParams.addAll(viewableSerials);
            }
        } else if (isAllWanDevices) {
            // all Wan devices (with viewable devices)
            Set<DeviceSerial> devicesWithWan = wanService.getDevicesWithWan();
            // For all-WAN queries, the WAN devices are limited to the viewable ones when a
            // non-empty viewable set is given.
            if (viewableSerials == null || viewableSerials.isEmpty()) {
                serialsFromParams.addAll(devicesWithWan);
            } else {
                serialsFromParams.addAll(CollectionUtils.setIntersection(devicesWithWan, viewableSerials));
            }
        } else {
            // the specified device Serials from the query params (maybe more then a single device)
            serialsFromParams.addAll(deviceSerials);
        }

        // interface names for the params
        if (isAllInterfaces) {
            // this is an all interfaces query. if Wan, get the list of interfaces for that device
            if (isAllWanDevices) {
                // All interfaces on an all-WAN query means each device's WAN interfaces only,
                // copied into mutable HashSets.
                for (Map.Entry<DeviceSerial, ImmutableList<String>> entry : wanService.getDeviceToWanInterfacesMap().entrySet()) {
                    deviceInterfaceMapFromParams.put(entry.getKey(), new HashSet<>(entry.getValue()));
                }
            } else {
                // Otherwise all interfaces means the selected interface names of every historical
                // device, even when only specific devices were requested; devices outside the
                // query are pruned further down.
                for (Map.Entry<DeviceSerial, ImmutableSet<String>> entry : historicalDeviceInfoService.getAllDeviceSelectedInterfaceNamesMap().entrySet()) {
                    deviceInterfaceMapFromParams.put(entry.getKey(), new HashSet<>(entry.getValue()));
                }
            }
        } else {
            // Explicit names are copied into a new map so that the removals and value replacements
            // below never change the caller's map.
            deviceInterfaceMapFromParams = new HashMap<>(deviceSerialToInterfaceNameMap);
        }

        // assess what serials we want to actually query for
        Set<DeviceSerial> serialsToQuery;
        // The final serials are the intersection of the requested serials with the flex serials
        // (when a flex search ran) and with the viewable serials (when non-empty). For example,
        // params {A,B,C}, flex {B,C,D} and viewable {C,E} give {C}.
        if (serialsFromFlexSearch == null) {
            // only serials from params
            if (viewableSerials == null || viewableSerials.isEmpty()) {
                serialsToQuery = serialsFromParams;
            } else {
                serialsToQuery = CollectionUtils.setIntersection(serialsFromParams, viewableSerials);
            }
        } else {
            // intersection of serialsFromParams and serialsFromFlexSearch
            if (viewableSerials == null || viewableSerials.isEmpty()) {
                serialsToQuery = CollectionUtils.setIntersection(serialsFromParams, serialsFromFlexSearch);
            } else {
                serialsToQuery = CollectionUtils.setIntersection(serialsFromParams, serialsFromFlexSearch, viewableSerials);
            }
        }

        // Some (maybe all) serials returned from the methods to retrieve all historical device serials and to retrieve the interface names
        //  for all devices may not have a value in the map mapping serials to interface names, so add any serials to
        //  that map that have not been included.
        final HashMap<DeviceSerial, Set<String>> deviceInterfaceMap = deviceInterfaceMapFromParams;
        // Every serial to query gets a key, and those with no known interface list get a null
        // value. A null value means no interface restriction, and the flex step below may replace
        // it with the flex interfaces.
        serialsToQuery.forEach(serial -> deviceInterfaceMap.putIfAbsent(serial, null));

        // log any serials that could not be found and we could not assign interfaces names to
        final String debugSerialList = deviceInterfaceMap.entrySet().stream()
                .filter(deviceSerialSetEntry -> deviceSerialSetEntry.getValue() == null)
                .map(Map.Entry::getKey)
                .map(DeviceSerial::getSerialString)
                .collect(Collectors.joining(", "));
        // The joined list is non-empty only if at least one serial kept a null interface set, so
        // nothing is logged otherwise.
        if (!StringUtils.isNullOrEmptyString(debugSerialList)) {
            LOGGER.info("Could not get interface names for these serials: {}", debugSerialList);
        }

        // adjust the devices to query for and the interfaces for those devices
        Iterator<Map.Entry<DeviceSerial, Set<String>>> deviceInterfaceMapIterator = deviceInterfaceMap.entrySet().iterator();
        // The iterator is used so that entries can be removed while walking the map without a
        // ConcurrentModificationException.
        while (deviceInterfaceMapIterator.hasNext()) {
            Map.Entry<DeviceSerial, Set<String>> entry = deviceInterfaceMapIterator.next();

            // Drops interface entries for devices that came from the interface source but are not
            // among the serials to query.
            if (!serialsToQuery.contains(entry.getKey())) {
                // remove this serial from the map. it is not to be included in the query.
                deviceInterfaceMapIterator.remove();
                continue;
            }
            // make sure we are viewable (double-check)
            if (viewableSerials == null || viewableSerials.contains(entry.getKey())) {
                // With no flex search, a viewable device keeps its interface set unchanged,
                // whether that set is null or explicit.
                if (deviceInterfaceMapFromFlexSearch == null) {
                    // don't have to check for this device, still viewable, but no change to interfaces is needed
                    continue;
                }
                // checking the specified interfaces for this device against the interfaces returned by flexSearch
                if (deviceInterfaceMapFromFlexSearch.containsKey(entry.getKey())) {
                    // there is an entry in map for this interface, this deviceSerial is viewable and in the set
                    // of serials we want to query for, now we need to know what action to take with the interface
                    Set<String> interfaceNamesFromFlexSearch = deviceInterfaceMapFromFlexSearch.get(entry.getKey());
                    // A device with no interface list takes the flex interfaces as they are; a
                    // device with explicit names keeps only the common ones. For example, {eth0,
                    // eth1} against flex {eth1, eth2} leaves {eth1}.
                    if (interfaceNamesFromFlexSearch != null) {
                        if (entry.getValue() == null) {
                            // this device specified all interfaces. now we need to only return those interfaces in the flexSearch
                            entry.setValue(interfaceNamesFromFlexSearch);
                        } else {
                            // interface names in flexSearch and interface names from params.
                            entry.setValue(CollectionUtils.setIntersection(entry.getValue(), interfaceNamesFromFlexSearch));
                        }
                    }
                } else {
                    // specified as viewable but was not in flexSearch
                    deviceInterfaceMapIterator.remove();
                }
            } else {
                // no access to this serial based on viewable serials
                deviceInterfaceMapIterator.remove();
            }
        }

        // Keys are the devices to query and values are interface name sets, which may be null; the
        // returned map is a mutable HashMap.
        return deviceInterfaceMap;
    }

    /**
     * Returns a set of the device serials for the serials requested in the deviceSerial param that the user is allowed to view as specified in the viewableSerials set
     */
    public static Set<DeviceSerial> getRequestedViewableDevices(DeviceSerial deviceSerial,
                                                                Set<DeviceSerial> viewableSerials,
                                                                String flexSearchString,
                                                                HistoricalDeviceInfoService historicalDeviceInfoService,
                                                                FlexSearchStringDeviceResolver deviceResolver,
                                                                WanService wanService) {
        // This is the single-serial form of device selection: it applies the same param, flex and
        // viewable intersection as the map version, but without any interface handling.
        ValidationUtils.checkAllNull(historicalDeviceInfoService, deviceResolver, wanService);

        // A null serial or ALL_DEVICES selects all devices, ALL_WAN_DEVICES selects WAN devices,
        // and any other serial selects just that device.
        Set<DeviceSerial> serialsFromParams = getDeviceSerialsFromParam(historicalDeviceInfoService, wanService, deviceSerial, viewableSerials);

        Set<DeviceSerial> serialsFromFlexSearch = null;
        if (!StringUtils.isNullOrEmptyString(flexSearchString)) {
            // Flex resolution is limited by the viewable serials; the result stays null when there
            // is no flex string, so the next step skips flex filtering.
            serialsFromFlexSearch = deviceResolver.resolveDevices(flexSearchString, viewableSerials);
        }

        return getActualDeviceSerialsForQuery(serialsFromParams, serialsFromFlexSearch, viewableSerials);
    }

    private static Set<DeviceSerial> getDeviceSerialsFromParam(HistoricalDeviceInfoService historicalDeviceInfoService, WanService wanService, DeviceSerial deviceSerial, Set<DeviceSerial> viewableSerials) {
        ValidationUtils.checkAllNull(historicalDeviceInfoService, wanService);

        boolean isAllWanDevices = isAllWanDevices(deviceSerial);
        boolean isAllDevices = isAllDevices(deviceSerial);
        Set<DeviceSerial> serialsFromParam = new HashSet<>();

        // Here only a null viewable set means unrestricted, so a non-null empty set makes
        // all-devices and all-WAN selections empty.
        if (isAllDevices) {
            if (viewableSerials == null) {
                serialsFromParam.addAll(historicalDeviceInfoService.getAllHistoricalDeviceSerials());
            } else {
                serialsFromParam.addAll(viewableSerials);
            }
        } else if (isAllWanDevices) {
            Set<DeviceSerial> devicesWithWan = wanService.getDevicesWithWan();
            if (viewableSerials == null) {
                serialsFromParam.addAll(devicesWithWan);
            } else {
                serialsFromParam.addAll(CollectionUtils.setIntersection(devicesWithWan, viewableSerials));
            }
        } else if (deviceSerial != null) {
            // a single specific device
            serialsFromParam.addAll(Collections.singletonList(deviceSerial));
        }
        return serialsFromParam;
    }

    /**
     * Intersects the requested serials with the flex serials when present and with the viewable
     * serials when non-empty. For example, params {A,B}, no flex and viewable {B,C} give {B},
     * while params {A,B} with an empty viewable set give {A,B}.
     */
    private static Set<DeviceSerial> getActualDeviceSerialsForQuery(Set<DeviceSerial> serialsFromParams, Set<DeviceSerial> serialsFromFlexSearch, Set<DeviceSerial> viewableSerials) {
        ValidationUtils.checkNull(serialsFromParams);

        if (serialsFromFlexSearch == null) {
            // only serials from params
            if (viewableSerials == null || viewableSerials.isEmpty()) {
                return serialsFromParams;
            } else {
                return CollectionUtils.setIntersection(serialsFromParams, viewableSerials);
            }
        } else {
            // intersection of serialsFromParams and serialsFromFlexSearch
            if (viewableSerials == null || viewableSerials.isEmpty()) {
                return CollectionUtils.setIntersection(serialsFromParams, serialsFromFlexSearch);
            } else {
                return CollectionUtils.setIntersection(serialsFromParams, serialsFromFlexSearch, viewableSerials);
            }
        }
    }

    private static boolean isAllDevices(DeviceSerial deviceSerial) {
        // Null counts as an all-devices request, which is why getDeviceSerialsFromParam checks
        // this before treating the serial as a single device.
        return deviceSerial == null || deviceSerial.equals(ReportingConstants.ALL_DEVICES_SERIAL);
    }

    private static boolean isAllWanDevices(DeviceSerial deviceSerial) {
        return deviceSerial != null && deviceSerial.equals(ReportingConstants.ALL_WAN_DEVICES);
    }

    /**
     * Removes points whose Y equals the no-data marker using Objects.equals, so a null marker
     * removes points with a null Y. For example, with marker -1, Y values 3, -1, 5 leave 3 and 5.
     */
    public static ImmutableList<DataPointDto> filterOutNoDataPoints(Collection<DataPointDto> dataPoints, Float noDataValue) {
        ValidationUtils.checkNull(dataPoints);

        return dataPoints.stream()
                .filter(dataPoint -> !Objects.equals(dataPoint.getY(), noDataValue))
                .collect(ImmutableCollectors.toImmutableList());
    }

    public static ImmutableList<DataPointDto> replaceNoDataValuesWithZeros(Collection<DataPointDto> dataPoints, Float noDataValue) {
        ValidationUtils.checkNull(dataPoints);

        // Points whose Y equals the marker are replaced by new points with the same X and Y 0, so
        // the count and order of points are kept.
        return dataPoints.stream()
                .map(dataPoint -> !Objects.equals(dataPoint.getY(), noDataValue) ? dataPoint : new DataPointDto<>(dataPoint.getX(), 0f))
                .collect(ImmutableCollectors.toImmutableList());
    }

    /**
     * Averages only the non-null values. For example, 2, null and 4 give a total of 6 over a count
     * of 2, so the result is 3; an empty or all-null input gives 0.
     */
    public static Float getAverageDataValue(Collection<DataValue<Float>> dataValues) {
        ValidationUtils.checkNull(dataValues);

        Float total = 0f;
        int count = 0;

        for (DataValue<Float> dataValue : dataValues) {
            if (dataValue.getValue() != null) {
                count++;
                total += dataValue.getValue();
            }
        }

        return count == 0 ? 0f : total / count;
    }

    /**
     * The maximum starts at 0 and null Y values are skipped, so an empty input or one with only
     * negative values returns 0.
     */
    public static Float getMax(Collection<DataPointDto<?, Float>> dataPoints) {
        ValidationUtils.checkNull(dataPoints);

        float max = 0f;
        for (DataPointDto<?, Float> dataPoint : dataPoints) {
            if (dataPoint.getY() != null && dataPoint.getY() > max) {
                max = dataPoint.getY();
            }
        }

        return max;
    }

    /**
     * Same as getMax but over data values: it starts at 0, skips nulls, and returns 0 for empty or
     * all-negative input.
     */
    public static Float getMaxDataValue(Collection<DataValue<Float>> dataValues) {
        ValidationUtils.checkNull(dataValues);

        float max = 0f;
        for (DataValue<Float> dataValue : dataValues) {
            if (dataValue.getValue() != null && dataValue.getValue() > max) {
                max = dataValue.getValue();
            }
        }

        return max;
    }

    /**
     * Returns null only for an empty input. If the time filter removes every point, the empty
     * array still goes to the evaluator, and an IllegalArgumentException from it is logged and
     * turns into null.
     */
    public static Float get95thPercentile(Collection<DataPointDto> dataPointsFromDataSet, TimeFilter timeFilter, Logger logger) {
        ValidationUtils.checkNull(dataPointsFromDataSet);
        ValidationUtils.checkNull(logger);

        if (dataPointsFromDataSet.size() > 0) {
            Collection<DataPointDto> filteredDataPoints = getTimeFilteredDataPoints(dataPointsFromDataSet, timeFilter);
            DataPointDto[] dataPoints = filteredDataPoints.toArray(new DataPointDto[0]);
            return getNthPercentile(95.0, dataPoints, logger);
        }

        return null;
    }

    public static Float get99thPercentile(Collection<DataPointDto> dataPointsFromDataSet, TimeFilter timeFilter, Logger logger) {
        ValidationUtils.checkNull(dataPointsFromDataSet);
        ValidationUtils.checkNull(logger);

        if (dataPointsFromDataSet.size() > 0) {
            Collection<DataPointDto> filteredDataPoints = getTimeFilteredDataPoints(dataPointsFromDataSet, timeFilter);
            DataPointDto[] dataPoints = filteredDataPoints.toArray(new DataPointDto[0]);
            return getNthPercentile(99.0, dataPoints, logger);
        }

        return null;
    }

    /**
     * The points are time-filtered and copied into an array once, then the same array is used for
     * both percentiles; each value is null if the input was empty or its evaluation failed.
     */
    public static Pair<Float, Float> get95And99Percentile(Collection<DataPointDto> dataPointsFromDataSet, TimeFilter timeFilter, Logger logger) {
        ValidationUtils.checkAllNull(dataPointsFromDataSet, logger);

        Float percentile95 = null;
        Float percentile99 = null;

        if (dataPointsFromDataSet.size() > 0) {
            Collection<DataPointDto> filteredDataPoints = getTimeFilteredDataPoints(dataPointsFromDataSet, timeFilter);
            DataPointDto[] dataPoints = filteredDataPoints.toArray(new DataPointDto[0]);
            percentile95 = getNthPercentile(95.0, dataPoints, logger);
            percentile99 = getNthPercentile(99.0, dataPoints, logger);
        }

        return ImmutablePair.makePair(percentile95, percentile99);
    }

    /**
     * The percentile must lie in (0, 100], so 0 is rejected and 100 is allowed. The evaluator
     * returns one of the points, and its Y is the result, cast to Float.
     */
    public static Float getNthPercentile(double nthPercentile, DataPointDto<?, ?>[] dataPoints, Logger logger) {
        if (nthPercentile <= 0 || nthPercentile > 100) {
            throw new IllegalArgumentException("nthPercentile must be a number greater than 0 and less than or equal to 100");
        }
        ValidationUtils.checkNull(dataPoints);
        ValidationUtils.checkNull(logger);

        try {
            DataPointDto<?, ?> percentileDto = Percentile.DEFAULT_INSTANCE.evaluate(dataPoints, Y_AXIS_DATA_POINT_COMPARATOR, nthPercentile);
            return (Float) percentileDto.getY();
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the evaluator is logged as a warning and the method
            // returns null instead of throwing; the range check above still throws.
            logger.warn("Unable to get the " + nthPercentile + "th percentile", e);
        }
        return null;
    }

    /**
     * Same as getNthPercentile but over data values, and an empty array returns null without
     * calling the evaluator.
     */
    public static Float getNthPercentileDataValue(double nthPercentile, DataValue<Float>[] dataValues, Logger logger) {
        if (nthPercentile <= 0 || nthPercentile > 100) {
            throw new IllegalArgumentException("nthPercentile must be a number greater than 0 and less than or equal to 100");
        }
        ValidationUtils.checkNull(dataValues);
        ValidationUtils.checkNull(logger);

        if (dataValues.length > 0) {
            try {
                DataValue<Float> percentileDataValue = Percentile.DEFAULT_INSTANCE.evaluate(dataValues, DATA_VALUE_COMPARATOR, nthPercentile);
                return percentileDataValue.getValue();
            } catch (IllegalArgumentException e) {
                logger.warn("Unable to get the " + nthPercentile + "th percentile", e);
            }
        }
        return null;
    }

    /**
     * A null time filter returns the original collection itself. Otherwise a new list keeps the
     * points whose X time is accepted, and each point's X must be non-null.
     */
    private static Collection<DataPointDto> getTimeFilteredDataPoints(Collection<DataPointDto> dataPointsFromDataSet, TimeFilter timeFilter) {
        ValidationUtils.checkNull(dataPointsFromDataSet);

        Collection<DataPointDto> filteredDataPoints = dataPointsFromDataSet;

        if (timeFilter != null) {
            filteredDataPoints = new ArrayList<>(dataPointsFromDataSet.size());
            for (DataPointDto<?, ?> dataPointDto : dataPointsFromDataSet) {
                Number time = dataPointDto.getX();
                long timeMillis = time.longValue();
                // Each point is tested as a one-millisecond interval starting at its timestamp,
                // e.g. X = 1000 is checked as [1000, 1001].
                if (timeFilter.accept(timeMillis, timeMillis + 1)) {
                    filteredDataPoints.add(dataPointDto);
                }
            }
        }

        return filteredDataPoints;
    }

    /**
     * The color is copied even when capacity is null, in which case no utilization points or
     * summary values are added.
     */
    public static void processUtilizationDataSet(QosDatasetDto bandwidthDataset, QosDatasetDto utilizationDataSet, Long capacity) {
        utilizationDataSet.setColor(bandwidthDataset.getColor());
        if (capacity == null) {
            return;
        }

        // Each bandwidth point becomes a utilization point with the same X. Its Y must be
        // non-null, because it is unboxed for the float parameter.
        for (DataPointDto<Number, Float> inboundBandwidthDataPoint : bandwidthDataset.getDataPoints(Number.class, Float.class)) {
            Float bandwidth = inboundBandwidthDataPoint.getY();

            Float utilization = QosJobUtil.calculateInterfaceUtilization(capacity, bandwidth);

            DataPointDto<Number, Float> inboundUtilizationDataPointDto = new DataPointDto<>(inboundBandwidthDataPoint.getX(), utilization);
            utilizationDataSet.addDataPoint(inboundUtilizationDataPointDto);
        }

        // The max, current and percentile summaries are each converted with the same capacity
        // formula, and any that are null on the bandwidth dataset are left unset.
        Number peak = bandwidthDataset.getMax();
        if (peak != null) {
            utilizationDataSet.setMax(calculateInterfaceUtilization(capacity, peak.floatValue()));
        }

        Number average = bandwidthDataset.getCurrent();
        if (average != null) {
            utilizationDataSet.setCurrent(calculateInterfaceUtilization(capacity, average.floatValue()));
        }

        Number percentile95 = bandwidthDataset.getPercentile95();
        if (percentile95 != null) {
            utilizationDataSet.setPercentile95(calculateInterfaceUtilization(capacity, percentile95.floatValue()));
        }

        Number percentile99 = bandwidthDataset.getPercentile99();
        if (percentile99 != null) {
            utilizationDataSet.setPercentile99(calculateInterfaceUtilization(capacity, percentile99.floatValue()));
        }
    }

    /**
     * Returns the bandwidth as a percentage of the interface capacity.
     */
    public static float calculateInterfaceUtilization(long capacity, float bandwidth) {
        // Float division on bandwidth divided by capacity, times 100. For example, 250 over 1000
        // gives 25.0; a zero capacity gives Infinity for positive bandwidth and NaN for zero
        // bandwidth.
        return bandwidth / capacity * 100;
    }
}
