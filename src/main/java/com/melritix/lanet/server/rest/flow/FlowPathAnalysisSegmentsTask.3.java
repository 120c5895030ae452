package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.FlowDeviceInterfaceIds;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexentry.util.FlexEntryUtil;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.omni.OmniHelperUtils;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIdConnection;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.server.core.alerts2.AlertingRegistrationManager;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataInstanceFactory;
import com.melritix.lanet.server.core.topologymanager.TopologyEntityModel;
import com.melritix.lanet.server.rest.responses.topology.application.FlowSegment;
import com.melritix.lanet.server.rest.responses.topology.application.QosStringAttribute;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds per-device flow path data from flow records, then links devices through shared connectors
 * into ordered segments and entities.
 */
public class FlowPathAnalysisSegmentsTask {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ReportDefinition reportDefinition;
    private final HierarchyMonitorModel monitorModel;
    private final FlexFlowTemplateConfiguration flexFlowTemplateConfiguration;
    private final FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory;
    private final PortAssignmentsManager portAssignmentsManager;
    private final UserDefinedEntityProperties entityProperties;
    private final CapacityService capacityService;

    /**
     * Per-connector interface lists, filled by adding to the returned lists directly. They are
     * plain lists, so the same interface can appear more than once.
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
     * Returns one entry per device that has at least one record with both interface names. Devices
     * whose records all lack a name are absent from the result.
     */
    private ImmutableMap<DeviceSerial, DeviceAggregatedFlowPathData> processFlowPathDataRecords(List<FlexDataEntry> dataRecords,
                                                                                                FlowPathParameters flowPathParameters,
                                                                                                FlexFlowOptionsManager flexFlowOptionsManager,
                                                                                                Set<InterfaceId> accessPortInterfaces,
                                                                                                Map<InterfaceId, Ipv4Subnet> ifSubnetsMap) {

        // All five arguments are checked before any capacity lookup or record processing runs.
        ValidationUtils.checkNull(dataRecords);
        ValidationUtils.checkNull(flowPathParameters);
        ValidationUtils.checkNull(flexFlowOptionsManager);
        ValidationUtils.checkNull(accessPortInterfaces);
        ValidationUtils.checkNull(ifSubnetsMap);

        // Map of: key = device, value = flows in/out info for each device
        final ImmutableMapBuilder<DeviceSerial, DeviceAggregatedFlowPathData> devicesFlowPathDataMap = new ImmutableMapBuilder<>();

        // Capacities map for INCOMING, computed once
        final Map<InterfaceEntityId, Long> ifInCapacitiesMap = TopologyUtils.getInterfaceCapacitiesMapInKbps(
                FlowSegmentDirection.IN, capacityService);

        // Capacities map for OUTGOING, computed once
        final Map<InterfaceEntityId, Long> ifOutCapacitiesMap = TopologyUtils.getInterfaceCapacitiesMapInKbps(
                FlowSegmentDirection.OUT, capacityService);

        // Gather the flow records associated to each device for the "IN" (upstream) and "OUT" (downstream) interfaces.
        for (FlexDataEntry flexDataEntry : dataRecords) {

            // Device
            DeviceSerial deviceSerial = flexDataEntry.getDeviceSerial();

            // Incoming interface index in the flow.
            InfoElement<?> infoElement = SnmpInfoElements.INTERFACE_INDEX;
            FlexFlowTemplateField field = flexFlowTemplateConfiguration.getFlexFlowTemplateField(infoElement.getId());
            FlexFlowFieldValue<?, ?> value = FlexEntryUtil.getValueAt(field, flexDataEntry, flexFlowOptionsManager,
                    portAssignmentsManager);
            // The raw value must be an Integer and the object value a String, or the cast throws.
            // A missing field leaves both index and name null.
            Integer inInterfaceIndex = value != null ? (Integer) value.getRawValue() : null;
            String inInterfaceName = value != null ? (String) value.getObjectValue() : null;

            // Outgoing interface index in the flow.
            infoElement = SnmpInfoElements.OUTPUT_SNMP;
            field = flexFlowTemplateConfiguration.getFlexFlowTemplateField(infoElement.getId());
            value = FlexEntryUtil.getValueAt(field, flexDataEntry, flexFlowOptionsManager, portAssignmentsManager);
            Integer outInterfaceIndex = value != null ? (Integer) value.getRawValue() : null;
            String outInterfaceName = value != null ? (String) value.getObjectValue() : null;

            // Sanity
            if (inInterfaceName == null || outInterfaceName == null) {

                // Both warnings can fire for the same record. The index may itself be null when
                // the field value was absent.
                if (inInterfaceName == null) {
                    LOGGER.warn("Unable to get interface name for deviceSerial={}, ifIndex={}",
                            deviceSerial.getSerialString(), inInterfaceIndex);
                }

                if (outInterfaceName == null) {
                    LOGGER.warn("Unable to get interface name for deviceSerial={}, ifIndex={}",
                            deviceSerial.getSerialString(), outInterfaceIndex);
                }

                // A record missing either name is dropped completely. It registers no endpoint,
                // creates no device entry and adds nothing to any aggregate.
                continue;
            }
            InterfaceId inInterfaceId = new InterfaceId(deviceSerial, inInterfaceName);
            InterfaceId outInterfaceId = new InterfaceId(deviceSerial, outInterfaceName);

            // Register potential endpoint locations.
            registerPotentialEndpointLocations(deviceSerial, inInterfaceIndex, outInterfaceIndex, inInterfaceId,
                    outInterfaceId, flexDataEntry, accessPortInterfaces, ifSubnetsMap);

            // Gather the flow records associated to each device for the "IN" and "OUT" interfaces.
            DeviceAggregatedFlowPathData deviceAggregatedFlowPathData = devicesFlowPathDataMap.computeIfAbsent(
                    deviceSerial, ds -> {

                        boolean isLiveWire = OmniHelperUtils.isOmniTaggedDevice(ds, entityProperties);
                        String siteName = SiteHelperUtils.getSiteForDevice(ds, entityProperties);

                        // Runs only for a device's first usable record. The stored in and out
                        // interface ids come from that record, and later records of the same
                        // device keep them even when their interfaces differ.
                        return new DeviceAggregatedFlowPathData(inInterfaceId,
                                createAggregatedSegmentData(FlowSegmentDirection.IN, flexFlowOptionsManager,
                                        ifInCapacitiesMap, ifOutCapacitiesMap),
                                outInterfaceId,
                                createAggregatedSegmentData(FlowSegmentDirection.OUT, flexFlowOptionsManager,
                                        ifInCapacitiesMap, ifOutCapacitiesMap),
                                isLiveWire, siteName);
                    });

            // Every kept record goes into both the IN and the OUT aggregate of its device, so each
            // record counts once per direction.
            deviceAggregatedFlowPathData.getInAggregatedSegmentData().add(flexDataEntry);
            deviceAggregatedFlowPathData.getOutAggregatedSegmentData().add(flexDataEntry);
        }

        // Provision interface attributes on each interface.
        DeviceSerial sourceIpDevice = getSourceIpDeviceSerial(flowPathParameters);
        DeviceSerial destinationIpDevice = getDestinationIpDeviceSerial(flowPathParameters);

        // Attributes are set in a second pass so the source and destination devices are resolved
        // once for all devices.
        for (DeviceAggregatedFlowPathData deviceAggregatedFlowPathData : devicesFlowPathDataMap.values()) {

            // IN:
            InterfaceId inInterfaceId = deviceAggregatedFlowPathData.getInInterfaceId();
            InterfaceAttributes inInterfaceAttributes = getInterfaceAttributes(inInterfaceId, InterfaceDirection.IN,
                    sourceIpDevice,
                    destinationIpDevice,
                    deviceAggregatedFlowPathData.isLiveWire(),
                    deviceAggregatedFlowPathData.getSiteName());

            deviceAggregatedFlowPathData.setInInterfaceAttributes(inInterfaceAttributes);

            // OUT:
            InterfaceId outInterfaceId = deviceAggregatedFlowPathData.getOutInterfaceId();
            InterfaceAttributes outInterfaceAttributes = getInterfaceAttributes(outInterfaceId, InterfaceDirection.OUT,
                    sourceIpDevice,
                    destinationIpDevice,
                    deviceAggregatedFlowPathData.isLiveWire(),
                    deviceAggregatedFlowPathData.getSiteName());

            deviceAggregatedFlowPathData.setOutInterfaceAttributes(outInterfaceAttributes);
        }

        return devicesFlowPathDataMap.freeze();
    }

    private AggregatedSegmentData createAggregatedSegmentData(FlowSegmentDirection flowSegmentDirection,
                                                              FlexFlowOptionsManager flexFlowOptionsManager,
                                                              Map<InterfaceEntityId, Long> ifInCapacitiesMap,
                                                              Map<InterfaceEntityId, Long> ifOutCapacitiesMap) {

        ValidationUtils.checkNull(flowSegmentDirection);
        ValidationUtils.checkNull(flexFlowOptionsManager);
        ValidationUtils.checkNull(ifInCapacitiesMap);
        ValidationUtils.checkNull(ifOutCapacitiesMap);

        // Each call makes a new FlexIntervalData, so the IN and OUT aggregates of a device never
        // share one.
        FlexIntervalData flexIntervalData =
                flexIntervalDataInstanceFactory.makeNew(reportDefinition.getFlexIntervalDataType(), false);

        // Any direction other than IN uses the outgoing capacities. Both maps come from the
        // caller, so every aggregate shares the same two maps.
        Map<InterfaceEntityId, Long> ifCapacitiesMap = (flowSegmentDirection == FlowSegmentDirection.IN)
                ? ifInCapacitiesMap
                : ifOutCapacitiesMap;

        return new AggregatedSegmentData(flowSegmentDirection, flexIntervalData, flexFlowTemplateConfiguration,
                flexFlowOptionsManager, portAssignmentsManager, ifCapacitiesMap);
    }

    private QosStringAttribute getInQoSPolicy(FlowDeviceInterfaceIds flowDeviceInterfaceIds) {
        ValidationUtils.checkNull(flowDeviceInterfaceIds);

        // The fully qualified InterfaceDirection is a different type from the InterfaceDirection
        // used for interface attributes above.
        return getQoSPolicyName(flowDeviceInterfaceIds.getInInterfaceId(),
                com.melritix.lanet.commons.domain.device.InterfaceDirection.INPUT);
    }

    /**
     * Unlike the IN variant, the argument is dereferenced without a prior check.
     */
    private QosStringAttribute getOutQoSPolicy(FlowDeviceInterfaceIds flowDeviceInterfaceIds) {
        return getQoSPolicyName(flowDeviceInterfaceIds.getOutInterfaceId(),
                com.melritix.lanet.commons.domain.device.InterfaceDirection.OUTPUT);
    }

    /**
     * Returns null when interfaceId is null or the monitor model has no service policy for that
     * interface and direction. Callers must handle a missing policy.
     */
    private QosStringAttribute getQoSPolicyName(InterfaceId interfaceId,
                                                com.melritix.lanet.commons.domain.device.InterfaceDirection interfaceDirection) {
        ValidationUtils.checkNull(interfaceDirection);

        // Only INPUT maps to IN_QOS_POLICY; every other direction maps to OUT_QOS_POLICY.
        QosStringAttribute.QosStringAttributeCategory category = interfaceDirection.equals(
                com.melritix.lanet.commons.domain.device.InterfaceDirection.INPUT)
                ? QosStringAttribute.QosStringAttributeCategory.IN_QOS_POLICY
                : QosStringAttribute.QosStringAttributeCategory.OUT_QOS_POLICY;

        if (interfaceId != null) {

            ServicePolicyMonitorModel servicePolicy
                    = monitorModel.getServicePolicy(interfaceId.getDeviceSerial(), interfaceId.getInterfaceName(),
                    interfaceDirection);

            if (servicePolicy != null) {
                String policyName = servicePolicy.getName();
                return new QosStringAttribute(category, policyName);
            }
        }

        return null;
    }

    /**
     * Sets up the flow path segments and the ordered entities along the path.
     */
    protected static FlowPathSegmentsResult setupFlowPathSegmentsAndOrder(FlowPathParameters flowPathParameters,
                                                                          ImmutableMap<DeviceSerial, TopologyEntityModel> deviceTopologyModelsMap,
                                                                          ImmutableMap<DeviceSerial, DeviceAggregatedFlowPathData> devicesFlowPathDataMap,
                                                                          ImmutableMap<InterfaceId, Ipv4Subnet> ifSubnetsMap,
                                                                          ImmutableMap<Ipv4Subnet, GenericNetworkObject> subnetMergedCloudsMap,
                                                                          ImmutableMap<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap,
                                                                          ImmutableSet<String> allSiteNames,
                                                                          AlertingRegistrationManager alertingRegistrationManager) {

        // alertingRegistrationManager is not checked here and is passed on as given.
        ValidationUtils.checkNull(flowPathParameters);
        ValidationUtils.checkNull(deviceTopologyModelsMap);
        ValidationUtils.checkNull(devicesFlowPathDataMap);
        ValidationUtils.checkNull(ifSubnetsMap);
        ValidationUtils.checkNull(subnetMergedCloudsMap);
        ValidationUtils.checkNull(interfaceIdConnectionPairsMap);
        ValidationUtils.checkNull(allSiteNames);

        //
        // Create the connected flow paths.
        //

        List<FlowConnectorPath> connectedFlowPathDataList = createConnectedFlowPathDataList(flowPathParameters,
                devicesFlowPathDataMap, ifSubnetsMap, subnetMergedCloudsMap, interfaceIdConnectionPairsMap);

        //
        // Create the ordered device connections.
        //
        // Note: also merge the disconnected data paths using the site names.

        List<DeviceConnectedAggregatedFlowPathsData> orderedDeviceConnections
                = createOrderedDeviceConnections(connectedFlowPathDataList, devicesFlowPathDataMap,
                interfaceIdConnectionPairsMap, allSiteNames);

        // Manager for site's service providers.
        SitesServiceProviderInstanceManager sitesServiceProviderInstanceManager
                = new SitesServiceProviderInstanceManager();

        // Create site mapping information.
        SiteMappingInfo siteMappingInfo = createSiteMappingInfo(orderedDeviceConnections);

        //
        // Create the flow path segments.
        //

        List<FlowSegment> flowSegments = createFlowPathSegments(flowPathParameters, deviceTopologyModelsMap,
                devicesFlowPathDataMap, orderedDeviceConnections, connectedFlowPathDataList, alertingRegistrationManager,
                sitesServiceProviderInstanceManager, siteMappingInfo);

        //
        // Create the list of ordered entities.
        //

        ImmutableList<TopologyEntityModel> entities = createOrderedEntities(deviceTopologyModelsMap,
                orderedDeviceConnections, sitesServiceProviderInstanceManager, siteMappingInfo);

        // Segments and entities are both built from the same ordered connections, site mapping and
        // service provider manager. Their order of creation therefore matters only through what
        // createFlowPathSegments records in that shared manager.
        return new FlowPathSegmentsResult(entities, flowSegments);
    }

    private static List<FlowConnectorPath> createConnectedFlowPathDataList(FlowPathParameters flowPathParameters,
                                                                           Map<DeviceSerial, DeviceAggregatedFlowPathData> devicesFlowPathDataMap,
                                                                           Map<InterfaceId, Ipv4Subnet> ifSubnetsMap,
                                                                           Map<Ipv4Subnet, GenericNetworkObject> subnetMergedCloudsMap,
                                                                           Map<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap) {

        ValidationUtils.checkNull(flowPathParameters);
        ValidationUtils.checkNull(devicesFlowPathDataMap);
        ValidationUtils.checkNull(ifSubnetsMap);
        ValidationUtils.checkNull(subnetMergedCloudsMap);
        ValidationUtils.checkNull(interfaceIdConnectionPairsMap);

        //
        // Step #1: Create the flow connectors data map.
        //

        Map<FlowConnector<?>, ConnectorInterfaces> flowConnectorsDataMap
                = createFlowConnectorsDataMap(devicesFlowPathDataMap, ifSubnetsMap, subnetMergedCloudsMap,
                interfaceIdConnectionPairsMap);

        //
        // Step #2: Create the connected flow paths.
        //

        List<FlowConnectorPath> flowConnectorPaths = new ArrayList<>();

        // Paths are emitted in the iteration order of the connectors map.
        for (Map.Entry<FlowConnector<?>, ConnectorInterfaces> entry : flowConnectorsDataMap.entrySet()) {

            FlowConnector<?> flowConnector = entry.getKey();
            ConnectorInterfaces connectorInterfaces = entry.getValue();

            // Extract the interfaces (either incoming or outgoing).
            List<InterfaceId> inInterfaceIds = connectorInterfaces.getOutboundInterfaceIds();
            // The lists are crossed: inInterfaceIds holds the connector's outbound ids and
            // outInterfaceIds its inbound ids. Every FlowConnectorPath below takes the out id
            // first and the in id second.
            List<InterfaceId> outInterfaceIds = connectorInterfaces.getInboundInterfaceIds();

            //
            // Multiple possibilities below: pick intersection of IN and OUT interfaces, or just IN, or just OUT...
            //

            if ((!inInterfaceIds.isEmpty()) && (!outInterfaceIds.isEmpty())) {

                // Extract intersection
                List<InterfaceId> inAndOutInterfaceIds = new ArrayList<>(CollectionUtils.setIntersection(
                        inInterfaceIds, outInterfaceIds));

                // Create the flow paths for the connector and classify them (in/out).
                if (!inAndOutInterfaceIds.isEmpty()) {

                    // The copy gives indexed access for chaining the shared interfaces.
                    List<InterfaceId> inAndOutInterfaceIdsList = new ArrayList<>(inAndOutInterfaceIds);

                    // Create connector paths.
                    for (int index = 0; index + 1 < inAndOutInterfaceIdsList.size(); ++index) {
                        flowConnectorPaths.add(new FlowConnectorPath(flowConnector,
                                inAndOutInterfaceIdsList.get(index), inAndOutInterfaceIdsList.get(index + 1)));
                    }

                    // Remaining

                    InterfaceId inInAndOutInterfaceId = inAndOutInterfaceIdsList.get(0);
                    // The first and last shared interfaces are the anchors for the leftovers. With
                    // one shared interface they are the same id.
                    InterfaceId outInAndOutInterfaceId = inAndOutInterfaceIdsList.get(inAndOutInterfaceIdsList.size()
                            - 1);

                    // As a set difference, duplicates in the list collapse here.
                    Set<InterfaceId> remainingOutInterfaceIds = CollectionUtils.setDifference(outInterfaceIds,
                            inAndOutInterfaceIds);

                    // Each out id not shared with the in side becomes a path ending at the first
                    // shared interface.
                    for (InterfaceId outInterfaceId : remainingOutInterfaceIds) {
                        flowConnectorPaths.add(new FlowConnectorPath(flowConnector, outInterfaceId,
                                inInAndOutInterfaceId));
                    }

                    Set<InterfaceId> remainingInInterfaceIds = CollectionUtils.setDifference(inInterfaceIds,
                            inAndOutInterfaceIds);

                    // Each in id not shared with the out side becomes a path starting at the last
                    // shared interface.
                    for (InterfaceId inInterfaceId : remainingInInterfaceIds) {
                        flowConnectorPaths.add(new FlowConnectorPath(flowConnector, outInAndOutInterfaceId,
                                inInterfaceId));
                    }
                } else {
                    // Create all the combinations of the (out, in) flow paths.
                    for (InterfaceId inInterfaceId : inInterfaceIds) {
                        // With no shared interface every pair is linked. For example, 2 in and 3
                        // out ids give 6 paths, so the count grows as the product of the sizes.
                        for (InterfaceId outInterfaceId : outInterfaceIds) {
                            flowConnectorPaths.add(new FlowConnectorPath(flowConnector, outInterfaceId, inInterfaceId));
                        }
                    }
                }
            } else {
                //
                // Either inbound or outbound, or both empty.
                //

                if (!inInterfaceIds.isEmpty()) {

                    // Only one side is known, so the path's out end is null.
                    for (InterfaceId inInterfaceId : inInterfaceIds) {
                        flowConnectorPaths.add(new FlowConnectorPath(flowConnector, null, inInterfaceId));
                    }
                } else if (!outInterfaceIds.isEmpty()) {

                    // Only one side is known, so the path's in end is null. When both lists are
                    // empty the connector adds no path.
                    for (InterfaceId outInterfaceId : outInterfaceIds) {
                        flowConnectorPaths.add(new FlowConnectorPath(flowConnector, outInterfaceId, null));
                    }
                }

                // If both empty, don't create path.

            }
        }

        return flowConnectorPaths;
    }

    /**
     * Groups the connector paths per device and chains devices that connect. It then merges chains
     * that stay disconnected by site name before producing the final order.
     */
    private static List<DeviceConnectedAggregatedFlowPathsData> createOrderedDeviceConnections(
            List<FlowConnectorPath> flowConnectorPathList,
            Map<DeviceSerial, DeviceAggregatedFlowPathData> devicesFlowPathDataMap,
            ImmutableMap<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap,
            ImmutableSet<String> allSiteNames) {

        ValidationUtils.checkNull(flowConnectorPathList);
        ValidationUtils.checkNull(devicesFlowPathDataMap);
        ValidationUtils.checkNull(interfaceIdConnectionPairsMap);
        ValidationUtils.checkNull(allSiteNames);

        // Map holding the (multiple) connections that each flow device has.

        Map<DeviceSerial, DeviceConnectedAggregatedFlowPathsData> deviceConnectedMap
                = createDeviceConnectedMap(flowConnectorPathList, devicesFlowPathDataMap, interfaceIdConnectionPairsMap);

        // Create the list of list of device flow connections that are connected.

        List<ConnectedDeviceConnectedAggregatedFlowPathsData> connectedPathsList
                = createConnectedPathsList(deviceConnectedMap, interfaceIdConnectionPairsMap);

        //
        // Merge disconnected device paths using the site names
        //

        connectedPathsList = mergeDisconnectedPaths(connectedPathsList, allSiteNames);

        // Site names are used twice: once to merge disconnected chains and again when ordering the
        // devices of the merged result.
        return createdOrderedDeviceConnectionsAfterMergingSiteDevices(connectedPathsList, allSiteNames);

    }

}
