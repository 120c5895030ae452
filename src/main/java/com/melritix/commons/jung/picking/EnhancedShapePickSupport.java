package com.melritix.commons.jung.picking;

import com.melritix.commons.collection.OrderedCollection;
import com.melritix.commons.jung.graph.GraphElement;
import com.melritix.commons.jung.graph.ManagedOrderGraph;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.VisualizationServer;
import edu.uci.ics.jung.visualization.picking.ShapePickSupport;

import java.awt.Shape;
import java.util.Collection;

/**
 * Wraps Jung's ShapePickSupport and adds getElement, which picks one element when a vertex and an
 * edge overlap at the point.
 */
public class EnhancedShapePickSupport<V, E> implements EnhancedGraphElementAccessor<V, E> {
	/*-----------------------------
		Private Members
	-----------------------------*/
	private final ShapePickSupport<V, E> pickSupport;

	/*-----------------------------
		Public Constructors
	-----------------------------*/
	/**
	 * Constructor wrapping a Jung view.
	 * @param view the Jung view to wrap
	 * @see ShapePickSupport#ShapePickSupport(VisualizationServer)
	 */
	public EnhancedShapePickSupport(final VisualizationServer<V, E> view) {
		// Check the view
		if (view == null) throw new IllegalArgumentException("view is null");
		
		// Build the internal shape pick support
		pickSupport = new ShapePickSupport<V, E>(view);
		// HIGHEST makes the inner picker return the element drawn last, i.e. the topmost one, when
		// several shapes overlap.
		pickSupport.setStyle(ShapePickSupport.Style.HIGHEST);
	}

	/*-----------------------------
		Public Methods
	-----------------------------*/
	public void setPickSize(final float pickSize) {
		pickSupport.setPickSize(pickSize);
	}

	public float getPickSize() {
		return pickSupport.getPickSize();
	}

	/*-----------------------------
		Interface Methods
	-----------------------------*/
	@Override
	public GraphElement<V, E> getElement(final Layout<V, E> layout, final double x, final double y) {
		// Fetch the picked vertex
		final V vertex = getVertex(layout, x, y);

		// Fetch the picked edge
		final E edge = getEdge(layout, x, y);

		// check if a vertex or an edge was picked
		if (vertex == null && edge == null)
			return null;
		// Only one kind was hit, so there is nothing to arbitrate.
		if (vertex == null)
			return new GraphElement<V, E>(null, edge);
		if (edge == null)
			return new GraphElement<V, E>(vertex, null);
		
		// Check if the graph manages the drawing order
		final Graph<V, E> graph = layout.getGraph();
		// When both are hit, the managed drawing order decides. EnhancedRenderer draws in this
		// order, so the later element is the one visible on top.
		if (graph instanceof ManagedOrderGraph) {
			// Get the elements in the managed drawing order
			final ManagedOrderGraph<V, E> orderedGraph = (ManagedOrderGraph<V, E>) graph;
			final OrderedCollection<GraphElement<V, E>> elements = orderedGraph.getElements();
			
			// Transform the vertex to a graph element
			final GraphElement<V, E> vertexElement = new GraphElement<V, E>(vertex, null);
			
			// Transform the edge to a graph element
			final GraphElement<V, E> edgeElement = new GraphElement<V, E>(null, edge);
			
			// Get the index in the managed drawing order
			final int vertexIndex = elements.indexOf(vertexElement);
			// indexOf gives -1 for a missing element. Equal indices, including both missing, pick
			// the vertex.
			final int edgeIndex = elements.indexOf(edgeElement);
			
			// Compare the indices
			return edgeIndex > vertexIndex ? edgeElement : vertexElement;
		}
		
		// Return the picked vertex by default
		return new GraphElement<V, E>(vertex, null);
	}

	@Override
	public V getVertex(final Layout<V, E> layout, final double x, final double y) {
		return pickSupport.getVertex(layout, x, y);
	}

	@Override
	public Collection<V> getVertices(final Layout<V, E> layout, final Shape shape) {
		return pickSupport.getVertices(layout, shape);
	}

	@Override
	public E getEdge(final Layout<V, E> layout, final double x, final double y) {
		return pickSupport.getEdge(layout, x, y);
	}
}
