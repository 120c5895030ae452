package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.server.core.alerts2.AlertingRegistrationManager;
import com.melritix.lanet.server.core.topologymanager.SiteTopologyServiceProviderModel;
import com.melritix.lanet.server.core.topologymanager.TopologyEntityModel;
import com.melritix.lanet.server.rest.responses.topology.application.FlowSegment;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

public class FlowPathAnalysisSegmentsTask {

    /**
     * Key for one instance of a site along the path. The same site name with a different instance
     * number is a distinct key, since equals and hashCode use both fields.
     */
    @Immutable
    private static class SiteInstanceId {

        private final String siteName;

        private final int instance;

        public SiteInstanceId(String siteName, int instance) {
            // Rejects an empty site name at construction. equals dereferences siteName and depends
            // on it having been set here.
            ValidationUtils.checkEmptyString(siteName);
            this.siteName = siteName;
            this.instance = instance;
        }

        public String getSiteName() {
            return this.siteName;
        }

        public int getInstance() {
            return this.instance;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SiteInstanceId)) return false;
            SiteInstanceId that = (SiteInstanceId) o;
            return this.instance == that.instance && this.siteName.equals(that.siteName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.siteName, this.instance);
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName() + "[siteName=" + this.siteName + ", instance=" + this.instance + "]";
        }

    }

    /**
     * Creates the flow path segments.
     */
    private static ImmutableList<FlowSegment> createFlowPathSegments(
            FlowPathParameters flowPathParameters,
            ImmutableMap<DeviceSerial, TopologyEntityModel> deviceTopologyModelsMap,
            ImmutableMap<DeviceSerial, DeviceAggregatedFlowPathData> devicesFlowPathDataMap,
            List<DeviceConnectedAggregatedFlowPathsData> orderedDeviceConnections,
            List<FlowConnectorPath> connectedFlowPathDataList,
            AlertingRegistrationManager alertingRegistrationManager,
            SitesServiceProviderInstanceManager sitesServiceProviderInstanceManager,
            SiteMappingInfo siteMappingInfo
    ) {

        ValidationUtils.checkNull(flowPathParameters);
        ValidationUtils.checkNull(deviceTopologyModelsMap);
        ValidationUtils.checkNull(devicesFlowPathDataMap);
        ValidationUtils.checkNull(orderedDeviceConnections);
        ValidationUtils.checkNull(connectedFlowPathDataList);
        ValidationUtils.checkNull(sitesServiceProviderInstanceManager);
        ValidationUtils.checkNull(siteMappingInfo);

        ImmutableListBuilder<FlowSegment> flowSegments = new ImmutableListBuilder<>();

        // Holds the connectors that have already produced WAN segments. A connector can show up in
        // the OUT map of one device and the IN map of the next, and this set keeps it from being
        // emitted twice. A connector is added only when it yielded segments, so one that yields
        // none can still get a plain segment in step 2.
        Set<FlowConnectorPath> processedFlowPathData = new HashSet<>();

        // 1. Create flow segments for joining the different steps of the complete flow path.
        if (!orderedDeviceConnections.isEmpty()) {

            boolean isFirst = true;

            for (Iterator<DeviceConnectedAggregatedFlowPathsData> iterator = orderedDeviceConnections.iterator(); iterator.hasNext(); ) {

                DeviceConnectedAggregatedFlowPathsData deviceConnectedAggregatedFlowPathsData = iterator.next();

                DeviceSerial deviceSerial = deviceConnectedAggregatedFlowPathsData.getDeviceSerial();

                // Used only to pick the service provider model for the first and last device's WAN
                // segments.
                SiteInstanceId siteInstanceId = siteMappingInfo.getSiteInstanceId(deviceSerial);

                InterfaceAttributes inInterfaceAttributes = deviceConnectedAggregatedFlowPathsData.getInInterfaceAttributes();

                // 1.1 When we are on the first device, check if there is an IN WAN flow segment to add.
                if (isFirst) {
                    isFirst = false;
                    String sourceIpSiteName = flowPathParameters.getSourceIpSiteName();
                    // sourceIpSiteName is the receiver of equals, so it must not be null. The
                    // segment is skipped when the flow source already sits in the same site as the
                    // WAN interface.
                    if (inInterfaceAttributes != null && inInterfaceAttributes.isWan() && !sourceIpSiteName.equals(inInterfaceAttributes.getSiteName())) {
                        SiteTopologyServiceProviderModel inServiceProvider = sitesServiceProviderInstanceManager.getSiteServiceProviderModel(
                                inInterfaceAttributes.getServiceProvider(),
                                siteInstanceId,
                                deviceSerial,
                                InterfaceDirection.IN
                        );
                        DirectionalSegmentEndpoints endpoints = new DirectionalSegmentEndpoints(inServiceProvider, deviceSerial, FlowSegmentDirection.IN);
                        AggregatedSegmentData inAggregatedSegmentData = deviceConnectedAggregatedFlowPathsData.getInAggregatedSegmentData();
                        flowSegments.add(TopologyUtils.createFlowSegment(endpoints, FlowSegmentDirection.IN, inAggregatedSegmentData, true, alertingRegistrationManager));
                    }

                }

                // 1.2 Add the segments of the IN connected interfaces of the current device.
                if (inInterfaceAttributes != null && inInterfaceAttributes.isWan()) {
                    Map<InterfaceId, FlowConnectorPath> inInterfacesConnectedMap = deviceConnectedAggregatedFlowPathsData.getInInterfacesConnectedMap();
                    if (!inInterfacesConnectedMap.isEmpty()) {
                        for (FlowConnectorPath flowConnectorPath : inInterfacesConnectedMap.values()) {
                            if (!processedFlowPathData.contains(flowConnectorPath)) {
                                ImmutableList<FlowSegment> connectedWanFlowSegments = processWanConnectedInterfaces(
                                        flowPathParameters,
                                        flowConnectorPath,
                                        devicesFlowPathDataMap,
                                        sitesServiceProviderInstanceManager,
                                        siteMappingInfo,
                                        alertingRegistrationManager
                                );
                                if (!connectedWanFlowSegments.isEmpty()) {
                                    processedFlowPathData.add(flowConnectorPath);
                                    flowSegments.addAll(connectedWanFlowSegments);
                                }
                            }
                        }
                    }
                }

                InterfaceAttributes outInterfaceAttributes = deviceConnectedAggregatedFlowPathsData.getOutInterfaceAttributes();

                // 1.3 When we are on the last device, check if there is an OUT WAN flow segment to add.
                boolean isLast = !iterator.hasNext();
                if (isLast) {
                    String destinationIpSiteName = flowPathParameters.getDestinationIpSiteName();
                    // Same rule as the first device: destinationIpSiteName must not be null, and
                    // no segment is added when the destination is in the interface's own site.
                    if (outInterfaceAttributes != null && outInterfaceAttributes.isWan() && !destinationIpSiteName.equals(outInterfaceAttributes.getSiteName())) {
                        SiteTopologyServiceProviderModel outServiceProvider = sitesServiceProviderInstanceManager.getSiteServiceProviderModel(
                                outInterfaceAttributes.getServiceProvider(),
                                siteInstanceId,
                                deviceSerial,
                                InterfaceDirection.OUT
                        );
                        DirectionalSegmentEndpoints endpoints = new DirectionalSegmentEndpoints(deviceSerial, outServiceProvider, FlowSegmentDirection.OUT);
                        AggregatedSegmentData outAggregatedSegmentData = deviceConnectedAggregatedFlowPathsData.getOutAggregatedSegmentData();
                        flowSegments.add(TopologyUtils.createFlowSegment(endpoints, FlowSegmentDirection.OUT, outAggregatedSegmentData, true, alertingRegistrationManager));
                    }
                }

                // 1.4 Same for the OUT connected interfaces of the current device.
                if (outInterfaceAttributes != null && outInterfaceAttributes.isWan()) {
                    Map<InterfaceId, FlowConnectorPath> outInterfacesConnectedMap = deviceConnectedAggregatedFlowPathsData.getOutInterfacesConnectedMap();
                    if (!outInterfacesConnectedMap.isEmpty()) {
                        for (FlowConnectorPath flowConnectorPath : outInterfacesConnectedMap.values()) {
                            if (!processedFlowPathData.contains(flowConnectorPath)) {
                                ImmutableList<FlowSegment> connectedWanFlowSegments = processWanConnectedInterfaces(
                                        flowPathParameters,
                                        flowConnectorPath,
                                        devicesFlowPathDataMap,
                                        sitesServiceProviderInstanceManager,
                                        siteMappingInfo,
                                        alertingRegistrationManager
                                );
                                if (!connectedWanFlowSegments.isEmpty()) {
                                    processedFlowPathData.add(flowConnectorPath);
                                    flowSegments.addAll(connectedWanFlowSegments);
                                }
                            }
                        }
                    }
                }

            }

            // 2. Add other flow segments found in the list of all connections
            // but not yet added into the processed set.
            for (FlowConnectorPath flowConnectorPath : connectedFlowPathDataList) {
                if (!processedFlowPathData.contains(flowConnectorPath)) {
                    FlowConnector<?> flowConnector = flowConnectorPath.getFlowConnector();
                    // InterDeviceConnectionFlowConnector never yields WAN segments in
                    // processWanConnectedInterfaces. So when both of its interface ids are set, it
                    // always gets its segment here.
                    if (flowConnector instanceof MergedCloudFlowConnector || flowConnector instanceof SubnetFlowConnector || flowConnector instanceof InterDeviceConnectionFlowConnector) {
                        InterfaceId outInterfaceId = flowConnectorPath.getOutInterfaceId();
                        InterfaceId inInterfaceId = flowConnectorPath.getInInterfaceId();
                        if (outInterfaceId != null && inInterfaceId != null) {
                            DirectionalSegmentEndpoints endpoints = new DirectionalSegmentEndpoints(outInterfaceId.getDeviceSerial(), inInterfaceId.getDeviceSerial(), FlowSegmentDirection.OUT);
                            DeviceSerial outDeviceSerial = outInterfaceId.getDeviceSerial();
                            DeviceAggregatedFlowPathData outDeviceAggregatedFlowPathData = devicesFlowPathDataMap.get(outDeviceSerial);
                            AggregatedSegmentData outAggregatedSegmentData = outDeviceAggregatedFlowPathData.getOutAggregatedSegmentData();
                            flowSegments.add(TopologyUtils.createFlowSegment(endpoints, FlowSegmentDirection.OUT, outAggregatedSegmentData, true, alertingRegistrationManager));
                        }
                    }
                }
            }

        }

        // Immutable result. It is empty when there are no ordered device connections.
        return flowSegments.freeze();

    }

    /**
     * Common flow segments processing for flow connectors between LETs or to cloud (flow segment and WAN services segments).
     */
    private static ImmutableList<FlowSegment> processWanConnectedInterfaces(
            FlowPathParameters flowPathParameters,
            FlowConnectorPath flowConnectorPath,
            Map<DeviceSerial, DeviceAggregatedFlowPathData> devicesFlowPathDataMap,
            SitesServiceProviderInstanceManager sitesServiceProviderInstanceManager,
            SiteMappingInfo siteMappingInfo,
            AlertingRegistrationManager alertingRegistrationManager
    ) {
        ValidationUtils.checkNull(flowPathParameters);
        ValidationUtils.checkNull(flowConnectorPath);
        ValidationUtils.checkNull(devicesFlowPathDataMap);
        ValidationUtils.checkNull(sitesServiceProviderInstanceManager);
        ValidationUtils.checkNull(siteMappingInfo);

        FlowConnector<?> flowConnector = flowConnectorPath.getFlowConnector();

        InterfaceId outInterfaceId = flowConnectorPath.getOutInterfaceId();
        // Each lookup is guarded on the previous one, so a missing id or device entry ends as null
        // rather than throwing. The out side uses the out device's OUT attributes, and the in side
        // uses the in device's IN attributes.
        DeviceSerial outDeviceSerial = outInterfaceId != null ? outInterfaceId.getDeviceSerial() : null;
        DeviceAggregatedFlowPathData outDeviceAggregatedFlowPathData = outDeviceSerial != null ? devicesFlowPathDataMap.get(outDeviceSerial) : null;
        InterfaceAttributes outInterfaceAttributes = outDeviceAggregatedFlowPathData != null ? outDeviceAggregatedFlowPathData.getOutInterfaceAttributes() : null;

        InterfaceId inInterfaceId = flowConnectorPath.getInInterfaceId();
        DeviceSerial inDeviceSerial = inInterfaceId != null ? inInterfaceId.getDeviceSerial() : null;
        DeviceAggregatedFlowPathData inDeviceAggregatedFlowPathData = inDeviceSerial != null ? devicesFlowPathDataMap.get(inDeviceSerial) : null;
        InterfaceAttributes inInterfaceAttributes = inDeviceAggregatedFlowPathData != null ? inDeviceAggregatedFlowPathData.getInInterfaceAttributes() : null;

        // If either side is missing its interface, device data or attributes, the result is an
        // empty list, and the caller then leaves the connector unprocessed.
        if (!ValidationUtils.isAllNonNull(outInterfaceId, outInterfaceAttributes, outDeviceAggregatedFlowPathData, inInterfaceId, inInterfaceAttributes, inDeviceAggregatedFlowPathData)) {
            return CollectionUtils.toImmutableList(new FlowSegment[0]);
        }

        // Wan services segments are only created for SubnetFlowConnector or MergedCloudFlowConnector
        if (!(flowConnector instanceof MergedCloudFlowConnector || flowConnector instanceof SubnetFlowConnector)) {
            return CollectionUtils.toImmutableList(new FlowSegment[0]);
        }

        // At least one of the interfaces should be a wan interface
        if (!outInterfaceAttributes.isWan() && !inInterfaceAttributes.isWan()) {
            return CollectionUtils.toImmutableList(new FlowSegment[0]);
        }
        // And we should not have both extremities belonging to the same site
        if (outInterfaceAttributes.getSiteName().equals(inInterfaceAttributes.getSiteName())) {
            return CollectionUtils.toImmutableList(new FlowSegment[0]);
        }

        ImmutableListBuilder<FlowSegment> flowSegments = new ImmutableListBuilder<>();

        // When the out interface is a WAN one, add the OUT flow segment from its device to its service provider.
        AggregatedSegmentData outAggregatedSegmentData = outDeviceAggregatedFlowPathData.getOutAggregatedSegmentData();
        // Stays null unless the out interface is WAN. That null is what selects the out device,
        // rather than a provider, as the start of the later segments.
        SiteTopologyServiceProviderModel outServiceProvider = null;
        if (outInterfaceAttributes.isWan()) {
            SiteInstanceId outSiteInstanceId = siteMappingInfo.getSiteInstanceId(outDeviceSerial);
            outServiceProvider = sitesServiceProviderInstanceManager.getSiteServiceProviderModel(
                    outInterfaceAttributes.getServiceProvider(),
                    outSiteInstanceId,
                    outDeviceSerial,
                    InterfaceDirection.OUT
            );
            DirectionalSegmentEndpoints endpoints = new DirectionalSegmentEndpoints(outDeviceSerial, outServiceProvider, FlowSegmentDirection.OUT);
            flowSegments.add(TopologyUtils.createFlowSegment(endpoints, FlowSegmentDirection.OUT, outAggregatedSegmentData, true, alertingRegistrationManager));
        }

        AggregatedSegmentData inAggregatedSegmentData = inDeviceAggregatedFlowPathData.getInAggregatedSegmentData();

        // 1. The in interface is a WAN one with a service provider other than the one of the out interface.
        if (inInterfaceAttributes.isWan() && !inInterfaceAttributes.getServiceProvider().equals(outInterfaceAttributes.getServiceProvider())) {
            SiteInstanceId siteInstanceId = siteMappingInfo.getSiteInstanceId(inDeviceSerial);
            // 2. The IN side is the service provider of the in interface
            SiteTopologyServiceProviderModel inServiceProvider = sitesServiceProviderInstanceManager.getSiteServiceProviderModel(
                    inInterfaceAttributes.getServiceProvider(),
                    siteInstanceId,
                    inDeviceSerial,
                    InterfaceDirection.IN
            );
            DirectionalSegmentEndpoints endpoints;
            // 3. The OUT side could be either:
            if (outServiceProvider != null) {
                // 3.1 The service provider of the out interface when it is a WAN interface.
                endpoints = new DirectionalSegmentEndpoints(outServiceProvider, inServiceProvider, FlowSegmentDirection.OUT);
            } else {
                // 3.2 The out interface device itself otherwise.
                endpoints = new DirectionalSegmentEndpoints(outDeviceSerial, inServiceProvider, FlowSegmentDirection.OUT);
            }
            // The provider-to-provider segment carries the out device's OUT data. The final hop
            // into the in device carries the in device's IN data.
            flowSegments.add(TopologyUtils.createFlowSegment(endpoints, FlowSegmentDirection.OUT, outAggregatedSegmentData, true, alertingRegistrationManager));
            // 4. We also add the IN flow segment from the SP to the in interface.
            endpoints = new DirectionalSegmentEndpoints(inServiceProvider, inDeviceSerial, FlowSegmentDirection.IN);
            flowSegments.add(TopologyUtils.createFlowSegment(endpoints, FlowSegmentDirection.IN, inAggregatedSegmentData, true, alertingRegistrationManager));

        } else {
            // Covers an in interface that is not WAN, or a WAN in interface sharing the out
            // provider. Only the out provider can link to the in device here, so nothing is added
            // when the out interface is not WAN.
            if (outServiceProvider != null) {
                // 5. In case the out interface has a SP, add the IN flow segment from that SP to the in interface device.
                DirectionalSegmentEndpoints endpoints = new DirectionalSegmentEndpoints(outServiceProvider, inDeviceSerial, FlowSegmentDirection.IN);
                flowSegments.add(TopologyUtils.createFlowSegment(endpoints, FlowSegmentDirection.IN, inAggregatedSegmentData, true, alertingRegistrationManager));
            }
        }

        return flowSegments.freeze();

    }

    /**
     * Builds the path entities in order. A device that starts its site instance is preceded by
     * that instance's IN providers, and a device that ends it is followed by the OUT providers. A
     * device that both starts and ends the instance gets both lists.
     */
    private static ImmutableList<TopologyEntityModel> createOrderedEntities(
            Map<DeviceSerial, TopologyEntityModel> deviceTopologyModelsMap,
            List<DeviceConnectedAggregatedFlowPathsData> orderedDeviceConnections,
            SitesServiceProviderInstanceManager sitesServiceProviderInstanceManager,
            SiteMappingInfo siteMappingInfo
    ) {
        ValidationUtils.checkNull(deviceTopologyModelsMap);
        ValidationUtils.checkNull(orderedDeviceConnections);
        ValidationUtils.checkNull(sitesServiceProviderInstanceManager);
        ValidationUtils.checkNull(siteMappingInfo);

        ImmutableListBuilder<TopologyEntityModel> entities = new ImmutableListBuilder<>();
        for (DeviceConnectedAggregatedFlowPathsData deviceConnectedAggregatedFlowPathsData : orderedDeviceConnections) {
            DeviceSerial deviceSerial = deviceConnectedAggregatedFlowPathsData.getDeviceSerial();
            SiteInstanceId siteInstanceId = siteMappingInfo.getSiteInstanceId(deviceSerial);
            if (siteMappingInfo.isSiteInstanceStart(siteInstanceId, deviceSerial)) {
                entities.addAll(sitesServiceProviderInstanceManager.getSiteServiceProviderModels(siteInstanceId, InterfaceDirection.IN));
            }
            entities.add(deviceTopologyModelsMap.get(deviceSerial));
            if (siteMappingInfo.isSiteInstanceEnd(siteInstanceId, deviceSerial)) {
                entities.addAll(sitesServiceProviderInstanceManager.getSiteServiceProviderModels(siteInstanceId, InterfaceDirection.OUT));
            }
        }
        return entities.freeze();

    }

}
