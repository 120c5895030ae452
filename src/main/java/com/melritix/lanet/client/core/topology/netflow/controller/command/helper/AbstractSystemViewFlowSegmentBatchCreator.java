/*
 * Turns batches of per-device flow entries into drawable flow segments for a system-wide topology
 * view, and keeps the aggregated flow objects behind them. The constructors index merged-cloud
 * subnets and user-defined IP end point edges; addDeviceFlows then takes each renderable entry and
 * finds or creates an aggregated SystemFlow plus a coarser related flow. It resolves input and
 * output interface end points and optional subnet end points, and builds up to three segments,
 * which can be remapped onto collapsed groups or merged clouds. While doing so it records, per
 * related flow, where entries enter and leave the drawn path, and snapshots segments that touch
 * trunk interfaces. After the batches are in, generateTrunkFlowSegments projects those snapshots
 * across inter-device trunk links and prunes the entry and exit records. generateEndPointSegments
 * then attaches IP or user-defined object end points, and getSegments copies the per-flow, trunk
 * and end point segments out as one list.
 */
package com.melritix.lanet.client.core.topology.netflow.controller.command.helper;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.MappingAddressSourceWrapper;
import com.melritix.lanet.client.core.netflow.model.NFSystemModel;
import com.melritix.lanet.client.core.netflow.util.IpNameUtils;
import com.melritix.lanet.client.core.topology.graph.link.InterDeviceTrunkLink;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentGroupEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentImpl;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentInterfaceEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentSubnetEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.IpFlowEndPointBuilder;
import com.melritix.lanet.client.core.topology.netflow.model.IpFlowSegmentFlowEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.flow.AvcSystemFlow;
import com.melritix.lanet.client.core.topology.netflow.model.flow.MedianetSystemFlow;
import com.melritix.lanet.client.core.topology.netflow.model.flow.NetFlowSystemFlow;
import com.melritix.lanet.client.core.topology.netflow.model.flow.NselSystemFlow;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.ui.topology.TopologyUtils;
import com.melritix.lanet.client.ui.topology.groups.CollapsedTopologyElements;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.mapping.IpMapping;
import com.melritix.lanet.commons.core.lan.LanUtils;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeEntryMatcher;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectType;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPointBuilder;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPointSegmentEndPoints;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.GnoFlowSegmentEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.IpGnoFlowSegmentEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.MergedCloudGnoFlowSegmentEndPoint;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

public abstract class AbstractSystemViewFlowSegmentBatchCreator extends AbstractFlowSegmentBatchCreator {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Shared by all instances; classifies each entry into a technology type definition, with the
     * UNKNOWN definition also handed to the matcher. getType may still return null, so every
     * caller checks the result before reading its technology type.
     */
    private static final FlowTechnologyTypeEntryMatcher ENTRY_MATCHER = new FlowTechnologyTypeEntryMatcher(FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(),
        FlowTechnologyType.UNKNOWN.getDefinition());
    // Technology Data Structures
    protected Map<SystemFlow, SystemFlow> systemFlows = new LinkedHashMap<SystemFlow, SystemFlow>();
    /**
     * Per technology type, the flows registered by getAndAggregateSystemFlow, each keyed by itself
     * so that a freshly built equal flow can be swapped for the stored instance. The systemFlows
     * map just above does the same across all types in getSystemFlow, which is what lets repeated
     * entries share one flow object and one flow id.
     */
    protected Map<FlowTechnologyType, Map<SystemFlow, SystemFlow>> flowTechSystemFlows = new LinkedHashMap<FlowTechnologyType, Map<SystemFlow, SystemFlow>>();
    /**
     * Only flows that produced at least one segment in createFlowSegments land here.
     * addDeviceFlows compares this map's size before and after a batch to report how many new
     * flows the batch added, and getFlowIdMap hands out a copy of it.
     */
    protected Map<UUID, SystemFlow> flowsById = new LinkedHashMap<UUID, SystemFlow>();
    /**
     * Related flows are built with DSCP fixed at 0 and ports only for TCP and UDP, so several
     * system flows can fold into one related flow. Segments, trunk projections and end point
     * records are all grouped by the related flow id, and getFlowCount reports this map's size.
     */
    protected Map<SystemFlow, SystemFlow> relatedFlows = new LinkedHashMap<SystemFlow, SystemFlow>();
    /**
     * Per technology type, the related flows registered by getRelatedSystemFlowId; an inner map is
     * created and stored on first use of a type.
     */
    protected Map<FlowTechnologyType, Map<SystemFlow, SystemFlow>> flowTechRelatedFlows = new LinkedHashMap<FlowTechnologyType, Map<SystemFlow, SystemFlow>>();
    /**
     * Related flow id, then end point, then a node that collects the entries entering the drawn
     * path at that end point (sources) or leaving it there (destinations). createFlowSegments
     * fills it, generateTrunkFlowSegments removes end points that a trunk projection continues
     * past, and generateEndPointSegments turns what is left into end point segments.
     */
    protected Map<UUID, Map<FlowSegmentEndPoint<?>, FlowEndPointConnectedToNode>> netflowEndPointConnectedToMap = new LinkedHashMap<>();


    /**
     * Trunk links touched by at least one interface-to-interface segment, in the order first seen;
     * generateTrunkFlowSegments walks only these.
     */
    protected Set<InterDeviceTrunkLink> trunkLinks = new LinkedHashSet<InterDeviceTrunkLink>();
    /**
     * Interface id to trunk link, copied into a new HashMap and wrapped unmodifiable in the
     * constructors, so later changes to the caller's map do not show here. A link can be found
     * from any interface the caller keyed it under.
     */
    protected final Map<InterfaceId, InterDeviceTrunkLink> trunkLinksMap;
    /**
     * Per trunk interface, snapshots of interface-to-interface segments that touched it. Once one
     * end of a link is seen, interface2 of that link also gets a key, possibly with an empty list,
     * so the pairing in generateTrunkFlowSegments finds both ends.
     */
    protected Map<InterfaceId, List<FlowSegment>> trunkFlowHelperMap = new LinkedHashMap<InterfaceId, List<FlowSegment>>();
    /**
     * Replaced as a whole, never edited in place: generateTrunkFlowSegments builds a local list
     * and then assigns an unmodifiable wrapper, so a reader sees either the previous list or the
     * complete new one.
     */
    protected volatile List<EditableFlowSegment> trunkFlowSegments = Collections.emptyList();
    /**
     * Related flow id to that flow's trunk segments keyed by segment id; rebuilt and reassigned by
     * generateTrunkFlowSegments and read by getSegments to add trunk segments to each flow's
     * output.
     */
    protected volatile Map<UUID, Map<String, EditableFlowSegment>> systemFlowIdToTrunkFlowsMap = Collections.emptyMap();
    /**
     * Related flow id to the end point segments made for it. It is swapped for a new map at the
     * start of every addDeviceFlows, so end point segments must be generated again after each
     * batch.
     */
    protected volatile Map<UUID, Map<String, EditableFlowSegment>> flowIndexToEndPointSegmentListMap = new LinkedHashMap<UUID, Map<String, EditableFlowSegment>>();
    /**
     * Every end point segment by segment id, across all related flows; addEndPointSegment looks
     * here to spot a repeat and merge it or give it a duplicate id.
     */
    protected volatile Map<String, EditableFlowSegment> endPointFlowSegmentMap = new LinkedHashMap<String, EditableFlowSegment>();
    /**
     * Built from user-defined edges: IP address of an IP_END_POINT object, then the end point it
     * was wired to, then the object. A lookup in findGenericNetworkObjectEndPoint succeeds only
     * when both the address and the exact end point match.
     */
    protected final Map<IpAddress, Map<FlowSegmentEndPoint<?>, GenericNetworkObject>> genericObjectEndPointMap = new HashMap<>();
    /**
     * Subnet to the MERGED_CLOUDS objects listing it, in input order. getRemappedEndPoint looks up
     * the end point's subnet directly, so only an equal subnet key matches, not an enclosing or
     * enclosed one.
     */
    protected final Map<Ipv4Subnet, Set<GenericNetworkObject>> subnetToMergedCloudGnoMap = new HashMap<>();

    /**
     * Tells which devices, subnets and objects are collapsed and which group each belongs to;
     * getRemappedEndPoint reads it for every segment end point it remaps.
     */
    private final CollapsedTopologyElements collapsedTopologyElements;

    // Cache of group end points, reused per group.
    private final Map<GroupIdentifier, FlowSegmentGroupEndPoint> groupEndPointCache = new HashMap<GroupIdentifier, FlowSegmentGroupEndPoint>();

    // Number of flows stored before the latest batch of flows was added.
    private volatile int previousFlowCount = 0;
    private final NFSystemModel model;
    private final SdfConfigManager configManager;
    /**
     * Source of router and interface monitor models used to resolve interface indices, subnets and
     * layer 2 configuration; the private wrappers below turn a ServiceUnavailableException into a
     * null result.
     */
    private final HierarchyMonitorModel monitorModel;

    /**
     * genericNetworkObjects is iterated directly by createMergedSubnetGnoMap, so it must be
     * non-null here even though parseUserDefinedEndPoints tolerates null lists.
     */
    protected AbstractSystemViewFlowSegmentBatchCreator(NFSystemModel model, final NFResources.EndPointType endPointType,
        final NFResources.FlowDirectionalType flowDirectionalType, final ColorMappingType colorMappingType,
        boolean mergeFlows, final List<GenericNetworkObject> genericNetworkObjects, final List<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdges,
        final CollapsedTopologyElements collapsedTopologyElements, final Map<InterfaceId, InterDeviceTrunkLink> interfacesToTrunkLinksMap) {

        super(endPointType, flowDirectionalType, colorMappingType, model.getServices().getFlowColorMappingManager(), mergeFlows);
        // model must be non-null; it is already used in the super call above to fetch the color
        // mapping manager.
        ValidationUtils.checkNull(model);
        ValidationUtils.checkNull(collapsedTopologyElements);
        ValidationUtils.checkNull(interfacesToTrunkLinksMap);

        this.model = model;
        this.configManager = this.model.getServices().getSdfConfigManager();
        this.monitorModel = model.getServices().getHierarchyMonitorModel();
        this.collapsedTopologyElements = collapsedTopologyElements;
        // Stored before the maps below are built, since getRemappedEndPoint, called while parsing
        // user-defined edges, needs collapsedTopologyElements.
        this.trunkLinksMap = Collections.unmodifiableMap(new HashMap<>(interfacesToTrunkLinksMap));
        // Must run before parseUserDefinedEndPoints: subnet end points there are remapped through
        // subnetToMergedCloudGnoMap, so an empty map would key user-defined objects under the
        // plain subnet end point and later lookups with the merged cloud end point would miss.
        createMergedSubnetGnoMap(genericNetworkObjects);
        parseUserDefinedEndPoints(genericNetworkObjects, userDefinedEdges);
    }

    /**
     * Same as the other constructor, but ingests netflowEntryList as the first batch after the
     * merged cloud map is built and before user-defined end points are parsed.
     */
    protected AbstractSystemViewFlowSegmentBatchCreator(NFSystemModel model, final NFResources.EndPointType endPointType,
        final NFResources.FlowDirectionalType flowDirectionalType, final ColorMappingType colorMappingType, boolean mergeFlows,
        final List<GenericNetworkObject> genericNetworkObjects,
        final List<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdges, final InterfaceInfoMap selectedInterfacesMap,
        final List<NetFlowEntry> netflowEntryList, final CollapsedTopologyElements collapsedTopologyElements,
        final Map<InterfaceId, InterDeviceTrunkLink> interfacesToTrunkLinksMap) {

        // The entry list is also handed to the superclass constructor; here the entries are
        // ingested by addDeviceFlows only after all local fields are set.
        super(endPointType, flowDirectionalType, colorMappingType, model.getServices().getFlowColorMappingManager(), mergeFlows, selectedInterfacesMap, netflowEntryList);
        ValidationUtils.checkNull(model);
        ValidationUtils.checkNull(collapsedTopologyElements);
        ValidationUtils.checkNull(interfacesToTrunkLinksMap);

        this.model = model;
        this.configManager = this.model.getServices().getSdfConfigManager();
        this.monitorModel = this.model.getServices().getHierarchyMonitorModel();
        this.collapsedTopologyElements = collapsedTopologyElements;
        this.trunkLinksMap = Collections.unmodifiableMap(new HashMap<>(interfacesToTrunkLinksMap));
        createMergedSubnetGnoMap(genericNetworkObjects);
        // All entries are resolved against the adjusted interface map of the first entry's device.
        // An empty list yields null, which makes addDeviceFlows look for Null0 by name in
        // selectedInterfacesMap instead.
        Map<String, InterfaceInfo> adjustedInterfaceInfoMap = netflowEntryList.isEmpty() ? null : FlowSegmentUtilities.getAdjustedInterfaceInfoMap(netflowEntryList.get(0).getDeviceSerial(), model.getServices());
        // Runs the first batch now, so flowsById, previousFlowCount and the end point records
        // already hold it when construction returns; subnet end points made here are remapped
        // through the merged cloud map built just above.
        addDeviceFlows(selectedInterfacesMap, adjustedInterfaceInfoMap, netflowEntryList);
        parseUserDefinedEndPoints(genericNetworkObjects, userDefinedEdges);
    }

    /**
     * Returns null both when the service is unavailable and when the monitor model has no such
     * interface, so callers treat the two alike.
     */
    private InterfaceMonitorModel getInterfaceMonitorModel(DeviceSerial deviceSerial, String interfaceName) {
        try {
            return monitorModel.getInterface(deviceSerial, interfaceName);
        } catch (ServiceUnavailableException e) {
            return null;
        }
    }

    /**
     * Returns null when no interface model can be fetched; otherwise the index string is parsed
     * with Integer.valueOf, so "12" gives 12.
     */
    private Integer getInterfaceIndex(InterfaceId interfaceId) {
        InterfaceMonitorModel imm = getInterfaceMonitorModel(interfaceId);
        if (imm != null) {
            return Integer.valueOf(imm.getIfIndexString());
        } else {
            return null;
        }
    }

    /**
     * Same lookup as the name-based overload, with the serial and name taken from the InterfaceId.
     */
    private InterfaceMonitorModel getInterfaceMonitorModel(InterfaceId interfaceId) {
        try {
            return monitorModel.getInterface(interfaceId.getDeviceSerial(), interfaceId.getInterfaceName());
        } catch (ServiceUnavailableException e) {
            return null;
        }
    }

    /**
     * Returns null when the router is unknown or the service is unavailable; a null configuration
     * makes associateAccessPortToInterfaceOrVlan return null, which sends the port to the "Other"
     * end point.
     */
    private InterfaceConfiguration getInterfaceConfiguration(DeviceSerial deviceSerial) {
        try {
            RouterMonitorModel routerMonitorModel = monitorModel.getRouter(deviceSerial);
            if (routerMonitorModel == null) {
                return null;
            } else {
                return routerMonitorModel.getInterfaceConfiguration();
            }
        } catch (ServiceUnavailableException e) {
            return null;
        }
    }

    /**
     * Creates the per-address map on first use. The same end point wired twice for one address
     * keeps the object added last, since the inner map simply replaces the value.
     */
    private void addGnoToMap(final GenericNetworkObject gno, final FlowSegmentEndPoint<?> flowSegmentEndPoint) {
        Map<FlowSegmentEndPoint<?>, GenericNetworkObject> ipGnoMap = genericObjectEndPointMap.get(gno.getAddress());
        if (ipGnoMap == null) {
            ipGnoMap = new HashMap<>();
            genericObjectEndPointMap.put(gno.getAddress(), ipGnoMap);
        }
        ipGnoMap.put(flowSegmentEndPoint, gno);
    }

    /**
     * Each subnet of each MERGED_CLOUDS object is indexed; a subnet listed by two clouds keeps
     * both in a LinkedHashSet, and getRemappedEndPoint then uses the one that came first in
     * genericNetworkObjects.
     */
    private void createMergedSubnetGnoMap(final List<GenericNetworkObject> genericNetworkObjects) {
        for (GenericNetworkObject gno : genericNetworkObjects) {
            if (gno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) {
                Set<Ipv4Subnet> gnoSubnets = gno.getSubnets();
                for (Ipv4Subnet subnet : gnoSubnets) {
                    Set<GenericNetworkObject> gnos = subnetToMergedCloudGnoMap.get(subnet);
                    if (gnos == null) {
                        gnos = new LinkedHashSet<GenericNetworkObject>();
                        subnetToMergedCloudGnoMap.put(subnet, gnos);
                    }
                    gnos.add(gno);
                }
            }
        }
    }

    /**
     * Does nothing when either list is null. A first pass indexes IP_END_POINT objects that have
     * an address and merged clouds that have subnets; a second pass takes each edge with one end
     * on an indexed IP end point and the other on an interface, subnet or object id, and records
     * the resulting end point under the IP end point's address.
     */
    private void parseUserDefinedEndPoints(final List<GenericNetworkObject> genericNetworkObjects, final List<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdges) {
        if (genericNetworkObjects != null && userDefinedEdges != null) {

            Map<GenericNetworkObjectId, GenericNetworkObject> gnoEndPoints = new HashMap<>();
            Map<GenericNetworkObjectId, GenericNetworkObject> mergedCloudGnosMap = new HashMap<>();
            for (GenericNetworkObject gno : genericNetworkObjects) {
                GenericNetworkObjectId gnoId = gno.getId();
                switch (gno.getType()) {
                    case IP_END_POINT:
                        if (gno.getAddress() != null) {
                            gnoEndPoints.put(gno.getId(), gno);
                        }
                        break;

                    case MERGED_CLOUDS:
                        if (!gno.getSubnets().isEmpty()) {
                            mergedCloudGnosMap.put(gnoId, gno);
                        }
                        break;

                    default:
                        // Do nothing for other types of GNO's.
                        break;
                }
            }

            // Fetched once and reused for every interface edge in the loop.
            SubnetOverrideSettings subnetOverrideSettings = configManager.getSubnetOverrideSettings();
            for (EdgeSpec<Object, UserDefinedEdge> edgeSpec : userDefinedEdges) {
                // Edges from an IP end point are matched first; an edge from an interface, subnet
                // or object id to an IP end point is caught by the mirrored branch below. An edge
                // between two IP end points enters this branch, finds the target is not a merged
                // cloud, and records nothing.
                if (edgeSpec.getFromVertex() instanceof GenericNetworkObjectId
                    && gnoEndPoints.containsKey(edgeSpec.getFromVertex())
                    && (edgeSpec.getToVertex() instanceof InterfaceId
                    || edgeSpec.getToVertex() instanceof Ipv4Subnet
                    || edgeSpec.getToVertex() instanceof GenericNetworkObjectId)) {
                    GenericNetworkObjectId gnoId = (GenericNetworkObjectId) edgeSpec.getFromVertex();
                    GenericNetworkObject gno = gnoEndPoints.get(gnoId);

                    if (edgeSpec.getToVertex() instanceof InterfaceId) {
                        InterfaceId interfaceId = (InterfaceId) edgeSpec.getToVertex();

                        // We must check for subnet here, and probably reuse some
                        // of the logic in the populate methods for setting end
                        // points.
                        DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
                        // A missing router leaves ifConfig null, which is passed on to hasSubnet
                        // as it is.
                        RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
                        InterfaceConfiguration ifConfig = rmm != null ? rmm.getInterfaceConfiguration() : null;
                        // The pseudo-interfaces get the same indices the flow path uses for them,
                        // Integer.MAX_VALUE for "Local" and -1 for "Other", so the end point built
                        // here equals the one found in the end point records.
                        if ("Local".equals(interfaceId.getInterfaceName())) {
                            FlowSegmentInterfaceEndPoint interfaceEndPoint = new FlowSegmentInterfaceEndPoint(interfaceId, Integer.MAX_VALUE);
                            addGnoToMap(gno, interfaceEndPoint);
                        } else if ("Other".equals(interfaceId.getInterfaceName())) {
                            FlowSegmentInterfaceEndPoint interfaceEndPoint = new FlowSegmentInterfaceEndPoint(interfaceId, -1);
                            addGnoToMap(gno, interfaceEndPoint);
                        } else if (TopologyUtils.hasSubnet(interfaceId, ifConfig, subnetOverrideSettings)) {
                            InterfaceMonitorModel interfaceMonitorModel = getInterfaceMonitorModel(interfaceId.getDeviceSerial(), interfaceId.getInterfaceName());
                            if (interfaceMonitorModel != null) {
                                Ipv4Subnet ifSubnet = interfaceMonitorModel.getSubnet();
                                if (ifSubnet != null) {
                                    FlowSegmentEndPoint<?> subnetEndPoint = new FlowSegmentSubnetEndPoint(ifSubnet);
                                    // Remapped just as createInputInterfaceSegment and
                                    // createOutputInterfaceSegment remap subnet end points before
                                    // recording them, so a subnet inside a merged cloud or
                                    // collapsed group is keyed under the same end point that
                                    // generateEndPointSegments later looks up.
                                    subnetEndPoint = getRemappedEndPoint(subnetEndPoint);
                                    addGnoToMap(gno, subnetEndPoint);
                                } else {
                                    try {
                                        FlowSegmentInterfaceEndPoint interfaceEndPoint = new FlowSegmentInterfaceEndPoint(interfaceId, Integer.parseInt(interfaceMonitorModel.getIfIndexString()));
                                        addGnoToMap(gno, interfaceEndPoint);
                                    } catch (NumberFormatException nfe) {
                                        LOGGER.warn("Cannot parse " + interfaceMonitorModel.getIfIndexString() + " as an interface index number.");
                                    }
                                }
                            }
                        } else {
                            // Interfaces without a subnet are keyed by their monitored index; when
                            // no index is available the edge adds nothing.
                            Integer ifIndex = getInterfaceIndex(interfaceId);
                            if (ifIndex != null) {
                                FlowSegmentInterfaceEndPoint interfaceEndPoint = new FlowSegmentInterfaceEndPoint(interfaceId, ifIndex);
                                addGnoToMap(gno, interfaceEndPoint);
                            }
                        }
                    } else if (edgeSpec.getToVertex() instanceof GenericNetworkObjectId) {
                        // Only ids indexed as merged clouds with at least one subnet count; an
                        // edge to any other object id is ignored.
                        if (mergedCloudGnosMap.containsKey(edgeSpec.getToVertex())) {
                            GenericNetworkObjectId mergeCloudId = (GenericNetworkObjectId) edgeSpec.getToVertex();
                            GenericNetworkObject mergedCloudGno = mergedCloudGnosMap.get(mergeCloudId);
                            String label = mergedCloudGno.getLabel();
                            MergedCloudGnoFlowSegmentEndPoint mergedCloudSegmentEndPoint = new MergedCloudGnoFlowSegmentEndPoint(mergeCloudId, label);
                            addGnoToMap(gno, mergedCloudSegmentEndPoint);
                        }
                    } else {
                        // Only Ipv4Subnet can reach this branch, since the guard admitted just
                        // interfaces, subnets and object ids.
                        Ipv4Subnet subnet = (Ipv4Subnet) edgeSpec.getToVertex();
                        FlowSegmentEndPoint<?> subnetEndPoint = new FlowSegmentSubnetEndPoint(subnet);
                        subnetEndPoint = getRemappedEndPoint(subnetEndPoint);
                        addGnoToMap(gno, subnetEndPoint);
                    }
                } else if (edgeSpec.getToVertex() instanceof GenericNetworkObjectId
                    && gnoEndPoints.containsKey(edgeSpec.getToVertex())
                    && (edgeSpec.getFromVertex() instanceof InterfaceId
                    || edgeSpec.getFromVertex() instanceof Ipv4Subnet
                    || edgeSpec.getFromVertex() instanceof GenericNetworkObjectId)) {
                    // Mirror of the branch above for edges drawn towards the IP end point; each
                    // case builds the same end point as its counterpart.
                    GenericNetworkObjectId gnoId = (GenericNetworkObjectId) edgeSpec.getToVertex();
                    GenericNetworkObject gno = gnoEndPoints.get(gnoId);

                    if (edgeSpec.getFromVertex() instanceof InterfaceId) {
                        InterfaceId interfaceId = (InterfaceId) edgeSpec.getFromVertex();

                        // We must check for subnet here, and probably reuse some
                        // of the logic in the populate methods for setting end
                        // points.
                        DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
                        // As above, a missing router leaves ifConfig null for hasSubnet.
                        RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
                        InterfaceConfiguration ifConfig = rmm != null ? rmm.getInterfaceConfiguration() : null;
                        if ("Local".equals(interfaceId.getInterfaceName())) {
                            FlowSegmentInterfaceEndPoint interfaceEndPoint = new FlowSegmentInterfaceEndPoint(interfaceId, Integer.MAX_VALUE);
                            addGnoToMap(gno, interfaceEndPoint);
                        } else if ("Other".equals(interfaceId.getInterfaceName())) {
                            FlowSegmentInterfaceEndPoint interfaceEndPoint = new FlowSegmentInterfaceEndPoint(interfaceId, -1);
                            addGnoToMap(gno, interfaceEndPoint);
                        } else if (TopologyUtils.hasSubnet(interfaceId, ifConfig, subnetOverrideSettings)) {
                            InterfaceMonitorModel interfaceMonitorModel = getInterfaceMonitorModel(interfaceId.getDeviceSerial(), interfaceId.getInterfaceName());
                            if (interfaceMonitorModel != null) {
                                Ipv4Subnet ifSubnet = interfaceMonitorModel.getSubnet();
                                if (ifSubnet != null) {
                                    FlowSegmentEndPoint<?> subnetEndPoint = new FlowSegmentSubnetEndPoint(ifSubnet);
                                    subnetEndPoint = getRemappedEndPoint(subnetEndPoint);
                                    addGnoToMap(gno, subnetEndPoint);
                                } else {
                                    try {
                                        FlowSegmentInterfaceEndPoint interfaceEndPoint = new FlowSegmentInterfaceEndPoint(interfaceId, Integer.parseInt(interfaceMonitorModel.getIfIndexString()));
                                        addGnoToMap(gno, interfaceEndPoint);
                                    } catch (NumberFormatException nfe) {
                                        LOGGER.warn("Cannot parse " + interfaceMonitorModel.getIfIndexString() + " as an interface index number.");
                                    }
                                }
                            }
                        } else {
                            // Interfaces without a subnet are keyed by their monitored index; a
                            // null index adds nothing.
                            Integer ifIndex = getInterfaceIndex(interfaceId);
                            if (ifIndex != null) {
                                FlowSegmentInterfaceEndPoint interfaceEndPoint = new FlowSegmentInterfaceEndPoint(interfaceId, ifIndex);
                                addGnoToMap(gno, interfaceEndPoint);
                            }
                        }
                    } else if (edgeSpec.getFromVertex() instanceof GenericNetworkObjectId) {
                        // Only merged clouds with subnets are accepted as the other end; other
                        // object ids are ignored.
                        if (mergedCloudGnosMap.containsKey(edgeSpec.getFromVertex())) {
                            GenericNetworkObjectId mergeCloudId = (GenericNetworkObjectId) edgeSpec.getFromVertex();
                            GenericNetworkObject mergedCloudGno = mergedCloudGnosMap.get(mergeCloudId);
                            String label = mergedCloudGno.getLabel();
                            MergedCloudGnoFlowSegmentEndPoint mergedCloudSegmentEndPoint = new MergedCloudGnoFlowSegmentEndPoint(mergeCloudId, label);
                            addGnoToMap(gno, mergedCloudSegmentEndPoint);
                        }
                    } else {
                        // From vertex is a subnet
                        Ipv4Subnet subnet = (Ipv4Subnet) edgeSpec.getFromVertex();
                        // Remapped so the key matches the recorded subnet end point, as in the
                        // forward branch.
                        FlowSegmentEndPoint<?> subnetEndPoint = new FlowSegmentSubnetEndPoint(subnet);
                        subnetEndPoint = getRemappedEndPoint(subnetEndPoint);
                        addGnoToMap(gno, subnetEndPoint);
                    }
                }
            }
        }
    }

    /**
     * Flex entries classified as UNKNOWN are rejected; every other entry needs a source address, a
     * destination address and an input interface index. A null output index is allowed here
     * because getOutInterface maps it to "Other".
     */
    private boolean isRenderableFlow(NetFlowEntry nfEntry) {

        if (nfEntry instanceof FlexFlowEntryFlowRecordImpl) {
            FlowTechnologyType flowTechType = nfEntry.getFlowTechnologyType();
            if (flowTechType != null && FlowTechnologyType.UNKNOWN.equals(flowTechType)) {
                return false;
            }
        }

        return (nfEntry.getSrcIPAddress() != null && nfEntry.getDstIPAddress() != null && nfEntry.getInputSnmp() != null);
    }

    @Override
    public synchronized int addDeviceFlows(final InterfaceInfoMap selectedInterfacesMap,
                                           final Map<String, InterfaceInfo> adjustedInterfaceInfoMap, final List<NetFlowEntry> nfEntryList) {
        ValidationUtils.checkNull(selectedInterfacesMap);
        ValidationUtils.checkNull(nfEntryList);

        // Recorded before any entry is processed, so getPreviousFlowCount reports the size as it
        // was before this batch.
        previousFlowCount = flowsById.size();

        // Remove any flow end point segments previously generated.
        removeExistingFlowEndPointSegments();

        // End point segments made earlier were just discarded, so they must be regenerated after
        // this batch. nullIfSelected decides whether interface index 0 is kept as a real interface
        // or turned into "Other"; with an adjusted map it is the presence of the key "Null0",
        // otherwise a name scan of the selected interfaces.
        boolean nullIfSelected = false;
        if (adjustedInterfaceInfoMap == null) {
            for (InterfaceInfo interfaceInfo : selectedInterfacesMap.values()) {
                if (interfaceInfo.getInterfaceName().equals("Null0")) {
                    nullIfSelected = true;
                    break;
                }
            }
        } else {
            nullIfSelected = adjustedInterfaceInfoMap.containsKey("Null0");
        }

        // Entries are handled in list order, so segment merging and duplicate numbering follow
        // that order.
        for (NetFlowEntry netFlowEntry : nfEntryList) {

            // Create the flow segments for a renderable flow only. Nonrenderable flows
            // contain insufficient information to be useful.
            if (isRenderableFlow(netFlowEntry)) {
                List<EditableFlowSegment> flowSegments = createFlowSegments(selectedInterfacesMap, adjustedInterfaceInfoMap,
                    nullIfSelected, netFlowEntry);
                if (flowSegments != null) {
                    addSegments(flowSegments);
                }
            }
        }

        return flowsById.size() - previousFlowCount;
    }

    /**
     * flowId is the related flow id in every caller here. With merging on, a repeated segment id
     * folds the new segment into the stored one and the stored one is re-registered; with merging
     * off, the first repeat of an unmerged id creates its counter at 0 and keeps the segment's
     * duplicate id, and later repeats get 1, 2 and so on, each regenerating the id.
     */
    protected void addEndPointSegment(final UUID flowId, EditableFlowSegment segment) {
        ValidationUtils.checkNull(segment);

        // See if we have already seen this segment and either merge it in or
        // assign it a unique id.
        EditableFlowSegment existingSegment = endPointFlowSegmentMap.get(segment.getSegmentId());
        if (existingSegment != null) {
            if (mergeFlows) {
                existingSegment.mergeFlowSegmentInto(segment, colorMappingType, flowColorMappingManager);
                segment = existingSegment;
            } else {
                String segmentId = FlowSegmentUtilities.generateUnmergedSegmentId(segment);
                AtomicInteger atomicDuplicateId = segmentIdToDuplicateIdMap.get(segmentId);
                if (atomicDuplicateId == null) {
                    atomicDuplicateId = new AtomicInteger();
                    segmentIdToDuplicateIdMap.put(segmentId, atomicDuplicateId);
                } else {
                    int duplicateId = atomicDuplicateId.incrementAndGet();
                    segment.setDuplicateId(duplicateId);
                    segmentId = FlowSegmentUtilities.generateUnmergedSegmentId(segment);
                }

                segment.setSegmentId(segmentId);
            }
        }

        // The final segment is registered globally by id and again in the per-flow map that
        // getSegments reads.
        endPointFlowSegmentMap.put(segment.getSegmentId(), segment);
        Map<String, EditableFlowSegment> flowIdMap = flowIndexToEndPointSegmentListMap.get(flowId);
        if (flowIdMap == null) {
            flowIdMap = new LinkedHashMap<>();
            flowIndexToEndPointSegmentListMap.put(flowId, flowIdMap);
        }

        flowIdMap.put(segment.getSegmentId(), segment);
    }

    /**
     * Flow ids here come from SystemFlow objects, not from individual entries, so the entry-based
     * lookup is not available in this class.
     */
    @Override
    protected UUID getFlowId(NetFlowEntry netflowEntry) {
        throw new UnsupportedOperationException("not supported");
    }

    /**
     * Builds a candidate flow from the entry and swaps it for an equal stored one from
     * systemFlows, so equal entries share one object and flow id. Ports count only for TCP, UDP,
     * ICMP and IPV6_ICMP, otherwise both are 0. A null result means no technology matched;
     * generateEndPointSegments calls this again to recover the stored flow for an entry.
     */
    private SystemFlow getSystemFlow(final NetFlowEntry netFlowEntry) {

        int sourcePort = 0;
        int destPort = 0;
        Integer protocolIndex = NFEntryUtil.getProtocolIndex(netFlowEntry);
        if (protocolIndex == StandardIpProtocol.TCP.getValue() || protocolIndex == StandardIpProtocol.UDP.getValue() ||
            protocolIndex == StandardIpProtocol.ICMP.getValue() || protocolIndex == StandardIpProtocol.IPV6_ICMP.getValue()) {
            sourcePort = NFEntryUtil.getSourcePort(netFlowEntry);
            destPort = NFEntryUtil.getDestinationPort(netFlowEntry);
        }

        // Determine the DSCP value used to identify the flow.
        int dscp = NFEntryUtil.getDscpValueHelper(NFEntryUtil.getTosValue(netFlowEntry));
        // An IPv6 traffic class, when present, replaces the value derived from the TOS field.
        Short dscpIpv6TrafficClass = NFEntryUtil.getDscpIpv6TrafficClass(netFlowEntry);
        if (dscpIpv6TrafficClass != null) {
            dscp = dscpIpv6TrafficClass.shortValue();
        }

        // Set fake dscp integer value if tos field is not set so that it
        // can at least be an identifier in the system flows map.
        if (dscp < 0) {
            // Every negative value is folded to -1, so -3 and -7 produce the same key.
            dscp = -1;
        }

        SystemFlow techSystemFlow = null;
        // The technology decides which factory builds the flow; a null definition or any other
        // technology leaves the flow null.
        FlowTechnologyTypeDefinition flowTechType = ENTRY_MATCHER.getType(netFlowEntry);
        if (flowTechType != null && FlowTechnologyType.NETFLOW.equals(flowTechType.getTechnologyType())) {
            techSystemFlow = NetFlowSystemFlow.createFromEntry(netFlowEntry, sourcePort,
                destPort, dscp, model.getServices().getCustomApplicationResolver(), model.getServices().getPortAssignmentsManager());
        } else if (flowTechType != null && FlowTechnologyType.MEDIANET.equals(flowTechType.getTechnologyType())) {
            techSystemFlow = MedianetSystemFlow.createFromEntry(netFlowEntry, sourcePort,
                destPort, dscp, model.getServices().getCustomApplicationResolver(), model.getServices().getPortAssignmentsManager());
        } else if (flowTechType != null && FlowTechnologyType.AVC.equals(flowTechType.getTechnologyType())) {
            techSystemFlow = AvcSystemFlow.createFromEntry(netFlowEntry, sourcePort, destPort, dscp);
        } else if (flowTechType != null && FlowTechnologyType.NSEL.equals(flowTechType.getTechnologyType())) {
            techSystemFlow = NselSystemFlow.createFromEntry(netFlowEntry, sourcePort,
                destPort, dscp, model.getServices().getCustomApplicationResolver(), model.getServices().getPortAssignmentsManager());
        }

        // First sighting stores the candidate itself; later equal candidates are replaced by the
        // stored instance, so the counters added by getAndAggregateSystemFlow accumulate on one
        // object.
        if (flowTechType != null && techSystemFlow != null) {
            // Aggregate System Flow
            if (systemFlows.containsKey(techSystemFlow)) {
                techSystemFlow = systemFlows.get(techSystemFlow);
            } else {
                systemFlows.put(techSystemFlow, techSystemFlow);
            }
        }

        return techSystemFlow;
    }

    /**
     * Gets the canonical flow from getSystemFlow, then registers it under its technology type and
     * adds this entry's bytes, bit rate, device serial and per-device TTL. The entry object itself
     * is added only when the flow was already present in the technology map. A null flow or
     * definition returns the flow unchanged, with nothing counted.
     */
    private SystemFlow getAndAggregateSystemFlow(final NetFlowEntry netFlowEntry) {
        FlowTechnologyTypeDefinition flowTechTypeDefinition = ENTRY_MATCHER.getType(netFlowEntry);

        SystemFlow techSystemFlow = getSystemFlow(netFlowEntry);

        if (flowTechTypeDefinition != null && techSystemFlow != null) {

            FlowTechnologyType technologyType = flowTechTypeDefinition.getTechnologyType();

            // Register the flow in the data structure for the specific flow technology type.
            Map<SystemFlow, SystemFlow> flowTechTypeMap = flowTechSystemFlows.get(technologyType);
            // A new inner map is stored only at the end of the block, after this entry has been
            // counted into it.
            if (flowTechTypeMap == null) {
                flowTechTypeMap = new LinkedHashMap<SystemFlow, SystemFlow>();
            }

            // Repeat sighting: the stored instance takes the counters and keeps the entry.
            if (flowTechTypeMap.containsKey(techSystemFlow)) {
                techSystemFlow = flowTechTypeMap.get(techSystemFlow);
                techSystemFlow.addByteCountFromSegment(NFEntryUtil.getBytes(netFlowEntry));
                techSystemFlow.addBitRateFromSegment(NFEntryUtil.getBitRate(netFlowEntry));
                techSystemFlow.addDeviceSerial(netFlowEntry.getDeviceSerial());
                techSystemFlow.setIpTtlForDevice(netFlowEntry.getDeviceSerial(), NFEntryUtil.getIpTtl(netFlowEntry));
                techSystemFlow.add(netFlowEntry);
            } else {
                // First sighting: the flow is stored and counted, but the entry itself is not kept
                // here.
                flowTechTypeMap.put(techSystemFlow, techSystemFlow);
                techSystemFlow.addByteCountFromSegment(NFEntryUtil.getBytes(netFlowEntry));
                techSystemFlow.addBitRateFromSegment(NFEntryUtil.getBitRate(netFlowEntry));
                techSystemFlow.addDeviceSerial(netFlowEntry.getDeviceSerial());
                techSystemFlow.setIpTtlForDevice(netFlowEntry.getDeviceSerial(), NFEntryUtil.getIpTtl(netFlowEntry));
            }

            // Each entry overwrites the threshold information, so the flow reflects the most
            // recent entry.
            techSystemFlow.setInfoElementsExceedingThresholds(netFlowEntry.getInfoElementsExceedingThresholds());
            flowTechSystemFlows.put(technologyType, flowTechTypeMap);

        }

        return techSystemFlow;
    }

    /**
     * Finds or registers the related system flow for the entry based on its technology type.
     *
     * @param netFlowEntry the entry we need to use
     * @return The Flow ID of the related flow, or null if none could be created
     */
    protected UUID getRelatedSystemFlowId(final NetFlowEntry netFlowEntry) {
        // Unlike getSystemFlow, only TCP and UDP keep their ports, so ICMP entries that differ
        // only in port fields share one related flow. With DSCP fixed at 0, two TCP entries on the
        // same ports marked 10 and 46 give two system flows but one related flow.
        int sourcePort = 0;
        int destPort = 0;
        Integer protocolIndex = NFEntryUtil.getProtocolIndex(netFlowEntry);
        if (protocolIndex == StandardIpProtocol.TCP.getValue() ||
            protocolIndex == StandardIpProtocol.UDP.getValue()) {
            sourcePort = NFEntryUtil.getSourcePort(netFlowEntry);
            destPort = NFEntryUtil.getDestinationPort(netFlowEntry);
        }

        // The DSCP value is always 0 for related flows.
        int dscp = 0;

        // The same technology dispatch as getSystemFlow, with the coarser key.
        FlowTechnologyTypeDefinition flowTechType = ENTRY_MATCHER.getType(netFlowEntry);
        SystemFlow techSystemFlow = null;
        if (flowTechType != null && FlowTechnologyType.NETFLOW.equals(flowTechType.getTechnologyType())) {
            techSystemFlow = NetFlowSystemFlow.createFromEntry(netFlowEntry,
                sourcePort, destPort, dscp, model.getServices().getCustomApplicationResolver(), model.getServices().getPortAssignmentsManager());
        } else if (flowTechType != null && FlowTechnologyType.MEDIANET.equals(flowTechType.getTechnologyType())) {
            techSystemFlow = MedianetSystemFlow.createFromEntry(netFlowEntry,
                sourcePort, destPort, dscp, model.getServices().getCustomApplicationResolver(), model.getServices().getPortAssignmentsManager());
        } else if (flowTechType != null && FlowTechnologyType.AVC.equals(flowTechType.getTechnologyType())) {
            techSystemFlow = AvcSystemFlow.createFromEntry(netFlowEntry, sourcePort, destPort, dscp);
        } else if (flowTechType != null && FlowTechnologyType.NSEL.equals(flowTechType.getTechnologyType())) {
            techSystemFlow = NselSystemFlow.createFromEntry(netFlowEntry, sourcePort,
                destPort, dscp, model.getServices().getCustomApplicationResolver(), model.getServices().getPortAssignmentsManager());
        }

        // The candidate is first swapped for the stored instance in relatedFlows and then
        // registered under its technology, where an already stored instance is returned instead.
        if (flowTechType != null && techSystemFlow != null) {
            // Aggregate related flow
            if (relatedFlows.containsKey(techSystemFlow)) {
                techSystemFlow = relatedFlows.get(techSystemFlow);
            } else {
                relatedFlows.put(techSystemFlow, techSystemFlow);
            }

            Map<SystemFlow, SystemFlow> flowTechTypeMap = flowTechRelatedFlows.get(flowTechType.getTechnologyType());
            if (flowTechTypeMap == null) {
                flowTechTypeMap = new LinkedHashMap<SystemFlow, SystemFlow>();
                flowTechRelatedFlows.put(flowTechType.getTechnologyType(), flowTechTypeMap);
            }

            // Threshold information comes from the latest entry and is written onto the instance
            // from relatedFlows.
            techSystemFlow.setInfoElementsExceedingThresholds(netFlowEntry.getInfoElementsExceedingThresholds());

            SystemFlow relatedFlow = flowTechTypeMap.get(techSystemFlow);
            if (relatedFlow == null) {
                flowTechTypeMap.put(techSystemFlow, techSystemFlow);
            } else {
                techSystemFlow = relatedFlow;
            }
        }
        // A null id means no technology matched; createFlowSegments then returns an empty list.
        return techSystemFlow != null ? techSystemFlow.getFlowId() : null;
    }

    /**
     * Only interface end points matter. The first time an interface is seen it is checked against
     * trunkLinksMap; if it is a trunk end, the link is recorded and keys are created for it and
     * for interface2 of the link. If the seen interface is interface2, interface1 gets its key
     * only when seen itself.
     */
    protected void addToTrunkProjectionHelperMap(FlowSegmentEndPoint<?> endPoint, EditableFlowSegment ifToIfSegment) {
        if (endPoint instanceof FlowSegmentInterfaceEndPoint) {
            FlowSegmentInterfaceEndPoint interfaceEndPoint = (FlowSegmentInterfaceEndPoint) endPoint;
            InterfaceId interfaceId = interfaceEndPoint.getInterfaceId();
            List<FlowSegment> flowSegments = trunkFlowHelperMap.get(interfaceId);

            // Interface ID doesn't exist in the trunkFlowHelperMap yet.
            // See if its a valid trunk link.
            if (flowSegments == null) {
                InterDeviceTrunkLink trunkLink = trunkLinksMap.get(interfaceId);
                if (trunkLink != null) {

                    // This is a valid new trunk link. Add to the set of trunk links
                    trunkLinks.add(trunkLink);

                    // Initialize the two keys for flow segment list in the
                    // trunkFlowHelperMap map.
                    flowSegments = new ArrayList<>();
                    trunkFlowHelperMap.put(interfaceId, flowSegments);
                    InterfaceId interfaceId2 = trunkLink.getInterface2();
                    if (!trunkFlowHelperMap.containsKey(interfaceId2)) {
                        trunkFlowHelperMap.put(interfaceId2, new ArrayList<FlowSegment>());
                    }
                }
            }

            // Stores a snapshot built from the segment's values at this moment; later merges into
            // the editable segment do not update the counters held in the snapshot.
            if (flowSegments != null) {
                FlowSegmentEndPoint<?> firstEndPoint = ifToIfSegment.getFromEndPoint();
                FlowSegmentEndPoint<?> secondEndPoint = ifToIfSegment.getToEndPoint();
                Color color = ifToIfSegment.getColor();
                String tooltip = ifToIfSegment.getTooltipText();
                float thickness = ifToIfSegment.getThickness();
                List<UUID> flowIds = ifToIfSegment.getFlowIds();
                List<UUID> relatedFlowIds = ifToIfSegment.getRelatedFlowIds();
                int duplicateId = ifToIfSegment.getDuplicateId();
                long bytes = ifToIfSegment.getBytes();
                int numFlows = ifToIfSegment.getNumberOfFlows();
                float bitRate = ifToIfSegment.getBitRate();
                Long packets = ifToIfSegment.getPackets();
                flowSegments.add(FlowSegmentImpl.newInstance(firstEndPoint, secondEndPoint, color, thickness, tooltip, flowIds,
                    relatedFlowIds, duplicateId, bytes, numFlows, bitRate, packets));
            }
        }
    }

    /**
     * Checks both ends, so a segment running between two trunk interfaces is snapshotted into both
     * interfaces' lists.
     */
    protected void addToTrunkProjectionHelperMap(EditableFlowSegment ifToIfSegment) {
        FlowSegmentEndPoint<?> endPoint = ifToIfSegment.getFromEndPoint();
        addToTrunkProjectionHelperMap(endPoint, ifToIfSegment);
        endPoint = ifToIfSegment.getToEndPoint();
        addToTrunkProjectionHelperMap(endPoint, ifToIfSegment);
    }

    /**
     * Looks the index up in the selected map; when an adjusted map is given, the entry is replaced
     * by the adjusted one with the same name, which gives null if that name is missing there. A
     * null end point returns null.
     */
    protected InterfaceInfo getInterfaceInfo(final InterfaceInfoMap selectedInterfacesMap,
                                             Map<String, InterfaceInfo> adjustedInterfaceInfoMap, FlowSegmentInterfaceEndPoint interfaceEndPoint) {

        InterfaceInfo interfaceInfo = null;
        if (interfaceEndPoint != null) {
            int ifIndex = interfaceEndPoint.getInterfaceIndex();
            interfaceInfo = selectedInterfacesMap.get(ifIndex);
            if (interfaceInfo != null && adjustedInterfaceInfoMap != null) {
                interfaceInfo = adjustedInterfaceInfoMap.get(interfaceInfo.getInterfaceName());
            }
        }

        return interfaceInfo;
    }

    /**
     * interfaceEndPoint must be non-null: its index is read directly here even though
     * getInterfaceInfo tolerates null. The subnet comes from the interface info when it has one,
     * otherwise from the index in the selected map, and a subnet end point is built only when the
     * index is real and hasSubnet agrees for the interface.
     */
    protected FlowSegmentSubnetEndPoint getInterfaceSubnetEndPoint(final InterfaceInfoMap selectedInterfacesMap,
                                                                   Map<String, InterfaceInfo> adjustedInterfaceInfoMap, FlowSegmentInterfaceEndPoint interfaceEndPoint) {

        InterfaceInfo interfaceInfo = getInterfaceInfo(selectedInterfacesMap, adjustedInterfaceInfoMap, interfaceEndPoint);
        int ifIndex = interfaceEndPoint.getInterfaceIndex();
        Ipv4Subnet interfaceSubnet = NFEntryUtil.getInterfaceSubnet(ifIndex, selectedInterfacesMap);

        DeviceSerial deviceSerial = interfaceEndPoint.getDeviceSerial();
        RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
        InterfaceConfiguration ifConfig = rmm != null ? rmm.getInterfaceConfiguration() : null;
        SubnetOverrideSettings subnetOverrideSettings = configManager.getSubnetOverrideSettings();
        FlowSegmentSubnetEndPoint interfaceSubnetEndPoint = null;
        // No subnet end point for the "Other" (-1), "Local" (MAX_VALUE) and null (0) interfaces.
        if ((interfaceSubnet != null || (interfaceInfo != null && interfaceInfo.getSubnet() != null)) &&
            interfaceEndPoint.getInterfaceIndex() != -1 &&
            interfaceEndPoint.getInterfaceIndex() != Integer.MAX_VALUE &&
            interfaceEndPoint.getInterfaceIndex() != 0
            && TopologyUtils.hasSubnet(interfaceEndPoint.getInterfaceId(), ifConfig, subnetOverrideSettings)) {
            // An interface info subnet wins over the one found by index, so an adjusted
            // interface's subnet takes precedence.
            interfaceSubnetEndPoint = new FlowSegmentSubnetEndPoint(interfaceInfo != null && interfaceInfo.getSubnet() != null ? interfaceInfo.getSubnet() : interfaceSubnet);
        }
        return interfaceSubnetEndPoint;
    }

    protected FlowSegmentInterfaceEndPoint getInInterface(final InterfaceInfoMap selectedInterfacesMap,
                                                          Map<String, InterfaceInfo> adjustedInterfaceInfoMap, boolean nullIfSelected, final NetFlowEntry netflowEntry) {
        // The raw input index is resolved in steps: an unknown index other than 0 and
        // Integer.MAX_VALUE is mapped to a layer 3 parent or VLAN and checked again in the
        // selected map, otherwise it becomes -1; index 0 becomes -1 unless Null0 is selected. For
        // example, unknown access port 7 mapped to known parent 12 yields an end point named after
        // interface 12.
        InterfaceVlanIndex interfaceVlanIndex = new InterfaceVlanIndex();
        interfaceVlanIndex.index = netflowEntry.getInputSnmp().getRawValue();
        interfaceVlanIndex.isVlan = false;
        InterfaceInfo interfaceInfo = selectedInterfacesMap.get(interfaceVlanIndex.index);
        if (interfaceInfo != null && adjustedInterfaceInfoMap != null) {
            interfaceInfo = adjustedInterfaceInfoMap.get(interfaceInfo.getInterfaceName());
        }

        if (interfaceVlanIndex.index != Integer.MAX_VALUE && interfaceVlanIndex.index != 0) {
            // If the interface is unknown, associate the access port with a
            // parent interface or vlan.
            if (interfaceInfo == null) {
                InterfaceConfiguration interfaceConfiguration = getInterfaceConfiguration(netflowEntry.getDeviceSerial());
                InterfaceVlanIndex mappedInterfaceOrVlan = associateAccessPortToInterfaceOrVlan(interfaceConfiguration, interfaceVlanIndex.index);
                if (mappedInterfaceOrVlan != null) {
                    interfaceVlanIndex.index = mappedInterfaceOrVlan.index;
                    interfaceVlanIndex.isVlan = mappedInterfaceOrVlan.isVlan;
                    // After mapping, the info is read from the selected map only, not the adjusted
                    // one, and a VLAN is kept only if the selected map also has an entry at the
                    // VLAN index.
                    interfaceInfo = selectedInterfacesMap.get(interfaceVlanIndex.index);
                }

                if (mappedInterfaceOrVlan == null || interfaceInfo == null) {
                    interfaceVlanIndex.index = -1;
                }
            }
        } else if (interfaceVlanIndex.index == 0 && !nullIfSelected) {
            interfaceVlanIndex.index = -1;
        }

        // Reuses the end point already registered for this device and index, so equal entries
        // produce identical end points; a new one is registered below for later entries.
        FlowSegmentInterfaceEndPoint inInterface = getInterfaceSegmentEndPoint(netflowEntry.getDeviceSerial(), interfaceVlanIndex.index);
        if (inInterface == null) {
            if (interfaceVlanIndex.index != -1) {
                // Name choice: a known interface's own name, the standard VLAN name for a mapped
                // VLAN, otherwise the name resolved from the entry; Integer.MAX_VALUE with no info
                // takes the last case.
                if (!interfaceVlanIndex.isVlan && interfaceInfo != null) {
                    inInterface = new FlowSegmentInterfaceEndPoint(new InterfaceId(netflowEntry.getDeviceSerial(), interfaceInfo.getInterfaceName()), interfaceVlanIndex.index);
                } else if (interfaceVlanIndex.isVlan) {
                    inInterface = new FlowSegmentInterfaceEndPoint(
                        new InterfaceId(netflowEntry.getDeviceSerial(),
                            LanUtils.getStandardVlanName(interfaceVlanIndex.index)), interfaceVlanIndex.index);
                } else {
                    inInterface = new FlowSegmentInterfaceEndPoint(new InterfaceId(netflowEntry.getDeviceSerial(),
                        NFEntryUtil.getInputInterfaceName(netflowEntry, selectedInterfacesMap)),
                        interfaceVlanIndex.index);
                }
            } else {
                // Every unresolved index shares the single "Other" end point of the device, with
                // index -1.
                inInterface = new FlowSegmentInterfaceEndPoint(
                    new InterfaceId(netflowEntry.getDeviceSerial(),
                        "Other"), -1);
            }

            addInterfaceSegmentEndPoint(netflowEntry.getDeviceSerial(), inInterface);
        }

        return inInterface;
    }

    protected FlowSegmentInterfaceEndPoint getOutInterface(final InterfaceInfoMap selectedInterfacesMap,
                                                           Map<String, InterfaceInfo> adjustedInterfaceInfoMap, boolean nullIfSelected, final NetFlowEntry netflowEntry) {
        // Same resolution as getInInterface, with two differences: a missing output index is
        // treated as -1 straight away, and index 0 without Null0 selected is first tried as an
        // access port before falling back to -1.
        InterfaceVlanIndex interfaceVlanIndex = new InterfaceVlanIndex();
        interfaceVlanIndex.isVlan = false;
        InterfaceInfo interfaceInfo = null;
        if (netflowEntry.getOutSnmp() == null) {
            interfaceVlanIndex.index = -1;
        } else {
            interfaceVlanIndex.index = netflowEntry.getOutSnmp().getRawValue();
            interfaceInfo = selectedInterfacesMap.get(interfaceVlanIndex.index);
            if (interfaceInfo != null && adjustedInterfaceInfoMap != null) {
                interfaceInfo = adjustedInterfaceInfoMap.get(interfaceInfo.getInterfaceName());
            }

            if (interfaceVlanIndex.index != Integer.MAX_VALUE && interfaceVlanIndex.index != 0) {
                // If the interface is unknown, associate the access port with a
                // parent interface or vlan.
                if (interfaceInfo == null) {
                    InterfaceConfiguration interfaceConfiguration = getInterfaceConfiguration(netflowEntry.getDeviceSerial());
                    InterfaceVlanIndex mappedInterfaceOrVlan = associateAccessPortToInterfaceOrVlan(interfaceConfiguration, interfaceVlanIndex.index);
                    if (mappedInterfaceOrVlan != null) {
                        interfaceVlanIndex.index = mappedInterfaceOrVlan.index;
                        interfaceVlanIndex.isVlan = mappedInterfaceOrVlan.isVlan;
                        interfaceInfo = selectedInterfacesMap.get(interfaceVlanIndex.index);
                    }

                    if (mappedInterfaceOrVlan == null || interfaceInfo == null) {
                        interfaceVlanIndex.index = -1;
                    }
                }
            } else if (interfaceVlanIndex.index == 0 && !nullIfSelected) {
                // Index 0 is passed to the access port mapping, and the result is accepted only if
                // the selected map knows the mapped index.
                InterfaceConfiguration interfaceConfiguration = getInterfaceConfiguration(netflowEntry.getDeviceSerial());
                InterfaceVlanIndex mappedInterfaceOrVlan = associateAccessPortToInterfaceOrVlan(interfaceConfiguration, interfaceVlanIndex.index);
                if (mappedInterfaceOrVlan != null) {
                    interfaceVlanIndex.index = mappedInterfaceOrVlan.index;
                    interfaceVlanIndex.isVlan = mappedInterfaceOrVlan.isVlan;
                    interfaceInfo = selectedInterfacesMap.get(interfaceVlanIndex.index);
                }

                if (mappedInterfaceOrVlan == null || interfaceInfo == null) {
                    interfaceVlanIndex.index = -1;
                }
            }
        }

        // As on the input side, reuses a registered end point for this device and index before
        // building a new one.
        FlowSegmentInterfaceEndPoint outInterface = getInterfaceSegmentEndPoint(netflowEntry.getDeviceSerial(), interfaceVlanIndex.index);
        if (outInterface == null) {

            if (interfaceVlanIndex.index != -1) {
                if (!interfaceVlanIndex.isVlan && interfaceInfo != null) {
                    outInterface = new FlowSegmentInterfaceEndPoint(new InterfaceId(netflowEntry.getDeviceSerial(), interfaceInfo.getInterfaceName()), interfaceVlanIndex.index);
                } else if (interfaceVlanIndex.isVlan) {
                    outInterface = new FlowSegmentInterfaceEndPoint(
                        new InterfaceId(netflowEntry.getDeviceSerial(),
                            LanUtils.getStandardVlanName(interfaceVlanIndex.index)), interfaceVlanIndex.index);
                } else {
                    outInterface = new FlowSegmentInterfaceEndPoint(new InterfaceId(netflowEntry.getDeviceSerial(),
                        NFEntryUtil.getOutputInterfaceName(netflowEntry, selectedInterfacesMap)),
                        interfaceVlanIndex.index);
                }
            } else {
                outInterface = new FlowSegmentInterfaceEndPoint(
                    new InterfaceId(netflowEntry.getDeviceSerial(),
                        "Other"), -1);
            }

            addInterfaceSegmentEndPoint(netflowEntry.getDeviceSerial(), outInterface);
        }

        return outInterface;

    }

    /**
     * With a subnet, builds a remapped subnet-to-interface segment unless both ends collapse into
     * the same group, and records the remapped subnet as where the entry enters. Without a subnet
     * it builds nothing and records the interface itself, unless the device belongs to a collapsed
     * group. Both no-segment cases return null.
     */
    protected EditableFlowSegment createInputInterfaceSegment(NetFlowEntry netflowEntry,
                                                              FlowSegmentInterfaceEndPoint inInterface, FlowSegmentSubnetEndPoint inInterfaceSubnet, Color segmentColor,
                                                              UUID flowId, UUID relatedFlowId, String flowTooltip) {
        if (inInterfaceSubnet != null) {
            if (shouldAddFlowSegment(inInterface, inInterfaceSubnet)) {
                FlowSegmentEndPoint<?> firstEndPoint = getRemappedEndPoint(inInterfaceSubnet);
                FlowSegmentEndPoint<?> secondEndPoint = getRemappedEndPoint(inInterface);
                EditableFlowSegment inSegment = EditableFlowSegment.newInstance(firstEndPoint, secondEndPoint);
                inSegment.setColor(segmentColor);
                inSegment.setBitRate(NFEntryUtil.getBitRate(netflowEntry));
                inSegment.setBytes(NFEntryUtil.getBytes(netflowEntry));
                // Optional metrics are copied only when the entry carries them, so missing values
                // are left at the segment's defaults.
                if (NFEntryUtil.getPackets(netflowEntry) != null)
                    inSegment.setPackets(NFEntryUtil.getPackets(netflowEntry));
                Double jitter = NFEntryUtil.getJitterMax(netflowEntry);
                if (jitter != null) {
                    inSegment.setJitterMax(jitter);
                }
                Long packetLossCount = NFEntryUtil.getPacketLossCount(netflowEntry);
                if (packetLossCount != null) {
                    inSegment.setPacketLossCount(packetLossCount);
                }
                Long networkDelay = NFEntryUtil.getNetworkDelay(netflowEntry);
                if (networkDelay != null) {
                    inSegment.setNetworkDelay(networkDelay);
                }
                // Each new segment stands for one entry; counts grow only when segments are
                // merged.
                inSegment.setNumberOfFlows(1);
                inSegment.setTooltipText(flowTooltip);
                inSegment.addFlowId(flowId);
                inSegment.addRelatedFlowId(relatedFlowId);
                inSegment.setSegmentId(generateSegmentId(inSegment));
                printSegment(inSegment);

                // Recorded under the related flow id so generateEndPointSegments can later attach
                // the source address at this subnet.
                addToNetflowEndPointConnectedToMap(relatedFlowId, firstEndPoint, true, netflowEntry);
                return inSegment;
            }
        } else {
            DeviceSerial deviceSerial = netflowEntry.getDeviceSerial();
            // The interface is recorded only when the device is not in a collapsed group.
            boolean hasCollapsedGroupWithMember = model.getServices().getGroupService().hasCollapsedGroupWithMember(deviceSerial);
            if (!hasCollapsedGroupWithMember) {
                addToNetflowEndPointConnectedToMap(relatedFlowId, inInterface, true, netflowEntry);
            }
        }

        return null;
    }

    /**
     * The segment keeps the interface end points unremapped, while shouldAddFlowSegment compares
     * their remapped forms. An interface is recorded as entry or exit only on a side without a
     * subnet, since the subnet segments record their own end points. The segment is then
     * snapshotted for trunk projection.
     */
    private EditableFlowSegment createIfToIfSegment(NetFlowEntry netflowEntry, FlowSegmentInterfaceEndPoint inInterface,
                                                    FlowSegmentSubnetEndPoint inInterfaceSubnet, FlowSegmentInterfaceEndPoint outInterface,
                                                    FlowSegmentSubnetEndPoint outInterfaceSubnet, Color segmentColor, UUID flowId, UUID relatedFlowId,
                                                    String flowTooltip) {
        // Dropped when both interfaces remap to the same collapsed group, e.g. two devices
        // collapsed into one group.
        if (shouldAddFlowSegment(inInterface, outInterface)) {
            EditableFlowSegment ifToIfSegment = EditableFlowSegment.newInstance(inInterface, outInterface);
            ifToIfSegment.setBitRate(NFEntryUtil.getBitRate(netflowEntry));
            ifToIfSegment.setBytes(NFEntryUtil.getBytes(netflowEntry));
            if (NFEntryUtil.getPackets(netflowEntry) != null)
                ifToIfSegment.setPackets(NFEntryUtil.getPackets(netflowEntry));
            Double jitter = NFEntryUtil.getJitterMax(netflowEntry);
            if (jitter != null) {
                ifToIfSegment.setJitterMax(jitter);
            }
            Long packetLossCount = NFEntryUtil.getPacketLossCount(netflowEntry);
            if (packetLossCount != null) {
                ifToIfSegment.setPacketLossCount(packetLossCount);
            }
            Long networkDelay = NFEntryUtil.getNetworkDelay(netflowEntry);
            if (networkDelay != null) {
                ifToIfSegment.setNetworkDelay(networkDelay);
            }
            ifToIfSegment.setNumberOfFlows(1);
            ifToIfSegment.setColor(segmentColor);
            ifToIfSegment.setTooltipText(flowTooltip);
            ifToIfSegment.addFlowId(flowId);
            ifToIfSegment.addRelatedFlowId(relatedFlowId);
            ifToIfSegment.setSegmentId(generateSegmentId(ifToIfSegment));

            if (inInterfaceSubnet == null) {
                addToNetflowEndPointConnectedToMap(relatedFlowId, inInterface, true, netflowEntry);
            }
            if (outInterfaceSubnet == null) {
                addToNetflowEndPointConnectedToMap(relatedFlowId, outInterface, false, netflowEntry);
            }

            // Snapshotted before it is returned and merged elsewhere, so the trunk helper holds
            // this single entry's counters.
            addToTrunkProjectionHelperMap(ifToIfSegment);
            printSegment(ifToIfSegment);
            return ifToIfSegment;
        }
        return null;
    }

    /**
     * Mirror of createInputInterfaceSegment: a remapped interface-to-subnet segment whose subnet
     * end is recorded as where the entry leaves, or, without a subnet, the interface recorded as
     * the exit unless its device is in a collapsed group.
     */
    private EditableFlowSegment createOutputInterfaceSegment(NetFlowEntry netflowEntry,
                                                             FlowSegmentInterfaceEndPoint outInterface, FlowSegmentSubnetEndPoint outInterfaceSubnet, Color segmentColor,
                                                             UUID flowId, UUID relatedFlowId, String flowTooltip) {
        if (outInterfaceSubnet != null) {
            if (shouldAddFlowSegment(outInterface, outInterfaceSubnet)) {
                FlowSegmentEndPoint<?> firstEndPoint = getRemappedEndPoint(outInterface);
                FlowSegmentEndPoint<?> secondEndPoint = getRemappedEndPoint(outInterfaceSubnet);
                EditableFlowSegment outSegment = EditableFlowSegment.newInstance(firstEndPoint, secondEndPoint);
                outSegment.setBitRate(NFEntryUtil.getBitRate(netflowEntry));
                outSegment.setBytes(NFEntryUtil.getBytes(netflowEntry));
                if (NFEntryUtil.getPackets(netflowEntry) != null)
                    outSegment.setPackets(NFEntryUtil.getPackets(netflowEntry));
                Double jitter = NFEntryUtil.getJitterMax(netflowEntry);
                if (jitter != null) {
                    outSegment.setJitterMax(jitter);
                }
                Long packetLossCount = NFEntryUtil.getPacketLossCount(netflowEntry);
                if (packetLossCount != null) {
                    outSegment.setPacketLossCount(packetLossCount);
                }
                Long networkDelay = NFEntryUtil.getNetworkDelay(netflowEntry);
                if (networkDelay != null) {
                    outSegment.setNetworkDelay(networkDelay);
                }
                outSegment.setNumberOfFlows(1);
                outSegment.setColor(segmentColor);
                outSegment.setTooltipText(flowTooltip);
                outSegment.addFlowId(flowId);
                outSegment.addRelatedFlowId(relatedFlowId);
                outSegment.setSegmentId(generateSegmentId(outSegment));
                printSegment(outSegment);

                // The remapped subnet is recorded as a destination so the destination address is
                // attached there later.
                addToNetflowEndPointConnectedToMap(relatedFlowId, secondEndPoint, false, netflowEntry);
                return outSegment;
            }
        } else {
            DeviceSerial deviceSerial = netflowEntry.getDeviceSerial();
            boolean hasCollapsedGroupWithMember = model.getServices().getGroupService().hasCollapsedGroupWithMember(deviceSerial);

            // Devices in a collapsed group get no exit record at the bare interface.
            if (!hasCollapsedGroupWithMember) {
                addToNetflowEndPointConnectedToMap(relatedFlowId, outInterface, false, netflowEntry);
            }
        }

        return null;
    }

    @Override
    protected List<EditableFlowSegment> createFlowSegments(final InterfaceInfoMap selectedInterfacesMap,
                                                           Map<String, InterfaceInfo> adjustedInterfaceInfoMap, boolean nullIfSelected, final NetFlowEntry netflowEntry) {
        // The system flow is aggregated first, so its counters already include this entry even if
        // the related id later turns out null or no segment is produced.
        ValidationUtils.checkNull(netflowEntry);
        List<EditableFlowSegment> result = new ArrayList<EditableFlowSegment>();

        SystemFlow systemFlow = getAndAggregateSystemFlow(netflowEntry);
        if (systemFlow == null) {
            LOGGER.debug("system flow for netflow entry is null, returning empty FlowSegments");
            return result;
        }
        // flowId is the fine-grained id; relatedFlowId groups segments, trunk projections and end
        // point records.
        UUID flowId = systemFlow.getFlowId();
        UUID relatedFlowId = getRelatedSystemFlowId(netflowEntry);
        // Set on the system flow before the null check, so a flow can carry a null related id.
        systemFlow.setRelatedFlowId(relatedFlowId);

        if (relatedFlowId == null) {
            LOGGER.debug("Related flow ID is null, returning empty FlowSegments");
            return result;
        }

        // Both interface end points are always non-null here, since unresolved indices become the
        // "Other" end point.
        FlowSegmentInterfaceEndPoint inInterface = getInInterface(selectedInterfacesMap, adjustedInterfaceInfoMap, nullIfSelected, netflowEntry);
        FlowSegmentSubnetEndPoint inInterfaceSubnet = getInterfaceSubnetEndPoint(selectedInterfacesMap, adjustedInterfaceInfoMap, inInterface);

        // Populate output interface segment end point.
        FlowSegmentInterfaceEndPoint outInterface = getOutInterface(selectedInterfacesMap, adjustedInterfaceInfoMap, nullIfSelected, netflowEntry);
        FlowSegmentSubnetEndPoint outInterfaceSubnet = getInterfaceSubnetEndPoint(selectedInterfacesMap, adjustedInterfaceInfoMap, outInterface);

        // Color and tooltip are computed once per entry and shared by all three segments.
        Color segmentColor = FlowSegmentUtilities.getSegmentColor(colorMappingType, netflowEntry, flowColorMappingManager);
        String flowTooltip = FlowSegmentUtilities.buildFlowTooltip(netflowEntry, model.getServices().getIpAddressProperties(), model.getServices().getPortAssignmentsManager(),
            model.getServices().getClientPreferences());

        // Segments are returned in path order: entry subnet, interface to interface, exit subnet;
        // any of them may be missing.
        boolean segmentAdded = false;
        EditableFlowSegment inSegment = createInputInterfaceSegment(netflowEntry, inInterface, inInterfaceSubnet, segmentColor, flowId, relatedFlowId, flowTooltip);
        EditableFlowSegment ifToIfSegment = createIfToIfSegment(netflowEntry, inInterface, inInterfaceSubnet, outInterface, outInterfaceSubnet, segmentColor, flowId, relatedFlowId,
            flowTooltip);
        EditableFlowSegment outSegment = createOutputInterfaceSegment(netflowEntry, outInterface, outInterfaceSubnet, segmentColor, flowId, relatedFlowId, flowTooltip);

        if (inSegment != null) {
            result.add(inSegment);
            segmentAdded = true;
        }

        if (ifToIfSegment != null) {
            result.add(ifToIfSegment);
            segmentAdded = true;
        }

        if (outSegment != null) {
            result.add(outSegment);
            segmentAdded = true;
        }

        // A flow whose segments were all dropped, for instance because everything collapsed into
        // one group, is not registered and is not counted by addDeviceFlows.
        if (segmentAdded) {
            flowsById.put(flowId, systemFlow);
        }
        return result;
    }

    /**
     * Mutable pair used while resolving an interface: index is an interface index when isVlan is
     * false and a VLAN index when it is true.
     */
    private static class InterfaceVlanIndex {
        private int index;
        private boolean isVlan;

        InterfaceVlanIndex() {
        }

        InterfaceVlanIndex(int index, boolean isVlan) {
            this.index = index;
            this.isVlan = isVlan;
        }

        @Override
        public String toString() {
            return "InterfaceVlanIndex [index=" + index + ", isVlan=" + isVlan + "]";
        }
    }

    /**
     * For an access port whose index is not selected: a trunking layer 2 port gives null.
     * Otherwise the first non-trunking layer 3 interface tied to it with exactly one VLAN is
     * chosen, and failing that the first VLAN, in getVlanAll order, that lists the port. For
     * example, port 7 with layer 3 interface 20 in one VLAN gives index 20, not a VLAN.
     */
    private InterfaceVlanIndex associateAccessPortToInterfaceOrVlan(final InterfaceConfiguration interfaceConfiguration, final int accessPortIndex) {
        if (interfaceConfiguration == null) {
            return null;
        } else {
            InterfaceInfoV3 layer2 = interfaceConfiguration.getLayer2Interface(accessPortIndex);
            if (layer2 == null) {
                return null;
            } else {
                Integer l2IfIndex = layer2.getIfIndex();
                if (!interfaceConfiguration.isTrunking(l2IfIndex)) {
                    // The layer 2 interface is not a trunk.

                    // See if a L3 association exist with the layer 2 interface. Make sure the L3 interface is not a trunk as well.
                    for (InterfaceInfoV3 layer3 : interfaceConfiguration.getL3AssociationForL2IfIndex(l2IfIndex)) {
                        Integer l3IfIndex = layer3.getIfIndex();
                        if (!interfaceConfiguration.isTrunking(l3IfIndex)) {
                            // A layer 3 interface spanning several VLANs is skipped, since it
                            // would not point to a single parent.
                            if (interfaceConfiguration.getVlanFromIfIndex(l3IfIndex).size() == 1) {
                                return new InterfaceVlanIndex(layer3.getIfIndex(), false);
                            }
                        }
                    }

                    // As a last resort, see if the access port is a member of a VLAN
                    for (Vlan vlan : interfaceConfiguration.getVlanAll()) {
                        // Membership is matched by interface index against the original access
                        // port index.
                        for (InterfaceInfoV3 accessPort : vlan.getMembership()) {
                            if (accessPort.getIfIndex() == accessPortIndex) {
                                return new InterfaceVlanIndex(vlan.getVlanIndex(), true);
                            }
                        }
                    }
                }

            }
        }

        return null;
    }

    /**
     * Returns false if both end points are remapped to the same collapsed group, true otherwise.
     *
     * @return true if the specified flow segment should be added to the topology display
     */
    private boolean shouldAddFlowSegment(FlowSegmentEndPoint<?> endPoint1, FlowSegmentEndPoint<?> endPoint2) {
        // Only the same collapsed group on both ends suppresses a segment; equal end points of any
        // other kind, such as the same interface on both sides, still yield a segment.
        FlowSegmentEndPoint<?> remappedFirstEndPoint = getRemappedEndPoint(endPoint1);
        FlowSegmentEndPoint<?> remappedSecondEndPoint = getRemappedEndPoint(endPoint2);

        // If the first and second end points are identical (this occurs when first and second object
        // are collapsed into the same group), then the segment should not be added.
        if (remappedFirstEndPoint.equals(remappedSecondEndPoint) && remappedFirstEndPoint.getTopologyVertex() instanceof CollapsedTopologyGroup) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * One end point instance per group id for the life of this object, so all segments into a
     * group share an equal end point that stays in the cache until the object is discarded.
     */
    private FlowSegmentGroupEndPoint getFlowSegmentGroupEndPoint(final GroupIdentifier groupId) {

        FlowSegmentGroupEndPoint groupEndPoint = groupEndPointCache.get(groupId);
        if (groupEndPoint == null) {
            groupEndPoint = new FlowSegmentGroupEndPoint(new CollapsedTopologyGroup(groupId));
            groupEndPointCache.put(groupId, groupEndPoint);
        }

        return groupEndPoint;
    }

    /**
     * Interface end points go to their device's group when the device is collapsed and a group is
     * found. A subnet goes first to a merged cloud listing it, which maps to the cloud's group if
     * the cloud is collapsed and to a cloud end point if not; otherwise a collapsed subnet maps to
     * its group. Object end points go to their group when collapsed, and anything else is returned
     * unchanged.
     */
    private FlowSegmentEndPoint<?> getRemappedEndPoint(FlowSegmentEndPoint<?> endPoint) {
        // Remap the end point to its collapsed group or merged cloud GNO, if any.
        FlowSegmentEndPoint<?> remappedEndPoint = endPoint;
        if (endPoint instanceof FlowSegmentInterfaceEndPoint) {
            FlowSegmentInterfaceEndPoint ifEndPoint = (FlowSegmentInterfaceEndPoint) endPoint;
            DeviceSerial deviceSerial = ifEndPoint.getDeviceSerial();
            if (collapsedTopologyElements.getCollapsedDevices().contains(deviceSerial)) {
                GroupIdentifier groupId = model.getServices().getGroupService().getGroupIdWithMember(deviceSerial);
                if (groupId != null) {
                    remappedEndPoint = getFlowSegmentGroupEndPoint(groupId);
                }
            }
        } else if (endPoint instanceof FlowSegmentSubnetEndPoint) {
            FlowSegmentSubnetEndPoint subnetEndPoint = (FlowSegmentSubnetEndPoint) endPoint;
            Ipv4Subnet subnet = subnetEndPoint.getTopologyVertex();

            // First, check to see if the subnet overlaps with a merged cloud GNO.
            Set<GenericNetworkObject> mergedCloudGnos = subnetToMergedCloudGnoMap.get(subnet);
            if (mergedCloudGnos != null && !mergedCloudGnos.isEmpty()) {

                // Use the first GNO in the set.
                GenericNetworkObject gno = mergedCloudGnos.iterator().next();
                GenericNetworkObjectId gnoId = gno.getId();

                // Check to see if the merged cloud GNO is collapsed into a group.
                if (collapsedTopologyElements.getCollapsedGnoIds().contains(gnoId)) {
                    GroupIdentifier groupId = collapsedTopologyElements.getElementToGroupMap().get(gnoId);
                    remappedEndPoint = getFlowSegmentGroupEndPoint(groupId);
                } else { // The merged cloud GNO does not belong to any group, so project to the GNO.
                    remappedEndPoint = new MergedCloudGnoFlowSegmentEndPoint(gnoId, gno.getLabel());
                }
            } else if (collapsedTopologyElements.getCollapsedSubnets().contains(subnet)) {
                GroupIdentifier groupId = collapsedTopologyElements.getElementToGroupMap().get(subnet);
                remappedEndPoint = getFlowSegmentGroupEndPoint(groupId);
            }
        } else if (endPoint instanceof IpGnoFlowSegmentEndPoint || endPoint instanceof MergedCloudGnoFlowSegmentEndPoint) {
            GenericNetworkObjectId gnoId = (GenericNetworkObjectId) endPoint.getTopologyVertex();
            if (collapsedTopologyElements.getCollapsedGnoIds().contains(gnoId)) {
                GroupIdentifier groupId = collapsedTopologyElements.getElementToGroupMap().get(gnoId);
                remappedEndPoint = getFlowSegmentGroupEndPoint(groupId);
            }
        }

        return remappedEndPoint;
    }

    private void printSegment(EditableFlowSegment segment) {
    }

    /**
     * Adds the net flow entry to the mapping of source end points and destination end points.
     *
     * @param relatedFlowId             id of the related flow
     * @param flowSegmentEndPoint       end point the flow is connected to
     * @param isSource                  flag to indicate whether flowSegmentEndPoint is the source end point
     * @param netflowEntry              NetFlow entry data holder object
     */
    private void addToNetflowEndPointConnectedToMap(UUID relatedFlowId, FlowSegmentEndPoint<?> flowSegmentEndPoint,
                                                    boolean isSource, final NetFlowEntry netflowEntry) {
        // Creates the per-flow map and the node on first use and stores the node back each time,
        // so a newly created node is kept. Source or destination is chosen by isSource.
        ValidationUtils.checkNull(flowSegmentEndPoint);
        ValidationUtils.checkNull(netflowEntry);

        Map<FlowSegmentEndPoint<?>, FlowEndPointConnectedToNode> flowSegmentEndPointMap
            = netflowEndPointConnectedToMap.get(relatedFlowId);
        if (flowSegmentEndPointMap == null) {
            flowSegmentEndPointMap = new LinkedHashMap<>();
            netflowEndPointConnectedToMap.put(relatedFlowId, flowSegmentEndPointMap);
        }

        FlowEndPointConnectedToNode flowEndPointConnectedToNode = flowSegmentEndPointMap.get(flowSegmentEndPoint);
        if (flowEndPointConnectedToNode == null) {
            flowEndPointConnectedToNode = FlowEndPointConnectedToNode.newInstance();
        }

        if (isSource) {
            flowEndPointConnectedToNode.addSource(relatedFlowId, netflowEntry);
        } else {
            flowEndPointConnectedToNode.addDestination(relatedFlowId, netflowEntry);
        }

        flowSegmentEndPointMap.put(flowSegmentEndPoint, flowEndPointConnectedToNode);
    }

    /**
     * Takes a snapshot interface-to-interface segment with exactly one end on a trunk and builds
     * the hop across that trunk. If the first end is the trunk end, the segment runs from the far
     * interface to it, e.g. A to C, entered over trunk B-A, gives B to A; if the second end is, it
     * runs from the trunk end to the far interface. A missing router or unknown far index gives
     * null.
     */
    protected EditableFlowSegment createEditableTrunkFlowSegment(final FlowSegment flowSegment) {
        // Lets connect the from endpoint and the to endpoint. We know that
        // one of the two links is a trunk link. We don't know which one,
        // but we will figure that out.
        FlowSegmentEndPoint<?> firstEndPoint = flowSegment.getFromEndPoint();
        FlowSegmentEndPoint<?> secondEndPoint = flowSegment.getToEndPoint();

        // Only interface to interface segment end points are considered.
        if (firstEndPoint instanceof FlowSegmentInterfaceEndPoint &&
            secondEndPoint instanceof FlowSegmentInterfaceEndPoint) {

            InterfaceId firstInterfaceId = ((FlowSegmentInterfaceEndPoint) firstEndPoint).getInterfaceId();
            InterfaceId secondInterfaceId = ((FlowSegmentInterfaceEndPoint) secondEndPoint).getInterfaceId();
            // Trunk links are looked up on the segment's own end points; subnet end points never
            // reach this point.
            InterDeviceTrunkLink trunkLink1 = trunkLinksMap.get(firstInterfaceId);
            InterDeviceTrunkLink trunkLink2 = trunkLinksMap.get(secondInterfaceId);

            // Ensure we have at least one trunk link.
            if (trunkLink1 == null && trunkLink2 == null) {
                return null;
            }

            EditableFlowSegment editableFlowSegment = null;
            long bytes = 0;
            float bitRate = 0;
            int numFlows = 0;
            Long packets = null;

            if (trunkLink1 != null && trunkLink2 == null) {
                FlowSegmentInterfaceEndPoint trunkEndPoint = (FlowSegmentInterfaceEndPoint) firstEndPoint;
                InterfaceId otherInterfaceId = trunkLink1.getInterface1().equals(firstInterfaceId) ? trunkLink1.getInterface2() : trunkLink1.getInterface1();
                DeviceSerial otherDeviceSerial = otherInterfaceId.getDeviceSerial();
                RouterMonitorModel rmm = monitorModel.getRouter(otherDeviceSerial);
                if (rmm != null) {
                    InterfaceInfoMap ifInfoMap = rmm.getInterfaceInfoMap();
                    // The far interface index is looked up by its abbreviated name in that
                    // router's interface map.
                    Integer otherIfIndex = ifInfoMap.getIndexFromInterfaceName(otherInterfaceId.getAbbreviatedInterfaceName());
                    if (otherIfIndex != null) {
                        FlowSegmentInterfaceEndPoint otherEndPoint = new FlowSegmentInterfaceEndPoint(otherInterfaceId, otherIfIndex);
                        editableFlowSegment = EditableFlowSegment.newInstance(otherEndPoint, trunkEndPoint);
                        bytes = flowSegment.getBytes();
                        bitRate = flowSegment.getBitRate();
                        numFlows = flowSegment.getNumFlows();
                        packets = flowSegment.getPackets();
                    }
                }
            } else if (trunkLink1 != null || trunkLink2 == null) {
                return null;
            } else {
                FlowSegmentInterfaceEndPoint trunkEndPoint = (FlowSegmentInterfaceEndPoint) secondEndPoint;
                InterfaceId otherInterfaceId = trunkLink2.getInterface1().equals(secondInterfaceId) ? trunkLink2.getInterface2() : trunkLink2.getInterface1();
                DeviceSerial otherDeviceSerial = otherInterfaceId.getDeviceSerial();
                RouterMonitorModel rmm = monitorModel.getRouter(otherDeviceSerial);
                if (rmm != null) {
                    InterfaceInfoMap ifInfoMap = rmm.getInterfaceInfoMap();
                    Integer otherIfIndex = ifInfoMap.getIndexFromInterfaceName(otherInterfaceId.getAbbreviatedInterfaceName());
                    if (otherIfIndex != null) {
                        FlowSegmentInterfaceEndPoint otherEndPoint = new FlowSegmentInterfaceEndPoint(otherInterfaceId, otherIfIndex);
                        editableFlowSegment = EditableFlowSegment.newInstance(trunkEndPoint, otherEndPoint);
                        bytes = flowSegment.getBytes();
                        bitRate = flowSegment.getBitRate();
                        numFlows = flowSegment.getNumFlows();
                        packets = flowSegment.getPackets();
                    }
                }
            }

            // Colors, tooltip, flow ids and duplicate id are copied from the snapshot;
            // addTrunkSegmentToMap may then replace the duplicate id and segment id.
            if (editableFlowSegment != null) {
                Color color = flowSegment.getColor();
                String tooltip = flowSegment.getTooltipText();
                Set<UUID> flowIds = flowSegment.getFlowIds();
                Set<UUID> relatedFlowIds = flowSegment.getRelatedFlowIds();
                int duplicateId = flowSegment.getDuplicateId();
                editableFlowSegment.setColor(color);
                editableFlowSegment.setTooltipText(tooltip);
                for (UUID flowId : flowIds) {
                    editableFlowSegment.addFlowId(flowId);
                }

                for (UUID relatedFlowId : relatedFlowIds) {
                    editableFlowSegment.addRelatedFlowId(relatedFlowId);
                }

                editableFlowSegment.setDuplicateId(duplicateId);
                editableFlowSegment.setBytes(bytes);
                editableFlowSegment.setBitRate(bitRate);
                editableFlowSegment.setNumberOfFlows(numFlows);
                editableFlowSegment.setPackets(packets);
                editableFlowSegment.setSegmentId(generateSegmentId(editableFlowSegment));
                return editableFlowSegment;
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * With merging on, a repeated segment id folds into the stored segment. With it off, each
     * projection gets the next number from the counter shared through segmentIdToDuplicateIdMap,
     * starting at 0 because getAndIncrement returns the value before increasing it, so the first
     * copy gets 0, the next 1.
     */
    private void addTrunkSegmentToMap(EditableFlowSegment editableFlowSegment, final Map<String, EditableFlowSegment> trunkFlowsMap) {

        // Lets make sure the edited segment gets added to the main segment list. We may need
        // to merge the segment here.
        if (mergeFlows) {

            // Check to see if the flow segment already exists. If so, merge the
            // segment into the existing segment.
            EditableFlowSegment existingFlowSegment = trunkFlowsMap.get(editableFlowSegment.getSegmentId());
            if (existingFlowSegment != null) {
                existingFlowSegment.mergeFlowSegmentInto(editableFlowSegment, colorMappingType, flowColorMappingManager);
            } else {
                trunkFlowsMap.put(editableFlowSegment.getSegmentId(), editableFlowSegment);
            }
        } else {

            String segmentId = editableFlowSegment.getSegmentId();
            AtomicInteger atomicDuplicateId = segmentIdToDuplicateIdMap.get(segmentId);
            if (atomicDuplicateId == null) {
                atomicDuplicateId = new AtomicInteger();
                segmentIdToDuplicateIdMap.put(segmentId, atomicDuplicateId);
            }

            int duplicateId = atomicDuplicateId.getAndIncrement();
            editableFlowSegment.setDuplicateId(duplicateId);
            editableFlowSegment.setSegmentId(FlowSegmentUtilities.generateUnmergedSegmentId(editableFlowSegment));
            trunkFlowsMap.put(editableFlowSegment.getSegmentId(), editableFlowSegment);
        }
    }

    // Computes the trunk flow segments from the flows collected so far.
    public void generateTrunkFlowSegments() {

        // Build the trunk flow segments into a new map.
        Map<String, EditableFlowSegment> trunkFlowsMap = new LinkedHashMap<>();
        // For each touched trunk link, snapshots at both ends are grouped by related flow id, and
        // only flows seen at both ends are projected. Each call rebuilds from every snapshot
        // gathered so far, not just the latest batch.
        for (InterDeviceTrunkLink trunkLink : trunkLinks) {
            InterfaceId trunkLinkIf1 = trunkLink.getInterface1();
            InterfaceId trunkLinkIf2 = trunkLink.getInterface2();

            // Get the list of flows that involve the first trunked interface.
            List<FlowSegment> flowSegments1 = trunkFlowHelperMap.get(trunkLinkIf1);
            // A link whose first end was never keyed is skipped.
            if (flowSegments1 == null) {
                continue;
            }

            // Create a mapping of flow IDs to flows for flows involving the first trunked
            // interface.
            Map<UUID, List<FlowSegment>> flowIdsMap1 = new LinkedHashMap<UUID, List<FlowSegment>>(flowSegments1.size());
            // A snapshot carrying several related flow ids is filed under each of them; the debug
            // line notes such cases.
            for (FlowSegment flowSegment : flowSegments1) {
                if (flowSegment.getRelatedFlowIds().size() != 1) {
                    LOGGER.debug("Flow segment has {} flow IDs", new Supplier[]{() -> flowSegment.getRelatedFlowIds().size()});
                }

                Set<UUID> relatedFlowIds = flowSegment.getRelatedFlowIds();
                for (UUID relatedFlowId : relatedFlowIds) {
                    List<FlowSegment> flowSegments = flowIdsMap1.get(relatedFlowId);
                    if (flowSegments == null) {
                        flowSegments = new ArrayList<FlowSegment>();
                        flowIdsMap1.put(relatedFlowId, flowSegments);
                    }
                    flowSegments.add(flowSegment);
                }

            }

            // Get the list of flows that involve the second trunked interface.
            List<FlowSegment> flowSegments2 = trunkFlowHelperMap.get(trunkLinkIf2);
            // A link whose second end was never keyed is skipped as well.
            if (flowSegments2 == null) {
                continue;
            }

            // Create a mapping of flow IDs to flows for flows involving the second trunked
            // interface.
            Map<UUID, List<FlowSegment>> flowIdsMap2 = new LinkedHashMap<UUID, List<FlowSegment>>(flowSegments2.size());
            // Grouping for the second end, the same as for the first.
            for (FlowSegment flowSegment : flowSegments2) {

                if (flowSegment.getRelatedFlowIds().size() != 1) {
                    LOGGER.debug("Flow segment has {} flow IDs", new Supplier[]{() -> flowSegment.getRelatedFlowIds().size()});
                }

                Set<UUID> relatedFlowIds = flowSegment.getRelatedFlowIds();
                for (UUID relatedFlowId : relatedFlowIds) {
                    List<FlowSegment> flowSegments = flowIdsMap2.get(relatedFlowId);
                    if (flowSegments == null) {
                        flowSegments = new ArrayList<FlowSegment>();
                        flowIdsMap2.put(relatedFlowId, flowSegments);
                    }
                    flowSegments.add(flowSegment);
                }

            }

            // Now find the flow that are common between the two trunked interfaces.
            Set<UUID> trunkFlowIds = CollectionUtils.setIntersection(flowIdsMap1.keySet(), flowIdsMap2.keySet());

            // Now fetch all the flow segments corresponding to the flow ids to generate
            // the trunk flow segments.
            for (UUID flowId : trunkFlowIds) {
                // A related flow seen at A on one device and at B on the other is projected from
                // both ends' snapshots; a flow seen at one end only produces nothing for this
                // link.
                List<FlowSegment> flowSegments = flowIdsMap1.get(flowId);
                // Generate trunk flow using the first trunked interface.
                for (FlowSegment flowSegment : flowSegments) {
                    EditableFlowSegment editableFlowSegment = createEditableTrunkFlowSegment(flowSegment);
                    if (editableFlowSegment != null) {
                        addTrunkSegmentToMap(editableFlowSegment, trunkFlowsMap);
                    }
                }

                // The matching snapshots at the second end are projected as well, so both sides of
                // the hop contribute and merge by segment id.
                flowSegments = flowIdsMap2.get(flowId);

                // Generate trunk flow using the second trunked interface.
                for (FlowSegment flowSegment : flowSegments) {
                    EditableFlowSegment editableFlowSegment = createEditableTrunkFlowSegment(flowSegment);
                    if (editableFlowSegment != null) {
                        addTrunkSegmentToMap(editableFlowSegment, trunkFlowsMap);
                    }
                }
            }
        }

        // Each trunk segment is filed under every related flow id it carries, and the end point
        // records are pruned: its from end stops being an exit and its to end stops being an entry
        // for that flow. For example, trunk B to A removes A as the entry point, so no source end
        // point is attached at A.
        List<EditableFlowSegment> trunkFlowSegmentsLocal = new ArrayList<>(trunkFlowsMap.values());
        Map<UUID, Map<String, EditableFlowSegment>> systemFlowIdToTrunkFlowsMapLocal = new LinkedHashMap<>();

        // Add trunk segments to per system flow map.
        for (EditableFlowSegment segment : trunkFlowSegmentsLocal) {
            for (UUID flowId : segment.getRelatedFlowIds()) {
                Map<String, EditableFlowSegment> segmentIdMap = systemFlowIdToTrunkFlowsMapLocal.get(flowId);
                if (segmentIdMap == null) {
                    segmentIdMap = new LinkedHashMap<>();
                    systemFlowIdToTrunkFlowsMapLocal.put(flowId, segmentIdMap);
                }

                segmentIdMap.put(segment.getSegmentId(), segment);

                // We now need to remove the back reference in the netFlowEndPointConnectedToMap map for potential end point
                // flow segments that will not be ultimately generated.
                Map<FlowSegmentEndPoint<?>, FlowEndPointConnectedToNode> flowSegmentEndPointMap = netflowEndPointConnectedToMap.get(flowId);

                // Remove the association for the endpoint and the related flow id.
                FlowSegmentEndPoint<?> fromEndPoint = segment.getFromEndPoint();
                // Only the flow id at hand is removed from the node; other flows through the same
                // end point keep their records.
                FlowEndPointConnectedToNode flowEndPointConnectedToNode = flowSegmentEndPointMap.get(fromEndPoint);
                if (flowEndPointConnectedToNode != null) {
                    flowEndPointConnectedToNode.removeDestinationFlows(flowId);
                }

                FlowSegmentEndPoint<?> toEndPoint = segment.getToEndPoint();
                flowEndPointConnectedToNode = flowSegmentEndPointMap.get(toEndPoint);
                if (flowEndPointConnectedToNode != null) {
                    flowEndPointConnectedToNode.removeSourceFlows(flowId);
                }
            }
        }

        // Reset the main records for the trunk segments.
        trunkFlowSegments = Collections.unmodifiableList(trunkFlowSegmentsLocal);
        // The list and the map are swapped in together as unmodifiable wrappers, replacing the
        // results of any earlier call.
        systemFlowIdToTrunkFlowsMap = Collections.unmodifiableMap(systemFlowIdToTrunkFlowsMapLocal);

        // The full trunk set is handed to the inherited addSegments, so each call passes all trunk
        // segments again.
        addSegments(trunkFlowSegmentsLocal);
    }

    /**
     * Returns the object only when one was wired to exactly this end point for this address; any
     * other end point, or an address with no objects, gives null.
     */
    private GenericNetworkObject findGenericNetworkObjectEndPoint(final IpAddress ip, final FlowSegmentEndPoint<?> flowSegmentEndPoint) {
        GenericNetworkObject foundGno = null;
        // Lookup if there is a GNO corresponding to the specified end point IP.
        Map<FlowSegmentEndPoint<?>, GenericNetworkObject> gnoEndPointsMap = genericObjectEndPointMap.get(ip);
        if (gnoEndPointsMap != null && gnoEndPointsMap.containsKey(flowSegmentEndPoint)) {
            foundGno = gnoEndPointsMap.get(flowSegmentEndPoint);
        }

        return foundGno;
    }

    /**
     * Per related flow, a first pass picks the end point that the source and the destination
     * attach to, and a second pass builds segments from IP or object end points to them. End point
     * maps are cleared only by addDeviceFlows, so calling this again without a new batch runs the
     * new segments through addEndPointSegment against the existing ones.
     */
    public void generateEndPointSegments() {
        for (Map.Entry<UUID, Map<FlowSegmentEndPoint<?>, FlowEndPointConnectedToNode>> relatedFlowEntry : netflowEndPointConnectedToMap.entrySet()) {
            UUID relatedFlowId = relatedFlowEntry.getKey();
            Map<FlowSegmentEndPoint<?>, FlowEndPointConnectedToNode> flowSegmentEndPointMap = relatedFlowEntry.getValue();

            FlowSegmentEndPoint<?> sourceConnectedTo = null;
            FlowSegmentEndPoint<?> destConnectedTo = null;

            boolean sourceGnoExists = false;
            boolean destGnoExists = false;

            // First, iterate through all end points to find the end point to which either the source end point
            // or destination end point is connected to.
            for (Map.Entry<FlowSegmentEndPoint<?>, FlowEndPointConnectedToNode> entry : flowSegmentEndPointMap.entrySet()) {
                FlowSegmentEndPoint<?> flowSegmentEndPoint = entry.getKey();
                FlowEndPointConnectedToNode connectedToNode = entry.getValue();

                // Candidates: a "Local" interface, a subnet holding the IPv4 source unless a
                // "Local" interface was already chosen, or any IP object end point. Later matches
                // in map order overwrite earlier ones, e.g. a subnet chosen first is replaced by
                // an IP object end point met later.
                if (connectedToNode.shouldHaveAnIncomingTerminal()) {
                    Set<UUID> incomingTerminalFlowIds = connectedToNode.getIncomingTerminals();
                    for (UUID incomingTerminalFlowId : incomingTerminalFlowIds) {
                        Set<NetFlowEntry> flows = connectedToNode.getSourceFlows(incomingTerminalFlowId);
                        // The first entry's source address stands for all entries filed under that
                        // flow id.
                        NetFlowEntry flow = flows.iterator().next();
                        IpAddress sourceIp = flow.getSrcIPAddress().getObjectValue();

                        if (flowSegmentEndPoint instanceof FlowSegmentInterfaceEndPoint) {
                            String interfaceName = ((FlowSegmentInterfaceEndPoint) flowSegmentEndPoint).getLabel();

                            if ("Local".equals(interfaceName)) {
                                sourceConnectedTo = flowSegmentEndPoint;
                            }
                        } else if (flowSegmentEndPoint instanceof FlowSegmentSubnetEndPoint && !(sourceConnectedTo instanceof FlowSegmentInterfaceEndPoint)) {

                            if (sourceIp != null) {
                                Ipv4Subnet subnet = ((FlowSegmentSubnetEndPoint) flowSegmentEndPoint).getTopologyVertex();
                                if (sourceIp.getVersion().equals(IpAddress.IpAddressVersion.IPV4) && subnet.containsAddress((Ipv4Address) sourceIp)) {
                                    sourceConnectedTo = flowSegmentEndPoint;
                                }
                            }
                        } else if (flowSegmentEndPoint instanceof IpGnoFlowSegmentEndPoint) {

                            // Regardless of the GNO we are currently looking at, it will
                            // get added to the list anyway. No need to look at the subnets.
                            sourceConnectedTo = flowSegmentEndPoint;
                        }

                        // Now that we have found the end point that the source point is connected to,
                        // check if there is a GNO associated with it.
                        if (sourceConnectedTo != null) {
                            // Flags the flow once this end point has a user-defined object for the
                            // address and some attachment has been chosen; the flag then keeps the
                            // fallback below from adding plain IP end points.
                            GenericNetworkObject gno = findGenericNetworkObjectEndPoint(sourceIp, flowSegmentEndPoint);
                            if (gno != null) {
                                sourceGnoExists = true;
                            }
                        }
                    }
                }

                // Destination side of the same choice; an entry with no destination address is
                // skipped entirely here.
                if (connectedToNode.shouldHaveAnOutgoingTerminal()) {
                    Set<UUID> outgoingTerminalFlowIds = connectedToNode.getOutgoingTerminals();
                    for (UUID outgoingTerminalFlowId : outgoingTerminalFlowIds) {
                        Set<NetFlowEntry> entryList = connectedToNode.getDestinationFlows(outgoingTerminalFlowId);
                        IpAddress destIp = entryList.iterator().next().getDstIPAddress().getObjectValue();

                        if (destIp != null) {
                            if (flowSegmentEndPoint instanceof FlowSegmentInterfaceEndPoint) {
                                String interfaceName = ((FlowSegmentInterfaceEndPoint) flowSegmentEndPoint).getLabel();
                                if ("Local".equals(interfaceName)) {
                                    destConnectedTo = flowSegmentEndPoint;
                                }
                            } else if (flowSegmentEndPoint instanceof FlowSegmentSubnetEndPoint && !(destConnectedTo instanceof FlowSegmentInterfaceEndPoint)) {
                                Ipv4Subnet subnet = ((FlowSegmentSubnetEndPoint) flowSegmentEndPoint).getTopologyVertex();
                                if (destIp.getVersion().equals(IpAddress.IpAddressVersion.IPV4) && subnet.containsAddress((Ipv4Address) destIp)) {
                                    destConnectedTo = flowSegmentEndPoint;
                                }
                            } else if (flowSegmentEndPoint instanceof IpGnoFlowSegmentEndPoint) {

                                // Regardless of the GNO we are currently looking at, it will
                                // get added to the list anyway. No need to look at the subnets.
                                destConnectedTo = flowSegmentEndPoint;
                            }

                            if (destConnectedTo != null) {
                                GenericNetworkObject gno = findGenericNetworkObjectEndPoint(destIp, flowSegmentEndPoint);
                                if (gno != null) {
                                    destGnoExists = true;
                                }
                            }
                        }
                    }
                }
            }

            // Second pass: build the end point and its segments for every recorded entry and exit.
            IpAddressProperties ipAddressProperties = model.getServices().getIpAddressProperties();
            ClientPreferences clientPreferences = model.getServices().getClientPreferences();
            for (Map.Entry<FlowSegmentEndPoint<?>, FlowEndPointConnectedToNode> entry : flowSegmentEndPointMap.entrySet()) {
                FlowSegmentEndPoint<?> flowSegmentEndPoint = entry.getKey();
                FlowEndPointConnectedToNode connectedToNode = entry.getValue();
                if (connectedToNode.shouldHaveAnIncomingTerminal()) {
                    Set<UUID> incomingTerminalFlowIds = connectedToNode.getIncomingTerminals();
                    for (UUID incomingTerminalFlowId : incomingTerminalFlowIds) {
                        Set<NetFlowEntry> netFlowEntryList = connectedToNode.getSourceFlows(incomingTerminalFlowId);
                        NetFlowEntry flow = netFlowEntryList.iterator().next();
                        String flowTooltip = FlowSegmentUtilities.buildFlowTooltip(flow, model.getServices().getIpAddressProperties(),
                            model.getServices().getPortAssignmentsManager(), model.getServices().getClientPreferences());

                        IpAddress sourceIp = flow.getSrcIPAddress().getObjectValue();
                        String sourceIpDnsName = flow.getSrcIPAddress().getMappedObjectValue();
                        List<IpMapping.Type> types;
                        if (sourceIp != null) {
                            types = model.getServices().getIpAddressProperties().getMatchedTypes(new MappingAddress(sourceIp));
                        } else {
                            types = Collections.emptyList();
                        }
                        // A user-defined object wired to this end point for the address always
                        // wins. Otherwise a plain IP end point is built only at the chosen
                        // attachment, or anywhere when nothing was chosen and no object exists.
                        // Entries at other end points get no end point.
                        GenericNetworkObject gno = findGenericNetworkObjectEndPoint(sourceIp, flowSegmentEndPoint);
                        FlowEndPointBuilder<?> ipFlowEndPoint = null;
                        if (gno != null) {
                            GenericNetworkObjectId gnoId = gno.getId();
                            GnoFlowSegmentEndPoint gnoEndPoint = new GnoFlowSegmentEndPoint(gnoId, gno.getAddressString());

                            // Check to see if we have already created the Segment End Point Builder.
                            FlowEndPointSegmentEndPoints<?> flowEndPointSegmentEndPoints = new FlowEndPointSegmentEndPoints<>(gnoEndPoint, flowSegmentEndPoint);
                            // Builders are shared through the inherited flowEndPointsMap, keyed by
                            // the object or address end point and the attachment, so many flows to
                            // one host at one attachment share a single builder.
                            ipFlowEndPoint = flowEndPointsMap.get(flowEndPointSegmentEndPoints);
                            if (ipFlowEndPoint == null) {
                                ipFlowEndPoint = new IpGnoFlowSegmentEndPoint.IpGnoFlowSegmentEndPointBuilder(gnoEndPoint, flowSegmentEndPoint, gno.getAddress(), types, gno.getTooltip());
                                flowEndPointsMap.put(flowEndPointSegmentEndPoints, ipFlowEndPoint);
                            }
                            ipFlowEndPoint.addRelatedFlowId(relatedFlowId);
                        } else if ((sourceConnectedTo == null && !sourceGnoExists) || (sourceConnectedTo != null && sourceConnectedTo.equals(flowSegmentEndPoint))) {

                            // The address is turned into a mapped display address and range; the
                            // blacklist flag only ever turns on, so one blacklisted flow marks a
                            // shared builder for good.
                            MappingAddressSourceWrapper mappingAddressSourceWrapper = IpNameUtils.getMappingAddressSourceWrapper(sourceIp, sourceIpDnsName, ipAddressProperties,
                                clientPreferences);
                            IpAddressRange ipMappingMatchOrAddress = FlowSegmentUtilities.getIpMappingAddressRangeMatch(sourceIp, mappingAddressSourceWrapper, ipAddressProperties);
                            boolean isBlacklisted = IpNameUtils.isBlacklisted(sourceIp, ipAddressProperties, clientPreferences);
                            MappingAddress mappingAddress = mappingAddressSourceWrapper.getMappingAddress();

                            // Check to see if we have already created the Segment End Point Builder.
                            IpFlowSegmentFlowEndPoint.MappingAddressSegmentEndPoint mappingAddressEndPoint = new IpFlowSegmentFlowEndPoint.MappingAddressSegmentEndPoint(mappingAddress);
                            FlowEndPointSegmentEndPoints<?> flowEndPointSegmentEndPoints = new FlowEndPointSegmentEndPoints<>(mappingAddressEndPoint, flowSegmentEndPoint);
                            ipFlowEndPoint = flowEndPointsMap.get(flowEndPointSegmentEndPoints);
                            if (ipFlowEndPoint == null) {
                                ipFlowEndPoint = new IpFlowSegmentFlowEndPoint.IpFlowSegmentEndPointBuilder(mappingAddressEndPoint, flowSegmentEndPoint, types);
                                flowEndPointsMap.put(flowEndPointSegmentEndPoints, ipFlowEndPoint);
                            }

                            ipFlowEndPoint.addRelatedFlowId(relatedFlowId);

                            if (ipFlowEndPoint instanceof IpFlowEndPointBuilder) {
                                IpFlowEndPointBuilder<?> sourceIpEndPoint = (IpFlowEndPointBuilder<?>) ipFlowEndPoint;
                                sourceIpEndPoint.addIpRange(relatedFlowId, ipMappingMatchOrAddress);
                                if (!sourceIpEndPoint.isBlacklisted() && isBlacklisted) {
                                    sourceIpEndPoint.setBlacklisted(isBlacklisted);
                                }
                            }
                        }

                        if (ipFlowEndPoint != null) {
                            // One segment per entry in the set, each later merged or numbered by
                            // addEndPointSegment. The flow id comes from getSystemFlow, which
                            // rebuilds the key from the entry and returns the instance stored
                            // earlier.
                            for (NetFlowEntry netFlowEntry : netFlowEntryList) {
                                Color segmentColor = FlowSegmentUtilities.getSegmentColor(colorMappingType, netFlowEntry, flowColorMappingManager);
                                EditableFlowSegment inSegment = EditableFlowSegment.newInstance((FlowSegmentEndPoint<?>) ipFlowEndPoint, flowSegmentEndPoint);
                                inSegment.setColor(segmentColor);
                                inSegment.setBitRate(NFEntryUtil.getBitRate(netFlowEntry));
                                inSegment.setBytes(NFEntryUtil.getBytes(netFlowEntry));
                                if (netFlowEntry.getPackets() != null)
                                    inSegment.setPackets(NFEntryUtil.getPackets(netFlowEntry));
                                Double jitter = NFEntryUtil.getJitterMax(netFlowEntry);
                                if (jitter != null) {
                                    inSegment.setJitterMax(jitter);
                                }
                                Long packetLossCount = NFEntryUtil.getPacketLossCount(netFlowEntry);
                                if (packetLossCount != null) {
                                    inSegment.setPacketLossCount(packetLossCount);
                                }
                                Long networkDelay = NFEntryUtil.getNetworkDelay(netFlowEntry);
                                if (networkDelay != null) {
                                    inSegment.setNetworkDelay(networkDelay);
                                }
                                inSegment.setNumberOfFlows(1);
                                inSegment.setTooltipText(flowTooltip);
                                SystemFlow systemFlow = getSystemFlow(netFlowEntry);
                                UUID flowId = systemFlow.getFlowId();
                                inSegment.addFlowId(flowId);
                                ipFlowEndPoint.addFlowId(flowId);
                                // Note: The endpoint segment will only contain a single related flow.
                                inSegment.addRelatedFlowId(relatedFlowId);
                                inSegment.setSegmentId(generateSegmentId(inSegment));
                                printSegment(inSegment);
                                addEndPointSegment(relatedFlowId, inSegment);
                            }
                        }
                    }
                }

                // Destination side: the same selection, with segments running from the attachment
                // to the end point.
                if (connectedToNode.shouldHaveAnOutgoingTerminal()) {
                    Set<UUID> outgoingTerminalFlowIds = connectedToNode.getOutgoingTerminals();
                    for (UUID outgoingTerminalFlowId : outgoingTerminalFlowIds) {
                        Set<NetFlowEntry> netFlowEntryList = connectedToNode.getDestinationFlows(outgoingTerminalFlowId);
                        NetFlowEntry flow = netFlowEntryList.iterator().next();
                        Color endPointColor = Color.GRAY;
                        String flowTooltip = FlowSegmentUtilities.buildFlowTooltip(flow, model.getServices().getIpAddressProperties(),
                            model.getServices().getPortAssignmentsManager(), model.getServices().getClientPreferences());
                        IpAddress destinationIp = flow.getDstIPAddress().getObjectValue();
                        String destinationIpDnsName = flow.getDstIPAddress().getMappedObjectValue();
                        List<IpMapping.Type> types;
                        if (destinationIp != null) {
                            types = model.getServices().getIpAddressProperties().getMatchedTypes(new MappingAddress(destinationIp));
                        } else {
                            types = Collections.emptyList();
                        }

                        // Same precedence as for sources: a wired object first, then a plain IP
                        // end point at the chosen attachment or when none was chosen.
                        GenericNetworkObject gno = findGenericNetworkObjectEndPoint(destinationIp, flowSegmentEndPoint);
                        FlowEndPointBuilder<?> ipFlowEndPoint = null;
                        if (gno != null) {
                            GenericNetworkObjectId gnoId = gno.getId();
                            GnoFlowSegmentEndPoint gnoEndPoint = new GnoFlowSegmentEndPoint(gnoId, gno.getAddressString());

                            // Check to see if we have already created the Segment End Point Builder.
                            FlowEndPointSegmentEndPoints<?> flowEndPointSegmentEndPoints = new FlowEndPointSegmentEndPoints<>(gnoEndPoint, flowSegmentEndPoint);
                            ipFlowEndPoint = flowEndPointsMap.get(flowEndPointSegmentEndPoints);
                            if (ipFlowEndPoint == null) {
                                ipFlowEndPoint = new IpGnoFlowSegmentEndPoint.IpGnoFlowSegmentEndPointBuilder(gnoEndPoint, flowSegmentEndPoint, gno.getAddress(), types, gno.getTooltip());
                                flowEndPointsMap.put(flowEndPointSegmentEndPoints, ipFlowEndPoint);
                            }
                            ipFlowEndPoint.addRelatedFlowId(relatedFlowId);
                        } else if ((destConnectedTo == null && !destGnoExists) || (destConnectedTo != null && destConnectedTo.equals(flowSegmentEndPoint))) {

                            MappingAddressSourceWrapper mappingAddressSourceWrapper = IpNameUtils.getMappingAddressSourceWrapper(destinationIp, destinationIpDnsName, ipAddressProperties,
                                clientPreferences);
                            IpAddressRange ipMappingMatchOrAddress = FlowSegmentUtilities.getIpMappingAddressRangeMatch(destinationIp, mappingAddressSourceWrapper, ipAddressProperties);
                            boolean isBlacklisted = IpNameUtils.isBlacklisted(destinationIp, ipAddressProperties, clientPreferences);
                            MappingAddress mappingAddress = mappingAddressSourceWrapper.getMappingAddress();

                            // Check to see if we have already created the Segment End Point Builder.
                            IpFlowSegmentFlowEndPoint.MappingAddressSegmentEndPoint mappingAddressEndPoint = new IpFlowSegmentFlowEndPoint.MappingAddressSegmentEndPoint(mappingAddress);
                            // Shared with any source builder that has the same address and
                            // attachment, since the key does not record direction.
                            FlowEndPointSegmentEndPoints<?> flowEndPointSegmentEndPoints = new FlowEndPointSegmentEndPoints<>(mappingAddressEndPoint, flowSegmentEndPoint);
                            ipFlowEndPoint = flowEndPointsMap.get(flowEndPointSegmentEndPoints);
                            if (ipFlowEndPoint == null) {
                                ipFlowEndPoint = new IpFlowSegmentFlowEndPoint.IpFlowSegmentEndPointBuilder(mappingAddressEndPoint, flowSegmentEndPoint, types);
                                flowEndPointsMap.put(flowEndPointSegmentEndPoints, ipFlowEndPoint);
                            }

                            ipFlowEndPoint.addRelatedFlowId(relatedFlowId);
                            if (ipFlowEndPoint instanceof IpFlowEndPointBuilder) {
                                IpFlowEndPointBuilder<?> destinationIpEndPoint = (IpFlowEndPointBuilder<?>) ipFlowEndPoint;
                                destinationIpEndPoint.addIpRange(relatedFlowId, ipMappingMatchOrAddress);
                                if (!destinationIpEndPoint.isBlacklisted() && isBlacklisted) {
                                    destinationIpEndPoint.setBlacklisted(isBlacklisted);
                                }
                            }
                        }

                        if (ipFlowEndPoint != null) {
                            // Segments run from the attachment outwards and are deduplicated
                            // through addEndPointSegment.
                            for (NetFlowEntry netFlowEntry : netFlowEntryList) {
                                Color segmentColor = FlowSegmentUtilities.getSegmentColor(colorMappingType, netFlowEntry, flowColorMappingManager);
                                EditableFlowSegment outSegment = EditableFlowSegment.newInstance(flowSegmentEndPoint, (FlowSegmentEndPoint<?>) ipFlowEndPoint);
                                outSegment.setColor(segmentColor);
                                outSegment.setBitRate(NFEntryUtil.getBitRate(netFlowEntry));
                                outSegment.setBytes(NFEntryUtil.getBytes(netFlowEntry));
                                if (netFlowEntry.getPackets() != null)
                                    outSegment.setPackets(NFEntryUtil.getPackets(netFlowEntry));
                                outSegment.setNumberOfFlows(1);
                                outSegment.setTooltipText(flowTooltip);
                                SystemFlow systemFlow = getSystemFlow(netFlowEntry);
                                UUID flowId = systemFlow.getFlowId();
                                outSegment.addFlowId(flowId);
                                ipFlowEndPoint.addFlowId(flowId);
                                // Note: The endpoint segment will only contain a single related flow.
                                outSegment.addRelatedFlowId(relatedFlowId);
                                outSegment.setSegmentId(generateSegmentId(outSegment));
                                printSegment(outSegment);
                                addEndPointSegment(relatedFlowId, outSegment);
                            }
                        }
                    }
                }
            }
        }

        LOGGER.debug("End Points Size: {}", new Supplier[]{() -> endPointFlowSegmentMap.size()});
    }

    /**
     * Replaces the maps rather than clearing them, so any reader still holding the old maps keeps
     * a complete old view.
     */
    private void removeExistingFlowEndPointSegments() {

        if (!flowIndexToEndPointSegmentListMap.isEmpty()) {
            flowIndexToEndPointSegmentListMap = new LinkedHashMap<>();
        }

        if (!endPointFlowSegmentMap.isEmpty()) {
            endPointFlowSegmentMap = new LinkedHashMap<>();
        }
    }

    @Override
    public synchronized List<FlowSegment> getSegments() {
        List<FlowSegment> result = new ArrayList<FlowSegment>();

        for (Map.Entry<UUID, Map<String, EditableFlowSegment>> entry : relatedFlowIdToSegmentListMap.entrySet()) {
            UUID flowId = entry.getKey();
            Map<String, EditableFlowSegment> flowSegments = entry.getValue();
            Map<String, EditableFlowSegment> trunkFlowSegments = systemFlowIdToTrunkFlowsMap.get(flowId);
            if (trunkFlowSegments != null) {
                flowSegments.putAll(trunkFlowSegments);
            }

            for (EditableFlowSegment segment : flowSegments.values()) {
                FlowSegment newSegment = FlowSegmentImpl.newInstance(segment.getFromEndPoint(), segment.getToEndPoint(), segment.getColor(), segment.getThickness(),
                    segment.getTooltipText(), segment.getFlowIds(),
                    segment.getRelatedFlowIds(), segment.getDuplicateId(), segment.getBytes(), segment
                        .getNumberOfFlows(),
                    segment.getBitRate(), segment.getPackets());
                result.add(newSegment);

                FlowSegmentUtilities.logSegmentInfo(newSegment);
            }

            // End point segments are added after the path segments of the same related flow.
            Map<String, EditableFlowSegment> endPointSegments = flowIndexToEndPointSegmentListMap.get(flowId);
            if (endPointSegments != null) {
                for (EditableFlowSegment segment : endPointSegments.values()) {
                    FlowSegmentEndPoint<?> firstEndPoint = segment.getFromEndPoint();
                    FlowSegmentEndPoint<?> secondEndPoint = segment.getToEndPoint();
                    FlowSegment newSegment = FlowSegmentImpl.newInstance(firstEndPoint, secondEndPoint, segment.getColor(), segment.getThickness(), segment.getTooltipText(),
                            segment.getFlowIds(), segment.getRelatedFlowIds(), segment.getDuplicateId(), segment.getBytes(), segment.getNumberOfFlows(), segment.getBitRate(), segment.getPackets());
                    result.add(newSegment);

                    FlowSegmentUtilities.logSegmentInfo(newSegment);
                }
            }
        }

        return result;
    }

    @Override
    public synchronized Map<UUID, List<FlowSegment>> getRelatedSegmentsMap() {
        Map<UUID, List<FlowSegment>> result = new LinkedHashMap<UUID, List<FlowSegment>>();

        return result;
    }

    /**
     * Counts related flows, not system flows: entries that differ only in DSCP count once.
     */
    public synchronized int getFlowCount() {
        return relatedFlows.size();
    }

    /**
     * Not synchronized; reads the volatile count set at the start of the most recent
     * addDeviceFlows.
     */
    public int getPreviousFlowCount() {
        return previousFlowCount;
    }

    /**
     * A new map on each call, holding the same SystemFlow objects as flowsById.
     */
    public Map<UUID, SystemFlow> getFlowIdMap() {
        Map<UUID, SystemFlow> flowIdMap = new LinkedHashMap<UUID, SystemFlow>();
        flowIdMap.putAll(flowsById);
        return flowIdMap;
    }

    /**
     * The outer map is new, but each value is the values() view of an inner map, so it follows
     * later additions to that technology.
     */
    public Map<FlowTechnologyType, Collection<SystemFlow>> getFlowTechSystemFlows() {
        Map<FlowTechnologyType, Collection<SystemFlow>> map = new LinkedHashMap<FlowTechnologyType, Collection<SystemFlow>>();
        for (Map.Entry<FlowTechnologyType, Map<SystemFlow, SystemFlow>> flowTechMap : flowTechSystemFlows.entrySet()) {
            map.put(flowTechMap.getKey(), flowTechMap.getValue().values());
        }

        return map;
    }
}
