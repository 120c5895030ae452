/*
 * Shows NetFlow traffic on a NetworkTopology graph by turning each flow segment into a directed
 * edge between two endpoint vertices. Interface, subnet and generic-network-object endpoints must
 * already be vertices. Group endpoints use their own vertex, and any other endpoint type is added
 * as a vertex. At device level (systemLevel false), a segment joining exactly one interface to
 * something else also gets an InterfaceEndpointGroup vertex. Hidden, undrawn edges tie that group
 * to the interface and to the far endpoint. Removal, listing and highlighting find segments by
 * scanning the graph's edges for FlowSegment instances. showDeviceInterfaces brings a device's
 * interface vertices in line with a list of interface names.
 */
package com.melritix.lanet.client.ui.topology;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.jung.style.EdgeStyleSet;
import com.melritix.commons.jung.style.VertexStyleSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.link.HiddenEdge;
import com.melritix.lanet.client.core.topology.graph.node.InterfaceEndpointGroup;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentGroupEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentInterfaceEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentSubnetEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.IpFlowSegmentFlowEndPoint;
import com.melritix.lanet.client.ui.topology.layout.TopologyLayoutUtils;
import com.melritix.lanet.client.ui.topology.style.TopologyStyles;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.IpGnoFlowSegmentEndPoint;
import com.melritix.lanet.commons.core.topology.netflow.MergedCloudGnoFlowSegmentEndPoint;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections15.Predicate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetflowTopology extends NetworkTopology {

    private static final long serialVersionUID = -4379057897726413800L;
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Fixed at construction. It picks the edge style set, turns off interface endpoint groups in
     * addFlowSegment, and lets highlighting push the selected flow ids into IP flow endpoints.
     */
    private final boolean systemLevel;


    public NetflowTopology(boolean systemLevel) {
        this(null, systemLevel);
    }

    public NetflowTopology(Layout<Object, Object> layout, boolean systemLevel) {
        super(layout, TechnologyType.NETFLOW);
        this.systemLevel = systemLevel;
        final VisualizationViewer<Object, Object> view = this.getView();
        RenderContext<Object, Object> rc = getRenderContext();

        // Vertex styling is the same at both levels; only the edge style set depends on
        // systemLevel.
        VertexStyleSet<Object> vertexStyles = TopologyStyles.getNetflowDeviceVertexStyleSet();
        EdgeStyleSet<Object> edgeStyles = systemLevel ?
            TopologyStyles.getSystemEdgeStyleSet() : TopologyStyles.getNetflowDeviceEdgeStyleSet();

        // Vertices get both transformers and renderers, while edges get transformers only.
        vertexStyles.installTransformers(view);
        vertexStyles.installRenderers(view);
        edgeStyles.installTransformers(view);

        // hidden edges only tie vertices together for layout and are never drawn
        rc.setEdgeIncludePredicate(new Predicate<Context<Graph<Object, Object>, Object>>() {
            @Override
            public boolean evaluate(Context<Graph<Object, Object>, Object> context) {
                // This compares exact classes, so an instance of a HiddenEdge subclass would pass
                // the predicate and be drawn.
                return context.element.getClass() != HiddenEdge.class;
            }
        });
    }

    public void addAddress(Ipv4Address address) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }
        addVertex(address);
    }

    public void removeAddress(Ipv4Address address) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }
        removeVertex(address);
    }

    public void addFlowSegment(FlowSegment flowSegment) {
        if (flowSegment == null) {
            throw new IllegalArgumentException("flowSegment is null");
        }
        FlowSegmentEndPoint endpoint1 = flowSegment.getFromEndPoint();
        FlowSegmentEndPoint endpoint2 = flowSegment.getToEndPoint();

        // The group is built before the endpoints are resolved because addInterfaceEndpointGroup
        // needs only the raw endpoints and the existing interface vertex.
        InterfaceEndpointGroup group = null;
        if (!systemLevel) {
            group = addInterfaceEndpointGroup(endpoint1, endpoint2);
        }

        Object vertex1 = addFlowSegmentEndPoint(endpoint1);
        Object vertex2 = addFlowSegmentEndPoint(endpoint2);

        // Either side can be null when its interface, subnet or network object is not on the
        // graph; the segment is then skipped with a debug message and nothing is thrown.
        if (vertex1 == null || vertex2 == null) {
            LOGGER.debug(() -> "Cannot add flow segment between " +
                flowSegment.getFromEndPoint() +
                " and " + flowSegment.getToEndPoint() +
                " due to missing verticies");
        } else {
            if (group != null) {
                // The group is non-null only when exactly one endpoint is an interface endpoint,
                // and that side resolves to an InterfaceId, so the other vertex is the far side.
                // For example, an interface-to-subnet segment ties the group to the subnet vertex.
                Object nonInterface = vertex1 instanceof InterfaceId ? vertex2 : vertex1;
                addUndirectedEdgeInvalidate(new HiddenEdge(), group, nonInterface);
            }
            // The FlowSegment object itself is the edge, which is what removeFlowSegments,
            // getFlowSegments and highlightSegmentsForFlows later match on.
            addDirectedEdgeInvalidate(flowSegment, vertex1, vertex2);
        }
    }

    private InterfaceEndpointGroup addInterfaceEndpointGroup(FlowSegmentEndPoint endpoint1, FlowSegmentEndPoint endpoint2) {
        if (endpoint1 == null) {
            throw new IllegalArgumentException("endpoint1 is null");
        }
        if (endpoint2 == null) {
            throw new IllegalArgumentException("endpoint2 is null");
        }
        // XOR: a segment between two interfaces, or between two non-interfaces, returns null and
        // gets no group.
        if (endpoint1 instanceof FlowSegmentInterfaceEndPoint ^ endpoint2 instanceof FlowSegmentInterfaceEndPoint) {
            FlowSegmentInterfaceEndPoint interfaceEndPoint = (FlowSegmentInterfaceEndPoint) (endpoint1 instanceof FlowSegmentInterfaceEndPoint ? endpoint1 : endpoint2);
            InterfaceId interfaceId = interfaceEndPoint.getInterfaceId();
            InterfaceEndpointGroup endpointGroup = new InterfaceEndpointGroup(interfaceId);

            // If the interface is not on the graph, the group is returned without being added.
            // addFlowSegmentEndPoint then yields null for that interface side too, so
            // addFlowSegment adds no edge to the group.
            if (this.containsVertex(interfaceId) && !this.containsVertex(endpointGroup)) {
                this.addVertexInvalidate(endpointGroup);
                this.addUndirectedEdgeInvalidate(new HiddenEdge(), interfaceId, endpointGroup);
            }
            return endpointGroup;
        }
        return null;
    }

    /**
     * Maps an endpoint to the vertex its edge should attach to. A null result means the endpoint
     * could not be placed. Subnet and network-object misses log a warning; interface misses do
     * not.
     */
    private Object addFlowSegmentEndPoint(FlowSegmentEndPoint<?> endpoint) {
        if (endpoint == null) {
            throw new IllegalArgumentException("endpoint is null");
        }
        if (endpoint instanceof FlowSegmentInterfaceEndPoint) {
            FlowSegmentInterfaceEndPoint interfaceEndpoint = (FlowSegmentInterfaceEndPoint) endpoint;
            InterfaceId interfaceId = interfaceEndpoint.getInterfaceId();
            if (this.containsVertex(interfaceId)) {
                return interfaceId;
            } else {
                return null;
            }
        } else if (endpoint instanceof FlowSegmentSubnetEndPoint) {
            FlowSegmentSubnetEndPoint subnetEndpoint = (FlowSegmentSubnetEndPoint) endpoint;
            Ipv4Subnet subnet = subnetEndpoint.getTopologyVertex();
            if (this.containsVertex(subnet)) {
                return subnet;
            }
            LOGGER.warn(String.format("subnet %s not found on topology; ignoring flow subnet endpoint", subnet.format()));
            return null;
        } else if (endpoint instanceof IpGnoFlowSegmentEndPoint ||
            endpoint instanceof MergedCloudGnoFlowSegmentEndPoint) {
            // Both of these endpoint kinds are expected to expose a GenericNetworkObjectId as
            // their topology vertex; any other value would make this cast throw
            // ClassCastException.
            GenericNetworkObjectId gnoId = (GenericNetworkObjectId) endpoint.getTopologyVertex();
            if (this.containsVertex(gnoId)) {
                return gnoId;
            }
            LOGGER.warn(String.format("Generic network object %s not found on topology; ignoring generic object flow end point", gnoId.toString()));
            return null;
        } else if (endpoint instanceof FlowSegmentGroupEndPoint) {
            FlowSegmentGroupEndPoint groupEndPoint = (FlowSegmentGroupEndPoint) endpoint;
            // Unlike the branches above, this returns the group's vertex without checking that it
            // is on the graph.
            return groupEndPoint.getTopologyVertex();
        } else {
            // Fallback: the endpoint object itself becomes a vertex. These are the
            // FlowSegmentEndPoint vertices that removeFlowSegments and highlighting pick out by
            // type.
            this.addVertexInvalidate(endpoint);
            return endpoint;
        }
    }

    public void removeFlowSegment(FlowSegment flowSegment) {
        if (flowSegment == null) {
            throw new IllegalArgumentException("flowSegment is null");
        }
        // The edge goes first, then the two endpoint objects. Only endpoints added by the fallback
        // branch of addFlowSegmentEndPoint are themselves vertices, so interface, subnet and
        // network-object vertices are not passed here.
        this.removeEdgeInvalidate(flowSegment);
        this.removeVertexInvalidate(flowSegment.getFromEndPoint());
        this.removeVertexInvalidate(flowSegment.getToEndPoint());
    }

    public void removeFlowSegments() {
        final Graph<Object, Object> graph = this.getGraph();
        // Both loops iterate over copies because removing an element changes the graph's own edge
        // and vertex collections.
        for (Object edge : new ArrayList<>(graph.getEdges())) {
            if (edge instanceof FlowSegment) {
                this.removeEdgeInvalidate(edge);
            }
        }
        for (Object vertex : new ArrayList<>(graph.getVertices())) {
            // Interface endpoint groups are cleared along with endpoint vertices, so the next
            // addFlowSegment builds them again.
            if (!(vertex instanceof FlowSegmentEndPoint || vertex instanceof InterfaceEndpointGroup)) {
                continue;
            }
            this.removeVertexInvalidate(vertex);
        }
    }

    public List<FlowSegment> getFlowSegments() {
        List<FlowSegment> flowSegments = new ArrayList<>();
        final Graph<Object, Object> graph = this.getGraph();
        // Returns a new list in the graph's edge iteration order; changing it does not affect the
        // graph.
        for (Object edge : new ArrayList<>(graph.getEdges())) {
            if (edge instanceof FlowSegment) {
                flowSegments.add((FlowSegment) edge);
            }
        }
        return flowSegments;
    }

    public void selectAddress(Ipv4Address address) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }
        this.setVertexSelected(address, true);
    }

    public boolean isFlowSegmentEndpointSelected(FlowSegmentEndPoint flowSegmentEndPoint) {
        if (flowSegmentEndPoint == null) {
            throw new IllegalArgumentException("flowSegmentEndPoint is null");
        }
        return this.isVertexSelected(flowSegmentEndPoint);
    }

    public void highlightSegmentsForFlows(List<UUID> flowIds) {
        if (flowIds == null) {
            throw new IllegalArgumentException("flowIds is null");
        }
        // An empty list returns before touching any state. The method only sets highlights and
        // never clears highlights left from earlier calls.
        if (flowIds.isEmpty()) {
            return;
        }
        Graph<Object, Object> graph = this.getGraph();
        Collection<Object> edges = graph.getEdges();
        if (edges != null) {
            edges = new ArrayList<>(edges);
            for (Object edge : edges) {
                if (edge instanceof FlowSegment) {
                    final FlowSegment segment = (FlowSegment) edge;
                    boolean match = false;
                    // A segment matches if it carries any one of the requested ids. For example,
                    // ids [a, b] match a segment related to {b, c} on b.
                    for (UUID flowId : flowIds) {
                        if (segment.getRelatedFlowIds().contains(flowId)) {
                            match = true;
                            break;
                        }
                    }
                    if (match) {
                        setEdgeHighlighted(edge, true);
                        for (Object vertex : graph.getIncidentVertices(edge)) {
                            // Only incident vertices that are FlowSegmentEndPoint objects are
                            // highlighted; interface, subnet and network-object vertices are left
                            // alone.
                            if (vertex instanceof FlowSegmentEndPoint) {
                                this.setVertexHighlighted(vertex, true);
                                if (systemLevel && vertex instanceof IpFlowSegmentFlowEndPoint) {
                                    IpFlowSegmentFlowEndPoint ipFlowEndPoint = (IpFlowSegmentFlowEndPoint) vertex;
                                    // The full requested id list is passed on, not just the ids
                                    // this segment matched.
                                    ipFlowEndPoint.setSelectedRelatedFlows(flowIds);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void showDeviceInterfaces(DeviceSerial deviceSerial, List<String> interfaceNames) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceNames);

        Graph<Object, Object> graph = this.getGraph();

        // A device that is not on the graph is ignored silently, and invalidate is not called.
        if (graph.containsVertex(deviceSerial)) {
            List<InterfaceId> existingInterfaces = TopologyLayoutUtils.getInterfacesList(graph, deviceSerial);
            Set<InterfaceId> interfaces = new HashSet<>();
            for (String interfaceName : interfaceNames) {
                interfaces.add(new InterfaceId(deviceSerial, interfaceName));
            }
            // Example: existing {eth0, eth1} and names [eth1, eth2] give added {eth2} and removed
            // {eth0}. Duplicate names collapse in the HashSet.
            Set<InterfaceId> addedInterfaces = CollectionUtils.setDifference(interfaces, existingInterfaces);
            Set<InterfaceId> removedInterfaces = CollectionUtils.setDifference(existingInterfaces, interfaces);
            Iterator<InterfaceId> addedIterator = addedInterfaces.iterator();
            Iterator<InterfaceId> removedIterator = removedInterfaces.iterator();

            // Each round does one removal and then one addition, until both sets are used up.
            while (addedIterator.hasNext() || removedIterator.hasNext()) {
                if (removedIterator.hasNext()) {
                    removeInterface(removedIterator.next());
                }
                if (addedIterator.hasNext()) {
                    addInterface(addedIterator.next());
                }
            }
            // A single repaint after the whole batch, rather than one per interface change.
            invalidate();
        }
    }
}
