/*
 * Routes each vertex to one of two layouts according to the subclass's evaluate method, sending
 * position reads and writes to the chosen layout, while init, releaseView, startIteration and
 * resetLayout go to both.
 */
package com.melritix.commons.jung.layout;

import com.melritix.commons.geom.Vector2D;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.Dimension;

public abstract class SwitchedVertexLayout<V, E, U extends V> implements VertexLayout<V, E, U> {

	private final VertexLayout<V, E, U> trueLayout;
	private final VertexLayout<V, E, U> falseLayout;


	public SwitchedVertexLayout(final VertexLayout<V, E, U> trueLayout, final VertexLayout<V, E, U> falseLayout) {
		if(trueLayout == null) {
			throw new IllegalArgumentException("trueLayout is null");
		}
		if(falseLayout == null) {
			throw new IllegalArgumentException("falseLayout is null");
		}
		this.trueLayout = trueLayout;
		this.falseLayout = falseLayout;
	}


	@Override
	public void init(final VertexLayout<V, E, V> parentLayout, final Graph<V, E> graph, final RenderContext<V, E> renderContext, final VisualizationViewer<V, E> view, final Dimension size) {
		// Both layouts receive the same parent, graph, context, view and size, whichever vertices
		// they end up serving.
		trueLayout.init(parentLayout, graph, renderContext, view, size);
		falseLayout.init(parentLayout, graph, renderContext, view, size);
	}


	@Override
	public void releaseView() {
		trueLayout.releaseView();
		falseLayout.releaseView();
	}


	/**
	 * If the answer for a vertex changes between a setPosition and a later getPosition, the read
	 * goes to the other layout, not the one that stored the value.
	 */
	protected abstract boolean evaluate(final U vertex);


	@Override
	public Vector2D getPosition(final U vertex) {
		return evaluate(vertex) ? trueLayout.getPosition(vertex) : falseLayout.getPosition(vertex);
	}


	@Override
	public void setPosition(final U vertex, final Vector2D position) {
		if(evaluate(vertex)) {
			trueLayout.setPosition(vertex, position);
		}
		else {
			falseLayout.setPosition(vertex, position);
		}
	}


	@Override
	public void startIteration() {
		trueLayout.startIteration();
		falseLayout.startIteration();
	}


	@Override
	public void resetLayout() {
		trueLayout.resetLayout();
		falseLayout.resetLayout();
	}

}
