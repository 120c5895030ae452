/*
 * Builds SiteInfo objects from user-defined entity tags, one for each SITE tag, carrying that
 * site's IP ranges. Sites whose name matches a data-center tag also get the devices tagged with
 * the site. One overload additionally gives them the IPv4 addresses of interfaces returned for the
 * WAN tag together with the site tag. Of the three getSites overloads, the map-based one adapts a
 * DeviceToInterfaceInfoMap into an InterfaceInfoCache and calls the cache-based one. The third
 * overload takes no interface source and leaves WAN addresses empty. The private helpers read
 * tagged entity ids and keep only the relevant entity types.
 */
package com.melritix.lanet.commons.core.site.resolver;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoCache;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoCacheListener;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class SiteResolverUtils {

    private SiteResolverUtils() {}

    public static List<SiteInfo> getSites(
            final UserDefinedEntityProperties userDefinedEntityProperties,
            final DeviceToInterfaceInfoMap deviceToInterfaceInfoMap) {

        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(deviceToInterfaceInfoMap);

        // The adapter answers lookups directly from the map. An unknown device or interface name
        // yields null rather than an exception. Listener registration does nothing, so listeners
        // added here are never notified.
        InterfaceInfoCache interfaceInfoCache = new InterfaceInfoCache() {

            @Override
            public InterfaceInfo lookup(final DeviceSerial serial, final int ifIndex) {
                InterfaceInfoMap interfaceInfoMap = deviceToInterfaceInfoMap.getFromDeviceSerial(serial);
                return interfaceInfoMap != null ? interfaceInfoMap.get(ifIndex) : null;
            }

            @Override
            public InterfaceInfo lookup(final DeviceSerial serial, final String interfaceName) {
                InterfaceInfoMap interfaceInfoMap = deviceToInterfaceInfoMap.getFromDeviceSerial(serial);
                Integer ifIndex = interfaceInfoMap != null ? interfaceInfoMap.getIndexFromInterfaceName(interfaceName) : null;
                // The ifIndex null check also covers a missing map, because ifIndex is non-null
                // only when the map was found.
                return ifIndex != null ? interfaceInfoMap.get(ifIndex) : null;
            }

            @Override
            public Integer lookupIfIndex(final DeviceSerial serial, final String interfaceName) {
                InterfaceInfoMap interfaceInfoMap = deviceToInterfaceInfoMap.getFromDeviceSerial(serial);
                return interfaceInfoMap != null ? interfaceInfoMap.getIndexFromInterfaceName(interfaceName) : null;
            }

            @Override
            public void addInterfaceInfoCacheListener(InterfaceInfoCacheListener listener) {

            }

            @Override
            public void removeInterfaceInfoCacheListener(InterfaceInfoCacheListener listener) {

            }
        };

        return getSites(userDefinedEntityProperties, interfaceInfoCache);
    }

    public static List<SiteInfo> getSites(
            final UserDefinedEntityProperties userDefinedEntityProperties,
            final InterfaceInfoCache interfaceInfoCache) {

        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(interfaceInfoCache);

        ImmutableListBuilder<SiteInfo> sites = new ImmutableListBuilder<>();
        // Data-center tag names are collected into a set, so each site is classified by one name
        // lookup. A site is a data center when its SITE tag name equals a data-center tag name.
        Set<String> dataCenterSiteNames = userDefinedEntityProperties.getDataCenterSites().stream()
                .map(dcSiteTag -> dcSiteTag.getName())
                .collect(Collectors.toSet());

        for (EntityTag siteTag : userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SITE)) {

                String siteName = siteTag.getName();

                // A site with no ranges still gets a SiteInfo, with an empty list.
                List<IpAddressRange> addressRanges = userDefinedEntityProperties.getIpRangesForSite(siteTag).stream()
                        .collect(ImmutableCollectors.toImmutableList());

                boolean dataCenter = dataCenterSiteNames.contains(siteName);

                // Non-data-center sites keep both sets empty.
                Set<DeviceSerial> devices = CollectionUtils.emptyImmutableSet();
                Set<Ipv4Address> wanAddresses = CollectionUtils.emptyImmutableSet();

                if (dataCenter) {
                    devices = getDevicesForTag(userDefinedEntityProperties, siteTag);
                    // The WAN instance and the site tag are passed together, and the helper keeps
                    // only the IPv4 interface addresses among the ids returned.
                    wanAddresses = getInterfaceAddressesForTags(userDefinedEntityProperties, interfaceInfoCache, EntityTag.getWanInstance(), siteTag);
                }

                sites.add(new SiteInfo(siteName, addressRanges, devices, wanAddresses, dataCenter));
        }

        // The list order follows the iteration order of getAllTags.
        return sites.freeze();
    }

    /**
     * Mirrors the cache-based overload without an interface source. Devices are still filled for
     * data centers, but WAN addresses stay empty for every site.
     */
    public static ImmutableList<SiteInfo> getSites(final UserDefinedEntityProperties userDefinedEntityProperties) {

        ValidationUtils.checkNull(userDefinedEntityProperties);

        ImmutableListBuilder<SiteInfo> sites = new ImmutableListBuilder<>();
        Set<String> dataCenterSiteNames = userDefinedEntityProperties.getDataCenterSites().stream()
                .map(dcSiteTag -> dcSiteTag.getName())
                .collect(Collectors.toSet());

        for (EntityTag siteTag : userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SITE)) {

            String siteName = siteTag.getName();

            List<IpAddressRange> addressRanges = userDefinedEntityProperties.getIpRangesForSite(siteTag).stream()
                    .collect(ImmutableCollectors.toImmutableList());

            boolean dataCenter = dataCenterSiteNames.contains(siteName);

            Set<DeviceSerial> devices = CollectionUtils.emptyImmutableSet();
            Set<Ipv4Address> wanAddresses = CollectionUtils.emptyImmutableSet();

            if (dataCenter) {
                devices = getDevicesForTag(userDefinedEntityProperties, siteTag);
            }

            sites.add(new SiteInfo(siteName, addressRanges, devices, wanAddresses, dataCenter));

        }

        return sites.freeze();
    }


    /**
     * Keeps only device entities among the ids tagged with the given tag, so interface or other
     * ids tagged with the site are ignored. Duplicate serials collapse in the set.
     */
    private static Set<DeviceSerial> getDevicesForTag(
            final UserDefinedEntityProperties userDefinedEntityProperties,
            final EntityTag tag) {

        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(tag);

        return userDefinedEntityProperties.getEntityIdsForTag(tag).stream()
                .filter(DeviceEntityId.class::isInstance)
                .map(DeviceEntityId.class::cast)
                .map(DeviceEntityId::getDeviceSerial)
                .collect(ImmutableCollectors.toImmutableSet());
    }

    private static Set<Ipv4Address> getInterfaceAddressesForTags(
            final UserDefinedEntityProperties userDefinedEntityProperties,
            final InterfaceInfoCache interfaceInfoCache,
            final EntityTag... tags) {

        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(interfaceInfoCache);

        ImmutableSetBuilder<Ipv4Address> addresses = new ImmutableSetBuilder<>();

        // Only InterfaceEntityId results are used. Each one is resolved through the cache by its
        // device serial and interface name.
        for (EntityId entityId : userDefinedEntityProperties.getEntityIdsForTags(CollectionUtils.toImmutableSet(tags), false, true)) {
            if (entityId instanceof InterfaceEntityId) {
                InterfaceEntityId interfaceEntityId = (InterfaceEntityId) entityId;
                InterfaceInfo interfaceInfo = interfaceInfoCache.lookup(
                        interfaceEntityId.getDeviceSerial(), interfaceEntityId.getInterfaceName());

                IpAddress address;
                // Interfaces the cache doesn't know, interfaces without an address, and addresses
                // that aren't Ipv4Address are skipped without error. The assignment inside the
                // condition keeps the address for the cast.
                if (interfaceInfo != null && (address = interfaceInfo.getIpAddress()) != null && address instanceof Ipv4Address) {
                    addresses.add((Ipv4Address) address);
                }
            }
        }

        return addresses.freeze();
    }
}
