/*
 * Keeps a registry of edges that should exist in the wrapped graph whenever both of their
 * endpoints do. Each such edge is added as soon as its endpoints are present and is queued
 * otherwise. Every registered edge is held as an EdgeSpec in one map, and specs the delegate does
 * not currently hold are also indexed under each endpoint in a second map. The vertex and edge
 * overrides keep that index in step. Adding a vertex releases queued edges whose other endpoint
 * exists. Removing a vertex or edge queues the affected automatic edges again. A plain addEdge
 * that matches a spec clears its queue entry. Queued edges are added to the delegate directly, so
 * the addEdge overrides here are not re-entered.
 */
package com.melritix.commons.jung.graph;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.GraphDecorator;
import edu.uci.ics.jung.graph.util.EdgeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>Graph decorator holding automatic edges, which are added to the decorated graph as soon as
 *    both of their endpoints are present.</p>
 * @param <V> vertex type
 * @param <E> edge type
 */
public class AutomaticGraph<V, E> extends GraphDecorator<V, E>
{
    /**
     * Every registered automatic edge mapped to its spec, whether or not the delegate currently
     * holds it; only removeAutomaticEdge drops an entry.
     */
    private final Map<E,EdgeSpec<V, E>> _edgeAutoEdgeMap = new HashMap<E,EdgeSpec<V, E>>();
    /**
     * Pending specs indexed under each endpoint, with a self-loop listed once under its single
     * vertex. Lists that become empty are removed, so a key exists only while it has pending
     * edges.
     */
    private final Map<V,List<EdgeSpec<V, E>>> _unaddedVertexAutoEdgeMap =
        new HashMap<V,List<EdgeSpec<V, E>>>();

    /**
     * <p>Constructs a new AutomaticGraph decorating the given Graph.</p>
     * @param graph the graph to be decorated
     */
    public AutomaticGraph( Graph<V, E> graph )
    {
        super( graph );
    }

    /**
     * <p>Returns true if the given edge is an automatic edge.</p>
     * @param edge the edge
     * @return true if the given edge is an automatic edge
     */
    public boolean containsAutomaticEdge( E edge )
    {
        if ( edge == null )
        {
            throw new IllegalArgumentException( "edge is null" );
        }
        // True for any registered edge, including one still waiting for an endpoint or one the
        // delegate no longer holds.
        return _edgeAutoEdgeMap.containsKey( edge );
    }

    /**
     * <p>Adds an automatic edge to this graph.</p>
     * @param edge the edge
     * @param vertex1 the first endpoint
     * @param vertex2 the second endpoint
     */
    public void addAutomaticEdge( E edge, V vertex1, V vertex2 )
    {
        if ( edge == null )
        {
            throw new IllegalArgumentException( "edge is null" );
        }
        if ( vertex1 == null )
        {
            throw new IllegalArgumentException( "vertex1 is null" );
        }
        if ( vertex2 == null )
        {
            throw new IllegalArgumentException( "vertex2 is null" );
        }
        // Uses the delegate's default edge type; the four-argument overload repeats these null
        // checks.
        addAutomaticEdge( edge, vertex1, vertex2, delegate.getDefaultEdgeType() );
    }

    /**
     * <p>Adds an automatic edge to this graph.</p>
     * @param edge the edge
     * @param vertex1 the first endpoint
     * @param vertex2 the second endpoint
     * @param edgeType the edge type
     */
    public void addAutomaticEdge( E edge, V vertex1, V vertex2, EdgeType edgeType )
    {
        if ( edge == null )
        {
            throw new IllegalArgumentException( "edge is null" );
        }
        if ( vertex1 == null )
        {
            throw new IllegalArgumentException( "vertex1 is null" );
        }
        if ( vertex2 == null )
        {
            throw new IllegalArgumentException( "vertex2 is null" );
        }
        if ( edgeType == null )
        {
            throw new IllegalArgumentException( "edgeType is null" );
        }
        // Registering an edge a second time is ignored, even with different endpoints or type, and
        // the first spec stays in force.
        if ( _edgeAutoEdgeMap.containsKey( edge ) )
        {
            return;
        }
        EdgeSpec<V, E> autoEdge = new EdgeSpec<V, E>( edge, vertex1, vertex2, edgeType );
        // The spec is recorded before the add attempt, so the edge stays registered whether or not
        // the delegate accepts it now.
        _edgeAutoEdgeMap.put( edge, autoEdge );
        // Short-circuit order means delegate.addEdge runs only when the edge is absent and both
        // endpoints exist. In any other case, or if the delegate rejects the edge, the spec is
        // queued under its endpoints. For example, with only vertex1 present, the edge waits until
        // addVertex(vertex2).
        boolean added = !delegate.containsEdge( edge ) && delegate.containsVertex( vertex1 ) &&
            delegate.containsVertex( vertex2 ) && delegate.addEdge( edge, vertex1, vertex2, edgeType );
        if ( !added )
        {
            addToUnaddedMap( autoEdge );
        }
    }

    /**
     * Appends the spec to the lists of both endpoints without checking for an existing copy, so
     * queuing the same spec twice leaves two entries.
     */
    private void addToUnaddedMap( EdgeSpec<V, E> autoEdge )
    {
        if ( autoEdge == null )
        {
            throw new IllegalArgumentException( "autoEdge is null" );
        }
        V vertex1 = autoEdge.getFromVertex();
        V vertex2 = autoEdge.getToVertex();
        List<EdgeSpec<V, E>> vertexAutoEdges = _unaddedVertexAutoEdgeMap.get( vertex1 );
        if ( vertexAutoEdges == null )
        {
            vertexAutoEdges = new ArrayList<EdgeSpec<V, E>>();
            _unaddedVertexAutoEdgeMap.put( vertex1, vertexAutoEdges );
        }
        vertexAutoEdges.add( autoEdge );
        // The equality check keeps a self-loop from being listed twice under its one vertex.
        if ( !vertex2.equals( vertex1 ) )
        {
            vertexAutoEdges = _unaddedVertexAutoEdgeMap.get( vertex2 );
            if ( vertexAutoEdges == null )
            {
                vertexAutoEdges = new ArrayList<EdgeSpec<V, E>>();
                _unaddedVertexAutoEdgeMap.put( vertex2, vertexAutoEdges );
            }
            vertexAutoEdges.add( autoEdge );
        }
    }

    /**
     * Inverse of addToUnaddedMap. List.remove drops the first entry equal to the spec under
     * EdgeSpec.equals, and a list left empty is removed from the map.
     */
    private void removeFromUnaddedMap( EdgeSpec<V, E> autoEdge )
    {
        if ( autoEdge == null )
        {
            throw new IllegalArgumentException( "autoEdge is null" );
        }
        V vertex1 = autoEdge.getFromVertex();
        V vertex2 = autoEdge.getToVertex();
        List<EdgeSpec<V, E>> autoEdges = _unaddedVertexAutoEdgeMap.get( vertex1 );
        if ( autoEdges != null )
        {
            autoEdges.remove( autoEdge );
            if ( autoEdges.isEmpty() )
            {
                _unaddedVertexAutoEdgeMap.remove( vertex1 );
            }
        }
        if ( !vertex1.equals( vertex2 ) )
        {
            autoEdges = _unaddedVertexAutoEdgeMap.get( vertex2 );
            if ( autoEdges != null )
            {
                autoEdges.remove( autoEdge );
                if ( autoEdges.isEmpty() )
                {
                    _unaddedVertexAutoEdgeMap.remove( vertex2 );
                }
            }
        }
    }

    /**
     * <p>Removes the specified automatic edge from the graph.</p>
     * @param edge the edge to remove
     */
    public void removeAutomaticEdge( E edge )
    {
        // Unregisters the edge first; a null or unknown edge gets null from the map, and the call
        // then does nothing.
        EdgeSpec<V, E> autoEdge = _edgeAutoEdgeMap.remove( edge );
        if ( autoEdge != null )
        {
            // Calls delegate.removeEdge directly, so the removeEdge override here does not queue
            // the spec again. If the delegate held no such edge, the spec can only be pending, so
            // its entries are cleared from both endpoint lists instead.
            if ( !delegate.removeEdge( edge ) )
            {
                V vertex1 = autoEdge.getFromVertex();
                V vertex2 = autoEdge.getToVertex();
                List<EdgeSpec<V, E>> vertexAutoEdges = _unaddedVertexAutoEdgeMap.get( vertex1 );
                if ( vertexAutoEdges != null )
                {
                    vertexAutoEdges.remove( autoEdge );
                    if ( vertexAutoEdges.isEmpty() )
                    {
                        _unaddedVertexAutoEdgeMap.remove( vertex1 );
                    }
                }
                if ( !vertex2.equals( vertex1 ) )
                {
                    vertexAutoEdges = _unaddedVertexAutoEdgeMap.get( vertex2 );
                    if ( vertexAutoEdges != null )
                    {
                        vertexAutoEdges.remove( autoEdge );
                        if ( vertexAutoEdges.isEmpty() )
                        {
                            _unaddedVertexAutoEdgeMap.remove( vertex2 );
                        }
                    }
                }
            }
        }
    }

    public boolean addVertex( V vertex )
    {
        // Queued edges are examined only when the vertex is new to the delegate; re-adding a
        // present vertex returns false and releases nothing.
        if ( delegate.addVertex( vertex ) )
        {
            List<EdgeSpec<V, E>> autoEdges = _unaddedVertexAutoEdgeMap.get( vertex );
            if ( autoEdges != null )
            {
                Iterator<EdgeSpec<V, E>> iter = autoEdges.iterator();
                while ( iter.hasNext() )
                {
                    EdgeSpec<V, E> autoEdge = iter.next();
                    V vertex1 = autoEdge.getFromVertex();
                    V vertex2 = autoEdge.getToVertex();
                    // For a self-loop both endpoints equal the vertex, so otherVertex is the
                    // vertex itself, which was just added.
                    V otherVertex = ( vertex.equals( vertex1 ) ? vertex2 : vertex1 );
                    if ( delegate.containsVertex( otherVertex ) )
                    {
                        // The iterator's remove keeps the loop valid while the list shrinks. The
                        // edge goes straight to the delegate and bypasses the addEdge overrides
                        // here, so the entry under the other endpoint is cleared by hand below.
                        // The delegate's result is not checked.
                        iter.remove();
                        delegate.addEdge( autoEdge.getEdge(), vertex1, vertex2,
                            autoEdge.getEdgeType() );
                        if ( !vertex.equals( otherVertex ) )
                        {
                            List<EdgeSpec<V, E>> otherAutoEdges =
                                _unaddedVertexAutoEdgeMap.get( otherVertex );
                            if ( otherAutoEdges != null )
                            {
                                otherAutoEdges.remove( autoEdge );
                                if ( otherAutoEdges.isEmpty() )
                                {
                                    _unaddedVertexAutoEdgeMap.remove( otherVertex );
                                }
                            }
                        }
                    }
                }
                // All specs released leaves an empty list, which is dropped to keep the map free
                // of empty keys.
                if ( autoEdges.isEmpty() )
                {
                    _unaddedVertexAutoEdgeMap.remove( vertex );
                }
            }
            return true;
        }

        return false;
    }

    public boolean removeVertex( V vertex )
    {
        // Incident edges are read before the delegate removes the vertex, because that removal
        // takes the edges with it without passing through removeEdge here. Each automatic edge is
        // queued under both endpoints, so re-adding this vertex while its partner exists restores
        // the edge. A null collection queues nothing.
        Collection<E> edges = delegate.getIncidentEdges( vertex );
        if ( edges != null )
        {
            for ( E edge : edges )
            {
                EdgeSpec<V, E> autoEdge = _edgeAutoEdgeMap.get( edge );
                if ( autoEdge != null )
                {
                    addToUnaddedMap( autoEdge );
                }
            }
        }
        return delegate.removeVertex( vertex );
    }

    public boolean addEdge( E edge, V vertex1, V vertex2 )
    {
        // After a successful add, the queue entry is dropped only if the endpoints match the spec
        // in the same order. The edge type is not compared, and a reversed pair leaves the spec
        // queued.
        if ( delegate.addEdge( edge, vertex1, vertex2 ) )
        {
            EdgeSpec<V, E> autoEdge = _edgeAutoEdgeMap.get( edge );
            if ( ( autoEdge != null ) && autoEdge.getFromVertex().equals( vertex1 ) &&
                autoEdge.getToVertex().equals( vertex2 ) )
            {
                removeFromUnaddedMap( autoEdge );
            }
            return true;
        }
        return false;
    }

    public boolean addEdge( E edge, V vertex1, V vertex2, EdgeType edgeType )
    {
        // Same matching rule as the three-argument overload; the edge type passed here is not
        // compared with the spec's.
        if ( delegate.addEdge( edge, vertex1, vertex2, edgeType ) )
        {
            EdgeSpec<V, E> autoEdge = _edgeAutoEdgeMap.get( edge );
            if ( ( autoEdge != null ) && autoEdge.getFromVertex().equals( vertex1 ) &&
                autoEdge.getToVertex().equals( vertex2 ) )
            {
                removeFromUnaddedMap( autoEdge );
            }
            return true;
        }
        return false;
    }

    public boolean addEdge( E edge, Collection<? extends V> vertices )
    {
        if ( delegate.addEdge( edge, vertices ) )
        {
            EdgeSpec<V, E> autoEdge = _edgeAutoEdgeMap.get( edge );
            if ( autoEdge != null )
            {
                // The first two vertices in iteration order stand in for vertex1 and vertex2,
                // compared in that order with the spec; the delegate has already accepted the
                // collection.
                Iterator<? extends V> iter = vertices.iterator();
                V vertex1 = iter.next();
                V vertex2 = iter.next();
                if ( autoEdge.getFromVertex().equals( vertex1 ) &&
                    autoEdge.getToVertex().equals( vertex2 ) )
                {
                    removeFromUnaddedMap( autoEdge );
                }
            }
            return true;
        }
        return false;
    }

    public boolean addEdge( E edge, Collection<? extends V> vertices, EdgeType edgeType )
    {
        if ( delegate.addEdge( edge, vertices, edgeType ) )
        {
            EdgeSpec<V, E> autoEdge = _edgeAutoEdgeMap.get( edge );
            if ( autoEdge != null )
            {
                // Same endpoint extraction and order-sensitive match as the overload without an
                // edge type.
                Iterator<? extends V> iter = vertices.iterator();
                V vertex1 = iter.next();
                V vertex2 = iter.next();
                if ( autoEdge.getFromVertex().equals( vertex1 ) &&
                    autoEdge.getToVertex().equals( vertex2 ) )
                {
                    removeFromUnaddedMap( autoEdge );
                }
            }
            return true;
        }
        return false;
    }

    public boolean removeEdge( E edge )
    {
        // Only an edge the delegate actually removed is queued again, under its endpoints, which
        // are still present. It comes back through addVertex once either endpoint is removed and
        // then added anew.
        if ( delegate.removeEdge( edge ) )
        {
            EdgeSpec<V, E> autoEdge = _edgeAutoEdgeMap.get( edge );
            if ( autoEdge != null )
            {
                addToUnaddedMap( autoEdge );
            }
            return true;
        }
        return false;
    }
}
