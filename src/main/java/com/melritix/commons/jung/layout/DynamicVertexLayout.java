package com.melritix.commons.jung.layout;

import com.melritix.commons.geom.Vector2D;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.map.LazyMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A {@link VertexLayout} whose vertex positions are provided by {@link DynamicPosition}
 * objects, created lazily per vertex by {@link #makePosition}.
 *
 * @param <V> the vertex class of the graph
 * @param <E> the edge class of the graph
 * @param <U> an accepted class of vertices to display
 */
public abstract class DynamicVertexLayout<V, E, U extends V> implements VertexLayout<V, E, U> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * LazyMap calls makePosition on the first get for a vertex. The result is kept until
     * doResetLayout, so each vertex gets one DynamicPosition.
     */
    protected Map<U, DynamicPosition<U>> positions =
            LazyMap.decorate(
                    new HashMap<>(),
                    new Transformer<U, DynamicPosition<U>>() {
                        @Override
                        public DynamicPosition<U> transform(U vertex) {
                            return makePosition(vertex);
                        }
                    });

    protected VertexLayout<V, E, V> parentLayout;
    protected Graph<V, E> graph;
    protected RenderContext<V, E> renderContext;
    protected VisualizationViewer<V, E> view;
    protected Dimension size;

    protected boolean enableResetLayout = true;
    protected boolean enableSetPosition = true;

    @Override
    public void init(
            VertexLayout<V, E, V> parentLayout,
            Graph<V, E> graph,
            RenderContext<V, E> renderContext,
            VisualizationViewer<V, E> view,
            Dimension size) {

        // A null argument throws before any field is assigned.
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

    @Override
    public Vector2D getPosition(U vertex) {

        if (vertex == null)
            throw new IllegalArgumentException("vertex is null");

        // Position is fully delegated. The vertex is passed along, so one DynamicPosition could
        // serve several vertices.
        return positions.get(vertex).get(vertex);
    }

    /**
     * Final, so the enableSetPosition check cannot be bypassed. A disabled call is ignored
     * silently.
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

        // This may create the DynamicPosition just to store into it.
        positions.get(vertex).set(vertex, position);
    }

    @Override
    public void startIteration() {
        /* We have nothing to refresh. */
    }

    @Override
    public final void resetLayout() {

        /* Silently skip the operation if reset layout is disabled. */
        if (enableResetLayout)
            doResetLayout();
    }

    /**
     * Overrides should call super so the positions are discarded too.
     */
    protected void doResetLayout() {

        /* Discard all our position information. Positions will be
         * created again on the next call to getPosition. */
        positions.clear();
    }

    protected abstract DynamicPosition<U> makePosition(U vertex);

    /**
     * get and set receive the vertex, so an implementation need not keep it.
     */
    protected interface DynamicPosition<V> {
        Vector2D get(V vertex);
        void set(V vertex, Vector2D position);
    }
}
