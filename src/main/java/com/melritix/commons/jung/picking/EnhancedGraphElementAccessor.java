package com.melritix.commons.jung.picking;

import com.melritix.commons.jung.graph.GraphElement;

import edu.uci.ics.jung.algorithms.layout.GraphElementAccessor;
import edu.uci.ics.jung.algorithms.layout.Layout;

/**
 * Graph element accessor that can also pick a graph element (vertex or edge)
 * @param <V> vertex data type
 * @param <E> edge data type
 */
public interface EnhancedGraphElementAccessor<V, E> extends GraphElementAccessor<V, E> {
	/*-----------------------------
		Interface Methods
	-----------------------------*/
	GraphElement<V, E> getElement(Layout<V, E> layout, double x, double y);
}
