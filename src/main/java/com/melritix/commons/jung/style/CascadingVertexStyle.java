/*
 * Resolves each vertex style attribute (draw and fill paint, font, icon, shape, stroke, label text
 * and colors, tooltip text and component, popup component, label position) for a given
 * StyleContext. Each getter first asks that attribute's own transformer, and only when the answer
 * is null falls back to the parent style, and only if cascading is on for that attribute. Each
 * attribute has four setter overloads: plain values are wrapped in a ConstantTransformer, and the
 * overloads without a flag turn cascading on. Attributes never read each other's transformer or
 * flag, so each one is configured and resolved on its own.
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

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.functors.ConstantTransformer;

/**
 * The parent is typed VertexStyle<? super V>, so a style written for a supertype of the vertex
 * type can act as the fallback. If the parent is itself a CascadingVertexStyle, a lookup walks up
 * the chain until some level yields a non-null value or has cascading off for that attribute.
 */
public class CascadingVertexStyle<V> implements VertexStyle<V> {

    /**
     * Null means there is no fallback. Getters read this field on every call, so a parent set or
     * replaced later through setParent applies to the next lookup.
     */
    private VertexStyle<? super V> parent;

    /**
     * A null transformer means the attribute is not set at this level. A transformer that returns
     * null for some contexts has the same effect for those contexts only, so it can style selected
     * vertices and leave the rest to the parent.
     */
    private Transformer<? super StyleContext<? extends V>, ? extends Paint> drawPaintTransformer;
    private Transformer<? super StyleContext<? extends V>, ? extends Paint> fillPaintTransformer;
    private Transformer<? super StyleContext<? extends V>, ? extends Font> fontTransformer;
    private Transformer<? super StyleContext<? extends V>, ? extends Icon> iconTransformer;
    private Transformer<? super StyleContext<? extends V>, ? extends Shape> shapeTransformer;
    private Transformer<? super StyleContext<? extends V>, ? extends Stroke> strokeTransformer;
    private Transformer<? super StyleContext<? extends V>, ? extends String> labelTextTransformer;
    private Transformer<? super StyleContext<? extends V>, ? extends Color> labelForegroundColorTransformer;
    private Transformer<? super StyleContext<? extends V>, ? extends Color> labelBackgroundColorTransformer;
    private Transformer<? super StyleContext<? extends V>, ? extends Color> labelShadowColorTransformer;
    private Transformer<? super StyleContext<? extends V>, ? extends String> tooltipTextTransformer;
    private Transformer<? super StyleContext<? extends V>, ? extends JComponent> popupComponentTransformer;
    private Transformer<? super StyleContext<? extends V>, ? extends JComponent> tooltipComponentTransformer;
    private Transformer<? super StyleContext<? extends V>, ? extends Renderer.VertexLabel.Position> positionTransformer;

    /**
     * All flags start true. A false flag makes the getter return a null local result as it is,
     * which hides whatever the parent would supply for that attribute.
     */
    private boolean cascadeDrawPaint = true;
    private boolean cascadeFillPaint = true;
    private boolean cascadeFont = true;
    private boolean cascadeIcon = true;
    private boolean cascadeShape = true;
    private boolean cascadeStroke = true;
    private boolean cascadeLabelText = true;
    private boolean cascadeLabelForegroundColor = true;
    private boolean cascadeLabelBackgroundColor = true;
    private boolean cascadeLabelShadowColor = true;
    private boolean cascadeTooltipText = true;
    private boolean cascadeTooltipComponent = true;
    private boolean cascadePopupComponent = true;
    private boolean cascadePosition = true;

    /**
     * With no parent, a getter returns only what this instance's own transformer yields, or null,
     * until setParent is called.
     */
    public CascadingVertexStyle() {
    }

    /**
     * Unlike the delegating styles, a null parent is accepted here and simply disables fallback.
     */
    public CascadingVertexStyle(VertexStyle<? super V> parent) {
        this.parent = parent;
    }

    /**
     * Returns this so the call can be chained with the attribute setters.
     */
    public CascadingVertexStyle<V> setParent(VertexStyle<? super V> parent) {
        this.parent = parent;
        return this;
    }

    /**
     * Wraps the value in a ConstantTransformer, which returns the same value for every context.
     * Passing null therefore makes every lookup fall through to the parent.
     */
    public CascadingVertexStyle<V> setDrawPaint(Paint drawPaint) {
        return setDrawPaint(new ConstantTransformer<Paint>(drawPaint), true);
    }

    /**
     * Example: setDrawPaint(null, false) stores a transformer that always yields null and turns
     * cascading off, so getDrawPaint returns null even when the parent has a draw paint. This
     * blocks inheritance of that attribute.
     */
    public CascadingVertexStyle<V> setDrawPaint(Paint drawPaint, boolean cascade) {
        return setDrawPaint(new ConstantTransformer<Paint>(drawPaint), cascade);
    }

    /**
     * Keeps cascading on, so contexts for which the transformer returns null still get the
     * parent's paint.
     */
    public CascadingVertexStyle<V> setDrawPaint(Transformer<? super StyleContext<? extends V>, ? extends Paint> drawPaintTransformer) {
        return setDrawPaint(drawPaintTransformer, true);
    }

    /**
     * Every draw paint overload ends here. The transformer and the flag are always replaced
     * together, so a later call without a flag resets cascading to true. Passing a null
     * transformer clears the local setting.
     */
    public CascadingVertexStyle<V> setDrawPaint(Transformer<? super StyleContext<? extends V>, ? extends Paint> drawPaintTransformer, boolean cascade) {
        this.drawPaintTransformer = drawPaintTransformer;
        cascadeDrawPaint = cascade;
        return this;
    }

    /**
     * Follows the same pattern as the draw paint setters: the value is wrapped as a constant and
     * cascading is turned on.
     */
    public CascadingVertexStyle<V> setFillPaint(Paint fillPaint) {
        return setFillPaint(new ConstantTransformer<Paint>(fillPaint), true);
    }

    public CascadingVertexStyle<V> setFillPaint(Paint fillPaint, boolean cascade) {
        return setFillPaint(new ConstantTransformer<Paint>(fillPaint), cascade);
    }

    public CascadingVertexStyle<V> setFillPaint(Transformer<? super StyleContext<? extends V>, ? extends Paint> fillPaintTransformer) {
        return setFillPaint(fillPaintTransformer, true);
    }

    /**
     * Every fill paint overload ends here and replaces both the transformer and its cascade flag.
     */
    public CascadingVertexStyle<V> setFillPaint(Transformer<? super StyleContext<? extends V>, ? extends Paint> fillPaintTransformer, boolean cascade) {
        this.fillPaintTransformer = fillPaintTransformer;
        cascadeFillPaint = cascade;
        return this;
    }

    /**
     * A null font here defers to the parent font, because a constant null counts as unset.
     */
    public CascadingVertexStyle<V> setFont(Font font) {
        return setFont(new ConstantTransformer<Font>(font), true);
    }

    public CascadingVertexStyle<V> setFont(Font font, boolean cascade) {
        return setFont(new ConstantTransformer<Font>(font), cascade);
    }

    public CascadingVertexStyle<V> setFont(Transformer<? super StyleContext<? extends V>, ? extends Font> fontTransformer) {
        return setFont(fontTransformer, true);
    }

    /**
     * Every font overload ends here. A false flag stops fallback to the parent's font whenever the
     * transformer yields null.
     */
    public CascadingVertexStyle<V> setFont(Transformer<? super StyleContext<? extends V>, ? extends Font> fontTransformer, boolean cascade) {
        this.fontTransformer = fontTransformer;
        cascadeFont = cascade;
        return this;
    }

    /**
     * Uses a constant icon for every vertex. A transformer overload is needed to choose the icon
     * per context.
     */
    public CascadingVertexStyle<V> setIcon(Icon icon) {
        return setIcon(new ConstantTransformer<Icon>(icon), true);
    }

    public CascadingVertexStyle<V> setIcon(Icon icon, boolean cascade) {
        return setIcon(new ConstantTransformer<Icon>(icon), cascade);
    }

    public CascadingVertexStyle<V> setIcon(Transformer<? super StyleContext<? extends V>, ? extends Icon> iconTransformer) {
        return setIcon(iconTransformer, true);
    }

    /**
     * Every icon overload ends here and replaces both the transformer and its cascade flag.
     */
    public CascadingVertexStyle<V> setIcon(Transformer<? super StyleContext<? extends V>, ? extends Icon> iconTransformer, boolean cascade) {
        this.iconTransformer = iconTransformer;
        cascadeIcon = cascade;
        return this;
    }

    /**
     * The same Shape instance is returned for every vertex.
     */
    public CascadingVertexStyle<V> setShape(Shape shape) {
        return setShape(new ConstantTransformer<Shape>(shape), true);
    }

    public CascadingVertexStyle<V> setShape(Shape shape, boolean cascade) {
        return setShape(new ConstantTransformer<Shape>(shape), cascade);
    }

    public CascadingVertexStyle<V> setShape(Transformer<? super StyleContext<? extends V>, ? extends Shape> shapeTransformer) {
        return setShape(shapeTransformer, true);
    }

    /**
     * Every shape overload ends here and replaces both the transformer and its cascade flag.
     */
    public CascadingVertexStyle<V> setShape(Transformer<? super StyleContext<? extends V>, ? extends Shape> shapeTransformer, boolean cascade) {
        this.shapeTransformer = shapeTransformer;
        cascadeShape = cascade;
        return this;
    }

    /**
     * Uses a constant stroke for every vertex, with cascading on.
     */
    public CascadingVertexStyle<V> setStroke(Stroke stroke) {
        return setStroke(new ConstantTransformer<Stroke>(stroke), true);
    }

    public CascadingVertexStyle<V> setStroke(Stroke stroke, boolean cascade) {
        return setStroke(new ConstantTransformer<Stroke>(stroke), cascade);
    }

    public CascadingVertexStyle<V> setStroke(Transformer<? super StyleContext<? extends V>, ? extends Stroke> strokeTransformer) {
        return setStroke(strokeTransformer, true);
    }

    /**
     * Every stroke overload ends here and replaces both the transformer and its cascade flag.
     */
    public CascadingVertexStyle<V> setStroke(Transformer<? super StyleContext<? extends V>, ? extends Stroke> strokeTransformer, boolean cascade) {
        this.strokeTransformer = strokeTransformer;
        cascadeStroke = cascade;
        return this;
    }

    /**
     * A null text defers to the parent label. To suppress an inherited label instead, call
     * setLabelText(null, false).
     */
    public CascadingVertexStyle<V> setLabelText(String text) {
        return setLabelText(new ConstantTransformer<String>(text), true);
    }

    public CascadingVertexStyle<V> setLabelText(String text, boolean cascade) {
        return setLabelText(new ConstantTransformer<String>(text), cascade);
    }

    public CascadingVertexStyle<V> setLabelText(Transformer<? super StyleContext<? extends V>, ? extends String> textTransformer) {
        return setLabelText(textTransformer, true);
    }

    /**
     * Every label text overload ends here. The field name differs from the parameter, so no this
     * qualifier is needed.
     */
    public CascadingVertexStyle<V> setLabelText(Transformer<? super StyleContext<? extends V>, ? extends String> textTransformer, boolean cascade) {
        labelTextTransformer = textTransformer;
        cascadeLabelText = cascade;
        return this;
    }

    /**
     * Only the foreground color's transformer and flag are set. The background and shadow colors
     * still resolve on their own.
     */
    public CascadingVertexStyle<V> setLabelForegroundColor(Color color) {
        return setLabelForegroundColor(new ConstantTransformer<Color>(color), true);
    }

    public CascadingVertexStyle<V> setLabelForegroundColor(Color color, boolean cascade) {
        return setLabelForegroundColor(new ConstantTransformer<Color>(color), cascade);
    }

    public CascadingVertexStyle<V> setLabelForegroundColor(Transformer<? super StyleContext<? extends V>, ? extends Color> colorTransformer) {
        return setLabelForegroundColor(colorTransformer, true);
    }

    /**
     * Every foreground color overload ends here and replaces both the transformer and its cascade
     * flag.
     */
    public CascadingVertexStyle<V> setLabelForegroundColor(Transformer<? super StyleContext<? extends V>, ? extends Color> colorTransformer, boolean cascade) {
        labelForegroundColorTransformer = colorTransformer;
        cascadeLabelForegroundColor = cascade;
        return this;
    }

    public CascadingVertexStyle<V> setLabelBackgroundColor(Color color) {
        return setLabelBackgroundColor(new ConstantTransformer<Color>(color), true);
    }

    public CascadingVertexStyle<V> setLabelBackgroundColor(Color color, boolean cascade) {
        return setLabelBackgroundColor(new ConstantTransformer<Color>(color), cascade);
    }

    public CascadingVertexStyle<V> setLabelBackgroundColor(Transformer<? super StyleContext<? extends V>, ? extends Color> colorTransformer) {
        return setLabelBackgroundColor(colorTransformer, true);
    }

    /**
     * Every background color overload ends here and replaces both the transformer and its cascade
     * flag.
     */
    public CascadingVertexStyle<V> setLabelBackgroundColor(Transformer<? super StyleContext<? extends V>, ? extends Color> colorTransformer, boolean cascade) {
        labelBackgroundColorTransformer = colorTransformer;
        cascadeLabelBackgroundColor = cascade;
        return this;
    }

    public CascadingVertexStyle<V> setLabelShadowColor(Color color) {
        return setLabelShadowColor(new ConstantTransformer<Color>(color), true);
    }

    public CascadingVertexStyle<V> setLabelShadowColor(Color color, boolean cascade) {
        return setLabelShadowColor(new ConstantTransformer<Color>(color), cascade);
    }

    public CascadingVertexStyle<V> setLabelShadowColor(Transformer<? super StyleContext<? extends V>, ? extends Color> colorTransformer) {
        return setLabelShadowColor(colorTransformer, true);
    }

    /**
     * Every shadow color overload ends here and replaces both the transformer and its cascade
     * flag.
     */
    public CascadingVertexStyle<V> setLabelShadowColor(Transformer<? super StyleContext<? extends V>, ? extends Color> colorTransformer, boolean cascade) {
        labelShadowColorTransformer = colorTransformer;
        cascadeLabelShadowColor = cascade;
        return this;
    }

    /**
     * Sets the text form of the tooltip. The component form is configured and resolved separately
     * through setToolTipComponent.
     */
    public CascadingVertexStyle<V> setToolTipText(String tooltipText) {
        return setToolTipText(new ConstantTransformer<String>(tooltipText), true);
    }

    public CascadingVertexStyle<V> setToolTipText(String tooltipText, boolean cascade) {
        return setToolTipText(new ConstantTransformer<String>(tooltipText), cascade);
    }

    public CascadingVertexStyle<V> setToolTipText(Transformer<? super StyleContext<? extends V>, ? extends String> tooltipTextTransformer) {
        return setToolTipText(tooltipTextTransformer, true);
    }

    /**
     * Every tooltip text overload ends here and replaces both the transformer and its cascade
     * flag.
     */
    public CascadingVertexStyle<V> setToolTipText(Transformer<? super StyleContext<? extends V>, ? extends String> tooltipTextTransformer, boolean cascade) {
        this.tooltipTextTransformer = tooltipTextTransformer;
        cascadeTooltipText = cascade;
        return this;
    }

    public CascadingVertexStyle<V> setToolTipComponent(JComponent tooltipComponent) {
        return setToolTipComponent(new ConstantTransformer<JComponent>(tooltipComponent), true);
    }

    public CascadingVertexStyle<V> setToolTipComponent(JComponent tooltipComponent, boolean cascade) {
        return setToolTipComponent(new ConstantTransformer<JComponent>(tooltipComponent), cascade);
    }

    public CascadingVertexStyle<V> setToolTipComponent(Transformer<? super StyleContext<? extends V>, ? extends JComponent> tooltipComponentTransformer) {
        return setToolTipComponent(tooltipComponentTransformer, true);
    }

    /**
     * Every tooltip component overload ends here and replaces both the transformer and its cascade
     * flag.
     */
    public CascadingVertexStyle<V> setToolTipComponent(Transformer<? super StyleContext<? extends V>, ? extends JComponent> tooltipComponentTransformer, boolean cascade) {
        this.tooltipComponentTransformer = tooltipComponentTransformer;
        cascadeTooltipComponent = cascade;
        return this;
    }

    /**
     * A constant component returns the same JComponent instance for every vertex.
     */
    public CascadingVertexStyle<V> setPopupComponent(JComponent popupComponent) {
        return setPopupComponent(new ConstantTransformer<JComponent>(popupComponent), true);
    }

    public CascadingVertexStyle<V> setPopupComponent(JComponent popupComponent, boolean cascade) {
        return setPopupComponent(new ConstantTransformer<JComponent>(popupComponent), cascade);
    }

    public CascadingVertexStyle<V> setPopupComponent(Transformer<? super StyleContext<? extends V>, ? extends JComponent> popupComponentTransformer) {
        return setPopupComponent(popupComponentTransformer, true);
    }

    /**
     * Every popup component overload ends here and replaces both the transformer and its cascade
     * flag.
     */
    public CascadingVertexStyle<V> setPopupComponent(Transformer<? super StyleContext<? extends V>, ? extends JComponent> popupComponentTransformer, boolean cascade) {
        this.popupComponentTransformer = popupComponentTransformer;
        cascadePopupComponent = cascade;
        return this;
    }

    /**
     * The value is a JUNG vertex label position, applied to every vertex with cascading on.
     */
    public CascadingVertexStyle<V> setPosition(Renderer.VertexLabel.Position position) {
        return setPosition(new ConstantTransformer<Renderer.VertexLabel.Position>(position), true);
    }

    public CascadingVertexStyle<V> setPosition(Renderer.VertexLabel.Position position, boolean cascade) {
        return setPosition(new ConstantTransformer<Renderer.VertexLabel.Position>(position), cascade);
    }

    public CascadingVertexStyle<V> setPosition(Transformer<? super StyleContext<? extends V>, ? extends Renderer.VertexLabel.Position> positionTransformer) {
        return setPosition(positionTransformer, true);
    }

    /**
     * Every position overload ends here and replaces both the transformer and its cascade flag.
     */
    public CascadingVertexStyle<V> setPosition(Transformer<? super StyleContext<? extends V>, ? extends Renderer.VertexLabel.Position> positionTransformer, boolean cascade) {
        this.positionTransformer = positionTransformer;
        cascadePosition = cascade;
        return this;
    }

    /**
     * Example: with a transformer that returns red only for selected vertices, cascading on and a
     * parent that gives black, a selected vertex gets red and any other vertex gets black. With
     * cascading off, the other vertices get null.
     */
    @Override
    public Paint getDrawPaint(StyleContext<? extends V> context) {
        Paint drawPaint = null;

        // With no transformer set, the local result stays null and resolution moves on to the
        // fallback step.
        if (drawPaintTransformer != null) {
            drawPaint = drawPaintTransformer.transform(context);
        }

        // Fallback happens only on null, so any non-null local value wins over the parent's value.
        if (drawPaint == null) {
            // Both conditions are needed: the flag can block fallback, and a missing parent leaves
            // the result null.
            if (cascadeDrawPaint && parent != null) {
                drawPaint = parent.getDrawPaint(context);
            }
        }

        return drawPaint;
    }

    /**
     * Resolves in the same order as getDrawPaint, using only the fill paint transformer and flag.
     */
    @Override
    public Paint getFillPaint(StyleContext<? extends V> context) {
        Paint fillPaint = null;

        if (fillPaintTransformer != null) {
            fillPaint = fillPaintTransformer.transform(context);
        }

        if (fillPaint == null) {
            if (cascadeFillPaint && parent != null) {
                fillPaint = parent.getFillPaint(context);
            }
        }

        return fillPaint;
    }

    /**
     * If neither this level nor any parent supplies a font, the result is null.
     */
    @Override
    public Font getFont(StyleContext<? extends V> context) {
        Font font = null;

        if (fontTransformer != null) {
            font = fontTransformer.transform(context);
        }

        if (font == null) {
            if (cascadeFont && parent != null) {
                font = parent.getFont(context);
            }
        }

        return font;
    }

    /**
     * A null icon from both this level and the parent is returned as null.
     */
    @Override
    public Icon getIcon(StyleContext<? extends V> context) {
        Icon icon = null;

        if (iconTransformer != null) {
            icon = iconTransformer.transform(context);
        }

        if (icon == null) {
            if (cascadeIcon && parent != null) {
                icon = parent.getIcon(context);
            }
        }

        return icon;
    }

    /**
     * Resolves the shape locally first, then from the parent when the local result is null and
     * cascading is on.
     */
    @Override
    public Shape getShape(StyleContext<? extends V> context) {
        Shape shape = null;

        if (shapeTransformer != null) {
            shape = shapeTransformer.transform(context);
        }

        if (shape == null) {
            if (cascadeShape && parent != null) {
                shape = parent.getShape(context);
            }
        }

        return shape;
    }

    /**
     * Resolves the stroke locally first, then from the parent when the local result is null and
     * cascading is on.
     */
    @Override
    public Stroke getStroke(StyleContext<? extends V> context) {
        Stroke stroke = null;

        if (strokeTransformer != null) {
            stroke = strokeTransformer.transform(context);
        }

        if (stroke == null) {
            if (cascadeStroke && parent != null) {
                stroke = parent.getStroke(context);
            }
        }

        return stroke;
    }

    /**
     * A null label text from the transformer falls back to the parent's text only while
     * cascadeLabelText is true.
     */
    @Override
    public String getLabelText(StyleContext<? extends V> context) {
        String text = null;

        if (labelTextTransformer != null) {
            text = labelTextTransformer.transform(context);
        }

        if (text == null) {
            if (cascadeLabelText && parent != null) {
                text = parent.getLabelText(context);
            }
        }

        return text;
    }

    /**
     * Resolves independently of the background and shadow colors, so each label color can come
     * from a different level of the chain.
     */
    @Override
    public Color getLabelForegroundColor(StyleContext<? extends V> context) {
        Color color = null;

        if (labelForegroundColorTransformer != null) {
            color = labelForegroundColorTransformer.transform(context);
        }

        if (color == null) {
            if (cascadeLabelForegroundColor && parent != null) {
                color = parent.getLabelForegroundColor(context);
            }
        }

        return color;
    }

    /**
     * Resolves the label background color locally first, then from the parent when the local
     * result is null and cascading is on.
     */
    @Override
    public Color getLabelBackgroundColor(StyleContext<? extends V> context) {
        Color color = null;

        if (labelBackgroundColorTransformer != null) {
            color = labelBackgroundColorTransformer.transform(context);
        }

        if (color == null) {
            if (cascadeLabelBackgroundColor && parent != null) {
                color = parent.getLabelBackgroundColor(context);
            }
        }

        return color;
    }

    /**
     * Resolves the label shadow color locally first, then from the parent when the local result is
     * null and cascading is on.
     */
    @Override
    public Color getLabelShadowColor(StyleContext<? extends V> context) {
        Color color = null;

        if (labelShadowColorTransformer != null) {
            color = labelShadowColorTransformer.transform(context);
        }

        if (color == null) {
            if (cascadeLabelShadowColor && parent != null) {
                color = parent.getLabelShadowColor(context);
            }
        }

        return color;
    }

    /**
     * Resolves the tooltip text separately from getToolTipComponent, so both may be non-null for
     * the same vertex.
     */
    @Override
    public String getToolTipText(StyleContext<? extends V> context) {
        String tooltipText = null;

        if (tooltipTextTransformer != null) {
            tooltipText = tooltipTextTransformer.transform(context);
        }

        if (tooltipText == null) {
            if (cascadeTooltipText && parent != null) {
                tooltipText = parent.getToolTipText(context);
            }
        }

        return tooltipText;
    }

    /**
     * Resolves the tooltip component locally first, then from the parent when the local result is
     * null and cascading is on.
     */
    @Override
    public JComponent getToolTipComponent(StyleContext<? extends V> context) {
        JComponent tooltipComponent = null;

        if (tooltipComponentTransformer != null) {
            tooltipComponent = tooltipComponentTransformer.transform(context);
        }

        if (tooltipComponent == null) {
            if (cascadeTooltipComponent && parent != null) {
                tooltipComponent = parent.getToolTipComponent(context);
            }
        }

        return tooltipComponent;
    }

    /**
     * Resolves the popup component locally first, then from the parent when the local result is
     * null and cascading is on.
     */
    @Override
    public JComponent getPopupComponent(StyleContext<? extends V> context) {
        JComponent popupComponent = null;

        if (popupComponentTransformer != null) {
            popupComponent = popupComponentTransformer.transform(context);
        }

        if (popupComponent == null) {
            if (cascadePopupComponent && parent != null) {
                popupComponent = parent.getPopupComponent(context);
            }
        }

        return popupComponent;
    }

    /**
     * Resolves the label position locally first, then from the parent when the local result is
     * null and cascading is on.
     */
    @Override
    public Renderer.VertexLabel.Position getPosition(StyleContext<? extends V> context) {
        Renderer.VertexLabel.Position position = null;

        if (positionTransformer != null) {
            position = positionTransformer.transform(context);
        }

        if (position == null) {
            if (cascadePosition && parent != null) {
                position = parent.getPosition(context);
            }
        }

        return position;
    }

}
