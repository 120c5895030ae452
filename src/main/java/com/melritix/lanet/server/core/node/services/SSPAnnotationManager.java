/*
 * Exposes an annotation manager as a remote service. Edge and annotation calls are null-checked
 * and passed straight to the wrapped ReplicateAnnotationManager. Change notifications go to client
 * streams through a bean-invocation sender built over one recipient list, which the constructor
 * registers as the manager's annotation listener. Clients join with addAnnotationStream, which
 * also asks the manager to fire its current state, and leave with removeAnnotationStream.
 */
package com.melritix.lanet.server.core.node.services;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.topology.AnnotationId;
import com.melritix.lanet.commons.remote.listener.ReplicateAnnotationListener;
import com.melritix.lanet.commons.remote.service.AnnotationManagerService;
import com.melritix.lanet.server.core.services.ReplicateAnnotationManager;

import edu.uci.ics.jung.graph.util.EdgeType;

import java.awt.geom.Point2D;
import java.util.Collection;

public class SSPAnnotationManager implements AnnotationManagerService {

    // Initialized by constructor
    private final ReplicateAnnotationManager annotationManager;
    private final ClientStreamSender sender;
    private final ClientStreamSender.RecipientList listeners;

    /**
     * Create a new shared annotation manager.
     * @param annotationManager annotation manager
     * @param sender client stream sender
     */
    public SSPAnnotationManager(ReplicateAnnotationManager annotationManager, ClientStreamSender sender) {
        checkNull(annotationManager);
        checkNull(sender);
        this.annotationManager = annotationManager;
        this.sender = sender;
        // The recipient list is created once and shared by the listener registered below and by
        // both stream methods. It has to exist before its invocation sender can be handed to the
        // manager.
        this.listeners = this.sender.createRecipientList();
        this.annotationManager.addAnnotationListener(listeners.getBeanInvocationSender(ReplicateAnnotationListener.class));
    }

    /* Edge services */
    @Override
    public boolean addUserDefinedEdge(UserDefinedEdge userDefinedEdge, Object fromVertex, Object toVertex, EdgeType edgeType) {
        checkNull(userDefinedEdge);
        checkNull(fromVertex);
        checkNull(toVertex);
        // edgeType is not null-checked here, so whatever is passed reaches the manager unchanged.
        return annotationManager.addUserDefinedEdge(userDefinedEdge, fromVertex, toVertex, edgeType);
    }

    @Override
    public void addUserDefinedEdges(Collection<EdgeSpec<Object, UserDefinedEdge>> edgeSpecs) {
        checkNull(edgeSpecs);
        annotationManager.addUserDefinedEdges(edgeSpecs);
    }

    @Override
    public boolean removeUserDefinedEdge(UserDefinedEdge userDefinedEdge) {
        checkNull(userDefinedEdge);
        return annotationManager.removeUserDefinedEdge(userDefinedEdge);
    }

    @Override
    public void removeUserDefinedEdges(Collection<UserDefinedEdge> edges) {
        checkNull(edges);
        annotationManager.removeUserDefinedEdges(edges);
    }

    /* Annotation services */
    @Override
    public boolean addAnnotation(TopologyAnnotation annotation, Point2D location) {
        checkNull(annotation);
        checkNull(location);
        return annotationManager.addAnnotation(annotation, location);
    }

    public TopologyAnnotation getAnnotation(AnnotationId aid) {
        checkNull(aid);
        return annotationManager.getAnnotation(aid);
    }

    @Override
    public void setAnnotation(TopologyAnnotation annotation) {
        checkNull(annotation);
        annotationManager.setAnnotation(annotation);
    }

    @Override
    public void removeAnnotation(TopologyAnnotation annotation) {
        checkNull(annotation);
        annotationManager.removeAnnotation(annotation);
    }

    /* Distribution services */
    @Override
    public void addAnnotationStream(ReplicateAnnotationListener listener) {
        checkNull(listener);
        listeners.addRecipient(sender.getClientStreamId(listener));
        // The stream is added before the state fires, so the new stream is already a recipient
        // when that state is sent.
        annotationManager.fireState();
    }

    @Override
    public void removeAnnotationStream(ReplicateAnnotationListener listener) {
        checkNull(listener);
        // No state is fired on removal. The id comes from the same getClientStreamId call used
        // when adding.
        listeners.removeRecipient(sender.getClientStreamId(listener));
    }
}
