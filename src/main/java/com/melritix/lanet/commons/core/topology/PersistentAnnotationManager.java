/*
 * Keeps user-defined topology edges and annotations in two in-memory maps, mirrors them into a
 * PropNode config store, and tells AnnotationListener instances of changes through an event
 * dispatcher. The constructor loads both maps from the store. Each mutating method enters the
 * shutdown synchronizer, changes a map under configLock, fires an event and rewrites the whole
 * annotations subtree. close shuts the dispatcher and waits for in-flight calls. importAnnotations
 * replaces all content by driving the same public remove and add methods.
 */
package com.melritix.lanet.commons.core.topology;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.commons.core.topology.event.UserDefinedAnnotationEvent;
import com.melritix.lanet.commons.core.topology.event.UserDefinedEdgeBulkAddEvent;
import com.melritix.lanet.commons.core.topology.event.UserDefinedEdgeBulkEvent;
import com.melritix.lanet.commons.core.topology.event.UserDefinedEdgeBulkRemoveEvent;
import com.melritix.lanet.commons.core.topology.event.UserDefinedEdgeEvent;
import com.melritix.lanet.commons.remote.topology.AnnotationListener;

import edu.uci.ics.jung.graph.util.EdgeType;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class PersistentAnnotationManager implements AnnotationManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * One binding and persister are shared by every instance. The persister uses the binding's
     * format list to read and write EdgeSpec and TopologyAnnotation nodes.
     */
    private static final SystemTopologyAnnotationBinding BINDING = new SystemTopologyAnnotationBinding();
    private static final PropNodePersister PERSISTER = new PropNodePersister(BINDING);

    /**
     * Listener callbacks go through this dispatcher's proxy on the shared serial event executor.
     * close closes the dispatcher.
     */
    private final EventDispatcher<AnnotationListener> eventDispatcher = EventDispatcher.makeDispatcher(AnnotationListener.class,
            SerialExecutors.EVENT_DISPATCH_EXECUTOR);
    /**
     * Each guarded method pairs a successful acquire with a release in a finally block, and close
     * waits on this object after shutdown.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private final PropNodeStore configStore;

    /**
     * Keyed by the edge itself, so there is at most one EdgeSpec per edge. Both maps are read and
     * changed only while configLock is held, and that includes config reads and writes.
     */
    @GuardedBy("configLock")
    private final Map<UserDefinedEdge, EdgeSpec<Object, UserDefinedEdge>> userDefinedEdgeMap = new HashMap<>();

    @GuardedBy("configLock")
    private final Map<AnnotationId, TopologyAnnotation> annotationsMap = new HashMap<>();

    /**
     * A single monitor guards both maps. Java monitors are reentrant, which lets importAnnotations
     * call the locking remove methods while it already holds this lock.
     */
    private final Object configLock = new Object();

    // ------------------------------------------------------------------------
    // Constructor, Shutdown etc.

    /**
     * Creates a new instance and initializes it with the configuration
     * read from {@code configStore}.
     *
     * @param configStore Storage for manager's config.
     * @throws PropNodeStoreException If there is a problem reading from {@code configStore}.
     * @throws IllegalArgumentException If {@code configStore} is {@code null}.
     */
    public PersistentAnnotationManager(final PropNodeStore configStore) throws PropNodeStoreException {
        if (configStore == null) {
            throw new IllegalArgumentException("configStore is null");
        }
        this.configStore = configStore;
        // The lock is taken even in the constructor because readConfig expects its caller to hold
        // it.
        synchronized (configLock) {
            readConfig();
        }
    }

    public void close() {
        // When shutdown() returns false, close does nothing; otherwise it closes the dispatcher
        // first and then blocks in waitForShutdown.
        if (shutdownSynchronizer.shutdown()) {
            // close dispatcher
            eventDispatcher.close();
            // wait for other threads to stop using the annotation manager
            shutdownSynchronizer.waitForShutdown();
        }
    }

    // ------------------------------------------------------------------------
    // Config Read/Write

    /**
     * Reads all of the persistent configuration data from the config store and resets the
     * AnnotationManager with any configuration data read.  Assumes synchronization of the
     * configuration data structures have been taken care of.
     *
     * @throws PropNodeStoreException if there is an error reading the config
     */
    private void readConfig() throws PropNodeStoreException {
        // Runs the read as a PropNodeOp on the store root. A missing annotations node, a missing
        // section, or a FormatVersion other than 1 leaves that map unchanged instead of failing.
        configStore.perform(new PropNodeOp<Object>() {
            @Override
            public Object perform(final PropNode root) throws Exception {
                if (root.hasChild("annotations")) {

                    final PropNode annotationsNode = root.getChild("annotations");
                    if (annotationsNode.hasChild("userDefinedEdges")) {
                        final PropNode userDefinedEdgesNode = annotationsNode.getChild("userDefinedEdges");

                        final int version = userDefinedEdgesNode.getInt("FormatVersion");
                        if (version == 1) {

                            // Each entry is read back into an EdgeSpec through PERSISTER. A spec
                            // whose edge is null fails the instanceof test and is skipped.
                            for (final PropNode userDefinedEdgeNode : userDefinedEdgesNode) {
                                final EdgeSpec<Object, UserDefinedEdge> edgeSpec = PERSISTER.read(userDefinedEdgeNode, EdgeSpec.class);
                                if (edgeSpec.getEdge() instanceof UserDefinedEdge) {
                                    userDefinedEdgeMap.put(edgeSpec.getEdge(), edgeSpec);
                                }
                            }
                        }
                    }
                    if (annotationsNode.hasChild("userDefinedAnnotations")) {
                        final PropNode userDefinedAnnotationsNode = annotationsNode.getChild("userDefinedAnnotations");

                        final int version = userDefinedAnnotationsNode.getInt("FormatVersion");
                        if (version == 1) {

                            for (final PropNode userDefinedAnnotationNode : userDefinedAnnotationsNode.getChildren()) {
                                final TopologyAnnotation annotation = PERSISTER.read(userDefinedAnnotationNode, TopologyAnnotation.class);
                                // A later entry with the same annotation id overwrites an earlier
                                // one.
                                annotationsMap.put(annotation.getAnnotationID(), annotation);
                            }
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * Writes all persistent configuration data from the annotation manager to the config store.
     * Assumes synchronization of the configuration data structures have been taken care of.
     *
     * @throws PropNodeStoreException if there is an error writing the config
     */
    private void writeConfig() throws PropNodeStoreException {
        // Writes a full snapshot, not a delta. addOrReplaceChild discards the previous annotations
        // subtree, and both sections are rebuilt with FormatVersion 1, the only version readConfig
        // accepts. Entries are written in HashMap iteration order, not insertion order.
        configStore.perform(new PropNodeOp<Object>() {
            @Override
            public Object perform(final PropNode root) throws Exception {

                final PropNode annotationsNode = root.addOrReplaceChild("annotations");

                final PropNode userDefinedEdgesNode = annotationsNode.addChild("userDefinedEdges");
                userDefinedEdgesNode.putInt("FormatVersion", 1);

                for (final EdgeSpec<Object, UserDefinedEdge> edgeSpec : userDefinedEdgeMap.values()) {
                    PERSISTER.addChild(userDefinedEdgesNode, edgeSpec);
                }

                final PropNode userDefinedAnnotationsNode = annotationsNode.addChild("userDefinedAnnotations");
                userDefinedAnnotationsNode.putInt("FormatVersion", 1);

                for (final TopologyAnnotation annotation : annotationsMap.values()) {
                    PERSISTER.addChild(userDefinedAnnotationsNode, annotation);
                }

                return null;
            }
        });
    }

    /**
     * Writes all persistent configuration data from the annotation manager to the config store.
     * Assumes synchronization of the configuration data structures have been taken care of.
     * <p>
     * Does not propagate errors and instead logs them with error() messages.</p>
     */
    private void writeConfigNoError() {
        // Catches every Exception, so a failed save neither aborts nor undoes the in-memory change
        // and event that came before it. The failure is only logged.
        try {
            writeConfig();
        } catch (final Exception exc) {
            LOGGER.error("failed to save user manager data", exc);
        }
    }

    // ------------------------------------------------------------------------
    // Annotation Listener

    @Override
    public void addAnnotationListener(final AnnotationListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        // When acquire fails, registration is refused with IllegalStateException. On success, the
        // finally block releases even if addListener throws.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("annotation manager is closed");
        }
        try {
            eventDispatcher.addListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeAnnotationListener(final AnnotationListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("annotation manager is closed");
        }
        try {
            eventDispatcher.removeListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void syncListeners() {
        // Unlike the other listener methods, this one is not guarded by the shutdown synchronizer
        // and goes straight to the dispatcher.
        eventDispatcher.syncListeners();
    }

    // ------------------------------------------------------------------------
    // User Defined Edges

    @Override
    public List<EdgeSpec<Object, UserDefinedEdge>> getUserDefinedEdges() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("user manager is closed");
        }
        try {
            // The list is built while configLock is held, so it reflects one consistent state of
            // the map.
            synchronized (configLock) {
                return CollectionUtils.toImmutableList(userDefinedEdgeMap.values());
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * The argument checks run before acquire, so bad input fails the same way on a closed manager.
     * If the edge is already mapped, the method returns false with no event and no save, even when
     * the vertices or type differ, and the existing spec is kept.
     */
    @Override
    public boolean addUserDefinedEdge(final UserDefinedEdge userDefinedEdge,
            final Object fromVertex,
            final Object toVertex,
            final EdgeType edgeType) {
        if (userDefinedEdge == null) {
            throw new IllegalArgumentException("userDefinedEdge is null");
        }
        if (fromVertex == null) {
            throw new IllegalArgumentException("fromVertex is null");
        }
        if (toVertex == null) {
            throw new IllegalArgumentException("toVertex is null");
        }
        if (edgeType == null) {
            throw new IllegalArgumentException("edgeType is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("user manager is closed");
        }
        try {
            synchronized (configLock) {
                if (!userDefinedEdgeMap.containsKey(userDefinedEdge)) {

                    // The stored spec is built from the arguments, so the vertices and edge type
                    // are recorded exactly as given.
                    final EdgeSpec<Object, UserDefinedEdge> edgeSpec = new EdgeSpec<>(userDefinedEdge, fromVertex, toVertex, edgeType);

                    userDefinedEdgeMap.put(userDefinedEdge, edgeSpec);

                    // The event is fired before the save, so listeners learn of the edge even when
                    // writeConfigNoError then fails.
                    fireUserDefinedEdgeEvent(UserDefinedEdgeEvent.Type.USER_DEFINED_EDGE_ADDED, edgeSpec);

                    writeConfigNoError();
                    return true;
                }
                return false;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Specs whose edge is already mapped are skipped, and the newly added ones go into one bulk
     * event followed by one save. Example: with {A} stored and input [A, B, B2], where B2 carries
     * B's edge, the map becomes {A, B}, the event lists [B], and one write follows. If nothing is
     * new, there is no event and no write.
     */
    @Override
    public void addUserDefinedEdges(final Collection<EdgeSpec<Object, UserDefinedEdge>> edgeSpecs) {
        ValidationUtils.checkNull(edgeSpecs);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("user manager is closed");
        }
        try {
            synchronized (configLock) {
                final List<EdgeSpec<Object, UserDefinedEdge>> addedEdges = new ArrayList<>();
                for (final EdgeSpec<Object, UserDefinedEdge> edgeSpec : edgeSpecs) {
                    final UserDefinedEdge userDefinedEdge = edgeSpec.getEdge();
                    if (!userDefinedEdgeMap.containsKey(userDefinedEdge)) {
                        userDefinedEdgeMap.put(userDefinedEdge, edgeSpec);
                        addedEdges.add(edgeSpec);
                    }
                }
                if (addedEdges.size() > 0) {
                    final UserDefinedEdgeBulkEvent event =
                            new UserDefinedEdgeBulkAddEvent(UserDefinedEdgeEvent.Type.USER_DEFINED_EDGE_ADDED, addedEdges);
                    // Bulk changes use the userDefinedEdgeBulkEvent callback rather than one
                    // userDefinedEdgeEvent per edge.
                    eventDispatcher.getDispatchingProxy().userDefinedEdgeBulkEvent(event);
                    writeConfigNoError();
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns true only when the edge was mapped. The REMOVED event carries the removed spec, so
     * listeners also receive its vertices.
     */
    @Override
    public boolean removeUserDefinedEdge(final UserDefinedEdge userDefinedEdge) {
        if (userDefinedEdge == null) {
            throw new IllegalArgumentException("userDefinedEdge is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("user manager is closed");
        }
        try {
            synchronized (configLock) {
                final EdgeSpec<Object, UserDefinedEdge> edgeSpec = userDefinedEdgeMap.remove(userDefinedEdge);

                if (edgeSpec != null) {
                    fireUserDefinedEdgeEvent(UserDefinedEdgeEvent.Type.USER_DEFINED_EDGE_REMOVED, edgeSpec);

                    writeConfigNoError();
                    return true;
                }
                return false;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeUserDefinedEdges(final Collection<UserDefinedEdge> edges) {
        ValidationUtils.checkNull(edges);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("user manager is closed");
        }
        try {
            synchronized (configLock) {
                final List<UserDefinedEdge> removedEdges = new ArrayList<>();
                // Edges that are not present are ignored. The event lists only edges actually
                // removed, as UserDefinedEdge keys rather than EdgeSpecs, and an empty result
                // produces neither event nor save.
                for (final UserDefinedEdge edge : edges) {
                    if (userDefinedEdgeMap.remove(edge) != null) {
                        removedEdges.add(edge);
                    }
                }
                if (removedEdges.size() > 0) {
                    final UserDefinedEdgeBulkEvent event =
                            new UserDefinedEdgeBulkRemoveEvent(UserDefinedEdgeEvent.Type.USER_DEFINED_EDGE_REMOVED, removedEdges);
                    eventDispatcher.getDispatchingProxy().userDefinedEdgeBulkEvent(event);
                    writeConfigNoError();
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Wraps the type and spec in a UserDefinedEdgeEvent whose source is this object's runtime
     * class, then hands it to the dispatching proxy.
     */
    private void fireUserDefinedEdgeEvent(final UserDefinedEdgeEvent.Type type, final EdgeSpec<Object, UserDefinedEdge> edgeSpec) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        if (edgeSpec == null) {
            throw new IllegalArgumentException("edgeSpec is null");
        }
        fireUserDefinedEdgeEvent(new UserDefinedEdgeEvent(getClass(), type, edgeSpec));
    }

    private void fireUserDefinedEdgeEvent(final UserDefinedEdgeEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }
        eventDispatcher.getDispatchingProxy().userDefinedEdgeEvent(event);
    }

    // ------------------------------------------------------------------------
    // Annotations

    @Override
    public boolean addAnnotation(final TopologyAnnotation annotation, final Point2D location) {
        if (annotation == null) {
            throw new IllegalArgumentException("annotation is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("user manager is closed");
        }
        try {
            synchronized (configLock) {
                // Keyed by annotation id, so an id already present returns false and changes
                // nothing. location is only forwarded with the ADDED event and is not stored.
                if (!annotationsMap.containsKey(annotation.getAnnotationID())) {
                    annotationsMap.put(annotation.getAnnotationID(), annotation);
                    fireUserDefinedAnnotationEvent(UserDefinedAnnotationEvent.Type.USER_DEFINED_ANNOTATION_ADDED, annotation, location);
                    writeConfigNoError();
                    return true;
                }
                return false;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public TopologyAnnotation getAnnotation(final AnnotationId aid) {
        if (aid == null) {
            throw new IllegalArgumentException("annotation id is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("manager is closed");
        }
        try {
            synchronized (configLock) {
                // Returns null when no annotation has that id.
                return annotationsMap.get(aid);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setAnnotation(final TopologyAnnotation annotation) {
        if (annotation == null) {
            throw new IllegalArgumentException("annotation is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("manager is closed");
        }
        try {
            synchronized (configLock) {
                // Inserts or replaces by id, so an unknown id is added too. Either way the event
                // type is UPDATED with no location, and here the save comes before the event.
                annotationsMap.put(annotation.getAnnotationID(), annotation);
                writeConfigNoError();
                fireUserDefinedAnnotationEvent(UserDefinedAnnotationEvent.Type.USER_DEFINED_ANNOTATION_UPDATED, annotation, null);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public List<TopologyAnnotation> getAnnotations() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("annotation manager is closed");
        }
        try {
            synchronized (configLock) {
                return CollectionUtils.toImmutableList(annotationsMap.values());
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeAnnotation(final TopologyAnnotation annotation) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("annotation manager is closed");
        }
        try {
            synchronized (configLock) {
                // There is no null check, so a null annotation fails here with
                // NullPointerException. The REMOVED event and the save happen even when the id was
                // absent.
                annotationsMap.remove(annotation.getAnnotationID());
                fireUserDefinedAnnotationEvent(UserDefinedAnnotationEvent.Type.USER_DEFINED_ANNOTATION_REMOVED, annotation, null);
                writeConfigNoError();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * The event source is this object's runtime class. location may be null, as the update and
     * remove paths pass it.
     */
    private void fireUserDefinedAnnotationEvent(final UserDefinedAnnotationEvent.Type type, final TopologyAnnotation annotation, final Point2D location) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        if (annotation == null) {
            throw new IllegalArgumentException("annotation is null");
        }
        final UserDefinedAnnotationEvent evt = new UserDefinedAnnotationEvent(getClass(), type, annotation);
        fireAnnotationEvent(evt, location);
    }

    private void fireAnnotationEvent(final UserDefinedAnnotationEvent event, final Point2D location) {
        if (event == null) {
            throw new IllegalArgumentException("event is null");
        }
        eventDispatcher.getDispatchingProxy().userDefinedAnnotationEvent(event, location);
    }

    /**
     * Replaces every annotation and user-defined edge with those under root. It goes through the
     * public remove and add methods, so each change fires its own event and triggers its own save.
     */
    @Override
    public void importAnnotations(final PropNode root) {
        try {
            synchronized (configLock) {
                // Both key sets are copied into arrays first, because removeAnnotation and
                // removeUserDefinedEdge change the maps, and removing while iterating the live
                // views would throw ConcurrentModificationException.
                final TopologyAnnotation[] annotations = annotationsMap.values().toArray(new TopologyAnnotation[] {});
                for (final TopologyAnnotation ta : annotations) {
                    removeAnnotation(ta);
                }

                final UserDefinedEdge[] userDefEdge = userDefinedEdgeMap.keySet().toArray(new UserDefinedEdge[] {});
                for (final UserDefinedEdge ude : userDefEdge) {
                    removeUserDefinedEdge(ude);
                }
            }

            // Reading root happens outside configLock, and each add call takes the lock on its
            // own. Within root, a later entry whose edge or id is already mapped is ignored by the
            // add methods.
            if (root.hasChild("annotations")) {

                final PropNode annotationsNode = root.getChild("annotations");
                if (annotationsNode.hasChild("userDefinedEdges")) {
                    final PropNode userDefinedEdgesNode = annotationsNode.getChild("userDefinedEdges");

                    final int version = userDefinedEdgesNode.getInt("FormatVersion");
                    if (version == 1) {

                        for (final PropNode userDefinedEdgeNode : userDefinedEdgesNode) {
                            final EdgeSpec<Object, UserDefinedEdge> edgeSpec = PERSISTER.read(userDefinedEdgeNode, EdgeSpec.class);
                            if (edgeSpec.getEdge() instanceof UserDefinedEdge) {
                                final UserDefinedEdge ude = edgeSpec.getEdge();
                                // Only the edge, vertices and type are passed on, so a new
                                // EdgeSpec is built rather than storing the one read.
                                addUserDefinedEdge(ude, edgeSpec.getFromVertex(), edgeSpec.getToVertex(), edgeSpec.getEdgeType());
                            }
                        }
                    }
                }
                if (annotationsNode.hasChild("userDefinedAnnotations")) {
                    final PropNode userDefinedAnnotationsNode = annotationsNode.getChild("userDefinedAnnotations");

                    final int version = userDefinedAnnotationsNode.getInt("FormatVersion");
                    if (version == 1) {

                        for (final PropNode userDefinedAnnotationNode : userDefinedAnnotationsNode.getChildren()) {
                            final TopologyAnnotation annotation = PERSISTER.read(userDefinedAnnotationNode, TopologyAnnotation.class);
                            // The annotation's getFinish() point is passed as the event location.
                            addAnnotation(annotation, annotation.getFinish());
                        }
                    }
                }
            }
        } catch (final PropNodePersistenceException ex) {
            LOGGER.warn("Error reading in Annotations", ex);
        }
    }
}
