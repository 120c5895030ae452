/*
 * Synchronous interface for topology annotations and user-defined edges. Edges are added or
 * removed one at a time with a boolean result, or in bulk with none. Annotations are added at a
 * Point2D offset, fetched by AnnotationId, replaced and removed, and ReplicateAnnotationListener
 * streams are opened and closed.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.commons.core.topology.AnnotationId;
import com.melritix.lanet.commons.remote.listener.ReplicateAnnotationListener;

import edu.uci.ics.jung.graph.util.EdgeType;

import java.awt.geom.Point2D;
import java.util.Collection;

public interface AnnotationManagerService
{
    void addAnnotationStream(ReplicateAnnotationListener l);

    void removeAnnotationStream(ReplicateAnnotationListener l);

    /**
     * The endpoints are plain Objects; the JUNG EdgeType chooses a directed or undirected edge.
     */
    boolean addUserDefinedEdge(UserDefinedEdge edge, Object source, Object target, EdgeType edgeType);

    void addUserDefinedEdges(Collection<EdgeSpec<Object, UserDefinedEdge>> edgeSpecs);

    boolean removeUserDefinedEdge(UserDefinedEdge userDefinedEdge);

    void removeUserDefinedEdges(Collection<UserDefinedEdge> userDefinedEdge);

    boolean addAnnotation(TopologyAnnotation topologyAnnotation, Point2D annotationOffset);

    TopologyAnnotation getAnnotation(AnnotationId id);

    void setAnnotation(TopologyAnnotation annotation);

    void removeAnnotation(TopologyAnnotation annotation);
}
