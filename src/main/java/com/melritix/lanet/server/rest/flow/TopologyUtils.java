/*
 * Static helpers for topology flow responses. createFlowSegment turns a segment's aggregated data
 * into a FlowSegment that holds metrics for one direction, delay and retransmission metrics, and
 * non-blank QoS string attributes. The segment's status is the worst across these values, and it
 * can optionally include a copy of its data sources. getEndpointId produces the string ids used as
 * a segment's two ends. getInterfaceCapacitiesMapInKbps selects the input or output capacity map
 * by direction.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.domain.FlowStatus;
import com.melritix.lanet.server.core.alerts2.AlertingRegistrationManager;
import com.melritix.lanet.server.core.topologymanager.SiteTopologyServiceProviderModel;
import com.melritix.lanet.server.core.topologymanager.TopologyFlowEndpointModel;
import com.melritix.lanet.server.rest.responses.topology.application.AnalysisFlowData;
import com.melritix.lanet.server.rest.responses.topology.application.FlowDataWithQosInfo;
import com.melritix.lanet.server.rest.responses.topology.application.FlowDirectionalMetrics;
import com.melritix.lanet.server.rest.responses.topology.application.FlowNondirectionalMetrics;
import com.melritix.lanet.server.rest.responses.topology.application.FlowSegment;
import com.melritix.lanet.server.rest.responses.topology.application.QosStringAttribute;
import com.melritix.lanet.server.rest.responses.topology.application.QosStringAttribute.QosStringAttributeCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopologyUtils {

    /**
     * Jitter values are divided by this; for example, a maximum jitter of 2500 becomes 2.5.
     */
    public static final double JITTER_MULTIPLIER = 1000.0;

    private TopologyUtils() {
        //private Constructor, This class is used only get static method
    }

    /**
     * Same as the full overload with a null flow id.
     */
    public static FlowSegment createFlowSegment(DirectionalSegmentEndpoints endpoints,
            FlowSegmentDirection flowDirection, AggregatedSegmentData aggregatedSegmentData, boolean includeSource,
            AlertingRegistrationManager alertingRegistrationManager) {
        return createFlowSegment(endpoints, flowDirection, null, aggregatedSegmentData, includeSource,
                alertingRegistrationManager);
    }

    /**
     * Exactly one of the in and out metrics is non-null. IN fills the inbound metrics, and any
     * other direction value, including null, fills the outbound ones. Jitter is truncated to a
     * long before division, so 2500.9 becomes 2.5, and a null jitter stays null. Throws
     * IllegalArgumentException when either endpoint has an unsupported type.
     */
    public static FlowSegment createFlowSegment(DirectionalSegmentEndpoints endpoints,
            FlowSegmentDirection flowDirection, StringsMap flowId, AggregatedSegmentData aggregatedSegmentData,
            boolean includeSource, AlertingRegistrationManager alertingRegistrationManager) {
        final FlowDirectionalMetrics in;
        final FlowDirectionalMetrics out;
        if (flowDirection == FlowSegmentDirection.IN) {
            in = new FlowDirectionalMetrics(aggregatedSegmentData.getTotalInBytes(),
                    aggregatedSegmentData.getInBitRate(), aggregatedSegmentData.getInUtilization(),
                    (aggregatedSegmentData.getMaxInJitter() != null ? aggregatedSegmentData.getMaxInJitter().longValue() / JITTER_MULTIPLIER : null),
                    aggregatedSegmentData.getTotalInPacketLossPercentage(), alertingRegistrationManager);
            out = null;
        } else {
            in = null;
            out = new FlowDirectionalMetrics(aggregatedSegmentData.getTotalOutBytes(),
                    aggregatedSegmentData.getOutBitRate(), aggregatedSegmentData.getOutUtilization(),
                    (aggregatedSegmentData.getMaxOutJitter() != null ? aggregatedSegmentData.getMaxOutJitter().longValue() / JITTER_MULTIPLIER : null),
                    aggregatedSegmentData.getTotalOutPacketLossPercentage(), alertingRegistrationManager);
        }

        // Delay and retransmission metrics are always built, whatever the direction.
        final FlowNondirectionalMetrics biDir = new FlowNondirectionalMetrics(aggregatedSegmentData.getNetworkDelay(),
                aggregatedSegmentData.getApplicationDelay(), aggregatedSegmentData.getRetransmissions(),
                alertingRegistrationManager);

        // Both ids come from getEndpointId, so an unsupported endpoint type aborts the whole
        // segment.
        final String epId1 = getEndpointId(endpoints.getEndpoint1());
        final String epId2 = getEndpointId(endpoints.getEndpoint2());

        final String applicationNames = aggregatedSegmentData.getApplicationNames();
        final String dscpValues = aggregatedSegmentData.getDscpValues();
        final String vnNames = aggregatedSegmentData.getVnNames();
        final String groupTags = aggregatedSegmentData.getGroupTags();
        final String vrfs = aggregatedSegmentData.getVrfs();

        // Only non-blank string attributes are added, keyed by their category.
        final Map<QosStringAttributeCategory, QosStringAttribute> qosStringMetricMap = new HashMap<QosStringAttributeCategory, QosStringAttribute>();
        // String.isBlank treats whitespace-only values like empty ones, so such attributes are
        // left out of the map.
        if (applicationNames != null && !applicationNames.isBlank()) {
            qosStringMetricMap.put(QosStringAttributeCategory.APPLICATION,
                    new QosStringAttribute(QosStringAttributeCategory.APPLICATION, applicationNames));
        }
        if (dscpValues != null && !dscpValues.isBlank()) {
            qosStringMetricMap.put(QosStringAttributeCategory.DSCP,
                    new QosStringAttribute(QosStringAttributeCategory.DSCP, dscpValues));
        }
        if (vnNames != null && !vnNames.isBlank()) {
            qosStringMetricMap.put(QosStringAttributeCategory.VN_NAME,
                    new QosStringAttribute(QosStringAttributeCategory.VN_NAME, vnNames));
        }
        if (groupTags != null && !groupTags.isBlank()) {
            qosStringMetricMap.put(QosStringAttributeCategory.GROUP_TAG,
                    new QosStringAttribute(QosStringAttributeCategory.GROUP_TAG, groupTags));
        }
        if (vrfs != null && !vrfs.isBlank()) {
            qosStringMetricMap.put(QosStringAttributeCategory.VRF,
                    new QosStringAttribute(QosStringAttributeCategory.VRF, vrfs));
        }

        // No numeric analysis values are supplied; only the QoS string attributes are carried.
        final FlowDataWithQosInfo flowData = new FlowDataWithQosInfo(in, out, biDir, new AnalysisFlowData(
                Collections.emptyMap(), qosStringMetricMap));
        // Computed after all metrics are set, so it reflects in or out, biDir and the analysis
        // data together.
        final FlowStatus flowStatus = flowData.getWorstStatus();

        // The sources are copied into a new list, so later changes to the aggregated data's
        // collection do not reach the segment. Excluding sources gives an immutable empty list.
        final List<FlowSegmentDataSource> dataSources = includeSource
                ? new ArrayList<>(aggregatedSegmentData.getFlowDataSource())
                : Collections.emptyList();
        return new FlowSegment(epId1, epId2, flowStatus, dataSources, flowId, flowData);
    }

    /**
     * Ids carry a type prefix: a subnet becomes SB plus its formatted form, a device serial DE
     * plus the serial, and a site ST plus its name. An InterfaceId reuses its device's DE id, so
     * an interface and its device share one id. Provider and endpoint models supply their own ids,
     * and strings pass through unchanged. Any other type throws IllegalArgumentException, and null
     * throws NullPointerException from getClass.
     */
    public static String getEndpointId(final Object object) {
        if (object instanceof Ipv4Subnet) {
            final Ipv4Subnet subnet = (Ipv4Subnet) object;
            return "SB" + subnet.format();
        } else if (object instanceof DeviceSerial) {
            final DeviceSerial deviceSerial = (DeviceSerial) object;
            return "DE" + deviceSerial.getSerialString();
        } else if (object instanceof SiteTopologyServiceProviderModel) {
            final SiteTopologyServiceProviderModel serviceProvider = (SiteTopologyServiceProviderModel) object;
            return serviceProvider.getId();
        } else if (object instanceof Site) {
            final Site site = (Site) object;
            return "ST" + site.getSiteName();
        } else if (object instanceof TopologyFlowEndpointModel) {
            final TopologyFlowEndpointModel flowEndpoint = (TopologyFlowEndpointModel) object;
            return flowEndpoint.getId();
        } else if (object instanceof InterfaceId) {
            final InterfaceId interfaceId = (InterfaceId) object;
            return "DE" + interfaceId.getDeviceSerial().getSerialString();
        } else if (object instanceof String) {
            return (String) object;
        }
        else {
            throw new IllegalArgumentException(
                    "Endpoint of type " + object.getClass().getSimpleName() + " is not currently supported.");
        }
    }

    /**
     * Retrieves the desired interface capacity map in Kbps from {@link CapacityService}.
     *
     * @param direction of the desired capacity.
     * @param capacityService the source of the capacity as a {@link Map} in Kbps.
     * @return the {@link Map} with key of {@link InterfaceEntityId} and value of {@link Long} representing Kbps.
     */
    public static Map<InterfaceEntityId, Long> getInterfaceCapacitiesMapInKbps(
            FlowSegmentDirection direction, CapacityService capacityService) {
        // Both arguments are checked first.
        ValidationUtils.checkNull(direction);
        ValidationUtils.checkNull(capacityService);
        // Only OUT selects output capacities; every other direction gets the input map.
        if (direction.equals(FlowSegmentDirection.OUT)) {
            return capacityService.getAllOutputInterfaceCapacityInKbps();
        }
        else {
            return capacityService.getAllInputInterfaceCapacityInKbps();
        }
    }
}
