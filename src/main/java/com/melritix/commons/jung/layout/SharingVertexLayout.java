/*
 * Forwards position reads and writes, startIteration and resetLayout to one shared VertexLayout,
 * so every wrapper around the same layout sees and changes the same positions. init and
 * releaseView are not forwarded, so the shared layout is not initialized or released through this
 * wrapper.
 */
package com.melritix.commons.jung.layout;

import com.melritix.commons.geom.Vector2D;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.Dimension;

public class SharingVertexLayout<V, E, U extends V> implements VertexLayout<V, E, U> {

	private final VertexLayout<V, E, U> sharedLayout;


	public SharingVertexLayout(final VertexLayout<V, E, U> sharedLayout) {
		if(sharedLayout == null) {
			throw new IllegalArgumentException("sharedLayout is null");
		}
		this.sharedLayout = sharedLayout;
	}


	@Override
	public void init(final VertexLayout<V, E, V> parentLayout, final Graph<V, E> graph, final RenderContext<V, E> renderContext, final VisualizationViewer<V, E> view, final Dimension size) {
	}


	@Override
	public void releaseView() {
	}


	@Override
	public Vector2D getPosition(final U vertex) {
		return sharedLayout.getPosition(vertex);
	}


	@Override
	public void setPosition(final U vertex, final Vector2D position) {
		sharedLayout.setPosition(vertex, position);
	}


	@Override
	public void startIteration() {
		sharedLayout.startIteration();
	}


	@Override
	public void resetLayout() {
		// Resets the shared layout, which affects every wrapper around it.
		sharedLayout.resetLayout();
	}

}
