package com.melritix.commons.jung.graph;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * <p>Wraps either a graph vertex or a graph edge in a single object.</p>
 * @param <V> vertex type
 * @param <E> edge type
 */
@Immutable
public final class GraphElement<V, E>
{
    private final V _vertex;
    private final E _edge;

    /**
     * <p>Constructs a GraphElement with the given vertex and edge. Exactly one of them must be
     *    non-null.</p>
     * @param vertex the vertex
     * @param edge the edge
     */
    public GraphElement( V vertex, E edge )
    {
        // True only when exactly one argument is null: (v, null) and (null, e) pass, while (null,
        // null) and (v, e) throw.
        if ( !( ( vertex == null ) ^ ( edge == null ) ) )
        {
            throw new IllegalArgumentException( "exactly one of vertex or edge must be non-null" );
        }
        _vertex = vertex;
        _edge = edge;
    }

    /**
     * <p>Returns true if this is a vertex element.</p>
     * @return true if this is a vertex element
     */
    public boolean isVertex()
    {
        // False means the element wraps an edge.
        return _vertex != null;
    }

    /**
     * <p>Returns the vertex.</p>
     * @return the vertex
     */
    public V getVertex()
    {
        return _vertex;
    }

    /**
     * <p>Returns the edge.</p>
     * @return the edge
     */
    public E getEdge()
    {
        return _edge;
    }

    /**
     * <p>Returns the vertex or the edge, which ever is non-null.</p>
     * @return the vertex or the edge
     */
    public Object getObject()
    {
        return ( _vertex != null ) ? _vertex : _edge;
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( !( o instanceof GraphElement<?,?> ) )
        {
            return false;
        }
        GraphElement<?,?> other = (GraphElement<?,?>)o;
        return Objects.equals( _vertex, other._vertex ) && Objects.equals( _edge, other._edge );
    }
    
    @Override
    public int hashCode()
    {
        // Exactly one field is non-null, so hashing that one stays consistent with equals. A
        // vertex and an edge wrapping the same object hash alike but are not equal.
        return ( _vertex != null ) ? _vertex.hashCode() : _edge.hashCode();
    }

    @Override
    public String toString()
    {
        return "GraphElement[vertex=" + _vertex + ",edge=" + _edge + "]";
    }
}
