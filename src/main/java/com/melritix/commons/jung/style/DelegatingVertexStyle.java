/*
 * Answers every VertexStyle lookup by passing the context to one fixed, non-null parent and
 * returning its result unchanged. It holds no state and adds no fallback of its own, unlike a
 * cascading style. Because the class and its methods are not final, a subclass can override single
 * lookups, such as one color or the label position, and inherit forwarding for all the others.
 */
package com.melritix.commons.jung.style;

import edu.uci.ics.jung.visualization.renderers.Renderer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

import javax.swing.Icon;
import javax.swing.JComponent;

public class DelegatingVertexStyle<V> implements VertexStyle<V> {

    /**
     * Final and checked in the constructor, so every getter can call it without a null check.
     */
    private final VertexStyle<? super V> parent;

    /**
     * Rejects a null parent with IllegalArgumentException, so a missing parent fails at
     * construction rather than at the first lookup.
     */
    public DelegatingVertexStyle(VertexStyle<? super V> parent) {
        if (parent == null) {
            throw new IllegalArgumentException("parent is null");
        }
        this.parent = parent;
    }

    @Override
    public Paint getDrawPaint(StyleContext<? extends V> context) {
        return parent.getDrawPaint(context);
    }

    @Override
    public Paint getFillPaint(StyleContext<? extends V> context) {
        return parent.getFillPaint(context);
    }

    @Override
    public Font getFont(StyleContext<? extends V> context) {
        return parent.getFont(context);
    }

    @Override
    public Icon getIcon(StyleContext<? extends V> context) {
        return parent.getIcon(context);
    }

    @Override
    public Shape getShape(StyleContext<? extends V> context) {
        return parent.getShape(context);
    }

    @Override
    public Stroke getStroke(StyleContext<? extends V> context) {
        return parent.getStroke(context);
    }

    @Override
    public String getLabelText(StyleContext<? extends V> context) {
        return parent.getLabelText(context);
    }

    /**
     * Each label color is forwarded on its own; none is derived from another.
     */
    @Override
    public Color getLabelForegroundColor(StyleContext<? extends V> context) {
        return parent.getLabelForegroundColor(context);
    }

    @Override
    public Color getLabelBackgroundColor(StyleContext<? extends V> context) {
        return parent.getLabelBackgroundColor(context);
    }

    @Override
    public Color getLabelShadowColor(StyleContext<? extends V> context) {
        return parent.getLabelShadowColor(context);
    }

    @Override
    public String getToolTipText(StyleContext<? extends V> context) {
        return parent.getToolTipText(context);
    }

    @Override
    public JComponent getToolTipComponent(StyleContext<? extends V> context) {
        return parent.getToolTipComponent(context);
    }

    @Override
    public JComponent getPopupComponent(StyleContext<? extends V> context) {
        return parent.getPopupComponent(context);
    }

    /**
     * Returns whatever JUNG label position the parent gives, including null.
     */
    @Override
    public Renderer.VertexLabel.Position getPosition(StyleContext<? extends V> context) {
        return parent.getPosition(context);
    }

}
