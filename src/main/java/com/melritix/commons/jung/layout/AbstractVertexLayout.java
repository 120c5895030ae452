package com.melritix.commons.jung.layout;

import com.melritix.commons.geom.Vector2D;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

import org.apache.commons.collections15.Factory;
import org.apache.commons.collections15.map.LazyMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps each vertex position relative to an optional base vertex and base transform, so a bound
 * vertex follows its base. The absolute position is the relative position mapped through the base
 * transform.
 */
public abstract class AbstractVertexLayout<V, E, U extends V> implements VertexLayout<V, E, U> {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final boolean SHOW_DEBUG_LOGGING = false;

    /**
     * LazyMap creates an empty PositionInfo on first get, so lookups never return null and a new
     * vertex starts with no base and no position. Entries stay until startIteration drops vertices
     * missing from the graph or doResetLayout clears the map.
     */
    protected Map<U, PositionInfo> positionInfoMap =
            LazyMap.decorate(
                    new ConcurrentHashMap<>(),
                    (Factory<PositionInfo>) PositionInfo::new);

    protected VertexLayout<V, E, V> parentLayout;
    protected Graph<V, E> graph;
    protected RenderContext<V, E> renderContext;
    protected VisualizationViewer<V, E> view;
    protected Dimension size;
    protected boolean enableResetLayout = true;
    protected boolean enableSetPosition = true;
    protected Rectangle2D bounds;
    protected Point2D position = new Point2D.Double();

    private static volatile StringBuilder logMessageBuffer = new StringBuilder();

    private final DateFormat dateFormat = null;
    private final ScheduledExecutorService loggerExecutor = null;

    private String getCurrentDateString() {
        return dateFormat.format(new Date());
    }

    private void logMessage(Supplier<String> message) {
    }

    @Override
    public void init(
            VertexLayout<V, E, V> parentLayout,
            Graph<V, E> graph,
            RenderContext<V, E> renderContext,
            VisualizationViewer<V, E> view,
            Dimension size) {
        // Every argument is required; a null one throws before any field is assigned, so state
        // from an earlier init is left as it was.
        if (parentLayout == null)
            throw new IllegalArgumentException("parentLayout is null");
        if (graph == null)
            throw new IllegalArgumentException("graph is null");
        if (renderContext == null)
            throw new IllegalArgumentException("renderContext is null");
        if (view == null)
            throw new IllegalArgumentException("view is null");
        if (size == null)
            throw new IllegalArgumentException("size is null");

        this.parentLayout = parentLayout;
        this.graph = graph;
        this.renderContext = renderContext;
        this.view = view;
        this.size = size;
    }

    @Override
    public void releaseView() {
        graph = null;
        renderContext = null;
        view = null;
        size = null;
    }

    /**
     * The base vertex and transform are resolved again on every call. A stored position is rebased
     * when the base changes, and a default is computed when none is stored.
     */
    @Override
    public Vector2D getPosition(U vertex) {

        if (vertex == null)
            throw new IllegalArgumentException("vertex is null");

        PositionInfo positionInfo = positionInfoMap.get(vertex);

        /* Get the new base vertex for the vertex. */
        V oldBaseVertex = positionInfo.getBaseVertex();
        V newBaseVertex = getBaseVertex(oldBaseVertex, vertex);

        /* Calculate the new base transform for the new base vertex. */
        AffineTransform newBaseTransform = calculateBaseTransform(newBaseVertex, vertex);

        /* Transform the relative position if the base vertex changed. */
        if (!Objects.equals(oldBaseVertex, newBaseVertex) && positionInfo.getRelativePosition() != null) {
            /* If the base vertex actually got set (not going back to null), then and if the implementation
             * wants to recompute any existing positions on base changes, clear the position. Otherwise,
             * transform the position to reference the new base vertex. */
            if (newBaseVertex != null && isRecalculatePositionOnNewBase()) {
                // Null makes calculateRelativePosition below pick a fresh position for the new
                // base.
                positionInfo.setRelativePosition(null);
            }
            else {
                Vector2D relativePosition = positionInfo.getRelativePosition();

                /* Walk the position back into absolute space using the old transform. */
                AffineTransform oldBaseTransform = positionInfo.getBaseTransform();
                if (oldBaseTransform != null && !oldBaseTransform.isIdentity())
                    relativePosition = relativePosition.transform(oldBaseTransform);

                /* Walk the position to relative space again using the new transform. */
                if (newBaseTransform != null && !newBaseTransform.isIdentity())
                    try {
                        // If the inverse fails, the error is logged and the position stays in
                        // absolute space.
                        relativePosition = relativePosition.transform(newBaseTransform.createInverse());
                    }
                    catch (NoninvertibleTransformException nte) {
                        LOGGER.error("can't rebase position due to non-invertible transform", nte);
                    }

                /* The new relative position should now refer to the same absolute position as it did before the
                 * change in base vertex. Accept it, unless it was NaN, then just throw it away. */
                if (!relativePosition.isNaN())
                    positionInfo.setRelativePosition(relativePosition);
                else {
                    // The position is left null here, so a default is computed below.
                    positionInfo.setRelativePosition(null);
                    LOGGER.debug("***TopologyDebugging*** A NaN position was encountered for {}. Ignoring value.", vertex);
                }
            }
        }

        /* Save the new transform. */
        positionInfo.setBaseVertex(newBaseVertex);
        // Stored even when unchanged, so getAbsolutePosition always uses the transform resolved by
        // this call.
        positionInfo.setBaseTransform(newBaseTransform);

        /* Calculate a default relative position if we didn't get one yet. */
        if (positionInfo.getRelativePosition() == null) {
            // Also reached after a NaN rebase or a recalculation on a new base, both of which
            // leave the position null.
            Vector2D relativePosition = calculateRelativePosition(newBaseVertex, vertex);
            logMessage(() -> "Set position for " + vertex + " to " + relativePosition);
            positionInfo.setRelativePosition(relativePosition);
        }

        /* Return the absolute position. */
        return positionInfo.getAbsolutePosition();
    }

    /**
     * Takes an absolute position and stores it in relative space. It does nothing when disabled,
     * or when the vertex and its base are both picked, so a dragged group moves with its base.
     */
    @Override
    public final void setPosition(U vertex, Vector2D position) {

        if (vertex == null)
            throw new IllegalArgumentException("vertex is null");
        if (position == null)
            throw new IllegalArgumentException("position is null");

        /* Silently skip the operation if set positions is disabled. */
        if (!enableSetPosition)
            return;

        PositionInfo positionInfo = positionInfoMap.get(vertex);

        /* If this vertex is bound to another vertex and both are currently selected, then
         * don't let the user move this vertex independently. */
        if (positionInfo.getBaseVertex() != null) {
            // Only bound vertices reach this, and it reads view, so init must have run.
            Set<V> selectedObjects = view.getPickedVertexState().getPicked();
            if (selectedObjects.contains(positionInfo.getBaseVertex()) && selectedObjects.contains(vertex))
                return;
        }

        /* Transform the position back into relative base space.
         * We transform the coordinates into relative space using the base transform. */
        AffineTransform transform = positionInfo.getBaseTransform();
        // An identity transform needs no inverse. If the inverse fails, the position is stored
        // untransformed.
        if (transform != null && !transform.isIdentity())
            try {
                position = position.transform(transform.createInverse());
            }
            catch (NoninvertibleTransformException nte) {
                LOGGER.error("can't resolve relative position due to non-invertible transform", nte);
            }

        /* Save the new position. */
        Vector2D oldPosition = positionInfo.getRelativePosition();
        positionInfo.setRelativePosition(position);
        // The hook fires only on a real change; oldPosition is null the first time.
        if(!Objects.equals(oldPosition, position)) {
            setPositionChanged(vertex, oldPosition, position);
        }
    }

    /**
     * Called after the new relative position is stored. oldPosition may be null.
     */
    protected void setPositionChanged(U vertex, Vector2D oldPosition, Vector2D newPosition) { }

    /**
     * Needs graph from init. Removing through the key iterator deletes the entry from the backing
     * map.
     */
    @Override
    public void startIteration() {

        /* Vertices may have been removed from the graph. If so, we'll remove
         * the corresponding position info. */
        for (Iterator<U> iter = positionInfoMap.keySet().iterator(); iter.hasNext(); ) {
            U vertex = iter.next();
            if (!graph.containsVertex(vertex)) {
                logMessage(() -> "Removing position for " + vertex);
                iter.remove();
            }
        }
    }

    /**
     * Final, so subclasses extend doResetLayout instead.
     */
    @Override
    public final void resetLayout() {

        /* Silently skip the operation if reset layout is disabled. */
        if (enableResetLayout)
            doResetLayout();
    }

    /**
     * This also drops base vertices and transforms, so the next getPosition rebuilds everything.
     */
    protected void doResetLayout() {

        /* Clear all relative positions and base vertices. */
        positionInfoMap.clear();
    }

    /**
     * Only bound vertices are invalidated; unbound vertices keep their positions.
     */
    protected void clearRelativePositions() {

        /* Invalidate the existing positions of vertices bound to a base vertex. Future access
         * to the position will cause it to be recalculated. */
        for (Iterator<PositionInfo> iter = positionInfoMap.values().iterator(); iter.hasNext(); ) {
            PositionInfo positionInfo = iter.next();
            if (positionInfo.getBaseVertex() != null)
                positionInfo.setRelativePosition(null);
        }
    }

    /**
     * Gets the previous base so an override can keep it. Null means unbound, and the position is
     * then absolute unless a transform is given.
     */
    protected V getBaseVertex(V oldBaseVertex, U vertex) {
        /* By default we have no base vertex. Subclasses can override
         * this if they need to be bound to another vertex. */
        return null;
    }

    /**
     * Null or identity means relative and absolute space are the same.
     */
    protected AffineTransform calculateBaseTransform(V baseVertex, U vertex) {
        /* By default no transform is done. Subclasses can override this if
         * they have some other transformed space. Note that every time we're
         * called, our position is resolved relative to the current transform. */
        return null;
    }

    /**
     * Called only when no relative position is stored. The result is in the base's relative space.
     */
    protected abstract Vector2D calculateRelativePosition(V baseVertex, U vertex);

    /**
     * By default we retain the relative position of the vertex, even when the underlying
     * base vertex changes. Subclasses can override this if they have a different
     * behavior for their derived relative positions.
     */
    protected boolean isRecalculatePositionOnNewBase() {
        return false;
    }

    /**
     * Fields are volatile so other threads read current values. The hash is cached, and each
     * setter resets the cache.
     */
    public final class PositionInfo {

        private volatile V baseVertex;
        private volatile AffineTransform baseTransform;
        private volatile Vector2D relativePosition;
        private volatile int hashCode = 0;

        public V getBaseVertex() {
            return baseVertex;
        }

        public void setBaseVertex(V baseVertex) {
            this.baseVertex = baseVertex;
            this.hashCode = 0;
        }

        public AffineTransform getBaseTransform() {
            return baseTransform;
        }

        public void setBaseTransform(AffineTransform baseTransform) {
            this.baseTransform = baseTransform;
            this.hashCode = 0;
        }

        public Vector2D getRelativePosition() {
            return relativePosition;
        }

        public void setRelativePosition(Vector2D relativePosition) {
            this.relativePosition = relativePosition;
            this.hashCode = 0;
        }

        /**
         * Throws until a relative position has been stored.
         */
        public Vector2D getAbsolutePosition() {

            if (relativePosition == null)
                throw new IllegalStateException("relativePosition is not set");

            return baseTransform != null ?
                    relativePosition.transform(baseTransform) :
                    relativePosition;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() +
                    "[baseVertex=" + getBaseVertex() +
                    ", baseTransform=" + getBaseTransform() +
                    ", relativePosition=" + getRelativePosition() +
                    ']';
        }

        @Override
        public boolean equals(Object obj) {

            if (obj == null || getClass() != obj.getClass())
                return false;

            @SuppressWarnings ("unchecked")
            PositionInfo other = (PositionInfo) obj;

            return Objects.equals(getBaseVertex(), other.getBaseVertex()) &&
                    Objects.equals(getBaseTransform(), other.getBaseTransform()) &&
                    Objects.equals(getRelativePosition(), other.getRelativePosition());
        }

        @Override
        public int hashCode() {
            // Zero means not cached, so a hash that really is 0 is recomputed on each call. The
            // result stays correct.
            if (hashCode == 0) {
                int hash = 7;
                hash = 23 * hash + Objects.hashCode(baseVertex);
                hash = 23 * hash + Objects.hashCode(baseTransform);
                hash = 23 * hash + Objects.hashCode(relativePosition);
                hashCode = hash;
            }
            return hashCode;
        }
    }
}
