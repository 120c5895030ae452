package com.melritix.commons.jung.renderer;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;
import edu.uci.ics.jung.graph.util.Pair;
import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.renderers.BasicEdgeRenderer;
import edu.uci.ics.jung.visualization.transform.shape.GraphicsDecorator;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;

/**
 * Draws an edge only outside the shapes of its two vertices. EnhancedRenderer draws elements in
 * the graph's managed order, so an edge may come after its vertices; clipped this way it never
 * covers them, and it shows only between them, as its label does.
 */
public class EnhancedEdgeRenderer<V, E> extends BasicEdgeRenderer<V, E> {
	/*-----------------------------
		Public Methods
	-----------------------------*/
	@Override
	public void paintEdge(final RenderContext<V, E> rc, final Layout<V, E> layout, final E e) {
		final GraphicsDecorator g = rc.getGraphicsContext();
		final Graph<V, E> graph = layout.getGraph();
		final Pair<V> endpoints = graph.getEndpoints(e);

		final Shape oldClip = g.getClip();
		// Without a clip everything may be drawn, which a very large rectangle stands for.
		final Area clip = new Area(oldClip != null ? oldClip : new Rectangle(Integer.MIN_VALUE / 2, Integer.MIN_VALUE / 2, Integer.MAX_VALUE, Integer.MAX_VALUE));

		subtractVertexShape(rc, layout, graph, endpoints.getFirst(), clip);
		subtractVertexShape(rc, layout, graph, endpoints.getSecond(), clip);

		g.setClip(clip);
		try {
			super.paintEdge(rc, layout, e);
		} finally {
			g.setClip(oldClip);
		}
	}

	/*-----------------------------
		Private Methods
	-----------------------------*/
	private void subtractVertexShape(final RenderContext<V, E> rc, final Layout<V, E> layout, final Graph<V, E> graph, final V v, final Area clip) {
		// A vertex that is not drawn does not hide its edge either.
		if (!rc.getVertexIncludePredicate().evaluate(Context.<Graph<V, E>, V>getInstance(graph, v))) {
			return;
		}

		final Shape shape = rc.getVertexShapeTransformer().transform(v);
		if (shape == null) {
			return;
		}

		// Same placement as the vertex renderer: the shape is centered on the vertex position
		// after the layout layer transform.
		final Point2D p = rc.getMultiLayerTransformer().transform(Layer.LAYOUT, layout.transform(v));
		clip.subtract(new Area(AffineTransform.getTranslateInstance(p.getX(), p.getY()).createTransformedShape(shape)));
	}
}
