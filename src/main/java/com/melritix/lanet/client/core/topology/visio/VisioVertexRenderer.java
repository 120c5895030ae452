/*
 * Turns one vertex into a Visio shape on the page held by the render context. Shape, master name,
 * colours, stroke and custom properties come from transformers stored in the VisioRenderContext,
 * and the position comes from the layout. Once styled, the shape is added under its master and its
 * id is recorded against the vertex, which is how VisioVertexLabelRenderer later finds the shape
 * to label.
 */
package com.melritix.lanet.client.core.topology.visio;

import com.aspose.diagram.Prop;
import com.aspose.diagram.PropCollection;
import com.aspose.diagram.Shape;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.Collection;

import org.apache.commons.collections15.Transformer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VisioVertexRenderer<V, E> implements VisioRenderer.VertexRenderer<V, E> {

    private final static Logger LOGGER = LogManager.getLogger();

    @Override
    public void paintVertex(VisioRenderContext<V, E> rc,
                            Layout<V, E> layout, V v) {
        Graph<V, E> graph = layout.getGraph();
        if (rc.getVertexIncludePredicate().evaluate(Context.<Graph<V, E>, V>getInstance(graph, v))) {
            doPaintVertex(rc, v, layout);
        }
    }

    /**
     * Returns without adding anything when there is no shape transformer, it yields null, or the
     * master name is null; such a vertex also gets no label later.
     */
    protected void doPaintVertex(VisioRenderContext<V, E> rc, V v, Layout<V, E> layout) {

        Shape shape = null;
        // create the shape using the shape transformer, if one is set
        Transformer<V, Shape> shapeTransformer;
        if ((shapeTransformer = rc.getVertexVisioShapeTransformer()) != null) {
            shape = shapeTransformer.transform(v);
        }

        if (shape == null) {
            return;
        }

        String masterName = rc.getVertexVisioMasterTransformer().transform(v);

        if (masterName == null) {
            LOGGER.error("Master is null for shape " + v);
            return;
        }

        // set xform values
        Point2D p = layout.transform(v);
        // layout positions are in pixels; Visio needs inches,
        // so convert using 144 pixels per inch
        double x = p.getX() / 144.0;
        // For example a layout point (288, 144) becomes PinX 2.0 and, after the inversion below,
        // PinY -1.0.
        double y = p.getY() / 144.0;

        // Layout y grows downward while Visio page y grows upward, so negating keeps the drawing's
        // vertical order.
        shape.getXForm().getPinX().setValue(x);
        // invert the y coordinate
        shape.getXForm().getPinY().setValue(-y);

        Transformer<V, Color> fillColorTransformer = rc.getVertexFillColorTransformer();
        Color fillColor;

        if (fillColorTransformer != null && (fillColor = fillColorTransformer.transform(v)) != null) {
            String fillColorHex = VisioUtils.colorToHex(fillColor);
            shape.getFill().getFillForegnd().setValue(fillColorHex);
            // Java alpha runs from 0 (clear) to 255 (opaque) and Visio transparency from 0
            // (opaque) to 1, so alpha 255 gives 0 and alpha 51 gives 0.8; pattern 1 makes the fill
            // solid.
            shape.getFill().getFillForegndTrans().setValue(1 - ((double) fillColor.getAlpha()) / 255d);
            shape.getFill().getFillPattern().setValue(1);
        }

        Transformer<V, Color> drawColorTransformer = rc.getVertexDrawColorTransformer();

        Color drawColor;
        if (drawColorTransformer!= null && (drawColor = drawColorTransformer.transform(v)) != null) {
            // The stroke only decides whether the line colour is applied; its width and dash are
            // not copied.
            BasicStroke drawStroke = rc.getVertexStrokeTransformer().transform(v);
            if (drawStroke != null) {
                shape.getLine().getLineColor().setValue(VisioUtils.colorToHex(drawColor));
            }
        }

        // finally, add properties to the shape, if necessary
        Transformer<V, Collection<Prop>> propsTransformer = rc.getVertexPropertiesTransformer();

        if (propsTransformer != null) {
            PropCollection propCollection = shape.getProps();
            Collection<Prop> props;
            if((props = propsTransformer.transform(v)) != null) {
                for (Prop prop : props) {
                    propCollection.add(prop);
                }
            }
        }

        shape.getXForm1D().setDel(1);

        // If adding fails the error is logged and no index is recorded, so the label renderer
        // later reports the vertex as missing and skips its label.
        try {
            long shapeId = rc.addShape(shape, masterName);
            rc.addShapeIndex(v, shapeId);
        } catch (Exception e) {
            LOGGER.error("Error adding shape", e);
        }
    }
}
