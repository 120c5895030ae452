package com.melritix.lanet.client.core.topology.visio;

import com.aspose.diagram.Char;
import com.aspose.diagram.FormatTxt;
import com.aspose.diagram.Shape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Collection;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.functors.ConstantTransformer;

/**
 * An implementation of {@link VisioEdgeStyle} that cascades to another {@code VisioEdgeStyle} for styling attributes
 * that are not overridden by this instance and allows flexible configuration of cascading behavior per attribute.
 *
 * @param <E>
 *          the edge type for this {@code EdgeStyle}
 */
public class CascadingVisioEdgeStyle<E> implements VisioEdgeStyle<E> {

	/**
	 * The fallback for every attribute this instance resolves to null. May be null, which turns
	 * cascading into a no-op. The chain of parents must not lead back to this instance, because
	 * each getter follows it by recursion with no depth limit.
	 */
	private VisioEdgeStyle<? super E> parent;

	/**
	 * A null transformer means this instance has no value of its own for that attribute, and the
	 * getter goes straight to the cascade check. A transformer that returns null for some context
	 * has the same effect for that context only.
	 */
	private Transformer<? super VisioStyleContext<? extends E>, ? extends Color> drawColorTransformer;
	private Transformer<? super VisioStyleContext<? extends E>, ? extends Color> fillColorTransformer;
	private Transformer<? super VisioStyleContext<? extends E>, ? extends Collection<Char>> labelFormatTransformer;
	private Transformer<? super VisioStyleContext<? extends E>, ? extends Shape> shapeTransformer;
	private Transformer<? super VisioStyleContext<? extends E>, ? extends String> visioMasterTransformer;
	private Transformer<? super VisioStyleContext<? extends E>, ? extends BasicStroke> strokeTransformer;
	private Transformer<? super VisioStyleContext<? extends E>, ? extends Collection<FormatTxt>> labelTextTransformer;
	private Transformer<? super VisioStyleContext<? extends E>, ? extends Number> labelClosenessTransformer;
	private Transformer<? super VisioStyleContext<? extends E>, ? extends Integer> arrowShapeTransformer;
	private Transformer<? super VisioStyleContext<? extends E>, ? extends Integer> arrowSizeTransformer;

	/**
	 * Every attribute cascades by default, so a new instance with a parent and no transformers
	 * resolves exactly as the parent does. Turning a flag off while its transformer is null or
	 * returns null makes that attribute resolve to null.
	 */
	private boolean cascadeDrawColor = true;
	private boolean cascadeFillColor = true;
	private boolean cascadeLabelFormat = true;
	private boolean cascadeVisioMaster = true;
	private boolean cascadeShape = true;
	private boolean cascadeStroke = true;
	private boolean cascadeLabelText = true;
	private boolean cascadeLabelCloseness = true;
	private boolean cascadeArrowShape = true;
	private boolean cascadeArrowSize = true;


	/**
	 * Creates a new instance with a {@code null} parent.
	 */
	public CascadingVisioEdgeStyle() {
		// Do nothing.
	}

	/**
	 * Creates a new instance with the specified parent.
	 *
	 * @param parent
	 *          the edge style parent.
	 */
	public CascadingVisioEdgeStyle(VisioEdgeStyle<? super E> parent) {
		// A null parent gives the same state as the no-argument constructor.
		this.parent = parent;
	}

	/**
	 * Sets the parent {@code VisioEdgeStyle}.
	 *
	 * @param parent
	 *          the edge style parent.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setParent(VisioEdgeStyle<? super E> parent) {
		// Nothing is cached from the old parent, so the new one is used from the next getter call
		// on. Returns this so calls can be chained.
		this.parent = parent;
		return this;
	}

	/**
	 * Sets a constant - i. e. Independent of the edge and its context - value for {@code VisioEdgeStyle.getVisioShape(E)}
	 * and enables cascading, i. e. If a parent is specified and if this {@code VisioEdgeStyle.getVisioShape(E)} returns
	 * {@code null}, then the {@code Shape} will be taken from the parent.
	 *
	 * @param shape
	 *          the shape to use.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setShape(Shape shape) {
		// The raw ConstantTransformer returns the same Shape for every context and is unchecked
		// against the generic type. A null shape means the getter always falls through to the
		// parent.
		return setShape(new ConstantTransformer(shape), true);
	}

	/**
	 * Sets a constant - i. e. Independent of the edge and its context - value for {@code VisioEdgeStyle.getVisioShape(E)}.
	 *
	 * @param shape
	 *          the shape to use.
	 * @param cascade
	 *          {@code true} if cascading to the parent should be enabled.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setShape(Shape shape, boolean cascade) {
		// With cascade false and a null shape, the shape always resolves to null, even when a
		// parent has one.
		return setShape(new ConstantTransformer(shape), cascade);
	}

	/**
	 * Sets the {@code Shape} transformer and enables cascading, i. e. This {@code CascadingVisioEdgeStyle} delegates to a
	 * specified parent if {@code getVisioShape(E)} returns {@code null}.
	 *
	 * @param shapeTransformer
	 *          the shape transformer.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setShape(
		Transformer<? super VisioStyleContext<? extends E>, ? extends Shape> shapeTransformer) {
		// The one-argument overloads reset the cascade flag to true, undoing an earlier call that
		// turned it off for this attribute.
		return setShape(shapeTransformer, true);
	}

	/**
	 * Sets the {@code Shape} transformer and allows enabling and disabling cascading to a parent. This behavior only
	 * applies if a parent is specified.
	 *
	 * @param shapeTransformer
	 *          the shape transformer.
	 * @param cascade
	 *          {@code true} if cascading to the parent should be enabled.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setShape(
		Transformer<? super VisioStyleContext<? extends E>, ? extends Shape> shapeTransformer, boolean cascade) {
		// The transformer and the flag are always replaced together. There is no setter for the
		// flag alone, so keeping cascading off requires passing false on every change.
		this.shapeTransformer = shapeTransformer;
		this.cascadeShape = cascade;
		return this;
	}

	/**
	 * Sets a constant - i. e. Independent of the edge and its context - value for
	 * {@code VisioEdgeStyle.getVisioMaster(E)}, the Visio stencil master used for drawing edges, and enables cascading.
	 *
	 * @param master
	 *          the stencil master name.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setVisioMaster(String master) {
		// As with the shape, a null master name falls through to the parent.
		return setVisioMaster(new ConstantTransformer(master), true);
	}

	/**
	 * Sets a constant - i. e. Independent of the edge and its context - value for
	 * {@code VisioEdgeStyle.getVisioMaster(E)}.
	 *
	 * @param master
	 *          the stencil master name.
	 * @param cascade
	 *          {@code true} if cascading to the parent should be enabled.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setVisioMaster(String master, boolean cascade) {
		return setVisioMaster(new ConstantTransformer(master), cascade);
	}

	/**
	 * Sets the {@code Visio Master} transformer and enables cascading, i. e. This {@code CascadingVisioEdgeStyle} delegates
	 * to a specified parent if {@code Visio Master} returns {@code null}.
	 *
	 * @param masterTransformer
	 *          the stencil master transformer.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setVisioMaster(
		Transformer<? super VisioStyleContext<? extends E>, ? extends String> masterTransformer) {
		return setVisioMaster(masterTransformer, true);
	}

	/**
	 * Sets the {@code Visio Master} transformer and allows enabling and disabling cascading to a parent.
	 *
	 * @param masterTransformer
	 *          the stencil master transformer.
	 * @param cascade
	 *          {@code true} if cascading to the parent should be enabled.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setVisioMaster(
		Transformer<? super VisioStyleContext<? extends E>, ? extends String> masterTransformer, boolean cascade) {
		visioMasterTransformer = masterTransformer;
		cascadeVisioMaster = cascade;
		return this;
	}

	/**
	 * Sets a constant - i. e. Independent of the edge and its context - value for {@code VisioEdgeStyle.getDrawColor(E)} and
	 * enables cascading, i. e. If a parent is specified and if this {@code VisioEdgeStyle.getDrawColor(E)} returns {@code
	 * null}, then the {@code VisioEdgeStyle.getDrawColor(E)} will be taken from the parent.
	 *
	 * @param drawColor
	 *          the edge draw color.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setDrawColor(Color drawColor) {
		// The same Color object is returned for every edge; a null color falls through to the
		// parent.
		return setDrawColor(new ConstantTransformer(drawColor), true);
	}

	/**
	 * Sets a constant - i. e. Independent of the edge and its context - value for {@code VisioEdgeStyle.getDrawColor(E)}.
	 *
	 * @param drawColor
	 *          the edge draw color.
	 * @param cascade
	 *          {@code true} if cascading to the parent should be enabled.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setDrawColor(Color drawColor, boolean cascade) {
		return setDrawColor(new ConstantTransformer(drawColor), cascade);
	}

	/**
	 * Sets the draw {@code Color} transformer and enables cascading, i. e. This {@code CascadingVisioEdgeStyle} delegates
	 * to a specified parent if {@code VisioEdgeStyle.getDrawColor(E)} returns {@code null}.
	 *
	 * @param drawColorTransformer
	 *          the edge drawColor transformer.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setDrawColor(
		Transformer<? super VisioStyleContext<? extends E>, ? extends Color> drawColorTransformer) {
		return setDrawColor(drawColorTransformer, true);
	}

	/**
	 * Sets the draw {@code Color} transformer and allows enabling and disabling cascading to a parent. This behavior only
	 * applies if a parent is specified.
	 *
	 * @param drawColorTransformer
	 *          the edge drawColor transformer.
	 * @param cascade
	 *          {@code true} if cascading to the parent should be enabled.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setDrawColor(
		Transformer<? super VisioStyleContext<? extends E>, ? extends Color> drawColorTransformer, boolean cascade) {
		this.drawColorTransformer = drawColorTransformer;
		this.cascadeDrawColor = cascade;
		return this;
	}

	/**
	 * Sets a constant - i. e. Independent of the edge and its context - value for {@code VisioEdgeStyle.getFillColor(E)} and
	 * enables cascading, i. e. If a parent is specified and if this {@code VisioEdgeStyle.getFillColor(E)} returns
	 * {@code null}, then the {@code VisioEdgeStyle.getFillColor(E)} will be taken from the parent.
	 *
	 * @param fillColor
	 *          the edge fill color.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setFillColor(Color fillColor) {
		// Fill color resolves independently of draw color; setting one leaves the other cascading
		// as before.
		return setFillColor(new ConstantTransformer(fillColor), true);
	}

	/**
	 * Sets a constant - i. e. Independent of the edge and its context - value for {@code VisioEdgeStyle.getFillColor(E)}.
	 *
	 * @param fillColor
	 *          the edge fill color.
	 * @param cascade
	 *          {@code true} if cascading to the parent should be enabled.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setFillColor(Color fillColor, boolean cascade) {
		return setFillColor(new ConstantTransformer(fillColor), cascade);
	}

	/**
	 * Sets the fill {@code Color} transformer and enables cascading, i. e. This {@code CascadingVisioEdgeStyle} delegates
	 * to a specified parent if {@code VisioEdgeStyle.getFillColor(E)} returns {@code null}.
	 *
	 * @param fillColorTransformer
	 *          the edge fillColor transformer.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setFillColor(
		Transformer<? super VisioStyleContext<? extends E>, ? extends Color> fillColorTransformer) {
		return setFillColor(fillColorTransformer, true);
	}

	/**
	 * Sets the fill {@code Color} transformer and allows enabling and disabling cascading to a parent. This behavior only
	 * applies if a parent is specified.
	 *
	 * @param fillColorTransformer
	 *          the edge fillColor transformer.
	 * @param cascade
	 *          {@code true} if cascading to the parent should be enabled.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setFillColor(
		Transformer<? super VisioStyleContext<? extends E>, ? extends Color> fillColorTransformer, boolean cascade) {
		this.fillColorTransformer = fillColorTransformer;
		this.cascadeFillColor = cascade;
		return this;
	}

	/**
	 * Sets a constant - i. e. Independent of the edge and its context - value for {@code VisioEdgeStyle.getLabelFormat(E)}
	 * and enables cascading, i. e. If a parent is specified and if this {@code VisioEdgeStyle.getLabelFormat(E)} returns
	 * {@code null}, then the {@code VisioEdgeStyle.getLabelFormat(E)} will be taken from the parent.
	 *
	 * @param format
	 *          the label format to use.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setFont(Collection<Char> format) {
		// Despite its name this sets the label format, not a separate font attribute, and it
		// always enables cascading. Its two-argument counterpart is setLabelFormat(Collection,
		// boolean).
		return setLabelFormat(new ConstantTransformer(format), true);
	}

	/**
	 * Sets a constant - i. e. Independent of the edge and its context - value for {@code VisioEdgeStyle.getLabelFormat(E)}.
	 *
	 * @param format
	 *          the label format to use.
	 * @param cascade
	 *          {@code true} if cascading to the parent should be enabled.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setLabelFormat(Collection<Char> format, boolean cascade) {
		return setLabelFormat(new ConstantTransformer(format), cascade);
	}

	/**
	 * Sets the {@code VisioEdgeStyle.getLabelFormat(E)} transformer and enables cascading, i. e. This
	 * {@code CascadingVisioEdgeStyle} delegates to a specified parent if {@code VisioEdgeStyle.getLabelFormat(E)} returns
	 * {@code null}.
	 *
	 * @param formatTransformer
	 *          the label format transformer.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setLabelFormat(
		Transformer<? super VisioStyleContext<? extends E>, ? extends Collection<Char>> formatTransformer) {
		return setLabelFormat(formatTransformer, true);
	}

	/**
	 * Sets the {@code VisioEdgeStyle.getLabelFormat(E)} transformer and allows enabling and disabling cascading to a parent.
	 * This behavior only applies if a parent is specified.
	 *
	 * @param formatTransformer
	 *          the label format transformer.
	 * @param cascade
	 *          {@code true} if cascading to the parent should be enabled.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setLabelFormat(
		Transformer<? super VisioStyleContext<? extends E>, ? extends Collection<Char>> formatTransformer, boolean cascade) {
		// Label format and label text are separate attributes with their own flags; setting one
		// does not change how the other cascades.
		labelFormatTransformer = formatTransformer;
		cascadeLabelFormat = cascade;
		return this;
	}

	/**
	 * Sets a constant - i. e. Independent of the edge and its context - value for {@code VisioEdgeStyle.getStroke(E)} and
	 * enables cascading, i. e. If a parent is specified and if this {@code VisioEdgeStyle.getStroke(E)} returns {@code null},
	 * then the {@code VisioEdgeStyle.getStroke(E)} will be taken from the parent.
	 *
	 * @param stroke
	 *          the stroke to use when drawing the edge.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setStroke(BasicStroke stroke) {
		// The stroke instance is the same object for every edge this style resolves.
		return setStroke(new ConstantTransformer(stroke), true);
	}

	/**
	 * Sets a constant - i. e. Independent of the edge and its context - value for {@code VisioEdgeStyle.getStroke(E)}.
	 *
	 * @param stroke
	 *          the edge stroke.
	 * @param cascade
	 *          {@code true} if cascading to the parent should be enabled.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setStroke(BasicStroke stroke, boolean cascade) {
		return setStroke(new ConstantTransformer(stroke), cascade);
	}

	/**
	 * Sets the {@code VisioEdgeStyle.getStroke(E)} transformer and enables cascading, i. e. This
	 * {@code CascadingVisioEdgeStyle} delegates to a specified parent if {@code VisioEdgeStyle.getStroke(E)} returns {@code
	 * null}.
	 *
	 * @param strokeTransformer
	 *          the edge stroke transformer.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setStroke(
		Transformer<? super VisioStyleContext<? extends E>, ? extends BasicStroke> strokeTransformer) {
		return setStroke(strokeTransformer, true);
	}

	/**
	 * Sets the {@code VisioEdgeStyle.getStroke(E)} transformer and allows enabling and disabling cascading to a parent. This
	 * behavior only applies if a parent is specified.
	 *
	 * @param strokeTransformer
	 *          the edge stroke transformer.
	 * @param cascade
	 *          {@code true} if cascading to the parent should be enabled.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setStroke(
		Transformer<? super VisioStyleContext<? extends E>, ? extends BasicStroke> strokeTransformer, boolean cascade) {
		this.strokeTransformer = strokeTransformer;
		cascadeStroke = cascade;
		return this;
	}

	/**
	 * Sets a constant - i. e. Independent of the edge and its context - value for {@code VisioEdgeStyle.getLabelText(E)} and
	 * enables cascading, i. e. If a parent is specified and if this {@code VisioEdgeStyle.getLabelText(E)} returns
	 * {@code null}, then the {@code VisioEdgeStyle.getLabelText(E)} will be taken from the parent.
	 *
	 * @param labelText
	 *          a discrete edge Annotation in the form of a Collection of FormatTxt objects.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setLabelText(Collection<FormatTxt> labelText) {
		// An empty collection is non-null and is therefore returned as is; only null hands the
		// label text to the parent.
		return setLabelText(new ConstantTransformer(labelText), true);
	}

	/**
	 * Sets a constant - i. e. Independent of the edge and its context - value for {@code VisioEdgeStyle.getLabelText(E)}.
	 *
	 * @param labelText
	 *          the label's text to use.
	 * @param cascade
	 *          {@code true} if cascading to the parent should be enabled.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setLabelText(Collection<FormatTxt> labelText, boolean cascade) {
		return setLabelText(new ConstantTransformer(labelText), cascade);
	}

	/**
	 * Sets the {@code VisioEdgeStyle.getLabelText(E)} transformer and enables cascading, i. e. This
	 * {@code CascadingVisioEdgeStyle} delegates to a specified parent if {@code VisioEdgeStyle.getLabelText(E)} returns
	 * {@code null}.
	 *
	 * @param labelTextTransformer
	 *          the label's text transformer.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setLabelText(
		Transformer<? super VisioStyleContext<? extends E>, ? extends Collection<FormatTxt>> labelTextTransformer) {
		return setLabelText(labelTextTransformer, true);
	}

	/**
	 * Sets the {@code VisioEdgeStyle.getLabelText(E)} transformer and allows enabling and disabling cascading to a parent.
	 * This behavior only applies if a parent is specified.
	 *
	 * @param labelTextTransformer
	 *          the label's text transformer.
	 * @param cascade
	 *          {@code true} if cascading to the parent should be enabled.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setLabelText(
		Transformer<? super VisioStyleContext<? extends E>, ? extends Collection<FormatTxt>> labelTextTransformer,
		boolean cascade) {
		this.labelTextTransformer = labelTextTransformer;
		cascadeLabelText = cascade;
		return this;
	}

	/**
	 * Sets a constant - i. e. Independent of the edge and its context - value for {@code VisioEdgeStyle.getLabelCloseness(
	 * E)} and enables cascading, i. e. If a parent is specified and if this {@code VisioEdgeStyle.getLabelCloseness(E)}
	 * returns {@code null}, then the {@code VisioEdgeStyle.getLabelCloseness(E)} will be taken from the parent.
	 *
	 * @param labelCloseness
	 *          a label positioning value.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setLabelCloseness(Number labelCloseness) {
		// Any Number subtype is accepted and returned unconverted. Zero is a value of its own and
		// does not cascade.
		return setLabelCloseness(new ConstantTransformer(labelCloseness), true);
	}

	/**
	 * Sets a constant - i. e. Independent of the edge and its context - value for {@code VisioEdgeStyle.getLabelCloseness(
	 * E)}.
	 *
	 * @param labelCloseness
	 *          a label's closeness value to use.
	 * @param cascade
	 *          {@code true} if cascading to the parent should be enabled.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setLabelCloseness(Number labelCloseness, boolean cascade) {
		return setLabelCloseness(new ConstantTransformer(labelCloseness), cascade);
	}

	/**
	 * Sets the {@code VisioEdgeStyle.getLabelCloseness(E)} transformer and enables cascading, i. e. This
	 * {@code CascadingVisioEdgeStyle} delegates to a specified parent if {@code VisioEdgeStyle.getLabelCloseness(E)} returns
	 * {@code null}.
	 *
	 * @param labelClosenessTransformer
	 *          the label's closeness value transformer.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setLabelCloseness(
		Transformer<? super VisioStyleContext<? extends E>, ? extends Number> labelClosenessTransformer) {
		return setLabelCloseness(labelClosenessTransformer, true);
	}

	/**
	 * Sets the {@code VisioEdgeStyle.getLabelCloseness(E)} transformer and allows enabling and disabling cascading to a
	 * parent. This behavior only applies if a parent is specified.
	 *
	 * @param labelClosenessTransformer
	 *          the label's closeness value transformer.
	 * @param cascade
	 *          {@code true} if cascading to the parent should be enabled.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setLabelCloseness(
		Transformer<? super VisioStyleContext<? extends E>, ? extends Number> labelClosenessTransformer, boolean cascade) {
		this.labelClosenessTransformer = labelClosenessTransformer;
		cascadeLabelCloseness = cascade;
		return this;
	}

	/**
	 * Sets a constant - i. e. Independent of the edge and its context - value for {@code VisioEdgeStyle.getArrowShape(E)}
	 * and enables cascading, i. e. If a parent is specified and if this {@code VisioEdgeStyle.getArrowShape(E)} returns
	 * {@code null}, then the {@code VisioEdgeStyle.getArrowShape(E)} will be taken from the parent.
	 *
	 * @param arrowShape
	 *          the arrow head style to use.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setArrowShape(Integer arrowShape) {
		// Arrow shape and arrow size cascade independently of each other.
		return setArrowShape(new ConstantTransformer(arrowShape), true);
	}

	/**
	 * Sets a constant - i. e. Independent of the edge and its context - value for {@code VisioEdgeStyle.getArrowShape(E)}.
	 *
	 * @param arrowShape
	 *          the arrow head style to use.
	 * @param cascade
	 *          {@code true} if cascading to the parent should be enabled.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setArrowShape(Integer arrowShape, boolean cascade) {
		return setArrowShape(new ConstantTransformer(arrowShape), cascade);
	}

	/**
	 * Sets the {@code VisioEdgeStyle.getArrowShape(E)} transformer and enables cascading, i. e. This
	 * {@code CascadingVisioEdgeStyle} delegates to a specified parent if {@code VisioEdgeStyle.getArrowShape(E)} returns
	 * {@code null}.
	 *
	 * @param arrowShapeTransformer
	 *          the arrow head shape transformer.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setArrowShape(
		Transformer<? super VisioStyleContext<? extends E>, ? extends Integer> arrowShapeTransformer) {
		return setArrowShape(arrowShapeTransformer, true);
	}

	/**
	 * Sets the {@code VisioEdgeStyle.getArrowShape(E)} transformer and allows enabling and disabling cascading to a parent.
	 * This behavior only applies if a parent is specified.
	 *
	 * @param arrowShapeTransformer
	 *          the arrow head shape transformer.
	 * @param cascade
	 *          {@code true} if cascading to the parent should be enabled.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setArrowShape(
		Transformer<? super VisioStyleContext<? extends E>, ? extends Integer> arrowShapeTransformer, boolean cascade) {
		this.arrowShapeTransformer = arrowShapeTransformer;
		cascadeArrowShape = cascade;
		return this;
	}

	/**
	 * Sets a constant - i. e. Independent of the edge and its context - value for {@code VisioEdgeStyle.getArrowSize(E)} and
	 * enables cascading, i. e. If a parent is specified and if this {@code VisioEdgeStyle.getArrowSize(E)} returns
	 * {@code null}, then the {@code VisioEdgeStyle.getArrowSize(E)} will be taken from the parent.
	 *
	 * @param arrowStroke
	 *          the arrow head size.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setArrowSize(Integer arrowStroke) {
		// The value named arrowStroke here becomes the arrow size.
		return setArrowSize(new ConstantTransformer(arrowStroke), true);
	}

	/**
	 * Sets a constant - i. e. Independent of the edge and its context - value for {@code VisioEdgeStyle.getArrowSize(E)}.
	 *
	 * @param arrowStroke
	 *          the arrow head size.
	 * @param cascade
	 *          {@code true} if cascading to the parent should be enabled.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setArrowSize(Integer arrowStroke, boolean cascade) {
		return setArrowSize(new ConstantTransformer(arrowStroke), cascade);
	}

	/**
	 * Sets the {@code VisioEdgeStyle.getArrowSize(E)} transformer and enables cascading, i. e. This
	 * {@code CascadingVisioEdgeStyle} delegates to a specified parent if {@code VisioEdgeStyle.getArrowSize(E)} returns
	 * {@code null}.
	 *
	 * @param arrowStrokeTransformer
	 *          the arrow head size transformer.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setArrowSize(
		Transformer<? super VisioStyleContext<? extends E>, ? extends Integer> arrowStrokeTransformer) {
		return setArrowSize(arrowStrokeTransformer, true);
	}

	/**
	 * Sets the {@code VisioEdgeStyle.getArrowSize(E)} transformer and allows enabling and disabling cascading to a parent.
	 * This behavior only applies if a parent is specified.
	 *
	 * @param arrowSizeTransformer
	 *          the arrow head size transformer.
	 * @param cascade
	 *          {@code true} if cascading to the parent should be enabled.
	 *
	 * @return this instance.
	 */
	public CascadingVisioEdgeStyle<E> setArrowSize(
		Transformer<? super VisioStyleContext<? extends E>, ? extends Integer> arrowSizeTransformer, boolean cascade) {

		this.arrowSizeTransformer = arrowSizeTransformer;
		this.cascadeArrowSize = cascade;
		return this;
	}

	/**
	 * Resolution order, shared by every getter below: this instance's transformer comes first. The
	 * parent is used only when the transformer is absent or returned null, cascading is on for
	 * this attribute, and a parent is set. The context is passed unchanged to both.
	 */
	@Override
	public Color getDrawColor(VisioStyleContext<? extends E> context) {
		Color drawColor = null;

		if (drawColorTransformer != null) {
			// The transformer is called on every lookup and results are not cached, so a
			// transformer may answer differently per context.
			drawColor = drawColorTransformer.transform(context);
		}

		// Dropping the null test would let the parent override a value this instance supplies.
		// Dropping the parent test would throw on a null parent.
		if ((drawColor == null) && cascadeDrawColor && (parent != null)) {
			drawColor = parent.getDrawColor(context);
		}

		// Null when neither this instance nor any cascaded parent supplies a color.
		return drawColor;
	}

	/**
	 * Resolved independently of the draw color, so the two may come from different levels of the
	 * parent chain.
	 */
	@Override
	public Color getFillColor(VisioStyleContext<? extends E> context) {
		Color fillColor = null;

		if (fillColorTransformer != null) {
			fillColor = fillColorTransformer.transform(context);
		}

		if ((fillColor == null) && cascadeFillColor && (parent != null)) {
			fillColor = parent.getFillColor(context);
		}

		return fillColor;
	}

	/**
	 * An empty format collection counts as a value and stops the cascade.
	 */
	@Override
	public Collection<Char> getLabelFormat(VisioStyleContext<? extends E> context) {
		Collection<Char> format = null;

		if (labelFormatTransformer != null) {
			format = labelFormatTransformer.transform(context);
		}

		if ((format == null) && cascadeLabelFormat && (parent != null)) {
			format = parent.getLabelFormat(context);
		}

		return format;
	}

	/**
	 * An empty master name is non-null and is returned without consulting the parent.
	 */
	@Override
	public String getVisioMaster(VisioStyleContext<? extends E> context) {
		String master = null;

		if (visioMasterTransformer != null) {
			master = visioMasterTransformer.transform(context);
		}

		if ((master == null) && cascadeVisioMaster && (parent != null)) {
			master = parent.getVisioMaster(context);
		}

		return master;
	}

	/**
	 * Same order as getDrawColor. The returned Shape is the transformer's own object, not a copy
	 * made here.
	 */
	@Override
	public Shape getVisioShape(VisioStyleContext<? extends E> context) {
		Shape shape = null;

		if (shapeTransformer != null) {
			shape = shapeTransformer.transform(context);
		}

		if ((shape == null) && cascadeShape && (parent != null)) {
			shape = parent.getVisioShape(context);
		}

		return shape;
	}

	/**
	 * Same order as getDrawColor. The BasicStroke is returned as produced, with no default applied
	 * here.
	 */
	@Override
	public BasicStroke getStroke(VisioStyleContext<? extends E> context) {
		BasicStroke stroke = null;

		if (strokeTransformer != null) {
			stroke = strokeTransformer.transform(context);
		}

		if ((stroke == null) && cascadeStroke && (parent != null)) {
			stroke = parent.getStroke(context);
		}

		return stroke;
	}

	@Override
	public Collection<FormatTxt> getLabelText(VisioStyleContext<? extends E> context) {
		Collection<FormatTxt> labelText = null;

		if (labelTextTransformer != null) {
			labelText = labelTextTransformer.transform(context);
		}

		if ((labelText == null) && cascadeLabelText && (parent != null)) {
			labelText = parent.getLabelText(context);
		}

		return labelText;
	}

	/**
	 * A zero closeness is a real value and does not fall through to the parent.
	 */
	@Override
	public Number getLabelCloseness(VisioStyleContext<? extends E> context) {
		Number labelCloseness = null;

		if (labelClosenessTransformer != null) {
			labelCloseness = labelClosenessTransformer.transform(context);
		}

		if ((labelCloseness == null) && cascadeLabelCloseness && (parent != null)) {
			labelCloseness = parent.getLabelCloseness(context);
		}

		return labelCloseness;
	}

	/**
	 * Returns a boxed Integer that may be null, so callers that unbox it need a default.
	 */
	@Override
	public Integer getArrowShape(VisioStyleContext<? extends E> context) {
		Integer arrowShape = null;

		if (arrowShapeTransformer != null) {
			arrowShape = arrowShapeTransformer.transform(context);
		}

		if ((arrowShape == null) && cascadeArrowShape && (parent != null)) {
			arrowShape = parent.getArrowShape(context);
		}

		return arrowShape;
	}

	/**
	 * Same order as getDrawColor, resolved independently of getArrowShape.
	 */
	@Override
	public Integer getArrowSize(VisioStyleContext<? extends E> context) {
		Integer arrowSize = null;

		if (arrowSizeTransformer != null) {
			arrowSize = arrowSizeTransformer.transform(context);
		}

		if ((arrowSize == null) && cascadeArrowSize && (parent != null)) {
			arrowSize = parent.getArrowSize(context);
		}

		return arrowSize;
	}

}
