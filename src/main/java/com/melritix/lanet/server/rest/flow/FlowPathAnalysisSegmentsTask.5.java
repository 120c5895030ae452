package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectType;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.domain.device.DirectionalInterDeviceInterfaceIdConnection;
import com.melritix.lanet.commons.domain.device.InterDeviceConnectionUtils;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIdConnection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

public class FlowPathAnalysisSegmentsTask {
    
    private final SdfConfigManager configManager;
    private final HierarchyMonitorModel monitorModel;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final UserDefinedEntityProperties entityProperties;
    private final WanService wanService;
    private final FlowIpAddressLocationResolver flowIpAddressLocationResolver;
    
    /**
     * Represents a site instance, a site repeated more than once on the same flow path.
     */
    @Immutable
    private static class SiteInstanceId {
        private final String siteName;
        private final int instance;
        
        public SiteInstanceId(String siteName, int instance) {
            ValidationUtils.checkEmptyString(siteName);
            this.siteName = siteName;
            this.instance = instance;
        }
        
        public String getSiteName() {
            return siteName;
        }
        
        public int getInstance() {
            return instance;
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SiteInstanceId)) {
                return false;
            }
            SiteInstanceId that = (SiteInstanceId) o;
            return instance == that.instance &&
                    siteName.equals(that.siteName);
        }
        
        @Override
        public int hashCode() {
            return Objects.hash(siteName, instance);
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName() + "[siteName=" + siteName + ", instance=" + instance + "]";
        }
    }
    
    /**
     * Interfaces attached to one connector. The lists are returned directly and filled in place by
     * callers.
     */
    private static final class ConnectorInterfaces {
        private final List<InterfaceId> inboundInterfaceIds = new ArrayList<>();
        private final List<InterfaceId> outboundInterfaceIds = new ArrayList<>();
        
        public List<InterfaceId> getInboundInterfaceIds() {
            return inboundInterfaceIds;
        }
        
        public List<InterfaceId> getOutboundInterfaceIds() {
            return outboundInterfaceIds;
        }
    }
    
    /**
     * Merges two site-ordered groupings into one list. Sites found in both maps must appear in the
     * same relative order in each, because map 2 is walked by a single forward iterator that never
     * rewinds. Map 2 sites met before the next shared site are emitted ahead of it. Example: map 1
     * A,B,C and map 2 X,B,Y give A, X, B (merged), C, Y.
     */
    private static ConnectedDeviceConnectedAggregatedFlowPathsData mergeSiteGroupedConnectedDeviceFlowPathsMaps(
            LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> siteGroupConnectedDeviceFlowPathsMap1,
            LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> siteGroupConnectedDeviceFlowPathsMap2) {
        ValidationUtils.checkNull(siteGroupConnectedDeviceFlowPathsMap1);
        ValidationUtils.checkNull(siteGroupConnectedDeviceFlowPathsMap2);
        
        List<DeviceConnectedAggregatedFlowPathsData> mergedDeviceFlowPaths = new ArrayList<>();
        
        Iterator<Map.Entry<String, ConnectedDeviceConnectedAggregatedFlowPathsData>> map2Iterator =
                siteGroupConnectedDeviceFlowPathsMap2.entrySet().iterator();
        
        for (Map.Entry<String, ConnectedDeviceConnectedAggregatedFlowPathsData> map1SiteEntry :
                siteGroupConnectedDeviceFlowPathsMap1.entrySet()) {
            String map1SiteName = map1SiteEntry.getKey();
            ConnectedDeviceConnectedAggregatedFlowPathsData map1SiteConnectedFlowPaths = map1SiteEntry.getValue();
            
            if (!siteGroupConnectedDeviceFlowPathsMap2.containsKey(map1SiteName)) {
                // Map 1 site does not exist in Map 2
                Collections.sort(map1SiteConnectedFlowPaths.getDeviceConnectedFlowPathsList());
                mergedDeviceFlowPaths.addAll(map1SiteConnectedFlowPaths.getDeviceConnectedFlowPathsList());
                continue;
            }
            
            // Advances map 2 until it reaches the site equal to the map 1 site. Each skipped map 2
            // site is emitted on the way and is not visited again later.
            String map2SiteName;
            do {
                // Map 1 site exists in Map 2, start dual parsing of both maps
                Map.Entry<String, ConnectedDeviceConnectedAggregatedFlowPathsData> map2SiteEntry = map2Iterator.next();
                map2SiteName = map2SiteEntry.getKey();
                ConnectedDeviceConnectedAggregatedFlowPathsData map2SiteConnectedFlowPaths = map2SiteEntry.getValue();
                
                if (!map1SiteName.equals(map2SiteName)) {
                    // Add only Map 2 devices not present in Map 1 site
                    Collections.sort(map2SiteConnectedFlowPaths.getDeviceConnectedFlowPathsList());
                    mergedDeviceFlowPaths.addAll(map2SiteConnectedFlowPaths.getDeviceConnectedFlowPathsList());
                } else {
                    // Merge Map 1 site with Map 2 site
                    map1SiteConnectedFlowPaths.merge(map2SiteConnectedFlowPaths);
                    Collections.sort(map1SiteConnectedFlowPaths.getDeviceConnectedFlowPathsList());
                    mergedDeviceFlowPaths.addAll(map1SiteConnectedFlowPaths.getDeviceConnectedFlowPathsList());
                }
            } while (!map1SiteName.equals(map2SiteName) && map2Iterator.hasNext());
        }
        
        // Add remaining Map 2 devices not present in Map 1
        while (map2Iterator.hasNext()) {
            Map.Entry<String, ConnectedDeviceConnectedAggregatedFlowPathsData> map2SiteEntry = map2Iterator.next();
            ConnectedDeviceConnectedAggregatedFlowPathsData siteConnectedFlowPaths = map2SiteEntry.getValue();
            Collections.sort(siteConnectedFlowPaths.getDeviceConnectedFlowPathsList());
            mergedDeviceFlowPaths.addAll(siteConnectedFlowPaths.getDeviceConnectedFlowPathsList());
        }
        
        return new ConnectedDeviceConnectedAggregatedFlowPathsData(mergedDeviceFlowPaths);
    }
    
    /**
     * Groups consecutive devices of the path by site, keeping path order. A site that is left and
     * later re-entered gets a separate entry. Its first run is keyed by the plain name and later
     * runs by "name+N". Example: sites A,A,B,A give keys "A", "B", "A+2".
     */
    private static LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData>
    convertConnectedPathsToOrderedSiteGroupedFlowPathsMap(ConnectedDeviceConnectedAggregatedFlowPathsData connectedPaths,
                                                          ImmutableSet<String> allSiteNames) {
        ValidationUtils.checkNull(connectedPaths);
        ValidationUtils.checkNull(allSiteNames);
        
        Map<String, Integer> siteNameToInstancesMap = new HashMap<>();
        Map<SiteInstanceId, String> siteInstanceToSiteNameMap = new HashMap<>();
        LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> connectedPathsMap = new LinkedHashMap<>();
        
        String currentSiteName = null;
        ConnectedDeviceConnectedAggregatedFlowPathsData siteDevicePaths = null;
        
        for (DeviceConnectedAggregatedFlowPathsData deviceConnectedAggregatedFlowPathsData :
                connectedPaths.getDeviceConnectedFlowPathsList()) {
            String siteName = deviceConnectedAggregatedFlowPathsData.getSiteName();
            // The first device always starts a group, since currentSiteName is still null. Every
            // device must have a non-null site name.
            if (!siteName.equals(currentSiteName)) {
                currentSiteName = siteName;
                int instance = siteNameToInstancesMap.compute(currentSiteName, (sn, i) -> i != null ? ++i : 1);
                
                SiteInstanceId siteInstanceId = new SiteInstanceId(currentSiteName, instance);
                
                String siteInstanceName = siteInstanceToSiteNameMap.computeIfAbsent(siteInstanceId, sid -> {
                    if (instance == 1) {
                        return siteName;
                    }
                    int nameInstance = instance;
                    String instanceName = siteName + '+' + nameInstance;
                    // Skips past suffixes that equal a real site name. Example: if "A+2" is itself
                    // a site, the second run of A is keyed "A+3".
                    while (allSiteNames.contains(instanceName)) {
                        ++nameInstance;
                        instanceName = siteName + '+' + nameInstance;
                    }
                    return instanceName;
                });
                
                // 1st site instance, or next site, register
                siteDevicePaths = connectedPathsMap.computeIfAbsent(siteInstanceName,
                        currentSite -> new ConnectedDeviceConnectedAggregatedFlowPathsData());
            }
            
            siteDevicePaths.getDeviceConnectedFlowPathsList().add(deviceConnectedAggregatedFlowPathsData);
        }
        
        return connectedPathsMap;
    }
    
    private DeviceSerial getSourceIpDeviceSerial(FlowPathParameters flowPathParameters) {
        ValidationUtils.checkNull(flowPathParameters);
        
        String sourceAddress = flowPathParameters.getSourceOrServerAddressString();
        // The location is read only when hasLocation reports one. Returns null otherwise.
        IpEndpointLocationData sourceLocationData = flowIpAddressLocationResolver.hasLocation(sourceAddress, true, "") ?
                flowIpAddressLocationResolver.getLocation(sourceAddress, true, "") : null;
        
        // The source device is taken from endpoint 2 of the source segment, while the destination
        // uses endpoint 1.
        return sourceLocationData != null ? sourceLocationData.getSegmentEndpoints().getEndpoint2() : null;
    }
    
    private DeviceSerial getDestinationIpDeviceSerial(FlowPathParameters flowPathParameters) {
        ValidationUtils.checkNull(flowPathParameters);
        
        String destinationAddress = flowPathParameters.getDestinationOrClientAddressString();
        IpEndpointLocationData destinationLocationData =
                flowIpAddressLocationResolver.hasLocation(destinationAddress, false, "") ?
                        flowIpAddressLocationResolver.getLocation(destinationAddress, false, "") : null;
        return destinationLocationData != null ? destinationLocationData.getSegmentEndpoints().getEndpoint1() : null;
    }
    
    private InterfaceAttributes getInterfaceAttributes(InterfaceId interfaceId, InterfaceDirection interfaceDirection,
                                                       DeviceSerial sourceIpDevice, DeviceSerial destinationIpDevice,
                                                       boolean liveWire, String siteName) {
        ValidationUtils.checkNull(interfaceId);
        ValidationUtils.checkNull(interfaceDirection);
        ValidationUtils.checkEmptyString(siteName);
        
        DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
        String interfaceName = interfaceId.getInterfaceName();
        boolean isWan = wanService.isWanInterface(deviceSerial, interfaceName);
        String serviceProvider = getServiceProvider(deviceSerial, interfaceName);
        
        // Inbound interfaces are matched against the source endpoint device and outbound ones
        // against the destination. An unresolved endpoint is null and never matches.
        boolean isEndPointLocation =
                interfaceDirection == InterfaceDirection.IN ? Objects.equals(deviceSerial, sourceIpDevice) :
                        Objects.equals(deviceSerial, destinationIpDevice);
        
        return new InterfaceAttributes(isWan, serviceProvider, isEndPointLocation, liveWire, siteName);
    }
    
    private String getServiceProvider(DeviceSerial deviceSerial, String interfaceName) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkEmptyString(interfaceName);
        
        String serviceProviderName =
                InterfaceHelperUtils.getServiceProviderForInterface(deviceSerial, interfaceName, entityProperties);
        // "Unknown" is reported as an empty provider name.
        if ("Unknown".equals(serviceProviderName)) {
            serviceProviderName = "";
        }
        return serviceProviderName;
    }
    
    /**
     * Builds one entry per distinct connector, in first-seen order of the device map. Devices
     * whose interfaces resolve to an equal connector share one entry.
     */
    private static Map<FlowConnector<?>, ConnectorInterfaces> createFlowConnectorsDataMap(
            Map<DeviceSerial, DeviceAggregatedFlowPathData> devicesFlowPathDataMap,
            Map<InterfaceId, Ipv4Subnet> ifSubnetsMap, Map<Ipv4Subnet, GenericNetworkObject> subnetMergedCloudsMap,
            Map<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap) {
        ValidationUtils.checkNull(devicesFlowPathDataMap);
        ValidationUtils.checkNull(ifSubnetsMap);
        ValidationUtils.checkNull(subnetMergedCloudsMap);
        ValidationUtils.checkNull(interfaceIdConnectionPairsMap);
        
        Map<FlowConnector<?>, ConnectorInterfaces> flowConnectorsDataMap = new LinkedHashMap<>();
        
        for (DeviceAggregatedFlowPathData deviceAggregatedFlowPathData : devicesFlowPathDataMap.values()) {
            FlowConnector<?> inFlowConnector =
                    getInputFlowConnector(deviceAggregatedFlowPathData.getInInterfaceId(), ifSubnetsMap,
                            subnetMergedCloudsMap, interfaceIdConnectionPairsMap);
            if (inFlowConnector != null) {
                ConnectorInterfaces connectorInterfaces =
                        flowConnectorsDataMap.computeIfAbsent(inFlowConnector, flowConnector -> new ConnectorInterfaces());
                // A device's inbound interface is where traffic leaves the connector, so it is
                // stored as the connector's outbound side. Its outbound interface is likewise
                // stored as the connector's inbound side.
                connectorInterfaces.getOutboundInterfaceIds().add(deviceAggregatedFlowPathData.getInInterfaceId());
            }
            
            FlowConnector<?> outFlowConnector =
                    getOutputFlowConnector(deviceAggregatedFlowPathData.getOutInterfaceId(), ifSubnetsMap,
                            subnetMergedCloudsMap, interfaceIdConnectionPairsMap);
            if (outFlowConnector != null) {
                ConnectorInterfaces connectorInterfaces =
                        flowConnectorsDataMap.computeIfAbsent(outFlowConnector, flowConnector -> new ConnectorInterfaces());
                connectorInterfaces.getInboundInterfaceIds().add(deviceAggregatedFlowPathData.getOutInterfaceId());
            }
        }
        
        return flowConnectorsDataMap;
    }
    
    /**
     * Snapshot of all inter-device interface connections taken from the monitor model at call
     * time.
     */
    private ImmutableMap<InterfaceId, InterDeviceInterfaceIdConnection> createInterfaceIdConnectionPairsMap() {
        Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> deviceToIfConnectionsMap =
                monitorModel.getDevicesInterfaceConnectionsMap();
        return CollectionUtils.toImmutableMap(
                InterDeviceConnectionUtils.createAllInterfaceIdConnectionMap(deviceToIfConnectionsMap,
                        historicalDeviceInfoService, configManager));
    }
    
    /**
     * Indexes every subnet of each MERGED_CLOUDS object to that object. Other object types are
     * ignored.
     */
    private ImmutableMap<Ipv4Subnet, GenericNetworkObject> createMergedCloudSubnetMap() {
        ImmutableMapBuilder<Ipv4Subnet, GenericNetworkObject> subnetToMergedCloudsMap = new ImmutableMapBuilder<>();
        
        List<GenericNetworkObject> gnos = configManager.getGenericNetworkObjects();
        for (GenericNetworkObject gno : gnos) {
            if (gno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) {
                Set<Ipv4Subnet> subnets = gno.getSubnets();
                for (Ipv4Subnet subnet : subnets) {
                    subnetToMergedCloudsMap.put(subnet, gno);
                }
            }
        }
        
        return subnetToMergedCloudsMap.freeze();
    }
    
    /**
     * Resolves what feeds an inbound interface. A known subnet takes priority: the merged cloud
     * containing it if any, otherwise the subnet itself. If there is no subnet, an inter-device
     * link is used. Returns null when neither is known.
     */
    private static FlowConnector<?> getInputFlowConnector(InterfaceId inInterfaceId,
                                                          Map<InterfaceId, Ipv4Subnet> ifSubnetsMap,
                                                          Map<Ipv4Subnet, GenericNetworkObject> subnetMergedCloudsMap,
                                                          Map<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap) {
        ValidationUtils.checkNull(inInterfaceId);
        ValidationUtils.checkNull(ifSubnetsMap);
        ValidationUtils.checkNull(subnetMergedCloudsMap);
        ValidationUtils.checkNull(interfaceIdConnectionPairsMap);
        
        Ipv4Subnet subnet = ifSubnetsMap.get(inInterfaceId);
        
        if (subnet != null) {
            if (subnetMergedCloudsMap.containsKey(subnet)) {
                GenericNetworkObject mergedCloud = subnetMergedCloudsMap.get(subnet);
                return FlowConnectorFactory.newMergedCloudConnector(mergedCloud);
            } else {
                return FlowConnectorFactory.newSubnetFlowConnector(subnet);
            }
        }
        
        InterDeviceInterfaceIdConnection interDeviceConnection = interfaceIdConnectionPairsMap.get(inInterfaceId);
        if (interDeviceConnection != null) {
            // Reversed only when this interface is interface1. For a link I1(A)–I2(B), A's output
            // I1 and B's input I2 both take the forward form. Traffic B to A takes the reversed
            // form on both sides, so each pair of ends builds the same connector.
            boolean reverse = interDeviceConnection.getInterface1().equals(inInterfaceId);
            DirectionalInterDeviceInterfaceIdConnection directionalInterDeviceInterfaceIdConnection =
                    reverse ? DirectionalInterDeviceInterfaceIdConnection.fromReversedInterDeviceInterfaceIdConnection(
                            interDeviceConnection) : DirectionalInterDeviceInterfaceIdConnection.fromInterDeviceInterfaceIdConnection(interDeviceConnection);
            
            return FlowConnectorFactory.newInterDeviceFlowConnector(directionalInterDeviceInterfaceIdConnection);
        }
        
        return null;
    }
    
    /**
     * Mirror of getInputFlowConnector for outbound interfaces, with the same subnet-first priority
     * and a null result when nothing is known.
     */
    private static FlowConnector<?> getOutputFlowConnector(InterfaceId outInterfaceId,
                                                           Map<InterfaceId, Ipv4Subnet> ifSubnetsMap,
                                                           Map<Ipv4Subnet, GenericNetworkObject> subnetMergedCloudsMap,
                                                           Map<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap) {
        ValidationUtils.checkNull(outInterfaceId);
        ValidationUtils.checkNull(ifSubnetsMap);
        ValidationUtils.checkNull(subnetMergedCloudsMap);
        ValidationUtils.checkNull(interfaceIdConnectionPairsMap);
        
        Ipv4Subnet subnet = ifSubnetsMap.get(outInterfaceId);
        
        if (subnet != null) {
            if (subnetMergedCloudsMap.containsKey(subnet)) {
                GenericNetworkObject mergedCloud = subnetMergedCloudsMap.get(subnet);
                return FlowConnectorFactory.newMergedCloudConnector(mergedCloud);
            } else {
                return FlowConnectorFactory.newSubnetFlowConnector(subnet);
            }
        }
        
        InterDeviceInterfaceIdConnection interDeviceConnection = interfaceIdConnectionPairsMap.get(outInterfaceId);
        if (interDeviceConnection != null) {
            // Reversed only when this interface is interface2, the counterpart of the inbound
            // rule, so both ends of one link agree on direction.
            boolean reverse = interDeviceConnection.getInterface2().equals(outInterfaceId);
            DirectionalInterDeviceInterfaceIdConnection directionalInterDeviceInterfaceIdConnection =
                    reverse ? DirectionalInterDeviceInterfaceIdConnection.fromReversedInterDeviceInterfaceIdConnection(
                            interDeviceConnection) : DirectionalInterDeviceInterfaceIdConnection.fromInterDeviceInterfaceIdConnection(interDeviceConnection);
            
            return FlowConnectorFactory.newInterDeviceFlowConnector(directionalInterDeviceInterfaceIdConnection);
        }
        
        return null;
    }
    
    /**
     * Assigns each device on the ordered path to a site instance, counting instances the same way
     * as the grouping above but keeping the raw number. For each instance, IN maps to the first
     * device in its run and OUT to the last one.
     */
    private static SiteMappingInfo createSiteMappingInfo(List<DeviceConnectedAggregatedFlowPathsData> orderedDeviceConnections) {
        ValidationUtils.checkNull(orderedDeviceConnections);
        
        ImmutableMapBuilder<DeviceSerial, SiteInstanceId> deviceSerialToSiteInstanceIdMap = new ImmutableMapBuilder<>();
        ImmutableMapBuilder<SiteInstanceDirectionId, DeviceSerial> siteInstanceDirectionDeviceMap =
                new ImmutableMapBuilder<>();
        
        if (!orderedDeviceConnections.isEmpty()) {
            Map<String, Integer> siteNameToInstancesMap = new HashMap<>();
            String currentSiteName = null;
            int instance = 1;
            
            // Start with first device connection (orderedDeviceConnections is ordered)
            for (DeviceConnectedAggregatedFlowPathsData deviceConnection : orderedDeviceConnections) {
                if (!deviceConnection.getSiteName().equals(currentSiteName)) {
                    currentSiteName = deviceConnection.getSiteName();
                    instance = siteNameToInstancesMap.compute(currentSiteName, (sn, i) -> i != null ? ++i : 1);
                }
                
                DeviceSerial deviceSerial = deviceConnection.getDeviceSerial();
                SiteInstanceId siteInstanceId = new SiteInstanceId(currentSiteName, instance);
                
                deviceSerialToSiteInstanceIdMap.put(deviceSerial, siteInstanceId);
                // putIfAbsent keeps the first device of the run as the entry point. The OUT put
                // below overwrites on each device, so the last one wins. Example: A1,A2,B1 gives
                // A#1 IN=A1 OUT=A2 and B#1 IN=OUT=B1.
                siteInstanceDirectionDeviceMap.putIfAbsent(new SiteInstanceDirectionId(siteInstanceId,
                        InterfaceDirection.IN), deviceSerial);
                siteInstanceDirectionDeviceMap.put(
                        new SiteInstanceDirectionId(siteInstanceId, InterfaceDirection.OUT), deviceSerial);
            }
        }
        
        return new SiteMappingInfo(
                deviceSerialToSiteInstanceIdMap.freeze(),
                siteInstanceDirectionDeviceMap.freeze()
        );
    }
    
}
