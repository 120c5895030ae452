/*
 * Adds label text and character formatting to the connector shape that was already created for an
 * edge on the render context's current page. Edges that are filtered out, or whose endpoints are
 * filtered out, are skipped. Edges with no recorded shape id are logged and skipped, so this has
 * to run after the edge renderer has registered the edge with addShapeIndex.
 */
package com.melritix.lanet.client.core.topology.visio;

import com.aspose.diagram.Char;
import com.aspose.diagram.CharCollection;
import com.aspose.diagram.FormatTxt;
import com.aspose.diagram.FormatTxtCollection;
import com.aspose.diagram.Page;
import com.aspose.diagram.Shape;
import com.aspose.diagram.Txt;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;
import edu.uci.ics.jung.graph.util.Pair;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VisioEdgeLabelRenderer<V, E> implements VisioRenderer.EdgeLabelRenderer<V, E> {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void labelEdge(VisioRenderContext<V, E> vrc, Layout<V, E> layout, E e, Collection<FormatTxt> label, Collection<Char> format) {

		Graph<V, E> graph = layout.getGraph();

		if (!vrc.getEdgeIncludePredicate().evaluate(Context.getInstance(graph, e))) {
			return;
		}

		Pair<V> endpoints = graph.getEndpoints(e);
		V v1 = endpoints.getFirst();
		V v2 = endpoints.getSecond();

		if (!vrc.getVertexIncludePredicate().evaluate(Context.getInstance(graph, v1))
				|| !vrc.getVertexIncludePredicate().evaluate(Context.getInstance(graph, v2))) {
			return;
		}

		// This is the connector id stored when the edge was drawn.
		Long id = vrc.getShapeIndex(e);

		if (id == null) {
			LOGGER.error("Could not find edge in diagram for topology vertex: " + e);
			return;
		}

		Page page = vrc.getCurrentPage();

		Shape shape = page.getShapes().getShape(id);

		// Items are appended to the shape's existing text, so labelling the same edge twice
		// repeats the text.
		if (label != null) {
			FormatTxtCollection txtCollection = shape.getText().getValue();
			for (FormatTxt text : label) {
				if (text instanceof Txt) {
					Txt txtComponent = (Txt) text;
					// An empty Txt is rewritten in place to "n/a", which also changes the caller's
					// object.
					if (txtComponent.getValue().isEmpty()) {
						txtComponent.setText("n/a");
					}
					txtCollection.add(txtComponent);
				} else {
					txtCollection.add(text);
				}
			}
		}

		// Char rows are appended after any rows the shape already holds.
		if (format != null) {
			CharCollection charCollection = shape.getChars();
			for (Char f : format) {
				charCollection.add(f);
			}
		}

		shape.getTextXForm();
	}
}
