/*
 * Resolves how each graph edge is drawn and described: its paints, font, shape, stroke, label,
 * tooltip, popup and arrow attributes, each computed from a style context. Every attribute has its
 * own transformer, and a cascade flag that decides whether a null result falls back to the parent
 * style. Every attribute has four setters that funnel into one that stores the transformer and the
 * flag; plain values are wrapped so they give the same result for every edge. Getters read the
 * current fields on each call and cache nothing, so setters and setParent may run in any order and
 * take effect on the next lookup. Shape transformers that use JUNG's indexed rendering are handed
 * the single edge index function owned by this style.
 */
package com.melritix.commons.jung.style;

import com.melritix.commons.jung.WeakRefParallelEdgeIndexFunction;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.Context;
import edu.uci.ics.jung.graph.util.EdgeIndexFunction;
import edu.uci.ics.jung.visualization.decorators.EdgeShape;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

import javax.swing.JComponent;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.functors.ConstantTransformer;

/**
 * Resolution walks up the chain: when the parent is itself a CascadingEdgeStyle, it repeats the
 * same lookup with its own transformers and flags. The walk stops at the first non-null value, at
 * a style whose flag for that attribute is off, or at a style with no parent.
 */
public class CascadingEdgeStyle<E> implements EdgeStyle<E> {

	/**
	 * May be null, which is the default from the no-argument constructor. A null parent means no
	 * fallback for any attribute, whatever the cascade flags say.
	 */
	private EdgeStyle<? super E> parent;

	/**
	 * A null transformer means this style defines nothing for that attribute. A transformer that
	 * returns null for a given context also counts as undefined, so the fallback can differ from
	 * one edge to the next.
	 */
	private Transformer<? super StyleContext<? extends E>, ? extends Paint> drawPaintTransformer, fillPaintTransformer;
	private Transformer<? super StyleContext<? extends E>, ? extends Font> fontTransformer;
	private Transformer<? super StyleContext<? extends E>, ? extends Shape> shapeTransformer;
	private Transformer<? super StyleContext<? extends E>, ? extends Stroke> strokeTransformer;
	private Transformer<? super StyleContext<? extends E>, ? extends String> labelTextTransformer;
	private Transformer<? super StyleContext<? extends E>, ? extends Number> labelClosenessTransformer;
	private Transformer<? super StyleContext<? extends E>, ? extends String> tooltipTextTransformer;
	private Transformer<? super StyleContext<? extends E>, ? extends JComponent> tooltipComponentTransformer;
	private Transformer<? super StyleContext<? extends E>, ? extends JComponent> popupComponentTransformer;
	private Transformer<? super StyleContext<? extends E>, ? extends Paint> arrowDrawPaintTransformer;
	private Transformer<? super StyleContext<? extends E>, ? extends Paint> arrowFillPaintTransformer;
	private Transformer<? super StyleContext<? extends E>, ? extends Shape> arrowShapeTransformer;
	private Transformer<? super StyleContext<? extends E>, ? extends Stroke> arrowStrokeTransformer;

	/**
	 * Created once per style and never replaced. setShape and setShape2 hand it to every
	 * indexed-rendering shape transformer they receive, so those shapes number parallel edges
	 * through this one function.
	 */
	private final EdgeIndexFunction<?, ? extends E> edgeIndexFunction = new WeakRefParallelEdgeIndexFunction<>();

	/**
	 * The flags default to true, so a fresh style inherits every attribute from its parent. When a
	 * flag is false, a null from this style stays null even though a parent could supply a value.
	 */
	private boolean cascadeDrawPaint = true;
	private boolean cascadeFillPaint = true;
	private boolean cascadeFont = true;
	private boolean cascadeShape = true;
	private boolean cascadeStroke = true;
	private boolean cascadeLabelText = true;
	private boolean cascadeLabelCloseness = true;
	private boolean cascadeTooltipText = true;
	private boolean cascadeTooltipComponent = true;
	private boolean cascadePopupComponent = true;
	private boolean cascadeArrowDrawPaint = true;
	private boolean cascadeArrowFillPaint = true;
	private boolean cascadeArrowShape = true;
	private boolean cascadeArrowStroke = true;

	/**
	 * With no parent, each getter returns only what this style's own transformers produce, or
	 * null.
	 */
	public CascadingEdgeStyle() {
	}

	/**
	 * Passing null here is the same as using the no-argument constructor.
	 */
	public CascadingEdgeStyle(final EdgeStyle<? super E> parent) {
		this.parent = parent;
	}

	/**
	 * Returns this so calls can be chained. The new parent is consulted on the very next lookup
	 * because nothing is cached.
	 */
	public CascadingEdgeStyle<E> setParent(final EdgeStyle<? super E> parent) {
		this.parent = parent;
		return this;
	}

	public CascadingEdgeStyle<E> setDrawPaint(final Paint drawPaint) {
		// The raw ConstantTransformer returns the same Paint for every context. Passing null
		// therefore acts like unsetting: with cascade true, getDrawPaint falls through to the
		// parent.
		return setDrawPaint(new ConstantTransformer(drawPaint), true);
	}

	/**
	 * With cascade false and a null paint, the draw paint resolves to null even when the parent
	 * defines one. That suppresses the inherited value for this style and for any child style that
	 * cascades into it.
	 */
	public CascadingEdgeStyle<E> setDrawPaint(final Paint drawPaint, final boolean cascade) {
		return setDrawPaint(new ConstantTransformer(drawPaint), cascade);
	}

	public CascadingEdgeStyle<E> setDrawPaint(final Transformer<? super StyleContext<? extends E>, ? extends Paint> drawPaintTransformer) {
		return setDrawPaint(drawPaintTransformer, true);
	}

	/**
	 * All draw-paint overloads end here. A null transformer clears this style's own value, and the
	 * flag is stored even then.
	 */
	public CascadingEdgeStyle<E> setDrawPaint(final Transformer<? super StyleContext<? extends E>, ? extends Paint> drawPaintTransformer, final boolean cascade) {
		this.drawPaintTransformer = drawPaintTransformer;
		this.cascadeDrawPaint = cascade;
		return this;
	}

	public CascadingEdgeStyle<E> setFillPaint(final Paint fillPaint) {
		return setFillPaint(new ConstantTransformer(fillPaint), true);
	}

	public CascadingEdgeStyle<E> setFillPaint(final Paint fillPaint, final boolean cascade) {
		return setFillPaint(new ConstantTransformer(fillPaint), cascade);
	}

	public CascadingEdgeStyle<E> setFillPaint(final Transformer<? super StyleContext<? extends E>, ? extends Paint> fillPaintTransformer) {
		return setFillPaint(fillPaintTransformer, true);
	}

	/**
	 * Works like the draw-paint setter. The fill paint is kept separate, so inheriting one paint
	 * while blocking the other is allowed.
	 */
	public CascadingEdgeStyle<E> setFillPaint(final Transformer<? super StyleContext<? extends E>, ? extends Paint> fillPaintTransformer, final boolean cascade) {
		this.fillPaintTransformer = fillPaintTransformer;
		this.cascadeFillPaint = cascade;
		return this;
	}

	public CascadingEdgeStyle<E> setFont(final Font font) {
		return setFont(new ConstantTransformer(font), true);
	}

	public CascadingEdgeStyle<E> setFont(final Font font, final boolean cascade) {
		return setFont(new ConstantTransformer(font), cascade);
	}

	public CascadingEdgeStyle<E> setFont(final Transformer<? super StyleContext<? extends E>, ? extends Font> fontTransformer) {
		return setFont(fontTransformer, true);
	}

	/**
	 * Replaces both the font transformer and its flag together. Calling the one-argument form
	 * after a false flag was set turns cascading back on.
	 */
	public CascadingEdgeStyle<E> setFont(final Transformer<? super StyleContext<? extends E>, ? extends Font> fontTransformer, final boolean cascade) {
		this.fontTransformer = fontTransformer;
		this.cascadeFont = cascade;
		return this;
	}

	public CascadingEdgeStyle<E> setShape(final Shape shape) {
		return setShape(new ConstantTransformer(shape), true);
	}

	public CascadingEdgeStyle<E> setShape(final Shape shape, final boolean cascade) {
		return setShape(new ConstantTransformer(shape), cascade);
	}

	public CascadingEdgeStyle<E> setShape(final Transformer<? super StyleContext<? extends E>, ? extends Shape> shapeTransformer) {
		return setShape(shapeTransformer, true);
	}

	/**
	 * EdgeShape.IndexedRendering shapes offset parallel edges using an edge index function. The
	 * check installs this style's own function into the transformer object itself, so if one
	 * instance is shared by several styles, the style that set it last decides which function it
	 * holds. The check and install happen before the transformer is stored, and a null transformer
	 * simply fails the check.
	 */
	public CascadingEdgeStyle<E> setShape(final Transformer<? super StyleContext<? extends E>, ? extends Shape> shapeTransformer, final boolean cascade) {
		this.shapeTransformer = shapeTransformer;
		if (shapeTransformer instanceof EdgeShape.IndexedRendering) {
			((EdgeShape.IndexedRendering)shapeTransformer).setEdgeIndexFunction(edgeIndexFunction);
		}
		this.cascadeShape = cascade;
		return this;
	}

	/**
	 * Accepts a transformer keyed by JUNG's own Context of graph and edge, such as the stock
	 * EdgeShape shapes, instead of the style context. Cascade defaults to true.
	 */
	public CascadingEdgeStyle<E> setShape2(final Transformer<Context<Graph<?, ?>, E>, Shape> shapeTransformer) {
		return setShape2(shapeTransformer, true);
	}

	public CascadingEdgeStyle<E> setShape2(final Transformer<Context<Graph<?, ?>, E>, Shape> shapeTransformer, final boolean cascade) {
		// A null argument clears the shape, so getShape falls through to the parent when cascading
		// is on.
		if (shapeTransformer == null) {
			this.shapeTransformer = null;
		} else {
			// The index function must be installed here, on the caller's object, because once it
			// is wrapped below, the wrapper no longer matches the IndexedRendering check.
			if (shapeTransformer instanceof EdgeShape.IndexedRendering) {
				((EdgeShape.IndexedRendering)shapeTransformer).setEdgeIndexFunction(this.edgeIndexFunction);
			}
			// adapts a JUNG context-based shape transformer to the style context
			this.shapeTransformer = new Transformer<StyleContext<? extends E>, Shape>() {
				@Override
				public Shape transform(final StyleContext<? extends E> context) {
					// A fresh JUNG Context is built on every call from the style context's graph
					// and element. The cast to Graph makes the key match the wrapped transformer's
					// type.
					final Context<Graph<?, ?>, E> jungContext = Context.getInstance((Graph<?, ?>)context.getGraph(), context.getElement());
					return shapeTransformer.transform(jungContext);
				}
			};
		}
		// The flag is stored in both the null and non-null branches, so clearing the shape with
		// cascade false blocks any inherited shape.
		this.cascadeShape = cascade;
		return this;
	}

	public CascadingEdgeStyle<E> setStroke(final Stroke stroke) {
		return setStroke(new ConstantTransformer(stroke), true);
	}

	public CascadingEdgeStyle<E> setStroke(final Stroke stroke, final boolean cascade) {
		return setStroke(new ConstantTransformer(stroke), cascade);
	}

	public CascadingEdgeStyle<E> setStroke(final Transformer<? super StyleContext<? extends E>, ? extends Stroke> strokeTransformer) {
		return setStroke(strokeTransformer, true);
	}

	/**
	 * Follows the common pattern. A null transformer clears this style's stroke, and the lookup
	 * result then depends only on the flag and the parent.
	 */
	public CascadingEdgeStyle<E> setStroke(final Transformer<? super StyleContext<? extends E>, ? extends Stroke> strokeTransformer, final boolean cascade) {
		this.strokeTransformer = strokeTransformer;
		this.cascadeStroke = cascade;
		return this;
	}

	public CascadingEdgeStyle<E> setLabelText(final String labelText) {
		return setLabelText(new ConstantTransformer(labelText), true);
	}

	public CascadingEdgeStyle<E> setLabelText(final String labelText, final boolean cascade) {
		return setLabelText(new ConstantTransformer(labelText), cascade);
	}

	public CascadingEdgeStyle<E> setLabelText(final Transformer<? super StyleContext<? extends E>, ? extends String> labelTextTransformer) {
		return setLabelText(labelTextTransformer, true);
	}

	/**
	 * A label transformer that returns null for some edges lets those edges take the parent's
	 * label while the others show this style's text.
	 */
	public CascadingEdgeStyle<E> setLabelText(final Transformer<? super StyleContext<? extends E>, ? extends String> labelTextTransformer, final boolean cascade) {
		this.labelTextTransformer = labelTextTransformer;
		this.cascadeLabelText = cascade;
		return this;
	}

	public CascadingEdgeStyle<E> setLabelCloseness(final Number labelCloseness) {
		return setLabelCloseness(new ConstantTransformer(labelCloseness), true);
	}

	public CascadingEdgeStyle<E> setLabelCloseness(final Number labelCloseness, final boolean cascade) {
		return setLabelCloseness(new ConstantTransformer(labelCloseness), cascade);
	}

	public CascadingEdgeStyle<E> setLabelCloseness(final Transformer<? super StyleContext<? extends E>, ? extends Number> labelClosenessTransformer) {
		return setLabelCloseness(labelClosenessTransformer, true);
	}

	/**
	 * Any Number subclass is stored and returned as given. No range is checked here, so whoever
	 * reads the closeness value must interpret it.
	 */
	public CascadingEdgeStyle<E> setLabelCloseness(final Transformer<? super StyleContext<? extends E>, ? extends Number> labelClosenessTransformer, final boolean cascade) {
		this.labelClosenessTransformer = labelClosenessTransformer;
		this.cascadeLabelCloseness = cascade;
		return this;
	}

	public CascadingEdgeStyle<E> setToolTipText(final String tooltipText) {
		return setToolTipText(new ConstantTransformer(tooltipText), true);
	}

	public CascadingEdgeStyle<E> setToolTipText(final String tooltipText, final boolean cascade) {
		return setToolTipText(new ConstantTransformer(tooltipText), cascade);
	}

	public CascadingEdgeStyle<E> setToolTipText(final Transformer<? super StyleContext<? extends E>, ? extends String> tooltipTextTransformer) {
		return setToolTipText(tooltipTextTransformer, true);
	}

	/**
	 * Tooltip text and the tooltip component below are resolved independently. Setting one neither
	 * clears nor blocks the other.
	 */
	public CascadingEdgeStyle<E> setToolTipText(final Transformer<? super StyleContext<? extends E>, ? extends String> tooltipTextTransformer, final boolean cascade) {
		this.tooltipTextTransformer = tooltipTextTransformer;
		this.cascadeTooltipText = cascade;
		return this;
	}

	public CascadingEdgeStyle<E> setToolTipComponent(final JComponent tooltipComponent) {
		return setToolTipComponent(new ConstantTransformer(tooltipComponent), true);
	}

	public CascadingEdgeStyle<E> setToolTipComponent(final JComponent tooltipComponent, final boolean cascade) {
		return setToolTipComponent(new ConstantTransformer(tooltipComponent), cascade);
	}

	public CascadingEdgeStyle<E> setToolTipComponent(final Transformer<? super StyleContext<? extends E>, ? extends JComponent> tooltipComponentTransformer) {
		return setToolTipComponent(tooltipComponentTransformer, true);
	}

	/**
	 * With a constant transformer, the same JComponent instance is returned for every edge that
	 * resolves to it.
	 */
	public CascadingEdgeStyle<E> setToolTipComponent(final Transformer<? super StyleContext<? extends E>, ? extends JComponent> tooltipComponentTransformer, final boolean cascade) {
		this.tooltipComponentTransformer = tooltipComponentTransformer;
		this.cascadeTooltipComponent = cascade;
		return this;
	}

	public CascadingEdgeStyle<E> setPopupComponent(final JComponent popupComponent) {
		return setPopupComponent(new ConstantTransformer(popupComponent), true);
	}

	public CascadingEdgeStyle<E> setPopupComponent(final JComponent popupComponent, final boolean cascade) {
		return setPopupComponent(new ConstantTransformer(popupComponent), cascade);
	}

	public CascadingEdgeStyle<E> setPopupComponent(final Transformer<? super StyleContext<? extends E>, ? extends JComponent> popupComponentTransformer) {
		return setPopupComponent(popupComponentTransformer, true);
	}

	/**
	 * Follows the same store-and-flag pattern as the tooltip component, with its own independent
	 * cascade flag.
	 */
	public CascadingEdgeStyle<E> setPopupComponent(final Transformer<? super StyleContext<? extends E>, ? extends JComponent> popupComponentTransformer, final boolean cascade) {
		this.popupComponentTransformer = popupComponentTransformer;
		this.cascadePopupComponent = cascade;
		return this;
	}

	public CascadingEdgeStyle<E> setArrowDrawPaint(final Paint arrowDrawPaint) {
		return setArrowDrawPaint(new ConstantTransformer(arrowDrawPaint), true);
	}

	public CascadingEdgeStyle<E> setArrowDrawPaint(final Paint arrowDrawPaint, final boolean cascade) {
		return setArrowDrawPaint(new ConstantTransformer(arrowDrawPaint), cascade);
	}

	public CascadingEdgeStyle<E> setArrowDrawPaint(final Transformer<? super StyleContext<? extends E>, ? extends Paint> arrowDrawPaintTransformer) {
		return setArrowDrawPaint(arrowDrawPaintTransformer, true);
	}

	/**
	 * Arrow paints have their own transformers and flags, separate from the edge's draw and fill
	 * paints. Setting the edge draw paint therefore leaves the arrow's inherited paint unchanged.
	 */
	public CascadingEdgeStyle<E> setArrowDrawPaint(final Transformer<? super StyleContext<? extends E>, ? extends Paint> arrowDrawPaintTransformer, final boolean cascade) {
		this.arrowDrawPaintTransformer = arrowDrawPaintTransformer;
		this.cascadeArrowDrawPaint = cascade;
		return this;
	}

	public CascadingEdgeStyle<E> setArrowFillPaint(final Paint arrowFillPaint) {
		return setArrowFillPaint(new ConstantTransformer(arrowFillPaint), true);
	}

	public CascadingEdgeStyle<E> setArrowFillPaint(final Paint arrowFillPaint, final boolean cascade) {
		return setArrowFillPaint(new ConstantTransformer(arrowFillPaint), cascade);
	}

	public CascadingEdgeStyle<E> setArrowFillPaint(final Transformer<? super StyleContext<? extends E>, ? extends Paint> arrowFillPaintTransformer) {
		return setArrowFillPaint(arrowFillPaintTransformer, true);
	}

	/**
	 * Replaces the arrow fill transformer and its flag together, returning this for chaining.
	 */
	public CascadingEdgeStyle<E> setArrowFillPaint(final Transformer<? super StyleContext<? extends E>, ? extends Paint> arrowFillPaintTransformer, final boolean cascade) {
		this.arrowFillPaintTransformer = arrowFillPaintTransformer;
		this.cascadeArrowFillPaint = cascade;
		return this;
	}

	public CascadingEdgeStyle<E> setArrowShape(final Shape arrowShape) {
		return setArrowShape(new ConstantTransformer(arrowShape), true);
	}

	public CascadingEdgeStyle<E> setArrowShape(final Shape arrowShape, final boolean cascade) {
		return setArrowShape(new ConstantTransformer(arrowShape), cascade);
	}

	public CascadingEdgeStyle<E> setArrowShape(final Transformer<? super StyleContext<? extends E>, ? extends Shape> arrowShapeTransformer) {
		return setArrowShape(arrowShapeTransformer, true);
	}

	/**
	 * The arrow shape is not passed through the IndexedRendering check that setShape applies. The
	 * transformer is stored exactly as given.
	 */
	public CascadingEdgeStyle<E> setArrowShape(final Transformer<? super StyleContext<? extends E>, ? extends Shape> arrowShapeTransformer, final boolean cascade) {
		this.arrowShapeTransformer = arrowShapeTransformer;
		this.cascadeArrowShape = cascade;
		return this;
	}

	public CascadingEdgeStyle<E> setArrowStroke(final Stroke arrowStroke) {
		return setArrowStroke(new ConstantTransformer(arrowStroke), true);
	}

	public CascadingEdgeStyle<E> setArrowStroke(final Stroke arrowStroke, final boolean cascade) {
		return setArrowStroke(new ConstantTransformer(arrowStroke), cascade);
	}

	public CascadingEdgeStyle<E> setArrowStroke(final Transformer<? super StyleContext<? extends E>, ? extends Stroke> arrowStrokeTransformer) {
		return setArrowStroke(arrowStrokeTransformer, true);
	}

	/**
	 * The last setter pair. It follows the same pattern as the others, storing the arrow stroke
	 * transformer and its cascade flag.
	 */
	public CascadingEdgeStyle<E> setArrowStroke(final Transformer<? super StyleContext<? extends E>, ? extends Stroke> arrowStrokeTransformer, final boolean cascade) {
		this.arrowStrokeTransformer = arrowStrokeTransformer;
		this.cascadeArrowStroke = cascade;
		return this;
	}

	/**
	 * Every getter below follows the same two steps: evaluate the own transformer, then consult
	 * the parent only on null. For example, suppose the parent gives blue, and this style's
	 * transformer returns red for edge e1 and null for e2. Then e1 gets red and e2 gets blue; with
	 * the cascade flag off, e2 gets null.
	 */
	@Override
	public Paint getDrawPaint(final StyleContext<? extends E> context) {
		Paint drawPaint = null;
		if (this.drawPaintTransformer != null) {
			drawPaint = this.drawPaintTransformer.transform(context);
		}
		// All three conditions are needed: a non-null own value must win, a cleared flag must
		// block inheritance, and a missing parent must not be dereferenced.
		if (drawPaint == null && this.cascadeDrawPaint && this.parent != null) {
			drawPaint = this.parent.getDrawPaint(context);
		}
		return drawPaint;
	}

	@Override
	public Paint getFillPaint(final StyleContext<? extends E> context) {
		Paint fillPaint = null;
		if (this.fillPaintTransformer != null) {
			fillPaint = this.fillPaintTransformer.transform(context);
		}
		if (fillPaint == null && this.cascadeFillPaint && this.parent != null) {
			fillPaint = this.parent.getFillPaint(context);
		}
		return fillPaint;
	}

	/**
	 * A font from the parent is returned as the same object the parent produced. No merging of
	 * font attributes takes place between levels.
	 */
	@Override
	public Font getFont(final StyleContext<? extends E> context) {
		Font font = null;
		if (this.fontTransformer != null) {
			font = this.fontTransformer.transform(context);
		}
		if (font == null && this.cascadeFont && this.parent != null) {
			font = this.parent.getFont(context);
		}
		return font;
	}

	/**
	 * For an indexed-rendering transformer, the shape it returns can depend on the edge's index
	 * among parallel edges, as computed by this style's index function.
	 */
	@Override
	public Shape getShape(final StyleContext<? extends E> context) {
		Shape shape = null;
		if (this.shapeTransformer != null) {
			shape = this.shapeTransformer.transform(context);
		}
		if (shape == null && this.cascadeShape && this.parent != null) {
			shape = this.parent.getShape(context);
		}
		return shape;
	}

	@Override
	public Stroke getStroke(final StyleContext<? extends E> context) {
		Stroke stroke = null;
		if (this.strokeTransformer != null) {
			stroke = this.strokeTransformer.transform(context);
		}
		// The parent is called with the same context object. A parent therefore sees the same
		// graph and element as the child that asked.
		if (stroke == null && this.cascadeStroke && this.parent != null) {
			stroke = this.parent.getStroke(context);
		}
		return stroke;
	}

	@Override
	public String getLabelText(final StyleContext<? extends E> context) {
		String labelText = null;
		if (this.labelTextTransformer != null) {
			labelText = this.labelTextTransformer.transform(context);
		}
		if (labelText == null && this.cascadeLabelText && this.parent != null) {
			labelText = this.parent.getLabelText(context);
		}
		return labelText;
	}

	/**
	 * A null closeness from every level reaches the caller as null. No numeric default is
	 * substituted here.
	 */
	@Override
	public Number getLabelCloseness(final StyleContext<? extends E> context) {
		Number labelCloseness = null;
		if (this.labelClosenessTransformer != null) {
			labelCloseness = this.labelClosenessTransformer.transform(context);
		}
		if (labelCloseness == null && this.cascadeLabelCloseness && this.parent != null) {
			labelCloseness = this.parent.getLabelCloseness(context);
		}
		return labelCloseness;
	}

	/**
	 * An empty tooltip string is not null, so it stops the fallback and hides the parent's tooltip
	 * text.
	 */
	@Override
	public String getToolTipText(final StyleContext<? extends E> context) {
		String tooltipText = null;
		if (this.tooltipTextTransformer != null) {
			tooltipText = this.tooltipTextTransformer.transform(context);
		}
		if (tooltipText == null && this.cascadeTooltipText && this.parent != null) {
			tooltipText = this.parent.getToolTipText(context);
		}
		return tooltipText;
	}

	/**
	 * The component comes from the first style in the chain whose transformer returns non-null.
	 * Styles further up are not consulted after that.
	 */
	@Override
	public JComponent getToolTipComponent(final StyleContext<? extends E> context) {
		JComponent tooltipComponent = null;
		if (this.tooltipComponentTransformer != null) {
			tooltipComponent = this.tooltipComponentTransformer.transform(context);
		}
		if (tooltipComponent == null && this.cascadeTooltipComponent && this.parent != null) {
			tooltipComponent = this.parent.getToolTipComponent(context);
		}
		return tooltipComponent;
	}

	/**
	 * Follows the same lookup as the tooltip component, using the popup transformer and popup
	 * cascade flag.
	 */
	@Override
	public JComponent getPopupComponent(final StyleContext<? extends E> context) {
		JComponent popupComponent = null;
		if (this.popupComponentTransformer != null) {
			popupComponent = this.popupComponentTransformer.transform(context);
		}
		if (popupComponent == null && this.cascadePopupComponent && this.parent != null) {
			popupComponent = this.parent.getPopupComponent(context);
		}
		return popupComponent;
	}

	/**
	 * Resolved only through arrow-specific transformers and flags. The edge's own draw paint is
	 * never used as a fallback here.
	 */
	@Override
	public Paint getArrowDrawPaint(final StyleContext<? extends E> context) {
		Paint arrowDrawPaint = null;
		if (this.arrowDrawPaintTransformer != null) {
			arrowDrawPaint = this.arrowDrawPaintTransformer.transform(context);
		}
		if (arrowDrawPaint == null && this.cascadeArrowDrawPaint && this.parent != null) {
			arrowDrawPaint = this.parent.getArrowDrawPaint(context);
		}
		return arrowDrawPaint;
	}

	@Override
	public Paint getArrowFillPaint(final StyleContext<? extends E> context) {
		Paint arrowFillPaint = null;
		if (this.arrowFillPaintTransformer != null) {
			arrowFillPaint = this.arrowFillPaintTransformer.transform(context);
		}
		if (arrowFillPaint == null && this.cascadeArrowFillPaint && this.parent != null) {
			arrowFillPaint = this.parent.getArrowFillPaint(context);
		}
		return arrowFillPaint;
	}

	/**
	 * An arrow shape that resolves to null at every level is returned as null. Nothing in this
	 * class supplies a default shape.
	 */
	@Override
	public Shape getArrowShape(final StyleContext<? extends E> context) {
		Shape arrowShape = null;
		if (this.arrowShapeTransformer != null) {
			arrowShape = this.arrowShapeTransformer.transform(context);
		}
		if (arrowShape == null && this.cascadeArrowShape && this.parent != null) {
			arrowShape = this.parent.getArrowShape(context);
		}
		return arrowShape;
	}

	/**
	 * This lookup ends with the arrow stroke's own flag. A null result from the whole chain is
	 * returned as is.
	 */
	@Override
	public Stroke getArrowStroke(final StyleContext<? extends E> context) {
		Stroke arrowStroke = null;
		if (this.arrowStrokeTransformer != null) {
			arrowStroke = this.arrowStrokeTransformer.transform(context);
		}
		if (arrowStroke == null && this.cascadeArrowStroke && this.parent != null) {
			arrowStroke = this.parent.getArrowStroke(context);
		}
		return arrowStroke;
	}

}
