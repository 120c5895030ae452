package com.melritix.lanet.server.rest.flow;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.lang.ValueRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.FlowDeviceInterfaceIds;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.qos.QosCpuUsageData;
import com.melritix.lanet.commons.core.qos.QosMemoryUsageData;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.server.core.alerts2.AlertingRegistrationManager;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.PacketInspectionSourceField;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationPathFilter;
import com.melritix.lanet.server.core.topologymanager.SiteTopologyDeviceModel;
import com.melritix.lanet.server.core.topologymanager.TopologyEntityModel;
import com.melritix.lanet.server.core.topologymanager.TopologyFlowEndpointModel;
import com.melritix.lanet.server.rest.responses.topology.application.AnalysisFlowData;
import com.melritix.lanet.server.rest.responses.topology.application.DeviceFlowData;
import com.melritix.lanet.server.rest.responses.topology.application.FlowDirectionalMetrics;
import com.melritix.lanet.server.rest.responses.topology.application.FlowNondirectionalMetrics;
import com.melritix.lanet.server.rest.responses.topology.application.QosNumberMetric;
import com.melritix.lanet.server.rest.responses.topology.application.QosStringAttribute;
import com.melritix.lanet.server.rest.responses.topology.application.QosStringAttribute.QosStringAttributeCategory;
import com.melritix.lanet.server.rest.responses.topology.application.SnmpMetric;
import com.melritix.lanet.server.rest.responses.topology.application.SnmpMetricCategory;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds per-device topology models with flow metrics for a path analysis, and registers where
 * flow endpoints sit relative to each device.
 */
public class FlowPathAnalysisSegmentsTask {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Request values for one flow path analysis. Start and end times are epoch milliseconds, and
     * nothing here checks that start precedes end.
     */
    @Immutable
    public static final class FlowPathParameters {
        private final long startTime;
        private final long endTime;
        private final String sourceOrServerAddressString;
        private final String sourceIpSiteName;
        private final String destinationOrClientAddressString;
        private final String destinationIpSiteName;
        private final String flexSearchString;
        private final ApplicationPathFilter applicationPathFilter;
        private final String omniLinkFilter;
        private final boolean useAlertingThresholds;
        private final ImmutableSet<FlowTechnologyType> flowTechnologyTypes;

        public FlowPathParameters(long startTime, long endTime, String sourceOrServerAddressString, String sourceIpSiteName, String destinationOrClientAddressString, String destinationIpSiteName, String flexSearchString, ApplicationPathFilter applicationPathFilter, String omniLinkFilter, boolean useAlertingThresholds, ImmutableSet<FlowTechnologyType> flowTechnologyTypes) {
            // The four address and site strings go through checkEmptyString and the other
            // references through checkNull. The times and the threshold flag are not validated.
            ValidationUtils.checkEmptyString(sourceOrServerAddressString);
            ValidationUtils.checkEmptyString(sourceIpSiteName);
            ValidationUtils.checkEmptyString(destinationOrClientAddressString);
            ValidationUtils.checkEmptyString(destinationIpSiteName);
            ValidationUtils.checkNull(flexSearchString);
            ValidationUtils.checkNull(applicationPathFilter);
            ValidationUtils.checkNull(omniLinkFilter);
            ValidationUtils.checkNull(flowTechnologyTypes);

            this.startTime = startTime;
            this.endTime = endTime;
            this.sourceOrServerAddressString = sourceOrServerAddressString;
            this.sourceIpSiteName = sourceIpSiteName;
            this.destinationOrClientAddressString = destinationOrClientAddressString;
            this.destinationIpSiteName = destinationIpSiteName;
            this.flexSearchString = flexSearchString;
            this.applicationPathFilter = applicationPathFilter;
            this.omniLinkFilter = omniLinkFilter;
            this.useAlertingThresholds = useAlertingThresholds;
            this.flowTechnologyTypes = flowTechnologyTypes;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public String getSourceOrServerAddressString() {
            return sourceOrServerAddressString;
        }

        public String getSourceIpSiteName() {
            return sourceIpSiteName;
        }

        public String getDestinationOrClientAddressString() {
            return destinationOrClientAddressString;
        }

        public String getDestinationIpSiteName() {
            return destinationIpSiteName;
        }

        public String getFlexSearchString() {
            return flexSearchString;
        }

        public ApplicationPathFilter getApplicationPathFilter() {
            return applicationPathFilter;
        }

        public String getOmniLinkFilter() {
            return omniLinkFilter;
        }

        public boolean isUseAlertingThresholds() {
            return useAlertingThresholds;
        }

        public ImmutableSet<FlowTechnologyType> getFlowTechnologyTypes() {
            return flowTechnologyTypes;
        }
    }

    /**
     * Interface lookups used when placing flow endpoints: the set of access-port interfaces and
     * each interface's IPv4 subnet.
     */
    @Immutable
    private static final class MonitorModelLookups {
        private final ImmutableSet<InterfaceId> accessPortInterfaces;
        private final ImmutableMap<InterfaceId, Ipv4Subnet> interfaceSubnetsMap;

        public MonitorModelLookups(ImmutableSet<InterfaceId> accessPortInterfaces, ImmutableMap<InterfaceId, Ipv4Subnet> interfaceSubnetsMap) {
            ValidationUtils.checkNull(accessPortInterfaces);
            ValidationUtils.checkNull(interfaceSubnetsMap);

            this.accessPortInterfaces = accessPortInterfaces;
            this.interfaceSubnetsMap = interfaceSubnetsMap;
        }

        public ImmutableSet<InterfaceId> getAccessPortInterfaces() {
            return accessPortInterfaces;
        }

        public ImmutableMap<InterfaceId, Ipv4Subnet> getInterfaceSubnetsMap() {
            return interfaceSubnetsMap;
        }
    }

    private final QosQueryEngine qosQueryEngine;

    private final AlertingRegistrationManager alertingRegistrationManager;
    private final FlowEndpointExtractor flowEndpointExtractor;
    private final FlowIpAddressLocationResolver flowIpAddressLocationResolver;

    private ImmutableMap<DeviceSerial, TopologyEntityModel> createEntityModelMap(
            FlowPathParameters flowPathParameters,
            List<SiteTopologyDeviceModel> deviceModels,
            Map<DeviceSerial, DeviceAggregatedFlowPathData> devicesFlowPathDataMap
    ) {
        // Builds one entity model per device, keyed by serial. As a side effect it sets each
        // device's flow data and, for omni-tagged devices, its link info. All three arguments must
        // be non-null.
        ValidationUtils.checkNull(flowPathParameters);
        ValidationUtils.checkNull(deviceModels);
        ValidationUtils.checkNull(devicesFlowPathDataMap);

        // When alerting thresholds are off, every metric object built below receives null in place
        // of the manager.
        AlertingRegistrationManager alertingRegistrationManagerToUse = flowPathParameters.isUseAlertingThresholds() ? alertingRegistrationManager : null;

        // One serial set feeds both usage queries, so CPU and memory are each fetched once for all
        // devices instead of once per device.
        Set<DeviceSerial> deviceSerials = deviceModels.stream().map(siteTopologyDeviceModel -> new DeviceSerial(siteTopologyDeviceModel.getSerial())).collect(Collectors.toSet());

        // The CPU and memory queries differ only in query type. The time range, direction and
        // other arguments must stay in step so both maps cover the same window.
        QosQueryEvent cpuUsage = qosQueryEngine.getReportDataQuery(qosQueryEngine.generateId(),
                null,
                null,
                deviceSerials,
                com.melritix.lanet.commons.domain.device.InterfaceDirection.INPUT,
                QosQueryType.CPU_USAGE,
                flowPathParameters.getStartTime(),
                flowPathParameters.getEndTime(),
                2000,
                false
        );
        // Every row of the CPU query is cast to QosCpuUsageData, and a row of another type throws
        // a ClassCastException. Devices without a row get no entry, so the lookup further down
        // returns null for them.
        ImmutableMap<DeviceSerial, Integer> deviceCpuUsageMap = cpuUsage.getUsage().stream().map(o -> (QosCpuUsageData) o).collect(ImmutableCollectors.toImmutableMap(QosCpuUsageData::getDeviceSerial, QosCpuUsageData::getCpuUsage));

        QosQueryEvent memUsage = qosQueryEngine.getReportDataQuery(qosQueryEngine.generateId(),
                null,
                null,
                deviceSerials,
                com.melritix.lanet.commons.domain.device.InterfaceDirection.INPUT,
                QosQueryType.MEMORY_USAGE,
                flowPathParameters.getStartTime(),
                flowPathParameters.getEndTime(),
                2000,
                false
        );
        ImmutableMap<DeviceSerial, Integer> deviceMemoryUsageMap = memUsage.getUsage().stream().map(o -> (QosMemoryUsageData) o).collect(ImmutableCollectors.toImmutableMap(QosMemoryUsageData::getDeviceSerial, QosMemoryUsageData::getMemoryUsage));

        // The parameters hold epoch milliseconds. These Instants bound the packet inspection link
        // info.
        Instant start = Instant.ofEpochMilli(flowPathParameters.getStartTime());
        Instant end   = Instant.ofEpochMilli(flowPathParameters.getEndTime());

        ImmutableMapBuilder<DeviceSerial, TopologyEntityModel> entityModelMap = new ImmutableMapBuilder<>();

        for (SiteTopologyDeviceModel device : deviceModels) {

            DeviceSerial deviceSerial = new DeviceSerial(device.getSerial());

            // The map holds the same device instance that the rest of this loop mutates. The link
            // info and flow data set below are therefore visible through the returned map.
            entityModelMap.put(deviceSerial, device);

            // omni-tagged devices get packet inspection link info for the queried time range
            if (device.isTaggedOmni()) {
                device.setLinkInfo(new PacketInspectionSourceField(device.getIp(), start, end, flowPathParameters.getOmniLinkFilter()));
            }

            DeviceAggregatedFlowPathData deviceAggregatedFlowPathData = devicesFlowPathDataMap.get(deviceSerial);
            // Every device in deviceModels needs an entry in devicesFlowPathDataMap. A missing
            // serial gives null here, the next call throws a NullPointerException, and the whole
            // map build is aborted.
            FlowDeviceInterfaceIds deviceIfIds = new FlowDeviceInterfaceIds(deviceAggregatedFlowPathData.getInInterfaceId(), deviceAggregatedFlowPathData.getOutInterfaceId());

            // Both directional metric sets and the nondirectional metrics are all read from this
            // one out-side aggregated segment.
            final AggregatedSegmentData aggregatedSegmentData = deviceAggregatedFlowPathData.getOutAggregatedSegmentData();

            FlowDirectionalMetrics in = new FlowDirectionalMetrics(
                    aggregatedSegmentData.getTotalInBytes(),
                    aggregatedSegmentData.getInBitRate(),
                    aggregatedSegmentData.getInUtilization(),
                    aggregatedSegmentData.getMaxInJitter() != null ? (aggregatedSegmentData.getMaxInJitter() / 1000.0 ) : null,
                    aggregatedSegmentData.getTotalInPacketLossPercentage(),
                    alertingRegistrationManagerToUse
            );

            FlowDirectionalMetrics out = new FlowDirectionalMetrics(
                    aggregatedSegmentData.getTotalOutBytes(),
                    aggregatedSegmentData.getOutBitRate(),
                    aggregatedSegmentData.getOutUtilization(),
                    aggregatedSegmentData.getMaxOutJitter() != null ? ( aggregatedSegmentData.getMaxOutJitter() / 1000.0 ) : null,
                    aggregatedSegmentData.getTotalOutPacketLossPercentage(),
                    alertingRegistrationManagerToUse
            );

            FlowNondirectionalMetrics biDir = new FlowNondirectionalMetrics(
                    aggregatedSegmentData.getNetworkDelay(),
                    aggregatedSegmentData.getApplicationDelay(),
                    aggregatedSegmentData.getRetransmissions(),
                    alertingRegistrationManagerToUse
            );

            Integer           cpu                 = deviceCpuUsageMap.get(deviceSerial);
            Integer           mem                 = deviceMemoryUsageMap.get(deviceSerial);
            String            applicationNames    = aggregatedSegmentData.getApplicationNames();
            String            dscpValues          = aggregatedSegmentData.getDscpValues();
            String            vnNames             = aggregatedSegmentData.getVnNames();
            String            groupTags           = aggregatedSegmentData.getGroupTags();
            String            vrf                 = aggregatedSegmentData.getVrfs();

            Map<SnmpMetricCategory, QosNumberMetric> qosNumberMetrics = new HashMap<>();
            // A device with no usage row lacks the CPU or memory metric entirely instead of
            // carrying a zero.
            if (cpu != null) {
                qosNumberMetrics.put(SnmpMetricCategory.CPU_USAGE, new SnmpMetric(SnmpMetricCategory.CPU_USAGE, cpu));
            }

            if (mem != null) {
                qosNumberMetrics.put(SnmpMetricCategory.MEMORY_USAGE, new SnmpMetric(SnmpMetricCategory.MEMORY_USAGE, mem));
            }

            Map<QosStringAttributeCategory, QosStringAttribute> qosStringMetrics = new HashMap<>();
            // Both QoS policy attributes are always put. The string attributes below are added
            // only when non-null and not blank, so whitespace-only values are left out too.
            qosStringMetrics.put(QosStringAttributeCategory.IN_QOS_POLICY,  getInQoSPolicy(deviceIfIds));
            qosStringMetrics.put(QosStringAttributeCategory.OUT_QOS_POLICY, getOutQoSPolicy(deviceIfIds));

            if (applicationNames != null && !applicationNames.isBlank()) {
                qosStringMetrics.put(QosStringAttributeCategory.APPLICATION, new QosStringAttribute(QosStringAttributeCategory.APPLICATION, applicationNames));
            }

            if (dscpValues != null && !dscpValues.isBlank()) {
                qosStringMetrics.put(QosStringAttributeCategory.DSCP, new QosStringAttribute(QosStringAttributeCategory.DSCP, dscpValues));
            }

            if (vnNames != null && !vnNames.isBlank()) {
                qosStringMetrics.put(QosStringAttributeCategory.VN_NAME, new QosStringAttribute(QosStringAttributeCategory.VN_NAME, vnNames));
            }

            if (groupTags != null && ! groupTags.isBlank()) {
                qosStringMetrics.put(QosStringAttributeCategory.GROUP_TAG, new QosStringAttribute(QosStringAttributeCategory.GROUP_TAG, groupTags));
            }

            if (vrf != null && ! vrf.isBlank()) {
                qosStringMetrics.put(QosStringAttributeCategory.VRF, new QosStringAttribute(QosStringAttributeCategory.VRF, vrf));
            }

            DeviceFlowData deviceFlowData = new DeviceFlowData(deviceIfIds.getInInterfaceId().getInterfaceName(), deviceIfIds.getOutInterfaceId().getInterfaceName(), in, out, biDir, new AnalysisFlowData(qosNumberMetrics, qosStringMetrics));
            device.setData(deviceFlowData);
        }

        return entityModelMap.freeze();
    }


    // An interface index of Integer.MAX_VALUE marks traffic local to the device itself.
    private void registerPotentialEndpointLocations(DeviceSerial deviceSerial, Integer inInterfaceIndex, Integer outInterfaceIndex, InterfaceId inInterfaceId, InterfaceId outInterfaceId, FlexDataEntry flexDataEntry, Set<InterfaceId> accessPortInterfaces, Map<InterfaceId, Ipv4Subnet> ifSubnetsMap) {
        // Each side is handled only when both its index and its id are present. At most one
        // location is registered per side, checked in this order: device-local, then subnet, then
        // access port. Capacity stays null and the label stays empty for every registration here.
        Long capacity = null;

        // The null check must come first. Comparing the index with Integer.MAX_VALUE unboxes it,
        // which would throw on null.
        if ((inInterfaceIndex != null) && inInterfaceId != null) {
            if (inInterfaceIndex == Integer.MAX_VALUE) {
                TopologyFlowEndpointModel sourceAddress = flowEndpointExtractor.getSourceEndpoint(TopologyUtils.getEndpointId(deviceSerial), flexDataEntry);

                if (sourceAddress != null) {
                    // Source registrations put the address before the device, use direction IN and
                    // pass true. Destination registrations reverse the order, use OUT and pass
                    // false.
                    DirectionalSegmentEndpoints segmentsEndpoints = new DirectionalSegmentEndpoints(sourceAddress, deviceSerial, FlowSegmentDirection.IN);
                    flowIpAddressLocationResolver.addLocation(sourceAddress.getName(), true, LocationType.DEVICE_LOCAL, segmentsEndpoints, capacity, "", flexDataEntry);
                }
            } else {
                // The subnet check takes precedence over the access-port check. An interface
                // listed in both is only tested against its subnet, and an address outside that
                // subnet registers no location at all.
                if (ifSubnetsMap.containsKey(inInterfaceId)) {
                    Ipv4Subnet subnet = ifSubnetsMap.get(inInterfaceId);
                    TopologyFlowEndpointModel sourceAddress = flowEndpointExtractor.getSourceEndpoint(TopologyUtils.getEndpointId(deviceSerial), flexDataEntry);

                    // An endpoint named "Other" is skipped only on this subnet path. The
                    // device-local and access-port branches still register it.
                    if (sourceAddress != null && ! "Other".equals(sourceAddress.getName())) {
                        DirectionalSegmentEndpoints segmentsEndpoints = new DirectionalSegmentEndpoints(sourceAddress, deviceSerial, FlowSegmentDirection.IN);

                        try {

                            IpAddressRange subnetIpRange =  IpAddressRange.newIpSubnetInstance(subnet.getNetworkAddress(), (short) subnet.getSubnetMaskBitCount());
                            IpAddressRange ipRange = IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, sourceAddress.getName());

                            if (subnetIpRange.contains((ValueRange) ipRange)) {
                                flowIpAddressLocationResolver.addLocation(sourceAddress.getName(), true, LocationType.SUBNET, segmentsEndpoints, capacity, "", flexDataEntry);
                            }
                        } catch (ParseException pe) {
                            LOGGER.error("Unable to parse " + sourceAddress.getName(), pe);
                        }
                    }
                } else if (accessPortInterfaces.contains(inInterfaceId)) {
                    TopologyFlowEndpointModel sourceAddress = flowEndpointExtractor.getSourceEndpoint(TopologyUtils.getEndpointId(deviceSerial), flexDataEntry);
                    if (sourceAddress != null) {
                        DirectionalSegmentEndpoints segmentsEndpoints = new DirectionalSegmentEndpoints(sourceAddress, deviceSerial, FlowSegmentDirection.IN);
                        flowIpAddressLocationResolver.addLocation(sourceAddress.getName(), true, LocationType.ACCESS_PORT, segmentsEndpoints, capacity, "", flexDataEntry);
                    }
                }
            }
        }

        if ((outInterfaceIndex != null) && outInterfaceId != null) {
            if (outInterfaceIndex == Integer.MAX_VALUE) {
                TopologyFlowEndpointModel destinationAddress = flowEndpointExtractor.getDestinationEndpoint(TopologyUtils.getEndpointId(deviceSerial), flexDataEntry);
                if (destinationAddress != null) {
                    DirectionalSegmentEndpoints segmentsEndpoints = new DirectionalSegmentEndpoints(deviceSerial, destinationAddress, FlowSegmentDirection.OUT);
                    flowIpAddressLocationResolver.addLocation(destinationAddress.getName(), false, LocationType.DEVICE_LOCAL, segmentsEndpoints, capacity, "", flexDataEntry);
                }
            } else {
                // The out side follows the same precedence: subnet first, then access port, with
                // no fallback between them.
                if (ifSubnetsMap.containsKey(outInterfaceId)) {
                    Ipv4Subnet subnet = ifSubnetsMap.get(outInterfaceId);
                    TopologyFlowEndpointModel destinationAddress = flowEndpointExtractor.getDestinationEndpoint(TopologyUtils.getEndpointId(deviceSerial), flexDataEntry);
                    if (destinationAddress != null && ! "Other".equals(destinationAddress.getName()) ) {
                        try {

                            IpAddressRange subnetIpRange =  IpAddressRange.newIpSubnetInstance(subnet.getNetworkAddress(), (short) subnet.getSubnetMaskBitCount());
                            IpAddressRange ipRange = IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, destinationAddress.getName());

                            if (subnetIpRange.contains((ValueRange) ipRange)) {
                                DirectionalSegmentEndpoints segmentsEndpoints = new DirectionalSegmentEndpoints(deviceSerial, destinationAddress, FlowSegmentDirection.OUT);
                                flowIpAddressLocationResolver.addLocation(destinationAddress.getName(), false, LocationType.SUBNET, segmentsEndpoints, capacity, "", flexDataEntry);
                            }
                        }
                        catch (ParseException pe) {
                            LOGGER.error("Unable to parse " + destinationAddress.getName(), pe);
                        }
                    }
                } else if (accessPortInterfaces.contains(outInterfaceId)) {
                    TopologyFlowEndpointModel destinationAddress = flowEndpointExtractor.getDestinationEndpoint(TopologyUtils.getEndpointId(deviceSerial), flexDataEntry);
                    if (destinationAddress != null) {
                        DirectionalSegmentEndpoints segmentsEndpoints = new DirectionalSegmentEndpoints(deviceSerial, destinationAddress.getName(), FlowSegmentDirection.OUT);
                        flowIpAddressLocationResolver.addLocation(destinationAddress.getName(), false, LocationType.ACCESS_PORT, segmentsEndpoints, capacity, "", flexDataEntry);
                    }
                }
            }
        }
    }
}
