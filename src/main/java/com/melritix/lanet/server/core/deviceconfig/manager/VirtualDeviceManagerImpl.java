/*
 * Adds virtual devices to the configuration store and replaces the interface sets of existing
 * virtual devices, after checking the caller's role capability, the license device limit and a
 * per-device interface limit. addVirtualDevices works in three phases. getPrepareToAddDevicesInfo
 * validates each resource and builds per-node DeviceConfig lists and interface tag ops. If no
 * device already existed or lacked interfaces, addDevicesAndGetSemanticChangeOps writes the
 * configs node by node and gathers device tag, site and group ops, which
 * configureAddDevicesSemanticSettings then applies. setVirtualDeviceInterfaces writes settings
 * device by device and applies all collected interface tag ops in one call at the end.
 */
package com.melritix.lanet.server.core.deviceconfig.manager;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfConfigType;
import com.melritix.lanet.commons.core.snmp.UnspecifiedSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;
import com.melritix.lanet.commons.core.topology.groups.FailedGroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpFactory;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeRequestResult;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.device.vendor.os.BaseOS;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.IfNodeForVirtualDeviceDto;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;
import com.melritix.lanet.commons.domain.device.VirtualDeviceInfoResource;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.core.devicediscovery.DiscoveryManagerUtils;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.topology.ServerGroupService;
import com.melritix.lanet.server.core.userdefinedsampleratio.UserDefinedSampleRatioService;
import com.melritix.lanet.server.rest.resources.VirtualDeviceInterfaceResource;
import com.melritix.lanet.server.rest.resources.VirtualDeviceResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.authz.UnauthorizedException;

public class VirtualDeviceManagerImpl implements VirtualDeviceManager {
    /**
     * Used only to log group membership changes that the group service reports as failed.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Format string filled with the device serial string by checkDevice.
     */
    private static final String DEVICE_NOT_VIRTUAL_DEVICE_MESSAGE = "Device %s is not a virtual device";

    /**
     * Source of device settings, device info and the total device count, and the store that new
     * devices are bulk-added to per node.
     */
    private final SdfConfigManager configManager;
    private final NodeManager nodeManager;
    /**
     * Used both to build tag change ops and, later, to apply them in one batch.
     */
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final UserDefinedSampleRatioService userDefinedSampleRatioService;
    private final ServerGroupService groupService;
    private final ServerLicensePropertiesService serverLicensePropertiesService;
    private final UserAccountManager userAccountManager;

    public VirtualDeviceManagerImpl(final ServerLicensePropertiesService serverLicensePropertiesService,
                                    final SdfConfigManager configManager,
                                    final NodeManager nodeManager,
                                    final UserAccountManager userAccountManager,
                                    final UserDefinedEntityProperties userDefinedEntityProperties,
                                    final UserDefinedSampleRatioService userDefinedSampleRatioService,
                                    final ServerGroupService groupService) {
        ValidationUtils.checkNull(serverLicensePropertiesService);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(nodeManager);
        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(userDefinedSampleRatioService);
        ValidationUtils.checkNull(groupService);

        this.serverLicensePropertiesService = serverLicensePropertiesService;
        this.configManager = configManager;
        this.nodeManager = nodeManager;
        this.userAccountManager = userAccountManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.userDefinedSampleRatioService = userDefinedSampleRatioService;
        this.groupService = groupService;
    }

    /**
     * On success the caller's own list is returned. An empty input yields an empty list. Any
     * recorded issue always ends in one of the two IllegalArgumentExceptions, because hasIssue is
     * true only when one of the two issue lists is non-empty. So the final return is reached only
     * for an empty request.
     */
    @Override
    public List<VirtualDeviceResource> addVirtualDevices(final String username,
                                                         final List<VirtualDeviceResource> devicesResources)
            throws NoSuchUserException, UnauthorizedException, InvalidChangeException {
        ValidationUtils.checkNull(devicesResources);

        // The capability check runs before the empty check, so a user without
        // ADD_EDIT_REMOVE_DEVICE is rejected even for an empty list.
        checkUserCapability(username, Capability.ADD_EDIT_REMOVE_DEVICE);

        if (!devicesResources.isEmpty()) {
            // The license check counts every requested device, including ones later found to exist
            // already. For example, with a limit of 100, 95 stored devices and 10 requested, the
            // request fails even if some of the 10 are already stored.
            checkDeviceCount(devicesResources);

            // Validation can also throw for an unknown node, an unknown group, duplicate interface
            // names or too many interfaces. That happens before any device is added to the config
            // manager.
            final PrepareToAddDevicesInfo prepareToAddDevicesInfo = getPrepareToAddDevicesInfo(devicesResources);
            if (!prepareToAddDevicesInfo.hasIssue()) {
                final ChangeOps changeOps = addDevicesAndGetSemanticChangeOps(prepareToAddDevicesInfo);
                // Group and property changes are applied only after the devices have been added,
                // since they refer to the new serials.
                configureAddDevicesSemanticSettings(username, changeOps);
                return devicesResources;

            } else if (!prepareToAddDevicesInfo.getAlreadyAddedDevices().isEmpty()) {
                throw new IllegalArgumentException("No devices were added as the following devices already exist in the" +
                        " system: " +
                        prepareToAddDevicesInfo.getAlreadyAddedDevices().stream().map(DiscoveryManagerUtils::getSystemNameAndAddress).collect(Collectors.joining(", ")));

            } else if (!prepareToAddDevicesInfo.getDevicesWithNoInterfaces().isEmpty()) {
                throw new IllegalArgumentException("No devices were added as the following devices did not contain" +
                        " any interfaces: " +
                        prepareToAddDevicesInfo.getDevicesWithNoInterfaces().stream().map(DiscoveryManagerUtils::getSystemNameAndAddress).collect(Collectors.joining(", ")));
            }
        }

        // Reached only when the request list is empty.
        return Collections.emptyList();
    }

    /**
     * For each device, replaces the manual interface map and the selected interface names. Devices
     * are written one at a time. A failure on a later device therefore leaves earlier devices'
     * settings already stored. No interface tags are applied in that case, because tag ops are
     * applied only after the loop.
     */
    @Override
    public Map<DeviceSerial, Map<Integer, VirtualDeviceInterfaceResource>> setVirtualDeviceInterfaces(
            final String username,
            final Map<DeviceSerial, 
            Map<Integer, VirtualDeviceInterfaceResource>> deviceInterfacesResourcesMap)
            throws NoSuchDeviceException, NoSuchUserException, UnauthorizedException, InvalidChangeException {
        ValidationUtils.checkNull(username);
        ValidationUtils.checkNull(deviceInterfacesResourcesMap);

        checkUserCapability(username, Capability.ADD_EDIT_REMOVE_DEVICE);

        final List<UserDefinedEntityPropertyChangeOp> tagChangeOps = new ArrayList<>();

        // The Integer keys of each inner map are only counted by checkInterfaceCount. The
        // interface index stored comes from each resource itself.
        for (final Entry<DeviceSerial, Map<Integer, VirtualDeviceInterfaceResource>> entry : deviceInterfacesResourcesMap.entrySet()) {
            final DeviceSerial deviceSerial = entry.getKey();
            checkDevice(deviceSerial);
            checkInterfaceCount(deviceSerial, entry.getValue());

            // Keyed by interface name, which is also the key later used for the selected interface
            // names.
            final Map<String, IfNodeForVirtualDeviceDto> virtualInterfacesMap = new HashMap<>();
            for (final VirtualDeviceInterfaceResource ifResource : entry.getValue().values()) {
                final IfNodeForVirtualDeviceDto iNode = toIfNodeForVirtualDevice(ifResource);
                // put returns the entry it replaced. For example, indexes 3 and 7 both named eth0
                // throw, and the message names 3 and 7.
                final IfNodeForVirtualDeviceDto previous = virtualInterfacesMap.put(ifResource.getName(), iNode);

                if (previous != null) {
                    throw new IllegalArgumentException(String.format("Interface indexes %s and %s have the same name," +
                            " \"%s\". Interface names must be unique.", previous.getIfIndex(), iNode.getIfIndex(),
                            iNode.getName()));
                }

                // Set interface tags
                tagChangeOps.addAll(UserDefinedEntityPropertiesUtils.createInterfaceTagChangeOps(userDefinedEntityProperties,
                        deviceSerial,
                        ifResource.getName(),
                        getCommaDelimitedStringFromListOrNull(ifResource.getTags()),
                        ifResource.getServiceProvider(),
                        ifResource.getInputCapacity(),
                        ifResource.getOutputCapacity(),
                        ifResource.getWanType(),
                        ifResource.getLabel()));
            }

            // Settings are read again after checkDevice. A null result still ends in
            // NoSuchDeviceException.
            final DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            // The fluent setters return the settings object, so one call stores both the manual
            // interface map and the names taken from that same map's key set.
            if (deviceSettings != null) {
                // @formatter:off
                configManager.setDeviceSettings(deviceSerial,
                        deviceSettings.setManualIfNodeDtoMap(virtualInterfacesMap)
                                .setSelectedInterfaceNames(virtualInterfacesMap.keySet()));
                // @formatter:on
            } else {
                throw new NoSuchDeviceException(deviceSerial);
            }
        }

        // Apply the interface tag changes
        if (!tagChangeOps.isEmpty()) {
            // The tag ops of every device go in one call, after all devices have been validated
            // and written.
            userDefinedEntityProperties.performChanges(tagChangeOps);
        }

        // Returns the caller's map unchanged.
        return deviceInterfacesResourcesMap;
    }

    /**
     * Throws NoSuchDeviceException when no settings are stored for the serial, and
     * IllegalArgumentException when the stored device is not marked virtual.
     */
    private void checkDevice(final DeviceSerial deviceSerial) throws NoSuchDeviceException, IllegalArgumentException {
        ValidationUtils.checkNull(deviceSerial);

        final DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
        if (deviceSettings != null) {
            if (!deviceSettings.isVirtualDevice()) {
                throw new IllegalArgumentException(String.format(DEVICE_NOT_VIRTUAL_DEVICE_MESSAGE,
                        deviceSerial.getSerialString()));
            }
        } else {
            throw new NoSuchDeviceException(deviceSerial);
        }
    }

    /**
     * Uses a strict greater-than, so reaching the licensed maximum exactly is allowed. With a
     * maximum of 100, 90 stored plus 10 requested passes, while 90 plus 11 fails.
     */
    private void checkDeviceCount(final Collection<VirtualDeviceResource> devicesResources)
            throws IllegalArgumentException {
        ValidationUtils.checkNull(devicesResources);

        final int maxDevices = serverLicensePropertiesService.getLicenseFeatures().getMaxNumberOfDevices();
        if (configManager.getTotalDeviceCounts() + devicesResources.size() > maxDevices) {
            throw new IllegalArgumentException(String.format("Adding %s devices will exceed the maximum device count" +
                            " of %s supported by the license.",
                    devicesResources.size(), maxDevices));
        }
    }

    /**
     * The limit is fixed at 1000 per device, so 1000 interfaces pass and 1001 fail. The serial is
     * used only in the error message.
     */
    private void checkInterfaceCount(final DeviceSerial deviceSerial,
                                     final Map<Integer, VirtualDeviceInterfaceResource> virtualInterfacesMap)
            throws IllegalArgumentException {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(virtualInterfacesMap);

        final int maxInterfaces = 1000;
        if (virtualInterfacesMap.size() > maxInterfaces) {
            throw new IllegalArgumentException(String.format("The interface count of %s for device %s exceeds the" +
                            " maximum number of supported interfaces (%s).",
                    virtualInterfacesMap.size(), deviceSerial.getSerialString(), maxInterfaces));
        }
    }

    /**
     * The role lookup may throw NoSuchUserException for an unknown name. A known user whose role
     * lacks the capability gets Shiro's UnauthorizedException.
     */
    private void checkUserCapability(final String username, final Capability capability)
            throws NoSuchUserException, UnauthorizedException {
        final Role role = userAccountManager.getRole(username);
        if (!role.hasCapability(capability)) {
            throw new UnauthorizedException(String.format("User %s does not have access to this functionality.", username));
        }
    }

    /**
     * Builds the DeviceInfo stored for a new virtual device. Only the system name, IP address and
     * system description come from the resource; all other fields are fixed values. The serial is
     * taken from the resource's own device serial.
     */
    private DeviceInfo toDeviceInfo(final VirtualDeviceInfoResource virtualDeviceInfo) {
        ValidationUtils.checkNull(virtualDeviceInfo);

        final DeviceSerial deviceSerial = virtualDeviceInfo.getDeviceSerial();
        final Ipv4Address address = virtualDeviceInfo.getIpAddress();
        final Ipv4Address clientIp = null;
        final String deviceLocation = "";
        final OS osVersion = new BaseOS("");
        final boolean netflowCollectorCapable = true;

        // @formatter:off
        return new DeviceInfo(deviceSerial,
                address,
                clientIp,
                virtualDeviceInfo.getSystemName(),
                deviceLocation,
                virtualDeviceInfo.getSystemDescription(),
                osVersion,
                VendorProduct.NON_SNMP_VENDOR,
                false,
                netflowCollectorCapable,
                false,
                false,
                IpSlaCommandType.UNSUPPORTED,
                false,
                false,
                false,
                false,
                false,
                false,
                FnfConfigType.STANDARD);
        // @formatter:on
    }

    /**
     * The interface name fills both of the first two DTO fields. The IP address and subnet mask
     * are formatted to strings, and a missing value stays null.
     */
    private IfNodeForVirtualDeviceDto toIfNodeForVirtualDevice(final VirtualDeviceInterfaceResource ifResource) {
        ValidationUtils.checkNull(ifResource);

        // @formatter:off
        return new IfNodeForVirtualDeviceDto(ifResource.getName(),
                ifResource.getName(),
                ifResource.getIfIndex(),
                ifResource.getIpAddress() != null ? ifResource.getIpAddress().format() : null,
                ifResource.getSubnetMask() != null ? ifResource.getSubnetMask().format() : null,
                ifResource.getDescription());
        // @formatter:on
    }

    /**
     * Classifies each resource. A serial already stored goes to alreadyAddedDevices, and one with
     * an empty interface map goes to devicesWithNoInterfaces. Otherwise a DeviceConfig and
     * interface tag ops are built for it. Once an issue is recorded, later valid devices get only
     * their interface count checked. addVirtualDevices discards the result whenever an issue
     * exists, so configs built after that point would have no effect.
     */
    private PrepareToAddDevicesInfo getPrepareToAddDevicesInfo(final Collection<VirtualDeviceResource> devicesResources)
            throws InvalidChangeException {
        ValidationUtils.checkNull(devicesResources);

        final PrepareToAddDevicesInfo prepareToAddDevicesInfo = new PrepareToAddDevicesInfo();
        for (final VirtualDeviceResource deviceResource : devicesResources) {
            // toDeviceInfo copies this same serial, so deviceInfo.getSerial() and deviceSerial
            // below name the same device.
            final DeviceInfo alreadyAddedDeviceInfo = configManager.getDeviceInfo(deviceResource.getDeviceInfo().getDeviceSerial());
            if (alreadyAddedDeviceInfo == null) {
                final DeviceInfo deviceInfo = toDeviceInfo(deviceResource.getDeviceInfo());
                if (!deviceResource.getInterfacesMap().isEmpty()) {
                    // The interface count is checked even after an earlier device caused an issue,
                    // so an oversize device still throws.
                    checkInterfaceCount(deviceInfo.getSerial(), deviceResource.getInterfacesMap());

                    if (!prepareToAddDevicesInfo.hasIssue()) {
                        final DeviceSerial deviceSerial = deviceResource.getDeviceInfo().getDeviceSerial();
                        // addDevicesAndGetSemanticChangeOps looks the resource up again by serial
                        // to read device tags, site and group.
                        prepareToAddDevicesInfo.getVirtualDeviceResourcesMap().put(deviceSerial, deviceResource);
                        // Set the user defined sample ratio to get persisted
                        prepareToAddDevicesInfo.getVirtualDeviceUserDefinedSampleRatioMap().put(deviceSerial,
                                deviceResource.getDeviceInfo().getUserDefinedSampleRatio());

                        // Compile device configs
                        final NodeId nodeId = deviceResource.getDeviceInfo().getNodeId();
                        // The node must be known to the node manager, or the whole request fails
                        // with the invalid node message.
                        if (nodeManager.getNodeInfo(nodeId) != null) {
                            final GroupIdentifier groupId = deviceResource.getDeviceInfo().getGroupId();
                            // A null group means the device joins no group. A non-null group must
                            // already exist in the group service.
                            if (groupId == null || groupService.hasGroup(groupId)) {
                                final Map<String, IfNodeForVirtualDeviceDto> virtualInterfacesMap = new HashMap<>();
                                for (final VirtualDeviceInterfaceResource ifResource : deviceResource.getInterfacesMap().values()) {
                                    final IfNodeForVirtualDeviceDto iNode = toIfNodeForVirtualDevice(ifResource);
                                    // The same unique-name rule as in setVirtualDeviceInterfaces
                                    // applies, but this message also names the device serial.
                                    final IfNodeForVirtualDeviceDto previous = virtualInterfacesMap.put(ifResource.getName(), iNode);

                                    if (previous != null) {
                                        throw new IllegalArgumentException(String.format("Interface indexes %s and %s" +
                                                        " have the same name on device %s: %s. Interface names must" +
                                                        " be unique.",
                                                previous.getIfIndex(),
                                                iNode.getIfIndex(),
                                                deviceInfo.getSerial().getSerialString(),
                                                iNode.getName()));
                                    }

                                    // Add interface names to tag change ops
                                    // @formatter:off
                                    prepareToAddDevicesInfo.getChangeOps().getUserDefinedEntityChangeOps().addAll(UserDefinedEntityPropertiesUtils
                                            .createInterfaceTagChangeOps(userDefinedEntityProperties,
                                        deviceInfo.getSerial(),
                                        ifResource.getName(),
                                        getCommaDelimitedStringFromListOrNull(ifResource.getTags()),
                                        ifResource.getServiceProvider(),
                                        ifResource.getInputCapacity(),
                                        ifResource.getOutputCapacity(),
                                        ifResource.getWanType(),
                                        ifResource.getLabel()));
                                    // @formatter:on
                                }
                                // @formatter:off
                                final DeviceSettings deviceSettings = new DeviceSettings()
                                        .setIsVirtualDevice(true)
                                        .setEnablePoll(true)
                                        .setEnableNetflowPoll(true)
                                        .setSelectedInterfaceNames(virtualInterfacesMap.keySet())
                                        .setManualIfNodeDtoMap(virtualInterfacesMap);
                                // @formatter:on

                                final List<DeviceConfig> deviceConfigs = prepareToAddDevicesInfo
                                        .getNodeToDeviceConfigsMap()
                                        .computeIfAbsent(nodeId, k -> new ArrayList<>());

                                // @formatter:off
                                deviceConfigs.add(new DeviceConfig(deviceInfo,
                                        deviceSettings,
                                        null,
                                        null,
                                        UnspecifiedSnmpConnectionSettingsSpec.getInstance()));
                                // @formatter:on

                            } else {
                                // Reached only for a non-null group the service does not know, so
                                // getIdString is never called on null.
                                throw new IllegalArgumentException(String.format("An invalid group ID (%s) has been" +
                                                " specified for device %s",
                                        groupId.getIdString(), deviceInfo.getSerial().getSerialString()));
                            }
                        } else {
                            // Reached when the node manager returns no info for the requested node
                            // ID.
                            throw new IllegalArgumentException(String.format("An invalid node ID (%s) has been" +
                                            " specified for device %s",
                                    nodeId.getUuid().toString(), deviceInfo.getSerial().getSerialString()));
                        }
                    }
                } else {
                    // Processing continues after this, so every device without interfaces is
                    // collected for one error message.
                    prepareToAddDevicesInfo.getDevicesWithNoInterfaces().add(deviceInfo);
                }
            } else {
                // Records the stored DeviceInfo rather than the requested one, so the message
                // shows the name and address already in the system.
                prepareToAddDevicesInfo.getAlreadyAddedDevices().add(alreadyAddedDeviceInfo);
            }
        }
        // The caller reads hasIssue before using any of the built configs or change ops.
        return prepareToAddDevicesInfo;
    }

    /**
     * Starts from the interface tag ops collected during validation. Then, per node, it bulk-adds
     * the configs and appends device tag, site and group-membership ops for each added device.
     */
    private ChangeOps addDevicesAndGetSemanticChangeOps(final PrepareToAddDevicesInfo prepareToAddDevicesInfo) {
        ValidationUtils.checkNull(prepareToAddDevicesInfo);

        final ChangeOps changeOps = new ChangeOps();
        // Add interface tags
        changeOps.getUserDefinedEntityChangeOps().addAll(prepareToAddDevicesInfo.getChangeOps().getUserDefinedEntityChangeOps());
        changeOps.getGroupChangeOps().putAll(prepareToAddDevicesInfo.getChangeOps().getGroupChangeOps());

        for (final Entry<NodeId, List<DeviceConfig>> entry : prepareToAddDevicesInfo.getNodeToDeviceConfigsMap().entrySet()) {
            // The sample ratio map passed on the next line covers devices of every node, not only
            // this entry's.
            configManager.addDeviceBulk(entry.getKey(), entry.getValue());
            // Set the user defined sample ratio (if any)
            userDefinedSampleRatioService.updateSettings(prepareToAddDevicesInfo.getVirtualDeviceUserDefinedSampleRatioMap());

            for (final DeviceConfig deviceConfig : entry.getValue()) {
                // The lookup finds a resource for every config here, because each config was built
                // right after a put into this map under the same serial.
                final VirtualDeviceResource deviceResource = prepareToAddDevicesInfo.getVirtualDeviceResourcesMap()
                        .get(deviceConfig.getDeviceInfo().getSerial());

                // A tag list such as [wan, core] becomes "wan,core", and a null list stays null.
                final String stringTags = getCommaDelimitedStringFromListOrNull(deviceResource.getDeviceInfo().getTags());

                // Add device tags and site
                changeOps.getUserDefinedEntityChangeOps().addAll(UserDefinedEntityPropertiesUtils
                        .createDeviceTagSiteChangeOps(userDefinedEntityProperties,
                                deviceResource.getDeviceInfo().getDeviceSerial(),
                                stringTags,
                                deviceResource.getDeviceInfo().getSite()));

                // Add device to group
                if(deviceResource.getDeviceInfo().getGroupId() != null){
                    // Memberships are grouped by group ID, with each serial stored once per group.
                    changeOps.addDeviceToGroup(deviceResource.getDeviceInfo().getGroupId(),
                            deviceResource.getDeviceInfo().getDeviceSerial());
                }
            }
        }

        return changeOps;
    }

    /**
     * Joins with a bare comma and no spaces. An empty list gives an empty string, which differs
     * from the null returned for a null list.
     */
    private String getCommaDelimitedStringFromListOrNull(final List<String> stringList) {
        if (stringList != null) {
            return stringList.stream().collect(Collectors.joining(","));
        } else {
            return null;
        }
    }

    /**
     * Applies group memberships before tags and sites. Failed group changes reported in the result
     * are logged as warnings rather than thrown, so the added devices stay in place.
     */
    private void configureAddDevicesSemanticSettings(final String username, final ChangeOps changeOps)
            throws InvalidChangeException {
        ValidationUtils.checkNull(username);
        ValidationUtils.checkNull(changeOps);

        // Set any group memberships
        if (!changeOps.getGroupChangeOps().isEmpty()) {
            final List<GroupChangeOp> groupChangeOps = new ArrayList<>();
            for (final Entry<GroupIdentifier, Set<DeviceSerial>> entry : changeOps.getGroupChangeOps().entrySet()) {
                // Builds one batch of add-member ops per group, from that group's collected
                // serials.
                groupChangeOps.addAll(GroupChangeOpFactory.createAddMembersToGroupChangeOps(groupService,
                        entry.getKey(),
                        entry.getValue()));
            }
            // The factory may return no ops, in which case no change request is sent.
            if (!groupChangeOps.isEmpty()) {
                final GroupChangeRequestResult result = groupService.requestChanges(username, groupChangeOps);

                if (!result.getFailedChanges().isEmpty()) {
                    for (final FailedGroupChangeOp failedGroupChangeOp : result.getFailedChanges()) {
                        LOGGER.warn(result.getFailedCauseString(failedGroupChangeOp, configManager));
                    }
                }
            }
        }

        // Set tags, sites, and interface speeds and service providers.
        if (!changeOps.getUserDefinedEntityChangeOps().isEmpty()) {
            // Device tags, sites and interface properties are all applied in this single call.
            userDefinedEntityProperties.performChanges(changeOps.getUserDefinedEntityChangeOps());
        }
    }

    /**
     * Accumulator filled by getPrepareToAddDevicesInfo and read by addVirtualDevices and
     * addDevicesAndGetSemanticChangeOps. Its getters return the live collections, which callers
     * fill directly.
     */
    @NotThreadSafe
    private static class PrepareToAddDevicesInfo {
        private List<DeviceInfo> alreadyAddedDevices = new ArrayList<>();
        private List<DeviceInfo> devicesWithNoInterfaces = new ArrayList<>();
        /**
         * Groups the configs by node, because devices are added in bulk one node at a time.
         */
        private Map<NodeId, List<DeviceConfig>> nodeToDeviceConfigsMap = new HashMap<>();
        private Map<DeviceSerial, VirtualDeviceResource> virtualDeviceResourcesMap = new HashMap<>();
        private Map<DeviceSerial, Integer> virtualDeviceUserDefinedSampleRatioMap = new HashMap<>();

        /**
         * Holds the interface tag ops gathered while validating each device's interfaces.
         */
        private ChangeOps changeOps = new ChangeOps();

        public List<DeviceInfo> getAlreadyAddedDevices() {
            return alreadyAddedDevices;
        }

        public List<DeviceInfo> getDevicesWithNoInterfaces() {
            return devicesWithNoInterfaces;
        }

        public Map<NodeId, List<DeviceConfig>> getNodeToDeviceConfigsMap() {
            return nodeToDeviceConfigsMap;
        }

        public Map<DeviceSerial, VirtualDeviceResource> getVirtualDeviceResourcesMap() {
            return virtualDeviceResourcesMap;
        }

        public Map<DeviceSerial, Integer> getVirtualDeviceUserDefinedSampleRatioMap() {
            return virtualDeviceUserDefinedSampleRatioMap;
        }

        /**
         * True when any requested device already exists or has no interfaces. Invalid nodes,
         * groups and names throw instead of being recorded here.
         */
        public boolean hasIssue() {
            return !alreadyAddedDevices.isEmpty() || !devicesWithNoInterfaces.isEmpty();
        }

        public ChangeOps getChangeOps() {
            return changeOps;
        }
    }

    /**
     * Collects group memberships and property change ops to apply after devices are added. The
     * LinkedHashMap keeps groups in first-seen order, and each set drops repeated serials.
     */
    @NotThreadSafe
    private static class ChangeOps {
        private final Map<GroupIdentifier, Set<DeviceSerial>> groupMemberChanges = new LinkedHashMap<>();

        private final List<UserDefinedEntityPropertyChangeOp> userDefinedEntityChangeOps = new ArrayList<>();

        public void addDeviceToGroup(final GroupIdentifier groupId, final DeviceSerial deviceSerial) {
            ValidationUtils.checkNull(groupId);
            ValidationUtils.checkNull(deviceSerial);

            // Creates the group's set on first use, so a group seen again reuses its existing set.
            final Set<DeviceSerial> devices = groupMemberChanges.computeIfAbsent(groupId, k -> new HashSet<>());
            devices.add(deviceSerial);
        }

        public Map<GroupIdentifier, Set<DeviceSerial>> getGroupChangeOps() {
            return groupMemberChanges;
        }

        public List<UserDefinedEntityPropertyChangeOp> getUserDefinedEntityChangeOps() {
            return userDefinedEntityChangeOps;
        }
    }
}
