/*
 * Adds replication to the persistent annotation manager by sending the current user-defined edges
 * and annotations to replicate listeners on request. Each annotation and edge change, the
 * single-annotation lookup, import and listener registration hold the same lock as fireState, so
 * the edges and annotations in one snapshot come from the same moment. Listeners that implement
 * the replicate listener interface are also registered with a second dispatcher that delivers the
 * state events.
 */
package com.melritix.lanet.server.core.services;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.commons.core.topology.AnnotationId;
import com.melritix.lanet.commons.core.topology.PersistentAnnotationManager;
import com.melritix.lanet.commons.remote.dto.state.AnnotationStateDto;
import com.melritix.lanet.commons.remote.listener.ReplicateAnnotationListener;
import com.melritix.lanet.commons.remote.topology.AnnotationListener;

import edu.uci.ics.jung.graph.util.EdgeType;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Replicate persistent annotation manager.
 */
public class ReplicatePersistentAnnotationManager extends PersistentAnnotationManager
		implements ReplicateAnnotationManager {
	/**
	 * One lock for every overridden method, so the edge and annotation changes made here never
	 * interleave with fireState.
	 */
	private final Object eventLock;
	private final EventDispatcher<ReplicateAnnotationListener> eventDispatcher;

	/**
	 * Instantiate replicate persistent annotation manager.
	 *
	 * @param annotationConfigStore
	 *            to persist annotations
	 * @throws PropNodeStoreException
	 *             on failure
	 */
	public ReplicatePersistentAnnotationManager(PropNodeStore annotationConfigStore)
			throws PropNodeStoreException {
		// If the base constructor throws while loading from the store, the exception propagates
		// and no instance is created.
		super(annotationConfigStore);
		this.eventLock = new Object();
		this.eventDispatcher = new EventDispatcher<>(ReplicateAnnotationListener.class,
				SerialExecutors.EVENT_DISPATCH_EXECUTOR);
	}

	@Override
	public void addAnnotationListener(AnnotationListener listener) {
		synchronized (this.eventLock) {
			super.addAnnotationListener(listener);
			// Replicate listeners are kept in both the base listener set and this dispatcher, and
			// removeAnnotationListener undoes both.
			if (listener instanceof ReplicateAnnotationListener) {
				this.eventDispatcher.addListener((ReplicateAnnotationListener) listener);
			}
		}
	}

	@Override
	public void removeAnnotationListener(AnnotationListener listener) {
		synchronized (this.eventLock) {
			super.removeAnnotationListener(listener);
			if (listener instanceof ReplicateAnnotationListener) {
				this.eventDispatcher.removeListener((ReplicateAnnotationListener) listener);
			}
		}
	}

	@Override
	public boolean addUserDefinedEdge(UserDefinedEdge edge, Object fromVertex, Object toVertex,
			EdgeType edgeType) {
		// The result of the base method is returned unchanged; the lock only keeps this change
		// from running during a state snapshot.
		synchronized (eventLock) {
			return super.addUserDefinedEdge(edge, fromVertex, toVertex, edgeType);
		}
	}

	@Override
	public boolean removeUserDefinedEdge(UserDefinedEdge edge) {
		synchronized (eventLock) {
			return super.removeUserDefinedEdge(edge);
		}
	}

	@Override
	public boolean addAnnotation(TopologyAnnotation annotation, Point2D location) {
		synchronized (eventLock) {
			return super.addAnnotation(annotation, location);
		}
	}

	@Override
	public TopologyAnnotation getAnnotation(AnnotationId annotationId) {
		// Reads also take the lock, so a lookup does not run while a change or import is in
		// progress.
		synchronized (eventLock) {
			return super.getAnnotation(annotationId);
		}
	}

	@Override
	public void setAnnotation(TopologyAnnotation annotation) {
		synchronized (eventLock) {
			super.setAnnotation(annotation);
		}
	}

	@Override
	public void removeAnnotation(TopologyAnnotation annotation) {
		synchronized (eventLock) {
			super.removeAnnotation(annotation);
		}
	}

	@Override
	public void importAnnotations(PropNode importedAnnotations) {
		synchronized (eventLock) {
			// An import holds the lock for its whole run, so fireState sends the state either from
			// before the import or after it.
			super.importAnnotations(importedAnnotations);
		}
	}

	@Override
	public void fireState() {
		synchronized (eventLock) {
			// Edges and annotations are read under one hold of the lock, so the snapshot pairs
			// them consistently.
			List<EdgeSpec<Object, UserDefinedEdge>> edges = getUserDefinedEdges();
			List<TopologyAnnotation> annotations = getAnnotations();
			// A null list from the base class is replaced by an empty one, so the state object
			// always gets two lists.
			if (edges == null) {
				edges = new ArrayList<>();
			}
			if (annotations == null) {
				annotations = new ArrayList<>();
			}
			AnnotationStateDto state = new AnnotationStateDto(edges, annotations);
			// The snapshot is handed to the dispatcher's proxy, which forwards it to every
			// replicate listener.
			this.eventDispatcher.getDispatchingProxy().stateFired(state);
		}
	}
}
