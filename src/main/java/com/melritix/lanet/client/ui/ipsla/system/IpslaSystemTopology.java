/*
 * Maintains the IP SLA graph on top of NetworkTopology, changing vertices and edges only through
 * the inherited add/remove *Invalidate calls. Each terminal node is linked to its
 * DeviceEndPointGroup by an undirected HiddenEdge, and each group is linked by another HiddenEdge
 * to the object returned by its getDeviceSerial(). IpslaSegments are directed edges between their
 * two end points. Hidden edges stay in the graph and shape its structure, but the render context
 * filters them out of drawing. Each bulk method loops over its single-element counterpart and
 * returns true if at least one element changed the graph.
 */
package com.melritix.lanet.client.ui.ipsla.system;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.jung.style.EdgeStyleSet;
import com.melritix.commons.jung.style.VertexStyleSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.link.HiddenEdge;
import com.melritix.lanet.client.core.topology.graph.link.IpslaSegment;
import com.melritix.lanet.client.core.topology.graph.node.DeviceEndPointGroup;
import com.melritix.lanet.client.core.topology.graph.node.IpSlaTerminalNode;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.style.TopologyStyles;
import com.melritix.lanet.client.ui.topology.system.CustomEndPointTopology;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections15.Predicate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of a {@code edu.uci.ics.jung.graph.Graph} adapted for visualizing an IPSLA topology.
 */
public class IpslaSystemTopology extends NetworkTopology implements CustomEndPointTopology<IpSlaTerminalNode, IpslaSegment> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Installs the IP SLA vertex styles and the system edge styles on the shared viewer, then sets
     * an edge filter on the render context.
     */
    public IpslaSystemTopology(Layout<Object, Object> layout) {
        super(layout, TechnologyType.IPSLA);

        VisualizationViewer<Object, Object> view = getView();
        RenderContext<Object, Object> renderContext = getRenderContext();
        VertexStyleSet<Object> vertexStyles = TopologyStyles.getIpSlaVertexStyleSet();
        EdgeStyleSet<Object> edgeStyles = TopologyStyles.getSystemEdgeStyleSet();
        vertexStyles.installTransformers(view);
        vertexStyles.installRenderers(view);
        edgeStyles.installTransformers(view);
        // The filter compares exact classes, so only edges whose runtime class is HiddenEdge
        // itself are skipped, while an instance of a HiddenEdge subclass would still be drawn.
        renderContext.setEdgeIncludePredicate(new Predicate<Context<Graph<Object, Object>, Object>>() {
            @Override
            public boolean evaluate(Context<Graph<Object, Object>, Object> context) {
                // Do not render hidden edges.
                return context.element.getClass() != HiddenEdge.class;
            }
        });
    }

    @Override
    public boolean addEndPoint(IpSlaTerminalNode ipSlaTerminalNode, HiddenEdge bundlepathEdge, DeviceEndPointGroup deviceEndPointGroup) {
        ValidationUtils.checkNull(ipSlaTerminalNode);
        ValidationUtils.checkNull(bundlepathEdge);
        ValidationUtils.checkNull(deviceEndPointGroup);

        // The result depends only on whether the terminal node is already a vertex. If it is,
        // nothing is added, not even a bundlepathEdge that differs from the one already attached.
        boolean added = !containsVertex(ipSlaTerminalNode);
        if (added) {
            addVertexInvalidate(ipSlaTerminalNode);
            addUndirectedEdgeInvalidate(bundlepathEdge, deviceEndPointGroup, ipSlaTerminalNode);
        }
        return added;
    }

    @Override
    public boolean addEndPoints(Map<IpSlaTerminalNode, Pair<HiddenEdge, DeviceEndPointGroup>> ipSlaTerminalNodesMap) {
        ValidationUtils.checkNull(ipSlaTerminalNodesMap);

        boolean added = false;
        for (Map.Entry<IpSlaTerminalNode, Pair<HiddenEdge, DeviceEndPointGroup>> entry : ipSlaTerminalNodesMap.entrySet()) {
            IpSlaTerminalNode ipSlaTerminalNode = entry.getKey();
            Pair<HiddenEdge, DeviceEndPointGroup> pair = entry.getValue();
            HiddenEdge hiddenEdge = pair.getFirst();
            DeviceEndPointGroup deviceEndPointGroup = pair.getSecond();
            // The call is placed before "|| added" so that it runs for every entry. With the
            // operands swapped, evaluation would short-circuit after the first true and the
            // remaining end points would be skipped.
            added = addEndPoint(ipSlaTerminalNode, hiddenEdge, deviceEndPointGroup) || added;
        }
        return added;
    }

    @Override
    public boolean removeEndPoint(IpSlaTerminalNode ipSlaTerminalNode, HiddenEdge bundlepathEdge) {
        ValidationUtils.checkNull(ipSlaTerminalNode);
        ValidationUtils.checkNull(bundlepathEdge);

        // The result depends only on the presence of the vertex. The edge removal is attempted
        // whenever the node exists, even if this particular edge was never in the graph.
        boolean removed = containsVertex(ipSlaTerminalNode);
        if (removed) {
            // Removes the linking edge before its terminal vertex.
            removeEdgeInvalidate(bundlepathEdge);
            removeVertexInvalidate(ipSlaTerminalNode);
        }
        return removed;
    }

    @Override
    public boolean removeEndPoints(Map<IpSlaTerminalNode, HiddenEdge> ipSlaTerminalNodesMap) {
        ValidationUtils.checkNull(ipSlaTerminalNodesMap);

        boolean removed = false;
        for (Map.Entry<IpSlaTerminalNode, HiddenEdge> entry : ipSlaTerminalNodesMap.entrySet()) {
            IpSlaTerminalNode ipSlaTerminalNode = entry.getKey();
            HiddenEdge hiddenEdge = entry.getValue();
            removed = removeEndPoint(ipSlaTerminalNode, hiddenEdge) || removed;
        }
        return removed;
    }

    @Override
    public boolean addDeviceEndPointGroup(HiddenEdge fromPathEdge, DeviceEndPointGroup deviceEndPointGroup) {
        ValidationUtils.checkNull(fromPathEdge);
        ValidationUtils.checkNull(deviceEndPointGroup);

        // True when either the edge or the group vertex is missing. For example, if the group is
        // present but fromPathEdge is absent, the result is true, the vertex add is attempted
        // again and the edge is added.
        boolean added = !containsEdge(fromPathEdge) || !containsVertex(deviceEndPointGroup);
        if (added) {
            addVertexInvalidate(deviceEndPointGroup);
            // The device serial object is used directly as the other vertex, so every group of the
            // same device is attached to that one serial vertex.
            Object endPoint1 = deviceEndPointGroup.getDeviceSerial();
            Object endPoint2 = deviceEndPointGroup;
            addUndirectedEdgeInvalidate(fromPathEdge, endPoint1, endPoint2);
        }

        return added;
    }

    @Override
    public boolean removeDeviceEndPointGroup(HiddenEdge bundlepathEdge, DeviceEndPointGroup deviceEndPointGroup) {
        ValidationUtils.checkNull(bundlepathEdge);
        ValidationUtils.checkNull(deviceEndPointGroup);

        // True when either the edge or the vertex is present, and in that case both removals are
        // attempted, whichever of the two was actually there.
        boolean removed = containsEdge(bundlepathEdge) || containsVertex(deviceEndPointGroup);
        if (removed) {
            removeEdgeInvalidate(bundlepathEdge);
            removeVertexInvalidate(deviceEndPointGroup);
        }
        return removed;
    }

    @Override
    public boolean removeDeviceEndPointGroups(Collection<Pair<HiddenEdge, DeviceEndPointGroup>> endPointGroupPairs) {
        ValidationUtils.checkNull(endPointGroupPairs);

        boolean removed = false;
        for (Pair<HiddenEdge, DeviceEndPointGroup> pair : endPointGroupPairs) {
            HiddenEdge hiddenEdge = pair.getFirst();
            DeviceEndPointGroup deviceEndPointGroup = pair.getSecond();
            // Calls before "||" so that every pair is processed. See addEndPoints.
            removed = removeDeviceEndPointGroup(hiddenEdge, deviceEndPointGroup) || removed;
        }
        return removed;
    }

    @Override
    public boolean addEdge(IpslaSegment ipslaSegment) {
        ValidationUtils.checkNull(ipslaSegment);

        boolean addedEdge = !containsEdge(ipslaSegment);
        if (addedEdge) {
            Object endPoint1 = ipslaSegment.getEndPoint1();
            Object endPoint2 = ipslaSegment.getEndPoint2();
            // The segment is directed from getEndPoint1() to getEndPoint2(), unlike the undirected
            // hidden edges.
            addDirectedEdgeInvalidate(ipslaSegment, endPoint1, endPoint2);
        }

        return addedEdge;
    }

    @Override
    public boolean addEdges(Collection<IpslaSegment> ipslaSegments) {
        ValidationUtils.checkNull(ipslaSegments);

        boolean addedEdges = false;
        for (IpslaSegment ipslaSegment : ipslaSegments) {
            // Same non-short-circuit accumulation as addEndPoints, so each segment is added even
            // after an earlier one returned true.
            addedEdges = addEdge(ipslaSegment) || addedEdges;
        }

        return addedEdges;
    }

    @Override
    public boolean removeEdge(IpslaSegment ipslaSegment) {
        ValidationUtils.checkNull(ipslaSegment);

        boolean removedEdge = containsEdge(ipslaSegment);
        if (removedEdge) {
            removeEdgeInvalidate(ipslaSegment);
        }

        return removedEdge;
    }

    @Override
    public boolean removeEdges(Collection<IpslaSegment> ipslaSegments) {
        ValidationUtils.checkNull(ipslaSegments);

        boolean removedEdges = false;
        for (IpslaSegment ipslaSegment : ipslaSegments) {
            // Every segment is tried, and the result is true if any one of them was present and
            // removed.
            removedEdges = removeEdge(ipslaSegment) || removedEdges;
        }

        return removedEdges;
    }

    /**
     * Add a hidden edge between two vertices.
     *
     * @param hiddenEdge The hidden edge.
     * @param vertex1    The first vertex.
     * @param vertex2    The second vertex.
     * @return          {@code true} if this graph did not already contain the specified edge.
     */
    public boolean addHiddenEdge(HiddenEdge hiddenEdge, Object vertex1, Object vertex2) {
        ValidationUtils.checkNull(hiddenEdge);
        ValidationUtils.checkNull(vertex1);
        ValidationUtils.checkNull(vertex2);

        // Only the edge is checked for presence. The vertices are passed straight to the
        // undirected add without any check of their own.
        boolean addedEdge = !containsEdge(hiddenEdge);
        if (addedEdge) {
            addUndirectedEdgeInvalidate(hiddenEdge, vertex1, vertex2);
        }

        return addedEdge;
    }

    /**
     * Remove a hidden edge.
     *
     * @param hiddenEdge The hidden edge.
     * @return          {@code true} if the edge was effectively removed.
     */
    public boolean removeHiddenEdge(HiddenEdge hiddenEdge) {
        ValidationUtils.checkNull(hiddenEdge);

        boolean removedEdge = containsEdge(hiddenEdge);
        if (removedEdge) {
            removeEdgeInvalidate(hiddenEdge);
        }

        return removedEdge;
    }

}
