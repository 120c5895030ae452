/*
 * Resolves each vertex style property through this style's own transformer first and a parent
 * style second. Setters store a transformer, wrapping plain values in a constant transformer,
 * together with a cascade flag for that property, and return this so calls can be chained. Each
 * getter applies its transformer to the style context. Only when that gives null, the flag is on
 * and a parent is set does it ask the parent, which may itself cascade further up. A property that
 * was never set defers to the parent, or yields null when there is no parent.
 */
package com.melritix.lanet.client.core.topology.visio;

import com.aspose.diagram.Char;
import com.aspose.diagram.FormatTxt;
import com.aspose.diagram.Prop;
import com.aspose.diagram.Shape;
import com.aspose.diagram.Txt;

import edu.uci.ics.jung.visualization.renderers.Renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.functors.ConstantTransformer;

/**
 * A delegating style class that is able to fall back to a parent style if its own transformers return null. The parent
 * fallback behavior is enabled or disabled separately for each VisioVertexStyle property.
 * 
 * @param <V>
 *            vertex type
 */
public class CascadingVisioVertexStyle<V> implements VisioVertexStyle<V> {
    /**
     * One cascade flag per property, all starting true, so an unset or null-yielding property
     * falls back to the parent. Each flag is overwritten by the matching setter's cascade
     * argument, and the overloads without that argument pass true.
     */
    private boolean cascadeDrawColor = true;
    private boolean cascadeFillColor = true;
    private boolean cascadeLabelFormat = true;
    private boolean cascadeStroke = true;
    private boolean cascadeLabelText = true;
    private boolean cascadePosition = true;
    private boolean cascadeVisioShape = true;
    private boolean cascadeVisioMaster = true;
    private boolean cascadeProperties = true;

    /**
     * Fallback style asked by every getter when this style has no value. Null means there is no
     * fallback, and unresolved properties come back null. A chain of cascading parents must not
     * lead back to this instance, or a getter for an unresolved property would recurse until the
     * stack overflows.
     */
    private VisioVertexStyle<? super V> parent;
    /**
     * Per-property value sources. A null transformer counts as having no own value, exactly like a
     * transformer that returns null.
     */
    private Transformer<? super VisioStyleContext<? extends V>, ? extends Color> drawColorTransformer;
    private Transformer<? super VisioStyleContext<? extends V>, ? extends Color> fillColorTransformer;
    private Transformer<? super VisioStyleContext<? extends V>, ? extends Collection<Char>> labelFormatTransformer;
    private Transformer<? super VisioStyleContext<? extends V>, ? extends Collection<Prop>> propertiesTransformer;
    private Transformer<? super VisioStyleContext<? extends V>, ? extends BasicStroke> strokeTransformer;
    private Transformer<? super VisioStyleContext<? extends V>, ? extends Collection<FormatTxt>> labelTextTransformer;
    private Transformer<? super VisioStyleContext<? extends V>, ? extends Renderer.VertexLabel.Position> positionTransformer;
    private Transformer<? super VisioStyleContext<? extends V>, ? extends Shape> visioShapeTransformer;
    private Transformer<? super VisioStyleContext<? extends V>, ? extends String> visioMasterTransformer;

    /**
     * Creates a root style with no parent until setParent is called.
     */
    public CascadingVisioVertexStyle() {
    }

    public CascadingVisioVertexStyle(VisioVertexStyle<? super V> parent) {
        this.parent = parent;
    }

    /**
     * Replaces the fallback style for all properties at once. Null detaches it.
     */
    public CascadingVisioVertexStyle<V> setParent(VisioVertexStyle<? super V> parent) {
        this.parent = parent;
        return this;
    }

    /**
     * Wraps the color in a constant transformer, so every context gets the same Color instance. A
     * null color makes this property defer to the parent.
     */
    public CascadingVisioVertexStyle<V> setDrawColor(Color drawColor) {
        return setDrawColor(new ConstantTransformer<>(drawColor), true);
    }

    /**
     * With cascade false and a null color, getDrawColor returns null even when the parent defines
     * a draw color.
     */
    public CascadingVisioVertexStyle<V> setDrawColor(Color drawColor, boolean cascade) {
        return setDrawColor(new ConstantTransformer<>(drawColor), cascade);
    }

    public CascadingVisioVertexStyle<V> setDrawColor(
            Transformer<? super VisioStyleContext<? extends V>, ? extends Color> drawPaintTransformer) {
        return setDrawColor(drawPaintTransformer, true);
    }

    /**
     * All draw color overloads end here. This replaces both the transformer and the flag, so a
     * later call without a cascade argument turns cascading back on.
     */
    public CascadingVisioVertexStyle<V> setDrawColor(
            Transformer<? super VisioStyleContext<? extends V>, ? extends Color> drawColorTransformer, boolean cascade) {
        this.drawColorTransformer = drawColorTransformer;
        cascadeDrawColor = cascade;
        return this;
    }

    /**
     * Same wrapping as setDrawColor. Every fill overload ends in the two-argument transformer
     * version below.
     */
    public CascadingVisioVertexStyle<V> setFillColor(Color fillColor) {
        return setFillColor(new ConstantTransformer<>(fillColor), true);
    }

    public CascadingVisioVertexStyle<V> setFillColor(Color fillColor, boolean cascade) {
        return setFillColor(new ConstantTransformer<>(fillColor), cascade);
    }

    public CascadingVisioVertexStyle<V> setFillColor(
            Transformer<? super VisioStyleContext<? extends V>, ? extends Color> fillColorTransformer) {
        return setFillColor(fillColorTransformer, true);
    }

    public CascadingVisioVertexStyle<V> setFillColor(
            Transformer<? super VisioStyleContext<? extends V>, ? extends Color> fillColorTransformer, boolean cascade) {
        this.fillColorTransformer = fillColorTransformer;
        cascadeFillColor = cascade;
        return this;
    }

    /**
     * The constant transformer hands back this same collection for every context, so later changes
     * to it show up in later getLabelFormat results.
     */
    public CascadingVisioVertexStyle<V> setLabelFormat(Collection<Char> format) {
        return setLabelFormat(new ConstantTransformer<>(format), true);
    }

    public CascadingVisioVertexStyle<V> setLabelFormat(Collection<Char> format, boolean cascade) {
        return setLabelFormat(new ConstantTransformer<>(format), cascade);
    }

    public CascadingVisioVertexStyle<V> setLabelFormat(
            Transformer<? super VisioStyleContext<? extends V>, ? extends Collection<Char>> formatTransformer) {
        return setLabelFormat(formatTransformer, true);
    }

    /**
     * Replaces the format source and its cascade flag together.
     */
    public CascadingVisioVertexStyle<V> setLabelFormat(
            Transformer<? super VisioStyleContext<? extends V>, ? extends Collection<Char>> formatTransformer, boolean cascade) {
        labelFormatTransformer = formatTransformer;
        cascadeLabelFormat = cascade;
        return this;
    }

    /**
     * A null stroke, like any null constant, defers to the parent while cascading is on.
     */
    public CascadingVisioVertexStyle<V> setStroke(BasicStroke stroke) {
        return setStroke(new ConstantTransformer<>(stroke), true);
    }

    public CascadingVisioVertexStyle<V> setStroke(BasicStroke stroke, boolean cascade) {
        return setStroke(new ConstantTransformer<>(stroke), cascade);
    }

    public CascadingVisioVertexStyle<V> setStroke(
            Transformer<? super VisioStyleContext<? extends V>, ? extends BasicStroke> strokeTransformer) {
        return setStroke(strokeTransformer, true);
    }

    public CascadingVisioVertexStyle<V> setStroke(
            Transformer<? super VisioStyleContext<? extends V>, ? extends BasicStroke> strokeTransformer, boolean cascade) {
        this.strokeTransformer = strokeTransformer;
        cascadeStroke = cascade;
        return this;
    }

    /**
     * Builds a fixed-size one-element list holding a new Txt of the given text. That single list
     * and Txt object are returned for every vertex context.
     */
    public CascadingVisioVertexStyle<V> setLabelText(String text) {
        return setLabelText(new ConstantTransformer<>(Arrays.<FormatTxt> asList(new Txt(text))), true);
    }

    public CascadingVisioVertexStyle<V> setLabelText(String text, boolean cascade) {
        return setLabelText(new ConstantTransformer<>(Arrays.<FormatTxt> asList(new Txt(text))), cascade);
    }

    public CascadingVisioVertexStyle<V> setLabelText(
            Transformer<? super VisioStyleContext<? extends V>, ? extends Collection<FormatTxt>> textTransformer) {
        return setLabelText(textTransformer, true);
    }

    public CascadingVisioVertexStyle<V> setLabelText(
            Transformer<? super VisioStyleContext<? extends V>, ? extends Collection<FormatTxt>> textTransformer, boolean cascade) {
        labelTextTransformer = textTransformer;
        cascadeLabelText = cascade;
        return this;
    }

    /**
     * Constant position for all vertices, cascading enabled.
     */
    public CascadingVisioVertexStyle<V> setPosition(Renderer.VertexLabel.Position position) {
        return setPosition(new ConstantTransformer<>(position), true);
    }

    public CascadingVisioVertexStyle<V> setPosition(Renderer.VertexLabel.Position position, boolean cascade) {
        return setPosition(new ConstantTransformer<>(position), cascade);
    }

    public CascadingVisioVertexStyle<V> setPosition(
            Transformer<? super VisioStyleContext<? extends V>, ? extends Renderer.VertexLabel.Position> positionTransformer) {
        return setPosition(positionTransformer, true);
    }

    public CascadingVisioVertexStyle<V> setPosition(
            Transformer<? super VisioStyleContext<? extends V>, ? extends Renderer.VertexLabel.Position> positionTransformer, boolean cascade) {
        this.positionTransformer = positionTransformer;
        cascadePosition = cascade;
        return this;
    }

    /**
     * The shape can be set only through a transformer. This overload turns cascading on.
     */
    public CascadingVisioVertexStyle<V> setVisioShape(
            Transformer<? super VisioStyleContext<? extends V>, ? extends Shape> shapeTransformer) {
        return setVisioShape(shapeTransformer, true);
    }

    public CascadingVisioVertexStyle<V> setVisioShape(
            Transformer<? super VisioStyleContext<? extends V>, ? extends Shape> shapeTransformer, boolean cascade) {
        this.visioShapeTransformer = shapeTransformer;
        cascadeVisioShape = cascade;
        return this;
    }

    /**
     * Goes through the one-argument transformer overload, which sets the cascade flag to true.
     */
    public CascadingVisioVertexStyle<V> setVisioMaster(String master) {
        return setVisioMaster(new ConstantTransformer<>(master));
    }

    public CascadingVisioVertexStyle<V> setVisioMaster(String master, boolean cascade) {
        return setVisioMaster(new ConstantTransformer<>(master), cascade);
    }

    /**
     * The transformer's result type here is String itself rather than a wildcard bound.
     */
    public CascadingVisioVertexStyle<V> setVisioMaster(
            Transformer<? super VisioStyleContext<? extends V>, String> masterTransformer) {
        return setVisioMaster(masterTransformer, true);
    }

    public CascadingVisioVertexStyle<V> setVisioMaster(
            Transformer<? super VisioStyleContext<? extends V>, String> masterTransformer, boolean cascade) {
        this.visioMasterTransformer = masterTransformer;
        cascadeVisioMaster = cascade;
        return this;
    }

    /**
     * The given collection is shared by every context, as with setLabelFormat.
     */
    public CascadingVisioVertexStyle<V> setProperties(Collection<Prop> properties) {
        return setProperties(new ConstantTransformer<>(properties), true);
    }

    public CascadingVisioVertexStyle<V> setProperties(Collection<Prop> properties, boolean cascade) {
        return setProperties(new ConstantTransformer<>(properties), cascade);
    }

    public CascadingVisioVertexStyle<V> setProperties(
            Transformer<? super VisioStyleContext<? extends V>, ? extends Collection<Prop>> propertiesTransformer) {
        return setProperties(propertiesTransformer, true);
    }

    public CascadingVisioVertexStyle<V> setProperties(
            Transformer<? super VisioStyleContext<? extends V>, ? extends Collection<Prop>> propertiesTransformer, boolean cascade) {
        this.propertiesTransformer = propertiesTransformer;
        cascadeProperties = cascade;
        return this;
    }

    /**
     * Resolves in two steps. Example: the own transformer returns null for a context,
     * cascadeDrawColor is true and the parent answers red, so red is returned. With cascade false,
     * the same call returns null. A non-null own result is returned without asking the parent at
     * all.
     */
    @Override
    public Color getDrawColor(VisioStyleContext<? extends V> context) {
        Color drawColor = null;
        if (drawColorTransformer != null) {
            drawColor = drawColorTransformer.transform(context);
        }
        if (drawColor == null && cascadeDrawColor && parent != null) {
            drawColor = parent.getDrawColor(context);
        }
        return drawColor;
    }

    /**
     * Same resolution order as getDrawColor, controlled by cascadeFillColor.
     */
    @Override
    public Color getFillColor(VisioStyleContext<? extends V> context) {
        Color fillColor = null;
        if (fillColorTransformer != null) {
            fillColor = fillColorTransformer.transform(context);
        }
        if (fillColor == null && cascadeFillColor && parent != null) {
            fillColor = parent.getFillColor(context);
        }
        return fillColor;
    }

    @Override
    public Collection<Char> getLabelFormat(VisioStyleContext<? extends V> context) {
        Collection<Char> format = null;
        if (labelFormatTransformer != null) {
            format = labelFormatTransformer.transform(context);
        }
        // An empty collection is not null, so it stops the cascade and hides the parent's format.
        if (format == null && cascadeLabelFormat && parent != null) {
            format = parent.getLabelFormat(context);
        }
        return format;
    }

    @Override
    public BasicStroke getStroke(VisioStyleContext<? extends V> context) {
        BasicStroke stroke = null;
        if (strokeTransformer != null) {
            stroke = strokeTransformer.transform(context);
        }
        // The stroke is resolved like the draw color, controlled by cascadeStroke.
        if (stroke == null && cascadeStroke && parent != null) {
            stroke = parent.getStroke(context);
        }
        return stroke;
    }

    @Override
    public Collection<FormatTxt> getLabelText(VisioStyleContext<? extends V> context) {
        Collection<FormatTxt> text = null;
        if (labelTextTransformer != null) {
            text = labelTextTransformer.transform(context);
        }
        // An empty text collection also stops the cascade, so the parent's label text is not used.
        if (text == null && cascadeLabelText && parent != null) {
            text = parent.getLabelText(context);
        }
        return text;
    }

    @Override
    public Renderer.VertexLabel.Position getPosition(VisioStyleContext<? extends V> context) {
        Renderer.VertexLabel.Position position = null;
        if (positionTransformer != null) {
            position = positionTransformer.transform(context);
        }
        // A parent that is itself cascading may pass the request further up its own chain.
        if (position == null && cascadePosition && parent != null) {
            position = parent.getPosition(context);
        }
        return position;
    }

    @Override
    public Shape getVisioShape(VisioStyleContext<? extends V> context) {
        Shape shape = null;
        if (visioShapeTransformer != null) {
            shape = visioShapeTransformer.transform(context);
        }
        // Null from the whole chain reaches the caller as null.
        if (shape == null && cascadeVisioShape && parent != null) {
            shape = parent.getVisioShape(context);
        }
        return shape;
    }

    @Override
    public String getVisioMaster(VisioStyleContext<? extends V> context) {
        String master = null;
        if (visioMasterTransformer != null) {
            master = visioMasterTransformer.transform(context);
        }
        // Only a null master triggers the fallback.
        if (master == null && cascadeVisioMaster && parent != null) {
            master = parent.getVisioMaster(context);
        }
        return master;
    }

    @Override
    public Collection<Prop> getProperties(VisioStyleContext<? extends V> context) {
        Collection<Prop> properties = null;
        if (propertiesTransformer != null) {
            properties = propertiesTransformer.transform(context);
        }
        // An empty property collection counts as a value and is returned instead of the parent's
        // properties.
        if (properties == null && cascadeProperties && parent != null) {
            properties = parent.getProperties(context);
        }
        return properties;
    }

}
