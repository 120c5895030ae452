/*
 * Builds lookup tables from user-defined entity tags, per-device interface info and a capacity
 * service. The tables turn flow exporters, border-router interfaces and IPs into site names,
 * service provider names and summed link capacities. The constructor first selects the WAN
 * interfaces tagged with both a capacity and a service provider. That one set drives the
 * exporter-to-ifIndex table, the site tables and the service provider tables, each frozen into
 * immutable maps. The resolve methods only read those tables, except that IP-based service
 * provider lookups are memoised in a concurrent cache.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class maps pfr v3 fields to LiveAction semantics for things such as "Site" and "Service Provider".
 */
public final class Pfrv3FieldsToLaSemanticsMapper implements Serializable {

    /**
     * Logs an InvalidDataException from a record read, and any exception raised while building one
     * service provider's mappings, each with an empty message.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    //NetFlow v9 variant of the SNMP interface description element
    private static final InfoElement<String> V9_INTERFACE_DESCRIPTION = SnmpInfoElements.getInfoElement(
            FlowVersion.NETFLOW_V9, SnmpInfoElements.INTERFACE_DESCRIPTION);

    /**
     * Built once in the constructor and never reassigned, so every site lookup sees the same
     * snapshot of tags and interface info.
     */
    private final SiteMappings siteMappings;
    private final ServiceProviderMappings serviceProviderMappings;

    /**
     * Exporter to the ifIndexes of the selected WAN interfaces. An interface whose name could not
     * be turned into an index through its device's interface info is absent, so it never counts as
     * valid.
     */
    private final ImmutableMap<ExporterId, Set<UnsignedInteger>> validCapacityInterfacesMap;

    /**
     * Cache of resolved service providers keyed on border router interface index and IP. A null service provider is
     * cached as an empty singleton.
     */
    private final Map<ImmutablePair<UnsignedInteger, Ipv4Address>, ImmutableSingleton<String>> brInfoToServiceProviderCache =
            new ConcurrentHashMap<>();

    //Value used when the application group can't be resolved
    public static final String UNRESOLVED_DSCP_APPLICATION_GROUP = "unknown";

    /**
     * dtim and capacityService must be non-null and are checked first, while udep may be null and
     * then yields empty tables.
     */
    public Pfrv3FieldsToLaSemanticsMapper(final UserDefinedEntityProperties udep, final DeviceToInterfaceInfoMap dtim, final CapacityService capacityService) {
        ValidationUtils.checkNull(dtim);
        ValidationUtils.checkNull(capacityService);

        if (udep != null) {
            // Computed before the other tables because the ifIndex map, the site capacities and
            // the service provider tables are all restricted to this same set.
            final Set<EntityId> validCapacityInterfaces = getValidCapacityInterfacesForBasicFlowThatDrivePfrv3Widget(udep);
            this.validCapacityInterfacesMap = createExporterIdToInterfaceIndexMap(validCapacityInterfaces, dtim);

            this.siteMappings = createSiteMappings(udep, dtim, validCapacityInterfaces, capacityService);
            this.serviceProviderMappings = createServiceProviderMappings(udep, dtim, validCapacityInterfaces, capacityService);
        } else {
            // With no tag data every table is empty: resolveSite and the service provider lookups
            // return null, isValidCapacityInterface returns false and both capacity methods return
            // null.
            this.validCapacityInterfacesMap = CollectionUtils.emptyImmutableMap();
            this.siteMappings = new SiteMappings(
                    CollectionUtils.emptyImmutableMap(),
                    CollectionUtils.emptyImmutableMap(),
                    CollectionUtils.emptyImmutableMap(),
                    CollectionUtils.emptyImmutableMap(),
                    CollectionUtils.emptyImmutableMap()
            );
            this.serviceProviderMappings = new ServiceProviderMappings(
                    CollectionUtils.emptyImmutableMap(),
                    CollectionUtils.emptyImmutableMap()
            );
        }
    }

    /**
     * Resolves the site of the given exporter. Returns the site name if in site(s), null otherwise
     */
    public String resolveSite(final ExporterId exporterId) {
        // Null when the exporter is not a device tagged with any site.
        return siteMappings.deviceToSiteMap.get(exporterId);
    }

    /**
     * Reports whether the interface is one of the selected WAN interfaces, those carrying both a
     * capacity tag and a service provider tag; null arguments give false rather than an exception.
     */
    public boolean isValidCapacityInterface(final ExporterId exporterId, final UnsignedInteger ifIndex) {
        if (exporterId == null || ifIndex == null) {
            return false;
        } else {
            final Set<UnsignedInteger> validIfIndexes = validCapacityInterfacesMap.get(exporterId);
            return (validIfIndexes != null && validIfIndexes.contains(ifIndex));
        }
    }

    public Long resolveSiteCapacity(final String siteName, final ExporterId exporterId, final UnsignedInteger ifIndex, final NFDataDirectionMatchType direction) {
        // The value returned is the site-wide total, but it is only given for a flow seen on a
        // selected interface; other interfaces get null so their traffic is not set against the
        // site capacity.
        if (isValidCapacityInterface(exporterId, ifIndex)) {
            // An unknown or null site name finds no pair and yields null.
            final ImmutablePair<Long, Long> capacityValuePair = siteMappings.siteCapacityLookupMap.get(siteName);
            if (capacityValuePair != null) {
                // direction must be non-null, since switching on a null enum throws
                // NullPointerException.
                switch (direction) {
                    case INGRESS:
                        return capacityValuePair.getFirst();
                    case EGRESS:
                        return capacityValuePair.getSecond();
                    case ANY:
                        // For ANY the two directions are added when both exist, e.g. input 10000
                        // and output 5000 kbps give 15000; if only one exists it is returned
                        // alone.
                        final Long inputCapacity = capacityValuePair.getFirst();
                        final Long outputCapacity = capacityValuePair.getSecond();

                        //return sum of both when they're both !null
                        if (inputCapacity != null && outputCapacity != null) {
                            return inputCapacity + outputCapacity;
                        } else if (inputCapacity != null) {
                            return inputCapacity;
                        } else if (outputCapacity != null) {
                            return outputCapacity;
                        }
                }
            }
        }

        // Reached for an invalid interface, an unknown site, or ANY when the site has neither an
        // input nor an output capacity.
        return null;
    }

    /**
     * Unlike resolveSiteCapacity there is no interface check here; the service provider's totals
     * already cover only selected interfaces.
     */
    public Long resolveSpCapacity(final String serviceProviderName, final NFDataDirectionMatchType direction) {
        final ImmutablePair<Long, Long> capacityValuePair = serviceProviderMappings.spCapacityLookupMap.get(serviceProviderName);
        if (capacityValuePair != null) {
            switch (direction) {
                case INGRESS:
                    return capacityValuePair.getFirst();
                case EGRESS:
                    return capacityValuePair.getSecond();
                case ANY:
                    final Long inputCapacity = capacityValuePair.getFirst();
                    final Long outputCapacity = capacityValuePair.getSecond();

                    //return sum of both when they're both !null
                    if (inputCapacity != null && outputCapacity != null) {
                        return inputCapacity + outputCapacity;
                    } else if (outputCapacity != null) {
                        return outputCapacity;
                    } else if (inputCapacity != null) {
                        return inputCapacity;
                    }
            }
        }

        return null;
    }

    /**
     * Same logic as {@link #resolveServiceProvider(UnsignedInteger, Ipv4Address)}, but when no service provider is
     * resolved and the interface index is 0, the interface description of the record is used as service provider.
     */
    public String resolveServiceProviderOrUseCiscoBugWorkaround(final UnsignedInteger ifIndexOfBr, final Ipv4Address brIp, final FlexDataRecord dr) {
        // A failure reading the record field is logged and turned into a null service provider
        // rather than propagated.
        try {
            String serviceProvider = resolveServiceProvider(ifIndexOfBr, brIp);
            // The record's interface description is used only when the table lookup failed and the
            // index is exactly 0; ifIndexOfBr must be non-null because intValue is called on it.
            if (serviceProvider == null && ifIndexOfBr.intValue() == 0) {
                // IPFIX records carry the description under the plain SNMP element, all other flow
                // versions under the NetFlow v9 variant.
                final InfoElement<String> spElement = FlowVersion.IPFIX.equals(dr.getTemplate().getFlowVersion())
                        ? SnmpInfoElements.INTERFACE_DESCRIPTION
                        : V9_INTERFACE_DESCRIPTION;
                serviceProvider = dr.readFieldValueOrNull(spElement);

                if (serviceProvider != null) {
                    // Whitespace-only descriptions become null after trimming, e.g. "  " trims to
                    // "" and is replaced by null, so no blank provider name is returned.
                    serviceProvider = serviceProvider.trim();
                    //Non-null but empty SP -> change to null
                    if (serviceProvider.isEmpty()) {
                        serviceProvider = null;
                    }
                }
            }
            return serviceProvider;
        } catch (InvalidDataException e) {
            LOGGER.error("", e);
            return null;
        }
    }

    /**
     * Results are cached per (ifIndex, border router IP) pair; nothing in this class removes
     * entries, and the tables they derive from are immutable, so a cached answer stays correct for
     * this instance.
     */
    public String resolveServiceProvider(final UnsignedInteger ifIndexOfBr, final Ipv4Address brIp) {
        // The result is wrapped in ImmutableSingleton because ConcurrentHashMap cannot hold null
        // values; a bare null from the function would store nothing and the miss would be
        // recomputed on every call.
        return brInfoToServiceProviderCache.computeIfAbsent(ImmutablePair.makePair(ifIndexOfBr, brIp), key -> {
            // An exact single-address match is tried first; ranges and masked entries need a
            // linear scan.
            String brSite = siteMappings.ipsToSite.get(brIp);
            //fall back to the first IP range containing the border router IP
            siteSearch:
            {
                if (brSite == null) {
                    // The first range in the map's iteration order that contains the IP decides
                    // the site, so overlapping ranges of different sites are resolved by that
                    // order.
                    for (final Map.Entry<IpAddressRange, String> entry : siteMappings.ipRangesToSite.entrySet()) {
                        if (entry.getKey().isValueInRange(brIp)) {
                            brSite = entry.getValue();
                            // The labelled break leaves both the loop and the enclosing block once
                            // a range matches.
                            break siteSearch;
                        }
                    }
                }
            }

            if (brSite != null) {
                // Holds, for every device of the site, its interface IP to ifIndex map; null only
                // if the site name was never built.
                final Map<ExporterId, Map<IpAddress, Integer>> sitesDevicesToInterfaces = siteMappings.siteInterfaceLookupMap.get(brSite);
                if (sitesDevicesToInterfaces != null) {
                    Pair<ExporterId, Integer> borderRouterKey = null;
                    for (final Map.Entry<ExporterId, Map<IpAddress, Integer>> entry : sitesDevicesToInterfaces.entrySet()) {
                        final Map<IpAddress, Integer> interfaceIps = entry.getValue();
                        // Finds which device in the site owns the border router IP among its
                        // interface addresses.
                        final Integer ifindex = interfaceIps.get(brIp);

                        if (ifindex != null) {
                            final ExporterId borderRouter = entry.getKey();
                            // The key pairs the device found with the caller's ifIndexOfBr; the
                            // index looked up by IP is used only to confirm ownership of the
                            // address.
                            borderRouterKey = new ImmutablePair<>(borderRouter, ifIndexOfBr.intValue());
                            break;
                        }
                    }

                    // The interface must be a selected one, otherwise no provider is returned even
                    // if the site and device match.
                    if (borderRouterKey != null && isValidCapacityInterface(
                            borderRouterKey.getFirst(),
                            new UnsignedInteger(borderRouterKey.getSecond()))) {
                        // The wrapped value is still null when the selected interface has no
                        // provider entry.
                        return new ImmutableSingleton<>(serviceProviderMappings.interfaceToSpMap.get(borderRouterKey));
                    }
                }
            }

            // Cached as an empty singleton, so later calls with the same pair skip the site
            // search.
            return new ImmutableSingleton<>(null);
        }).get();
    }

    /**
     * Resolves directly from a known exporter, without the IP-to-site search and without caching;
     * non-selected interfaces give null.
     */
    public String resolveServiceProvider(final UnsignedInteger ifIndexOfBr, final ExporterId exporter) {
        if (isValidCapacityInterface(exporter, ifIndexOfBr)) {
            final Pair<ExporterId, Integer> borderRouterKey = ImmutablePair.makePair(exporter, ifIndexOfBr.intValue());
            return serviceProviderMappings.interfaceToSpMap.get(borderRouterKey);
        }
        return null;
    }

    /**
     * Returns the WAN interfaces that have both a capacity and a service provider tag.
     */
    private static Set<EntityId> getValidCapacityInterfacesForBasicFlowThatDrivePfrv3Widget(final UserDefinedEntityProperties userDefinedEntityProperties) {

        // Every result below is intersected with this WAN set, so entities without the WAN tag are
        // never selected.
        final Set<EntityId> wanEntities = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.getWanInstance());

        // Input and output capacity tags are gathered separately and merged, since an interface
        // with either direction tagged counts.
        final Set<EntityTag> allInputCapacityTags = userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.INPUT_CAPACITY);
        final Set<EntityTag> allOutputCapacityTags = userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.OUTPUT_CAPACITY);

        /* Union input and output capacity tags */
        final Set<EntityTag> allCapacityTags = new HashSet<>();
        allCapacityTags.addAll(allInputCapacityTags);
        allCapacityTags.addAll(allOutputCapacityTags);

        // Collects the WAN entities that carry at least one capacity tag of any value.
        Set<EntityId> allCapacityTagsBuilder = new HashSet<>();
        for (final EntityTag capacityTag : allCapacityTags) {
            final Set<EntityId> capacityEntities = userDefinedEntityProperties.getEntityIdsForTag(capacityTag);
            final Set<EntityId> wanCapacityEntities = CollectionUtils.setIntersection(wanEntities, capacityEntities);
            allCapacityTagsBuilder.addAll(wanCapacityEntities);
        }

        final Set<EntityTag> allServiceProviderTags = userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SERVICE_PROVIDER);

        // Collects the WAN entities that carry at least one service provider tag.
        Set<EntityId> allServiceProviderTagsBuilder = new HashSet<>();
        for (final EntityTag serviceProviderTag : allServiceProviderTags) {
            final Set<EntityId> serviceProviderEntities = userDefinedEntityProperties.getEntityIdsForTag(serviceProviderTag);
            final Set<EntityId> serviceProviderWanCapacityEntities = CollectionUtils.setIntersection(wanEntities, serviceProviderEntities);
            allServiceProviderTagsBuilder.addAll(serviceProviderWanCapacityEntities);
        }

        /* Take the intersection of the results from capacity and service provider tags. */

        Set<EntityId> allValidEntities = CollectionUtils.setIntersection(allCapacityTagsBuilder, allServiceProviderTagsBuilder);

        // The intersection can also contain non-interface entities, e.g. a device tagged WAN,
        // capacity and provider; only interface ids are kept, which lets later code cast them. An
        // interface tagged WAN and capacity but no provider was already dropped by the
        // intersection.
        Set<EntityId> validInterfaces = new HashSet<>();
        for (EntityId validEntity : allValidEntities) {
            if (validEntity instanceof InterfaceEntityId) {
                final InterfaceEntityId interfaceId = (InterfaceEntityId) validEntity;
                validInterfaces.add(interfaceId);
            }
        }

        return validInterfaces;
    }

    /**
     * Maps each exporter to the interface indexes of the given interfaces that are known in {@link InterfaceInfoMap}.
     */
    private static ImmutableMap<ExporterId, Set<UnsignedInteger>> createExporterIdToInterfaceIndexMap(
            final Collection<EntityId> interfaceEntityIds,
            final DeviceToInterfaceInfoMap dtim
    ) {
        // Both arguments are checked; the collection may be empty, giving an empty map.
        ValidationUtils.checkNull(interfaceEntityIds);
        ValidationUtils.checkNull(dtim);

        final ImmutableMapBuilder<ExporterId, Set<UnsignedInteger>> map = new ImmutableMapBuilder<>();
        for (EntityId interfaceEntityId : interfaceEntityIds) {
            // Each element must be an InterfaceEntityId or this cast throws ClassCastException.
            final InterfaceEntityId interfaceId = (InterfaceEntityId) interfaceEntityId;
            final DeviceSerial serial = interfaceId.getDeviceSerial();
            final ExporterId exporterId = ExporterId.fromDeviceSerial(serial);
            final String interfaceName = interfaceId.getInterfaceName();

            // Interfaces on devices with no interface info, or whose name has no known index, are
            // skipped silently.
            final InterfaceInfoMap interfaceInfoMap = dtim.getFromDeviceSerial(serial);
            if (interfaceInfoMap != null) {
                final Integer ifIndex = interfaceInfoMap.getIndexFromInterfaceName(interfaceName);
                if (ifIndex != null) {
                    // Interfaces of one device share a single set, e.g. two selected interfaces
                    // with indexes 3 and 7 on one exporter give {3, 7}.
                    final Set<UnsignedInteger> ifindexes = map.computeIfAbsent(exporterId, (eid) -> new HashSet<>());
                    ifindexes.add(new UnsignedInteger(ifIndex));
                }
            }
        }

        return map.freeze();
    }

    /**
     * Builds the five site tables in one pass over the site tags, summing capacity over the
     * selected interfaces of each site's devices.
     */
    private static SiteMappings createSiteMappings(final UserDefinedEntityProperties udep,
                                                   final DeviceToInterfaceInfoMap dtim,
                                                   final Set<EntityId> validCapacityInterfaces,
                                                   final CapacityService capacityService) {
        final ImmutableMapBuilder<IpAddressRange, String> ipRangesToSite = new ImmutableMapBuilder<>();
        final ImmutableMapBuilder<IpAddress, String> ipsToSite = new ImmutableMapBuilder<>();
        final ImmutableMapBuilder<ExporterId, String> deviceToSiteMap = new ImmutableMapBuilder<>();
        final ImmutableMapBuilder<String, Map<ExporterId, Map<IpAddress, Integer>>> siteInterfaceLookupMap = new ImmutableMapBuilder<>();
        final ImmutableMapBuilder<String, ImmutablePair<Long, Long>> siteCapacityLookupMap = new ImmutableMapBuilder<>();

        // One entry per site tag; a site with no devices still gets an empty interface map and a
        // (null, null) capacity pair.
        final Set<EntityTag> allSiteTags = udep.getAllTags(EntityTag.EntityTagType.SITE);

        for (final EntityTag siteTag : allSiteTags) {
            final String siteName = siteTag.getName();
            Long siteInputCapacity = null;
            Long siteOutputCapacity = null;

            final Map<ExporterId, Map<IpAddress, Integer>> deviceToInterfaceMap = new HashMap<>();
            // Entities tagged with the site that are not devices are skipped below, so only
            // devices feed the site tables.
            final Set<EntityId> allDevicesInSite = udep.getEntityIdsForTag(siteTag, true);
            for (final EntityId deviceInSiteEntityId : allDevicesInSite) {
                if (!(deviceInSiteEntityId instanceof DeviceEntityId)) {
                    continue;
                }

                final DeviceEntityId deviceInSiteId = (DeviceEntityId) deviceInSiteEntityId;
                final DeviceSerial serial = deviceInSiteId.getDeviceSerial();
                final ExporterId exporterId = ExporterId.fromDeviceSerial(serial);
                // Lets resolveSite map an exporter to this site by its serial.
                deviceToSiteMap.put(exporterId, siteName);

                // Read inside the device loop, so a site's IP ranges are only registered when the
                // site has at least one device, and are put again for each further device.
                final Set<IpAddressRange> ipRangesForSite = udep.getIpRangesForSite(siteTag);
                for (final IpAddressRange ipRange : ipRangesForSite) {
                    // Single addresses are looked up directly, ranges and masked addresses by range check
                    if (!ipRange.isRange() && !ipRange.hasMask()) {
                        ipsToSite.put(ipRange.getValue(), siteName);
                    } else {
                        ipRangesToSite.put(ipRange, siteName);
                    }
                }

                //Only interfaces that have capacity and SP set on them count towards the site capacity
                for (EntityId ieid : validCapacityInterfaces) {
                    InterfaceEntityId interfaceEntityId = (InterfaceEntityId) ieid;
                    if (interfaceEntityId.getDeviceSerial().equals(serial)) {
                        Long inputCapacity = capacityService.getInputCapacityInKbps(interfaceEntityId);
                        Long outputCapacity = capacityService.getOutputCapacityInKbps(interfaceEntityId);

                        // A missing value is ignored rather than counted as zero, so a site whose
                        // interfaces have no input capacity keeps null, e.g. inputs 10000, null
                        // and 2000 sum to 12000.
                        if (inputCapacity != null) {
                            if (siteInputCapacity == null) {
                                siteInputCapacity = inputCapacity;
                            } else {
                                siteInputCapacity = siteInputCapacity + inputCapacity;
                            }
                        }

                        if (outputCapacity != null) {
                            if (siteOutputCapacity == null) {
                                siteOutputCapacity = outputCapacity;
                            } else {
                                siteOutputCapacity = siteOutputCapacity + outputCapacity;
                            }
                        }
                    }

                }

                // Maps every interface IP of the device to its ifIndex, including interfaces
                // outside the selected set, so any border router address on the device can be
                // matched.
                final Map<IpAddress, Integer> ipMap = new HashMap<>();

                if (dtim != null) {
                    final InterfaceInfoMap interfaceInfoMap = dtim.getFromDeviceSerial(serial);
                    if (interfaceInfoMap != null) {
                        for (final InterfaceInfo ifInfo : interfaceInfoMap.values()) {
                            IpAddress ipAddress = ifInfo.getIpAddress();
                            ifInfo.getInterfaceName();
                            final Integer ifindex = interfaceInfoMap.getIndexFromInterfaceName(ifInfo.getInterfaceName());
                            // Interfaces without an IP or with an unresolvable index cannot be
                            // matched by IP and are left out.
                            if (ipAddress != null && ifindex != null) {
                                ipMap.put(ipAddress, ifindex);
                            }
                        }
                    }
                }

                // Stored even when empty, so the site's device list in the lookup stays complete.
                deviceToInterfaceMap.put(exporterId, ipMap);
            }
            siteInterfaceLookupMap.put(siteName, deviceToInterfaceMap);
            // The pair is (input, output) in kbps, as read by resolveSiteCapacity; either side may
            // be null.
            siteCapacityLookupMap.put(siteName, new ImmutablePair<>(siteInputCapacity, siteOutputCapacity));
        }

        return new SiteMappings(
                ipRangesToSite.freeze(),
                ipsToSite.freeze(),
                deviceToSiteMap.freeze(),
                siteInterfaceLookupMap.freeze(),
                siteCapacityLookupMap.freeze()
        );
    }

    private static ServiceProviderMappings createServiceProviderMappings(final UserDefinedEntityProperties udep,
                                                                         final DeviceToInterfaceInfoMap dtim,
                                                                         final Set<EntityId> validCapacityInterfaces,
                                                                         final CapacityService capacityService) {
        final ImmutableMapBuilder<String, ImmutablePair<Long, Long>> spCapacityLookupMap = new ImmutableMapBuilder<>();
        final ImmutableMapBuilder<ImmutablePair<ExporterId, Integer>, String> interfaceToSpMap = new ImmutableMapBuilder<>();

        // One capacity entry per provider tag; provider names come from the tag names, so tags
        // sharing a name share a key.
        final Set<EntityTag> allSpTags = udep.getAllTags(EntityTag.EntityTagType.SERVICE_PROVIDER);
        for (final EntityTag serviceProviderTag : allSpTags) {
            // The try covers a single tag, so an exception on one provider is logged and the
            // others are still built; interface entries put before the failure remain while that
            // provider gets no capacity entry.
            try {
                final String serviceProviderName = serviceProviderTag.getName();
                Long serviceProviderInputCapacity = null;
                Long serviceProviderOutputCapacity = null;

                final Set<EntityId> serviceProviderInterfaceIds = udep.getEntityIdsForTag(serviceProviderTag, true);
                // Only interfaces already selected as WAN with capacity and provider are mapped
                // and counted.
                final Set<EntityId> validServiceProviderInterfaces = CollectionUtils.setIntersection(serviceProviderInterfaceIds, validCapacityInterfaces);

                for (final EntityId entityId : validServiceProviderInterfaces) {
                    if (!(entityId instanceof InterfaceEntityId)) {
                        continue;
                    }

                    final InterfaceEntityId ieid = (InterfaceEntityId) entityId;
                    final DeviceSerial serial = ieid.getDeviceSerial();
                    final String interfaceName = ieid.getInterfaceName();

                    if (dtim != null) {
                        final InterfaceInfoMap interfaceInfoMap = dtim.getFromDeviceSerial(serial);
                        if (interfaceInfoMap != null) {
                            final Integer ifindex = interfaceInfoMap.getIndexFromInterfaceName(interfaceName);

                            if (ifindex != null) {
                                // Key is (exporter, ifIndex), the same shape both
                                // resolveServiceProvider methods build for their lookups.
                                interfaceToSpMap.put(
                                        new ImmutablePair<>(ExporterId.fromDeviceSerial(serial), ifindex),
                                        serviceProviderName
                                );
                            }
                        }
                    }

                    // Capacities sum the same way as for sites: nulls are skipped and a provider
                    // with none keeps null.
                    final Long inputCapacity = capacityService.getInputCapacityInKbps(ieid);
                    if (inputCapacity != null) {
                        if (serviceProviderInputCapacity == null) {
                            serviceProviderInputCapacity = inputCapacity;
                        } else {
                            serviceProviderInputCapacity = serviceProviderInputCapacity + inputCapacity;
                        }
                    }

                    final Long outputCapacity = capacityService.getOutputCapacityInKbps(ieid);
                    if (outputCapacity != null) {
                        if (serviceProviderOutputCapacity == null) {
                            serviceProviderOutputCapacity = outputCapacity;
                        } else {
                            serviceProviderOutputCapacity = serviceProviderOutputCapacity + outputCapacity;
                        }
                    }
                }

                // The pair is (input, output) in kbps, read by resolveSpCapacity.
                spCapacityLookupMap.put(serviceProviderName, new ImmutablePair<>(serviceProviderInputCapacity, serviceProviderOutputCapacity));
            } catch (Exception e) {
                //log and continue with the other service providers
                LOGGER.error("", e);
            }
        }

        // Frozen into immutable maps so the tables can be read from many threads without locking.
        return new ServiceProviderMappings(spCapacityLookupMap.freeze(), interfaceToSpMap.freeze());
    }

    /**
     * Groups the site tables so the constructor can set them in one step, either all built or all
     * empty.
     */
    @Immutable
    private final static class SiteMappings implements Serializable {
        /**
         * Range and masked entries, scanned in map order when an exact IP match fails.
         */
        private final ImmutableMap<IpAddressRange, String> ipRangesToSite;
        private final ImmutableMap<IpAddress, String> ipsToSite;
        private final ImmutableMap<ExporterId, String> deviceToSiteMap;
        /**
         * Site name to each device's interface IP to ifIndex map, used to find which device owns a
         * border router IP.
         */
        private final ImmutableMap<String, Map<ExporterId, Map<IpAddress, Integer>>> siteInterfaceLookupMap;
        /**
         * Site name to (input, output) capacity in kbps summed over its selected interfaces.
         */
        private final ImmutableMap<String, ImmutablePair<Long, Long>> siteCapacityLookupMap;

        public SiteMappings(final ImmutableMap<IpAddressRange, String> ipRangesToSite,
                            final ImmutableMap<IpAddress, String> ipsToSite,
                            final ImmutableMap<ExporterId, String> deviceToSiteMap,
                            final ImmutableMap<String, Map<ExporterId, Map<IpAddress, Integer>>> siteInterfaceLookupMap,
                            final ImmutableMap<String, ImmutablePair<Long, Long>> siteCapacityLookupMap) {
            // None of the tables may be null; the no-tag case passes empty maps instead.
            ValidationUtils.checkNull(ipRangesToSite);
            ValidationUtils.checkNull(ipsToSite);
            ValidationUtils.checkNull(deviceToSiteMap);
            ValidationUtils.checkNull(siteInterfaceLookupMap);
            ValidationUtils.checkNull(siteCapacityLookupMap);

            this.ipRangesToSite = ipRangesToSite;
            this.ipsToSite = ipsToSite;
            this.deviceToSiteMap = deviceToSiteMap;
            this.siteInterfaceLookupMap = siteInterfaceLookupMap;
            this.siteCapacityLookupMap = siteCapacityLookupMap;
        }
    }

    /**
     * Groups the service provider tables, built or emptied together with the site tables.
     */
    @Immutable
    private final static class ServiceProviderMappings implements Serializable {
        /**
         * Provider name to (input, output) capacity in kbps.
         */
        private final ImmutableMap<String, ImmutablePair<Long, Long>> spCapacityLookupMap;
        /**
         * (exporter, ifIndex) of a selected interface to the name of its provider tag.
         */
        private final ImmutableMap<ImmutablePair<ExporterId, Integer>, String> interfaceToSpMap;

        public ServiceProviderMappings(final ImmutableMap<String, ImmutablePair<Long, Long>> spCapacityLookupMap,
                                   final ImmutableMap<ImmutablePair<ExporterId, Integer>, String> interfaceToSpMap) {
            ValidationUtils.checkNull(spCapacityLookupMap);
            ValidationUtils.checkNull(interfaceToSpMap);

            this.spCapacityLookupMap = spCapacityLookupMap;
            this.interfaceToSpMap = interfaceToSpMap;
        }
    }
}
