/*
 * Forwards every vertex style query unchanged to a required parent style, passing the same context
 * through. Because the class and its getters are not final, a subclass can override single getters
 * and keep this forwarding for the rest.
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

public class DelegatingVisioVertexStyle<V> implements VisioVertexStyle<V> {

    /**
     * Set once in the constructor and never null, so the getters need no null check.
     */
    private final VisioVertexStyle<? super V> parent;

    /**
     * Rejects null with IllegalArgumentException at construction time. Without this check, each
     * getter call would fail later with a NullPointerException.
     */
    public DelegatingVisioVertexStyle(VisioVertexStyle<? super V> parent) {
        if (parent == null) {
            throw new IllegalArgumentException("parent is null");
        }
        this.parent = parent;
    }

    @Override
    public Color getDrawColor(VisioStyleContext<? extends V> context) {
        return parent.getDrawColor(context);
    }

    @Override
    public Color getFillColor(VisioStyleContext<? extends V> context) {
        return parent.getFillColor(context);
    }

    @Override
    public Collection<Char> getLabelFormat(VisioStyleContext<? extends V> context) {
        return parent.getLabelFormat(context);
    }

    @Override
    public BasicStroke getStroke(VisioStyleContext<? extends V> context) {
        return parent.getStroke(context);
    }

    @Override
    public Collection<FormatTxt> getLabelText(VisioStyleContext<? extends V> context) {
        return parent.getLabelText(context);
    }

    @Override
    public Renderer.VertexLabel.Position getPosition(VisioStyleContext<? extends V> context) {
        return parent.getPosition(context);
    }

    @Override
    public Shape getVisioShape(VisioStyleContext<? extends V> context) {
        return parent.getVisioShape(context);
    }

    @Override
    public String getVisioMaster(VisioStyleContext<? extends V> context) {
        return parent.getVisioMaster(context);
    }

    @Override
    public Collection<Prop> getProperties(VisioStyleContext<? extends V> context) {
        return parent.getProperties(context);
    }

}
