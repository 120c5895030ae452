package com.melritix.commons.jung.graph;

import com.melritix.commons.collection.tuple.ImmutablePair;

import java.util.List;

/**
 * <p>An object holding the logic for maintaining the graphical order of elements in an
 *    ManagedOrderGraph.</p>
 * @param <V> vertex type
 * @param <E> edge type
 */
public interface GraphOrderHandler<V, E>
{
    /**
     * <p>Returns the index into the graph at which the given vertex should be inserted.</p>
     * @param graph the graph 
     * @param vertex the vertex
     * @return the index at which the vertex should be inserted
     */
    int getVertexInsertionIndex( ManagedOrderGraph<V, E> graph, V vertex );

    /**
     * <p>Returns the index into the graph at which the given edge should be inserted.</p>
     * @param graph the graph 
     * @param edge the edge
     * @param vertex1 the first endpoint of the edge
     * @param vertex2 the second endpoint of the edge
     * @return the index at which the edge should be inserted
     */
    int getEdgeInsertionIndex( ManagedOrderGraph<V, E> graph, E edge, V vertex1, V vertex2 );

    /**
     * <p>Called before the given element is removed from the graph.</p>
     * @param graph the graph
     * @param element the element about to be removed
     */
    void removingElement( ManagedOrderGraph<V, E> graph, GraphElement<V, E> element );

    /**
     * <p>Returns the list of moves that should take place when the given element is "selected" by
     *    a user action.</p>
     * @param graph the graph
     * @param element the selected element
     * @return the list of moves when the element is selected
     */
    List<ImmutablePair<Integer, Integer>> getElementSelectedMoves(
        ManagedOrderGraph<V, E> graph, GraphElement<V, E> element );
}
