/*
 * Builds predicates that decide which site, device or interface status ids match a filter. The
 * filter entities come from one of two paths: a flex search string resolved by the device
 * resolver, or a list of (type, id) pairs expanded into device or interface entities and
 * optionally limited to viewable serials. Both paths end in createResultsFilterForEntities. It
 * picks a predicate builder for the target type and ANDs it with a class check on that type. The
 * builders are registered once in the constructors, in maps keyed by target type or by (from, to)
 * type pair, and are not changed afterwards.
 */
package com.melritix.lanet.common.core.status;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.core.status.entities.DeviceStatusEntityId;
import com.melritix.lanet.common.core.status.entities.InterfaceStatusEntityId;
import com.melritix.lanet.common.core.status.entities.SiteStatusEntityId;
import com.melritix.lanet.common.core.status.entities.StatusEntityId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.topology.webui.EntityPropertiesLookups;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public class FlexSearchStatusFilterResolver {
    private final FlexSearchStringDeviceResolver deviceResolver;
    private final FilterGeneratorFactory filterGeneratorFactory;
    private final FlexFilterEntitiesGeneratorFactory flexFilterEntitiesGeneratorFactory;

    /**
     * Rejects null arguments. Both factories receive the same userDefinedEntityProperties and
     * sitesManager, so the expansion and the predicates read the same site and device data.
     */
    public FlexSearchStatusFilterResolver(FlexSearchStringDeviceResolver deviceResolver,
                                          UserDefinedEntityProperties userDefinedEntityProperties,
                                          SitesManager sitesManager) {
        checkNull(deviceResolver);
        checkNull(userDefinedEntityProperties);
        checkNull(sitesManager);
        this.deviceResolver = deviceResolver;

        this.filterGeneratorFactory = new FilterGeneratorFactory(userDefinedEntityProperties, sitesManager);
        this.flexFilterEntitiesGeneratorFactory = new FlexFilterEntitiesGeneratorFactory(userDefinedEntityProperties,
                sitesManager, deviceResolver);
    }

    /**
     * The resolver turns the search text into filter entities, and viewableSerials is handed to it
     * as given.
     */
    public Predicate<StatusEntityId<?>> createResultsFilter(StatusEntityType<?> statusEntityType,
                                                            String flexSearch, Set<DeviceSerial> viewableSerials) {
        checkNull(statusEntityType);
        checkNull(flexSearch);

        List<FlexFilterEntity> flexFilterEntities = deviceResolver.getFlexFilterEntities(flexSearch, viewableSerials);
        return createResultsFilterForEntities(statusEntityType, flexFilterEntities);
    }

    /**
     * Each pair's first element is the source type and its second the source id, which is expanded
     * toward statusEntityType. Pairs with no registered (from, to) route, such as DEVICE to DEVICE
     * or anything to SITE, yield no entities and so add nothing for the predicate to match.
     */
    public Predicate<StatusEntityId<?>> createResultsFilter(StatusEntityType<?> statusEntityType,
                                                            List<Pair<StatusEntityType<?>, StatusEntityId<?>>> filterEntities, Set<DeviceSerial> viewableSerials) {
        checkNull(statusEntityType);
        checkNull(filterEntities);


        // A HashSet drops duplicates produced by overlapping pairs, for example a site and one of
        // its own devices. The resulting list order is unspecified, which does not matter because
        // the predicates test set membership.
        Set<FlexFilterEntity> flexFilterEntities = new HashSet<>();
        for (Pair<StatusEntityType<?>, StatusEntityId<?>> entry : filterEntities) {
            List<FlexFilterEntity> generatedFlexFilterEntities = flexFilterEntitiesGeneratorFactory.generate(entry.getFirst(),
                    statusEntityType, entry.getSecond());

            // A null viewableSerials means no restriction. Otherwise any generated entity whose
            // device serial is not in the set is dropped.
            flexFilterEntities.addAll(viewableSerials == null? generatedFlexFilterEntities: generatedFlexFilterEntities.stream()
                    .filter(flexEntity -> viewableSerials.contains(flexEntity.getDeviceSerial()))
                    .collect(Collectors.toSet()));
        }

        return createResultsFilterForEntities(statusEntityType, CollectionUtils.toImmutableList(flexFilterEntities));
    }


    private Predicate<StatusEntityId<?>> createResultsFilterForEntities(
            StatusEntityType<?> statusEntityType, List<FlexFilterEntity> flexFilterEntities) {
        checkNull(statusEntityType);
        checkNull(flexFilterEntities);

        FilterGenerator filterGenerator = filterGeneratorFactory.getGenerator(statusEntityType);
        // Only SITE, DEVICE and INTERFACE have generators, so any other type ends in
        // IllegalArgumentException.
        if (filterGenerator == null) {
            throw new IllegalArgumentException("Unable to handle type of " + statusEntityType);
        }

        Predicate<StatusEntityId<?>> entitySpecificPredicate = filterGenerator.apply(flexFilterEntities);

        // Because `and` short-circuits, the type-specific predicate only sees ids of the requested
        // class. For example, a DeviceStatusEntityId is rejected before it reaches a site
        // predicate.
        Predicate<StatusEntityId<?>> matchingTypePredicate = (id -> statusEntityType.getClazz().isInstance(id));
        return matchingTypePredicate.and(entitySpecificPredicate);
    }

    /**
     * Maps each target status type to a function that turns a list of filter entities into a
     * membership predicate over ids of that type.
     */
    static class FilterGeneratorFactory {
        private final UserDefinedEntityProperties userDefinedEntityProperties;
        private final SitesManager sitesManager;
        private final Map<StatusEntityType<?>, FilterGenerator> filterGenerators = new HashMap<>();

        FilterGeneratorFactory(UserDefinedEntityProperties userDefinedEntityProperties,
                               SitesManager sitesManager) {
            checkNull(userDefinedEntityProperties);
            checkNull(sitesManager);

            this.userDefinedEntityProperties = userDefinedEntityProperties;
            this.sitesManager = sitesManager;

            filterGenerators.put(StatusEntityType.SITE, this::createSitePredicate);
            filterGenerators.put(StatusEntityType.DEVICE, this::createDevicePredicate);
            filterGenerators.put(StatusEntityType.INTERFACE, this::createInterfacePredicate);
        }

        public FilterGenerator getGenerator(StatusEntityType<?> statusEntityType) {
            checkNull(statusEntityType);

            return filterGenerators.get(statusEntityType);
        }

        /**
         * The site map is rebuilt from sitesManager on every call, so the predicate reflects the
         * sites as they are at that moment. Entities without a device serial are skipped. Each
         * serial is mapped to a site name, then to a site id through the map, and the chain ends
         * with orElseValue of the unspecified site's id.
         */
        private Predicate<StatusEntityId<?>> createSitePredicate(List<FlexFilterEntity> flexFilterEntities) {
            checkNull(flexFilterEntities);

            List<Site> sites = sitesManager.getSites();
            // Collectors.toMap throws IllegalStateException if two sites share a name, and
            // NullPointerException if a site id is null.
            Map<String, String> siteNameToId = sites.stream().collect(Collectors.toMap(Site::getSiteName, Site::getId));

            Extractor<DeviceSerial, String> siteIdLookup = EntityPropertiesLookups
                    .deviceToSiteNameOrDefault(userDefinedEntityProperties)
                    .andThen(Extractor
                            .<String, String>extractOrNull(siteNameToId::get))
                    .orElseValue(SiteConstants.UNSPECIFIED_SITE.getId());

            Set<StatusEntityId<?>> validEntityIds = flexFilterEntities.stream()
                    .map(FlexFilterEntity::getDeviceSerial)
                    .filter(Objects::nonNull)
                    .map(siteIdLookup::extract)
                    .filter(Objects::nonNull)
                    .map(SiteStatusEntityId::new).collect(Collectors.toSet());

            // The result is a plain set lookup, so a site id matches only if it equals a
            // SiteStatusEntityId built from one of the entities' serials.
            return validEntityIds::contains;
        }

        private Predicate<StatusEntityId<?>> createDevicePredicate(List<FlexFilterEntity> flexFilterEntities) {
            checkNull(flexFilterEntities);

            // Interface-name-only entities carry no serial and are filtered out, so they never
            // select a device.
            Set<StatusEntityId<?>> validEntityIds = flexFilterEntities.stream()
                    .map(FlexFilterEntity::getDeviceSerial)
                    .filter(Objects::nonNull)
                    .map(DeviceStatusEntityId::new).collect(Collectors.toSet());

            return validEntityIds::contains;
        }

        /**
         * An entity with both serial and name selects exactly that interface. Serial alone selects
         * every interface on the device, and name alone selects that interface name on any device.
         * An entity with neither contributes nothing. Example: (S1, eth0), (S2, null) and (null,
         * lo) match S1/eth0, every interface of S2, and every interface named lo.
         */
        private Predicate<StatusEntityId<?>> createInterfacePredicate(List<FlexFilterEntity> flexFilterEntities) {
            checkNull(flexFilterEntities);

            Set<StatusEntityId<?>> exactEntityIds = new HashSet<>();
            Set<DeviceSerial> genericDevices = new HashSet<>();
            Set<String> genericInterfaceNames = new HashSet<>();

            // Break out of the serial-interface pairs into three buckets:
            for (FlexFilterEntity flexFilterEntity : flexFilterEntities) {
                DeviceSerial deviceSerial = flexFilterEntity.getDeviceSerial();
                String interfaceName = flexFilterEntity.getInterfaceName();

                if (deviceSerial != null && interfaceName != null) {
                    // these specific ones we can directly filter against
                    exactEntityIds.add(new InterfaceStatusEntityId(deviceSerial, interfaceName));

                } else if (deviceSerial != null) {
                    // all interfaces whose device is defined here
                    genericDevices.add(deviceSerial);

                } else if (interfaceName != null) {
                    // all interfaces whose name is defined here
                    genericInterfaceNames.add(interfaceName);
                }
            }

            // The identifier pair is read as (serial, interface name), matching the buckets built
            // above. Non-interface ids return false, so the predicate holds even when used without
            // the outer type check.
            return (id) -> {
                if (id instanceof InterfaceStatusEntityId) {
                    InterfaceStatusEntityId interfaceId = (InterfaceStatusEntityId) id;
                    return exactEntityIds.contains(interfaceId) ||
                            genericDevices.contains(interfaceId.getIdentifier().getFirst()) ||
                            genericInterfaceNames.contains(interfaceId.getIdentifier().getSecond());
                }
                return false;
            };
        }
    }

    /**
     * Names the entity-list to predicate function that FilterGeneratorFactory stores per type.
     */
    @FunctionalInterface
    interface FilterGenerator extends Function<List<FlexFilterEntity>, Predicate<StatusEntityId<?>>> {
    }

    /**
     * Expands an id of a coarser type into filter entities for a finer target type. The three
     * registered routes are site to devices, site to interfaces and device to interfaces.
     */
    private static class FlexFilterEntitiesGeneratorFactory {
        private final SitesManager sitesManager;
        private final FlexSearchStringDeviceResolver deviceResolver;
        private final Extractor<String, Set<DeviceSerial>> siteToDevicesLookup;

        private final FlexFilterEntityGenerator filterEntityGenerators = new FlexFilterEntityGenerator();

        FlexFilterEntitiesGeneratorFactory(UserDefinedEntityProperties userDefinedEntityProperties,
                                           SitesManager sitesManager,
                                           FlexSearchStringDeviceResolver deviceResolver) {
            checkNull(userDefinedEntityProperties);
            checkNull(sitesManager);
            checkNull(deviceResolver);
            this.sitesManager = sitesManager;
            this.deviceResolver = deviceResolver;

            // Resolves a site name, not a site id, to the serials of the devices assigned to it.
            // This is why the generators below look up the Site first.
            this.siteToDevicesLookup =
                    EntityPropertiesLookups.siteToDeviceSerials(userDefinedEntityProperties);

            filterEntityGenerators.register(StatusEntityType.SITE, StatusEntityType.DEVICE,
                    this::generateDeviceEntitiesFromSite);

            filterEntityGenerators.register(StatusEntityType.SITE, StatusEntityType.INTERFACE,
                    this::generateInterfaceEntitiesFromSite);

            filterEntityGenerators.register(StatusEntityType.DEVICE, StatusEntityType.INTERFACE,
                    this::generateInterfaceEntitiesFromDevice);
        }

        public List<FlexFilterEntity> generate(StatusEntityType<?> from, StatusEntityType<?> to, StatusEntityId<?> id) {
            checkNull(from);
            checkNull(to);
            checkNull(id);

            return filterEntityGenerators.generateEntities(from, to, id);
        }

        /**
         * Goes from site id to Site, then to site name, then to serials. An unknown site id or a
         * null serial set gives an empty list. Each entity carries only a serial, which
         * createDevicePredicate matches directly.
         */
        private List<FlexFilterEntity> generateDeviceEntitiesFromSite(SiteStatusEntityId id) {
            checkNull(id);

            String siteId = id.getIdentifier();
            Site site = sitesManager.getSiteById(siteId);
            if (site == null) {
                return Collections.emptyList();
            }

            Set<DeviceSerial> deviceSerials = siteToDevicesLookup.extract(site.getSiteName());
            return deviceSerials == null ? Collections.emptyList() :
                    deviceSerials.stream().map(FlexFilterEntity::new).collect(Collectors.toList());
        }

        /**
         * Collects the interfaces of every device at the site, one resolver call per device, into
         * a single list.
         */
        private List<FlexFilterEntity> generateInterfaceEntitiesFromSite(SiteStatusEntityId id) {
            checkNull(id);

            String siteId = id.getIdentifier();
            Site site = sitesManager.getSiteById(siteId);
            if (site == null) {
                return Collections.emptyList();
            }

            List<FlexFilterEntity> interfaces = new ArrayList<>();
            Set<DeviceSerial> deviceSerials = this.siteToDevicesLookup.extract(site.getSiteName());
            if (deviceSerials == null) {
                return interfaces;
            }
            for (DeviceSerial deviceSerial : deviceSerials) {
                interfaces.addAll(generateInterfaceEntitiesFromDevice(deviceSerial));
            }
            return interfaces;
        }

        private List<FlexFilterEntity> generateInterfaceEntitiesFromDevice(DeviceStatusEntityId id) {
            checkNull(id);

            DeviceSerial deviceSerial = id.getIdentifier();
            return generateInterfaceEntitiesFromDevice(deviceSerial);
        }

        /**
         * A serial-only entity asks the resolver for all of that device's interfaces. Each
         * interface is returned as a (serial, interface name) entity, which the interface
         * predicate treats as an exact match.
         */
        private List<FlexFilterEntity> generateInterfaceEntitiesFromDevice(DeviceSerial deviceSerial) {
            checkNull(deviceSerial);

            // a single serial will yield all of its interfaces
            Set<InterfaceEntityId> interfaces = deviceResolver
                    .getInterfacesFromFlexFilterEntries(Collections.singletonList(new FlexFilterEntity(deviceSerial)));
            return interfaces.stream()
                    .map(interfaceId -> new FlexFilterEntity(interfaceId.getDeviceSerial(), interfaceId.getInterfaceName()))
                    .collect(Collectors.toList());

        }
    }

    /**
     * Holds the (from, to) routes. A lookup finds a generator only when a freshly built
     * ImmutablePair equals the registered key.
     */
    private static class FlexFilterEntityGenerator {
        private final Map<Pair<StatusEntityType<?>, StatusEntityType<?>>,
                Function<StatusEntityId<?>, List<FlexFilterEntity>>> generators = new HashMap<>();

        public List<FlexFilterEntity> generateEntities(StatusEntityType<?> from, StatusEntityType<?> to, StatusEntityId<?> id) {
            checkNull(from);
            checkNull(to);
            checkNull(id);

            Pair<? extends StatusEntityType<?>, ? extends StatusEntityType<?>> key = new ImmutablePair<>(from, to);
            Function<StatusEntityId<?>, List<FlexFilterEntity>> statusEntityIdListFunction = generators.get(key);
            // An unregistered (from, to) pair yields an empty list rather than an error.
            return statusEntityIdListFunction == null? Collections.emptyList() : statusEntityIdListFunction.apply(id);
        }

        @SuppressWarnings("unchecked")
        private  <F extends StatusEntityId<?>, T extends StatusEntityId<?>> void register(StatusEntityType<F> from,
                                                                                         StatusEntityType<T> to,
                                                                                         Function<F, List<FlexFilterEntity>> generator) {
            checkNull(from);
            checkNull(to);
            checkNull(generator);

            // The typed generator is wrapped so that the id is cast to the source type's class
            // first. An id of another class therefore raises ClassCastException from Class.cast
            // instead of reaching the generator.
            generators.put(new ImmutablePair<>(from, to), (id) -> generator.apply(from.getClazz().cast(id)));
        }
    }
}
