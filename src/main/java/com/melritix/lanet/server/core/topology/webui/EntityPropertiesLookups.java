package com.melritix.lanet.server.core.topology.webui;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.site.IndexedDeviceToSiteResolver;
import com.melritix.lanet.commons.core.site.IndexedSiteToDevicesResolver;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.EntityTag.EntityTagType;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.SiteEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.wan.WanService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

import static com.melritix.commons.util.ValidationUtils.checkAllNull;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.commons.core.tagging.EntityTag.newSiteInstance;
import static com.melritix.lanet.commons.core.tech.flow.extractor.Extractor.extractOrNull;

/**
 * Contains useful stateless extractors for the entity property provider
 */
@Immutable
public final class EntityPropertiesLookups {
    /**
     * Returns a serial to site name lookup backed by the UserDefinedEntityProperties.
     *
     * @param userDefinedEntityProperties the user defined properties.
     * @return a serial to site name lookup.
     */
    public static Extractor<DeviceSerial, String> deviceToSiteNameOrNull(UserDefinedEntityProperties userDefinedEntityProperties) {
        checkNull(userDefinedEntityProperties);
        // The resolver is built once here and shared by every lookup made through the returned
        // extractor.
        final IndexedDeviceToSiteResolver indexedDeviceToSiteResolver = new IndexedDeviceToSiteResolver(userDefinedEntityProperties);

        // Returns null when the device has no site tag. The OrDefault variant relies on this null
        // to apply its fallback.
        return Extractor.forFunction(deviceSerial -> {
            EntityTag entityTag = indexedDeviceToSiteResolver.getSite(deviceSerial);
            if (entityTag != null) {
                return entityTag.getName();
            }
            return null;
        });
    }

    /**
     * Returns a serial to site name lookup backed by the UserDefinedEntityProperties.
     *
     * @param userDefinedEntityProperties the user defined properties.
     * @return a serial to site name lookup.
     */
    public static Extractor<DeviceSerial, String> deviceToSiteNameOrDefault(UserDefinedEntityProperties userDefinedEntityProperties) {
        checkNull(userDefinedEntityProperties);
        // Devices with no site map to UNSPECIFIED_SITE instead of null, so callers never see a
        // null site name.
        return deviceToSiteNameOrNull(userDefinedEntityProperties).orElseValue(SiteHelperUtils.UNSPECIFIED_SITE);
    }

    /**
     * Returns a serial to tags extractor backed by the UserDefinedEntityProperties.
     *
     * @param userDefinedEntityProperties the user defined properties.
     * @return a serial to tags extractor.
     */
    public static Extractor<DeviceSerial, Set<String>> deviceToTags(UserDefinedEntityProperties userDefinedEntityProperties) {
        checkNull(userDefinedEntityProperties);
        // Queries the properties on every extraction instead of indexing up front. Only STR tags
        // count. Tags with the same name collapse into one set entry, and a device with no tags
        // yields an empty set.
        return Extractor.forFunction(deviceSerial ->
                userDefinedEntityProperties
                        .getTagsForEntityId(new DeviceEntityId(deviceSerial), EntityTagType.STR)
                        .stream()
                        .map(EntityTag::getName)
                        .collect(Collectors.toSet()));
    }

    /**
     * Returns a site to the underlying device serial lookup backed by the UserDefinedEntityProperties.
     *
     * @param userDefinedEntityProperties the user defined properties.
     * @return a site to device serial lookup.
     */
    public static Extractor<String, Set<DeviceSerial>> siteToDeviceSerials(UserDefinedEntityProperties userDefinedEntityProperties) {
        checkNull(userDefinedEntityProperties);

        IndexedSiteToDevicesResolver indexedSiteToDeviceResolver = new IndexedSiteToDevicesResolver(userDefinedEntityProperties);
        // The plain site name is wrapped in a site tag before lookup, because the resolver is
        // keyed by tag rather than by name.
        return Extractor.forFunction(site -> indexedSiteToDeviceResolver.getDevices(newSiteInstance(site)));
    }

    /**
     * Returns a site name to whether that site is marked as Data center or not.
     *
     * @param userDefinedEntityProperties the user defined properties.
     * @return a boolean lookup, true if the site id is a data center.
     */
    public static Extractor<String, Boolean> siteNameToDataCenter(UserDefinedEntityProperties userDefinedEntityProperties) {
        checkNull(userDefinedEntityProperties);

        // Built eagerly into a local set, so the returned extractor answers from the data-center
        // sites present when this method runs.
        Set<String> dataCenterSites = new HashSet<>();
        Set<EntityTag> dataCenterTags = userDefinedEntityProperties.getDataCenterSites();
        for (EntityTag t : dataCenterTags) {
            // Only SITE-typed tags are kept. Any other tag type in the data-center set is ignored.
            if (t.getType().equals(EntityTagType.SITE)) {
                dataCenterSites.add(t.getName());
            }
        }

        // Any site name not in the set, including an unknown one, yields false rather than null.
        return Extractor.forFunction(dataCenterSites::contains);
    }

    /**
     * Returns a device serial lookup that determines if the device has a WAN interface.
     *
     * @param userDefinedEntityProperties the user defined properties.
     * @return a device into to boolean lookup, true if the device id has a wan interface.
     */
    public static Extractor<DeviceSerial, Boolean> deviceToWan(UserDefinedEntityProperties userDefinedEntityProperties) {
        checkNull(userDefinedEntityProperties);

        // A device counts as WAN if any one of its interfaces carries the WAN tag. Only interface
        // ids give a device serial, so other entity kinds tagged WAN are skipped.
        Set<DeviceSerial> wanDevices = new HashSet<>();
        Set<EntityId> entityIds = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.getWanInstance());
        for (EntityId id : entityIds) {
            if (id instanceof InterfaceEntityId) {
                InterfaceEntityId entityId = (InterfaceEntityId) id;
                wanDevices.add(entityId.getDeviceSerial());
            }
        }

        // Unknown serials yield false. The set is fixed when this method runs.
        return Extractor.forFunction(wanDevices::contains);
    }

    /**
     * Returns a site name to List<Service Provider> lookup
     *
     * @param userDefinedEntityProperties the user defined properties.
     * @param deviceToSiteNameLookup      A device to site name lookup.
     * @return A lookup that will convert the specified site name into a collection of service provider.
     */
    public static Extractor<String, Set<String>> siteToServiceProvidersLookup(UserDefinedEntityProperties userDefinedEntityProperties, Extractor<DeviceSerial, String> deviceToSiteNameLookup) {
        checkNull(userDefinedEntityProperties);

        Map<String, Set<String>> siteToServiceProvidersMap = new HashMap<>();

        Set<EntityTag> allServiceProviders = userDefinedEntityProperties.getAllTags(EntityTagType.SERVICE_PROVIDER);
        for (EntityTag serviceProviderTag : allServiceProviders) {
            Set<EntityId> entityIds = userDefinedEntityProperties.getEntityIdsForTag(serviceProviderTag);
            //  just need the devices
            for (EntityId entityId : entityIds) {
                if (entityId instanceof InterfaceEntityId) {
                    InterfaceEntityId interfaceEntityId = (InterfaceEntityId) entityId;
                    DeviceSerial deviceSerial = interfaceEntityId.getDeviceSerial();
                    // A null site skips the device, so unsited devices add nothing. If the
                    // OrDefault site lookup is passed in, those devices are grouped under
                    // UNSPECIFIED_SITE instead.
                    String siteName = deviceToSiteNameLookup.extract(deviceSerial);
                    if (siteName != null) {
                        // Several interfaces on one site with the same provider add that provider
                        // name only once.
                        Set<String> serviceProviders = siteToServiceProvidersMap.get(siteName);
                        if (serviceProviders == null) {
                            serviceProviders = new HashSet<>();
                            serviceProviders.add(serviceProviderTag.getName());
                            siteToServiceProvidersMap.put(siteName, serviceProviders);
                        } else {
                            serviceProviders.add(serviceProviderTag.getName());
                        }
                    }
                }
            }
        }
        // A site with no service provider yields null, not an empty set.
        return Extractor.forFunction(siteToServiceProvidersMap::get);
    }

    /**
     * Returns a site name to tags lookup
     *
     * @param userDefinedEntityProperties the user defined properties.
     * @return A lookup that will convert the specified site name into a collection of tags.
     */
    public static Extractor<String, Set<String>> siteToStringTagsLookup(UserDefinedEntityProperties userDefinedEntityProperties) {
        checkNull(userDefinedEntityProperties);

        return Extractor.forFunction(
                site ->
                        userDefinedEntityProperties
                                .getTagsForEntityId(new SiteEntityId(site), EntityTagType.STR)
                                .stream()
                                .map(EntityTag::getName)
                                .collect(Collectors.toSet()));
    }

    /**
     * Returns an interface id to service provider lookup.
     *
     * @param userDefinedEntityProperties the user defined properties.
     * @return A lookup that will return the service provider of the interface, null otherwise.
     */
    public static Extractor<InterfaceEntityId, String> interfaceEntityToServiceProviderOrNull(UserDefinedEntityProperties userDefinedEntityProperties) {
        checkNull(userDefinedEntityProperties);

        Map<InterfaceEntityId, String> interfaceToServiceProviderMap = new HashMap<>();

        Set<EntityTag> allServiceProviders = userDefinedEntityProperties.getAllTags(EntityTagType.SERVICE_PROVIDER);
        for (EntityTag spTag : allServiceProviders) {
            Set<EntityId> entityIds = userDefinedEntityProperties.getEntityIdsForTag(spTag);
            for (EntityId entityId : entityIds) {
                if (entityId instanceof InterfaceEntityId) {
                    InterfaceEntityId interfaceEntityId = (InterfaceEntityId) entityId;
                    // An interface tagged with more than one provider keeps only the last one
                    // written. Which one wins depends on the iteration order of the tag sets.
                    interfaceToServiceProviderMap.put(interfaceEntityId, spTag.getName());
                }
            }
        }

        // The map is built once here. An interface with no provider tag yields null.
        return extractOrNull(interfaceToServiceProviderMap::get);
    }

    public static Extractor<InterfaceEntityId, String> interfaceEntityToServiceProviderOrDefault(UserDefinedEntityProperties userDefinedEntityProperties) {
        // Missing providers become the literal "Unknown", which is a different fallback from the
        // one used for sites.
        return interfaceEntityToServiceProviderOrNull(userDefinedEntityProperties).orElseValue("Unknown");
    }

    /**
     * Returns a wan interface ip to service provider lookup
     *
     * @param wanService                  The application wan service
     * @param userDefinedEntityProperties the user defined properties.
     * @return A lookup that will convert the specified wan ip to the service provider of its interface, or null.
     */
    public static Extractor<Ipv4Address, String> wanInterfaceIpToServiceProviderOrNull(WanService wanService, UserDefinedEntityProperties userDefinedEntityProperties) {
        // Both arguments are required, because the chain below uses each of them.
        checkAllNull(wanService, userDefinedEntityProperties);

        // The provider map is built once, here, not on each IP lookup.
        Extractor<InterfaceEntityId, String> interfaceToServiceProviderLookup = interfaceEntityToServiceProviderOrNull(userDefinedEntityProperties);

        // Two steps: the IP is first resolved to its interface, then the interface to its
        // provider. The result is null if the IP is not a WAN interface IP or if the interface has
        // no provider.
        return extractOrNull(wanService::getInterfaceEntityFromWanInterfaceIp)
                .andThen(interfaceToServiceProviderLookup);
    }

    public static Extractor<Ipv4Address, String> wanInterfaceIpToServiceProviderOrDefault(WanService wanService, UserDefinedEntityProperties userDefinedEntityProperties) {
        checkAllNull(wanService, userDefinedEntityProperties);
        // "Unknown" covers both failure cases, an IP with no WAN interface and an interface with
        // no provider.
        return wanInterfaceIpToServiceProviderOrNull(wanService, userDefinedEntityProperties).orElseValue("Unknown");
    }

}
