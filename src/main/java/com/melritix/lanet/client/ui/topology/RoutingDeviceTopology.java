/*
 * Shows a network topology in routing form. The constructor installs routing vertex and edge
 * styles and hides HiddenEdge and InterfaceSubnetEdge from drawing. A subnet is tied to an
 * interface through an InterfaceEndpointGroup vertex joined by hidden edges, and routing links are
 * directed edges between two given vertices. The removal and selection methods walk incident edges
 * and neighbor vertices to drop or highlight subnets and routing links.
 */
package com.melritix.lanet.client.ui.topology;

import com.melritix.commons.jung.style.EdgeStyleSet;
import com.melritix.commons.jung.style.VertexStyleSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.link.HiddenEdge;
import com.melritix.lanet.client.core.topology.graph.link.InterfaceSubnetEdge;
import com.melritix.lanet.client.core.topology.graph.link.RoutingLink;
import com.melritix.lanet.client.core.topology.graph.node.InterfaceEndpointGroup;
import com.melritix.lanet.client.core.topology.vertex.InterfaceIdBandwidthWrapper;
import com.melritix.lanet.client.ui.topology.style.TopologyStyles;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections15.Predicate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RoutingDeviceTopology extends NetworkTopology {
    private static final Logger LOGGER = LogManager.getLogger();

    public RoutingDeviceTopology(final Layout<Object, Object> layout) {
        super(layout, TechnologyType.ROUTING);

        VisualizationViewer<Object, Object> view = getView();
        RenderContext<Object, Object> renderContext = getRenderContext();

        VertexStyleSet<Object> vertexStyles = TopologyStyles.getRoutingDeviceVertexStyleSet();
        EdgeStyleSet<Object> edgeStyles = TopologyStyles.getRoutingDeviceEdgeStyleSet();

        vertexStyles.installTransformers(view);
        vertexStyles.installRenderers(view);
        edgeStyles.installTransformers(view);

        // Filtered edges stay in the graph and only their drawing is skipped. The check compares
        // exact classes, so subclasses of these edge types would still be drawn.
        renderContext.setEdgeIncludePredicate(new Predicate<Context<Graph<Object, Object>, Object>>() {
            @Override
            public boolean evaluate(Context<Graph<Object, Object>, Object> context) {
                Class<?> type = context.element.getClass();
                return type != HiddenEdge.class && type != InterfaceSubnetEdge.class;
            }
        });
    }

    /**
     * After the superclass adds the subnet, only the first listed interface that is already a
     * vertex gets linked, because of the break. Example: for [x absent, y, z], x is skipped, y is
     * linked and z is ignored. The endpoint group and its hidden edge to the interface are added
     * only when missing, and the superclass's result is returned unchanged.
     */
    @Override
    public boolean addSubnet(final Ipv4Subnet ipv4Subnet, final InterfaceIdBandwidthWrapper... interfaceIds) {
        boolean subnetAdded = super.addSubnet(ipv4Subnet, interfaceIds);
        for (final InterfaceIdBandwidthWrapper interfaceId : interfaceIds) {
            final InterfaceEndpointGroup endpointGroup = new InterfaceEndpointGroup(interfaceId.getInterfaceId());
            if (!containsVertex(interfaceId.getInterfaceId())) {
                // the interface is not part of the topology
                continue;
            }
            if (!containsVertex(endpointGroup)) {
                addVertex(endpointGroup);
                addUndirectedEdge(new HiddenEdge(), interfaceId.getInterfaceId(), endpointGroup);
            }
            addUndirectedEdge(new HiddenEdge(), ipv4Subnet, endpointGroup);
            break;
        }
        return subnetAdded;
    }

    /**
     * Rejects null arguments through checkNull, then adds the link as a directed edge from
     * sourceInterface to targetInterface.
     */
    public void addRoutingLink(final RoutingLink routingLink,
            final Object sourceInterface,
            final Object targetInterface) {
        ValidationUtils.checkNull(routingLink);
        ValidationUtils.checkNull(sourceInterface);
        ValidationUtils.checkNull(targetInterface);

        this.addDirectedEdge(routingLink, sourceInterface, targetInterface);
    }

    public void removeRoutingLink(final RoutingLink routingLink) {
        ValidationUtils.checkNull(routingLink);

        this.removeEdge(routingLink);
    }

    /**
     * Each neighboring Ipv4Subnet vertex is removed, even if other interfaces also connect to it,
     * and its edges to this interface are removed first. Neighbors of other types are left in
     * place, then the interface vertex itself is removed.
     */
    public void removeInterfaceAndLinkedEdges(final InterfaceId interfaceId) {
        ValidationUtils.checkNull(interfaceId);

        final Collection<Object> neighborVertices = super.getNeighborVertices(interfaceId);
        // If the neighbor collection comes back null, the loop is skipped and only the interface
        // removal runs.
        if (neighborVertices != null) {
            for (Object neighborVertex : neighborVertices) {
                if (neighborVertex instanceof Ipv4Subnet) {
                    final Collection<Object> neighborEdges = getGraph().findEdgeSet(interfaceId, neighborVertex);
                    if (neighborEdges != null) {
                        for (Object neighborEdge : neighborEdges) {
                            this.removeEdge(neighborEdge);
                        }
                    }
                    removeVertex(neighborVertex);
                }

            }
        }
        this.removeVertex(interfaceId);
    }

    public void removeAllRoutes() {
        Graph<Object, Object> graph = getGraph();
        // The vertices are copied first because the loop removes vertices from the graph it is
        // iterating. Subnets and endpoint groups are dropped, while interface vertices stay.
        final List<Object> allVertices = new ArrayList<>(graph.getVertices());
        for (Object vertex : allVertices) {
            if (vertex instanceof Ipv4Subnet) {
                this.removeVertex(vertex);
            }
            else if (vertex instanceof InterfaceEndpointGroup) {
                this.removeVertex(vertex);
            }
        }
        // The edges are copied only after the vertex pass, so any RoutingLink still present at
        // that point is removed here.
        final List<Object> allEdges = new ArrayList<>(graph.getEdges());
        for (Object edge : allEdges) {
            if (edge instanceof RoutingLink) {
                this.removeEdge(edge);
            }
        }
    }

    /**
     * The selection is cleared first, so only this subnet and its routing links end up selected. A
     * subnet with no incident edge collection returns with nothing selected.
     */
    public void selectNetwork(final Ipv4Subnet ipv4Subnet) {
        ValidationUtils.checkNull(ipv4Subnet, "Ipv4Subnet is null");
        clearSelection();
        final Collection<Object> incidentEdgesForNetwork = getGraph().getIncidentEdges(ipv4Subnet);
        if (incidentEdgesForNetwork == null) {
            // this network does not have any protocol active
            return;
        }
        final ArrayList<Object> incidentEdges = new ArrayList<>(incidentEdgesForNetwork);
        if (incidentEdges != null) {
            for (Object edge : incidentEdges) {
                if (edge instanceof RoutingLink) {
                    setEdgeSelected(edge, true);
                }
            }
            setVertexSelected(ipv4Subnet, true);
        }

    }

    /**
     * Adds to the current selection without clearing it, and selects at most one link: the first
     * RoutingLink of the given protocol whose first endpoint's interface name equals
     * sourceInterface. A null sourceInterface matches nothing, because equals(null) is false.
     */
    public void selectEntry(final Ipv4Subnet ipv4Subnet, final RoutingProtocol protocol, final String sourceInterface) {
        ValidationUtils.checkNull(ipv4Subnet, "network is null");
        ValidationUtils.checkNull(protocol, "protocol is null");
        final Collection<Object> incidentEdges = getGraph().getIncidentEdges(ipv4Subnet);

        if (incidentEdges == null) {
            LOGGER.error("cannot find edges for network: " + ipv4Subnet);
            return;
        }

        for (Object edge : incidentEdges) {
            if (!(edge instanceof RoutingLink)) {
                continue;
            }
            RoutingLink link = (RoutingLink) edge;

            if (link.getRoutingProtocol() != protocol) {
                continue;
            }
            // The cast assumes the first endpoint of each matching-protocol RoutingLink on this
            // subnet is an InterfaceId; any other type throws ClassCastException.
            if (((InterfaceId) getGraph().getEndpoints(link).getFirst()).getInterfaceName().equals(sourceInterface)) {
                setEdgeSelected(edge, true);
                break;
            }
        }
    }
}
