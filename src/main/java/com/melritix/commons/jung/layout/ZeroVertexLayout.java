/*
 * Gives every vertex the zero vector as its position and ignores all other calls, so it keeps no
 * state. One raw-typed instance is shared by every parameterization.
 */
package com.melritix.commons.jung.layout;

import com.melritix.commons.geom.Vector2D;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.Dimension;

public final class ZeroVertexLayout<V, E, U extends V> implements VertexLayout<V, E, U> {
	/*-----------------------------
		Static Attributes
	-----------------------------*/
	private static final ZeroVertexLayout INSTANCE = new ZeroVertexLayout();
	
	/*-----------------------------
		Static Methods
	-----------------------------*/
	public static <V, E, U extends V> ZeroVertexLayout<V, E, U> getInstance() {
		// The unchecked return of the shared raw instance is harmless because nothing here uses V,
		// E or U at run time.
		return INSTANCE;
	}
	
	/*-----------------------------
		Interface Methods
	-----------------------------*/
	@Override
	public void init(final VertexLayout<V, E, V> parentLayout, final Graph<V, E> graph, final RenderContext<V, E> renderContext, final VisualizationViewer<V, E> view, final Dimension size) {}

	@Override
	public void releaseView() {}

	@Override
	public Vector2D getPosition(final U vertex) {
		return Vector2D.ZERO;
	}

	/**
	 * Positions are discarded, so reading a position back after setting it still gives the zero
	 * vector.
	 */
	@Override
	public void setPosition(final U vertex, final Vector2D position) {}

	@Override
	public void startIteration() {}

	@Override
	public void resetLayout() {}
}
