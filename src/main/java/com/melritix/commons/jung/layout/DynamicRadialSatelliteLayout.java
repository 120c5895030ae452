package com.melritix.commons.jung.layout;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections15.Factory;
import org.apache.commons.collections15.map.LazyMap;

/**
 * @param <V> the vertex class of the graph
 * @param <E> the edge class of the graph
 * @param <U> an accepted class of vertices to display
 */
public class DynamicRadialSatelliteLayout<V, E, U extends V, W extends V> extends DynamicVertexLayout<V, E, U> {

    private final Class<W> neighborClass;
    private final double distance; // The distance to put vertices from their neighbor
    private final double initialTheta; // The angle of the first vertex
    private final double thetaOffset; // The offset theta of each vertex
    private final boolean relative;

    /**
     * Every vertex reads as 0 on first lookup. The counts are cleared together with the positions.
     */
    private final Map<V,Integer> neighborCountMap = LazyMap.decorate(
            new HashMap<V,Integer>(),
            new Factory<Integer>(){
                @Override
                public Integer create() {
                    return 0;
                }});

    public DynamicRadialSatelliteLayout(
            Class<W> neighborClass,
            double distance,
            double initialTheta,
            double thetaOffset) {

        this(neighborClass, distance, initialTheta, thetaOffset, true);
    }

    /**
     * distance may be zero. initialTheta and thetaOffset are not checked.
     */
    public DynamicRadialSatelliteLayout(
            Class<W> neighborClass,
            double distance,
            double initialTheta,
            double thetaOffset,
            boolean relative) {

        if (neighborClass == null)
            throw new IllegalArgumentException("neighborClass is null");
        if (distance < 0)
            throw new IllegalArgumentException("distance is negative");

        this.neighborClass = neighborClass;
        this.distance = distance;
        this.initialTheta = initialTheta;
        this.thetaOffset = thetaOffset;
        this.relative = relative;
    }

    @Override
    protected void doResetLayout() {

        // Super clears the positions first; the counts are then cleared to match.
        super.doResetLayout();

        /* Clear the per-neighbor counts. */
        neighborCountMap.clear();
    }

    /**
     * Returns 0 unless a subclass overrides it.
     */
    protected double getNeighborRadius(W vertex) {
        return 0;
    }

    @Override
    protected DynamicPosition<U> makePosition(U vertex) {

        if (vertex == null)
            throw new IllegalArgumentException("vertex is null");

        return null;
    }
}
