package com.melritix.commons.jung;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.EdgeIndexFunction;
import edu.uci.ics.jung.graph.util.Pair;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections15.Factory;
import org.apache.commons.collections15.map.ReferenceMap;

/**
 * Provides a method to access to the index of an edge in a graph among its parallel edges. The indices are computed
 * lazily on the first call of {@link #getIndex(Graph, Object)} for an edge and then cached. If edges are created,
 * deleted or if an existing edge is reconnected, this function <b>must</b> be reset with the
 * {@link #reset(Graph, Object)} or {@link #reset()} method.
 * <p>
 * This class maintains weak references to each graph; if a given graph in this map has its only references come from
 * this map, the graph may be collected.
 * </p>
 * <p>
 * <b>Note</b>: Since this class uses weak maps internally, the keys (graph objects, vertices and edges) at any given
 * time are unpredictable. Hence, this class must be used with care.
 * </p>
 * 
 * @param <V> vertex object
 * @param <E> edge object
 */
@SuppressWarnings("rawtypes")
public class WeakRefParallelEdgeIndexFunction<V, E> implements EdgeIndexFunction<V, E> {

    /** Map from graph passed to getIndex to the Map of index for each edge */
    private final Map<Graph, Map<E, Integer>> graphEdgeIndexMap;

    /** Map from graph passed to getIndex to the Map of vertex pair to index for each edge */
    private final Map<Graph, Map<V, Map<V, Map<E, Integer>>>> graphVertexEdgeMap;

    /**
     * Creates an instance of this class with weakly referenced keys.
     */
    @SuppressWarnings({ "unchecked" })
    public WeakRefParallelEdgeIndexFunction() {
        // LazyMap creates an inner map on the first get for a key, so the lookups below never
        // return null. Keys are weak: an entry disappears once its graph, vertex or edge is
        // otherwise unreachable, and its index is then recomputed.
        graphEdgeIndexMap =
                org.apache.commons.collections15.map.LazyMap.decorate(new ReferenceMap(ReferenceMap.WEAK,
                        ReferenceMap.HARD), new Factory<Map<E, Integer>>() {

                    public Map<E, Integer> create() {
                        return new ReferenceMap(ReferenceMap.WEAK, ReferenceMap.HARD);
                    }
                });
        graphVertexEdgeMap =
                org.apache.commons.collections15.map.LazyMap.decorate(new ReferenceMap(ReferenceMap.WEAK,
                        ReferenceMap.HARD), new Factory<Map<V, Map<V, Map<E, Integer>>>>() {

                    public Map<V, Map<V, Map<E, Integer>>> create() {
                        return org.apache.commons.collections15.map.LazyMap.decorate(new ReferenceMap(
                                ReferenceMap.WEAK, ReferenceMap.HARD), new Factory<Map<V, Map<E, Integer>>>() {

                            public Map<V, Map<E, Integer>> create() {
                                return org.apache.commons.collections15.map.LazyMap.decorate(new ReferenceMap(
                                        ReferenceMap.WEAK, ReferenceMap.HARD), new Factory<Map<E, Integer>>() {

                                    public Map<E, Integer> create() {
                                        return new ReferenceMap(ReferenceMap.WEAK, ReferenceMap.HARD);
                                    }
                                });
                            }
                        });
                    }
                });
    }

    /**
     * The edge must be in the graph, since its endpoints are used without a null check. A cached
     * index is returned as is, so the maps must be reset after edges change.
     */
    public int getIndex(Graph<V, E> graph, E edge) {
        Map<E, Integer> m = graphEdgeIndexMap.get(graph);
        Integer index = m.get(edge);
        if (index != null) {
            return index;
        }
        Pair<V> endpoints = graph.getEndpoints(edge);
        V v1 = endpoints.getFirst();
        V v2 = endpoints.getSecond();
        // Self-loops are indexed among the loops at their vertex; other edges among the edges
        // between the same two endpoints.
        if (v1.equals(v2)) {
            return getIndex(graph, edge, v2, m);
        } else {
            return getIndex(graph, edge, v1, v2, m);
        }
    }

    /**
     * Keeps the edges incident to both vertices, dropping self-loops and edges whose first
     * endpoint is not v1. The other edges get 0, 1, ... in HashSet order, and the requested edge
     * gets the last index. Example: for parallel edges a, b, c, with c asked first, a and b get 0
     * and 1 in some order and c gets 2. All three are cached, so later calls for a or b reuse
     * these values.
     */
    private int getIndex(Graph<V, E> graph, E edge, V v1, V v2, Map<E, Integer> m) {
        Collection<E> commonEdgeSet = new HashSet<>(graph.getIncidentEdges(v2));
        commonEdgeSet.retainAll(graph.getIncidentEdges(v1));
        Iterator<E> it = commonEdgeSet.iterator();
        while (it.hasNext()) {
            E next = it.next();
            Pair<V> ep = graph.getEndpoints(next);
            V first = ep.getFirst();
            V second = ep.getSecond();
            if (first.equals(second)) {
                it.remove();
            }
            if (!first.equals(v1)) {
                it.remove();
            }
        }
        Map<E, Integer> m2 = graphVertexEdgeMap.get(graph).get(v1).get(v2);
        int count = 0;
        for (E currentEdge : commonEdgeSet) {
            if (!edge.equals(currentEdge)) {
                m.put(currentEdge, count);
                m2.put(currentEdge, count);
                count++;
            }
        }
        m.put(edge, count);
        m2.put(edge, count);
        return count;
    }

    /**
     * Collects the self-loops at v. Indices are assigned the same way, with the requested edge
     * last.
     */
    private int getIndex(Graph<V, E> graph, E edge, V v, Map<E, Integer> m) {
        Collection<E> commonEdgeSet = new HashSet<>();
        for (E e : graph.getIncidentEdges(v)) {
            V u = graph.getOpposite(v, e);
            if (u.equals(v)) {
                commonEdgeSet.add(e);
            }
        }
        Map<E, Integer> m2 = graphVertexEdgeMap.get(graph).get(v).get(v);
        int count = 0;
        for (E currentEdge : commonEdgeSet) {
            if (!edge.equals(currentEdge)) {
                m.put(currentEdge, count);
                m2.put(currentEdge, count);
                count++;
            }
        }
        m.put(edge, count);
        m2.put(edge, count);
        return count;
    }

    public void reset(Graph<V, E> graph, E e) {
        Pair<V> endpoints = graph.getEndpoints(e);
        Map<E, Integer> m = graphEdgeIndexMap.get(graph);
        if (endpoints.getFirst().equals(endpoints.getSecond())) {
            getIndex(graph, e, endpoints.getFirst(), m);
        } else {
            getIndex(graph, e, endpoints.getFirst(), endpoints.getSecond(), m);
        }
    }

    /**
     * Resets all of the internal data structures of this function.
     */
    public void reset() {
        // Drops the indices for every graph; they are rebuilt on the next getIndex.
        graphEdgeIndexMap.clear();
        graphVertexEdgeMap.clear();
    }
}
