/*
 * Declares what a per-vertex style supplies for Visio export: colours, stroke, label text and
 * formats, label position, custom properties, and the shape and master to draw with.
 * VisioVertexStyleSet wraps each getter in a transformer that builds a fresh VisioStyleContext per
 * call.
 */
package com.melritix.lanet.client.core.topology.visio;

import com.aspose.diagram.Char;
import com.aspose.diagram.FormatTxt;
import com.aspose.diagram.Prop;
import com.aspose.diagram.Shape;

import edu.uci.ics.jung.visualization.renderers.Renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Collection;

public interface VisioVertexStyle<V> {

    public Color getDrawColor(VisioStyleContext<? extends V> context);

    public Color getFillColor(VisioStyleContext<? extends V> context);

    public Collection<Char> getLabelFormat(VisioStyleContext<? extends V> context);

    public BasicStroke getStroke(VisioStyleContext<? extends V> context);

    public Collection<FormatTxt> getLabelText(VisioStyleContext<? extends V> context);

    public Collection<Prop> getProperties(VisioStyleContext<? extends V> context);

    public Renderer.VertexLabel.Position getPosition(VisioStyleContext<? extends V> context);

    /**
     * A null shape makes VisioVertexRenderer skip the vertex.
     */
    public Shape getVisioShape(VisioStyleContext<? extends V> context);

    public String getVisioMaster(VisioStyleContext<? extends V> context);

}
