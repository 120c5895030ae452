/*
 * Builds a vendor-neutral discovery model from controller data. One run fetches devices,
 * interfaces, sites and device nodes from the connector. It maps each device node's site to its
 * nearest "area" ancestor and gathers each area's IP pool ranges. Each device then goes through
 * the mapper classes into device, interface and VLAN models, and site models are built at the end.
 * A device that fails is logged and skipped so the rest of the run continues, and the private
 * static factories only wire the intermediate models together.
 */
package com.melritix.lanet.server.apicem;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceSettingsModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDeviceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedGroupModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedInterfaceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedSiteModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedVlanDiscoveryModel;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpUtils;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.server.apicem.apicemmodels.DnacNetworkDevice;
import com.melritix.lanet.server.apicem.apicemmodels.DnacNetworkDeviceInterface;
import com.melritix.lanet.server.apicem.mappers.ApicEmDeviceInfoMapper;
import com.melritix.lanet.server.apicem.mappers.ApicEmDeviceSemanticsMapper;
import com.melritix.lanet.server.apicem.mappers.ApicEmDeviceSettingsMapper;
import com.melritix.lanet.server.apicem.mappers.ApicEmExtendedInterfaceModelMapper;
import com.melritix.lanet.server.apicem.mappers.ApicEmInterfaceNodeMapper;
import com.melritix.lanet.server.apicem.mappers.ApicEmSiteSemanticsMapper;
import com.melritix.lanet.server.dnac.dnacmodels.DnacDeviceNode;
import com.melritix.lanet.server.dnac.dnacmodels.DnacNodeSiteInfo;
import com.melritix.lanet.server.dnac.dnacmodels.DnacSite;
import com.melritix.lanet.server.dnac.dnacmodels.DnacSiteIpPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only the connector; each call to runApicEmDiscovery fetches all of its data again, so runs
 * share nothing else.
 */
public class ApicEmDiscoveryRunner {

    private final ApicEmApiConnector apicEmController;

    private static final Logger LOGGER = LogManager.getLogger();

    public ApicEmDiscoveryRunner(ApicEmApiConnector apicEmController) {
        ValidationUtils.checkNull(apicEmController);
        this.apicEmController = apicEmController;
    }

    /**
     * The run always supplies an empty group map, and the final constructor flag is fixed to false
     * for every model built here.
     */
    private static ExtendedDiscoveryModel createExtendedDiscoveryModel(Map<String, ExtendedGroupModel> extendedGroupModels,
                                                                       Map<DeviceSerial, ExtendedDeviceDiscoveryModel> extendedDeviceDiscoveryModels,
                                                                       Map<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>> extendedInterfaceDiscoveryModelMap,
                                                                       Map<DeviceSerial, List<ExtendedVlanDiscoveryModel>> extendedVlanDiscoveryModelMap,
                                                                       Map<String, ExtendedSiteModel> extededSiteModels) {
        return new ExtendedDiscoveryModel(extendedGroupModels, extendedDeviceDiscoveryModels, extendedInterfaceDiscoveryModelMap, extendedVlanDiscoveryModelMap, extededSiteModels, false);
    }

    /**
     * Builds a model for editing or configuring the config, then attaches the settings model that
     * the config's device settings were unwrapped from.
     */
    private static DeviceModel createDeviceModel(DeviceConfig config, DeviceSettingsModel settingsModel) {
        ValidationUtils.checkNull(config);
        DeviceModel model = DeviceModel.buildModelToEditOrConfigure(config);
        model.setDeviceSettingsModel(settingsModel);
        return model;
    }

    /**
     * The single CLI settings value fills both CLI parameters of the DeviceConfig constructor;
     * settings must not be null because its device settings are read here.
     */
    private static DeviceConfig createDeviceConfig(DeviceInfo info,
                                                   DeviceSettingsModel settings,
                                                   CliConnectionSettings cliConnectionSettings,
                                                   SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
        return new DeviceConfig(info, settings.getDeviceSettings(), cliConnectionSettings, cliConnectionSettings, snmpConnectionSettingsSpec);
    }

    /**
     * The trailing constructor flag is always true for device models built by this runner.
     */
    private static ExtendedDeviceDiscoveryModel createExtendedDeviceDiscoveryModel(DeviceModel model, NodeInfo nodeInfo) {
        ValidationUtils.checkNull(model);
        return new ExtendedDeviceDiscoveryModel(model, nodeInfo, true);
    }

    /**
     * Rejects null arguments, then queries the connector for devices, interfaces, sites and device
     * nodes, plus one IP-pool query for each distinct site that has a device node under an area.
     */
    public ExtendedDiscoveryModel runApicEmDiscovery(NodeInfo nodeInfo, SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
        if (nodeInfo == null) {
            throw new IllegalArgumentException("nodeInfo cannot be null");
        } else if (snmpConnectionSettingsSpec == null) {
            throw new IllegalArgumentException("snmpConnectionSettingsSpec cannot be null");
        }
        List<DnacNetworkDevice> devices = apicEmController.getDevices();
        List<DnacNetworkDeviceInterface> interfaces = apicEmController.getInterfaces();
        List<DnacSite> dnacSitesList = apicEmController.getSites();
        // Collectors.toMap throws IllegalStateException if two sites share an id; the map lets
        // later steps look sites up by id.
        Map<String, DnacSite> dnacSites = dnacSitesList.stream().collect(Collectors.toMap(DnacSite::getId, dnacSite -> dnacSite));
        // Must follow the map build: besides returning site id to area id, this call removes every
        // non-area site from dnacSites, so the semantics and site-model steps below see only area
        // sites.
        Map<String, String> sitetoParentAreaSite = populateAreaSitesForAllOthers(dnacSites);
        List<DnacDeviceNode> deviceNodesList = apicEmController.getDeviceNodes();
        Map<String, List<String>> siteIdToDevices = new HashMap<>();
        Map<String, String> deviceIdToSiteId = new HashMap<>();
        Map<String, Set<IpAddressRange>> siteIpRangeMap = new HashMap<>();
        // Only nodes whose type is exactly "device" are kept; nodes with another or null type are
        // dropped.
        deviceNodesList = deviceNodesList.stream().filter(deviceNode -> deviceNode.getNodeType() != null && deviceNode.getNodeType().equals("device")).collect(Collectors.toList());
        Set<String> evaluatedSitesForIpPool = new HashSet<>();
        for (DnacDeviceNode dnacDeviceNode : deviceNodesList) {
            DnacNodeSiteInfo deviceNodeSiteInfo = dnacDeviceNode.getAdditionalInfo();
            if (deviceNodeSiteInfo != null) {
                String siteId = deviceNodeSiteInfo.getSiteid();
                // A node whose site has no area ancestor gets no entry in any of the maps below,
                // so its device later gets no site semantics.
                String areaSiteId = sitetoParentAreaSite.get(siteId);
                if (areaSiteId != null) {
                    List<String> devicesList = siteIdToDevices.computeIfAbsent(areaSiteId, deviceId -> new ArrayList<>());
                    devicesList.add(dnacDeviceNode.getId());
                    deviceIdToSiteId.put(dnacDeviceNode.getId(), areaSiteId);
                    // Pools are fetched once per original site id but merged into the area's set;
                    // e.g. floors F1 and F2 under area A each cost one query and both pools land
                    // in A's set, while a second device on F1 causes no further query.
                    if (!evaluatedSitesForIpPool.contains(siteId)) {
                        evaluatedSitesForIpPool.add(siteId);
                        List<DnacSiteIpPool> siteIpPool = apicEmController.getSiteIpPool(siteId);
                        Set<IpAddressRange> ipAddressRanges = siteIpRangeMap.computeIfAbsent(areaSiteId, range -> new HashSet<>());
                        ipAddressRanges.addAll(createSiteipRange(siteIpPool));
                    }
                }
            }
        }
        // Interface nodes are grouped by device id; a device with no entry gets an empty immutable
        // list below.
        ApicEmInterfaceNodeMapper apicEmInterfaceNodeMapper = new ApicEmInterfaceNodeMapper(devices, interfaces);
        Map<String, List<ImmutableInterfaceNode>> deviceInterfaceMap = apicEmInterfaceNodeMapper.getDeviceInterfaceMap();
        Map<DeviceSerial, ExtendedDeviceDiscoveryModel> extendedDeviceDiscoveryModels = new HashMap<>();
        Map<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>> extendedInterfaceDiscoveryModelMap = new HashMap<>();
        Map<DeviceSerial, List<ExtendedVlanDiscoveryModel>> extendedVlanDiscoveryModelMap = new HashMap<>();
        List<ExtendedDeviceDiscoveryModel> deviceModels = new ArrayList<>();
        Map<String, List<String>> additionalSiteIpAddressRangesFromDevices = new HashMap<>();
        List<DnacNetworkDevice> failedDevices = new ArrayList<>();
        // Each device is converted on its own; any exception sends it to failedDevices and leaves
        // it out of the device models, though VLAN and interface entries it added before the
        // failure remain.
        for (DnacNetworkDevice device : devices) {
            try {
                ApicEmDeviceInfoMapper apicEmDeviceInfoMapper = new ApicEmDeviceInfoMapper(device);
                DeviceInfo deviceInfo = apicEmDeviceInfoMapper.createDeviceInfo();
                DeviceSerial deviceSerial = deviceInfo.getSerial();
                // The method reference means the serial string is only built when debug logging is
                // on.
                LOGGER.debug("Currently Processing Device {}", deviceSerial::getSerialString);
                List<ImmutableInterfaceNode> interfaceNodeList = deviceInterfaceMap.getOrDefault(device.getId(), CollectionUtils.emptyImmutableList());
                ApicEmDeviceSettingsMapper apicEmDeviceSettingsMapper = new ApicEmDeviceSettingsMapper(interfaceNodeList);
                // No CLI settings are collected, so null reaches both the settings mapper and the
                // CLI parameters of the DeviceConfig.
                CliConnectionSettings cliSettings = null;
                DeviceSettingsModel settingsModel = apicEmDeviceSettingsMapper.createDeviceSettings(cliSettings);
                DeviceConfig deviceConfig = createDeviceConfig(deviceInfo, settingsModel, cliSettings, snmpConnectionSettingsSpec);
                DeviceModel deviceModel = createDeviceModel(deviceConfig, settingsModel);
                ExtendedDeviceDiscoveryModel extendedDeviceDiscoveryModel = createExtendedDeviceDiscoveryModel(deviceModel, nodeInfo);
                //Proceed to the creation of the other models (interfaces and vlans)
                ApicEmExtendedInterfaceModelMapper modelMapper = new ApicEmExtendedInterfaceModelMapper(deviceSerial, settingsModel, new ArrayList<>(), new ArrayList<>());
                // putAll lets a later device overwrite entries with an equal DeviceSerial key.
                extendedVlanDiscoveryModelMap.putAll(modelMapper.createExtendedVlanDiscoveryModel());
                List<String> loopbackInterfaceIps = new ArrayList<>();
                // The list starts empty and is stored under the device id after the mapper call,
                // so whatever the mapper adds to it is later handed to the site-model mapper.
                extendedInterfaceDiscoveryModelMap.putAll(modelMapper.createExtendedInterfaceDiscoveryModel(loopbackInterfaceIps));
                additionalSiteIpAddressRangesFromDevices.put(device.getId(), loopbackInterfaceIps);
                // A semantics failure is only logged; the device is still added with its unmapped
                // model.
                try {
                    String siteId = deviceIdToSiteId.get(device.getId());
                    Set<IpAddressRange> ipAddressRanges = new HashSet<>();
                    DnacSite dnacSite = null;
                    if (siteId != null) {
                        Set<IpAddressRange> addressRanges = siteIpRangeMap.get(siteId);
                        // An area with no pools gives an empty set rather than null.
                        ipAddressRanges = addressRanges != null ? addressRanges : new HashSet<>();
                        dnacSite = dnacSites.get(siteId);
                    }
                    // deviceIdToSiteId holds area ids, and dnacSites now holds only area sites, so
                    // the lookup succeeds for any area still present.
                    if (dnacSite != null) {
                        ApicEmDeviceSemanticsMapper semanticsMapper = new ApicEmDeviceSemanticsMapper(extendedDeviceDiscoveryModel, dnacSite, ipAddressRanges);
                        // The mapper's output replaces the model that is added below.
                        extendedDeviceDiscoveryModel = semanticsMapper.getExtendedModel();
                    }
                } catch (Exception e) {
                    LOGGER.warn("Unable to map semantics for {} with serial {} and ip {}", device.getHostname(), device.getSerialNumber(), device.getManagementIpAddress());
                }
                deviceModels.add(extendedDeviceDiscoveryModel);
            } catch (Exception e) {
                LOGGER.warn("Failed to import device from APIC EM ", e);
                failedDevices.add(device);
            }
        }
        // Failures are reported once, after all devices are processed, as a count followed by one
        // line per device.
        if (!failedDevices.isEmpty()) {
            LOGGER.error("Number of failed devices " + failedDevices.size());
            for (DnacNetworkDevice failedDevice : failedDevices) {
                LOGGER.error("DNAC discover failed for Device ID:" + failedDevice.getId()
                        + " Device Serial " + failedDevice.getSerialNumber()
                        + " Device IP " + failedDevice.getManagementIpAddress());
            }
        }
        for (ExtendedDeviceDiscoveryModel extendedDeviceDiscoveryModel : deviceModels) {
            String siteName = extendedDeviceDiscoveryModel.getSite();
            if (siteName != null && !siteName.isEmpty()) {
                // The device's site value is used as the key into siteIpRangeMap; sorting by the
                // natural order of IpAddressRange makes the ", "-joined string independent of
                // HashSet iteration order.
                Set<IpAddressRange> siteIpRanges = siteIpRangeMap.get(siteName);
                if (siteIpRanges != null && !siteIpRanges.isEmpty()) {
                    List<IpAddressRange> orderedList = new ArrayList<>(siteIpRanges);
                    Collections.sort(orderedList);
                    String listString = orderedList.stream().map(IpAddressRange::toString).collect(Collectors.joining(", "));
                    extendedDeviceDiscoveryModel.setSiteIpRanges(listString);
                }
            }
            // Keyed by serial, so of two devices with the same serial only the later one remains.
            extendedDeviceDiscoveryModels.put(extendedDeviceDiscoveryModel.getSerial(), extendedDeviceDiscoveryModel);
        }
        Map<String, ExtendedSiteModel> extendedSiteModels = new HashMap<>();
        // A failure here leaves the site models empty instead of failing the whole run.
        try {
            ApicEmSiteSemanticsMapper siteSemanticsMapper = new ApicEmSiteSemanticsMapper(siteIpRangeMap, dnacSites, siteIdToDevices, devices);
            extendedSiteModels = siteSemanticsMapper.getExtendedSiteModels(additionalSiteIpAddressRangesFromDevices);
        } catch (Exception e) {
            LOGGER.warn("Unable to build extended site models", e);
        }
        // No groups are produced, so the group map is always empty.
        Map<String, ExtendedGroupModel> extendedGroupModels = new HashMap<>();
        return createExtendedDiscoveryModel(extendedGroupModels, extendedDeviceDiscoveryModels, extendedInterfaceDiscoveryModelMap, extendedVlanDiscoveryModelMap, extendedSiteModels);
    }

    /**
     * Parses each pool CIDR of the first pool entry as an IPv4 range and adds it through IpUtils;
     * an empty list gives an empty set.
     */
    private Set<IpAddressRange> createSiteipRange(List<DnacSiteIpPool> siteIpPool) {
        ValidationUtils.checkNull(siteIpPool);
        Set<IpAddressRange> ipRanges = new HashSet<>();
        // Only the first site IP pool entry is evaluated
        for (DnacSiteIpPool dnacSiteIpPool : siteIpPool) {
            for (DnaCIpPool ipPool : dnacSiteIpPool.getIpPools()) {
                try {
                    IpAddressRange range = IpAddressRange.parseIpv4AddressRange(ipPool.getIpPoolCidr());
                    // A null parse result is skipped.
                    if (range != null) {
                        IpUtils.addNewRangeToRangeSet(ipRanges, range);
                    }
                } catch (ParseException e) {
                    LOGGER.info(e.getMessage());
                } catch (Exception e) {
                    LOGGER.warn(e);
                }
            }
            break;
        }
        return ipRanges;
    }

    /**
     * Maps each site id to its nearest "area" ancestor, with areas mapping to themselves; e.g.
     * area A, building B under A and floor F under B give A→A, B→A, F→A. Sites with no area
     * ancestor get no entry.
     */
    private Map<String, String> populateAreaSitesForAllOthers(Map<String, DnacSite> dnacSites) {
        ValidationUtils.checkNull(dnacSites);
        ImmutableMap<String, DnacSite> dnacSitesCopy = CollectionUtils.toImmutableMap(dnacSites);
        Map<String, String> sitetoParentAreaSite = new HashMap<>();
        // The loop walks an immutable copy, so removing entries from dnacSites below does not
        // affect the iteration.
        for (Map.Entry<String, DnacSite> dnacSiteEntry : dnacSitesCopy.entrySet()) {
            String dnacSiteId = dnacSiteEntry.getKey();
            DnacSite dnacSite = dnacSiteEntry.getValue();
            String parentId = dnacSite.getParentId();
            String type = dnacSite.getLocationType();
            if ("area".equals(type)) {
                sitetoParentAreaSite.put(dnacSiteId, dnacSiteId);
            } else {
                DnacSite parentSite = dnacSitesCopy.get(parentId);
                // Climbs parent links until an area is reached or a parent id is not in the map;
                // for F it visits B and then stops at A.
                while (parentSite != null && !"area".equals(parentSite.getLocationType())) {
                    parentId = parentSite.getParentId();
                    parentSite = dnacSitesCopy.get(parentId);
                }
                if (parentSite != null) {
                    sitetoParentAreaSite.put(dnacSiteId, parentId);
                } else {
                    // The logged parent id is the last one tried, which ends the chain where no
                    // site with that id exists.
                    LOGGER.warn(String.format("Parent site %s not found for site %s with type %s", parentId, dnacSiteId, dnacSite.getLocationType()));
                }
                // Every non-area site is removed, whether or not an area was found, so the
                // caller's map ends with only area sites.
                dnacSites.remove(dnacSiteId);
            }
        }
        return sitetoParentAreaSite;
    }
}
