package com.melritix.commons.jung.style;

import edu.uci.ics.jung.visualization.renderers.Renderer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * The vertex style controls how a vertex, its label, icon, tooltip, and popup menu components
 * are rendered on a graph's visualization.
 * 
 * @see VertexStyleSet
 */
public interface VertexStyle<V> {

    /**
     * Returns a paint used to draw the outline of an associated vertex.
     * 
     * @see RenderContext#setVertexDrawPaintTransformer(org.apache.commons.collections15.Transformer)
     */
    Paint getDrawPaint(StyleContext<? extends V> context);

    /**
     * Returns a paint used to fill an associated vertex.
     * 
     * @see RenderContext#setVertexFillPaintTransformer(org.apache.commons.collections15.Transformer)
     */
    Paint getFillPaint(StyleContext<? extends V> context);

    /**
     * Returns a font used to draw an associated vertex label text.
     * 
     * @see RenderContext#setVertexFontTransformer(org.apache.commons.collections15.Transformer)
     */
    Font getFont(StyleContext<? extends V> context);

    /**
     * Returns an icon used to decorate an associated vertex.
     * 
     * @see RenderContext#setVertexIconTransformer(org.apache.commons.collections15.Transformer)
     */
    Icon getIcon(StyleContext<? extends V> context);

    /**
     * Returns a shape used to draw an associated vertex.
     * 
     * @see RenderContext#setVertexShapeTransformer(org.apache.commons.collections15.Transformer)
     */
    Shape getShape(StyleContext<? extends V> context);

    /**
     * Returns a stroke used to draw the outline of an associated vertex.
     * 
     * @see RenderContext#setVertexStrokeTransformer(org.apache.commons.collections15.Transformer)
     */
    Stroke getStroke(StyleContext<? extends V> context);

    /**
     * Returns a vertex label text.
     * 
     * @see RenderContext#setVertexLabelTransformer(org.apache.commons.collections15.Transformer)
     */
    String getLabelText(StyleContext<? extends V> context);

    /**
     * The three label colours are read only by the label renderer that
     * VertexStyleSet.installRenderers sets. Installing transformers alone leaves them unused.
     */
    Color getLabelForegroundColor(StyleContext<? extends V> context);

    Color getLabelBackgroundColor(StyleContext<? extends V> context);

    Color getLabelShadowColor(StyleContext<? extends V> context);

    /**
     * Returns a tooltip text for an associated vertex.
     */
    String getToolTipText(StyleContext<? extends V> context);

    /**
     * Consulted only when the view is a GraphView; on other viewers this component is never
     * requested.
     */
    JComponent getToolTipComponent(StyleContext<? extends V> context);

    /**
     * Like the tooltip component, used only when the view is a GraphView.
     */
    JComponent getPopupComponent(StyleContext<? extends V> context);

    /**
     * Returns the position of an associated vertex label.
     */
    Renderer.VertexLabel.Position getPosition(StyleContext<? extends V> context);
}
