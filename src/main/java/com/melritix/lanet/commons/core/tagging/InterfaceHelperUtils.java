/*
 * Reads service-provider, WAN and cross-connect tags from a UserDefinedEntityProperties store to
 * answer interface questions: which provider an interface has, which interfaces belong to given
 * providers, and which WAN or cross-connect interfaces sit on devices in given sites.
 * Single-interface lookups take the first SERVICE_PROVIDER tag the store's set yields, while the
 * WAN-IP lookup sorts WanService's matches. The set queries share one pipeline: build provider
 * tags, fetch matching entity ids with inheritance, intersect with ids carrying the WAN or
 * cross-connect tag, keep only interface ids, then filter by the sites' device serials. All
 * methods are static and keep no state beyond the logger.
 */
package com.melritix.lanet.commons.core.tagging;

import static com.melritix.commons.util.ValidationUtils.checkAllNull;
import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.EntityTag.EntityTagType;
import com.melritix.lanet.commons.core.wan.WanService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Utility methods that allow to access interfaces data from user-defined tag properties
 */
public class InterfaceHelperUtils {

    /**
     * Logger used to report capacity tags whose name cannot be parsed as a number.
     */
    public static final Logger LOGGER = LogManager.getLogger();

    /**
     * Fallback name that getServiceProviderForInterface returns instead of null when no provider
     * tag is found.
     */
    public static final String UNKNOWN_SERVICE_PROVIDER = "Unknown";

    /**
     * Private constructor, since the class only holds static helpers.
     */
    private InterfaceHelperUtils() {
    }

    /**
     * Returns the service provider of the specified interface , or <code>null</code> if not found.
     */
    public static String getServiceProviderForInterfaceEntityId(final InterfaceEntityId interfaceId, final UserDefinedEntityProperties userDefinedEntityProperties) {
        checkNull(interfaceId);
        checkNull(userDefinedEntityProperties);

        String serviceProvider = null;

        // The store documents that for an interface id the result includes tags of the containing
        // device, so a device-level provider tag can answer here.
        final Set<EntityTag> serviceProviders = userDefinedEntityProperties.getTagsForEntityId(interfaceId, EntityTagType.SERVICE_PROVIDER);

        // Only the first element the set's iterator yields is used; with several provider tags the
        // pick follows the set's iteration order, and an empty set leaves the result null.
        final Iterator<EntityTag> serviceProviderIterator = serviceProviders.iterator();
        if (serviceProviderIterator.hasNext()) {
            serviceProvider = serviceProviderIterator.next().getName();
        }
        return serviceProvider;
    }

    /**
     * Parses the tag's name as a whole number, e.g. name "1000" gives 1000L; a null tag gives
     * null, and a name such as "1.5" or "abc" also gives null after an info log line.
     */
    public static Long parseCapacityTagAsLong(final EntityTag capacityTag) {
        Long capacity = null;
        if (capacityTag != null) {
            try {
                capacity = Long.valueOf(capacityTag.getName());
            } catch (final NumberFormatException e) {
                LOGGER.info(capacityTag.getName() + " is not a valid double value");
            }
        }

        return capacity;
    }

    /**
     * A capacity is valid only when present and strictly positive: null, 0 and -5 are rejected, 1
     * is accepted.
     */
    public static boolean isValidCapacityValue(final Long capacity) {
        return ((capacity != null) && (capacity > 0));
    }

    /**
     * Collects the names of the store's SERVICE_PROVIDER tags; tags that share a name collapse
     * into one entry because the result is a set.
     */
    public static Set<String> getAllServiceProviders(final UserDefinedEntityProperties entityProperties) {
        final Set<EntityTag> allServiceProviders = entityProperties.getAllTags(EntityTagType.SERVICE_PROVIDER);
        return allServiceProviders.stream().map(EntityTag::getName).collect(Collectors.toSet());
    }

    /*
     * Returns the service provider of the specified device interface, or {@link #UNKNOWN_SERVICE_PROVIDER} if not found.
     */
    public static String getServiceProviderForInterface(final DeviceSerial deviceSerial, final String interfaceName, final UserDefinedEntityProperties userDefinedEntityProperties) {
        checkNull(deviceSerial);
        checkNull(interfaceName);
        checkNull(userDefinedEntityProperties);

        // Delegates the lookup and swaps a null result for UNKNOWN_SERVICE_PROVIDER, so the two
        // variants differ only in the not-found value.
        final String serviceProvider = getServiceProviderForInterfaceOrNull(deviceSerial, interfaceName, userDefinedEntityProperties);

        return serviceProvider != null ? serviceProvider : UNKNOWN_SERVICE_PROVIDER;
    }

    /*
     * Returns the service provider of the specified device interface, or <code>null</code> if not found.
     */
    public static String getServiceProviderForInterfaceOrNull(final DeviceSerial deviceSerial, final String interfaceName, final UserDefinedEntityProperties userDefinedEntityProperties) {
        checkNull(deviceSerial);
        checkNull(interfaceName);
        checkNull(userDefinedEntityProperties);

        // Builds an interface id from serial and name; per the store's contract the tag query also
        // covers the containing device, and only the first element iterated is returned.
        final Set<EntityTag> serviceProviders = userDefinedEntityProperties.getTagsForEntityId(new InterfaceEntityId(deviceSerial, interfaceName), EntityTagType.SERVICE_PROVIDER);

        final Iterator<EntityTag> spIterator = serviceProviders.iterator();
        if (spIterator.hasNext()) {
            return spIterator.next().getName();
        }

        return null;
    }

    /*
     * Returns the service provider that matches the specified wan interface ip or
     * <code>null</code> if the wan interface is unknown or not associated with any
     * service provider.
     */
    public static String getServiceProviderFromWanInterfaceIpOrNull(final Ipv4Address wanInterfaceIp, final WanService wanService) {
        checkNull(wanInterfaceIp);
        checkNull(wanService);

        final List<String> matchedServiceProviders = wanService.getServiceProvidersFromWanInterfaceIp(wanInterfaceIp);
        if (matchedServiceProviders.isEmpty()) {
            return null;
        }

        // Sort serviceProviders so that results are stable when multiple service providers match the target wan IP.
        Collections.sort(matchedServiceProviders);
        // Collections.sort reorders the list from WanService in place; e.g. ["Zeta", "Alpha"]
        // becomes ["Alpha", "Zeta"] and "Alpha" is returned.
        return matchedServiceProviders.get(0);
    }

    /**
     * @return "wan" interface for a device in particular sites
     */
    public static ImmutableSet<InterfaceEntityId> getWanServiceProviderInterfacesForSites(final Set<String> sites, final UserDefinedEntityProperties userDefinedEntityProperties) {
        checkAllNull(sites, userDefinedEntityProperties);

        // An empty site set returns an empty immutable set before any store lookups.
        if (sites.isEmpty()) {
            return CollectionUtils.<InterfaceEntityId> emptyImmutableSet();
        }

        // Device serials of the given sites drive the filter at the end of the method.
        final Set<DeviceSerial> deviceSerialsInSites = SiteHelperUtils.getDeviceSerialsForSites(sites, userDefinedEntityProperties);

        if (deviceSerialsInSites.isEmpty()) {
            CollectionUtils.<InterfaceEntityId> emptyImmutableSet();
        }

        // Every provider in the store is used, so the site filter below, not the provider set,
        // decides which WAN interfaces come back.
        final Set<String> allServiceProviders = getAllServiceProviders(userDefinedEntityProperties);
        final Set<InterfaceEntityId> allWanInterfaces = getWanInterfacesForServiceProviders(allServiceProviders, userDefinedEntityProperties);

        // Keeps WAN interfaces whose device serial belongs to the sites; e.g. interfaces on
        // devices A and B with only A in the sites yields A's interfaces, collected into an
        // ImmutableSet.
        return allWanInterfaces.stream()
                .filter(interfaceEntityId -> deviceSerialsInSites.contains(interfaceEntityId.getDeviceSerial()))
                .collect(ImmutableCollectors.<InterfaceEntityId> toImmutableSet());
    }

    /**
     * @return "wan" interface for a set of service provider
     */
    public static Set<InterfaceEntityId> getWanInterfacesForServiceProviders(final Set<String> serviceProviders, final UserDefinedEntityProperties userDefinedEntityProperties) {
        checkAllNull(serviceProviders, userDefinedEntityProperties);

        // Copies the provider lookup into a new HashSet so retainAll below changes this copy and
        // not the set the store returned.
        final Set<EntityId> entityIds = new HashSet<EntityId>(getEntityIdsForServiceProvider(serviceProviders, userDefinedEntityProperties));
        // Ids carrying the WAN tag; the intersection keeps ids tagged with both a provider and
        // WAN, e.g. {i1, i2, x} retained against {i2, x, i3} leaves {i2, x}, and ids that are not
        // interface ids are dropped on conversion.
        final Set<EntityId> wanEntityIds = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.getWanInstance());

        entityIds.retainAll(wanEntityIds);

        return convertEntityIdsToInterfaceEntity(entityIds);

    }

    /**
     * @return "xcon" interface for a device in particular sites
     */
    public static ImmutableSet<InterfaceEntityId> getXConServiceProviderInterfacesForSites(final Set<String> sites, final UserDefinedEntityProperties userDefinedEntityProperties) {
        checkAllNull(sites, userDefinedEntityProperties);

        if (sites.isEmpty()) {
            CollectionUtils.<InterfaceEntityId> emptyImmutableSet();
        }

        // Device serials of the given sites drive the filter at the end of the method.
        final Set<DeviceSerial> deviceSerialsInSites = SiteHelperUtils.getDeviceSerialsForSites(sites, userDefinedEntityProperties);

        if (deviceSerialsInSites.isEmpty()) {
            CollectionUtils.<InterfaceEntityId> emptyImmutableSet();
        }

        // Every provider in the store is used, so only the site filter narrows the cross-connect
        // interfaces returned.
        final Set<String> allServiceProviders = getAllServiceProviders(userDefinedEntityProperties);
        final Set<InterfaceEntityId> allXConInterfaces = getXConInterfacesForServiceProviders(allServiceProviders, userDefinedEntityProperties);

        // Keeps cross-connect interfaces whose device serial belongs to one of the sites,
        // collected into an ImmutableSet.
        return allXConInterfaces.stream()
                .filter(interfaceEntityId -> deviceSerialsInSites.contains(interfaceEntityId.getDeviceSerial()))
                .collect(ImmutableCollectors.<InterfaceEntityId> toImmutableSet());

    }

    /**
     * @return "cross connect" interface for a set of service provider
     */
    public static Set<InterfaceEntityId> getXConInterfacesForServiceProviders(final Set<String> serviceProviders, final UserDefinedEntityProperties userDefinedEntityProperties) {
        checkAllNull(serviceProviders, userDefinedEntityProperties);

        // Provider-tagged ids, inherited matches included, are intersected below with the ids
        // carrying the cross-connect tag.
        final Set<EntityId> entityIds = getEntityIdsForServiceProvider(serviceProviders, userDefinedEntityProperties);

        final Set<EntityId> xConEntityIds = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.getXConInstance());

        entityIds.retainAll(xConEntityIds);

        return convertEntityIdsToInterfaceEntity(entityIds);

    }

    /*
     * Returns a set of identifiers for interfaces for a given service provider
     */
    public static Set<InterfaceEntityId> getInterfacesForServiceProvider(final Set<String> serviceProviders, final UserDefinedEntityProperties userDefinedEntityProperties) {
        checkNull(serviceProviders);
        checkNull(userDefinedEntityProperties);

        // Unlike the WAN and cross-connect variants, no second tag is required: every interface id
        // tagged with one of the providers is returned.
        return convertEntityIdsToInterfaceEntity(getEntityIdsForServiceProvider(serviceProviders, userDefinedEntityProperties));
    }

    /**
     * Maps each name to a SERVICE_PROVIDER tag and asks the store for ids carrying any of them
     * with inherit true, which per the store's contract also returns ids inheriting from those
     * tags; an empty name set returns a new empty HashSet without querying.
     */
    private static Set<EntityId> getEntityIdsForServiceProvider(final Set<String> serviceProviders, final UserDefinedEntityProperties userDefinedEntityProperties) {
        checkNull(serviceProviders);
        checkNull(userDefinedEntityProperties);

        if (serviceProviders.isEmpty()) {
            return new HashSet<EntityId>();
        }

        final Set<EntityTag> spTags = serviceProviders.stream().map(EntityTag::newServiceProviderInstance).collect(Collectors.toSet());
        return userDefinedEntityProperties.getEntityIdsForTags(spTags, true);
    }

    /**
     * Keeps only elements that are InterfaceEntityId instances and casts them, so other EntityId
     * kinds in the input are discarded.
     */
    private static Set<InterfaceEntityId> convertEntityIdsToInterfaceEntity(final Collection<EntityId> entityIds) {
        checkNull(entityIds);
        return entityIds.stream().filter(InterfaceEntityId.class::isInstance).map(InterfaceEntityId.class::cast).collect(Collectors.toSet());
    }
}
