/*
 * Callback form of AnnotationManagerService: every method takes the same arguments plus a trailing
 * AsyncCallback whose type argument replaces the synchronous return type. That is Boolean for the
 * single-edge add and remove and for addAnnotation, TopologyAnnotation for getAnnotation, and Void
 * for the rest.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.commons.core.topology.AnnotationId;
import com.melritix.lanet.commons.remote.listener.ReplicateAnnotationListener;

import edu.uci.ics.jung.graph.util.EdgeType;

import java.awt.geom.Point2D;
import java.util.Collection;

public interface AnnotationManagerServiceAsync
{
    /**
     * Takes the same endpoint and EdgeType arguments as the synchronous add; the Boolean callback
     * stands in for its return value.
     */
    void addUserDefinedEdge(UserDefinedEdge edge, Object source, Object target, EdgeType edgeType, AsyncCallback<Boolean> callback);

    void addUserDefinedEdges(Collection<EdgeSpec<Object, UserDefinedEdge>> edgeSpecs, AsyncCallback<Void> callback);

    void removeUserDefinedEdge(UserDefinedEdge userDefinedEdge, AsyncCallback<Boolean> callback);

    void removeUserDefinedEdges(Collection<UserDefinedEdge> userDefinedEdge, AsyncCallback<Void> callback);

    void addAnnotation(TopologyAnnotation topologyAnnotation, Point2D annotationOffset, AsyncCallback<Boolean> callback);

    void getAnnotation(AnnotationId annotationId, AsyncCallback<TopologyAnnotation> callback);

    void setAnnotation(TopologyAnnotation annotation, AsyncCallback<Void> callback);

    void removeAnnotation(TopologyAnnotation annotation, AsyncCallback<Void> callback);

    void addAnnotationStream(ReplicateAnnotationListener l, AsyncCallback<Void> callback);

    void removeAnnotationStream(ReplicateAnnotationListener l, AsyncCallback<Void> callback);
}
