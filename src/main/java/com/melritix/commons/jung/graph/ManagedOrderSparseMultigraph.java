/*
 * Builds a JUNG ordered sparse multigraph whose vertices and edges share one ordered set of
 * GraphElements, with each element's place chosen by a GraphOrderHandler. The constructor swaps
 * the superclass's vertex, edge and directed-edge collections for ordered ones, so inherited
 * queries and removals work on them. Each insertion first puts the element into the element set at
 * the handler's index. It then reuses that slot's OrderedPosition for the vertex map, edge map,
 * directed set and incident-edge sets, so their orders follow the element order. elementSelected
 * replays the handler's moves on all of these, and removals notify the handler before anything is
 * taken out.
 */
package com.melritix.commons.jung.graph;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.OrderedCollection;
import com.melritix.commons.collection.OrderedHashMap;
import com.melritix.commons.collection.OrderedHashSet;
import com.melritix.commons.collection.OrderedMap;
import com.melritix.commons.collection.OrderedSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.OrderedPosition;

import edu.uci.ics.jung.graph.MultiGraph;
import edu.uci.ics.jung.graph.OrderedSparseMultigraph;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.uci.ics.jung.graph.util.Pair;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>An implementation of ManagedOrderGraph based on
 *    edu.uci.ics.jung.graph.OrderedSparseMultigraph which maintains an ordered collection of
 *    vertices and edges combined as GraphElements according a configurable
 *    GraphOrderHandler.</p>
 * @param <V> vertex type
 * @param <E> edge type
 */
public class ManagedOrderSparseMultigraph<V, E> extends OrderedSparseMultigraph<V, E>
    implements MultiGraph<V, E>, ManagedOrderGraph<V, E>
{
    private static final Logger LOGGER = LogManager.getLogger();

    private final GraphOrderHandler<V, E> _orderHandler;
    /**
     * The element order. Because GraphElement equality compares only the wrapped vertex and edge,
     * a freshly built wrapper finds the stored entry.
     */
    private final OrderedSet<GraphElement<V, E>> _elements = new OrderedHashSet<GraphElement<V, E>>();
    /**
     * Kept under their ordered types because the inherited fields are used through plain map and
     * set interfaces, which lack positional insert and move.
     */
    private final OrderedMap<V,Pair<Set<E>>> _orderedVertices;
    private final OrderedMap<E,Pair<V>> _orderedEdges;
    private final OrderedSet<E> _orderedDirectedEdges;

    /**
     * <p>Constructs a new, empty ManagedOrderSparseMultigraph with the given GraphOrderHandler.</p>
     * @param orderHandler the GraphOrderHandler
     */
    public ManagedOrderSparseMultigraph( GraphOrderHandler<V, E> orderHandler )
    {
        if ( orderHandler == null )
        {
            throw new IllegalArgumentException( "orderHandler is null" );
        }
        _orderHandler = orderHandler;
        _orderedVertices = new OrderedHashMap<V,Pair<Set<E>>>();
        _orderedEdges = new OrderedHashMap<E,Pair<V>>();
        _orderedDirectedEdges = new OrderedHashSet<E>();
        // Replacing the inherited collections here, before any element exists, makes every
        // superclass method read and write the ordered ones.
        vertices = _orderedVertices;
        edges = _orderedEdges;
        directedEdges = _orderedDirectedEdges;
    }

    @Override
    public OrderedCollection<GraphElement<V, E>> getElements()
    {
        // A read-only view, so order changes go only through elementSelected and the insertion and
        // removal methods.
        return CollectionUtils.asUnmodifiableOrderedCollection( _elements );
    }

    @Override
    public void elementSelected( GraphElement<V, E> element )
    {
        // Moves run in the handler's order, and each index is read against the order left by the
        // previous move.
        for ( ImmutablePair<Integer,Integer> move :
            _orderHandler.getElementSelectedMoves( this, element ) )
        {
            int from = move.getFirst();
            int to = move.getSecond();
            if ( from == to )
            {
                continue;
            }
            GraphElement<V, E> moveElement = _elements.get( from );
            // The source position is taken before the move and the target position after it, so
            // the other collections move the element from its old slot to its new one.
            OrderedPosition fromPosition = _elements.positionAt( from );
            _elements.move( from, to );
            OrderedPosition toPosition = _elements.positionAt( to );
            if ( moveElement.isVertex() )
            {
                _orderedVertices.move( fromPosition, toPosition );
            }
            else
            {
                _orderedEdges.move( fromPosition, toPosition );
                _orderedDirectedEdges.move( fromPosition, toPosition );
                // The edge also sits in the in- and out-sets of each endpoint. These are cast back
                // to OrderedSet because addVertex creates them as OrderedHashSet.
                for ( V vertex : getIncidentVertices( moveElement.getEdge() ) )
                {
                    Pair<Set<E>> inOutEdges = vertices.get( vertex );
                    ( (OrderedSet<E>)inOutEdges.getFirst() ).move( fromPosition, toPosition );
                    ( (OrderedSet<E>)inOutEdges.getSecond() ).move( fromPosition, toPosition );
                }
            }
        }
    }

    @Override
    public boolean addVertex( V vertex )
    {
        if ( vertex == null )
        {
            throw new IllegalArgumentException( "vertex is null" );
        }
        // A vertex already present returns false without consulting the handler.
        if ( !containsVertex( vertex ) )
        {
            // Insert element
            int index = _orderHandler.getVertexInsertionIndex( this, vertex );
            // The handler's index is computed before the vertex enters the graph.
            _elements.add( new GraphElement<V, E>( vertex, null ), index );
            // This slot's position becomes the vertex's place in the vertex map. The pair holds
            // incoming edges first and outgoing edges second, both empty at the start.
            OrderedPosition position = _elements.positionAt( index );

            // Insert vertex
            _orderedVertices.put( vertex, new Pair<Set<E>>( new OrderedHashSet<E>(),
                new OrderedHashSet<E>() ), position );
            return true;
        }
        return false;
    }

    @Override
    public boolean removeVertex( V vertex )
    {
        if ( !containsVertex( vertex ) )
        {
            return false;
        }

        // Remove element
        GraphElement<V, E> element = new GraphElement<V, E>( vertex, null );
        // The handler is told while the vertex and its incident edges are still in the graph.
        _orderHandler.removingElement( this, element );

        // Remove vertex
        super.removeVertex( vertex );
        _elements.remove( element );

        return true;
    }

    public boolean addEdge( E edge, Pair<? extends V> endpoints, EdgeType edgeType )
    {
        // A null result ends the call with false, and nothing is inserted.
        Pair<V> new_endpoints = getValidatedEndpoints( edge, endpoints );
        if ( new_endpoints == null )
        {
            return false;
        }

        V v1 = new_endpoints.getFirst();
        V v2 = new_endpoints.getSecond();

        // Insert vertices if they don't exist
        if ( !vertices.containsKey( v1 ) )
        {
            // Missing endpoints are added first, each at its own handler index, so the edge's
            // index is chosen with both endpoints already placed.
            addVertex( v1 );
        }
        if ( !vertices.containsKey( v2 ) )
        {
            addVertex( v2 );
        }

        // Insert element
        GraphElement<V, E> element = new GraphElement<V, E>( null, edge );
        int index = _orderHandler.getEdgeInsertionIndex( this, edge, v1, v2 );
        _elements.add( element, index );
        // Every edge entry below uses this one position, so the edge keeps the same relative place
        // in each collection.
        OrderedPosition position = _elements.positionAt( index );

        // Insert edge
        ( (OrderedSet<E>)vertices.get( v1 ).getSecond() ).add( edge, position );
        ( (OrderedSet<E>)vertices.get( v2 ).getFirst() ).add( edge, position );
        _orderedEdges.put( edge, new_endpoints, position );
        // A directed edge goes only into v1's out-set and v2's in-set and is also recorded as
        // directed. An undirected edge is added to both sets of both endpoints, so it counts in
        // each direction.
        if ( edgeType == EdgeType.DIRECTED )
        {
            _orderedDirectedEdges.add( edge, position );
        }
        else
        {
            ( (OrderedSet<E>)vertices.get( v1 ).getFirst() ).add( edge, position );
            ( (OrderedSet<E>)vertices.get( v2 ).getSecond() ).add( edge, position );
        }

        return true;
    }

    @Override
    public boolean removeEdge( E edge )
    {
        if ( !containsEdge( edge ) )
        {
            return false;
        }

        // Remove element
        GraphElement<V, E> element = new GraphElement<V, E>( null, edge );
        // The handler is notified while the edge is still present; the inherited removal runs
        // next, and the element entry is dropped last.
        _orderHandler.removingElement( this, element );

        // Remove edge
        super.removeEdge( edge );
        _elements.remove( element );

        return true;
    }
}
