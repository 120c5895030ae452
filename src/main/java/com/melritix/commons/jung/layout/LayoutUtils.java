/*
 * Four static helpers look up the neighbors of a vertex in a JUNG graph whose runtime class is the
 * given type or a subtype of it, with optional Predicate filtering. The single-result forms return
 * the first match in the iteration order of the graph's getNeighbors collection, or null. The list
 * forms collect every match in that order. All four reject null arguments with
 * IllegalArgumentException. All four treat a vertex absent from the graph, or a null neighbor
 * collection, as having no neighbors.
 */
package com.melritix.commons.jung.layout;

import com.melritix.commons.collection.ImmutableListBuilder;

import edu.uci.ics.jung.graph.Graph;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections15.Predicate;

public final class LayoutUtils {

	private LayoutUtils() {
	}


	/**
	 * Matching is on the neighbor's runtime class, which also backs the cast to U: with type
	 * Number, an Integer neighbor matches and a String neighbor is skipped.
	 */
	@SuppressWarnings("unchecked")
	public static <V, E, U extends V> U getNeighbor(final Graph<V, E> graph, final V vertex, final Class<U> type) {
		if(graph == null) {
			throw new IllegalArgumentException("graph is null");
		}
		if(vertex == null) {
			throw new IllegalArgumentException("vertex is null");
		}
		if(type == null) {
			throw new IllegalArgumentException("type is null");
		}
		if(!graph.containsVertex(vertex)) {
			return null;
		}
		final Collection<V> neighbors = graph.getNeighbors(vertex);
		if(neighbors == null) {
			return null;
		}
		for(final V neighbor : neighbors) {
			if(type.isAssignableFrom(neighbor.getClass())) {
				return (U)neighbor;
			}
		}
		return null;
	}


	/**
	 * The type is checked before the filter, so the predicate only sees values already of class U;
	 * the first neighbor passing both tests is returned.
	 */
	@SuppressWarnings("unchecked")
	public static <V, E, U extends V> U getNeighbor(final Graph<V, E> graph, final V vertex, final Class<U> type, final Predicate<U> filter) {
		if(graph == null) {
			throw new IllegalArgumentException("graph is null");
		}
		if(vertex == null) {
			throw new IllegalArgumentException("vertex is null");
		}
		if(type == null) {
			throw new IllegalArgumentException("type is null");
		}
		if(filter == null) {
			throw new IllegalArgumentException("filter is null");
		}
		if(!graph.containsVertex(vertex)) {
			return null;
		}
		final Collection<V> neighbors = graph.getNeighbors(vertex);
		if(neighbors == null) {
			return null;
		}
		for(final V neighbor : neighbors) {
			if(!type.isAssignableFrom(neighbor.getClass())) {
				continue;
			}
			final U casted = (U)neighbor;
			if(filter.evaluate(casted)) {
				return casted;
			}
		}
		return null;
	}


	/**
	 * Returns an empty list rather than null when the vertex is not in the graph or nothing
	 * matches; otherwise returns the matches from ImmutableListBuilder.freeze, in neighbor
	 * iteration order.
	 */
	@SuppressWarnings("unchecked")
	public static <V, E, U extends V> List<U> getNeighbors(final Graph<V, E> graph, final V vertex, final Class<U> type) {
		if(graph == null) {
			throw new IllegalArgumentException("graph is null");
		}
		if(vertex == null) {
			throw new IllegalArgumentException("vertex is null");
		}
		if(type == null) {
			throw new IllegalArgumentException("type is null");
		}
		if(!graph.containsVertex(vertex)) {
			return Collections.emptyList();
		}
		final Collection<V> neighbors = graph.getNeighbors(vertex);
		if(neighbors == null) {
			return Collections.emptyList();
		}
		final ImmutableListBuilder<U> list = new ImmutableListBuilder<U>();
		for(final V neighbor : neighbors) {
			if(type.isAssignableFrom(neighbor.getClass())) {
				list.add((U)neighbor);
			}
		}
		return list.freeze();
	}


	/**
	 * Works like the three-argument list form, but the filter runs only on neighbors that have
	 * already passed the type check.
	 */
	@SuppressWarnings("unchecked")
	public static <V, E, U extends V> List<U> getNeighbors(final Graph<V, E> graph, final V vertex, final Class<U> type, final Predicate<U> filter) {
		if(graph == null) {
			throw new IllegalArgumentException("graph is null");
		}
		if(vertex == null) {
			throw new IllegalArgumentException("vertex is null");
		}
		if(type == null) {
			throw new IllegalArgumentException("type is null");
		}
		if(filter == null) {
			throw new IllegalArgumentException("filter is null");
		}
		if(!graph.containsVertex(vertex)) {
			return Collections.emptyList();
		}
		final Collection<V> neighbors = graph.getNeighbors(vertex);
		if(neighbors == null) {
			return Collections.emptyList();
		}
		final ImmutableListBuilder<U> list = new ImmutableListBuilder<U>();
		for(final V neighbor : neighbors) {
			if(!type.isAssignableFrom(neighbor.getClass())) {
				continue;
			}
			final U casted = (U)neighbor;
			if(filter.evaluate(casted)) {
				list.add(casted);
			}
		}
		return list.freeze();
	}

}
