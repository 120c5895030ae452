/*
 * Builds the REST view of network devices by merging live config-manager data, historical device
 * records, user-defined site, tag and data-center properties, group membership and monitor status.
 * generateBulkResources does the work: it builds lookup indexes once from a single
 * UserDefinedEntityProperties, then fills one DeviceResource.Builder per serial. It takes live
 * DeviceInfo when the config manager knows the device and falls back to historical info otherwise.
 * generateDeviceResource runs the same path for one serial, and generateGroupResource builds the
 * group view attached to each device. Phase timers feed one performance log line per bulk call.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.monitor.Timer;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.IndexedDeviceToSiteResolver;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.GroupEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.omni.OmniHelperUtils;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.PacketInspectionSourceField;
import com.melritix.lanet.server.core.userdefinedsampleratio.UserDefinedSampleRatioService;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkAllNull;
import static com.melritix.commons.util.ValidationUtils.checkNull;

public class DeviceResourceFactory {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Ready-made values for the interfaceFilter argument: this one keeps every interface, while
     * IGNORE_ALL_INTERFACES below leaves each resource with an empty interface list.
     */
    public static final Predicate<InterfaceResource> ACCEPT_ALL_INTERFACES = i -> true;

    public static final Predicate<InterfaceResource> IGNORE_ALL_INTERFACES = i -> false;

    /**
     * Collects the data-center sites into an immutable set once, so each test is a set lookup
     * instead of a query on the properties. A null site tests false, so a device or group without
     * a site is never reported as a data-center site.
     */
    public static Predicate<EntityTag> createSiteDataCenterPredicate(UserDefinedEntityProperties userDefinedEntityProperties) {
        checkNull(userDefinedEntityProperties);
        ImmutableSet<EntityTag> sitesWhichAreDataCenters = CollectionUtils.toImmutableSet(userDefinedEntityProperties.getDataCenterSites());
        return siteTag -> siteTag != null && sitesWhichAreDataCenters.contains(siteTag);
    }

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private DeviceResourceFactory() { }

    /**
     * Generates a device resource for the given DeviceSerial
     */
    public static DeviceResource generateDeviceResource(
            SdfConfigManager configManager,
            HistoricalDeviceInfoService historicalDeviceInfoService,
            UserDefinedEntityProperties userDefinedEntityProperties,
            HierarchyMonitorModel hierarchyModel,
            CapacityService capacityService,
            GroupService groupService,
            UserDefinedSampleRatioService userDefinedSampleRatioService,
            DeviceSerial deviceSerial,
            Predicate<InterfaceResource> interfaceFilter,
            boolean shouldDetermineNode)
            throws UnsupportedOperationException {
        // capacityService is not checked here, but generateBulkResources checks it, so a null
        // still fails. userDefinedSampleRatioService is checked in neither method and may be null.
        checkNull(configManager);
        checkNull(historicalDeviceInfoService);
        checkNull(userDefinedEntityProperties);
        checkNull(hierarchyModel);
        checkNull(groupService);
        checkNull(deviceSerial);
        checkNull(interfaceFilter);

        // Wrapping the serial in a one-element list sends the single-device case through the bulk
        // path, so it gets the same indexing and also writes the performance log line.
        List<DeviceResource> deviceResources = generateBulkResources(
                configManager, historicalDeviceInfoService, userDefinedEntityProperties,
                hierarchyModel, capacityService, groupService, userDefinedSampleRatioService, Collections.singletonList(deviceSerial), interfaceFilter, shouldDetermineNode);
        // For a non-empty input the bulk loop adds one resource per serial, so the first element
        // is the resource for this serial; null is returned only if nothing came back.
        if ((deviceResources != null) && (!deviceResources.isEmpty())) {
            return deviceResources.get(0);
        }
        return null;
    }

    /**
     * Generates device resources for the list of serials that are provided.
     */
    public static List<DeviceResource> generateBulkResources(
            SdfConfigManager configManager,
            HistoricalDeviceInfoService historicalDeviceInfoService,
            UserDefinedEntityProperties userDefinedEntityProperties,
            HierarchyMonitorModel hierarchyModel,
            CapacityService capacityService,
            GroupService groupService,
            UserDefinedSampleRatioService userDefinedSampleRatioService,
            Collection<DeviceSerial> deviceSerials,
            Predicate<InterfaceResource> interfaceFilter,
            boolean shouldDetermineNode)
            throws UnsupportedOperationException {

        // userDefinedSampleRatioService is deliberately absent from these checks because the loop
        // treats it as optional.
        checkNull(configManager);
        checkNull(historicalDeviceInfoService);
        checkNull(userDefinedEntityProperties);
        checkNull(hierarchyModel);
        checkNull(capacityService);
        checkNull(groupService);
        checkNull(deviceSerials);
        checkNull(interfaceFilter);

        // Returning early on an empty input skips building the indexes and writing the performance
        // log line.
        if (deviceSerials.isEmpty()) {
            return Collections.emptyList();
        }

        // Each phase timer is started and stopped once per device inside the loop, and its total
        // over all devices is reported at the end. The indexing and overall timers run once per
        // call.
        Timer overallTimer = new Timer();
        Timer indexingTimer = new Timer();
        Timer dataCenterTimer = new Timer();
        Timer siteTimer = new Timer();
        Timer groupTimer = new Timer();
        Timer tagsTimer = new Timer();
        Timer interfaceTimer = new Timer();

        overallTimer.start();

        /*
         * We need to create the cache of values (Site, Tags, etc.) as well as the predicate so that the predicates
         * and caches are built using the same instance of UserDefinedEntityProperties.
         */
        indexingTimer.start();
        // Building these indexes once per call keeps the per-device site and tag lookups to map
        // reads instead of scans of all properties.
        IndexedDeviceToSiteResolver deviceToSiteCache = new IndexedDeviceToSiteResolver(userDefinedEntityProperties);
        IndexedDeviceToStringTagsResolver deviceToStringTagsCache = new IndexedDeviceToStringTagsResolver(userDefinedEntityProperties);
        Predicate<EntityTag> siteDataCenterPredicate = createSiteDataCenterPredicate(userDefinedEntityProperties);
        InterfaceResourceFactory interfaceResourceFactory = new InterfaceResourceFactory(hierarchyModel);
        indexingTimer.stop();

        List<DeviceResource> deviceResources = new ArrayList<>();

        for (DeviceSerial deviceSerial : deviceSerials) {

            // The site comes from the index and is null when no site is tagged on the device. A
            // null site leaves ipRangeSet null and makes isDataCenterSite false.
            siteTimer.start();
            // Note: Can be null
            EntityTag site = deviceToSiteCache.getSite(deviceSerial);
            siteTimer.stop();

            // Note: Can be null
            Set<IpAddressRange> ipRangeSet = (site == null) ? null : userDefinedEntityProperties.getIpRangesForSite(site);

            dataCenterTimer.start();
            // If site is null, we should not be a DataCenter Site
            // Note: Will be one of {true, false} as the predicate checks for null.
            boolean isDataCenterSite = siteDataCenterPredicate.test(site);
            dataCenterTimer.stop();

            groupTimer.start();
            // Note: Can be null
            GroupResource groupResource = null;
            // Only the single group id that the service returns for the device is used. The group
            // is built without its member list but with its site, IP ranges, data-center flag and
            // string tags.
            GroupIdentifier groupId = groupService.getGroupIdWithMember(deviceSerial);
            if (groupId != null) {
                Group2 group = groupService.getGroup(groupId);
                groupResource = generateGroupResource(siteDataCenterPredicate, userDefinedEntityProperties, group, false, true);
            }
            groupTimer.stop();

            tagsTimer.start();
            // Note: Can be null if the device has no string tags
            Set<EntityTag> tags = deviceToStringTagsCache.getStringTags(deviceSerial);
            tagsTimer.stop();

            // Unlike sites and tags, this is worked out per device without an index, and no phase
            // timer covers it, so its cost shows up under "Time Missing".
            boolean omniTaggedDevice = OmniHelperUtils.isOmniTaggedDevice(deviceSerial, userDefinedEntityProperties);

            NodeId nodeId = null;
            // When the caller does not ask for node resolution, nodeId stays null in the resource.
            if (shouldDetermineNode) {
                // This could be null if the device does not have an appropriate node.
                // Note: Can be null
                nodeId = configManager.getNodeIdForDevice(deviceSerial);
            }

            String id;
            Ipv4Address ipAddress = null;
            Ipv4Address clientIp = null;
            String systemName = null;
            String hostName = null;
            String systemLocation = null;
            String systemDescription = null;
            OS osVersion = null;
            VendorProduct vendorProduct = null;
            QosNodeStatus status = null;

            // The resource id is just the serial string, so ids are unique only as far as serial
            // strings are.
            id = getResourceIdFromDeviceSerial(deviceSerial);

            List<InterfaceResource> interfaces;
            interfaceTimer.start();

            interfaces = new ArrayList<>();
            // Monitor-only status is read even for devices the config manager no longer has, so
            // both branches below set it.
            boolean isMonitorOnly = configManager.isMonitorOnlyDevice(deviceSerial);
            DeviceCapabilityResource deviceCapabilityResource = null;
            // Could be null if the device is missing in the config manager
            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
            // Devices missing from the config manager are rebuilt from history. That branch fills
            // only names, address and historical interfaces, and leaves client IP, location,
            // description, OS, vendor, status and capabilities null. If there is no historical
            // info either, the address stays null and the interface list stays empty.
            if (deviceInfo == null) {
                HistoricalDeviceInfo2 historicalDeviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);

                // Prefer the names from the modified device id, if any.
                DeviceId modifiedDeviceId = historicalDeviceInfoService.getModifiedDeviceId(deviceSerial);
                // Names are taken field by field, modified device id first: if it has a system
                // name but no host name, the host name still falls back to the historical record.
                if (modifiedDeviceId != null) {
                    systemName = modifiedDeviceId.getSystemName();
                    hostName = modifiedDeviceId.getHostName();
                }

                if (historicalDeviceInfo != null) {
                    if (systemName == null) {
                        systemName = historicalDeviceInfo.getDeviceSystemName();
                    }
                    if (hostName == null) {
                        hostName = historicalDeviceInfo.getDeviceHostName();
                    }
                    // When a historical record exists, its device address is dereferenced without
                    // a null check.
                    ipAddress = historicalDeviceInfo.getDeviceAddress().getIpv4Address();
                    // We have to build the resource.  We have to provide a source of interfaces if they are desired.
                    interfaces.addAll(interfaceResourceFactory
                            .generateHistoricalInterfaceResourcesForDevice(historicalDeviceInfoService, deviceSerial)
                            .stream()
                            .filter(interfaceFilter)
                            .collect(Collectors.toList()));
                }
            } else {
                // The live branch copies every field from DeviceInfo and replaces the empty
                // interface list with a newly generated one.
                ipAddress = deviceInfo.getAddress();
                clientIp = deviceInfo.getClientIp();
                systemName = deviceInfo.getSystemName();
                hostName = deviceInfo.getHostName();
                systemLocation = deviceInfo.getSystemLocation();
                systemDescription = deviceInfo.getSystemDescription();
                osVersion = deviceInfo.getIosVersion();
                vendorProduct = deviceInfo.getVendorProduct();
                RouterMonitorModel deviceMonitorModel = hierarchyModel.getRouter(deviceSerial);
                // The status stays null when the hierarchy model has no router for this serial.
                if (deviceMonitorModel != null) {
                    status = deviceMonitorModel.getTrueStatus();
                }
                deviceCapabilityResource = new DeviceCapabilityResource(deviceInfo);
                // Grab the interfaces too.
                interfaces = interfaceResourceFactory.generateInterfaceResourcesForDevice(configManager,
                        hierarchyModel, userDefinedEntityProperties, capacityService,
                        deviceSerial)
                        .stream()
                        .filter(interfaceFilter)
                        .collect(Collectors.toList());
            }

            // The interface timer was started before the monitor-only and DeviceInfo lookups, so
            // its total also includes those config-manager and historical reads.
            interfaceTimer.stop();

            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            // A link is attempted only when an address is known. createOmniPeekWebLink can still
            // return null when support is disabled or the device is not tagged.
            PacketInspectionSourceField omniLink = (ipAddress == null)
                    ? null
                    : createOmniPeekWebLink(omniTaggedDevice, ipAddress.format());

            String analyticsNode = (deviceSettings == null) ? null: deviceSettings.getAnalyticsNode();
            Integer userDefinedSampleRatio = null;
            // The service is optional. When it is present, devices without an entry in its
            // settings map get a null ratio.
            if (userDefinedSampleRatioService != null) {
                userDefinedSampleRatio = userDefinedSampleRatioService.
                        getSettings().get(deviceSerial);
            }

            DeviceResource deviceInfoResource = new DeviceResource.Builder()
                    .setId(id)
                    .setSerial(deviceSerial)
                    .setAddress(ipAddress)
                    .setClientIp(clientIp)
                    .setSystemName(systemName)
                    .setHostName(hostName)
                    .setSystemLocation(systemLocation)
                    .setSystemDescription(systemDescription)
                    .setOsVersion(osVersion)
                    .setVendorProduct(vendorProduct)
                    .setSite(site)
                    .setSiteIp(ipRangeSet)
                    .setIsDataCenterSite(isDataCenterSite)
                    .setTags(tags)
                    .setTaggedOmni(omniTaggedDevice)
                    .setInterfaces(interfaces)
                    .setMonitorOnly(isMonitorOnly)
                    .setDeviceSettings(deviceSettings)
                    .setCapabilities(deviceCapabilityResource)
                    .setNodeId(nodeId)
                    .setGroupResource(groupResource)
                    .setLinkInfo(omniLink)
                    .setAnalyticsNode(analyticsNode)
                    .setStatus(status)
                    .setUserDefinedSampleRatio(userDefinedSampleRatio)
                    .build();

            // One resource is added per input serial, in the iteration order of the input
            // collection.
            deviceResources.add(deviceInfoResource);
        }

        overallTimer.stop();

        TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();
        // The indexing timer is not subtracted, so "Time Missing" covers indexing plus every
        // untimed step (omni tag, node, settings, link, sample ratio, builder). For example, an
        // overall time of 100 ms with phases summing to 70 ms gives 30 ms missing.
        long missingTime = overallTimer.getTotalTimeNanos() - (
                siteTimer.getTotalTimeNanos() + dataCenterTimer.getTotalTimeNanos() + tagsTimer.getTotalTimeNanos() +
                        groupTimer.getTotalTimeNanos() + interfaceTimer.getTotalTimeNanos());

        // Durations are turned into whole milliseconds before formatting, so any phase that took
        // less than 1 ms appears as 0 in the single joined log line.
        String logString = Stream.of(
                "Performance Statistics for Device Resource Generation",
                createTimerString(timeIntervalFormat, "Indexing", indexingTimer),
                createTimerString(timeIntervalFormat, "Site", siteTimer),
                createTimerString(timeIntervalFormat, "DataCenter", dataCenterTimer),
                createTimerString(timeIntervalFormat, "Tags", tagsTimer),
                createTimerString(timeIntervalFormat, "Group", groupTimer),
                createTimerString(timeIntervalFormat, "Interfaces", interfaceTimer),
                createTimerString(timeIntervalFormat, "Total", overallTimer),
                "Time Missing: " + timeIntervalFormat.format(Duration.ofNanos(missingTime).toMillis()))
                .collect(Collectors.joining("; "));

        LOGGER.info(logString);

        return deviceResources;
    }

    /**
     * The application property is read on each call and defaults to false when unset. The link
     * window is the five minutes ending now: an end time of 1,000,000 ms gives a start of 700,000
     * ms.
     */
    private static PacketInspectionSourceField createOmniPeekWebLink(boolean omniTaggedDevice, String host) {
        checkNull(host);

        boolean omniSupportEnabled =
                ApplicationProperties.getBooleanProperty("omni.support.enabled", false);

        if (omniSupportEnabled && omniTaggedDevice) {
            long endTime = System.currentTimeMillis();
            // Five minutes back
            long startTime = endTime - (5L * 60L * 1000L);
            return new PacketInspectionSourceField(host, Instant.ofEpochMilli(startTime),
                    Instant.ofEpochMilli(endTime), "");
        }
        return null;
    }

    /**
     * expandMembers adds the member serial strings, and expandProperties adds the site, IP ranges,
     * data-center flag and string tags. With both false, only id, name and description are set.
     */
    public static GroupResource generateGroupResource(
            Predicate<EntityTag> siteDataCenterPredicate, UserDefinedEntityProperties userDefinedEntityProperties,
            Group2 group, boolean expandMembers, boolean expandProperties) {
        checkNull(siteDataCenterPredicate);
        checkNull(userDefinedEntityProperties);
        checkNull(group);

        GroupResource.Builder builder = new GroupResource.Builder()
                .setGroupIdentifier(group.getId())
                .setName(group.getName())
                .setDescription(group.getDescription());

        if (expandMembers) {
            Set<String> members =
                    group.getMembers().stream()
                         .map(DeviceSerial::getSerialString)
                         .collect(Collectors.toSet());
            builder.setMembers(members);
        }

        if (expandProperties) {
            EntityTag site = getSiteForGroup(userDefinedEntityProperties, group.getId());
            builder.setSite(site);
            Set<IpAddressRange> ipRangeSet = (site == null)
                    ? null
                    : userDefinedEntityProperties.getIpRangesForSite(site);
            // Because the predicate rejects null, a group with no site tag is reported as not
            // being a data-center site.
            boolean isDataCenterSite = siteDataCenterPredicate.test(site);
            Set<EntityTag> tags =
                    userDefinedEntityProperties.getTagsForEntityId(new GroupEntityId(group.getId()), EntityTag.EntityTagType.STR);
            builder.setSiteIp(ipRangeSet);
            builder.setIsDataCenterSite(isDataCenterSite);
            builder.setTags(tags);
        }

        return builder.build();
    }

    /**
     * Gets the site for the specified group.
     * @param userDefinedEntityProperties The UserDefinedEntityProperties to use.
     * @param id The group identifier.
     * @return An EntityTag or null.
     */
    private static EntityTag getSiteForGroup(UserDefinedEntityProperties userDefinedEntityProperties, GroupIdentifier id) {
        checkAllNull(userDefinedEntityProperties, id);
        GroupEntityId groupEntityId = new GroupEntityId(id);
        Set<EntityTag> sites = userDefinedEntityProperties.getTagsForEntityId(groupEntityId, EntityTag.EntityTagType.SITE);
        // When a group carries more than one SITE tag, the result is whichever one the set's
        // iterator returns first.
        return sites.isEmpty() ? null : sites.iterator().next();
    }

    /**
     * Gets the resource id for the specified device serial.
     * @param deviceSerial The device serial.
     * @return The resource id.
     */
    private static String getResourceIdFromDeviceSerial(DeviceSerial deviceSerial) {
        checkNull(deviceSerial);
        return deviceSerial.getSerialString();
    }

    /**
     * Produces entries such as "Site: " followed by the formatted millisecond total, truncated
     * from nanoseconds.
     */
    private static String createTimerString(TimeIntervalFormat timeIntervalFormat, String prefix, Timer timer) {
        checkNull(timeIntervalFormat);
        checkNull(timer);
        checkNull(prefix);
        return prefix + ": " + timeIntervalFormat.format(Duration.ofNanos(timer.getTotalTimeNanos()).toMillis());
    }

    /**
     * Object to allow for quick lookups for string tags for a device serial.
     *
     * This purpose of this class is to index and cache the reverse mapping of tag->entityid that is used by
     * UserDefinedEntityProperties so that callers can build a device->tags mapping and lookup in constant time.
     *
     * @note This is thread safe.
     */
    public static final class IndexedDeviceToStringTagsResolver {

        /**
         * Only devices with at least one string tag have a key here, so a lookup for an untagged
         * device returns null rather than an empty set.
         */
        private final ImmutableMap<DeviceSerial, ImmutableSet<EntityTag>> serialToTags;

        /**
         * Inverts the properties' tag-to-entity mapping in two phases: mutable per-device set
         * builders first, then a frozen immutable map. For example, tag A on devices D1 and D2
         * plus tag B on D1 gives D1→{A,B} and D2→{A}.
         */
        public IndexedDeviceToStringTagsResolver(UserDefinedEntityProperties userDefinedEntityProperties) {
            checkNull(userDefinedEntityProperties);

            Map<DeviceSerial, ImmutableSetBuilder<EntityTag>> firstBuilder = new HashMap<>();

            // Pre-index all of the device serials and their tag mappings
            Set<EntityTag> allStringTags = userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.STR);
            for (EntityTag stringTag : allStringTags) {
                Set<EntityId> entityIdsForTag = userDefinedEntityProperties.getEntityIdsForTag(stringTag);
                for (EntityId entityId : entityIdsForTag) {
                    // Non-device entities such as groups are skipped, so tags placed on a device's
                    // group do not appear among the device's own tags.
                    if (entityId instanceof DeviceEntityId) {
                        // We can only care about devices not groups since devices are stored specifically.
                        ImmutableSetBuilder<EntityTag> entityTags = firstBuilder.computeIfAbsent(
                                ((DeviceEntityId) entityId).getDeviceSerial(),
                                serial -> new ImmutableSetBuilder<>());
                        entityTags.add(stringTag);
                    }
                }
            }
            ImmutableMapBuilder<DeviceSerial, ImmutableSet<EntityTag>> secondBuilder = new ImmutableMapBuilder<>();
            for (Map.Entry<DeviceSerial, ImmutableSetBuilder<EntityTag>> entry : firstBuilder.entrySet()) {
                secondBuilder.put(entry.getKey(), entry.getValue().freeze());
            }

            // Freezing happens only after every entry has been added; once the constructor
            // returns, the map is not changed.
            serialToTags = secondBuilder.freeze();
        }

        /**
         * Get the string tags for the given device serial.
         * @param deviceSerial The device serial.
         * @return The set of string tags, or null if the device has none.
         */
        public ImmutableSet<EntityTag> getStringTags(DeviceSerial deviceSerial) {
            // A null result is passed straight into the device builder as the tags of an untagged
            // device.
            return serialToTags.get(deviceSerial);
        }
    }
}
