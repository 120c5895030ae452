package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.client.core.topology.graph.link.GenericTopologyLink;
import com.melritix.lanet.client.core.topology.graph.link.HiddenEdge;
import com.melritix.lanet.client.core.topology.graph.node.DeviceEndPointGroup;

import java.util.Collection;
import java.util.Map;

/**
 * Enhances the normal topology with the functionality to add custom vertices (end points).
 * End points are given as parameterized types.
 *
 */

public interface CustomEndPointTopology<V, E extends GenericTopologyLink> {

    /**
     * Adds a DeviceEndPointGroup to a visual edge representing multiple edges with
     * the same source and destination device
     * @param hiddenEdge
     * @param deviceEndPointGroup
     * @return true if device end point group was added successfully to the visual edge. Otherwise
     * false.
     */
    boolean addDeviceEndPointGroup(HiddenEdge hiddenEdge, DeviceEndPointGroup deviceEndPointGroup);

    /**
     * Removes the given DeviceEndPointGroup from the given hidden edge
     * @param hiddenEdge
     * @param deviceEndPointGroup
     * @return true if the device end point group was removed successfully to the link. Otherwise
     * false.
     */
    boolean removeDeviceEndPointGroup(HiddenEdge hiddenEdge, DeviceEndPointGroup deviceEndPointGroup);

    /**
     * Removes DeviceEndPointGroups from the given hidden edges.
     * @param edgeGroups
     * @return true if device end point groups were removed successfully to the link. Otherwise
     * false.
     */
    boolean removeDeviceEndPointGroups(Collection<Pair<HiddenEdge, DeviceEndPointGroup>> edgeGroups);

    /**
     * Adds the given vertex to the hidden edge and inside the given DeviceEndPointGroup
     *
     * @param v
     * @param hiddenEdge
     * @param dgrp
     * @return true if the edge was successfully added to the vertex. Otherwise
     * false.
     */
    boolean addEndPoint(V v, HiddenEdge hiddenEdge, DeviceEndPointGroup dgrp);

    /**
     * Adds vertices to the hidden edges and inside their respective DeviceEndPointGroups
     * @param endPoints
     * @return true if the edges were successfully added to the vertices. Otherwise
     * false.
     */
    boolean addEndPoints(Map<V, Pair<HiddenEdge, DeviceEndPointGroup>> endPoints);

    /**
     * Removes the given vertex from the given hidden edge.
     * @param v
     * @param hiddenEdge
     */
    boolean removeEndPoint(V v, HiddenEdge hiddenEdge);

    /**
     * Removes vertices from the hidden edges.
     * The given map pairs vertice with the hidden edge it should be removed from.
     * @param endPoints
     * @return true if the edges were successfully removed from their vertices. Otherwise
     * false.
     */
    boolean removeEndPoints(Map<V,HiddenEdge> endPoints);

    /**
     * Adds the given Edge to the topology
     * @param edge The edge to add
     * @return true if edge was successfully added. Otherwise false
     */
    boolean addEdge(E edge);

    /**
     * Adds the given Edges to the topology
     * @param edges The edges to add
     * @return true if edges were successfully added. Otherwise false
     */
    boolean addEdges(Collection<E> edges);

    /**
     * Removes the given Edge to the topology
     * @param edge The edge to remove
     * @return true if edge was successfully removed. Otherwise false
     */
    boolean removeEdge(E edge);

    /**
     * Removes the given Edges to the topology
     * @param edges The edges to remove
     * @return true if edges were successfully removed. Otherwise false
     */
    boolean removeEdges(Collection<E> edges);
}
