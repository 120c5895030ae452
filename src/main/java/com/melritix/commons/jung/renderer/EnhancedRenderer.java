package com.melritix.commons.jung.renderer;

import com.melritix.commons.collection.OrderedCollection;
import com.melritix.commons.jung.graph.GraphElement;
import com.melritix.commons.jung.graph.ManagedOrderGraph;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.renderers.BasicRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * For graphs that manage drawing order, draws each element followed by its label in that order, so
 * later elements cover earlier ones.
 */
public class EnhancedRenderer<V, E> extends BasicRenderer<V, E> {
	/*-----------------------------
		Static Attributes
	-----------------------------*/
	/** Logger */
	@SuppressWarnings("unused")
	private static final Logger LOGGER = LogManager.getLogger();
	
	/*-----------------------------
		Public Methods
	-----------------------------*/
	@Override
	public void render(final RenderContext<V, E> renderContext, final Layout<V, E> layout) {
		// Fetch the graph from the layout
		final Graph<V, E> graph = layout.getGraph();
		// Other graphs keep Jung's default order of edges first, then vertices.
		if (!(graph instanceof ManagedOrderGraph)) {
			super.render(renderContext, layout);
			return;
		}
		
		// Get the elements in the managed drawing order
		final ManagedOrderGraph<V, E> orderedGraph = (ManagedOrderGraph<V, E>) graph;
		// EnhancedShapePickSupport uses this same order to decide which overlapping element is on
		// top.
		final OrderedCollection<GraphElement<V, E>> elements = orderedGraph.getElements();
		
		// For all graph elements
		for (GraphElement<V, E> element : elements) {
			// Check if the element is a vertex
			if (element.isVertex()) {
				// Get the vertex
				final V vertex = element.getVertex();
				
				// Render the vertex
				renderVertex(renderContext, layout, vertex);
				
				// Render the vertex label
				renderVertexLabel(renderContext, layout, vertex);
			} else {
				// Get the edge
				final E edge = element.getEdge();
				
				// Render the edge
				renderEdge(renderContext, layout, edge);
				
				// Render the edge label
				renderEdgeLabel(renderContext, layout, edge);
			}
		}
	}
}
