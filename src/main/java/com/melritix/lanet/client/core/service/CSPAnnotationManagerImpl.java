package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.topology.AnnotationId;
import com.melritix.lanet.commons.core.topology.AnnotationManager;
import com.melritix.lanet.commons.remote.listener.ReplicateAnnotationListener;
import com.melritix.lanet.commons.remote.service.AnnotationManagerService;
import com.melritix.lanet.commons.remote.topology.AnnotationListener;

import edu.uci.ics.jung.graph.util.EdgeType;

import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  This class maps local (client) and remote (server) annotation manager
 *  <p/>
 *  Upon creation the localAnnotationManager and remoteAnnotationManager must be created.  This class does
 *  NOT take ownership of the remote annotation manager and it is the owner's responsibility to close the
 *  remote manager when it is no longer needed.
 *
 * @see com.melritix.lanet.commons.core.topology.AnnotationManager
 */
public class CSPAnnotationManagerImpl implements CSPAnnotationManager  {

    /**
     * Reads and annotation listeners use only the local manager. Every change is applied locally
     * first and then sent to the server.
     */
    private final AnnotationManager localAnnotationManager;
    private final AnnotationManagerService annotationManagerService;
    private final ClientStreamListenerList<ReplicateAnnotationListener> streamListenerList;

    private static final Logger LOGGER = LogManager.getLogger();


    public CSPAnnotationManagerImpl(AnnotationManager localAnnotationManager, AnnotationManagerService annotationManagerService, ClientStreamListenerList<ReplicateAnnotationListener> streamListenerList) {
        ValidationUtils.checkNull(localAnnotationManager);
        ValidationUtils.checkNull(annotationManagerService);
        ValidationUtils.checkNull(streamListenerList);

        this.localAnnotationManager = localAnnotationManager;
        this.annotationManagerService = annotationManagerService;
        this.streamListenerList = streamListenerList;
    }

    @Override
    public void addAnnotationListener(AnnotationListener listener) {
        ValidationUtils.checkNull(listener);

        this.localAnnotationManager.addAnnotationListener(listener);
    }

    @Override
    public void removeAnnotationListener(AnnotationListener listener) {
        ValidationUtils.checkNull(listener);

        this.localAnnotationManager.removeAnnotationListener(listener);
    }

    @Override
    public List<EdgeSpec<Object, UserDefinedEdge>> getUserDefinedEdges() {
        return this.localAnnotationManager.getUserDefinedEdges();
    }

    @Override
    public boolean addUserDefinedEdge(UserDefinedEdge userDefinedEdge, Object fromVertex, Object toVertex, EdgeType edgeType) {
        // If the server call throws, the local edge stays added, so local and server can differ.
        // The return value comes from the server, and the local result is ignored.
        ValidationUtils.checkNull(userDefinedEdge);
        ValidationUtils.checkNull(fromVertex);
        ValidationUtils.checkNull(toVertex);
        ValidationUtils.checkNull(edgeType);

        // Add local
        this.localAnnotationManager.addUserDefinedEdge(userDefinedEdge, fromVertex, toVertex, edgeType);
        // Add remote (server)
        try {
            return this.annotationManagerService.addUserDefinedEdge(userDefinedEdge, fromVertex, toVertex, edgeType);
        } catch (Exception e) {
            // Any failure, checked or unchecked, reaches the caller as a RuntimeException with the
            // original as its cause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean removeUserDefinedEdge(UserDefinedEdge userDefinedEdge) {
        // The local removal happens even if the server call then fails.
        ValidationUtils.checkNull(userDefinedEdge);

        // Remove local
        this.localAnnotationManager.removeUserDefinedEdge(userDefinedEdge);
        // Remove remote (server)
        try {
            return this.annotationManagerService.removeUserDefinedEdge(userDefinedEdge);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeUserDefinedEdges(Collection<UserDefinedEdge> edges) {
        ValidationUtils.checkNull(edges);

        // Remove local
        this.localAnnotationManager.removeUserDefinedEdges(edges);
        // Remove remote (server)
        try {
            this.annotationManagerService.removeUserDefinedEdges(edges);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<TopologyAnnotation> getAnnotations() {
        // Served from the local copy only, with no server round trip.
        return this.localAnnotationManager.getAnnotations();
    }

    @Override
    public boolean addAnnotation(TopologyAnnotation annotation, Point2D location) {
        // The local add happens before the server call and is not undone if that call fails.
        ValidationUtils.checkNull(annotation);
        ValidationUtils.checkNull(location);

        // Add local
        this.localAnnotationManager.addAnnotation(annotation, location);
        // Add remote (server)
        try {
            return this.annotationManagerService.addAnnotation(annotation, location);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public TopologyAnnotation getAnnotation(AnnotationId aid) {
        ValidationUtils.checkNull(aid);

        return this.localAnnotationManager.getAnnotation(aid);
    }

    @Override
    public void setAnnotation(TopologyAnnotation annotation) {
        // The annotation is replaced locally before the server is told. A server failure leaves
        // the local change in place.
        ValidationUtils.checkNull(annotation);

        // Set local
        this.localAnnotationManager.setAnnotation(annotation);
        // Set remote (server)
        try {
            this.annotationManagerService.setAnnotation(annotation);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeAnnotation(TopologyAnnotation annotation) {
        ValidationUtils.checkNull(annotation);

        // Remove local
        this.localAnnotationManager.removeAnnotation(annotation);
        // Remove remote (server)
        try {
            this.annotationManagerService.removeAnnotation(annotation);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ********************************************************************************************
    // These methods have no valid use for remote annotations.
    // ********************************************************************************************
    public void syncListeners() {
        throw new UnsupportedOperationException();
    }

    public void importAnnotations(PropNode root) {
        // The null check runs first, so a null root fails that check rather than reaching
        // UnsupportedOperationException.
        ValidationUtils.checkNull(root);

        throw new UnsupportedOperationException();
    }
    // ********************************************************************************************
    // End of unsupported methods
    // ********************************************************************************************

    /**
     * Adds User Defined Edges locally and on the server.
     * @param edgeSpecs the User Defined Edges to add
     */
    @Override
    public void addUserDefinedEdges(Collection<EdgeSpec<Object, UserDefinedEdge>> edgeSpecs) {
        ValidationUtils.checkNull(edgeSpecs);

        // Add local
        this.localAnnotationManager.addUserDefinedEdges(edgeSpecs);
        // Add remote (server)
        try {
            this.annotationManagerService.addUserDefinedEdges(edgeSpecs);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @see  com.melritix.lanet.client.core.service.CSPAnnotationManager#getLocalAnnotationManager()
     */
    @Override
    public AnnotationManager getLocalAnnotationManager() {
        return this.localAnnotationManager;
    }

    /**
     * Adds a remote listener for a replicable annotation manager.
     * <p/>
     * The listener is wrapped so that it is called asynchronously on the EDT.
     *
     * @param listener the remote listener
     */
    @Override
    public void addStream(final ReplicateAnnotationListener listener) {
        ValidationUtils.checkNull(listener);

        // Server events arrive on the stream thread. The proxy moves each callback onto the EDT
        // asynchronously.
        final ReplicateAnnotationListener listenerProxy = ExecutorProxy.wrap(listener).async().onEdt();

        ClientStreamListenerList.ListenerStream<ReplicateAnnotationListener> stream = streamListenerList.createListenerStream(listenerProxy);
        // A null stream means nothing is registered with the server.
        if (stream != null) {
            try {
                this.annotationManagerService.addAnnotationStream(stream.getStreamToken());
            } catch (Exception e) {
                // If the server rejects the token, the local stream is dropped so it does not
                // linger. The error is only logged, so the caller cannot tell that registration
                // failed.
                stream.remove();
                LOGGER.fatal(e);
            }
        }
    }

    /**
     * Remove a remote listener for a replicable annotation manager.
     * <p/>
     * The listener is wrapped so that it is called asynchronously on the EDT.
     *
     * @param listener the remote listener
     */
    @Override
    public void removeStream(final ReplicateAnnotationListener listener) {
        ValidationUtils.checkNull(listener);

        final ReplicateAnnotationListener listenerProxy = ExecutorProxy.wrap(listener).async().onEdt();

        // Looked up by a newly built proxy. If no stream is found, the server is not contacted.
        ClientStreamListenerList.ListenerStream<ReplicateAnnotationListener> stream = streamListenerList.getListenerStream(listenerProxy);
        if (stream != null) {
            try {
                this.annotationManagerService.removeAnnotationStream(stream.getStreamToken());
                stream.remove();
            } catch (Exception e) {
                // The local stream is also removed when the server call fails. The error is
                // logged, not thrown.
                stream.remove();
                LOGGER.fatal(e);
            }
        }
    }

}
