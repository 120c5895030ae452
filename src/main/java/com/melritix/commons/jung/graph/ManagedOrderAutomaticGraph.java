package com.melritix.commons.jung.graph;

import com.melritix.commons.collection.OrderedCollection;

/**
 * <p>Automatic graph decorator of a managed order graph.</p>
 * @param <V> vertex type
 * @param <E> edge type
 */
public class ManagedOrderAutomaticGraph<V, E> extends AutomaticGraph<V, E>
    implements ManagedOrderGraph<V, E>
{
    /**
     * The same object as the inherited delegate, kept with its ManagedOrderGraph type so ordering
     * calls reach it without a cast.
     */
    private final ManagedOrderGraph<V, E> _graph;

    /**
     * <p>Constructs a new ManagedOrderAutomaticGraph with the given graph.</p>
     * @param graph the graph to be decorated
     */
    public ManagedOrderAutomaticGraph( ManagedOrderGraph<V, E> graph )
    {
        super( graph );
        _graph = graph;
    }

    @Override
    public OrderedCollection<GraphElement<V, E>> getElements()
    {
        return _graph.getElements();
    }

    @Override
    public void elementSelected( GraphElement<V, E> element )
    {
        _graph.elementSelected( element );
    }
}
