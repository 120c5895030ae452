/*
 * Places each accepted vertex at an offset from one neighbor vertex whose own position comes from
 * the parent layout. getNeighbor finds and caches each vertex's neighbor in neighborMap, and one
 * PerNeighborLayout per neighbor keeps positions relative to that neighbor, taking free cells from
 * a grid generator. getPosition adds the neighbor's parent position to the relative one and
 * setPosition subtracts it. startIteration drops neighbor links that are no longer valid and flags
 * every per-neighbor layout to rescan on its next access; init must run first, since graph, view
 * and parentLayout are used by the lookups.
 */
package com.melritix.commons.jung.layout;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.geom.LayerGridPositionGenerator;
import com.melritix.commons.geom.Vector2D;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.Dimension;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.map.LazyMap;

public class CenteredTabularLayout<V, E, U extends V, W extends V> implements VertexLayout<V, E, U> {

    private final Class<U> vertexClass;
    private final Predicate<U> vertexFilter;
    private final Class<W> neighborClass;
    private final double xOffset;
    private final double yOffset;

    /**
     * Being a LazyMap, get creates a PerNeighborLayout for an unseen neighbor, so lookups here
     * never return null.
     */
    private final Map<W, PerNeighborLayout> perNeighborLayoutMap =
            LazyMap.decorate(
                new HashMap<>(),
                new Transformer<W, PerNeighborLayout>() {
                    @Override
                    public PerNeighborLayout transform(W neighbor) {
                        return new PerNeighborLayout(neighbor);
                    }
                });
    /**
     * Only neighbors actually found are stored, so a vertex without one is searched for again on
     * every call.
     */
    private final Map<U, W> neighborMap = new HashMap<>();

    private VertexLayout<V, E, V> parentLayout;
    private Graph<V, E> graph;
    private VisualizationViewer<V, E> view;

    public CenteredTabularLayout(
            Class<U> vertexClass,
            Class<W> neighborClass,
            double xOffset,
            double yOffset) {
        // A null filter makes refresh use the unfiltered neighbor lookup, accepting every neighbor
        // of vertexClass.
        this(vertexClass, null, neighborClass, xOffset, yOffset);
    }

    public CenteredTabularLayout(
            Class<U> vertexClass,
            Predicate<U> vertexFilter,
            Class<W> neighborClass,
            double xOffset,
            double yOffset) {
        if (vertexClass == null)
            throw new IllegalArgumentException("vertexClass is null");
        if (neighborClass == null)
            throw new IllegalArgumentException("neighborClass is null");
        // The offsets are the width and height of one grid cell in getCell; zero is allowed.
        if (xOffset < 0)
            throw new IllegalArgumentException("xOffset is negative");
        if (yOffset < 0)
            throw new IllegalArgumentException("yOffset is negative");

        this.vertexClass = vertexClass;
        this.vertexFilter = vertexFilter;
        this.neighborClass = neighborClass;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    @Override
    public void init(
            VertexLayout<V, E, V> parentLayout,
            Graph<V, E> graph,
            RenderContext<V, E> renderContext,
            VisualizationViewer<V, E> view,
            Dimension size) {
        // renderContext and size are neither checked nor stored.
        if (parentLayout == null)
            throw new IllegalArgumentException("parentLayout is null");
        if (graph == null)
            throw new IllegalArgumentException("graph is null");
        if (view == null)
            throw new IllegalArgumentException("view is null");

        this.parentLayout = parentLayout;
        this.graph = graph;
        this.view = view;
    }

    @Override
    public void releaseView() {
        // Only graph is dropped; view and parentLayout keep their references.
        graph = null;
    }

    @Override
    public void resetLayout() {
        // neighborMap is kept, so cached neighbor links survive a reset; relative positions are
        // rebuilt on next access.
        perNeighborLayoutMap.clear();
    }

    @Override
    public void startIteration() {

        /* Examine our current neighbor links. We want to remove neighbor links for vertices
         * that either no longer exist or have become invalid. */
        for (Iterator<Map.Entry<U, W>> i = neighborMap.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<U, W> entry = i.next();
            U vertex = entry.getKey();
            W neighbor = entry.getValue();
            // A link survives only while both vertices are in the graph and still adjacent;
            // otherwise it is removed through the iterator so getNeighbor searches again.
            if (graph.containsVertex(vertex) &&
                    graph.containsVertex(neighbor) &&
                    graph.isNeighbor(vertex, neighbor)) {
                continue;
            }
            i.remove();
        }

        /* Have all our neighbor layouts rescan their vertices. */
        for (PerNeighborLayout perNeighborLayout : perNeighborLayoutMap.values()) {
            // This only raises the rescan flag; the work is deferred to the next get or set on
            // that layout.
            perNeighborLayout.startIteration();
        }
    }

    @Override
    public Vector2D getPosition(U vertex) {

        if (vertex == null)
            throw new IllegalArgumentException("vertex is null");

        W neighbor = getNeighbor(vertex);
        // A vertex with no neighbor of neighborClass sits at the origin.
        if (neighbor == null)
            return Vector2D.ZERO;

        // The neighbor's position is read each time, so the vertex follows its neighbor: neighbor
        // at (100,50) plus relative (20,-10) gives (120,40).
        Vector2D neighborPosition = parentLayout.getPosition(neighbor);
        Vector2D relativePosition = perNeighborLayoutMap.get(neighbor).getPosition(vertex);

        return neighborPosition.add(relativePosition);
    }

    @Override
    public void setPosition(U vertex, Vector2D position) {

        if (vertex == null)
            throw new IllegalArgumentException("vertex is null");
        if (position == null)
            throw new IllegalArgumentException("position is null");

        W neighbor = getNeighbor(vertex);
        // Without a neighbor the requested position is ignored.
        if (neighbor != null) {

            /* If the vertex is selected, but the neighbor is also selected, the vertex will
             * "follow" instead of move independently. */
            Set<V> selectedObjects = view.getPickedVertexState().getPicked();
            // The vertex keeps its stored offset and so moves along with its neighbor.
            if (selectedObjects.contains(neighbor) && selectedObjects.contains(vertex))
                return;

            Vector2D neighborPosition = parentLayout.getPosition(neighbor);
            // Inverse of getPosition: dropping at (130,60) with the neighbor at (100,50) stores
            // (30,10).
            Vector2D relativePosition = position.subtract(neighborPosition);

            perNeighborLayoutMap.get(neighbor).setPosition(vertex, relativePosition);
        }
    }

    private class PerNeighborLayout implements VertexLayout<V, E, U> {

        private final W neighbor;
        private final Map<U, Vector2D> positions = new HashMap<>();
        /**
         * Starts true so the first access builds the positions.
         */
        private boolean rescan = true;

        public PerNeighborLayout(W neighbor) {
            if (neighbor == null)
                throw new IllegalArgumentException("neighbor is null");
            this.neighbor = neighbor;
        }

        @Override
        public void init(
                VertexLayout<V, E, V> parentLayout,
                Graph<V, E> graph,
                RenderContext<V, E> renderContext,
                VisualizationViewer<V, E> view,
                Dimension size) {
        }

        @Override
        public void releaseView() {
        }

        @Override
        public void startIteration() {
            rescan = true;
        }

        @Override
        public void resetLayout() {
        }

        private void refresh() {

            if (rescan) {

                // The candidates are the neighbor's adjacent vertices of vertexClass, passed
                // through vertexFilter when one is set.
                List<U> allVertices =
                        vertexFilter != null ?
                                LayoutUtils.getNeighbors(graph, neighbor, vertexClass, vertexFilter) :
                                LayoutUtils.getNeighbors(graph, neighbor, vertexClass);

                // When the stored keys already match the candidates nothing is regenerated, so
                // existing positions, including user-set ones, are kept.
                if (!CollectionUtils.setEquals(positions.keySet(), allVertices)) {

                    /* Remove the missing vertices from the positions map. */
                    positions.keySet().retainAll(allVertices);

                    /* Generate new positions for our vertices. Note that we just start from the
                     * origin; the neighbor offset is handled by getPosition()/setPosition(). */
                    Iterator<Vector2D> positionGenerator =
                            new LayerGridPositionGenerator(0, 0, xOffset, yOffset);

                    /* Assign free grid cells to any new vertices. */
                    Area occupiedArea = getOccupiedArea();
                    for (U vertex : allVertices) {
                        if (!positions.containsKey(vertex)) {
                            Vector2D position = positionGenerator.next();
                            // Draws cells until one does not intersect the cell of any vertex
                            // already positioned before this refresh; e.g. a vertex dragged onto
                            // the first grid cell makes the next new vertex skip it.
                            while (occupiedArea.intersects(getCell(position)))
                                position = positionGenerator.next();
                            positions.put(vertex, position);
                        }
                    }
                }

                /* Positions are current until the next iteration. */
                rescan = false;
            }
        }

        /**
         * Union of the cells of all currently stored positions.
         */
        private Area getOccupiedArea() {

            Area area = new Area();

            for (Vector2D position : positions.values())
                area.add(new Area(getCell(position)));

            return area;
        }

        private Rectangle2D getCell(Vector2D position) {
            // A cell centered on the position: (40,20) with offsets 20 and 10 spans (30,15) to
            // (50,25).
            return new Rectangle2D.Double(
                    position.getX() - xOffset / 2,
                    position.getY() - yOffset / 2,
                    xOffset,
                    yOffset);
        }

        @Override
        public Vector2D getPosition(U vertex) {

            if (vertex == null)
                throw new IllegalArgumentException("vertex is null");

            refresh();

            Vector2D position = positions.get(vertex);
            // A vertex not among the candidates gets zero offset, i.e. lies on top of its
            // neighbor.
            return position != null ? position : Vector2D.ZERO;
        }

        @Override
        public void setPosition(U vertex, Vector2D position) {

            if (vertex == null)
                throw new IllegalArgumentException("vertex is null");
            if (position == null)
                throw new IllegalArgumentException("position is null");

            // Refreshing first means a pending rescan cannot later overwrite this position during
            // the same iteration.
            refresh();

            // A vertex outside the candidate list is still stored, but the next rescan's retainAll
            // removes it.
            positions.put(vertex, position);
        }
    }

    private W getNeighbor(U vertex) {

        if (vertex == null)
            throw new IllegalArgumentException("vertex is null");

        W neighborVertex = neighborMap.get(vertex);
        if (neighborVertex == null) {
            // Only on a cache miss is the graph searched.
            neighborVertex = LayoutUtils.getNeighbor(graph, vertex, neighborClass);
            if (neighborVertex != null)
                neighborMap.put(vertex, neighborVertex);
        }
        return neighborVertex;
    }
}
