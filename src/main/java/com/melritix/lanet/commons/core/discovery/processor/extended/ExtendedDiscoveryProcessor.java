/*
 * Imports a discovery model of devices, interfaces, VLANs, groups and sites into the
 * configuration, group and tag stores, and returns counts plus per-device issue maps. addDevices
 * drives the work. createDeviceModels turns discovered devices into per-node DeviceModels and
 * gathers the desired tags. createDeviceConfigsAndSettings then sorts each model against the
 * devices configManager already holds: new, updated, unchanged or conflicting. After that, groups
 * and sites are applied, and tags are written last. Counters and issue maps are instance fields
 * that every addDevices call resets and then hands to the result, so one instance must serve one
 * call at a time.
 */
package com.melritix.lanet.commons.core.discovery.processor.extended;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.discovery.model.DeviceInfoModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDeviceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedGroupModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedInterfaceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedSiteModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedVlanDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.processor.extended.issues.DeviceInterfacesIssue;
import com.melritix.lanet.commons.core.discovery.processor.extended.issues.DeviceIpDifferentSerialIssue;
import com.melritix.lanet.commons.core.discovery.processor.extended.issues.DeviceIssue;
import com.melritix.lanet.commons.core.discovery.processor.extended.issues.DeviceSerialDifferentIpIssue;
import com.melritix.lanet.commons.core.discovery.processor.extended.issues.DeviceSerialDifferentNodeIssue;
import com.melritix.lanet.commons.core.discovery.processor.extended.issues.DeviceVlansIssue;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.site.SitesManagerImpl;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.EntityTagChangeOp;
import com.melritix.lanet.commons.core.tagging.GroupEntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.core.tagging.SiteTagDefinitionChangeOp;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;
import com.melritix.lanet.commons.core.topology.groups.EditableGroupService;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpChanges;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpFactory;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeRequestResult;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupState;
import com.melritix.lanet.commons.core.wan.WanType;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.device.vendor.technology.Technology;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.authz.UnauthorizedException;

/**
 * Marked not thread safe because addDevices resets and fills the counter and issue-map fields
 * below during each call; two overlapping calls would mix their results.
 */
@NotThreadSafe
public class ExtendedDiscoveryProcessor {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Upper bound on selected interfaces per device in createDeviceModels; names beyond the first
     * 1000 distinct ones are reported in interfacesExceedingMax instead of being selected.
     */
    private static final int MAX_INTERFACES = 1000;
    /**
     * Upper bound on selected VLAN indexes per device; further VLAN entries are reported in
     * vlansExceedingMax.
     */
    private static final int MAX_VLANS = 25;

    private final SdfConfigManager configManager;
    private final NodeManager nodeManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final LicensePropertiesService licensePropertiesService;
    private final EditableGroupService groupService;
    /**
     * Optional; when null, updateSitesUsingExtSiteModels stores sites as site tag definitions
     * through userDefinedEntityProperties instead of through a sites manager.
     */
    private SitesManager sitesManager = null;
    /**
     * Per-call counters, reset at the start of addDevices and passed to the result DTO.
     * interfaceAddedCount grows both for new devices and for newly selected interfaces on updated
     * devices.
     */
    private int numTotalDuplicate = 0;
    private int deviceAddedCount = 0;
    private int deviceUpdatedCount = 0;
    private int interfaceAddedCount = 0;
    private int interfaceUpdatedCount = 0;

    /**
     * Issue maps keyed by device serial, each cleared at the start of addDevices. They are filled
     * while models are classified, and noUpdateNeededDevices is pruned again by updateTags when a
     * device's tags change.
     */
    private final Map<DeviceSerial, DeviceIssue> devicesExceedingLicenseMax = new HashMap<>();
    private final Map<DeviceSerial, DeviceInterfacesIssue> interfacesExceedingMax = new HashMap<>();
    private final Map<DeviceSerial, DeviceVlansIssue> vlansExceedingMax = new HashMap<>();
    private final Map<DeviceSerial, DeviceIssue> noUpdateNeededDevices = new HashMap<>();
    private final Map<DeviceSerial, DeviceSerialDifferentNodeIssue> existingSerialsOnOtherNodes = new HashMap<>();
    private final Map<DeviceSerial, DeviceSerialDifferentIpIssue> existingSerialsOnThisNode = new HashMap<>();
    private final Map<DeviceSerial, DeviceIpDifferentSerialIssue> existingAddressesOnThisNode = new HashMap<>();
    /**
     * Keyed by the text "systemName  (address): serial" of the first added device; the value lists
     * "systemName  (address)" for each later model carrying the same serial.
     */
    private final Map<String, List<String>> duplicateSerialsInDiscovery = new HashMap<>();
    private final Map<DeviceSerial, String> devicesWithNoSelectedInterface = new HashMap<>();
    private final Map<DeviceSerial, DeviceModel> deviceWithNoSnmpConnectionSettings = new HashMap<>();
    /**
     * Devices added during the current call, keyed by serial; createDeviceConfigsAndSettings uses
     * it to recognise a serial already added earlier in the same call.
     */
    private final Map<DeviceSerial, DeviceModel> addedDeviceList = new HashMap<>();
    /**
     * First added device, in processing order, whose vendor name matches the literal checked in
     * createDeviceConfigsAndSettings, as (serial, system name and address); null when there is
     * none.
     */
    private ImmutablePair<DeviceSerial, String> firstConfigurableDevice = null;
    private final List<DeviceSerial> configurableDeviceSerialList = new ArrayList<>();

    /**
     * All five collaborators are required and rejected by ValidationUtils.checkNull when null;
     * sitesManager is set separately and may stay null.
     */
    public ExtendedDiscoveryProcessor(SdfConfigManager configManager, NodeManager nodeManager,
                                      UserDefinedEntityProperties userDefinedEntityProperties,
                                      LicensePropertiesService licensePropertiesService,
                                      EditableGroupService groupService) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(nodeManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(licensePropertiesService);
        ValidationUtils.checkNull(groupService);
        this.configManager = configManager;
        this.nodeManager = nodeManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.licensePropertiesService = licensePropertiesService;
        this.groupService = groupService;
    }

    /**
     * Sets the optional sites manager; it only affects addDevices calls made after it and selects
     * which branch of updateSitesUsingExtSiteModels runs.
     */
    public void setAdditionalServerService(SitesManager sitesManager) {
        this.sitesManager = sitesManager;
    }

    /**
     * Returns a DTO with the per-call counters and issue maps. Totals come from the raw model maps
     * before deduplication, limits or conflicts, so for example 10 discovered devices with 2
     * duplicates still report a total of 10. A non-null selectedNodeId restricts device writes to
     * that node, while groups, sites and tags are still applied for the whole model. The callback
     * receives each node's list of newly added configs after they have been stored.
     */
    public ExtendedDiscoveryProcessorResultDto addDevices(ExtendedDiscoveryModel extendedDiscoveryModel,
                                                          NodeId selectedNodeId,
                                                          Consumer<List<DeviceConfig>> updateConfigCliConnectionSettings)
            throws InvalidChangeException {
        ValidationUtils.checkNull(extendedDiscoveryModel);
        ValidationUtils.checkNull(updateConfigCliConnectionSettings);

        // Clears every piece of state left by a previous call, so the returned DTO reflects only
        // this discovery.
        numTotalDuplicate = 0;
        deviceAddedCount = 0;
        deviceUpdatedCount = 0;
        interfaceAddedCount = 0;
        interfaceUpdatedCount = 0;
        devicesExceedingLicenseMax.clear();
        interfacesExceedingMax.clear();
        vlansExceedingMax.clear();
        noUpdateNeededDevices.clear();
        duplicateSerialsInDiscovery.clear();
        existingSerialsOnOtherNodes.clear();
        devicesWithNoSelectedInterface.clear();
        existingSerialsOnThisNode.clear();
        existingAddressesOnThisNode.clear();
        deviceWithNoSnmpConnectionSettings.clear();
        addedDeviceList.clear();
        firstConfigurableDevice = null;
        configurableDeviceSerialList.clear();

        int totalDevicesCount = extendedDiscoveryModel.getExtendedDeviceModelMap().size();
        // Total interfaces is the sum of the list sizes in the interface map, counted before the
        // MAX_INTERFACES cut.
        int totalInterfacesCount = extendedDiscoveryModel.getExtendedInterfaceModelMap().values()
                .stream().mapToInt(List::size).sum();

        // createDeviceModels fills these three maps; createDeviceConfigsAndSettings prunes
        // conflicting serials from the two group maps, and entityTagsMap is extended with site
        // tags and finally written by updateTags.
        Map<DeviceSerial, String> deviceGroupMap = new HashMap<>();
        Map<String, Set<DeviceSerial>> groupDeviceMap = new HashMap<>();
        Map<EntityId, Set<EntityTag>> entityTagsMap = new HashMap<>();
        Map<NodeId, List<DeviceModel>> deviceModelsMap = createDeviceModels(
                extendedDiscoveryModel,
                deviceGroupMap,
                groupDeviceMap,
                entityTagsMap);
        // Iterates the nodes found in the discovery; nodes other than the selected one are
        // skipped, so their devices are neither added nor updated.
        for (NodeId nodeId : deviceModelsMap.keySet()) {
            if (selectedNodeId != null && !selectedNodeId.equals(nodeId)) {
                continue;
            }
            List<DeviceModel> nodeDeviceModels = deviceModelsMap.get(nodeId);
            if (nodeDeviceModels != null && !nodeDeviceModels.isEmpty()) {
                ImmutablePair<List<DeviceConfig>, Map<DeviceSerial, DeviceSettings>> deviceConfigAndSettings =
                        createDeviceConfigsAndSettings(nodeDeviceModels, nodeId, deviceGroupMap, groupDeviceMap);
                List<DeviceConfig> toAdd = deviceConfigAndSettings.getFirst();
                if (!toAdd.isEmpty()) {
                    // Devices are added in bulk before the callback runs, so the callback works on
                    // configs that configManager already knows.
                    configManager.addDeviceBulk(nodeId, toAdd);

                    // Update cli settings of the added devices
                    updateConfigCliConnectionSettings.accept(toAdd);
                }
                Map<DeviceSerial, DeviceSettings> toUpdate = deviceConfigAndSettings.getSecond();
                if (!toUpdate.isEmpty()) {
                    // Existing devices whose merged settings differ from the stored ones are
                    // written here in one bulk call per node.
                    configManager.setDeviceSettingsBulk(toUpdate);
                }
            }
        }
        // Collects ids of groups created or changed by the group request, so site tagging can
        // resolve new groups before they are looked up through groupService.
        Map<String, GroupIdentifier> groupNameToIdsMap = new HashMap<>();
        // Groups are applied before sites because addEntityTagsToMap needs the group ids produced
        // here to tag groups with their site.
        try {
            List<ExtendedGroupModel> sortedExtGroupModels = extendedDiscoveryModel.getSortedExtGroupModels();
            if (sortedExtGroupModels != null && !sortedExtGroupModels.isEmpty()) {
                GroupChangeRequestResult updateGroupsUsingExtGroupModels = updateGroupsUsingExtGroupModels(sortedExtGroupModels);
                groupNameToIdsMap.putAll(updateGroupsUsingExtGroupModels.getGroupChangeOpChanges().getGroupNameToIdsMap());
            }
            List<ExtendedSiteModel> sortedExtSiteModels = extendedDiscoveryModel.getSortedExtSiteModels();
            if (sortedExtSiteModels != null && !sortedExtSiteModels.isEmpty()) {
                updateSitesUsingExtSiteModels(sortedExtSiteModels, groupNameToIdsMap, entityTagsMap);
            }
        } finally {
            // Tags are written in finally, so device and interface tags gathered by
            // createDeviceModels are still applied when group or site handling throws.
            updateTags(entityTagsMap);
        }

        return new ExtendedDiscoveryProcessorResultDto(deviceAddedCount, deviceUpdatedCount,
                totalDevicesCount, interfaceAddedCount, interfaceUpdatedCount,
                totalInterfacesCount, devicesExceedingLicenseMax, interfacesExceedingMax,
                vlansExceedingMax, noUpdateNeededDevices, existingSerialsOnOtherNodes,
                existingSerialsOnThisNode, existingAddressesOnThisNode, duplicateSerialsInDiscovery,
                devicesWithNoSelectedInterface, addedDeviceList, deviceWithNoSnmpConnectionSettings,
                firstConfigurableDevice, configurableDeviceSerialList, numTotalDuplicate);
    }

    /**
     * Builds a name-to-members map from the group models and hands it to updateGroups; if two
     * models share a name, the later one in the sorted list replaces the earlier one's members.
     */
    private GroupChangeRequestResult updateGroupsUsingExtGroupModels(
            List<ExtendedGroupModel> extendedGroupModels) {
        Map<String, Set<DeviceSerial>> groupDeviceMap = new HashMap<>();
        for (ExtendedGroupModel extGroupModel : extendedGroupModels) {
            groupDeviceMap.put(extGroupModel.getName(), extGroupModel.getGroupMembers());
        }
        return updateGroups(groupDeviceMap);
    }


    /**
     * With a sitesManager, only sites that are new, or whose data-center flag or IP ranges differ
     * from the stored site, are sent in one bulk call. Failures in that path are logged, not
     * thrown. Without a sitesManager, one SiteTagDefinitionChangeOp per site is sent regardless of
     * prior state. In both paths every site's members are tagged through addEntityTagsToMap.
     */
    private void updateSitesUsingExtSiteModels(List<ExtendedSiteModel> sortedSiteModels,
                                               Map<String, GroupIdentifier> groupNameToIdsMap,
                                               Map<EntityId, Set<EntityTag>> entityTagsMap) {
        if (sitesManager != null) {
            List<Site> addedOrUpdatedSites = new ArrayList<>();
            for (ExtendedSiteModel extSiteModel : sortedSiteModels) {
                Site site = extSiteModel.getSite();
                String siteName = site.getSiteName();
                if (sitesManager.hasSiteByName(siteName)) {
                    Site existingSite = sitesManager.getSiteByName(siteName);
                    // Only the data-center flag and IP ranges are compared and copied onto the
                    // existing site; other fields of the existing site are kept through toBuilder.
                    if (!Objects.equals(existingSite.getIsDataCenter(), site.getIsDataCenter()) ||
                            !Objects.equals(existingSite.getIpRanges(), site.getIpRanges())) {
                        Site updatedSite = existingSite.toBuilder()
                                .withIpRanges(site.getIpRanges())
                                .isDataCenter(site.getIsDataCenter())
                                .toSite();
                        addedOrUpdatedSites.add(updatedSite);
                    }
                } else {
                    addedOrUpdatedSites.add(site);
                }
                addEntityTagsToMap(extSiteModel, groupNameToIdsMap, entityTagsMap);
            }
            try {
                SitesManagerImpl.BulkAddOrUpdateResult result = sitesManager.bulkAddOrUpdateSites(addedOrUpdatedSites);
                List<SitesManagerImpl.SiteOperationError> failedSiteErrors = result.getFailedSiteErrors();
                // Partial failures are reported by the result rather than thrown; the message is
                // built lazily through suppliers, so the join only runs when warn logging is
                // enabled.
                if (!failedSiteErrors.isEmpty()) {
                    LOGGER.warn("Unable to add or update {} sites: {}",
                            failedSiteErrors::size,
                            () -> failedSiteErrors.stream()
                                    .map(SitesManagerImpl.SiteOperationError::createErrorString)
                                    .collect(Collectors.joining("; ")));
                }
            } catch (SitesManagerImpl.SiteInvalidOperationException | IOException | JAXBException e) {
                LOGGER.warn("Exception occurred while bulk adding or updating sites",e);
            }

        } else {
            List<UserDefinedEntityPropertyChangeOp> changeOps = new ArrayList<>();
            for (ExtendedSiteModel extSiteModel : sortedSiteModels) {
                Site site = extSiteModel.getSite();
                String siteName = site.getSiteName();
                EntityTag siteTag = EntityTag.newSiteInstance(siteName);
                SiteTagDefinitionChangeOp changeOp = new SiteTagDefinitionChangeOp(
                        siteTag, site.getIpRanges(), site.getIsDataCenter());
                changeOps.add(changeOp);
                addEntityTagsToMap(extSiteModel, groupNameToIdsMap, entityTagsMap);
            }
            try {
                userDefinedEntityProperties.performChanges(changeOps);
            } catch (InvalidChangeException e) {
                // An InvalidChangeException from the tag store is rethrown unchecked; because the
                // caller applies tags in finally, updateTags still runs afterwards.
                throw new RuntimeException("unexpected exception", e);
            }

        }
    }

    /**
     * Adds the site tag to every member group and device in entityTagsMap, merging it into any tag
     * set already collected. updateTags treats each set as the complete desired tag set, so a
     * device or group that first appears here ends up with only its site tags after the write.
     */
    private void addEntityTagsToMap(ExtendedSiteModel extSiteModel,
                                    Map<String, GroupIdentifier> groupNameToIdsMap,
                                    Map<EntityId, Set<EntityTag>> entityTagsMap) {
        Site site = extSiteModel.getSite();
        String siteName = site.getSiteName();
        EntityTag siteTag = EntityTag.newSiteInstance(siteName);
        Map<String, Set<DeviceSerial>> groupMembers = extSiteModel.getGroupMembers();
        for (String groupName : groupMembers.keySet()) {
            // A group is resolved first from the ids returned by this call's group request and
            // then from groupService; a group found in neither place is logged and its site tag
            // dropped.
            GroupIdentifier groupId = groupNameToIdsMap.get(groupName);
            if (groupId == null) {
                Group2 group = groupService.getGroup(groupName);
                groupId = (group == null) ? null : group.getId();
            }
            if (groupId != null) {
                GroupEntityId groupEntityId = new GroupEntityId(groupId);
                Set<EntityTag> set = entityTagsMap.get(groupEntityId);
                if (set == null) {
                    set = new HashSet<>();
                }
                set.add(siteTag);
                // Putting the same set back is needed only when it was newly created above; for an
                // existing set the put just replaces it with itself.
                entityTagsMap.put(groupEntityId, set);
            } else {
                LOGGER.warn("Group " + groupName + " does not exist. All tags for this group are ignored.");
            }
        }

        Set<DeviceSerial> deviceMembers = extSiteModel.getDeviceMembers();
        for (DeviceSerial serial : deviceMembers) {
            DeviceEntityId deviceEntityId = new DeviceEntityId(serial);
            Set<EntityTag> set = entityTagsMap.get(deviceEntityId);
            if (set == null) {
                set = new HashSet<>();
            }
            set.add(siteTag);
            entityTagsMap.put(deviceEntityId, set);
        }
    }

    /**
     * Walks devices in the model's sorted order and keeps only the first model seen for each
     * serial. For each kept device it records its group, string tags, selected interfaces with
     * their tags, and selected VLANs. Each resulting DeviceModel is marked manageable and finished
     * and grouped under the node id taken from its NodeInfo. Devices with no group are stored in
     * deviceGroupMap as "" and left out of groupDeviceMap.
     */
    private Map<NodeId, List<DeviceModel>> createDeviceModels(
            ExtendedDiscoveryModel extendedDiscoveryModel,
            Map<DeviceSerial, String> deviceGroupMap,
            Map<String, Set<DeviceSerial>> groupDeviceMap,
            Map<EntityId, Set<EntityTag>> entityTagsMap) {
        Map<NodeId, List<DeviceModel>> nodeDeviceModelMap = new HashMap<>();
        List<DeviceSerial> processed = new ArrayList<>();

        List<ExtendedDeviceDiscoveryModel> sortedExtDeviceModels = extendedDiscoveryModel.getSortedExtDeviceModels();
        for (ExtendedDeviceDiscoveryModel extendedDeviceModel : sortedExtDeviceModels) {
            DeviceSerial serial = extendedDeviceModel.getSerial();
            String systemName = extendedDeviceModel.getSystemName();
            Ipv4Address ipAddress = extendedDeviceModel.getIpAddress();
            NodeInfo nodeInfo = extendedDeviceModel.getNode();
            DeviceModel deviceModel = extendedDeviceModel.getDeviceModel();
            // Linear lookup in a list; later models with an already seen serial are dropped before
            // any of their data, tags or interfaces are read.
            if (processed.contains(serial)) {
                continue;
            } else {
                processed.add(serial);
            }
            String group = extendedDeviceModel.getGroup();
            deviceGroupMap.put(serial, group == null ? "" : group);
            if (group != null && !group.isEmpty()) {
                Set<DeviceSerial> set = groupDeviceMap.get(group);
                if (set == null) {
                    set = new HashSet<>();
                }
                set.add(serial);
                groupDeviceMap.put(group, set);
            }
            Set<EntityTag> tags = new HashSet<>();
            String tagString = extendedDeviceModel.getStringTags();
            // Device tags are a comma-separated string; entries are trimmed and blanks dropped, so
            // "a, b,,c" yields the three tags a, b and c.
            String[] stringTags = tagString.split(",");
            for (String tag : stringTags) {
                tag = tag.trim();
                if (tag.isEmpty()) {
                    continue;
                }
                tags.add(EntityTag.newStringInstance(tag));
            }
            DeviceEntityId deviceEntityId = new DeviceEntityId(serial);
            entityTagsMap.put(deviceEntityId, tags);

            Set<String> selectedInterfaceNames = new HashSet<>();
            List<String> interfacesExceedMax = new ArrayList<>();
            Set<Integer> selectedVlanIndecies = new HashSet<>();
            List<Integer> vlanExceedMax = new ArrayList<>();
            List<ExtendedInterfaceDiscoveryModel> sortedExtInterfaceDiscoveryModels =
                    extendedDiscoveryModel.getSortedExtInterfaceDiscoveryModels(deviceModel);
            for (ExtendedInterfaceDiscoveryModel extendedInterfaceModel : sortedExtInterfaceDiscoveryModels) {
                String interfaceName = extendedInterfaceModel.getName();
                // The check counts distinct selected names, so a name repeated within the limit is
                // added once. Once 1000 distinct names are selected, each further interface name
                // is recorded as excess and gets no tags.
                if (selectedInterfaceNames.size() < MAX_INTERFACES) {
                    selectedInterfaceNames.add(interfaceName);
                } else {
                    interfacesExceedMax.add(interfaceName);
                    continue;
                }
                Set<EntityTag> interfaceTags = new HashSet<>();

                WanType wanType = extendedInterfaceModel.getWanType();
                // Each interface receives at most one WAN-kind tag. Any WanType other than the
                // three handled values throws, which aborts createDeviceModels before any device
                // is written.
                switch (wanType) {
                    case STANDARD:
                        interfaceTags.add(EntityTag.getWanInstance());
                        break;
                    case XCON:
                        interfaceTags.add(EntityTag.getXConInstance());
                        break;
                    case NONE:
                        break;
                    default:
                        throw new IllegalArgumentException(
                                "Unsupported WAN Type: " + wanType.getDisplayName());
                }

                String spName = extendedInterfaceModel.getServiceProvider();
                if (spName != null && !spName.trim().isEmpty()) {
                    interfaceTags.add(EntityTag.newServiceProviderInstance(spName.trim()));
                }

                tagString = extendedInterfaceModel.getStringTags();
                if (tagString != null) {
                    String[] interfaceStringTags = tagString.split(",");
                    for (String tag : interfaceStringTags) {
                        tag = tag.trim();
                        if (tag.isEmpty()) {
                            continue;
                        }
                        interfaceTags.add(EntityTag.newStringInstance(tag));
                    }
                }

                Long inputCapacity = extendedInterfaceModel.getInputCapacity();
                if (InterfaceHelperUtils.isValidCapacityValue(inputCapacity)) {
                    // Capacities are converted from bps to kbps with integer division, so
                    // 1,500,000 bps becomes 1500 and 1999 bps becomes 1. Only values that
                    // InterfaceHelperUtils accepts as valid produce a tag.
                    interfaceTags.add(EntityTag.newInputCapacityInstance(inputCapacity / 1000L)); // 1000 bps to 1 kbps
                }

                Long outputCapacity = extendedInterfaceModel.getOutputCapacity();
                if (InterfaceHelperUtils.isValidCapacityValue(outputCapacity)) {
                    interfaceTags.add(EntityTag.newOutputCapacityInstance(outputCapacity / 1000L)); // 1000 bps to 1 kbps
                }

                String label = extendedInterfaceModel.getLabel();
                if (label != null && !label.trim().isEmpty()) {
                    interfaceTags.add(EntityTag.newLabelInstance(label.trim()));
                }

                InterfaceEntityId interfaceEntityId = new InterfaceEntityId(serial, interfaceName);
                // The interface's tag set is stored whole, so updateTags will replace the
                // interface's existing tags with exactly these.
                entityTagsMap.put(interfaceEntityId, interfaceTags);
            }
            // Reported under the device serial with the names left out; nothing is recorded when
            // every interface fit.
            if (interfacesExceedMax.size() > 0) {
                interfacesExceedingMax.put(extendedDeviceModel.getSerial(),
                        new DeviceInterfacesIssue(serial, systemName, ipAddress, interfacesExceedMax));
            }

            List<ExtendedVlanDiscoveryModel> sortedExtVlanDiscoveryModels =
                    extendedDiscoveryModel.getSortedExtVlanDiscoveryModels(deviceModel);
            for (ExtendedVlanDiscoveryModel extendedVlanModel : sortedExtVlanDiscoveryModels) {
                Integer vlanIndex = extendedVlanModel.getVlanIndex();
                // The first 25 non-null VLAN indexes are selected; every entry after that point is
                // recorded as excess.
                if (selectedVlanIndecies.size() < MAX_VLANS) {
                    if (vlanIndex != null) {
                        selectedVlanIndecies.add(vlanIndex);
                    }
                } else {
                    vlanExceedMax.add(vlanIndex);
                }
            }
            if (vlanExceedMax.size() > 0) {
                vlansExceedingMax.put(extendedDeviceModel.getSerial(),
                        new DeviceVlansIssue(serial, systemName, ipAddress, vlanExceedMax));
            }


            //set user desired interface names and vlan indexes as selected and device is manageble
            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel()
                    .withSelectedInterfaceNames(selectedInterfaceNames));
            // The selected sets replace whatever selection the discovered settings carried, so
            // only interfaces and VLANs listed in the discovery end up selected.
            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel()
                    .withSelectedVlanIndexes(selectedVlanIndecies));
            // createDeviceConfigsAndSettings skips models that are not manageable, so this flag is
            // what lets each discovered device be considered for adding or updating.
            deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withIsManageable(true));
            deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withIsFinished(true));

            // Groups models by node; a device's position in its node list follows the sorted
            // discovery order.
            List<DeviceModel> deviceModels = nodeDeviceModelMap.get(nodeInfo.getNodeId());
            if (deviceModels == null) {
                deviceModels = new ArrayList<>();
            }
            deviceModels.add(deviceModel);
            nodeDeviceModelMap.put(nodeInfo.getNodeId(), deviceModels);
        }
        return nodeDeviceModelMap;
    }

    /**
     * Returns the new configs to add and the changed settings to write for one node, filling the
     * per-call issue maps along the way. Each model is checked in this order: serial known on
     * another node, serial known on this node with the same or a different address, address known
     * on this node under another serial, serial already added earlier in this call, license limit,
     * and otherwise added.
     */
    private ImmutablePair<List<DeviceConfig>, Map<DeviceSerial, DeviceSettings>> createDeviceConfigsAndSettings(
            List<DeviceModel> nodeDeviceModels,
            NodeId nodeId,
            Map<DeviceSerial, String> deviceGroupMap,
            Map<String, Set<DeviceSerial>> groupDeviceMap) {
        List<DeviceConfig> deviceConfigList = new ArrayList<>();
        Map<DeviceSerial, DeviceSettings> deviceSettingsMap = new HashMap<>();

        Map<DeviceSerial, Ipv4Address> serialsOnThisNode = new HashMap<>();
        Map<Ipv4Address, DeviceSerial> addressesOnThisNode = new HashMap<>();
        Map<DeviceSerial, NodeId> serialsOnOtherNodes = new HashMap<>();
        // Snapshot of the devices configManager holds at call time, split into serial-to-address
        // and address-to-serial maps for this node and serial-to-node for the others.
        for (DeviceSerial serial : configManager.getDeviceSerials()) {
            NodeId nodeIdForDevice = configManager.getNodeIdForDevice(serial);
            if (nodeIdForDevice.equals(nodeId)) {
                serialsOnThisNode.put(serial, configManager.getDeviceInfo(serial).getAddress());
                addressesOnThisNode.put(configManager.getDeviceInfo(serial).getAddress(), serial);
            } else {
                serialsOnOtherNodes.put(serial, nodeIdForDevice);
            }
        }

        int licenseMaxDeviceCount = licensePropertiesService.getLicenseFeatures().getMaxNumberOfDevices();
        // Remaining license capacity for this node's batch, e.g. a maximum of 100 with 98 devices
        // already configured leaves 2 new devices.
        int numDevicesRemaining = licenseMaxDeviceCount - configManager.getDeviceSerials().size();

        for (DeviceModel deviceModel : nodeDeviceModels) {
            if (!deviceModel.isManageable()) {
                continue;
            }
            DeviceInfoModel deviceInfoModel = deviceModel.getDeviceInfoModel();
            DeviceSerial serial = deviceInfoModel.getSerial();
            Ipv4Address ipAddress = deviceInfoModel.getAddress();
            String systemName = deviceInfoModel.getSystemName();
            NodeId otherNodeId = serialsOnOtherNodes.get(serial);
            // A serial already configured on another node produces an issue naming both nodes,
            // using the node id as text when NodeInfo is missing, and the device is taken out of
            // the group maps.
            if (otherNodeId != null) {
                NodeInfo thisNodeInfo = nodeManager.getNodeInfo(nodeId);
                String thisNodeName = (thisNodeInfo == null) ? nodeId.toString() : thisNodeInfo.getName();
                NodeInfo otherNodeInfo = nodeManager.getNodeInfo(otherNodeId);
                String otherNodeName = (otherNodeInfo == null) ? otherNodeId.toString() : otherNodeInfo.getName();
                existingSerialsOnOtherNodes.put(serial,
                        new DeviceSerialDifferentNodeIssue(serial, systemName, ipAddress, thisNodeName, otherNodeName));
                removeDeviceFromGroupMaps(serial, deviceGroupMap, groupDeviceMap);

            } else if (serialsOnThisNode.containsKey(serial)) {
                Ipv4Address addressForExistingSerial = serialsOnThisNode.get(serial);
                // Same serial and same address on this node means the device is a candidate for a
                // settings update rather than an add.
                if (ipAddress.equals(addressForExistingSerial)) {
                    DeviceSettings deviceSettings = configManager.getDeviceSettings(serial);
                    DeviceSettings updatedDeviceSettings = deviceModel.getDeviceSettingsModel().getDeviceSettings();

                    // update deviceSettings with the technology configuration from the existing deviceSettings
                    ImmutableMap<TechnologyType, Technology> technologies = deviceSettings.getTechnologies();
                    // Every technology from the stored settings is copied onto the discovered
                    // settings. This keeps the existing technology configuration, and it also
                    // stops the equality check below from reporting a change that comes only from
                    // technologies.
                    for (Map.Entry<TechnologyType, Technology> entry : technologies.entrySet()) {
                        updatedDeviceSettings = updatedDeviceSettings.setTechnology(entry.getKey(), entry.getValue());
                    }

                    // Only differing settings are written and counted. For example, stored
                    // interfaces {a, b} and discovered {b, c} add 1 to interfaceAddedCount and 1
                    // to interfaceUpdatedCount. Equal settings mark the device as needing no
                    // update, which updateTags may later undo.
                    if (!deviceSettings.equals(updatedDeviceSettings)) {
                        deviceSettingsMap.put(serial, updatedDeviceSettings);
                        deviceUpdatedCount++;
                        ImmutablePair<Integer, Integer> newAndUpdatedInterfaceCount =
                                getNewAndUpdatedInterfaceCount(deviceSettings, updatedDeviceSettings);
                        interfaceAddedCount += newAndUpdatedInterfaceCount.getFirst();
                        interfaceUpdatedCount += newAndUpdatedInterfaceCount.getSecond();
                    } else {
                        noUpdateNeededDevices.put(serial, new DeviceIssue(serial, systemName, ipAddress));
                    }

                } else {
                    // Same serial on this node but a different address is reported with both
                    // addresses, and the device is neither updated nor added.
                    existingSerialsOnThisNode.put(serial,
                            new DeviceSerialDifferentIpIssue(serial, systemName, ipAddress,
                                    addressForExistingSerial));
                    removeDeviceFromGroupMaps(serial, deviceGroupMap, groupDeviceMap);
                }
            } else if (addressesOnThisNode.containsKey(ipAddress)) {
                DeviceSerial otherSerial = addressesOnThisNode.get(ipAddress);
                existingAddressesOnThisNode.put(serial,
                        new DeviceIpDifferentSerialIssue(serial, systemName, ipAddress, otherSerial));
                removeDeviceFromGroupMaps(serial, deviceGroupMap, groupDeviceMap);
            } else {
                DeviceModel addedDevice = addedDeviceList.get(serial);
                // The serial was already added earlier in this call, so this model is only
                // recorded as a duplicate under the first device's description, and
                // numTotalDuplicate counts each such model.
                if (addedDevice != null) {
                    DeviceInfoModel addedDeviceInfoModel = addedDevice.getDeviceInfoModel();
                    String existing = addedDeviceInfoModel.getSystemName() + "  ("
                            + addedDeviceInfoModel.getAddress().format() + "): "
                            + serial.getSerialString();
                    List<String> list = duplicateSerialsInDiscovery.get(existing);
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    String duplicateSystemName = deviceModel.getDeviceInfoModel().getSystemName();
                    list.add(duplicateSystemName + "  (" + ipAddress.format() + ")");
                    duplicateSerialsInDiscovery.put(existing, list);
                    numTotalDuplicate++;
                } else {
                    // Once the batch reaches the remaining license capacity, this device is
                    // recorded as over the limit and the loop ends. With 2 slots left, the third
                    // new device is reported and later models on this node are not examined at
                    // all.
                    if (deviceConfigList.size() >= numDevicesRemaining) {
                        devicesExceedingLicenseMax.put(serial, new DeviceIssue(serial, systemName, ipAddress));
                        break;
                    }
                    DeviceSettings deviceSettings = deviceModel.getDeviceSettingsModel().getDeviceSettings();
                    DeviceConfig deviceConfig = new DeviceConfig(
                            deviceModel.getDeviceInfoModel().getDeviceInfo(),
                            deviceSettings,
                            deviceModel.getMonitorCliConnectionSettings(),
                            deviceModel.getConfigCliConnectionSettings(),
                            deviceModel.getSnmpConnectionSettingsSpec());

                    // Added devices whose vendor name matches this literal, ignoring case, are
                    // listed as configurable, and the first such device is remembered for the
                    // result.
                    if ("Cisco".equalsIgnoreCase(deviceConfig.getDeviceInfo().getVendorProduct().getVendor()
                            .getVendorName())) {
                        configurableDeviceSerialList.add(deviceConfig.getDeviceInfo().getSerial());
                        if (firstConfigurableDevice == null) {
                            firstConfigurableDevice = new ImmutablePair<>(
                                    deviceConfig.getDeviceInfo().getSerial(),
                                    deviceConfig.getDeviceInfo().getSystemNameAndAddress());
                        }
                    }
                    deviceConfigList.add(deviceConfig);
                    deviceAddedCount++;
                    // A newly added device counts all its selected interfaces as added.
                    interfaceAddedCount += deviceConfig.getDeviceSettings().getSelectedInterfaceCount();
                    addedDeviceList.put(serial, deviceModel);
                }
            }
        }
        return new ImmutablePair<>(deviceConfigList, deviceSettingsMap);
    }

    /**
     * @param deviceSettings the existing device settings
     * @param updatedDeviceSettings the new device settings
     *
     * @return a pair of (numNewInterfaces, numUpdatedInterfaces)
     */
    private static ImmutablePair<Integer, Integer> getNewAndUpdatedInterfaceCount(
            DeviceSettings deviceSettings,
            DeviceSettings updatedDeviceSettings) {
        ValidationUtils.checkNull(deviceSettings);
        ValidationUtils.checkNull(updatedDeviceSettings);

        Set<String> interfaceNames = deviceSettings.getSelectedInterfaceNames();
        Set<String> updatedInterfaceNames = updatedDeviceSettings.getSelectedInterfaceNames();
        Set<String> toAdd = CollectionUtils.setDifference(updatedInterfaceNames, interfaceNames);
        Set<String> toUpdate = CollectionUtils.setIntersection(interfaceNames, updatedInterfaceNames);
        return new ImmutablePair<>(toAdd.size(), toUpdate.size());
    }

    /**
     * Computes, for each entity, the difference between its stored tags and the desired set. Tags
     * no longer wanted go into a change op with -1 and missing tags into a change op with 1;
     * existing {x, y} and desired {y, z} give a removal of x and an addition of z. All ops are
     * applied in one performChanges call.
     */
    private void updateTags(Map<EntityId, Set<EntityTag>> entityTagsMap)
            throws InvalidChangeException {
        List<UserDefinedEntityPropertyChangeOp> changeOps = new ArrayList<>();
        for (EntityId entityId : entityTagsMap.keySet()) {
            boolean updated = false;
            Set<EntityTag> existingTags = userDefinedEntityProperties.getTagsForEntityId(entityId);
            Set<EntityTag> newTags = entityTagsMap.get(entityId);
            Set<EntityTag> remove = CollectionUtils.setDifference(existingTags, newTags);
            if (!remove.isEmpty()) {
                UserDefinedEntityPropertyChangeOp changeOp = new EntityTagChangeOp(entityId, remove, -1);
                changeOps.add(changeOp);
                updated = true;
            }
            Set<EntityTag> add = CollectionUtils.setDifference(newTags, existingTags);
            if (!add.isEmpty()) {
                UserDefinedEntityPropertyChangeOp changeOp = new EntityTagChangeOp(entityId, add, 1);
                changeOps.add(changeOp);
                updated = true;
            }
            // A device whose own tags or interface tags change no longer counts as needing no
            // update, even if its settings were equal.
            if (updated) {
                if (entityId instanceof DeviceEntityId) {
                    noUpdateNeededDevices.remove(((DeviceEntityId) entityId).getDeviceSerial());
                } else if (entityId instanceof InterfaceEntityId) {
                    noUpdateNeededDevices.remove(((InterfaceEntityId) entityId).getDeviceSerial());
                }
            }
        }
        userDefinedEntityProperties.performChanges(changeOps);
    }

    /**
     * Starts from builders for every current group and applies the requested membership. Members
     * are added to an existing group of that name, or a new group is created when the name is
     * unknown. Each device ends up in a single group, so a device moved from group A to group B is
     * removed from A's builder. The difference between the original and updated group lists is
     * turned into change ops, and only the successful ones are requested.
     */
    private GroupChangeRequestResult updateGroups(
            Map<String, Set<DeviceSerial>> groupDeviceMap) throws UnauthorizedException {
        List<Group2> originalGroups = groupService.getGroupList();
        // Collectors.toMap throws IllegalStateException on a repeated key, so current group names
        // and ids must each be unique here.
        Map<String, GroupIdentifier> groupNameToIdMap =
                originalGroups.stream().collect(Collectors.toMap(g -> g.getName(),
                        g -> g.getId()));
        Map<GroupIdentifier, Group2.Builder> updatedGroupsBuilderMap =
                originalGroups.stream().collect(Collectors.toMap(g -> g.getId(),
                        g -> Group2.Builder.toBuilder(g)));
        // Maps each device to one current group; a device listed in several groups keeps only the
        // last one seen.
        Map<DeviceSerial, GroupIdentifier> deviceToGroupIdsMap = new HashMap<>();
        for (Group2 group : originalGroups) {
            for (DeviceSerial member : group.getMembers()) {
                deviceToGroupIdsMap.put(member, group.getId());
            }
        }

        for (Map.Entry<String, Set<DeviceSerial>> entry : groupDeviceMap.entrySet()) {
            String groupName = entry.getKey();
            Set<DeviceSerial> members = entry.getValue();
            GroupIdentifier groupId = groupNameToIdMap.get(groupName);
            if (groupId != null) {
                Group2.Builder updatedGroupBuilder = updatedGroupsBuilderMap.get(groupId);
                // Members are added to the existing group without removing its current members, so
                // a discovery only adds to existing groups apart from the moves handled below.
                updatedGroupBuilder.addMembers(members);
            } else {
                Group2.Builder newGroupBuilder = Group2.Builder.newInstance(groupName).setMembers(members);
                // A new group's id comes from its builder, and registering it in both maps lets
                // later entries and the move logic find it.
                groupId = newGroupBuilder.getId();
                updatedGroupsBuilderMap.put(groupId, newGroupBuilder);
                groupNameToIdMap.put(groupName, groupId);
            }
            for (DeviceSerial member : members) {
                // put returns the device's previous group. When that differs from the target
                // group, the device is removed from the previous group's builder. If a device
                // appears in several requested groups, the last one in HashMap iteration order
                // wins.
                GroupIdentifier previousGroupId = deviceToGroupIdsMap.put(member, groupId);
                if (previousGroupId != null && !previousGroupId.equals(groupId)) {
                    Group2.Builder previousGroupBuilder = updatedGroupsBuilderMap.get(previousGroupId);
                    previousGroupBuilder.removeMember(member);
                }
            }
        }
        List<Group2> updatedGroups = updatedGroupsBuilderMap.values().stream()
                .map(b -> b.build()).collect(Collectors.toList());
        GroupChangeOpChanges groupChangeOpChanges = GroupChangeOpFactory.generateGroupChangeOps(
                new GroupState(originalGroups), new GroupState(updatedGroups));
        // Only the changes the factory reports as successful are requested; the returned result
        // carries the name-to-id map that addDevices passes on to site tagging.
        GroupChangeRequestResult result = groupService.requestChanges("",
                groupChangeOpChanges.getSuccessfulChanges());
        return result;
    }

    private Set<IpAddressRange> parseIpRangeFromString(String ipRangesString) {

        Set<IpAddressRange> ipRangeIds = new HashSet<>();
        ipRangesString = ipRangesString.trim();
        if (ipRangesString.isEmpty()) {
            return ipRangeIds;
        }

        ipRangesString = ipRangesString.replaceAll(",", "\n");
        ipRangesString = ipRangesString.replaceAll(" ", "\n");
        String[] valueStrings = ipRangesString.split("\n");
        for (String valueString : valueStrings) {
            valueString = valueString.trim();
            if (valueString.isEmpty()) {
                continue;
            }

            try {
                IpAddressRange range = IpUtils.parseIpv4AddressRangeStringToValue(valueString);
                if (valueString.contains("-")) {
                    LOGGER.warn(valueString
                            + " contains IP address range. Ranges are not valid IP mapping for site. Skipping.");
                } else {
                    ipRangeIds.add(range);
                }
            } catch (ParseException e) {
                try {
                    IpAddressRange range =
                            IpUtils.parseIpv6AddressRangeStringToValue(valueString);
                    if (valueString.contains("-")) {
                        LOGGER.warn(valueString
                                + " contains IP address range. Ranges are not valid IP mapping for site. Skipping.");
                    } else {
                        ipRangeIds.add(range);
                    }
                } catch (ParseException e1) {
                    LOGGER.warn(valueString + " is not a valid IP mapping for site. Skipping.");
                }

            }
        }
        return ipRangeIds;
    }

    /**
     * Drops a conflicting device from both group maps. The group set is removed once its last
     * member is gone, so no empty group remains in groupDeviceMap. Devices with an empty group
     * name were never added to groupDeviceMap, so only deviceGroupMap changes for them.
     */
    private void removeDeviceFromGroupMaps(DeviceSerial deviceSerial,
                                           Map<DeviceSerial, String> deviceGroupMap,
                                           Map<String, Set<DeviceSerial>> groupDeviceMap) {
        String group = deviceGroupMap.remove(deviceSerial);
        if (group != null && !group.isEmpty()) {
            Set<DeviceSerial> groupDevices = groupDeviceMap.get(group);
            groupDevices.remove(deviceSerial);
            if (groupDevices.isEmpty()) {
                groupDeviceMap.remove(group);
            }
        }

    }

}
