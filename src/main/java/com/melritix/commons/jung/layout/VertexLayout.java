/*
 * Defines a per-vertex position store: init receives the parent layout, graph, render context,
 * view and size, and positions are read and written as a Vector2D for each vertex of type U, with
 * startIteration and resetLayout hooks.
 */
package com.melritix.commons.jung.layout;

import com.melritix.commons.geom.Vector2D;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.Dimension;

public interface VertexLayout<V, E, U extends V> {

	void init(final VertexLayout<V, E, V> parentLayout, final Graph<V, E> graph, final RenderContext<V, E> renderContext, final VisualizationViewer<V, E> view, final Dimension size);

	void releaseView();

	Vector2D getPosition(final U vertex);

	void setPosition(final U vertex, final Vector2D position);

	void startIteration();

	void resetLayout();

}
