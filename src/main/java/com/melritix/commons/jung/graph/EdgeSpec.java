package com.melritix.commons.jung.graph;

import edu.uci.ics.jung.graph.util.EdgeType;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * <p>Class representing all the components necessary to specify an edge.</p>
 * @param <V> vertex type
 * @param <E> edge type
 */
@Immutable
public class EdgeSpec<V, E> implements Serializable
{
    private final E _edge;
    private final V _fromVertex;
    private final V _toVertex;
    private final EdgeType _edgeType;

    /**
     * <p>Constructs a new EdgeSpec from the given arguments. None of the arguments may be null.</p>
     * @param edge the edge object
     * @param fromVertex the first endpoint
     * @param toVertex the second endpoint
     * @param edgeType the edge type
     */
    public EdgeSpec( E edge, V fromVertex, V toVertex, EdgeType edgeType )
    {
        // All four fields are checked for null here, so hashCode can dereference them without
        // guards.
        if ( fromVertex == null )
        {
            throw new IllegalArgumentException( "fromVertex is null" );
        }
        if ( toVertex == null )
        {
            throw new IllegalArgumentException( "toVertex is null" );
        }
        if ( edge == null )
        {
            throw new IllegalArgumentException( "edge is null" );
        }
        if ( edgeType == null )
        {
            throw new IllegalArgumentException( "edgeType is null" );
        }
        _fromVertex = fromVertex;
        _toVertex = toVertex;
        _edge = edge;
        _edgeType = edgeType;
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
     * <p>Returns the first endpoint.</p>
     * @return the first endpoint
     */
    public V getFromVertex()
    {
        return _fromVertex;
    }

    /**
     * <p>Returns the second endpoint.</p>
     * @return the second endpoint
     */
    public V getToVertex()
    {
        return _toVertex;
    }

    /**
     * <p>Returns the edge type.</p>
     * @return the edge type
     */
    public EdgeType getEdgeType()
    {
        return _edgeType;
    }

    @Override
    public String toString()
    {
        return "EdgeSpec[edge=" + _edge + ",fromVertex=" + _fromVertex + ",toVertex=" + _toVertex +
            ",edgeType=" + _edgeType + "]";
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( !( o instanceof EdgeSpec<?,?> ) )
        {
            return false;
        }
        EdgeSpec<?,?> other = (EdgeSpec<?,?>)o;
        // Two specs are equal only if the edge, both endpoints in order, and the edge type all
        // match.
        return Objects.equals( _edge, other._edge ) &&
            Objects.equals( _fromVertex, other._fromVertex ) &&
            Objects.equals( _toVertex, other._toVertex ) &&
            Objects.equals( _edgeType, other._edgeType );
    }

    @Override
    public int hashCode()
    {
        // XOR of the field hashes. A self-loop's equal endpoints cancel, leaving edge ^ type.
        // Swapping from and to gives the same hash, though equals still tells the two specs apart.
        return _edge.hashCode() ^ _fromVertex.hashCode() ^ _toVertex.hashCode() ^
            _edgeType.hashCode();
    }
}
