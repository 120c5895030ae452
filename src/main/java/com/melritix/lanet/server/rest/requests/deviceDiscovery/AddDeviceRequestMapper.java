/*
 * Builds a new ExtendedDiscoveryModel that holds only the devices a client chose to add, each
 * taken from an earlier discovery result and overlaid with its AddDeviceRequest. For each request
 * whose result id matches a discovered device, the code updates the device model and its
 * interfaces. It removes interfaces marked unselected, copies the VLAN list and records site and
 * group membership. After the loop, group models are built from the collected memberships. Site
 * models are then completed from the discovery result, the SitesManager or a new Site. Device and
 * interface objects are changed in place, so the input model shares those changes. Requests with
 * no matching device are skipped.
 */
package com.melritix.lanet.server.rest.requests.deviceDiscovery;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.discovery.model.DeviceSettingsModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDeviceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedGroupModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedInterfaceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedSiteModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedVlanDiscoveryModel;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.wan.WanType;
import com.melritix.lanet.server.rest.requests.device.AddDeviceRequest;
import com.melritix.lanet.server.rest.resources.ExtendedInterfaceDiscoveryModelJsonWrapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Maps a {@link AddDeviceRequest} to an {@link ExtendedDiscoveryModel} object.
 *
 */
public class AddDeviceRequestMapper {

    /**
     * deviceRequests are handled in order. A later request with the same result id replaces the
     * earlier entries in the per-serial maps.
     */
    public static ExtendedDiscoveryModel mapRequestToExtendedDiscoveryModel(ExtendedDiscoveryModel nodeDiscoveryModel, List<AddDeviceRequest> deviceRequests, SitesManager sitesManager) {

        // These maps, keyed by device serial, become the parts of the returned model.
        Map<DeviceSerial, ExtendedDeviceDiscoveryModel> deviceModels = new HashMap<>();
        Map<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>> interfaceModels = new HashMap<>();
        Map<DeviceSerial, List<ExtendedVlanDiscoveryModel>> vlanModels = new HashMap<>();
        Map<String, ExtendedSiteModel> siteModels = new HashMap<>();

        // These maps are used to generate the group and site models for the final result
        Map<String, Set<DeviceSerial>> groupDeviceMap = new HashMap<>();
        // Site name to the serials of devices placed there; filled only for non-blank site names.
        Map<String, Set<DeviceSerial>> siteDeviceMap = new HashMap<>();

        for (final AddDeviceRequest addDeviceRequest : deviceRequests) {

            // The result id becomes the DeviceSerial key used to look up the device, interface and
            // VLAN maps of the discovery model.
            final DeviceSerial key = new DeviceSerial(addDeviceRequest.getResultId());

            // Get their associated device models from the initial discovery model result.
            final ExtendedDeviceDiscoveryModel deviceModel = nodeDiscoveryModel.getExtendedDeviceModelMap().get(key);

            // A request whose result id matches no discovered device adds nothing to the result.
            if (deviceModel != null) {
                // Generate the resulting model
                applyDeviceModelChanges(deviceModel, addDeviceRequest);
                deviceModels.put(key, deviceModel);

                final List<ExtendedInterfaceDiscoveryModel> interfaces = nodeDiscoveryModel.getExtendedInterfaceModelMap().get(key);
                // Only interfaces the request lists as unselected are removed; discovered
                // interfaces the request does not mention stay. For example, with eth0 selected,
                // eth1 unselected and eth2 unlisted, eth0 and eth2 remain.
                Set<String> interfaceNamesToRemove = addDeviceRequest.getInterfaces().stream().filter(x -> !x.isSelected()).map(x -> x.getInterfaceName()).collect(Collectors.toSet());
                // With no interfaces discovered for the device, an empty immutable list is used,
                // so the update loop below does nothing.
                final List<ExtendedInterfaceDiscoveryModel> filteredInterfaces = (interfaces != null) ? interfaces.stream().filter(x -> !interfaceNamesToRemove.contains(x.getName())).collect(Collectors.toList()) : CollectionUtils.emptyImmutableList();
                applyInterfaceModelChanges(filteredInterfaces, addDeviceRequest);
                interfaceModels.put(key, filteredInterfaces);

                // The VLAN list is copied as found and may be null.
                final List<ExtendedVlanDiscoveryModel> vlans = nodeDiscoveryModel.getExtendedVlanModelMap().get(key);
                vlanModels.put(key, vlans);

                // The site is read after applyDeviceModelChanges, so it is the request's site.
                // Null, empty or whitespace-only names are skipped.
                final String site = deviceModel.getSite();
                if (site != null && !site.trim().isEmpty()) {

                    // Get-or-create of the serial set for this site; the put is harmless when the
                    // set already exists.
                    Set<DeviceSerial> set = siteDeviceMap.get(site);
                    if (set == null) {
                        set = new HashSet<>();
                    }
                    set.add(deviceModel.getSerial());
                    siteDeviceMap.put(site, set);

                    // Only sites already in the discovery result are added here;
                    // applySiteModelsChanges supplies the rest.
                    ExtendedSiteModel siteModel = nodeDiscoveryModel.getExtendedSiteModels().get(site);
                    if (siteModel != null) {
                        siteModels.put(site, siteModel);
                    }
                }

                // The group is trimmed and the trimmed value becomes the key, whereas the site is
                // trimmed only for the blank test. For example, group " core " is stored as
                // "core", while site " A " stays " A ".
                String group = deviceModel.getGroup();
                if (group != null) {
                    group = group.trim();
                    if (!group.isEmpty()) {

                        Set<DeviceSerial> set = groupDeviceMap.get(group);
                        if (set == null) {
                            set = new HashSet<>();
                        }
                        set.add(deviceModel.getSerial());
                        groupDeviceMap.put(group, set);
                    }
                }
            }
        }

        // Generate group models
        Map<String, ExtendedGroupModel> groupModels = generateGroupModels(groupDeviceMap);

        // Apply organization changes to site models
        applySiteModelsChanges(siteDeviceMap, siteModels, sitesManager);

        // Groups, devices, interfaces, VLANs and sites gathered above make up the returned model.
        ExtendedDiscoveryModel modifiedModel = new ExtendedDiscoveryModel(groupModels, deviceModels, interfaceModels, vlanModels, siteModels, false);
        return modifiedModel;
    }

    /**
     * The first argument holds site name to device serials. Each site's model comes from
     * siteModels if present, otherwise from the SitesManager's site of that name, otherwise from a
     * new Site.
     */
    private static void applySiteModelsChanges(Map<String, Set<DeviceSerial>> siteIpRangesMap, Map<String, ExtendedSiteModel> siteModels, SitesManager sitesManager) {
        siteIpRangesMap.entrySet().forEach(entry -> {
            final String siteName = entry.getKey();
            ExtendedSiteModel extendedSiteModel = siteModels.get(siteName);
            if (extendedSiteModel == null) {
                final Site site;
                if (sitesManager.hasSiteByName(siteName)) {
                    site = sitesManager.getSiteByName(siteName);
                } else {
                    site = new Site(siteName);
                }
                extendedSiteModel = new ExtendedSiteModel(site);
            }

            // Members are set from the serials gathered in this call, including for models taken
            // from the discovery result.
            extendedSiteModel.setDeviceMembers(entry.getValue());

            siteModels.put(siteName, extendedSiteModel);
        });
    }

    /**
     * Each group name serves as both of the first two ExtendedGroupModel arguments. The keys come
     * from a map, so toMap meets no duplicate keys.
     */
    private static Map<String, ExtendedGroupModel> generateGroupModels(Map<String, Set<DeviceSerial>> groupDeviceMap) {
        Map<String, ExtendedGroupModel> extendedGroupModels = groupDeviceMap.entrySet().stream().collect(Collectors.toMap(
            entry -> entry.getKey(),
            entry -> new ExtendedGroupModel(entry.getKey(), entry.getKey(), entry.getValue())
        ));
        return extendedGroupModels;
    }

    /**
     * Applies the changes made to the device.
     */
    private static void applyDeviceModelChanges(ExtendedDeviceDiscoveryModel deviceModel, AddDeviceRequest deviceRequest) {
        // Each with call's result is reassigned, and the final model is stored back further down;
        // without that store, none of these settings would reach the device.
        DeviceSettingsModel settingsModel = deviceModel.getDeviceModel().getDeviceSettingsModel();
        settingsModel = settingsModel.withPollInterval(deviceRequest.getDeviceSettings().getPollInterval());

        settingsModel = settingsModel.withEnableIpslaPoll(deviceRequest.getDeviceSettings().isEnableIpslaPoll());
        settingsModel = settingsModel.withEnableLanPoll(deviceRequest.getDeviceSettings().isEnableLanPoll());
        settingsModel = settingsModel.withEnableNetflowPoll(deviceRequest.getDeviceSettings().isEnableNetflowPoll());
        settingsModel = settingsModel.withEnablePoll(deviceRequest.getDeviceSettings().isEnablePoll());
        settingsModel = settingsModel.withEnableQosPoll(deviceRequest.getDeviceSettings().isEnableQosPoll());
        settingsModel = settingsModel.withIsVirtualDevice(deviceRequest.getDeviceSettings().isVirtualDevice());
        settingsModel = settingsModel.withEnableRoutingPoll(deviceRequest.getDeviceSettings().isEnableRoutingPoll());

        // Despite the variable name, this collects the names of interfaces the request marks as
        // selected, and stores them as the selected interface names.
        Set<String> interfaceNamesToRemove = deviceRequest.getInterfaces().stream().filter(x -> x.isSelected()).map(x -> x.getInterfaceName()).collect(Collectors.toSet());
        settingsModel = settingsModel.withSelectedInterfaceNames(interfaceNamesToRemove);

        deviceModel.getDeviceModel().setDeviceSettingsModel(settingsModel);

        // Site, tags and group are replaced by the request's values without null checks.
        deviceModel.setSite(deviceRequest.getSite());

        deviceModel.setStringTags(deviceRequest.getStringTags());

        deviceModel.setGroup(deviceRequest.getGroup());

        // Mark the device as selected
        deviceModel.setSelected(true);
    }

    /**
     * Applies the changes made to the device's interfaces.
     */
    private static void applyInterfaceModelChanges(List<ExtendedInterfaceDiscoveryModel> interfaces, AddDeviceRequest deviceRequest) {
        // For each interface associated with the current device
        for (final ExtendedInterfaceDiscoveryModel interfaceModel : interfaces) {
            // Look for the interface data that matches in the provided result object
            for (final ExtendedInterfaceDiscoveryModelJsonWrapper requestedInterface : deviceRequest.getInterfaces()) {
                // Interfaces are matched by name. If the request lists a name twice, the later
                // entry's values win; interfaces not in the request keep their discovered values.
                if (interfaceModel.getName().equals(requestedInterface.getInterfaceName())) {
                    // We found a matching interface data object, apply the user's changes to the discovery model
                    WanType wanType = WanType.NONE;
                    // WAN is checked first, so a request with both flags set yields STANDARD and
                    // raises no error here.
                    if (requestedInterface.getWan()) {
                        wanType = WanType.STANDARD;
                    } else if (requestedInterface.getXCon()) {
                        wanType = WanType.XCON;
                    }
                    interfaceModel.setWanType(wanType);
                    // Unselected interfaces were filtered out before this call, so a matched
                    // interface here has a selected value of true.
                    interfaceModel.setSelected(requestedInterface.isSelected());
                    interfaceModel.setServiceProvider(requestedInterface.getServiceProvider());
                    interfaceModel.setLabel(requestedInterface.getLabel());
                    interfaceModel.setStringTags(requestedInterface.getTags());
                    interfaceModel.setInputCapacity(requestedInterface.getInputCapacity());
                    interfaceModel.setOutputCapacity(requestedInterface.getOutputCapacity());
                }
            }
        }
    }
}
