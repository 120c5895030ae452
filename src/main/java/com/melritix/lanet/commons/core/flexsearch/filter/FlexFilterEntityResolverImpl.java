/*
 * Turns a flex-filter property identifier and its values into a set of FlexFilterEntity objects,
 * each naming a device serial alone or a device serial plus an interface name. The constructor
 * fills a map keyed by lowercase identifier with one resolver per property, and getEntities picks
 * a resolver from it and passes in this instance's site-expansion flag. Tag, WAN, cross-connect
 * and service-provider values become EntityTag sets that getFlexFilterEntitiesForTags turns into
 * entities. Device, group, site, region and interface values have their own lookups. Whether
 * historicalDeviceInfoService is present decides whether site and interface lookups read
 * historical data or the live configuration.
 */
package com.melritix.lanet.commons.core.flexsearch.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.regions.RegionManager;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.GroupEntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.SiteEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexFilterEntityResolverImpl implements FlexFilterEntityResolver {
    // This class resolves Flex Filter queries into live or historical sets of known FlexFilterEntity entries.

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Live configuration source, used for the device list, device settings and device info when no
     * historical service is given, and as the fallback for device name lookups.
     */
    private final SdfConfigManager configManager;
    /**
     * May be null, because the constructor does not check it; null makes site and interface
     * resolution read the live configuration.
     */
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    /**
     * Tag store that maps entity ids to tags and tags to entity ids; all tag-based resolution goes
     * through it.
     */
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final GroupService groupService;
    /**
     * Used only when resolving a region id into its sites.
     */
    private final RegionManager regionManager;
    /**
     * Passed to every resolver on each getEntities call, but only the tag-based resolvers read it;
     * the others are wrapped so that it is dropped.
     */
    private final boolean expandToIncludeAllDevicesInSiteForSp;

    /**
     * Maps each lowercased identifier to its resolver; the constructor fills it once and nothing
     * changes it afterwards.
     */
    private final EntityResolverFactory matchingResolvers;

    /**
     * Only configManager, entityProperties and groupService are null-checked here.
     */
    public FlexFilterEntityResolverImpl(SdfConfigManager configManager, HistoricalDeviceInfoService historicalDeviceInfoService, UserDefinedEntityProperties entityProperties,
            GroupService groupService, RegionManager regionManager, boolean expandToIncludeAllDevicesInSiteForSp) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(entityProperties);
        ValidationUtils.checkNull(groupService);
        this.configManager = configManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.userDefinedEntityProperties = entityProperties;
        this.groupService = groupService;
        this.regionManager = regionManager;
        this.expandToIncludeAllDevicesInSiteForSp = expandToIncludeAllDevicesInSiteForSp;

        matchingResolvers = new EntityResolverFactory();
        // Tag is the only identifier registered as multiple-valued, so every value given for it is
        // turned into a string tag and resolved in one call; the identifiers below accept exactly
        // one value and throw when given more.
        matchingResolvers.registerMultipleValueResolver(FlexSearchStringUtils.ENTITY_TAG_FLEX_SYNTAX,
                (t, b) -> getFlexFilterEntitiesForTags(createStringTags(t), b));
        // For WAN and cross-connect only the value "true" produces a tag; any other value gives an
        // empty tag set.
        matchingResolvers.registerMutuallyExclusiveResolver(FlexSearchStringUtils.ENTITY_WAN_FLEX_SYNTAX,
                (t, b) -> getFlexFilterEntitiesForTags(createWanTag(t), b));
        matchingResolvers.registerMutuallyExclusiveResolver(FlexSearchStringUtils.ENTITY_XCON_FLEX_SYNTAX,
                (t, b) -> getFlexFilterEntitiesForTags(createXConTag(t), b));
        matchingResolvers.registerMutuallyExclusiveResolver(FlexSearchStringUtils.ENTITY_SP_FLEX_SYNTAX,
                (t, b) -> getFlexFilterEntitiesForTags(createServiceProviderTag(t), b));
        // These five resolvers take just the value, so the expansion flag never reaches them.
        matchingResolvers.registerMutuallyExclusiveResolver(FlexSearchStringUtils.ENTITY_DEVICE_FLEX_SYNTAX,
                this::resolveDevice);
        matchingResolvers.registerMutuallyExclusiveResolver(FlexSearchStringUtils.ENTITY_GROUP_FLEX_SYNTAX,
                this::getFlexFilterEntitiesForGroupName);
        matchingResolvers.registerMutuallyExclusiveResolver(FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX,
                this::getFlexFilterEntitiesForSite);
        matchingResolvers.registerMutuallyExclusiveResolver(FlexSearchStringUtils.ENTITY_REGION_ID_FLEX_SYNTAX,
                this::getFlexFilterEntitiesForRegion);
        matchingResolvers.registerMutuallyExclusiveResolver(FlexSearchStringUtils.ENTITY_INTERFACE_FLEX_SYNTAX,
                this::getFlexFilterEntityForInterface);
    }

    /**
     * Builds a new resolver on the same dependencies with a different expansion flag; this
     * instance is left as it is, and the new one registers its own resolvers.
     */
    public FlexFilterEntityResolverImpl newInstance(boolean expandToIncludeAllDevicesInSiteForSp) {
        return new FlexFilterEntityResolverImpl(configManager, historicalDeviceInfoService, userDefinedEntityProperties, groupService, regionManager, expandToIncludeAllDevicesInSiteForSp);
    }

    @Override
    public Set<FlexFilterEntity> getEntities(String identifier, Set<String> values) throws InvalidFlexExpressionException {
        // The lookup ignores case, because the factory lowercases both the registered identifier
        // and this one.
        MultipleValuesResolvingFunction resolver = matchingResolvers.getResolver(identifier);
        if (resolver != null) {
            return resolver.resolve(values, expandToIncludeAllDevicesInSiteForSp);
        }

        // Null means no resolver is registered for the identifier, which is not the same as an
        // empty set, meaning the resolver found nothing.
        return null;
    }

    /**
     * The comparison is exact and case-sensitive, so "TRUE" or "yes" leave the set empty; a null
     * value fails the check.
     */
    private static Set<EntityTag> createWanTag(String isWan) {
        ValidationUtils.checkNull(isWan);
        Set<EntityTag> tags = new HashSet<>(1);
        if (isWan.equals("true")) {
            tags.add(EntityTag.getWanInstance());
        }
        return tags;
    }

    /**
     * Same rule as createWanTag: only the exact string "true" adds the cross-connect tag.
     */
    private static Set<EntityTag> createXConTag(String isXCon) {
        ValidationUtils.checkNull(isXCon);
        Set<EntityTag> tags = new HashSet<>(1);
        if (isXCon.equals("true")) {
            tags.add(EntityTag.getXConInstance());
        }
        return tags;
    }

    /**
     * The provider name is used as given, so the value "Unknown" produces the tag that
     * getFlexFilterEntitiesForTags handles separately.
     */
    private static Set<EntityTag> createServiceProviderTag(String serviceProvider) {
        ValidationUtils.checkNull(serviceProvider);
        Set<EntityTag> tags = new HashSet<>(1);
        tags.add(EntityTag.newServiceProviderInstance(serviceProvider));
        return tags;
    }

    /**
     * Each value becomes one string tag; equal values collapse in the set.
     */
    private static Set<EntityTag> createStringTags(Set<String> tags) {
        ValidationUtils.checkNull(tags);
        Set<EntityTag> entityTags = new HashSet<>(tags.size());
        for (String tagString : tags) {
            entityTags.add(EntityTag.newStringInstance(tagString));
        }
        return entityTags;
    }

    /**
     * Works in three steps: split the requested tags (expansion only), pick entity ids by one of
     * three branches, then turn each id into device or interface entities.
     */
    private Set<FlexFilterEntity> getFlexFilterEntitiesForTags(Set<EntityTag> tags, boolean expandToIncludeAllDevicesInSiteForSP) {
        // Special processing which includes devices in the site even if they are not tagged with the SP tag itself.
        // This is to help answer the question: Are there any entities within a site to which a SP has established a link (tagged as interface)?

        Set<EntityTag> tagsToProcess = new HashSet<>();
        // Site tags of devices that have an interface carrying a requested service-provider tag;
        // filled only when expanding.
        Set<EntityTag> sitesToInclude = new HashSet<>();

        // the special processing occurs when we want to expand the tags to include relevant sites, or when the unknown SP tag is requested
        if (expandToIncludeAllDevicesInSiteForSP) {
            // When expanding, service-provider tags are collected here instead of being queried
            // directly, so they narrow the result only through the sites found below.
            Set<EntityId> entityIdsForSpTag = new HashSet<>();

            for (EntityTag tag : tags) {
                // WAN tags are dropped entirely in this mode; all other tag types go on to
                // tagsToProcess.
                if (tag.getType() == (EntityTag.EntityTagType.SERVICE_PROVIDER)) {
                    entityIdsForSpTag.addAll(userDefinedEntityProperties.getEntityIdsForTag(tag));
                } else if (tag.getType() != EntityTag.EntityTagType.WAN) {
                    // Wan specific tags are excluded from further processing
                    // they should never be mixed with others
                    tagsToProcess.add(tag);
                }
            }

            // Only interface ids count: their parent entity's site tags are added, so a provider
            // linked to one interface in site A brings in site A.
            for (EntityId entityId : entityIdsForSpTag) {
                if (entityId instanceof InterfaceEntityId) {
                    EntityId parent = entityId.getParent();
                    sitesToInclude.addAll(userDefinedEntityProperties.getTagsForEntityId(parent, EntityTag.EntityTagType.SITE));
                }
            }
        } else {
            // Without expansion every tag, including service-provider and WAN tags, is queried as
            // given.
            tagsToProcess.addAll(tags);
        }

        Set<EntityId> entities = new HashSet<>();

        // The Unknown-provider branch is taken only when it is the sole remaining tag; since
        // expansion moves provider tags out of tagsToProcess, it can only be reached with the flag
        // off.
        if ((tagsToProcess.size() == 1) && (tagsToProcess.contains(EntityTag.newServiceProviderInstance("Unknown")))) {
            Set<EntityTag> spEntityTags = new HashSet<>(
                    userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SERVICE_PROVIDER));
            Set<EntityId> wanEntities = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.getWanInstance());
            Set<EntityId> spEntities = userDefinedEntityProperties.getEntityIdsForTags(spEntityTags, true);
            // Result is the difference of WAN-tagged ids and ids carrying any service-provider
            // tag.
            entities = CollectionUtils.setDifference(wanEntities, spEntities);
        } else if (sitesToInclude.size() > 0) {
            // Each site is queried separately, together with the remaining tags, and the results
            // are merged; for example, sites A and B with tag "core" query {A, core} and then {B,
            // core}.
            for (EntityTag site : sitesToInclude) {
                Set<EntityTag> tagsWithSiteToProcess = new HashSet<>();
                tagsWithSiteToProcess.add(site);
                tagsWithSiteToProcess.addAll(tagsToProcess);
                entities.addAll(userDefinedEntityProperties.getEntityIdsForTags(tagsWithSiteToProcess, false, true));
            }
        } else {
            // Reached without expansion, or when expansion found no sites; in the second case
            // tagsToProcess holds only the non-provider, non-WAN tags.
            entities = userDefinedEntityProperties.getEntityIdsForTags(tagsToProcess, false, true);
        }

        Set<FlexFilterEntity> flexEntities = new HashSet<>();

        // Group ids expand to member devices, device ids to device-level entities, interface ids
        // to device-plus-interface entities, and site ids to every device of the site; ids of any
        // other type add nothing.
        for (EntityId entityId : entities) {
            if (entityId instanceof GroupEntityId) {
                GroupIdentifier groupId = ((GroupEntityId) entityId).getGroupId();
                // The whole group list is scanned for each group id, and groups are matched by id,
                // not by name.
                for (Group2 group : groupService.getGroupList()) {
                    if (group.getId().equals(groupId)) {
                        for (DeviceSerial serial : group.getMembers()) {
                            flexEntities.add(new FlexFilterEntity(serial));
                        }
                    }
                }
            } else if (entityId instanceof DeviceEntityId) {
                DeviceSerial serial = ((DeviceEntityId) entityId).getDeviceSerial();
                flexEntities.add(new FlexFilterEntity(serial));
            } else if (entityId instanceof InterfaceEntityId) {
                DeviceSerial serial = ((InterfaceEntityId) entityId).getDeviceSerial();
                String interfaceName = ((InterfaceEntityId) entityId).getInterfaceName();
                flexEntities.add(new FlexFilterEntity(serial, interfaceName));
            } else if (entityId instanceof SiteEntityId) {
                // The site id's entity string is used as the site name.
                flexEntities.addAll(getFlexFilterEntitiesForSite(entityId.getEntityString()));
            }
        }

        return flexEntities;
    }

    public Set<FlexFilterEntity> getFlexFilterEntitiesForSite(String site) {
        // This method resolves a site into a set of FlexFilterEntities
        // Only FlexFilterEntities at the device level are returned since interfaces have to be dealt with on their own.
        Set<FlexFilterEntity> flexEntities = new HashSet<>();
        Set<DeviceSerial> allDeviceSerialsForSite;
        // The presence of the historical service decides whether the site's devices come from
        // historical records or from the current configuration.
        if (historicalDeviceInfoService != null) {
            allDeviceSerialsForSite = SiteHelperUtils.getAllHistoricalDeviceSerialsForSite(site, userDefinedEntityProperties, historicalDeviceInfoService);
        } else {
            allDeviceSerialsForSite = SiteHelperUtils.getAllConfiguredDeviceSerialsForSite(site, userDefinedEntityProperties, configManager);
        }
        for (DeviceSerial deviceSerial : allDeviceSerialsForSite) {
            flexEntities.add(new FlexFilterEntity(deviceSerial));
        }
        return flexEntities;
    }

    private Set<FlexFilterEntity> getFlexFilterEntitiesForRegion(String regionIdString) throws InvalidFlexExpressionException {
        // This method resolves a UUID related to a region into a set of FlexFilterEntities
        // Only FlexFilterEntities at the device level are returned since interfaces have to be dealt with on their own.
        Set<FlexFilterEntity> flexEntities = new HashSet<>();

        UUID regionId;
        try {
            // A value that is not a UUID is logged and rejected as an invalid expression that
            // carries the raw string.
            regionId = UUID.fromString(regionIdString);
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Invalid syntax for region id {}", regionIdString);
            throw new InvalidFlexExpressionException("Region id format was invalid", regionIdString);
        }

        // Resolve the set of sites associated with the ID.
        List<Site> associatedSites;
        try {
            // An unknown region is not an error: the NoSuchObjectException is caught and the
            // method returns an empty set.
            associatedSites = regionManager.getAssociatedSites(regionId);
            for (Site associatedSite : associatedSites) {
                // Devices of all the region's sites are merged; a device found through two sites
                // appears once, since the result is a set.
                flexEntities.addAll(getFlexFilterEntitiesForSite(associatedSite.getSiteName()));
            }
        } catch (NoSuchObjectException e) {
            LOGGER.info("No region was found for the provided id {}", regionId);
        }

        return flexEntities;
    }

    private Set<FlexFilterEntity> getFlexFilterEntitiesForGroupName(String groupName) {
        // This method resolves a Group name into a set of FlexFilterEntities
        // Only FlexFilterEntities at the device level are returned since interfaces have to be dealt with on their own.
        Set<FlexFilterEntity> flexEntities = new HashSet<>();
        // Names are compared exactly and with case; when several groups share the name, the
        // members of all of them are included.
        for (Group2 group : groupService.getGroupList()) {
            if (group.getName().equals(groupName)) {
                Set<DeviceSerial> devices = group.getMembers();
                for (DeviceSerial serial : devices) {
                    flexEntities.add(new FlexFilterEntity(serial));
                }
            }
        }
        return flexEntities;
    }

    private Set<FlexFilterEntity> getFlexFilterEntityForInterface(String interfaceName) {
        Set<FlexFilterEntity> flexFilterEntity = new HashSet<>();
        // This method resolves an interface name into a set of FlexFilterEntities
        if (historicalDeviceInfoService == null) { // Live search
            // Live search checks only the interfaces selected in each device's settings, and skips
            // devices that have no settings.
            List<DeviceSerial> deviceSerials = configManager.getDeviceSerials();
            for (DeviceSerial serial : deviceSerials) {
                DeviceSettings deviceSettings = configManager.getDeviceSettings(serial);
                if (deviceSettings != null) {
                    Set<String> selectedInterfaceNames = deviceSettings.getSelectedInterfaceNames();
                    if (selectedInterfaceNames.contains(interfaceName)) {
                        flexFilterEntity.add(new FlexFilterEntity(serial, interfaceName));
                    }
                }
            }
        } else {
            ImmutableMap<DeviceSerial, ImmutableSet<String>> allDeviceInterfaceNamesMap = historicalDeviceInfoService
                    .getAllDeviceInterfaceNamesMap();
            for (Map.Entry<DeviceSerial, ImmutableSet<String>> entry : allDeviceInterfaceNamesMap.entrySet()) {
                Set<String> value = entry.getValue();
                // In historical mode "Local" and "Null0" match every device in the map whatever
                // interface names it recorded, so three recorded devices give three entities for
                // "Null0".
                if ("Local".equals(interfaceName) || "Null0".equals(interfaceName)) {
                    flexFilterEntity.add(new FlexFilterEntity(entry.getKey(), interfaceName));
                } else if (value.contains(interfaceName)) {
                    flexFilterEntity.add(new FlexFilterEntity(entry.getKey(), interfaceName));
                }

            }
        }

        return flexFilterEntity;
    }

    /**
     * Gives a set of at most one entity, or an empty set when no device matches the name.
     */
    private Set<FlexFilterEntity> resolveDevice(String deviceSystemName) {
        FlexFilterEntity device = getFlexFilterEntityForDevice(deviceSystemName);
        Set<FlexFilterEntity> flexFilterEntity = new HashSet<>();
        if (device != null) {
            flexFilterEntity.add(device);
        }
        return flexFilterEntity;
    }

    private FlexFilterEntity getFlexFilterEntityForDevice(String deviceSystemName) {
        // The historical lookup comes first; when it returns null, or there is no historical
        // service, the configured devices are scanned instead.
        if (historicalDeviceInfoService != null) {
            DeviceSerial deviceSerial = historicalDeviceInfoService.getLatestDeviceSerial(deviceSystemName);
            if (deviceSerial != null) {
                return new FlexFilterEntity(deviceSerial);
            }
        }

        List<DeviceSerial> deviceSerials = configManager.getDeviceSerials();
        // The first configured device whose system name matches exactly, with case, wins; devices
        // without info are skipped.
        for (DeviceSerial serial : deviceSerials) {
            DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
            if (deviceInfo != null) {
                if (deviceSystemName.equals(deviceInfo.getSystemName())) {
                    return new FlexFilterEntity(serial);
                }
            }
        }
        return null;
    }

    /**
     * Holds the identifier-to-resolver map; registering the same identifier again, in any letter
     * case, replaces the earlier resolver.
     */
    private static class EntityResolverFactory {
        private final Map<String, MultipleValuesResolvingFunction> functions;

        EntityResolverFactory() {
            functions = new HashMap<>();
        }

        public void registerMultipleValueResolver(String identifier, MultipleValuesResolvingFunction function) {
            ValidationUtils.checkNull(identifier);
            ValidationUtils.checkNull(function);
            functions.put(identifier.toLowerCase(), function);
        }

        public void registerMutuallyExclusiveResolver(String identifier, SimpleResolvingFunction function) {
            ValidationUtils.checkNull(identifier);
            ValidationUtils.checkNull(function);
            // Wraps a value-only function so that it fits the single-value form, dropping the
            // flag.
            registerMutuallyExclusiveResolver(identifier, (v, b) -> function.resolve(v));
        }

        public void registerMutuallyExclusiveResolver(String identifier, SingleValuesResolvingFunction function) {
            ValidationUtils.checkNull(identifier);
            ValidationUtils.checkNull(function);
            // The wrapper returns an empty set for no values without calling the function, throws
            // for more than one, and otherwise resolves the one value; for example, values {a, b}
            // for "device" are reported as "device=a & device=b", in the set's iteration order.
            functions.put(identifier.toLowerCase(), (v, b) -> {
                if (v.isEmpty()) {
                    return Collections.<FlexFilterEntity>emptySet();
                } else if (v.size() > 1) {
                    throw new InvalidFlexExpressionException("Cannot combine values for " + identifier + " because they are mutually exclusive",
                            v.stream().map(value -> identifier + "=" + value).collect(Collectors.joining(" & ")));
                } else {
                    return function.resolve(v.iterator().next(), b);
                }
            });
        }

        public MultipleValuesResolvingFunction getResolver(String identifier) {
            ValidationUtils.checkNull(identifier);
            // Returns null for an identifier that was never registered.
            return functions.get(identifier.toLowerCase());
        }
    }

    /**
     * Receives all the values given for one identifier together with the expansion flag.
     */
    @FunctionalInterface
    public interface MultipleValuesResolvingFunction {
        Set<FlexFilterEntity> resolve(Set<String> t, boolean b) throws InvalidFlexExpressionException;
    }

    @FunctionalInterface
    private interface SingleValuesResolvingFunction {
        Set<FlexFilterEntity> resolve(String t, boolean b) throws InvalidFlexExpressionException;
    }

    @FunctionalInterface
    private interface SimpleResolvingFunction {
        Set<FlexFilterEntity> resolve(String v) throws InvalidFlexExpressionException;
    }
}
