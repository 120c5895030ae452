/*
 * Graph view for the routing system topology. The constructor installs routing vertex and edge
 * styles on both the Swing view and the Visio render context, and on each it hides edges whose
 * class is exactly HiddenEdge. The remaining methods wrap the inherited vertex and edge operations
 * with null checks. The custom end point methods attach neighbor IP end points and device end
 * point groups through hidden undirected edges and add neighbor links as directed edges, each
 * reporting whether the graph changed. Batch variants loop over the single-item versions and
 * return true when any item changed.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.jung.style.EdgeStyleSet;
import com.melritix.commons.jung.style.VertexStyleSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.link.HiddenEdge;
import com.melritix.lanet.client.core.topology.graph.link.RoutingLink;
import com.melritix.lanet.client.core.topology.graph.link.RoutingNeighborLink;
import com.melritix.lanet.client.core.topology.graph.node.DeviceEndPointGroup;
import com.melritix.lanet.client.core.topology.graph.node.RoutingTerminalPoint;
import com.melritix.lanet.client.core.topology.routing.RoutingNeighborIpEndPoint;
import com.melritix.lanet.client.core.topology.visio.VisioEdgeStyleSet;
import com.melritix.lanet.client.core.topology.visio.VisioRenderContext;
import com.melritix.lanet.client.core.topology.visio.VisioVertexStyleSet;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.style.TopologyStyles;
import com.melritix.lanet.client.ui.topology.style.visio.VisioTopologyStyles;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;
import edu.uci.ics.jung.graph.util.Pair;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections15.Predicate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RoutingSystemTopology extends NetworkTopology
        implements CustomEndPointTopology<RoutingNeighborIpEndPoint, RoutingNeighborLink> {
    private static final Logger LOGGER = LogManager.getLogger();

    public RoutingSystemTopology(Layout<Object, Object> layout) {
        super(layout, TechnologyType.ROUTING);

        VisualizationViewer<Object, Object> view = getView();
        RenderContext<Object, Object> renderContext = getRenderContext();
        VertexStyleSet<Object> vertexStyles = TopologyStyles.getRoutingSystemVertexStyleSet();
        EdgeStyleSet<Object> edgeStyles = TopologyStyles.getRoutingSystemEdgeStyleSet();

        // Vertex styles install both transformers and renderers on the view, while edge styles
        // install transformers only.
        vertexStyles.installTransformers(view);
        vertexStyles.installRenderers(view);

        edgeStyles.installTransformers(view);

        // Hide edges of type HiddenEdge
        renderContext.setEdgeIncludePredicate(new Predicate<Context<Graph<Object, Object>, Object>>() {
            @Override
            public boolean evaluate(Context<Graph<Object, Object>, Object> context) {
                // The exact class comparison means only HiddenEdge itself is hidden; an instance
                // of a subclass would still be drawn.
                return (context.element.getClass() != HiddenEdge.class);
            }
        });

        VisioRenderContext<Object, Object> visioRenderContext = getVisioRenderContext();
        VisioVertexStyleSet<Object> visioVertexStyles = VisioTopologyStyles.getRoutingSystemVertexStyleSet();
        visioVertexStyles.installTransformers(view, visioRenderContext);

        VisioEdgeStyleSet<Object> visioEdgeStyles = VisioTopologyStyles.getRoutingSystemEdgeStyleSet();
        visioEdgeStyles.installTransformers(view, visioRenderContext);

        // Hide edges of type HiddenEdge
        visioRenderContext.setEdgeIncludePredicate(new Predicate<Context<Graph<Object, Object>, Object>>() {
            @Override
            public boolean evaluate(Context<Graph<Object, Object>, Object> context) {
                return (context.element.getClass() != HiddenEdge.class);
            }
        });
    }

    public void removeLink(final RoutingLink link) {
        ValidationUtils.checkNull(link, "link is null");
        this.removeEdge(link);
    }

    public void removeLinkInvalidate(final RoutingLink link) {
        ValidationUtils.checkNull(link, "link is null");
        this.removeEdgeInvalidate(link);
    }

    /**
     * The edge is directed from `from` to `to`; only the link is null-checked, and the two
     * endpoints are passed through as given.
     */
    public void addLink(final Object from, final Object to, final RoutingLink link) {
        ValidationUtils.checkNull(link, "link is null");
        this.addDirectedEdge(link, from, to);
    }

    public void removeTerminalPoint(final RoutingTerminalPoint terminal) {
        ValidationUtils.checkNull(terminal, "terminal is null");
        this.removeVertex(terminal);
    }

    public void removeTerminalPointInvalidate(final RoutingTerminalPoint terminal) {
        ValidationUtils.checkNull(terminal, "terminal is null");
        this.removeVertexInvalidate(terminal);
    }

    public void addTerminalPoint(final RoutingTerminalPoint terminal) {
        ValidationUtils.checkNull(terminal, "terminal is null");
        this.addVertex(terminal);
    }

    public InterfaceId getInterfaceId(final DeviceSerial serial, final String interfaceName) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName, "interfaceName is null");
        // Lookup is by value: a new id is built from the serial and name and returned only if the
        // graph holds an equal vertex, otherwise null.
        final InterfaceId interfaceId = new InterfaceId(serial, interfaceName);
        return this.getGraph().containsVertex(interfaceId) ? interfaceId : null;
    }

    @Override
    public RenderContext<Object, Object> getRenderContext() {
        return super.getRenderContext();
    }

    public Pair<Object> getEndpoints(final Object link) {
        return this.getGraph().getEndpoints(link);
    }

    ///////////////////////////
    // Custom endpoint support

    @Override
    public boolean addEndPoint(final RoutingNeighborIpEndPoint neighborIpEndPoint, final HiddenEdge hiddenEdge,
                               final DeviceEndPointGroup deviceEndPointGroup) {
        ValidationUtils.checkNull(neighborIpEndPoint);
        ValidationUtils.checkNull(hiddenEdge);
        ValidationUtils.checkNull(deviceEndPointGroup);

        // Returns false and changes nothing when the end point is already a vertex, even if its
        // hidden edge is missing. The vertex is added before the hidden edge that joins it to the
        // device end point group.
        final boolean added = !this.containsVertex(neighborIpEndPoint);
        if (added) {
            this.addVertexInvalidate(neighborIpEndPoint);
            this.addUndirectedEdgeInvalidate(hiddenEdge, deviceEndPointGroup, neighborIpEndPoint);
        }

        return added;
    }

    /**
     * Pair is fully qualified here because the simple name already refers to the imported JUNG
     * type; this is the commons tuple that pairs each end point's hidden edge with its device end
     * point group.
     */
    @Override
    public boolean addEndPoints(final Map<RoutingNeighborIpEndPoint, com.melritix.commons.collection.tuple.Pair<HiddenEdge, DeviceEndPointGroup>> neighborIpEndPointsMap) {
        ValidationUtils.checkNull(neighborIpEndPointsMap);

        boolean added = false;
        for (final Map.Entry<RoutingNeighborIpEndPoint, com.melritix.commons.collection.tuple.Pair<HiddenEdge, DeviceEndPointGroup>> entry : neighborIpEndPointsMap
                .entrySet()) {
            final RoutingNeighborIpEndPoint neighborIpEndPoint = entry.getKey();
            final com.melritix.commons.collection.tuple.Pair<HiddenEdge, DeviceEndPointGroup> pair = entry.getValue();
            final HiddenEdge hiddenEdge = pair.getFirst();
            final DeviceEndPointGroup deviceEndPointGroup = pair.getSecond();
            // The call sits to the left of || so every entry is processed; with added first,
            // short-circuiting would skip all remaining entries once one was added. An empty map
            // returns false.
            added = this.addEndPoint(neighborIpEndPoint, hiddenEdge, deviceEndPointGroup) || added;
        }
        return added;
    }

    @Override
    public boolean removeEndPoint(final RoutingNeighborIpEndPoint neighborIpEndPoint, final HiddenEdge hiddenEdge) {
        ValidationUtils.checkNull(neighborIpEndPoint);
        ValidationUtils.checkNull(hiddenEdge);

        // The decision rests only on the end point vertex being present; the hidden edge is
        // removed before the vertex.
        final boolean removed = this.containsVertex(neighborIpEndPoint);
        if (removed) {
            this.removeEdgeInvalidate(hiddenEdge);
            this.removeVertexInvalidate(neighborIpEndPoint);
        }
        return removed;
    }

    @Override
    public boolean removeEndPoints(final Map<RoutingNeighborIpEndPoint, HiddenEdge> neighborIpEndPointsMap) {
        ValidationUtils.checkNull(neighborIpEndPointsMap);

        boolean removed = false;
        for (final Map.Entry<RoutingNeighborIpEndPoint, HiddenEdge> entry : neighborIpEndPointsMap.entrySet()) {
            final RoutingNeighborIpEndPoint neighborIpEndPoint = entry.getKey();
            final HiddenEdge hiddenEdge = entry.getValue();
            removed = this.removeEndPoint(neighborIpEndPoint, hiddenEdge) || removed;
        }
        return removed;
    }

    @Override
    public boolean addDeviceEndPointGroup(final HiddenEdge hiddenEdge, final DeviceEndPointGroup deviceEndPointGroup) {
        ValidationUtils.checkNull(hiddenEdge);
        ValidationUtils.checkNull(deviceEndPointGroup);

        // Yields true when either the hidden edge or the group vertex is missing. For example, an
        // edge present with the group absent gives true and both are added again, while both
        // present gives false. The edge joins the group to its device serial.
        final boolean added = !this.containsEdge(hiddenEdge) || !this.containsVertex(deviceEndPointGroup);
        if (added) {
            this.addVertexInvalidate(deviceEndPointGroup);
            final Object endPoint1 = deviceEndPointGroup.getDeviceSerial();
            final Object endPoint2 = deviceEndPointGroup;
            this.addUndirectedEdgeInvalidate(hiddenEdge, endPoint1, endPoint2);
        }

        return added;
    }

    @Override
    public boolean removeDeviceEndPointGroup(final HiddenEdge hiddenEdge,
                                             final DeviceEndPointGroup deviceEndPointGroup) {
        ValidationUtils.checkNull(hiddenEdge);
        ValidationUtils.checkNull(deviceEndPointGroup);

        // Removal runs when either piece is present, and then both the edge and the vertex are
        // removed even if only one existed.
        final boolean removed = this.containsEdge(hiddenEdge) || this.containsVertex(deviceEndPointGroup);
        if (removed) {
            this.removeEdgeInvalidate(hiddenEdge);
            this.removeVertexInvalidate(deviceEndPointGroup);
        }
        return removed;
    }

    @Override
    public boolean removeDeviceEndPointGroups(
            final Collection<com.melritix.commons.collection.tuple.Pair<HiddenEdge, DeviceEndPointGroup>> endPointGroupPairs) {
        ValidationUtils.checkNull(endPointGroupPairs);

        boolean removed = false;
        for (final com.melritix.commons.collection.tuple.Pair<HiddenEdge, DeviceEndPointGroup> pair : endPointGroupPairs) {
            final HiddenEdge hiddenEdge = pair.getFirst();
            final DeviceEndPointGroup deviceEndPointGroup = pair.getSecond();
            removed = this.removeDeviceEndPointGroup(hiddenEdge, deviceEndPointGroup) || removed;
        }
        return removed;
    }

    @Override
    public boolean addEdge(final RoutingNeighborLink neighborLink) {
        ValidationUtils.checkNull(neighborLink);

        // The link is directed from its first end point to its second; a link already in the graph
        // is left alone and reported as false.
        final boolean addedEdge = !this.containsEdge(neighborLink);
        if (addedEdge) {
            final Object endPoint1 = neighborLink.getEndPoint1();
            final Object endPoint2 = neighborLink.getEndPoint2();
            this.addDirectedEdgeInvalidate(neighborLink, endPoint1, endPoint2);
        }

        return addedEdge;
    }

    @Override
    public boolean addEdges(final Collection<RoutingNeighborLink> neighborLinks) {
        ValidationUtils.checkNull(neighborLinks);

        boolean addedEdges = false;
        for (final RoutingNeighborLink neighborLink : neighborLinks) {
            // As in addEndPoints, the call precedes || so no link is skipped once an earlier one
            // was added.
            addedEdges = this.addEdge(neighborLink) || addedEdges;
        }
        return addedEdges;
    }

    @Override
    public boolean removeEdge(final RoutingNeighborLink neighborLink) {
        ValidationUtils.checkNull(neighborLink);

        // Only links already in the graph are removed, and the return value says whether the graph
        // changed.
        final boolean removedEdge = this.containsEdge(neighborLink);
        if (removedEdge) {
            this.removeEdgeInvalidate(neighborLink);
        }
        return removedEdge;
    }

    @Override
    public boolean removeEdges(final Collection<RoutingNeighborLink> neighborLinks) {
        ValidationUtils.checkNull(neighborLinks);

        boolean removedEdges = false;
        for (final RoutingNeighborLink neighborLink : neighborLinks) {
            removedEdges = this.removeEdge(neighborLink) || removedEdges;
        }
        return removedEdges;
    }
}
