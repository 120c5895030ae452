/*
 * Turns a path-analysis flow request into a result made of colored path segments, a legend and a
 * status line, and pushes that result to model subscribers as an event. Most accessors delegate to
 * a wrapped NFSystemCommandImpl built from the same controller, model and request. execute picks
 * the legend by flow technology, formats the query time range, chooses a device to zoom into and
 * calls getFlowSegments. getFlowSegments walks each flow descriptor's ingress and egress
 * interfaces through five add*Segment helpers in path order. Each helper remaps its ends through
 * the controller's SystemTopologyModelView, checks them with areValidEdgeEndPoints and converts
 * them with getFlowSegmentEndPoint before appending a segment.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.text.ToStringParser;
import com.melritix.lanet.client.core.netflow.command.system.NFSystemCommand;
import com.melritix.lanet.client.core.netflow.command.system.NFSystemCommandImpl;
import com.melritix.lanet.client.core.netflow.command.system.NFSystemShowPathAnalysisFlowResult;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.event.NFSystemShowPathAnalysisFlowEvent;
import com.melritix.lanet.client.core.netflow.model.NFSystemModel;
import com.melritix.lanet.client.core.netflow.request.system.NFSystemShowPathAnalysisFlowRequest;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentGroupEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentInterfaceEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentSubnetEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.MediatraceFlowSegmentImpl;
import com.melritix.lanet.client.core.topology.netflow.model.PathAnalysisFlowSegment;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.ui.netflow.ColorResolver;
import com.melritix.lanet.client.ui.netflow.FlowDescriptorUtils;
import com.melritix.lanet.client.ui.table.DataTypeFormatterDescriptor;
import com.melritix.lanet.client.ui.topology.TopologyInterfaceModel;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommandId;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.MergedCloudGnoFlowSegmentEndPoint;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the base command for everything except execute and its helpers. It also holds the model
 * itself so that getFlowSegmentEndPoint can reach the historical device info service.
 */
public class NFSystemShowPathAnalysisFlowCommand implements
        NFSystemCommand<NFSystemShowPathAnalysisFlowRequest, NFSystemShowPathAnalysisFlowResult> {

    /**
     * Receives the time-range formatting failure from execute and the debug trace from cancel.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Legend for flows that are neither Medianet nor AVC: a single entry drawn in the GOOD segment
     * color.
     */
    private static final Map<String, Color> BASIC_LEGEND_LABEL_TO_COLOR_MAP;
    /**
     * Three-entry legend for Medianet flows. It maps the OK, threshold crossing alert and unknown
     * states to the GOOD, FAILED and NO_DATA segment colors.
     */
    private static final Map<String, Color> MEDIANET_LEGEND_LABEL_TO_COLOR_MAP;
    /**
     * Has the same three states as the Medianet legend, worded for AVC. The unknown label and all
     * three colors are shared with the Medianet legend.
     */
    private static final Map<String, Color> AVC_LEGEND_LABEL_TO_COLOR_MAP;

    static {
        // Each legend is filled in its own scratch HashMap and passed to
        // CollectionUtils.toImmutableMap. The resulting static maps are shared by every result
        // that execute builds and are not rebuilt on each call.
        Map<String, Color> legendLabelToColorMap = new HashMap<>();
        legendLabelToColorMap.put("Flow Path", MediatraceFlowSegmentImpl.GOOD);
        BASIC_LEGEND_LABEL_TO_COLOR_MAP = CollectionUtils
                .toImmutableMap(legendLabelToColorMap);

        Map<String, Color> legendLabelToColorMap1 = new HashMap<>();
        legendLabelToColorMap1.put("OK (No Medianet Alerts)", MediatraceFlowSegmentImpl.GOOD);
        legendLabelToColorMap1.put("Medianet Threshold Crossing Alert (TCA)", MediatraceFlowSegmentImpl.FAILED);
        legendLabelToColorMap1.put("Unknown (Alerts Not Configured or Missing Data)", MediatraceFlowSegmentImpl.NO_DATA);
        MEDIANET_LEGEND_LABEL_TO_COLOR_MAP = CollectionUtils
                .toImmutableMap(legendLabelToColorMap1);

        Map<String, Color> legendLabelToColorMap2 = new HashMap<>();
        legendLabelToColorMap2.put("OK (No AVC Alerts)", MediatraceFlowSegmentImpl.GOOD);
        legendLabelToColorMap2.put("AVC Threshold Crossing Alert (TCA)", MediatraceFlowSegmentImpl.FAILED);
        legendLabelToColorMap2.put("Unknown (Alerts Not Configured or Missing Data)", MediatraceFlowSegmentImpl.NO_DATA);
        AVC_LEGEND_LABEL_TO_COLOR_MAP = CollectionUtils
                .toImmutableMap(legendLabelToColorMap2);
    }

    /**
     * Base command created in the constructor. Type, request, model, controller, execution id and
     * background flag all come from it.
     */
    private final NFSystemCommand<?, ?> command;
    private boolean isCanceled = false;
    /**
     * The same model that is given to the base command. getFlowSegmentEndPoint reads it directly
     * to get the HistoricalDeviceInfoService.
     */
    private final NFSystemModel model;

    /**
     * Builds the base NFSystemCommandImpl from all three arguments, so every delegated accessor
     * reflects this controller, model and request.
     */
    public NFSystemShowPathAnalysisFlowCommand(
            final NFSystemController controller,
            final NFSystemModel model,
            final NFSystemShowPathAnalysisFlowRequest request) {

        this.command = new NFSystemCommandImpl(controller, model, request);
        this.model = model;
    }

    /**
     * The accessors below forward to the base command. getModel asks the base command rather than
     * reading the model field.
     */
    @Override
    public NFSystemCommands getType() {
        return command.getType();
    }

    @Override
    public NFSystemShowPathAnalysisFlowRequest getRequest() {
        // The cast relies on the base command returning the NFSystemShowPathAnalysisFlowRequest
        // that was given to the constructor.
        return (NFSystemShowPathAnalysisFlowRequest) command.getRequest();
    }

    @Override
    public NFSystemModel getModel() {
        return command.getModel();
    }

    @Override
    public NFSystemController getController() {
        return command.getController();
    }

    @Override
    public NFSystemCommandId getExecutionId() {
        return command.getExecutionId();
    }

    /**
     * Decides whether two remapped vertices may form a segment. If either is null, the result is
     * false. Two InterfaceId values always pass, even when equal, so an ingress and egress on the
     * same interface still yield a segment. Any other pair must differ. For example, if an
     * interface and its subnet remap to one and the same vertex, the equal ends give false and no
     * zero-length segment is drawn.
     */
    private boolean areValidEdgeEndPoints(final Object vertex1, final Object vertex2) {
        if ((vertex1 != null) && (vertex2 != null)) {
            if ((vertex1 instanceof InterfaceId) && (vertex2 instanceof InterfaceId)) {
                return true;
            }

            return !Objects.equals(vertex1, vertex2);
        }

        return false;
    }

    /**
     * Converts a topology vertex, normally already remapped, into the endpoint type that
     * PathAnalysisFlowSegment takes. Groups, interfaces, IPv4 subnets and generic network object
     * ids each get their own endpoint class. Any other type yields null, and every caller checks
     * for that before building a segment. The controller cast requires an NFSystemControllerImpl,
     * whose view supplies interface models and GNO labels.
     */
    private FlowSegmentEndPoint<?> getFlowSegmentEndPoint(final Object endPoint) {

        final NFSystemControllerImpl systemController = (NFSystemControllerImpl) getController();
        final SystemTopologyModelView systemTopologyModelView = systemController.getSystemTopologyModelView();

        if (endPoint instanceof CollapsedTopologyGroup) {

            // A collapsed group becomes an endpoint as a whole, so no ifindex or label lookup is
            // needed.
            return new FlowSegmentGroupEndPoint((CollapsedTopologyGroup) endPoint);

        } else if (endPoint instanceof InterfaceId) {
            final InterfaceId interfaceId = (InterfaceId) endPoint;

            // The ifindex comes from the topology model, else from the device history.
            // Without one, the end point becomes a placeholder "Other" interface with ifindex -1.
            TopologyInterfaceModel interfaceModel = systemTopologyModelView.getInterfaceModel(interfaceId);
            // The history lookup runs only when the topology has a model for this interface but
            // that model's ifindex is null. An interface with no model at all goes straight to the
            // placeholder below.
            if (interfaceModel != null) {
                Integer ifIndex = interfaceModel.getIfIndex();
                if (ifIndex == null) {
                    final HistoricalDeviceInfoService historicalDeviceInfoService = model.getServices().getHistoricalDeviceInfoService();
                    final Long historicalIfIndex = historicalDeviceInfoService.getInterfaceIndex(interfaceId.getDeviceSerial(), interfaceId.getInterfaceName());
                    // The historical index is a Long and is narrowed with intValue. A null from
                    // the history leaves ifIndex null, which falls through to the placeholder.
                    ifIndex = historicalIfIndex != null ? historicalIfIndex.intValue() : null;
                }
                if (ifIndex != null) {
                    return new FlowSegmentInterfaceEndPoint(interfaceId, ifIndex);
                }
            }
            // The placeholder keeps the device serial of the requested interface, so only the
            // interface name and index are replaced.
            return new FlowSegmentInterfaceEndPoint(new InterfaceId(interfaceId.getDeviceSerial(), "Other"), -1);

        } else if (endPoint instanceof Ipv4Subnet) {

            return new FlowSegmentSubnetEndPoint((Ipv4Subnet) endPoint);

        } else if (endPoint instanceof GenericNetworkObjectId) {
            final GenericNetworkObjectId gnoId = (GenericNetworkObjectId) endPoint;
            // The label shown on the endpoint is read from the GNO held in the current topology
            // view.
            final GenericNetworkObject gno = systemTopologyModelView.getGenericNetworkObject(gnoId);
            final String label = gno.getLabel();

            return new MergedCloudGnoFlowSegmentEndPoint((GenericNetworkObjectId) endPoint,
                                                         label);
        }

        // Reached for any vertex type not listed above; callers then skip the segment.
        return null;
    }

    /**
     * Builds the ingress InterfaceId from the descriptor's device serial and ingress interface
     * name. It returns null when the name is absent, and each helper given that null returns
     * without adding a segment.
     */
    private InterfaceId getInInterfaceId(final FlowDescriptor flowDescriptor) {

        final String deviceSerialString = (String) flowDescriptor
                .getValue(SnmpInfoElements.DEVICE_SERIAL.getId());
        final DeviceSerial deviceSerial = new DeviceSerial(deviceSerialString);
        final String inInterfaceName = (String) flowDescriptor.getValue(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS
                .getId());
        if (inInterfaceName != null) {
            return new InterfaceId(deviceSerial,
                                   inInterfaceName);
        }

        return null;
    }

    /**
     * Egress counterpart of getInInterfaceId, using the egress interface name. A null here
     * suppresses the ingress-to-egress, egress-subnet and destination segments.
     */
    private InterfaceId getOutInterfaceId(final FlowDescriptor flowDescriptor) {

        final String deviceSerialString = (String) flowDescriptor
                .getValue(SnmpInfoElements.DEVICE_SERIAL.getId());
        final DeviceSerial deviceSerial = new DeviceSerial(deviceSerialString);
        final String outInterfaceName = (String) flowDescriptor.getValue(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS
                .getId());
        if (outInterfaceName != null) {
            return new InterfaceId(deviceSerial,
                                   outInterfaceName);
        }

        return null;
    }

    /**
     * Lists the vertices that a GNO's user edge may attach to on one side of the flow: first the
     * interface's associated subnet, if the topology has one, then the interface itself. The
     * LinkedHashSet keeps that order. For example, an interface on a known subnet gives [subnet,
     * interface], one without a subnet gives [interface], and a null interface gives an empty
     * list.
     */
    private List<Object> getInterfaceAssociatedVertices(
            final InterfaceId interfaceId,
            final SystemTopologyModelView systemTopologyModelView) {

        if (interfaceId != null) {
            final Set<Object> vertices = new LinkedHashSet<>();

            if (systemTopologyModelView.hasAssociatedSubnet(interfaceId)) {

                final Ipv4Subnet subnet = systemTopologyModelView.getAssociatedSubnet(interfaceId);
                vertices.add(subnet);
            }
            vertices.add(interfaceId);

            return new ArrayList<>(vertices);
        }

        return Collections.emptyList();
    }

    private void addSourceEndPointSegment(final UUID flowUuid,
                                          final FlowDescriptor flowDescriptor,
                                          final InterfaceId inInterfaceId,
                                          final ColorResolver colorResolver,
                                          final List<FlowSegment> flowSegments,
                                          final SystemTopologyModelView systemTopologyModelView) {
        // Without an ingress interface there are no candidate vertices to attach the source object
        // to.
        if (inInterfaceId == null) {
            return;
        }

        // The IPv4 source address is preferred. The IPv6 address is read only when no IPv4 value
        // is present.
        IpAddress sourceEndPointValue = (IpAddress) flowDescriptor.getValue(SnmpInfoElements.IPV4_SRC_ADDR.getId());
        if (sourceEndPointValue == null) {
            sourceEndPointValue = (IpAddress) flowDescriptor.getValue(SnmpInfoElements.IPV6_SRC_ADDR.getId());
        }

        if ((sourceEndPointValue != null)
                && systemTopologyModelView.hasAssociatedGno(sourceEndPointValue)) {

            final Set<GenericNetworkObjectId> gnoIds = systemTopologyModelView.getAssociatedGnos(sourceEndPointValue);
            final List<Object> connectedToVertices = getInterfaceAssociatedVertices(inInterfaceId,
                                                                                    systemTopologyModelView);
            final List<Pair<GenericNetworkObjectId, Object>> endPointPairs = new ArrayList<>();

            // An empty GNO set or an empty candidate list leaves endPointPairs empty, so nothing
            // is added.
            if (!gnoIds.isEmpty() && !connectedToVertices.isEmpty()) {

                for (final GenericNetworkObjectId gnoId : gnoIds) {

                    final Set<EdgeSpec<Object, UserDefinedEdge>> edgeSpecs = systemTopologyModelView
                            .getUserDefinedEdgeSpecsForVertex(gnoId);
                    for (final EdgeSpec<Object, UserDefinedEdge> edgeSpec : edgeSpecs) {

                        Object fromVertex = edgeSpec.getFromVertex();
                        Object toVertex = edgeSpec.getToVertex();
                        // Putting both ends into a set makes the match ignore the edge's
                        // direction. An edge drawn from the interface to the GNO matches just as
                        // one drawn the other way does.
                        final Set<Object> edgeSpecVertices = new HashSet<>(2);
                        edgeSpecVertices.add(fromVertex);
                        edgeSpecVertices.add(toVertex);

                        for (final Object connectedToVertex : connectedToVertices) {

                            // Every candidate is tested against every edge spec. A GNO with user
                            // edges to both the subnet and the interface yields two pairs, and
                            // pairs are not de-duplicated across edge specs.
                            if (edgeSpecVertices.contains(gnoId) && edgeSpecVertices.contains(connectedToVertex)) {

                                final Pair<GenericNetworkObjectId, Object> endPointsPair = ImmutablePair
                                        .makePair(gnoId,
                                                  connectedToVertex);
                                endPointPairs.add(endPointsPair);
                            }
                        }
                    }
                }
            }

            if (!endPointPairs.isEmpty()) {

                for (final Pair<GenericNetworkObjectId, Object> endPointPair : endPointPairs) {

                    final GenericNetworkObjectId gnoId = endPointPair.getFirst();
                    // Validation and conversion work on the remapped ends rather than the raw
                    // pair, so the segment joins the vertices that the view maps each end to.
                    final Object remappedGno = systemTopologyModelView.getRemappedElement(gnoId);

                    final Object connectedToEndPoint = endPointPair.getSecond();
                    final Object remappedConnectedToEndPoint = systemTopologyModelView
                            .getRemappedElement(connectedToEndPoint);

                    if (areValidEdgeEndPoints(remappedGno,
                                              remappedConnectedToEndPoint)) {

                        final FlowSegmentEndPoint<?> gnoFlowEndPoint = getFlowSegmentEndPoint(remappedGno);
                        final FlowSegmentEndPoint<?> connectedToFlowEndPoint = getFlowSegmentEndPoint(
                                                                                                      remappedConnectedToEndPoint);

                        if ((gnoFlowEndPoint != null) && (connectedToFlowEndPoint != null)) {

                            // The GNO is the start of the segment and the ingress-side vertex is
                            // its end, following the flow into the device.
                            final FlowSegment gnoEndPointFlowSegment = new PathAnalysisFlowSegment(flowUuid,
                                                                                                   gnoFlowEndPoint,
                                                                                                   connectedToFlowEndPoint,
                                                                                                   colorResolver);
                            flowSegments.add(gnoEndPointFlowSegment);
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirror of addSourceEndPointSegment for the flow's destination address. getFlowSegments
     * passes the egress interface as inInterfaceId, so the candidates are the egress interface's
     * subnet and the egress interface. Pairs store the vertex first and the GNO second, and each
     * segment runs from the egress side to the GNO.
     */
    private void addDestinationEndPointSegment(final UUID flowUuid,
                                               final FlowDescriptor flowDescriptor,
                                               final InterfaceId inInterfaceId,
                                               final ColorResolver colorResolver,
                                               final List<FlowSegment> flowSegments,
                                               final SystemTopologyModelView systemTopologyModelView) {

        if (inInterfaceId == null) {
            return;
        }

        // Reads the IPv4 destination first and falls back to IPv6 only when it is absent, the same
        // as on the source side.
        IpAddress destinationEndPointValue = (IpAddress) flowDescriptor
                .getValue(SnmpInfoElements.IPV4_DST_ADDR.getId());
        if (destinationEndPointValue == null) {
            destinationEndPointValue = (IpAddress) flowDescriptor.getValue(SnmpInfoElements.IPV6_DST_ADDR.getId());
        }

        if ((destinationEndPointValue != null)
                && systemTopologyModelView.hasAssociatedGno(destinationEndPointValue)) {

            final Set<GenericNetworkObjectId> gnoIds = systemTopologyModelView.getAssociatedGnos(
                                                                                                destinationEndPointValue);
            final List<Object> connectedToVertices = getInterfaceAssociatedVertices(inInterfaceId,
                                                                                    systemTopologyModelView);
            final List<Pair<Object, GenericNetworkObjectId>> endPointPairs = new ArrayList<>();

            if (!gnoIds.isEmpty() && !connectedToVertices.isEmpty()) {

                for (final GenericNetworkObjectId gnoId : gnoIds) {

                    final Set<EdgeSpec<Object, UserDefinedEdge>> edgeSpecs = systemTopologyModelView
                            .getUserDefinedEdgeSpecsForVertex(gnoId);
                    for (final EdgeSpec<Object, UserDefinedEdge> edgeSpec : edgeSpecs) {

                        Object fromVertex = edgeSpec.getFromVertex();
                        Object toVertex = edgeSpec.getToVertex();
                        // Direction-insensitive matching, as for the source side.
                        final Set<Object> edgeSpecVertices = new HashSet<>(2);
                        edgeSpecVertices.add(fromVertex);
                        edgeSpecVertices.add(toVertex);

                        for (final Object connectedToVertex : connectedToVertices) {

                            if (edgeSpecVertices.contains(gnoId) && edgeSpecVertices.contains(connectedToVertex)) {

                                final Pair<Object, GenericNetworkObjectId> endPointsPair = ImmutablePair.makePair(
                                                                                                                  connectedToVertex,
                                                                                                                  gnoId);
                                endPointPairs.add(endPointsPair);
                            }
                        }
                    }
                }
            }

            if (!endPointPairs.isEmpty()) {

                for (final Pair<Object, GenericNetworkObjectId> endPointPair : endPointPairs) {

                    final Object connectedToEndPoint = endPointPair.getFirst();
                    final Object remappedConnectedToEndPoint = systemTopologyModelView
                            .getRemappedElement(connectedToEndPoint);

                    final GenericNetworkObjectId gnoId = endPointPair.getSecond();
                    final Object remappedGno = systemTopologyModelView.getRemappedElement(gnoId);

                    if (areValidEdgeEndPoints(remappedGno,
                                              remappedConnectedToEndPoint)) {

                        final FlowSegmentEndPoint<?> connectedToFlowEndPoint = getFlowSegmentEndPoint(
                                                                                                      remappedConnectedToEndPoint);
                        final FlowSegmentEndPoint<?> gnoFlowEndPoint = getFlowSegmentEndPoint(remappedGno);

                        if ((gnoFlowEndPoint != null) && (connectedToFlowEndPoint != null)) {

                            // Start and end are reversed relative to the source segment: the
                            // egress-side vertex comes first and the GNO last.
                            final FlowSegment gnoEndPointFlowSegment = new PathAnalysisFlowSegment(flowUuid,
                                                                                                   connectedToFlowEndPoint,
                                                                                                   gnoFlowEndPoint,
                                                                                                   colorResolver);
                            flowSegments.add(gnoEndPointFlowSegment);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the subnet-to-ingress-interface segment when the topology associates a subnet with the
     * ingress interface. If both ends remap to the same non-interface vertex,
     * areValidEdgeEndPoints sees equal values and nothing is added. If they stay distinct, one
     * segment from subnet to interface is appended.
     */
    private void addInInterfaceSubnetSegment(final UUID flowUuid,
                                             final InterfaceId inInterfaceId,
                                             final ColorResolver colorResolver,
                                             final List<FlowSegment> flowSegments,
                                             final SystemTopologyModelView systemTopologyModelView) {

        if (inInterfaceId == null) {
            return;
        }

        if (systemTopologyModelView.hasAssociatedSubnet(inInterfaceId)) {
            final Ipv4Subnet subnet = systemTopologyModelView.getAssociatedSubnet(inInterfaceId);

            final Object remappedSubnet = systemTopologyModelView.getRemappedElement(subnet);
            final Object remappedInterface = systemTopologyModelView.getRemappedElement(inInterfaceId);

            if (areValidEdgeEndPoints(remappedSubnet,
                                      remappedInterface)) {

                final FlowSegmentEndPoint<?> subnetEndPoint = getFlowSegmentEndPoint(remappedSubnet);

                final FlowSegmentEndPoint<?> inInterfaceEndPoint = getFlowSegmentEndPoint(remappedInterface);

                if ((subnetEndPoint != null) && (inInterfaceEndPoint != null)) {

                    final FlowSegment inSubnetFlowSegment = new PathAnalysisFlowSegment(flowUuid,
                                                                                        subnetEndPoint,
                                                                                        inInterfaceEndPoint,
                                                                                        colorResolver);
                    flowSegments.add(inSubnetFlowSegment);
                }
            }
        }
    }

    /**
     * Adds the segment across the device, from ingress to egress interface, and needs both ids.
     * When the remapped ends are still InterfaceId values, they are accepted even if ingress and
     * egress name the same interface. Once either is remapped to another vertex type, equal ends
     * are rejected.
     */
    private void addInAndOutInterfaceSegment(final UUID flowUuid,
                                             final InterfaceId inInterfaceId,
                                             final InterfaceId outInterfaceId,
                                             final ColorResolver colorResolver,
                                             final List<FlowSegment> flowSegments,
                                             final SystemTopologyModelView systemTopologyModelView) {
        if ((inInterfaceId == null) || (outInterfaceId == null)) {
            return;
        }

        final Object remappedInInterface = systemTopologyModelView.getRemappedElement(inInterfaceId);
        final Object remappedOutInterface = systemTopologyModelView.getRemappedElement(outInterfaceId);

        if (areValidEdgeEndPoints(remappedInInterface,
                                  remappedOutInterface)) {

            final FlowSegmentEndPoint<?> inInterfaceEndPoint = getFlowSegmentEndPoint(remappedInInterface);

            final FlowSegmentEndPoint<?> outInterfaceEndPoint = getFlowSegmentEndPoint(remappedOutInterface);

            if ((inInterfaceEndPoint != null) && (outInterfaceEndPoint != null)) {

                final FlowSegment inAndOutInterfaceFlowSegment = new PathAnalysisFlowSegment(flowUuid,
                                                                                             inInterfaceEndPoint,
                                                                                             outInterfaceEndPoint,
                                                                                             colorResolver);
                flowSegments.add(inAndOutInterfaceFlowSegment);

            }
        }
    }

    /**
     * Adds the segment from the egress interface to its associated subnet. This is the reverse
     * orientation of addInInterfaceSubnetSegment, so the path leaves the device toward the subnet.
     */
    private void addOutInterfaceSubnetSegment(final UUID flowUuid,
                                              final InterfaceId outInterfaceId,
                                              final ColorResolver colorResolver,
                                              final List<FlowSegment> flowSegments,
                                              final SystemTopologyModelView systemTopologyModelView) {

        if (outInterfaceId == null) {
            return;
        }

        if (systemTopologyModelView.hasAssociatedSubnet(outInterfaceId)) {
            final Ipv4Subnet subnet = systemTopologyModelView.getAssociatedSubnet(outInterfaceId);

            final Object remappedInterface = systemTopologyModelView.getRemappedElement(outInterfaceId);
            final Object remappedSubnet = systemTopologyModelView.getRemappedElement(subnet);

            if (areValidEdgeEndPoints(remappedInterface,
                                      remappedSubnet)) {

                final FlowSegmentEndPoint<?> outInterfaceEndPoint = getFlowSegmentEndPoint(remappedInterface);

                final FlowSegmentEndPoint<?> subnetEndPoint = getFlowSegmentEndPoint(remappedSubnet);

                if ((outInterfaceEndPoint != null) && (subnetEndPoint != null)) {

                    final FlowSegment outSubnetFlowSegment = new PathAnalysisFlowSegment(flowUuid,
                                                                                         outInterfaceEndPoint,
                                                                                         subnetEndPoint,
                                                                                         colorResolver);
                    flowSegments.add(outSubnetFlowSegment);
                }
            }
        }
    }

    /**
     * Builds all segments for the request. One random UUID is drawn per call and shared by every
     * segment, so all descriptors of one request carry the same flow id. For each descriptor the
     * helpers append in path order: source GNO, ingress subnet, ingress to egress, egress subnet,
     * destination GNO. A descriptor with neither interface name contributes nothing. Order across
     * descriptors follows the map's own iteration order.
     */
    private List<FlowSegment> getFlowSegments(final Map<FlowDescriptor, ColorResolver> flowDescriptorsToColorResolversMap) {

        // An empty map returns the shared immutable empty list, so callers must not add to the
        // result in that case.
        if (!flowDescriptorsToColorResolversMap.isEmpty()) {

            final List<FlowSegment> flowSegments = new ArrayList<>();
            final UUID flowUuid = UUID.randomUUID();
            // The cast requires the controller to be an NFSystemControllerImpl. The view is
            // fetched once here and passed to each add*Segment helper.
            final NFSystemControllerImpl systemController = (NFSystemControllerImpl) getController();
            final SystemTopologyModelView systemTopologyModelView = systemController.getSystemTopologyModelView();

            for (final Map.Entry<FlowDescriptor, ColorResolver> entry : flowDescriptorsToColorResolversMap.entrySet()) {

                final FlowDescriptor flowDescriptor = entry.getKey();
                final ColorResolver colorResolver = entry.getValue();

                final InterfaceId inInterfaceId = getInInterfaceId(flowDescriptor);
                final InterfaceId outInterfaceId = getOutInterfaceId(flowDescriptor);

                addSourceEndPointSegment(flowUuid,
                                         flowDescriptor,
                                         inInterfaceId,
                                         colorResolver,
                                         flowSegments,
                                         systemTopologyModelView);

                addInInterfaceSubnetSegment(flowUuid,
                                            inInterfaceId,
                                            colorResolver,
                                            flowSegments,
                                            systemTopologyModelView);

                addInAndOutInterfaceSegment(flowUuid,
                                            inInterfaceId,
                                            outInterfaceId,
                                            colorResolver,
                                            flowSegments,
                                            systemTopologyModelView);

                addOutInterfaceSubnetSegment(flowUuid,
                                             outInterfaceId,
                                             colorResolver,
                                             flowSegments,
                                             systemTopologyModelView);

                addDestinationEndPointSegment(flowUuid,
                                              flowDescriptor,
                                              outInterfaceId,
                                              colorResolver,
                                              flowSegments,
                                              systemTopologyModelView);

            }

            return flowSegments;
        }

        return Collections.emptyList();
    }

    /**
     * Builds the result and publishes it to the controller's model subscribers as an
     * NFSystemShowPathAnalysisFlowEvent, then returns the same result object to the caller.
     */
    @Override
    public NFSystemShowPathAnalysisFlowResult execute() {

        NFSystemShowPathAnalysisFlowRequest request = (NFSystemShowPathAnalysisFlowRequest) command.getRequest();
        final Object source = request.getSource();

        DeviceSerial deviceToZoomInto = null;
        final FlowDescriptor flowIdDescriptor = request.getFlowIdDescriptor();
        // Medianet is tested before AVC, so a descriptor that qualifies as both gets the Medianet
        // legend and wording.
        final boolean isMedianetFlow = FlowDescriptorUtils.isMedianetFlowDescriptor(flowIdDescriptor);
        final boolean isAvcFlow = FlowDescriptorUtils.isAvcFlowDescriptor(flowIdDescriptor);

        // techName carries its own trailing space. The title therefore reads "Medianet Flow Path
        // Analysis" or "AVC Flow Path Analysis", and for a basic flow the empty prefix gives "Flow
        // Path Analysis".
        String techName = "";
        Map<String, Color> legendLabelToColorMap = BASIC_LEGEND_LABEL_TO_COLOR_MAP;

        if (isMedianetFlow) {
            techName = "Medianet ";
            legendLabelToColorMap = MEDIANET_LEGEND_LABEL_TO_COLOR_MAP;

        } else if (isAvcFlow) {
            techName = "AVC ";
            legendLabelToColorMap = AVC_LEGEND_LABEL_TO_COLOR_MAP;
        }
        final String legendTitle = techName + "Flow Path Analysis";

        // Unchecked cast; the time-range descriptor's parser is used to turn the query range into
        // text.
        final ToStringParser<LongRange> timeRangeFormatter = (ToStringParser<LongRange>) DataTypeFormatterDescriptor.TIME_RANGE
                                                                .getToStringParser();

        final LongRange queryTimeRange = request.getQueryTimeRange();
        // The message without a time range is kept if formatting the range throws. In that case
        // the failure is only logged and execute carries on.
        String statusMessage = "Displaying " + techName + "path analysis flow path.";
        try {
            statusMessage = "Displaying " + techName + "path analysis flow path for "
                    + timeRangeFormatter.parse(queryTimeRange) + ".";
        } catch (final Exception e) {
            LOGGER.error(
                         "",
                         e);
        }

        // The same map drives both the zoom target and the segments, and its iteration order
        // decides which descriptor counts as first.
        final Map<FlowDescriptor, ColorResolver> flowDescriptorsToColorResolversMap = request
                .getFlowDescriptorsToColorResolversMap();

        if (!flowDescriptorsToColorResolversMap.isEmpty()) {

            // Only the first key in the map's iteration order decides the zoom target. It must be
            // renderable, otherwise deviceToZoomInto stays null.
            final FlowDescriptor flowDescriptor = flowDescriptorsToColorResolversMap.keySet().iterator().next();

            if (FlowDescriptorUtils.isRenderableFlowDescriptor(flowDescriptor)) {
                final String deviceSerialString = (String) flowDescriptor
                        .getValue(SnmpInfoElements.DEVICE_SERIAL.getId());
                deviceToZoomInto = new DeviceSerial(deviceSerialString);
            }
        }

        // Segments are built after the legend, message and zoom target are fixed and do not depend
        // on them.
        final List<FlowSegment> flowSegments = getFlowSegments(flowDescriptorsToColorResolversMap);

        // The request source is handed to the result cast to String, alongside the legend, zoom
        // target, segments and status message.
        final NFSystemShowPathAnalysisFlowResult result = new NFSystemShowPathAnalysisFlowResult((String) source,
                                                                                                 deviceToZoomInto,
                                                                                                 legendTitle,
                                                                                                 legendLabelToColorMap,
                                                                                                 flowSegments,
                                                                                                 statusMessage);
        final NFSystemShowPathAnalysisFlowEvent event = new NFSystemShowPathAnalysisFlowEvent(result);
        // The event is handed to the controller before the result is returned, so subscribers see
        // the same result object that the caller gets.
        getController().updateModelSubscribers(event);

        return result;
    }

    /**
     * Sets this instance's cancel flag and logs the command at debug level.
     */
    @Override
    public void cancel() {
        this.isCanceled = true;
        LOGGER.debug("canceling {}",
                     this);
    }

    public void undo() {
    }

    /**
     * Forwards to the base command, so NFSystemCommandImpl decides whether this command runs as a
     * background task.
     */
    @Override
    public boolean isBackgroundTask() {
        return command.isBackgroundTask();
    }
}
