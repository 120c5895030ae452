/*
 * Builds a discovery result from data fetched through a Viptela API connector, covering only
 * devices not already known to the config manager. runDiscovery fetches device models, devices,
 * interfaces and WAN interfaces, and indexes interfaces and WAN colors by vdevice name. It drops
 * devices whose serial or management IP already exists, then builds a device model and an
 * interface list for each remaining device. Each device's route data, chosen by edge type, grows a
 * shared per-site IP range map that a second pass writes back onto every device. The listener
 * first receives the list of new devices, then one event per device that completes the loop body.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveredEvent;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceSettingsModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDeviceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedGroupModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedInterfaceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedSiteModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedVlanDiscoveryModel;
import com.melritix.lanet.commons.core.ip.IpAddressNameResolver;
import com.melritix.lanet.commons.core.site.IndexedDeviceToSiteResolver;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpAddressSet;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiDeviceModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiDeviceModelsModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiInterfaceModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiIpRouteEntryModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiRouteTableEntryModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiWanInterfaceModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkEmptyCollection;
import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * Holds only final collaborators, so one instance can be reused across runs; every working map
 * lives in local variables of runDiscovery.
 */
public class ViptelaDiscoveryRunner {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ViptelaApiConnector viptelaController;
    private final IpAddressNameResolver ipAddressNameResolver;
    private final SdfConfigManager sdfConfigManager;

    private final UserDefinedEntityProperties userDefinedEntityProperties;

    /**
     * Protocol filter passed to getRouteTableForProtocols for devices that isCedge does not
     * classify as cEdge, including devices with no known model.
     */
    private static final List<String> ROUTE_TABLE_PROTOCOLS = Arrays.asList(
            "static",
            "direct",
            "bgp",
            "ospf"
    );

    /**
     * Protocol filter passed as given to getIpRoutesForProtocols for cEdge devices.
     */
    private static final List<String> IP_ROUTE_PROTOCOLS = Arrays.asList(
            "direct",
            "static",
            "rt-ext:nat-route",
            "rt-ext:bgp",
            "rt-ext:eigrp",
            "rt-ext:ospf"
    );

    private static final String VEDGE = "vedge";
    /**
     * isCedge compares CEDGE against a model's template class and CISCO_ROUTER against its device
     * class.
     */
    private static final String CEDGE = "cedge";

    private static final String VIPTELA_ROUTER = "viptela-router";
    private static final String CISCO_ROUTER = "cisco-router";

    /**
     * Each collaborator goes through checkNull before being stored.
     */
    public ViptelaDiscoveryRunner(ViptelaApiConnector viptelaController,
                                  IpAddressNameResolver ipAddressNameResolver,
                                  SdfConfigManager sdfConfigManager,
                                  UserDefinedEntityProperties userDefinedEntityProperties) {

        checkNull(viptelaController);
        checkNull(ipAddressNameResolver);
        checkNull(sdfConfigManager);
        checkNull(userDefinedEntityProperties);
        this.viptelaController = viptelaController;
        this.ipAddressNameResolver = ipAddressNameResolver;
        this.sdfConfigManager = sdfConfigManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
    }

    /**
     * The group map and VLAN map passed in by runDiscovery are always empty, and the trailing
     * false flag is handed to the constructor unchanged.
     */
    private static ExtendedDiscoveryModel createExtendedDiscoveryModel(
            Map<String, ExtendedGroupModel> extendedGroupModels,
            Map<DeviceSerial, ExtendedDeviceDiscoveryModel> extendedDeviceDiscoveryModels,
            Map<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>> extendedInterfaceDiscoveryModelMap,
            Map<DeviceSerial, List<ExtendedVlanDiscoveryModel>> extendedVlanDiscoveryModelMap,
            Map<String, ExtendedSiteModel> extededSiteModels) {

        checkNull(extendedGroupModels);
        checkNull(extededSiteModels);
        checkNull(extendedDeviceDiscoveryModels);
        checkNull(extendedInterfaceDiscoveryModelMap);
        checkNull(extendedVlanDiscoveryModelMap);
        checkNull(extededSiteModels);

        return new ExtendedDiscoveryModel(extendedGroupModels, extendedDeviceDiscoveryModels,
                extendedInterfaceDiscoveryModelMap, extendedVlanDiscoveryModelMap, extededSiteModels, false);
    }

    /**
     * The device model is built from the config and then given the same settings model whose
     * device settings went into that config.
     */
    private static DeviceModel createDeviceModel(DeviceConfig config, DeviceSettingsModel settingsModel) {
        checkNull(config);
        checkNull(settingsModel);

        DeviceModel model = DeviceModel.buildModelToEditOrConfigure(config);
        model.setDeviceSettingsModel(settingsModel);
        return model;
    }

    /**
     * Only the device settings are taken from the settings model; the two middle constructor
     * arguments are always null here.
     */
    private static DeviceConfig createDeviceConfig(DeviceInfo info, DeviceSettingsModel settings, SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
        checkNull(info);
        checkNull(settings);
        checkNull(snmpConnectionSettingsSpec);

        return new DeviceConfig(info, settings.getDeviceSettings(), null, null,
                snmpConnectionSettingsSpec);
    }

    /**
     * Ties the device model to the node running the discovery, with the constructor flag set to
     * true.
     */
    private static ExtendedDeviceDiscoveryModel createExtendedDeviceDiscoveryModel(DeviceModel model, NodeInfo nodeInfo) {
        checkNull(model);
        checkNull(nodeInfo);

        ExtendedDeviceDiscoveryModel extendedDeviceDiscoveryModel =
                new ExtendedDeviceDiscoveryModel(model, nodeInfo, true);

        return extendedDeviceDiscoveryModel;
    }


    private static <T> T findVdeviceNameMappedValueOrNull(
            Map<String, T> vdeviceNameToInterfacesMap,
            ViptelaApiDeviceModel deviceModel) {

        checkNull(deviceModel);
        checkNull(vdeviceNameToInterfacesMap);

        String vdeviceName = deviceModel.getDeviceId();
        T interfaceModels = vdeviceNameToInterfacesMap.get(vdeviceName);
        if (interfaceModels != null) {
            return interfaceModels;
        }

        vdeviceName = deviceModel.getLocalSystemIp();
        interfaceModels = vdeviceNameToInterfacesMap.get(vdeviceName);

        return interfaceModels;
    }

    /**
     * managementNetworkIpRanges must be non-empty. The caller's site map is copied before it is
     * extended, so it is never modified.
     */
    public ExtendedDiscoveryModel runDiscovery(
            UUID jobId,
            NodeInfo nodeInfo,
            SnmpConnectionSettingsSpec snmpSettingsSpec,
            List<IpAddressRange> managementNetworkIpRanges,
            Map<String, String> viptelaSiteIdToNxSiteNameMap,
            ApiDiscoveryProcessListener processListener) {

        checkNull(jobId);
        checkNull(nodeInfo);
        checkNull(snmpSettingsSpec);
        checkEmptyCollection(managementNetworkIpRanges);
        checkNull(viptelaSiteIdToNxSiteNameMap);
        checkNull(processListener);

        List<ViptelaApiDeviceModelsModel> edgeModels = this.viptelaController.getDeviceModels();
        // Collectors.toMap throws IllegalStateException if two device models share a name, which
        // aborts the whole run before any device is processed.
        Map<String, ViptelaApiDeviceModelsModel> modelNameToModelMap = edgeModels.stream()
                .collect(Collectors.toMap(ViptelaApiDeviceModelsModel::getName, Function.identity()));
        List<ViptelaApiDeviceModel> devices = this.viptelaController.getDevices();

        List<ViptelaApiInterfaceModel> interfaces = new ArrayList<>(viptelaController.getInterfaces());
        // Groups interfaces under the vdevice name they report, which may match either a device's
        // id or its system IP; that is why lookups go through findVdeviceNameMappedValueOrNull.
        Map<String, List<ViptelaApiInterfaceModel>> vdeviceNameToInterfacesMap = new HashMap<>();

        for (ViptelaApiInterfaceModel interfaceModel : interfaces) {
            String vdeviceName = interfaceModel.getVdeviceName();

            List<ViptelaApiInterfaceModel> interfaceModels =
                    vdeviceNameToInterfacesMap.computeIfAbsent(vdeviceName, k -> new ArrayList<>());
            interfaceModels.add(interfaceModel);
        }

        List<ViptelaApiWanInterfaceModel> wanInterfaces = viptelaController.getWanInterfaces();

        // Per vdevice, maps interface name to WAN color. If the same interface name appears twice
        // for one device, the later color replaces the earlier one.
        Map<String, Map<String, String>> vdeviceNameToInterfaceNameToColorMap = new HashMap<>();
        for (ViptelaApiWanInterfaceModel wanInterfaceModel : wanInterfaces) {
            String vdeviceName = wanInterfaceModel.getVdeviceName();

            Map<String, String> interfaceNameToColorMap = vdeviceNameToInterfaceNameToColorMap
                    .computeIfAbsent(vdeviceName, k -> new HashMap<>());

            String interfaceName = wanInterfaceModel.getInterfaceName();
            String color = wanInterfaceModel.getColor();

            interfaceNameToColorMap.put(interfaceName, color);
        }


        Map<DeviceSerial, ExtendedDeviceDiscoveryModel> extendedDeviceDiscoveryModels = new HashMap<>();
        Map<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>> extendedInterfaceDiscoveryModelMap = new HashMap<>();
        Map<DeviceSerial, List<ExtendedVlanDiscoveryModel>> extendedVlanDiscoveryModelMap = new HashMap<>();

        // Keyed by site name; the mapper methods fill it while devices are processed, and it is
        // read in the pass after the loop.
        Map<String, Set<IpAddressRange>> siteIpRangeMap = new HashMap<>();
        Map<String, ExtendedSiteModel> extendedSiteModels = new HashMap<>();

        // Extended below with site names learned from already-known devices. putIfAbsent keeps any
        // mapping the caller supplied.
        Map<String, String> viptelaSiteIdToSiteNameMap = new HashMap<>(viptelaSiteIdToNxSiteNameMap);

        IpAddressSet managementNetworks = new IpAddressSet(managementNetworkIpRanges);
        List<ExtendedDeviceDiscoveryModel> deviceModels = new ArrayList<>();

        // Failed devices are only counted in the log; they are not removed from or reported in the
        // result.
        List<ViptelaApiDeviceModel> failedDevices = new ArrayList<>();
        
        Set<Ipv4Address> existingDevicesManagementIps = new HashSet<>();
        // Holds this node's already-configured devices, or null if the node has none. Their
        // addresses feed the duplicate-by-IP check in the main loop.
        Map<DeviceSerial, DeviceInfo> deviceInfoMap = sdfConfigManager.getNodeDeviceInfoMap().get(nodeInfo.getNodeId());
        if (deviceInfoMap != null) {
            for (DeviceInfo deviceInfo : deviceInfoMap.values()) {
                existingDevicesManagementIps.add(deviceInfo.getAddress());
            }
        }


        IndexedDeviceToSiteResolver deviceToSiteCache = new IndexedDeviceToSiteResolver(userDefinedEntityProperties);

        // Serials are checked across everything in the config manager, not just this node, so a
        // device known under any node is skipped.
        Set<DeviceSerial> existingDeviceSerials = new HashSet<>(this.sdfConfigManager.getDeviceSerials());
        List<ViptelaApiDeviceModel> newDevices = new ArrayList<>();
        // Splits devices into known and new. A device with no uuid cannot be matched by serial, so
        // it is always treated as new and relies on the management-IP check later.
        for (ViptelaApiDeviceModel device: devices) {
            String serial = device.getUuid();
            if (serial != null) {
                DeviceSerial deviceSerial = new DeviceSerial(serial);

                String siteId = device.getSiteId();

                if (existingDeviceSerials.contains(deviceSerial)) {
                    if (siteId != null) {
                        // add site mapping to viptelaSiteIdToSiteNameMap
                        EntityTag site = deviceToSiteCache.getSite(deviceSerial);
                        if (site != null) {
                            viptelaSiteIdToSiteNameMap.putIfAbsent(siteId, site.getName());
                        }
                    }
    
                    LOGGER.info("Device serial: " + deviceSerial.getSerialString() + " already exist in LiveNX. Ignoring.");
                    continue;
                } else {
                    newDevices.add(device);
                }
            } else {
                newDevices.add(device);
            }
        }

        // The listener gets the whole candidate list up front, including devices that the loop
        // below later skips or fails on.
        processListener.newDeviceApiModelEvent(jobId, newDevices);

        for (ViptelaApiDeviceModel device : newDevices) {
            // Each device is handled inside its own try, so an exception is logged and counted
            // without stopping the remaining devices.
            try {
                String deviceId = device.getDeviceId();

                List<ViptelaApiInterfaceModel> interfaceModels =
                        findVdeviceNameMappedValueOrNull(vdeviceNameToInterfacesMap, device);

                // A device with no interfaces is skipped silently and is not counted as failed.
                if (interfaceModels == null) {
                    LOGGER.info("No interfaces can be found that matches with device. Device Id: {}. Ignoring", deviceId);
                    continue;
                }

                // May be null when the device has no WAN interface entries; it is passed on
                // unchanged.
                Map<String, String> interfaceNameToColorMap =
                        findVdeviceNameMappedValueOrNull(vdeviceNameToInterfaceNameToColorMap, device);

                // The management IP is taken from an interface address that falls inside the
                // configured management networks; without one the device cannot be added.
                Ipv4Address managementIp = ViptelaDeviceModelMapper.toManagementIp(interfaceModels, managementNetworks);
                if (managementIp == null) {
                    LOGGER.info("No interface ip matched the management network. Device Id: " + deviceId + ". Ignoring");
                    continue;
                }

                // double check that the device is not already in LiveNX
                if (existingDevicesManagementIps.contains(managementIp)) {
                    LOGGER.info("Device with IP: " + managementIp.format() + " already exist in LiveNX. Ignoring");
                    continue;
                }

                DeviceInfo deviceInfo = ViptelaDeviceModelMapper.toDeviceInfo(device, managementIp);
                DeviceSerial deviceSerial = deviceInfo.getSerial();
                LOGGER.debug("Currently Processing Device {}", deviceSerial::getSerialString);

                DeviceSettingsModel settingsModel = ViptelaDeviceModelMapper.toDeviceSettings(interfaceModels);
                DeviceConfig deviceConfig = createDeviceConfig(deviceInfo, settingsModel, snmpSettingsSpec);
                DeviceModel deviceModel = createDeviceModel(deviceConfig, settingsModel);

                ExtendedDeviceDiscoveryModel extendedDeviceDiscoveryModel =
                        createExtendedDeviceDiscoveryModel(deviceModel, nodeInfo);

                // The site name is derived from the device, its management IP, the name resolver
                // and the site-id map. The pass after the loop uses it to look up the site's IP
                // ranges.
                extendedDeviceDiscoveryModel.setSite(ViptelaDeviceModelMapper.toSiteName(device,
                        managementIp, ipAddressNameResolver, viptelaSiteIdToSiteNameMap));
                extendedDeviceDiscoveryModel.setDataCenterSite(false);
                extendedDeviceDiscoveryModel.setSiteLocation(ViptelaDeviceModelMapper.toGeoLocation(device));
                extendedDeviceDiscoveryModel.setStringTags("");
                // The model is recorded here, before the route calls. A device that throws further
                // down still appears in the result and the interface map, and is also counted as
                // failed and gets no discovered event.
                deviceModels.add(extendedDeviceDiscoveryModel);

                // The key comes from toDeviceSerial(device, managementIp), a separate call from
                // deviceInfo.getSerial() used for the device map.
                extendedInterfaceDiscoveryModelMap.put(ViptelaDeviceModelMapper.toDeviceSerial(device,
                        managementIp), ViptelaDeviceModelMapper.toInterfaceDiscoveryModel(
                                device, interfaceModels, interfaceNameToColorMap));


                String modelName = device.getDeviceModel();

                // An unknown model name gives null and falls through to the route-table path. For
                // example, a model named "X" whose template class is "cedge" takes the IP-route
                // path instead.
                ViptelaApiDeviceModelsModel model = modelNameToModelMap.get(modelName);
                if (model != null && isCedge(model)) {
                    List<ViptelaApiIpRouteEntryModel> ipRoutes = viptelaController.
                            getIpRoutesForProtocols(deviceId, IP_ROUTE_PROTOCOLS);
                    ViptelaDeviceModelMapper.updateSiteIpRangeWithIpRoutes(device,
                            managementIp, ipRoutes, ipAddressNameResolver,
                            viptelaSiteIdToSiteNameMap, siteIpRangeMap);

                } else {
                    List<ViptelaApiRouteTableEntryModel> routeTableModel =
                            viptelaController.getRouteTableForProtocols(deviceId, ROUTE_TABLE_PROTOCOLS);
                    ViptelaDeviceModelMapper.updateSiteIpRangeWithRouteTable(device,
                            managementIp, routeTableModel, ipAddressNameResolver,
                            viptelaSiteIdToSiteNameMap, siteIpRangeMap);
                }

                // Runs after this device's routes have been merged into siteIpRangeMap, so the
                // site model can draw on the ranges added so far.
                ViptelaDeviceModelMapper.updateSiteModels(device,
                        managementIp, siteIpRangeMap,
                        ipAddressNameResolver, viptelaSiteIdToSiteNameMap, extendedSiteModels);

                // Sent only after every map update for this device has succeeded.
                processListener.deviceDiscoveredEvent(jobId, new DeviceDiscoveredEvent(extendedDeviceDiscoveryModel.getDeviceModel()));
            } catch (Exception e) {
                LOGGER.warn("Failed to import device from Viptela API", e);
                failedDevices.add(device);
            }
        }


        if (!failedDevices.isEmpty()) {
            LOGGER.error("Number of failed devices " + failedDevices.size());
        }

        // Runs as a second pass because a site's ranges are complete only after all devices are
        // processed. For example, if two devices share site "A", the first device sees only its
        // own routes during the loop, but here both get the full merged set.
        for (ExtendedDeviceDiscoveryModel extendedDeviceDiscoveryModel : deviceModels) {

            String siteName = extendedDeviceDiscoveryModel.getSite();

            if (siteName != null && !siteName.isEmpty()) {
                Set<IpAddressRange> siteIpRanges = siteIpRangeMap.get(siteName);

                if (siteIpRanges != null && !siteIpRanges.isEmpty()) {
                    List<IpAddressRange> orderedList = new ArrayList<>();
                    orderedList.addAll(siteIpRanges);
                    // Sorted by IpAddressRange's natural order so that the joined string is stable
                    // across runs regardless of set iteration order.
                    Collections.sort(orderedList);

                    String listString = orderedList.stream()
                            .map(IpAddressRange::toString)
                            .collect(Collectors.joining(", "));

                    extendedDeviceDiscoveryModel.setSiteIpRanges(listString);
                }
            }

            // Keyed by the model's serial; a later device with the same serial replaces an earlier
            // one.
            extendedDeviceDiscoveryModels.put(extendedDeviceDiscoveryModel.getSerial(),
                    extendedDeviceDiscoveryModel);
        }

        // No groups are produced, and the VLAN map passed alongside is never filled.
        Map<String, ExtendedGroupModel> extendedGroupModels = Collections.emptyMap();

        return createExtendedDiscoveryModel(extendedGroupModels, extendedDeviceDiscoveryModels,
                extendedInterfaceDiscoveryModelMap, extendedVlanDiscoveryModelMap, extendedSiteModels);
    }

    /**
     * A model counts as cEdge if either its template class or its device class matches; otherwise
     * the route-table path is used.
     */
    private boolean isCedge(ViptelaApiDeviceModelsModel model) {
        checkNull(model);

        if (CEDGE.equals(model.getTemplateClass())) {
            return true;
        }

        if (CISCO_ROUTER.equals(model.getDeviceClass())) {
            return true;
        }

        return false;
    }
}
