/*
 * Draws one graph edge as a connector between the shapes of its two endpoint vertices on the
 * current page. The call ends early on filtering, a missing vertex shape id, a missing shape or
 * master transformer, or a null shape or master. It then adds the connector, records its id in the
 * render context, and glues it to both vertex shapes. Finally it styles the connector's color, end
 * arrow, line weight, fill and routing from the context's edge transformers. Any exception is
 * logged, and the edge is left as far as it got.
 */
package com.melritix.lanet.client.core.topology.visio;

import com.aspose.diagram.Fill;
import com.aspose.diagram.Line;
import com.aspose.diagram.Page;
import com.aspose.diagram.Shape;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;
import edu.uci.ics.jung.graph.util.Pair;

import java.awt.BasicStroke;
import java.awt.Color;

import org.apache.commons.collections15.Transformer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VisioEdgeRenderer<V, E> implements VisioRenderer.EdgeRenderer<V, E> {
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void paintEdge(VisioRenderContext<V, E> vrc, Layout<V, E> layout, E e) {

		Graph<V, E> graph = layout.getGraph();

		if (!vrc.getEdgeIncludePredicate().evaluate(Context.getInstance(graph, e))) {
			return;
		}

		Pair<V> endpoints = graph.getEndpoints(e);
		V v1 = endpoints.getFirst();
		V v2 = endpoints.getSecond();

		if (!vrc.getVertexIncludePredicate().evaluate(Context.getInstance(graph, v1))
				|| !vrc.getVertexIncludePredicate().evaluate(Context.getInstance(graph, v2)))
			return;

		// Vertex shapes must already be on the page with their ids registered, so vertices have to
		// be rendered before edges.
		Long id1 = vrc.getShapeIndex(v1);
		Long id2 = vrc.getShapeIndex(v2);

		if (id1 == null) {
			LOGGER.error("Could not find vertex in diagram for topology vertex: " + v1);
			return;
		}

		if (id2 == null) {
			LOGGER.error("Could not find vertex in diagram for topology vertex: " + v2);
			return;
		}

		try {

			// A null transformer or a null shape skips the edge silently with no log entry, unlike
			// a missing master.
			Transformer<Context<Graph<V, E>, E>, Shape> shapeTransformer = vrc.getEdgeShapeTransformer();

			if (shapeTransformer == null) {
				return;
			}

			Shape shape = shapeTransformer.transform(Context.getInstance(graph, e));

			// if there is no edge to draw
			if (shape == null)
				return;

			Transformer<Context<Graph<V, E>, E>, String> masterTransformer = vrc.getEdgeMasterTransformer();

			if (masterTransformer == null) {
				LOGGER.error("edge master transformer is null");
				return;
			}

			String master = masterTransformer.transform(Context.getInstance(graph, e));

			if (master == null) {
				LOGGER.error("master for edge type " + e.getClass().getName() + " is null");
				return;
			}

			Page page = vrc.getCurrentPage();
			// The id is registered right after adding and before connecting. Even if connecting or
			// styling throws, the edge stays mapped to the added connector, and the label renderer
			// can still find it.
			long connectorId = page.addShape(shape, master);

			// add the edge id to the map with the visio id as value
			vrc.addShapeIndex(e, connectorId);

			// visio -- for dynamic connectors relative connection points in
			// the shapes are used
			page.connectShapesViaConnector(id1, 4, id2, 4, connectorId);

			// Styling is applied to the shape looked up by the new id, not to the template that
			// was passed to addShape.
			shape = page.getShapes().getShape(connectorId);

			Line line = shape.getLine();
			Transformer<E, Color> edgeDrawColorTransformer = vrc.getEdgeDrawColorTransformer();
			if (edgeDrawColorTransformer != null) {
				Color drawColor = edgeDrawColorTransformer.transform(e);
				if (drawColor != null) {
					line.getLineColor().setValue(VisioUtils.colorToHex(drawColor));
				}
			}

			// When this transformer exists, a null result writes 0 instead of leaving the end
			// arrow unchanged. With no transformer, the end arrow is not set at all.
			Transformer<Context<Graph<V, E>, E>, Integer> edgeArrowShapeTransformer = vrc.getEdgeArrowShapeTransformer();
			if (edgeArrowShapeTransformer != null) {
				Integer arrowShape = edgeArrowShapeTransformer.transform(Context.getInstance(graph, e));
				if (arrowShape != null) {
					line.getEndArrow().setValue(arrowShape);
				} else {
					line.getEndArrow().setValue(0);
				}
			}

			// A null arrow size leaves the end arrow size as it was.
			Transformer<E, Integer> edgeArrowSizeTransformer = vrc.getEdgeArrowSizeTransformer();
			if (edgeArrowSizeTransformer != null) {
				Integer arrowSize = edgeArrowSizeTransformer.transform(e);
				if (arrowSize != null) {
					line.getEndArrowSize().setValue(arrowSize);
				}
			}

			Transformer<E, BasicStroke> edgeStrokeTransformer = vrc.getEdgeStrokeTransformer();
			// Example: a stroke 2.0 wide gives a line weight of 2 / 144, about 0.0139.
			if (edgeStrokeTransformer != null) {
				BasicStroke stroke = edgeStrokeTransformer.transform(e);
				if (stroke != null) {
					// convert the stroke width to a Visio line weight
					line.getLineWeight().setValue(stroke.getLineWidth() / 144f);
				}
			}

			// fill color
			Transformer<E, Color> edgeFillColorTransformer = vrc.getEdgeFillColorTransformer();
			// With no transformer or a null color, the fill pattern is set to 0. Only a non-null
			// color sets pattern 1 and a foreground color in hex.
			Color fillColor = null;
			Fill fill = shape.getFill();
			if (edgeFillColorTransformer != null) {
				fillColor = edgeFillColorTransformer.transform(e);
			}
			if (fillColor != null) {
				fill.getFillPattern().setValue(1);
				fill.getFillForegnd().setValue(VisioUtils.colorToHex(fillColor));
			} else {
				fill.getFillPattern().setValue(0);
			}

			// Layout
			shape.getLayout().getShapeRouteStyle().setValue(2);

		} catch (Exception e1) {
			// Catches every exception from adding, connecting and styling, so it does not reach
			// the caller. The connector may stay on the page only partly styled.
			LOGGER.error("Error adding edge to topology", e1);
		}

	}
}
