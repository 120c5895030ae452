package com.melritix.lanet.client.core.service.processor;

import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.commons.core.topology.AnnotationManager;
import com.melritix.lanet.commons.core.topology.event.UserDefinedAnnotationEvent;
import com.melritix.lanet.commons.core.topology.event.UserDefinedEdgeBulkAddEvent;
import com.melritix.lanet.commons.core.topology.event.UserDefinedEdgeBulkEvent;
import com.melritix.lanet.commons.core.topology.event.UserDefinedEdgeBulkRemoveEvent;
import com.melritix.lanet.commons.core.topology.event.UserDefinedEdgeEvent;
import com.melritix.lanet.commons.remote.dto.state.AnnotationStateDto;
import com.melritix.lanet.commons.remote.listener.ReplicateAnnotationListener;

import java.awt.geom.Point2D;

import net.jcip.annotations.GuardedBy;

/**
 * Adapter between remote annotation manager and local annotation manager.
 * <p/>
 * This class is responsible for updating the underlying
 * {@link com.melritix.lanet.commons.core.topology.AnnotationManager} to reflect the updated state of the
 * server-side annotation manager.
 */
public class AnnotationManagerProcessor implements ReplicateAnnotationListener {
    /** The local annotation manager. */
    private AnnotationManager localAnnotationManager;

    /** Indicates whether or not the state has been loaded. */
    private boolean isLoaded = false;

    /** The lock for processing events. */
    private final Object eventLock = new Object();

    /**
     * Construct an annotation manager processor with the given annotation manager.
     *
     * @param localAnnotationManager annotation manager
     */
    public AnnotationManagerProcessor(final AnnotationManager localAnnotationManager) {
        ValidationUtils.checkNull(localAnnotationManager);

        this.localAnnotationManager = localAnnotationManager;
    }

    /**
     * Process the update event, and add or remove the user defined edge accordingly on the local annotation manager.
     *
     * @param event user defined edge event
     */
    @GuardedBy("eventLock")
    public void userDefinedEdgeEvent(final UserDefinedEdgeEvent event) {
        ValidationUtils.checkNull(event);

        // All handlers and stateFired share eventLock, so single, bulk and state updates are each
        // applied whole and never interleave on the local manager.
        synchronized (this.eventLock) {
            final UserDefinedEdge userDefinedEdge = event.getUserDefinedEdge();
            switch (event.getType()) {
                case USER_DEFINED_EDGE_ADDED:
                    localAnnotationManager.addUserDefinedEdge(userDefinedEdge, event.getFromVertex(), event.getToVertex(), event.getEdgeType());
                    break;
                case USER_DEFINED_EDGE_REMOVED:
                    localAnnotationManager.removeUserDefinedEdge(userDefinedEdge);
                    break;
                // Event types not listed here are ignored.
                default:
                    break;
            }
        }
    }

    /**
     * Process the update event, and update, add, or delete the annotation accordingly on the local annotation manager.
     *
     * @param event user defined annotation event
     * @param location location of an added annotation
     */
    @GuardedBy("eventLock")
    public void userDefinedAnnotationEvent(final UserDefinedAnnotationEvent event, final Point2D location) {
        // location is not checked, and only the ADDED case uses it.
        ValidationUtils.checkNull(event);

        synchronized (this.eventLock) {
            final TopologyAnnotation annotation = event.getUserDefinedAnnotation();
            switch (event.getType()) {
                case USER_DEFINED_ANNOTATION_ADDED:
                    localAnnotationManager.addAnnotation(annotation, location);
                    break;
                case USER_DEFINED_ANNOTATION_UPDATED:
                    localAnnotationManager.setAnnotation(annotation);
                    break;
                case USER_DEFINED_ANNOTATION_REMOVED:
                    localAnnotationManager.removeAnnotation(annotation);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Update the annotation manager state. This only happens if the state has not been loaded already.
     *
     * @param state annotation manager state
     */
    @Override
    @GuardedBy("eventLock")
    public void stateFired(final AnnotationStateDto state) {
        // Only the first call loads, and later states are ignored even if they differ. Single and
        // bulk events are applied whether or not a state has loaded, so the state load adds on top
        // of them.
        synchronized (eventLock) {
            if (!isLoaded) {
                for (final TopologyAnnotation annotation : state.getAnnotations()) {
                    // The annotation's finish point is used as its location.
                    localAnnotationManager.addAnnotation(annotation, annotation.getFinish());
                }
                for (final EdgeSpec<Object, UserDefinedEdge> edgeSpec : state.getEdgeSpecs()) {
                    localAnnotationManager.addUserDefinedEdge(edgeSpec.getEdge(), edgeSpec.getFromVertex(), edgeSpec.getToVertex(),
                            edgeSpec.getEdgeType());
                }
                // Set only after every add succeeds. If an add throws, a later state is loaded
                // again and re-adds what was already added.
                this.isLoaded = true;
            }
        }
    }

    /**
     * Process the bulk event, and add or remove the user defined edges on the local annotation manager.
     *
     * @param event user defined edge bulk event
     */
    public void userDefinedEdgeBulkEvent(final UserDefinedEdgeBulkEvent event) {
        // state and event are not null-checked. The casts assume getType matches the concrete
        // subclass, and a mismatch throws ClassCastException inside the lock.
        synchronized (eventLock) {
            switch (event.getType()) {
                case USER_DEFINED_EDGE_ADDED:
                    final UserDefinedEdgeBulkAddEvent addEvent = (UserDefinedEdgeBulkAddEvent) event;
                    localAnnotationManager.addUserDefinedEdges(addEvent.getAddedEdgeSpecs());
                    break;
                case USER_DEFINED_EDGE_REMOVED:
                    final UserDefinedEdgeBulkRemoveEvent removeEvent = (UserDefinedEdgeBulkRemoveEvent) event;
                    localAnnotationManager.removeUserDefinedEdges(removeEvent.getRemovedEdges());
                    break;
                default:
                    break;
            }
        }
    }

}
