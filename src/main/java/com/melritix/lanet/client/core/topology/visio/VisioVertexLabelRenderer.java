/*
 * Writes a vertex's label into the Visio shape already placed for that vertex on the current page.
 * labelVertex skips vertices rejected by the include predicate and finds the shape through the id
 * that VisioVertexRenderer recorded with addShapeIndex. It then appends the text runs and
 * character formats and sets formulas so Visio sizes and centres the text, so the vertex must be
 * painted on this page before it is labelled.
 */
package com.melritix.lanet.client.core.topology.visio;

import com.aspose.diagram.Char;
import com.aspose.diagram.CharCollection;
import com.aspose.diagram.FormatTxt;
import com.aspose.diagram.FormatTxtCollection;
import com.aspose.diagram.Page;
import com.aspose.diagram.Shape;
import com.aspose.diagram.TextXForm;
import com.aspose.diagram.Txt;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VisioVertexLabelRenderer<V, E> implements VisioRenderer.VertexLabelRenderer<V, E> {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public VisioRenderer.VertexLabelRenderer.Position getPosition() {
        return null;
    }

    @Override
    public VisioRenderer.VertexLabelRenderer.Positioner getPositioner() {
        return null;
    }

    @Override
    public void labelVertex(VisioRenderContext<V, E> vrc, Layout<V, E> layout, V v, Collection<FormatTxt> label, Collection<Char> format) {
        Graph<V, E> graph = layout.getGraph();
        // Excluded vertices get neither shape nor label, the same check VisioVertexRenderer makes
        // before painting.
        if (!vrc.getVertexIncludePredicate().evaluate(Context.<Graph<V, E>, V>getInstance(graph, v))) {
            return;
        }
        // get the Shape in this page which corresponds to the
        // vertex to be labelled; return if none is found
        Long id = vrc.getShapeIndex(v);
        // A null id means no shape was recorded for this vertex, for example when adding it failed
        // in the vertex renderer.
        if (id == null) {
            LOGGER.error("Could not find vertex in diagram for topology vertex: " + v);
            return;
        }
        Page page = vrc.getCurrentPage();
        Shape shape = page.getShapes().getShape(id.longValue());

        // add the label text to the shape
        FormatTxtCollection textCollection = shape.getText().getValue();
        for (FormatTxt text : label) {
            if (text instanceof Txt) {
                Txt txtComponent = ((Txt) text);
                // The empty run is changed in place to "n/a", so the caller's Txt object is
                // altered as well.
                if (txtComponent.getValue().isEmpty()) {
                    txtComponent.setText("n/a");
                }
                textCollection.add(txtComponent);
            } else {
                textCollection.add(text);
            }
        }

        // Character formats are appended after the text runs, in the order the collection yields
        // them.
        CharCollection charCollection = shape.getChars();
        for (Char f : format) {
            charCollection.add(f);
        }

        // set some UFE formulas for the text object in order to make
        // visio automatically display the label centered inside the
        // shape
        TextXForm xform = shape.getTextXForm();
        // Width follows the text and height its wrapped height at that width; pinning at the
        // shape's centre with the local pin at the block's centre puts the text centred, e.g. (1,
        // 0.5) in a 2 by 1 inch shape.
        xform.getTxtWidth().getUfe().setF("TEXTWIDTH(TheText)");
        xform.getTxtHeight().getUfe().setF("TEXTHEIGHT(TheText, TxtWidth)");
        xform.getTxtPinX().getUfe().setF("Width/2");
        xform.getTxtPinY().getUfe().setF("Height/2");
        xform.getTxtLocPinX().getUfe().setF("TxtWidth/2");
        xform.getTxtLocPinY().getUfe().setF("TxtHeight/2");
    }

    @Override
    public void setPosition(VisioRenderer.VertexLabelRenderer.Position position) {
    }

    @Override
    public void setPositioner(VisioRenderer.VertexLabelRenderer.Positioner positioner) {
    }

}
