/*
 * Answers every EdgeStyle lookup by passing the same context to one fixed parent and returning its
 * result unchanged, including the label closeness and the four arrow attributes. It holds no state
 * beyond that parent. Because the class and its methods are not final, a subclass can override
 * chosen lookups and keep forwarding for the rest.
 */
package com.melritix.commons.jung.style;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

import javax.swing.JComponent;

public class DelegatingEdgeStyle<E> implements EdgeStyle<E> {

    /**
     * Final and checked in the constructor, so it is non-null for the object's whole life.
     */
    private final EdgeStyle<? super E> parent;

    /**
     * Throws IllegalArgumentException on null, which is why no getter needs a null check.
     */
    public DelegatingEdgeStyle(EdgeStyle<? super E> parent) {
        if (parent == null) {
            throw new IllegalArgumentException("parent is null");
        }
        this.parent = parent;
    }

    @Override
    public Paint getDrawPaint(StyleContext<? extends E> context) {
        return parent.getDrawPaint(context);
    }

    @Override
    public Paint getFillPaint(StyleContext<? extends E> context) {
        return parent.getFillPaint(context);
    }


    @Override
    public Font getFont(StyleContext<? extends E> context) {
        return parent.getFont(context);
    }

    @Override
    public Shape getShape(StyleContext<? extends E> context) {
        return parent.getShape(context);
    }

    @Override
    public Stroke getStroke(StyleContext<? extends E> context) {
        return parent.getStroke(context);
    }

    @Override
    public String getLabelText(StyleContext<? extends E> context) {
        return parent.getLabelText(context);
    }

    /**
     * Returns the parent's Number without unboxing it, so a null from the parent passes through.
     */
    @Override
    public Number getLabelCloseness(StyleContext<? extends E> context) {
        return parent.getLabelCloseness(context);
    }

    @Override
    public String getToolTipText(StyleContext<? extends E> context) {
        return parent.getToolTipText(context);
    }

    @Override
    public JComponent getToolTipComponent(StyleContext<? extends E> context) {
        return parent.getToolTipComponent(context);
    }

    @Override
    public JComponent getPopupComponent(StyleContext<? extends E> context) {
        return parent.getPopupComponent(context);
    }

    /**
     * The arrow lookups are forwarded in the same way as the edge body lookups.
     */
    @Override
    public Paint getArrowDrawPaint(StyleContext<? extends E> context) {
        return parent.getArrowDrawPaint(context);
    }

    @Override
    public Paint getArrowFillPaint(StyleContext<? extends E> context) {
        return parent.getArrowFillPaint(context);
    }

    @Override
    public Shape getArrowShape(StyleContext<? extends E> context) {
        return parent.getArrowShape(context);
    }

    @Override
    public Stroke getArrowStroke(StyleContext<? extends E> context) {
        return parent.getArrowStroke(context);
    }

}
