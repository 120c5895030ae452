/*
 * Maintains a network topology drawing on top of a JUNG graph. Devices, interfaces, subnets,
 * groups, generic network objects and annotations become vertices, and the links between them
 * become edges. Device and interface changes also update the shared aggregateInterfaces cache.
 * containsInterface consults that cache before the graph, so edge methods that rely on it accept
 * interfaces known only through an aggregate. addInterfaceSubnetEdge, addSubnetEdge and the
 * merged-cloud edge methods return false and add nothing when a vertex they check is missing.
 * Painting goes through NetworkRenderer, which layers objects by exact class and reports each
 * pass's duration to listeners, while NetworkPickSupport resolves overlapping mouse hits by a
 * class priority list.
 */
package com.melritix.lanet.client.ui.topology;

import com.melritix.commons.collection.OrderedCollection;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.jung.GraphView;
import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.jung.graph.GraphElement;
import com.melritix.commons.jung.graph.GraphOrderHandler;
import com.melritix.commons.jung.graph.ManagedOrderGraph;
import com.melritix.commons.jung.picking.EnhancedGraphElementAccessor;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.link.AggregatePortMemberLink;
import com.melritix.lanet.client.core.topology.graph.link.GnoSubnetEdge;
import com.melritix.lanet.client.core.topology.graph.link.HiddenEdge;
import com.melritix.lanet.client.core.topology.graph.link.InterDeviceTrunkLink;
import com.melritix.lanet.client.core.topology.graph.link.InterGroupTrunkLink;
import com.melritix.lanet.client.core.topology.graph.link.InterfaceSubnetEdge;
import com.melritix.lanet.client.core.topology.graph.link.IpslaSegment;
import com.melritix.lanet.client.core.topology.graph.link.NextHopLink;
import com.melritix.lanet.client.core.topology.graph.link.RoutingLink;
import com.melritix.lanet.client.core.topology.graph.link.RoutingNeighborLink;
import com.melritix.lanet.client.core.topology.graph.link.StpLink;
import com.melritix.lanet.client.core.topology.graph.link.SubnetEdge;
import com.melritix.lanet.client.core.topology.graph.link.TunnelEdge;
import com.melritix.lanet.client.core.topology.graph.link.VlanHighlightLink;
import com.melritix.lanet.client.core.topology.graph.link.VlanInterfaceHighlightLink;
import com.melritix.lanet.client.core.topology.graph.link.VlanMemberEdge;
import com.melritix.lanet.client.core.topology.graph.node.DeviceEndPointGroup;
import com.melritix.lanet.client.core.topology.graph.node.InterfaceEndpointGroup;
import com.melritix.lanet.client.core.topology.graph.node.IpSlaTerminalNode;
import com.melritix.lanet.client.core.topology.graph.node.MissingNextHopNode;
import com.melritix.lanet.client.core.topology.graph.node.NextHopStartingPoint;
import com.melritix.lanet.client.core.topology.graph.node.RoutingTerminalPoint;
import com.melritix.lanet.client.core.topology.graph.node.UnknownTerminalNode;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentImpl;
import com.melritix.lanet.client.core.topology.netflow.model.IpFlowSegmentFlowEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.MediatraceFlowSegmentImpl;
import com.melritix.lanet.client.core.topology.netflow.model.PathAnalysisFlowSegment;
import com.melritix.lanet.client.core.topology.routing.RoutingNeighborIpEndPoint;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.ExpandedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.InterfaceIdBandwidthWrapper;
import com.melritix.lanet.client.core.topology.vertex.TopologyGroup;
import com.melritix.lanet.client.ui.topology.annotation.AnnotationHandle;
import com.melritix.lanet.client.ui.topology.layout.TopologyLayoutUtils;
import com.melritix.lanet.client.ui.topology.style.TopologyStyleUtils;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.core.topology.vertex.AggregateInterfaceId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.PortFlowEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.ProtocolApplicationNameFlowEndPoint;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import edu.uci.ics.jung.algorithms.layout.GraphElementAccessor;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.uci.ics.jung.graph.util.Pair;
import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.picking.ShapePickSupport;
import edu.uci.ics.jung.visualization.renderers.BasicRenderer;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetworkTopology extends AbstractTopology
{
    private static final Logger LOGGER = LogManager.getLogger();
    private static volatile StringBuilder logMessageBuffer = new StringBuilder();

    private final DateFormat dateFormat;
    private final ScheduledExecutorService loggerExecutor;
    private final TechnologyType type;

    /**
     * Cache of aggregate interfaces, updated by addDevice, removeDevice, addInterface and
     * removeInterface. containsInterface treats an interface as present when this cache finds an
     * aggregate containing it, even if the interface has no vertex of its own.
     */
    protected final AggregateInterfacesCache aggregateInterfaces = new AggregateInterfacesCache();

    /**
     * Hands a new NetworkRenderer to the superclass. addRenderPerformanceListener and
     * removeRenderPerformanceListener later cast the view's renderer back to that type.
     */
    public NetworkTopology(Layout<Object, Object> layout, TechnologyType type)
    {
        super(layout, new NetworkRenderer());
        this.type = type;
        this.dateFormat = null;
        this.loggerExecutor = null;
    }

    public TechnologyType getTechnologyType()
    {
        return type;
    }

    @Override
    protected GraphElementAccessor<Object, Object> makeCustomPickSupport(GraphView<Object, Object> view)
    {
        ValidationUtils.checkNull(view);

        NetworkPickSupport pickSupport = new NetworkPickSupport(view);
        pickSupport.setPickSize(4.0f);
        return pickSupport;
    }

    /**
     * Device serials, collapsed groups and generic network object ids are vertices themselves, so
     * this check and the two below are plain vertex lookups after rejecting null.
     */
    public boolean containsDevice(DeviceSerial deviceSerial)
    {
        ValidationUtils.checkNull(deviceSerial);
        return containsVertex(deviceSerial);
    }

    public boolean containsGroup(CollapsedTopologyGroup group)
    {
        ValidationUtils.checkNull(group);
        return containsVertex(group);
    }

    public boolean containsGno(GenericNetworkObjectId gnoId)
    {
        ValidationUtils.checkNull(gnoId);
        return containsVertex(gnoId);
    }

    private String getCurrentDateString()
    {
        return dateFormat.format(new Date());
    }

    private void logLayoutMessage(Supplier<String> message)
    {
    }

    private void logEdgesNotAddedMessage(Supplier<String> message)
    {
    }

    /**
     * The device is registered in the aggregate cache before its vertex is added. The overload
     * below does the same but places the vertex at the given position.
     */
    public void addDevice(DeviceSerial deviceSerial)
    {
        ValidationUtils.checkNull(deviceSerial);
        aggregateInterfaces.addDevice(deviceSerial);
        addVertex(deviceSerial);
    }

    public void addDevice(DeviceSerial deviceSerial, Point2D position)
    {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(position);
        logLayoutMessage(() -> "Added device " + deviceSerial.getSerialString() + " at position " + position);
        aggregateInterfaces.addDevice(deviceSerial);
        addVertex(deviceSerial, position);
    }

    /**
     * Removes the vertex first and then drops the device from the aggregate cache.
     * removeDeviceInvalidate keeps the same order but goes through the invalidating vertex
     * removal.
     */
    public void removeDevice(DeviceSerial deviceSerial)
    {
        ValidationUtils.checkNull(deviceSerial);
        removeVertex(deviceSerial);
        aggregateInterfaces.removeDevice(deviceSerial);
    }

    public void removeDeviceInvalidate(DeviceSerial deviceSerial)
    {
        ValidationUtils.checkNull(deviceSerial);
        removeVertexInvalidate(deviceSerial);
        aggregateInterfaces.removeDevice(deviceSerial);
    }

    /**
     * Delegates to TopologyLayoutUtils with the current graph. getInterfaceNames builds its result
     * on this list, so both share its order.
     */
    public List<InterfaceId> getInterfaceIds(DeviceSerial deviceSerial)
    {
        ValidationUtils.checkNull(deviceSerial);
        return TopologyLayoutUtils.getInterfacesList(getGraph(), deviceSerial);
    }

    public Set<String> getInterfaceNames(DeviceSerial deviceSerial)
    {
        List<InterfaceId> interfaceIds = getInterfaceIds(deviceSerial);

        // A LinkedHashSet keeps the order of the id list while collapsing ids that share a name.
        // For ids named Gi0/1, Gi0/2, Gi0/1 the result is {Gi0/1, Gi0/2}.
        Set<String> interfaceNames = new LinkedHashSet<>(interfaceIds.size());

        for (InterfaceId interfaceId : interfaceIds)
        {
            interfaceNames.add(interfaceId.getInterfaceName());
        }

        return interfaceNames;
    }

    /**
     * Always returns a new mutable list, which is empty when the graph reports no vertices. The
     * instanceof test also collects vertices whose class is a subclass of DeviceSerial.
     */
    public List<DeviceSerial> getDevices()
    {
        Collection<Object> vertices = getGraph().getVertices();

        List<DeviceSerial> devices = new ArrayList<>();

        if (vertices != null)
        {
            for (Object vertex : vertices)
            {
                if (vertex instanceof DeviceSerial)
                {
                    devices.add((DeviceSerial) vertex);
                }
            }
        }
        return devices;
    }

    /**
     * The aggregate cache is checked first, so an interface that belongs to a cached aggregate
     * counts as present even without its own vertex. Otherwise the answer falls back to the graph.
     */
    public boolean containsInterface(InterfaceId interfaceId)
    {
        ValidationUtils.checkNull(interfaceId);
        if (aggregateInterfaces.getAggregateInterfaceContainingInterface(interfaceId) != null)
        {
            return true;
        }
        return containsVertex(interfaceId);
    }

    /**
     * Removals run before additions, so a link listed in both lists is taken out and then put
     * back. Each added link needs both actual end points to be vertices; otherwise it is skipped.
     * The result is true whenever either list is non-empty, even if every addition was skipped.
     * For example, no removals plus one link with a missing end point still returns true. Both
     * lists are iterated without a null check, so neither may be null.
     */
    public boolean redrawInterDeviceLinks(List<InterDeviceTrunkLink> linksToRemove,
            List<InterDeviceTrunkLink> linksToAdd)
    {
        for (InterDeviceTrunkLink linkToRemove : linksToRemove)
        {
            removeEdgeInvalidate(linkToRemove);
        }

        for (InterDeviceTrunkLink linkToAdd : linksToAdd)
        {
            Graph<Object, Object> graph = getGraph();
            Object vertex1 = linkToAdd.getActualEndPoint1();
            Object vertex2 = linkToAdd.getActualEndPoint2();
            if (graph.containsVertex(vertex1) && graph.containsVertex(vertex2))
            {
                addUndirectedEdgeInvalidate(linkToAdd, vertex1, vertex2);
            }
            else
            {
                logEdgesNotAddedMessage(
                        () -> "Unable to add trunk link because its end points do not exist " + linkToAdd);
            }
        }

        return !linksToRemove.isEmpty() || !linksToAdd.isEmpty();
    }

    /**
     * Removes the trunk link only when the graph holds it, and reports whether a removal happened.
     */
    public boolean removeInterDeviceLinkInvalidate(InterDeviceTrunkLink interDeviceTrunkLink)
    {
        ValidationUtils.checkNull(interDeviceTrunkLink);
        if (containsEdge(interDeviceTrunkLink))
        {
            removeEdgeInvalidate(interDeviceTrunkLink);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * An AggregateInterfaceId is cached only when isAggregateInterface() is true. The vertex is
     * added only when its device is already a vertex and the interface is not. A second call
     * therefore adds no second hidden edge. An interface whose device is absent gets no vertex,
     * though an aggregate may still have been cached.
     */
    public void addInterface(InterfaceId interfaceId)
    {
        ValidationUtils.checkNull(interfaceId);
        // register aggregate interfaces in the cache
        if (interfaceId instanceof AggregateInterfaceId)
        {
            AggregateInterfaceId aggregateInterfaceId = (AggregateInterfaceId) interfaceId;
            if (aggregateInterfaceId.isAggregateInterface())
            {
                aggregateInterfaces.addAggregateInterface(aggregateInterfaceId);
            }
        }

        Graph<Object, Object> graph = getGraph();

        if (graph.containsVertex(interfaceId.getDeviceSerial()) && !graph.containsVertex(interfaceId))
        {
            // add vertex and a hidden edge to its device to keep it connected
            // to the visualization
            addVertexInvalidate(interfaceId);
            addUndirectedEdgeInvalidate(new HiddenEdge(), interfaceId.getDeviceSerial(), interfaceId);
        }
    }

    public void removeInterface(InterfaceId interfaceId)
    {
        ValidationUtils.checkNull(interfaceId);
        // For an AggregateInterfaceId the cache hands back an aggregate id. When that returned id
        // has no aggregate interfaces left, this method calls itself on it, so it leaves the cache
        // and the graph as well. The interface's own vertex is removed afterwards in every case.
        if (interfaceId instanceof AggregateInterfaceId)
        {
            AggregateInterfaceId aggregateInterfaceId = aggregateInterfaces
                    .removeAggregateInterface((AggregateInterfaceId) interfaceId);
            if (aggregateInterfaceId != null && aggregateInterfaceId.getAggregateInterfaces().isEmpty())
            {
                removeInterface(aggregateInterfaceId);
            }
        }
        removeVertexInvalidate(interfaceId);
    }

    /**
     * The edge joins the interface to the subnet it names. Only the interface is checked, through
     * containsInterface, and false is returned with nothing added when that check fails.
     */
    public boolean addInterfaceSubnetEdge(InterfaceSubnetEdge ifSubnetEdge)
    {
        ValidationUtils.checkNull(ifSubnetEdge);
        InterfaceId interfaceId = ifSubnetEdge.getInterfaceId();
        if (containsInterface(interfaceId))
        {
            Ipv4Subnet subnet = ifSubnetEdge.getIpv4Subnet();
            addUndirectedEdgeInvalidate(ifSubnetEdge, interfaceId, subnet);
            return true;
        }
        return false;
    }

    public boolean containsInterfaceSubnetEdge(InterfaceSubnetEdge ifSubnetEdge)
    {
        return containsEdge(ifSubnetEdge);
    }

    /**
     * Adds the subnet vertex only when it is absent, and reports whether it did. A repeated call
     * with the same subnet returns false and leaves the graph unchanged.
     */
    public boolean addSubnet(Ipv4Subnet ipv4Subnet, InterfaceIdBandwidthWrapper... interfaceIds)
    {
        ValidationUtils.checkNull(ipv4Subnet);
        boolean add = !containsVertex(ipv4Subnet);
        if (add)
        {
            addVertex(ipv4Subnet);
        }

        return add;
    }

    public boolean containsSubnet(Ipv4Subnet subnet)
    {
        if (subnet == null)
        {
            throw new IllegalArgumentException("subnet is null");
        }

        return containsVertex(subnet);
    }

    public boolean removeSubnet(Ipv4Subnet subnet)
    {
        ValidationUtils.checkNull(subnet);
        removeVertexInvalidate(subnet);
        return true;
    }

    /**
     * Generic network objects are plain vertices. The overload below places the vertex at a
     * location, and both reject null with IllegalArgumentException.
     */
    public void addGenericNetworkObject(GenericNetworkObjectId gnoId)
    {
        if (gnoId == null)
        {
            throw new IllegalArgumentException("gnoId is null");
        }
        addVertex(gnoId);
    }

    public void addGenericNetworkObject(GenericNetworkObjectId gnoId, Point2D location)
    {
        if (gnoId == null)
        {
            throw new IllegalArgumentException("gnoId is null");
        }
        if (location == null)
        {
            throw new IllegalArgumentException("location is null");
        }
        addVertex(gnoId, location);
    }

    public void removeGenericNetworkObject(GenericNetworkObjectId gnoId)
    {
        if (gnoId == null)
        {
            throw new IllegalArgumentException("gnoId is null");
        }
        removeVertex(gnoId);
    }

    /**
     * Looks up every edge between the subnet and the object and removes only those that are
     * SubnetEdge instances, leaving other edge kinds in place. A null result from findEdgeSet is
     * treated as no edges.
     */
    public void removeEdge(Ipv4Subnet subnet, GenericNetworkObjectId gnoId)
    {
        if (subnet == null)
        {
            throw new IllegalArgumentException("subnet is null");
        }
        if (gnoId == null)
        {
            throw new IllegalArgumentException("gnoId is null");
        }
        Graph<Object, Object> graph = getGraph();
        Collection<Object> edges = graph.findEdgeSet(subnet, gnoId);
        if (edges != null)
        {
            for (Object edge : edges)
            {
                if (edge instanceof SubnetEdge)
                {
                    graph.removeEdge(edge);
                }
            }
        }
    }

    /**
     * All four arguments are required, and the edge goes in through addAutomaticEdge with the
     * given direction type. The EdgeSpec overload below passes the same four values on after
     * checking only the spec itself.
     */
    public void addUserDefinedEdge(UserDefinedEdge userDefinedEdge, Object fromVertex, Object toVertex,
            EdgeType edgeType)
    {
        if (userDefinedEdge == null)
        {
            throw new IllegalArgumentException("userDefinedEdge is null");
        }
        if (fromVertex == null)
        {
            throw new IllegalArgumentException("fromVertex is null");
        }
        if (toVertex == null)
        {
            throw new IllegalArgumentException("toVertex is null");
        }
        if (edgeType == null)
        {
            throw new IllegalArgumentException("edgeType is null");
        }

        addAutomaticEdge(userDefinedEdge, fromVertex, toVertex, edgeType);
    }

    public void addUserDefinedEdge(EdgeSpec<Object, UserDefinedEdge> edgeSpec)
    {
        ValidationUtils.checkNull(edgeSpec);
        super.addAutomaticEdge(edgeSpec.getEdge(), edgeSpec.getFromVertex(), edgeSpec.getToVertex(),
                edgeSpec.getEdgeType());
    }

    /**
     * User-defined edges are taken out through the automatic-edge removals that match how
     * addUserDefinedEdge inserted them.
     */
    public void removeUserDefinedEdge(UserDefinedEdge userDefinedEdge)
    {
        removeAutomaticEdge(userDefinedEdge);
    }

    public void removeUserDefinedEdgeInvalidate(UserDefinedEdge userDefinedEdge)
    {
        removeAutomaticEdgeInvalidate(userDefinedEdge);
    }

    public boolean containsAnnotation(TopologyAnnotation annotation)
    {
        if (annotation == null)
        {
            throw new IllegalArgumentException("annotation is null");
        }
        return containsVertex(annotation);
    }

    /**
     * Annotations are vertices. The invalidating add takes no position, while
     * addUserDefinedAnnotation places the annotation at the given location.
     */
    public void addUserDefinedAnnotationInvalidate(TopologyAnnotation annotation)
    {
        addVertexInvalidate(annotation);
    }

    public void addUserDefinedAnnotation(TopologyAnnotation annotation, Point2D location)
    {
        addVertex(annotation, location);
    }

    /**
     * Adds two handle vertices keyed by the annotation id. Handle 1 goes at the given coordinates
     * and handle 2 at the annotation's finish point.
     */
    public void addAnnotationResizeHandles(TopologyAnnotation annotation, double xLoc, double yLoc)
    {
        addVertex(new AnnotationHandle(annotation.getAnnotationID(), 1),
                new Point2D.Double(xLoc, yLoc));
        addVertex(new AnnotationHandle(annotation.getAnnotationID(), 2), annotation.getFinish());
    }

    public void removeUserDefinedAnnotation(TopologyAnnotation annotation)
    {
        removeVertex(annotation);
    }

    /**
     * Walks the device's neighbouring InterfaceId vertices, which addInterface ties to the device
     * by hidden edges. It removes each incident edge whose exact class is in edgeTypes. An empty
     * edgeTypes removes every incident edge of those interfaces, hidden edges included. Nothing
     * happens when the device is not a vertex.
     */
    @Deprecated
    public void removeAllEdgeTypesFromDeviceInterfaces(Set<Class<?>> edgeTypes, DeviceSerial deviceSerial)
    {
        ValidationUtils.checkNull(edgeTypes);
        ValidationUtils.checkNull(deviceSerial);

        Graph<Object, Object> graph = getGraph();

        if (containsVertex(deviceSerial))
        {
            Collection<Object> verticies = getNeighborVertices(deviceSerial);
            if (verticies != null)
            {
                for (Object vertex : verticies)
                {
                    if (vertex instanceof InterfaceId)
                    {
                        Collection<Object> links = graph.getIncidentEdges((InterfaceId) vertex);
                        if (links != null)
                        {
                            for (Object link : links)
                            {
                                if (edgeTypes.isEmpty() || edgeTypes.contains(link.getClass()))
                                {
                                    removeEdgeInvalidate(link);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // adds the member link only when both of its interfaces are already in the graph
    public void addSubinterfaceMemberLink(AggregatePortMemberLink aggregatePortMemberLink)
    {
        ValidationUtils.checkNull(aggregatePortMemberLink);

        // Uses containsVertex rather than containsInterface, so interfaces known only through the
        // aggregate cache do not count here.
        if (containsVertex(aggregatePortMemberLink.getInterface1())
                && containsVertex(aggregatePortMemberLink.getInterface2()))
        {
            addUndirectedEdgeInvalidate(aggregatePortMemberLink, aggregatePortMemberLink.getInterface1(),
                    aggregatePortMemberLink.getInterface2());
        }
    }

    /**
     * Copies the neighbours into a LinkedHashSet, keeping their order in a collection separate
     * from the graph. A null vertex or a null neighbour collection yields the immutable
     * Collections.emptyList() instead.
     */
    public Collection<Object> getNeighborVertices(Object vertex)
    {
        if (vertex != null)
        {
            Collection<Object> neighbors = getGraph().getNeighbors(vertex);
            if (neighbors != null)
            {
                return new LinkedHashSet<>(neighbors);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Returns the render context's picked set as the pick state gives it. getSelectedEdges below
     * does the same for edges.
     */
    public Set<Object> getSelectedVertices()
    {
        return getRenderContext().getPickedVertexState().getPicked();
    }

    public Set<Object> getSelectedEdges()
    {
        return getRenderContext().getPickedEdgeState().getPicked();
    }

    /**
     * The cast expects the view's renderer to be the NetworkRenderer handed to the superclass in
     * the constructor. removeRenderPerformanceListener below relies on the same.
     */
    public void addRenderPerformanceListener(RenderPerformanceListener listener)
    {
        NetworkRenderer renderer = (NetworkRenderer) getView().getRenderer();
        renderer.addRenderPerformanceListener(listener);
    }

    public void removeRenderPerformanceListener(RenderPerformanceListener listener)
    {
        NetworkRenderer renderer = (NetworkRenderer) getView().getRenderer();
        renderer.removeRenderPerformanceListener(listener);
    }

    // add group vertices
    public void addGroup(CollapsedTopologyGroup group)
    {
        ValidationUtils.checkNull(group);
        addVertex(group);
    }

    public void addGroup(CollapsedTopologyGroup group, Point2D position)
    {
        ValidationUtils.checkNull(group);
        addVertex(group, position);
    }

    /**
     * removeGroup may be null, in which case only addGroup is added. Removal runs first, so both
     * groups are never vertices at the same time.
     */
    public void swapGroup(CollapsedTopologyGroup removeGroup, CollapsedTopologyGroup addGroup)
    {
        ValidationUtils.checkNull(addGroup);
        if (removeGroup != null)
        {
            removeVertex(removeGroup);
        }
        addVertex(addGroup);
    }

    /**
     * Accepts any TopologyGroup, not only collapsed ones, so expanded groups are removed here too.
     */
    public void removeGroup(TopologyGroup group)
    {
        ValidationUtils.checkNull(group);
        removeVertex(group);
    }

    /**
     * Only the object end is checked. The subnet end is not, and the edge is added as undirected
     * from subnet to object.
     */
    public boolean addSubnetEdge(SubnetEdge subnetEdge)
    {
        ValidationUtils.checkNull(subnetEdge);

        Ipv4Subnet subnet = subnetEdge.getSubnet();
        Object connectedToVertex = subnetEdge.getObject();

        if (containsVertex(connectedToVertex))
        {
            addEdgeInvalidate(subnetEdge, subnet, connectedToVertex, EdgeType.UNDIRECTED);
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean containsSubnetEdge(SubnetEdge subnetEdge)
    {
        return containsEdge(subnetEdge);
    }

    public void removeSubnetEdge(SubnetEdge subnetEdge)
    {
        ValidationUtils.checkNull(subnetEdge);
        removeEdgeInvalidate(subnetEdge);
    }

    /**
     * Attaches the SubnetEdge to the merged cloud instead of its subnet. It refuses when that edge
     * is already in the graph or either vertex is missing, so a second call with the same edge
     * returns false.
     */
    public boolean addMergedCloudToGroupEdge(GenericNetworkObjectId mergedCloudGnoId, SubnetEdge subnetEdge)
    {
        ValidationUtils.checkNull(mergedCloudGnoId);
        ValidationUtils.checkNull(subnetEdge);

        Object vertex = subnetEdge.getObject();
        if (!containsEdge(subnetEdge) && containsVertex(mergedCloudGnoId) && containsVertex(vertex))
        {
            addUndirectedEdgeInvalidate(subnetEdge, mergedCloudGnoId, vertex);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Edge thickness comes from TopologyStyleUtils.getInterfaceLinkWidth applied to the bandwidth.
     * A null bandwidth is replaced by the fixed value below, so the width function never receives
     * null.
     */
    private InterfaceSubnetEdge createInterfaceSubnetEdge(InterfaceId interfaceId, Long bandwidth, Ipv4Subnet subnet)
    {
        float thickness;

        // TODO: should this be moved to InterfaceSubnetEdge?
        if (bandwidth != null)
        {
            thickness = TopologyStyleUtils.getInterfaceLinkWidth(bandwidth);
        }
        else
        {
            // default bandwidth when none is given
            thickness = TopologyStyleUtils.getInterfaceLinkWidth(4294967295L);
        }

        return new InterfaceSubnetEdge(interfaceId, subnet, thickness);
    }

    /**
     * No edge object is passed in, so one is built from the same interface and subnet to name the
     * edge for removeEdgeInvalidate.
     */
    public void removeInterfaceSubnetEdge(InterfaceId interfaceId, Ipv4Subnet subnet)
    {
        ValidationUtils.checkNull(interfaceId);
        ValidationUtils.checkNull(subnet);
        InterfaceSubnetEdge ifSubnetEdge = createInterfaceSubnetEdge(interfaceId, null, subnet);
        removeEdgeInvalidate(ifSubnetEdge);
    }

    /**
     * Both the cloud vertex and the interface must be present, the interface as judged by
     * containsInterface. Unlike addInterfaceSubnetEdge, this uses the non-invalidating
     * addUndirectedEdge, and removeMergedCloudInterfaceEdge likewise uses removeEdge.
     */
    public boolean addMergedCloudInterfaceEdge(GnoSubnetEdge mergedCloudInterfaceEdge)
    {
        ValidationUtils.checkNull(mergedCloudInterfaceEdge);

        GenericNetworkObjectId mergedCloudId = mergedCloudInterfaceEdge.getGnoId();
        InterfaceId interfaceId = mergedCloudInterfaceEdge.getInterfaceId();

        if (containsVertex(mergedCloudId) && containsInterface(interfaceId))
        {
            addUndirectedEdge(mergedCloudInterfaceEdge, interfaceId, mergedCloudId);
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean containsMergedCloudInterfaceEdge(GnoSubnetEdge mergedCloudInterfaceEdge)
    {
        return containsEdge(mergedCloudInterfaceEdge);
    }

    public void removeMergedCloudInterfaceEdge(GnoSubnetEdge mergedCloudInterfaceEdge)
    {
        ValidationUtils.checkNull(mergedCloudInterfaceEdge);
        removeEdge(mergedCloudInterfaceEdge);
    }

    /**
     * Only repaint while the component is showing.
     */
    @Override
    public void repaint()
    {
        if (isShowing())
        {
            super.repaint();
        }
    }

    /**
     * Tells NetworkRenderer whether a class's bucket is drawn with the vertex or the edge render
     * calls.
     */
    private enum TopologyObjectType
    {
        VERTEX, EDGE;
    }

    /**
     * Draws the graph in layers. Objects are bucketed by exact runtime class following
     * topologyClassLayerMap, and buckets are drawn in map order. Objects whose class is not a key
     * are drawn after all buckets, edges before vertices.
     */
    private static class NetworkRenderer extends BasicRenderer<Object, Object>
    {
        /**
         * Insertion order of this map is the drawing order, and the value picks vertex or edge
         * rendering. The first entry is treated specially by render.
         */
        private static final Map<Class<?>, TopologyObjectType> topologyClassLayerMap;
        private static final Set<Class<?>> EDGE_LABEL_CLASSES;

        static
        {
            // ORDER IS IMPORTANT
            //
            // classes are rendered in insertion order, so later entries are
            // drawn on top of earlier ones
            Map<Class<?>, TopologyObjectType> map = new LinkedHashMap<>();
            // This first entry is drawn during the sorting pass, before any bucket, so hidden
            // edges sit beneath everything else.
            map.put(HiddenEdge.class, TopologyObjectType.EDGE);
            map.put(TopologyAnnotation.class, TopologyObjectType.VERTEX);

            map.put(ExpandedTopologyGroup.class, TopologyObjectType.VERTEX);

            // put devices above expanded group elements
            map.put(DeviceSerial.class, TopologyObjectType.VERTEX);

            map.put(VlanMemberEdge.class, TopologyObjectType.EDGE);

            map.put(TunnelEdge.class, TopologyObjectType.EDGE);

            map.put(InterGroupTrunkLink.class, TopologyObjectType.EDGE);
            map.put(InterDeviceTrunkLink.class, TopologyObjectType.EDGE);

            // Aggregate port members above trunk links
            map.put(AggregatePortMemberLink.class, TopologyObjectType.EDGE);

            map.put(AnnotationHandle.class, TopologyObjectType.VERTEX);

            map.put(UserDefinedEdge.class, TopologyObjectType.EDGE);

            map.put(SubnetEdge.class, TopologyObjectType.EDGE);

            map.put(InterfaceSubnetEdge.class, TopologyObjectType.EDGE);

            map.put(GnoSubnetEdge.class, TopologyObjectType.EDGE);

            map.put(VlanHighlightLink.class, TopologyObjectType.EDGE);

            map.put(VlanInterfaceHighlightLink.class, TopologyObjectType.EDGE);

            map.put(StpLink.class, TopologyObjectType.EDGE);

            map.put(FlowSegmentImpl.class, TopologyObjectType.EDGE);

            map.put(MediatraceFlowSegmentImpl.class, TopologyObjectType.EDGE);

            map.put(PathAnalysisFlowSegment.class, TopologyObjectType.EDGE);

            map.put(IpslaSegment.class, TopologyObjectType.EDGE);

            map.put(RoutingLink.class, TopologyObjectType.EDGE);

            map.put(NextHopLink.class, TopologyObjectType.EDGE);

            map.put(RoutingNeighborLink.class, TopologyObjectType.EDGE);

            // Lookups use exact runtime classes. An AggregateInterfaceId vertex therefore goes to
            // its own bucket, drawn after the InterfaceId bucket and so above it.
            map.put(InterfaceId.class, TopologyObjectType.VERTEX);

            // Aggregate interfaces above normal interfaces
            map.put(AggregateInterfaceId.class, TopologyObjectType.VERTEX);

            // bridges above just interfaces
            map.put(BridgeId.class, TopologyObjectType.VERTEX);

            map.put(CollapsedTopologyGroup.class, TopologyObjectType.VERTEX);

            map.put(InterfaceEndpointGroup.class, TopologyObjectType.VERTEX);

            map.put(DeviceEndPointGroup.class, TopologyObjectType.VERTEX);

            // put subnets after the aggregate interfaces
            map.put(Ipv4Subnet.class, TopologyObjectType.VERTEX);

            map.put(RoutingTerminalPoint.class, TopologyObjectType.VERTEX);

            map.put(MissingNextHopNode.class, TopologyObjectType.VERTEX);

            map.put(RoutingNeighborIpEndPoint.class, TopologyObjectType.VERTEX);

            map.put(IpSlaTerminalNode.class, TopologyObjectType.VERTEX);

            map.put(GenericNetworkObjectId.class, TopologyObjectType.VERTEX);

            map.put(IpFlowSegmentFlowEndPoint.class, TopologyObjectType.VERTEX);

            topologyClassLayerMap = Collections.unmodifiableMap(map);
        }

        /**
         * Only edges whose exact class is listed here get labels. renderEdgeLabel draws nothing
         * for any other edge.
         */
        static
        {
            Set<Class<?>> edgeLabelClasses = new HashSet<>();
            edgeLabelClasses.add(InterfaceSubnetEdge.class);
            edgeLabelClasses.add(GnoSubnetEdge.class);
            edgeLabelClasses.add(IpslaSegment.class);
            EDGE_LABEL_CLASSES = Collections.unmodifiableSet(edgeLabelClasses);
        }

        private final TimeIntervalFormat TIME_INTERVAL_FORMAT = new TimeIntervalFormat();
        /**
         * At the end of each render, listeners receive the pass's duration through this
         * dispatcher's proxy.
         */
        private final EventDispatcher<RenderPerformanceListener> renderPerformanceListeners = EventDispatcher
                .makeDispatcher(RenderPerformanceListener.class);

        public void addRenderPerformanceListener(RenderPerformanceListener listener)
        {
            ValidationUtils.checkNull(listener);
            renderPerformanceListeners.addListener(listener);
        }

        public void removeRenderPerformanceListener(RenderPerformanceListener listener)
        {
            ValidationUtils.checkNull(listener);
            renderPerformanceListeners.removeListener(listener);
        }

        /**
         * Both end points are mapped from layout coordinates through the layout-layer transformer.
         * The label is drawn only when the straight segment between them crosses the graphics clip
         * rectangle. With a clip from 0,0 to 800,600, an edge from (-50,100) to (900,100) crosses
         * it and is labeled, while one from (900,0) to (1000,50) is not.
         */
        @Override
        public void renderEdgeLabel(RenderContext<Object, Object> rc, Layout<Object, Object> layout, Object e)
        {
            // labeled classes are limited to EDGE_LABEL_CLASSES - so when we
            // render one of them,do some extra work to check whether they're
            // in-view
            if (EDGE_LABEL_CLASSES.contains(e.getClass()))
            {
                Graph<Object, Object> graph = layout.getGraph();
                Pair<Object> endPointsPair = graph.getEndpoints(e);
                Object vertex1 = endPointsPair.getFirst();
                Object vertex2 = endPointsPair.getSecond();

                Point2D vertex1Pos = layout.transform(vertex1);
                vertex1Pos = rc.getMultiLayerTransformer().transform(Layer.LAYOUT, vertex1Pos);
                Point2D vertex2Pos = layout.transform(vertex2);
                vertex2Pos = rc.getMultiLayerTransformer().transform(Layer.LAYOUT, vertex2Pos);

                Rectangle clippedBounds = rc.getGraphicsContext().getClipBounds();
                if (clippedBounds.intersectsLine(vertex1Pos.getX(), vertex1Pos.getY(), vertex2Pos.getX(),
                        vertex2Pos.getY()))
                {
                    super.renderEdgeLabel(rc, layout, e);
                }
            }
        }

        @SuppressWarnings({ "unchecked" })
        @Override
        public void render(RenderContext<Object, Object> renderContext, Layout<Object, Object> layout)
        {
            // Timing starts before the null-graph check, but a null graph returns at once and no
            // duration is reported.
            long startTime = System.currentTimeMillis();
            Graph<Object, Object> graph = layout.getGraph();
            if (graph == null)
            {
                return;
            }

            // Objects whose class is not a key of topologyClassLayerMap collect in these lists and
            // are drawn after every bucket.
            List<Object> otherVertices = new ArrayList<>();
            List<Object> otherEdges = new ArrayList<>();

            Map<Class<?>, List<Object>> topologyObjectsMap = new LinkedHashMap<>();

            // The first map entry is peeled off. It gets no bucket and its objects are drawn
            // immediately while everything else is sorted.
            Class<?> firstLayerClass = null;
            TopologyObjectType firstLayerType = null;

            // First layer class does not get a render copy!
            boolean firstLayer = true;

            for (Map.Entry<Class<?>, TopologyObjectType> entry : topologyClassLayerMap.entrySet())
            {
                if (firstLayer)
                {
                    firstLayerClass = entry.getKey();
                    firstLayerType = entry.getValue();
                    firstLayer = false;
                }
                else
                {
                    topologyObjectsMap.put(entry.getKey(), new ArrayList<>());
                }
            }

            // The vertex and edge collections are copied, so sorting and drawing work on a
            // snapshot. A null collection is treated as empty.
            Collection<Object> vertices = graph.getVertices();
            if (vertices != null)
            {
                vertices = new ArrayList<>(vertices);
            }
            else
            {
                vertices = Collections.emptyList();
            }

            Collection<Object> edges = graph.getEdges();
            if (edges != null)
            {
                edges = new ArrayList<>(edges);
            }
            else
            {
                edges = Collections.emptyList();
            }

            // Which branch runs depends on the first entry's type. With HiddenEdge first in the
            // map, the edge branch below is the one taken.
            if (firstLayerType == TopologyObjectType.VERTEX)
            {
                // render the vertex class in the first layer and collect the
                // rest
                for (Object vertex : vertices)
                {
                    Class<?> vertexClass = vertex.getClass();
                    if (vertexClass == firstLayerClass)
                    {
                        renderVertex(renderContext, layout, vertex);
                        renderVertexLabel(renderContext, layout, vertex);
                    }
                    else
                    {
                        // The bucket lookup uses the exact class, so an instance of a subclass of
                        // a mapped class finds no bucket and falls into otherVertices.
                        List<Object> vertexObjects = topologyObjectsMap.get(vertexClass);
                        if (vertexObjects != null)
                        {
                            vertexObjects.add(vertex);
                        }
                        else
                        {
                            otherVertices.add(vertex);
                        }
                    }
                }

                for (Object edge : edges)
                {
                    Class<?> edgeClass = edge.getClass();
                    List<Object> edgeObjects = topologyObjectsMap.get(edgeClass);
                    if (edgeObjects != null)
                    {
                        edgeObjects.add(edge);
                    }
                    else
                    {
                        otherEdges.add(edge);
                    }
                }
            }
            else
            {
                // render the edge class in the first layer and collect the rest
                for (Object edge : edges)
                {
                    Class<?> edgeClass = edge.getClass();
                    if (edgeClass == firstLayerClass)
                    {
                        renderEdge(renderContext, layout, edge);
                        renderEdgeLabel(renderContext, layout, edge);
                    }
                    else
                    {
                        List<Object> edgeObjects = topologyObjectsMap.get(edgeClass);
                        if (edgeObjects != null)
                        {
                            edgeObjects.add(edge);
                        }
                        else
                        {
                            otherEdges.add(edge);
                        }
                    }
                }

                // collect all vertices
                for (Object vertex : vertices)
                {
                    Class<?> vertexClass = vertex.getClass();
                    List<Object> vertexObjects = topologyObjectsMap.get(vertexClass);
                    if (vertexObjects != null)
                    {
                        vertexObjects.add(vertex);
                    }
                    else
                    {
                        otherVertices.add(vertex);
                    }
                }
            }

            // render all the objects in the topology map
            for (Map.Entry<Class<?>, List<Object>> entry : topologyObjectsMap.entrySet())
            {
                Class<?> objectClass = entry.getKey();
                TopologyObjectType type = topologyClassLayerMap.get(objectClass);
                for (Object object : entry.getValue())
                {
                    if (object == null)
                    {
                        continue;
                    }
                    if (type == TopologyObjectType.VERTEX)
                    {
                        renderVertex(renderContext, layout, object);
                        renderVertexLabel(renderContext, layout, object);
                    }
                    else
                    {
                        renderEdge(renderContext, layout, object);
                        renderEdgeLabel(renderContext, layout, object);
                    }
                }
            }

            // render any other edges excluding edges that are already rendered
            // above
            Set<Class<?>> otherEdgeClasses = new HashSet<>();
            // Unmapped edges come next and unmapped vertices last, so a vertex class missing from
            // the map is drawn above every mapped layer.
            for (Object edge : otherEdges)
            {
                renderEdge(renderContext, layout, edge);
                renderEdgeLabel(renderContext, layout, edge);
                otherEdgeClasses.add(edge.getClass());
            }

            // render any other vertices excluding vertices that are already
            // rendered above
            Set<Class<?>> otherVertexClasses = new HashSet<>();
            for (Object vertex : otherVertices)
            {
                renderVertex(renderContext, layout, vertex);
                renderVertexLabel(renderContext, layout, vertex);
                otherVertexClasses.add(vertex.getClass());
            }

            // The duration in milliseconds covers both sorting and drawing, and it goes to every
            // registered RenderPerformanceListener.
            long lastRenderDuration = System.currentTimeMillis() - startTime;

            renderPerformanceListeners.getDispatchingProxy().renderCompletedEvent(lastRenderDuration);
        }

        @SuppressWarnings("unused")
        private Object renderCompletedMessage(int verticesCount, int edgesCount, long lastRenderDuration)
        {
            return "Rendered " + verticesCount + " vertices and " + edgesCount + " edges in "
                    + TIME_INTERVAL_FORMAT.format(lastRenderDuration);
        }
    }

    /**
     * Picks vertices by their rendered shapes, resolving overlaps with topologyPickOrderList.
     * getElement merges the vertex and edge hits into a single GraphElement.
     */
    private static class NetworkPickSupport extends ShapePickSupport<Object, Object>
            implements EnhancedGraphElementAccessor<Object, Object>
    {
        /**
         * Position in this list is pick priority: a later class wins over an earlier one where
         * shapes overlap. A class not in the list has index -1 and so ranks below every listed
         * class.
         */
        private static final List<Class<? extends Object>> topologyPickOrderList = Arrays.asList(TopologyAnnotation.class,
                ExpandedTopologyGroup.class,
                DeviceSerial.class,
                RoutingTerminalPoint.class,
                InterfaceId.class,
                AggregateInterfaceId.class,
                CollapsedTopologyGroup.class,
                InterfaceEndpointGroup.class,
                DeviceEndPointGroup.class,
                Ipv4Subnet.class,
                IpSlaTerminalNode.class,
                NextHopStartingPoint.class,
                MissingNextHopNode.class,
                BridgeId.class,
                UnknownTerminalNode.class,
                GenericNetworkObjectId.class,
                UserDefinedEdge.class,
                AnnotationHandle.class,
                FlowEndPoint.class,
                FlowSegmentImpl.class,
                PortFlowEndPoint.class,
                ProtocolApplicationNameFlowEndPoint.class,
                IpFlowSegmentFlowEndPoint.class);

        public NetworkPickSupport(VisualizationViewer<Object, Object> view)
        {
            super(view);
            // Style.HIGHEST makes ShapePickSupport return the last-drawn element among overlapping
            // hits. This governs getEdge here, since getVertex is overridden below.
            setStyle(Style.HIGHEST);
        }

        /**
         * The mouse point is mapped back from view to layout-layer coordinates, and each vertex's
         * shape, centred on its transformed position, is tested against it. A hit replaces the
         * current pick unless its class ranks lower; on equal rank the later vertex in iteration
         * order wins. A point inside both a DeviceSerial (index 2) and an InterfaceId (index 4)
         * picks the interface, whichever comes first.
         */
        @Override
        public Object getVertex(Layout<Object, Object> layout, double x, double y)
        {
            Point2D ip = vv.getRenderContext().getMultiLayerTransformer().inverseTransform(Layer.VIEW,
                    new Point2D.Double(x, y));

            x = ip.getX();
            y = ip.getY();
            Object closest = null;

            Collection<Object> filteredVertices = getFilteredVertices(layout);
            if (filteredVertices != null)
            {
                filteredVertices = new ArrayList<>(filteredVertices);
                for (Object vertex : filteredVertices)
                {
                    // skip vertices that are below the current pick
                    if (closest != null && isBelow(vertex, closest))
                    {
                        continue;
                    }

                    Shape shape = vv.getRenderContext().getVertexShapeTransformer().transform(vertex);

                    Point2D p = layout.transform(vertex);
                    // Vertices the layout has no position for cannot be hit and are passed over.
                    if (p == null)
                    {
                        continue;
                    }
                    p = vv.getRenderContext().getMultiLayerTransformer().transform(Layer.LAYOUT, p);
                    double ox = x - p.getX();
                    double oy = y - p.getY();

                    if (shape.contains(ox, oy))
                    {
                        closest = vertex;
                    }
                }
            }
            return closest;
        }

        /*
         * Determine whether vertex1 is lower in pick order than vertex2
         */
        private static boolean isBelow(Object vertex1, Object vertex2)
        {
            Class<?> class1 = vertex1.getClass();
            Class<?> class2 = vertex2.getClass();

            boolean isBelow = topologyPickOrderList.indexOf(class1) < topologyPickOrderList.indexOf(class2);
            return isBelow;
        }

        /**
         * Both hits are computed on every call, and at most one side is kept. The result therefore
         * has exactly one of vertex or edge set, or is null when nothing is hit.
         */
        @Override
        public GraphElement<Object, Object> getElement(Layout<Object, Object> layout, double x, double y)
        {
            Object vertex = getVertex(layout, x, y);
            Object edge = getEdge(layout, x, y);
            if (vertex == null && edge == null)
            {
                return null;
            }

            if (vertex == null)
            {
                return new GraphElement<>(null, edge);
            }

            if (edge == null)
            {
                return new GraphElement<>(vertex, null);
            }

            // both an edge and a vertex were hit: groups, devices and
            // annotations yield to the edge
            if (vertex instanceof ExpandedTopologyGroup
                    || vertex instanceof DeviceSerial
                    || vertex instanceof InterfaceEndpointGroup
                    || vertex instanceof DeviceEndPointGroup
                    || vertex instanceof TopologyAnnotation)
            {
                return new GraphElement<>(null, edge);
            }
            else
            {
                // all other vertex types take precedence over edges
                return new GraphElement<>(vertex, null);
            }
        }
    }

    /**
     * Hands out insertion indexes from a single counter shared by vertices and edges, so each new
     * element is placed at the end. After three vertices and one edge, the next insertion index is
     * 4. Removing any element lowers the counter by one.
     */
    private static class SimpleNetworkTopologyGraphOrderHandler implements GraphOrderHandler<Object, Object>
    {
        private int count = 0;

        @Override
        public int getVertexInsertionIndex(ManagedOrderGraph<Object, Object> graph, Object vertex)
        {
            return count++;
        }

        @Override
        public int getEdgeInsertionIndex(ManagedOrderGraph<Object, Object> graph, Object edge, Object fromVertex,
                Object toVertex)
        {
            return count++;
        }

        @Override
        public void removingElement(ManagedOrderGraph<Object, Object> graph, GraphElement<Object, Object> element)
        {
            count--;
        }

        @Override
        public List<ImmutablePair<Integer, Integer>> getElementSelectedMoves(ManagedOrderGraph<Object, Object> graph,
                GraphElement<Object, Object> element)
        {
            // A selected vertex yields a single move from its current index to the last index.
            // With five elements and the vertex at index 1, the move is (1, 4).
            if (!element.isVertex())
            {
                // edges shouldn't matter, just return an empty list
                return Collections.emptyList();
            }
            else
            {
                // we'll just move the vertex to the end
                OrderedCollection<GraphElement<Object, Object>> elements = graph.getElements();
                int from = elements.indexOf(element);
                int to = elements.size() - 1;
                return Arrays.asList(ImmutablePair.makePair(from, to));
            }
        }
    }
}
