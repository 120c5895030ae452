package com.melritix.commons.jung.graph;

import com.melritix.commons.collection.OrderedCollection;

import edu.uci.ics.jung.graph.Graph;

/**
 * <p>A graph which maintains an ordered collection of vertices and edges combined in GraphElements.
 * </p>
 * @param <V> vertex type
 * @param <E> edge type
 */
public interface ManagedOrderGraph<V, E> extends Graph<V, E>
{
    /**
     * <p>Returns an ordered collection of graph elements.</p>
     * @return an ordered collection of graph elements
     */
    OrderedCollection<GraphElement<V, E>> getElements();

    /**
     * <p>Called when the given element is "selected" by some user action.</p>
     * @param element the selected element
     */
    void elementSelected( GraphElement<V, E> element );
}
