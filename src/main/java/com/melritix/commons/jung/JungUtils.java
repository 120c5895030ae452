package com.melritix.commons.jung;

import com.melritix.commons.jung.graph.GraphElement;
import com.melritix.commons.jung.picking.EnhancedGraphElementAccessor;

import edu.uci.ics.jung.algorithms.layout.GraphElementAccessor;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;
import edu.uci.ics.jung.graph.util.EdgeIndexFunction;
import edu.uci.ics.jung.visualization.decorators.EdgeShape;

import java.awt.Shape;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections15.Transformer;

/**
 * JUNG and graph utilities.
 */
@ThreadSafe
public final class JungUtils {

    private JungUtils() {
    }

    /**
     * Freezes the given edge index function with the given transformer. Of course, if the two parameters are not
     * compatible, an exception is thrown.
     * 
     * @param transformer an instance of {@link EdgeShape.IndexedRendering}
     * @param edgeIndexFunction the index function to set in the indexed rendering object
     * @return a wrapper of the given transformer which contains a fixed instance of an edge index function
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static <V, E> Transformer<Context<Graph<V, E>, E>, Shape> freezeEdgeIndexFunction(Transformer<Context<Graph<V, E>, E>, Shape> transformer,
            EdgeIndexFunction<V, E> edgeIndexFunction) {
        // Sets the function on the given transformer itself and then wraps it. The one-argument
        // overload keeps this function because it is no longer null.
        if (transformer == null) {
            throw new IllegalArgumentException("transformer is null");
        }
        if (edgeIndexFunction == null) {
            throw new IllegalArgumentException("edgeIndexFunction is null");
        }
        if (!(transformer instanceof EdgeShape.IndexedRendering)) {
            throw new IllegalArgumentException("the given transformer is not an indexed rendering object");
        }
        ((EdgeShape.IndexedRendering) transformer).setEdgeIndexFunction(edgeIndexFunction);
        return freezeEdgeIndexFunction(transformer);
    }

    /**
     * Freezes the edge index function which is in the given transformer so that it can no longer be changed through
     * the returned wrapper.
     * 
     * @param transformer an instance of {@link EdgeShape.IndexedRendering}
     * @return a wrapper of the given transformer which contains a fixed instance of an edge index function
     */
    public static <V, E> Transformer<Context<Graph<V, E>, E>, Shape> freezeEdgeIndexFunction(Transformer<Context<Graph<V, E>, E>, Shape> transformer) {
        if (transformer == null) {
            throw new IllegalArgumentException("transformer is null");
        }
        if (!(transformer instanceof EdgeShape.IndexedRendering)) {
            throw new IllegalArgumentException("the given transformer is not an indexed rendering object");
        }
        @SuppressWarnings("unchecked")
        EdgeShape.IndexedRendering<V, E> indexedRendering = (EdgeShape.IndexedRendering<V, E>) transformer;
        // A default is installed only when none is set, so an existing function is kept.
        if (indexedRendering.getEdgeIndexFunction() == null) {
            indexedRendering.setEdgeIndexFunction(new WeakRefParallelEdgeIndexFunction<>());
        }
        // The wrapper delegates shape computation to the original transformer and reads its edge
        // index function through it.
        final class WrappedTransformer implements Transformer<Context<Graph<V, E>, E>, Shape>,
                EdgeShape.IndexedRendering<V, E> {

            @Override
            public Shape transform(Context<Graph<V, E>, E> context) {
                return transformer.transform(context);
            }

            /**
             * Does nothing, so holders of the wrapper cannot replace the function. Setting it on
             * the original transformer still takes effect, since getEdgeIndexFunction reads from
             * it.
             */
            @Override
            public void setEdgeIndexFunction(EdgeIndexFunction<V, E> edgeIndexFunction) {
            }

            @Override
            public EdgeIndexFunction<V, E> getEdgeIndexFunction() {
                return indexedRendering.getEdgeIndexFunction();
            }
        }
        return new WrappedTransformer();
    }

    /**
     * Uses the pick support to detect the graph element which is below the given X,Y location.
     * 
     * @param pickSupport the pick support to query
     * @param layout the layout of the graph
     * @param x the X location
     * @param y the Y location
     * @return the graph element which is below the location or {@code null} if there are none
     */
    @SuppressWarnings("unchecked")
    public static <V, E> GraphElement<V, E> pickGraphElement(GraphElementAccessor<V, E> pickSupport,
            Layout<V, E> layout, double x, double y) {
        if (pickSupport == null) {
            throw new IllegalArgumentException("pickSupport is null");
        }
        if (layout == null) {
            throw new IllegalArgumentException("layout is null");
        }
        // An enhanced accessor decides the element itself. Otherwise a vertex takes precedence
        // over an edge at the same location.
        if (pickSupport instanceof EnhancedGraphElementAccessor) {
            return ((EnhancedGraphElementAccessor<V, E>) pickSupport).getElement(layout, x, y);
        }
        V vertex = pickSupport.getVertex(layout, x, y);
        if (vertex != null) {
            return new GraphElement<>(vertex, null);
        }
        E edge = pickSupport.getEdge(layout, x, y);
        if (edge != null) {
            return new GraphElement<>(null, edge);
        }
        return null;
    }
}
