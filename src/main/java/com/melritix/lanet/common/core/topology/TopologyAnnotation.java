/*
 * Models one drawn item in a topology view as a value that is changed by copying: every setX
 * method builds a new instance through the twelve-argument constructor, so the receiver keeps its
 * values and that constructor's null checks apply to each change. The twelve constructor values
 * come either from the caller or from the static defaults. Shape, opacity and layer are not
 * constructor arguments; the private withExtras helper sets them on a fresh copy after
 * construction. Identity rests only on the annotation id, which equals and hashCode both use and
 * nothing else, so a copy made by any setter except setAnnotationID is equal to its source.
 */
package com.melritix.lanet.common.core.topology;

import com.melritix.lanet.commons.core.topology.AnnotationId;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.io.Serializable;
import java.util.Objects;

/**
 * An annotation item within the network topology
 */
public class TopologyAnnotation implements Serializable {

  /**
   * The only field that equals and hashCode look at; it is never null, because the constructor
   * rejects a null id.
   */
  private final AnnotationId annotationID;
  /**
   * May be null, since the constructor does not check it; the same holds for type, start and
   * finish.
   */
  private final String annotationName;
  private final String label;
  private final int fontSize;
  private final String type;

  /**
   * Never null, because the constructor rejects null.
   */
  private final RectangularShape rectangularShape;
  private final float thickness;

  /**
   * Shape, opacity and layer are not constructor arguments, so the constructors leave them at
   * null, 0 and 0.
   */
  private Shape shape;
  /**
   * Annotations built by the no-argument and one-argument constructors have start and finish both
   * referring to the same DEFAULT_POINT object.
   */
  private Point2D start;
  private Point2D finish;
  private boolean tailArrow;
  /**
   * Both colors are never null, because the constructor rejects null for each.
   */
  private Color drawColor;
  private Color fillColor;
  /**
   * Opacity and layer stay at 0 unless set through setOpacity or setLayer, which use withExtras.
   */
  private float opacity;
  private int layer;

  private static final String DEFAULT_ANNOTATION_NAME = "Annotation Name";
  private static final Color DEFAULT_DRAW_COLOR = Color.black;
  /**
   * Built with Color(int, int, int), so its alpha is 255, meaning fully opaque.
   */
  private static final Color DEFAULT_FILL_COLOR = new Color(200, 255, 200);
  private static final String DEFAULT_TYPE = "Rounded Rectangle";
  private static final boolean DEFAULT_TAIL_ARROW = false;
  /**
   * A RoundRectangle2D.Float at the origin with zero width, height and corner arcs; the
   * no-argument constructor clones it, so instances built that way do not share it.
   */
  private static final RectangularShape DEFAULT_SHAPE = new RoundRectangle2D.Float();
  /**
   * The point (0, 0), used by reference rather than copied.
   */
  private static final Point2D DEFAULT_POINT = new Point2D.Double();
  private static final String DEFAULT_LABEL = "";
  /**
   * The int literal 3 is widened to 3.0f.
   */
  private static final float DEFAULT_THICKNESS = 3;
  private static final int DEFAULT_FONT_SIZE = 14;

  /**
   * Constructs a new Topology Annotation item. An annotation id will be generated for this item.
   */
  public TopologyAnnotation() {
    // Every instance made this way gets its own shape but references the same point objects held
    // in the static defaults.
    this(new AnnotationId(), DEFAULT_ANNOTATION_NAME, (RectangularShape) DEFAULT_SHAPE.clone(), DEFAULT_TYPE, DEFAULT_TAIL_ARROW, DEFAULT_POINT, DEFAULT_POINT, DEFAULT_DRAW_COLOR, DEFAULT_FILL_COLOR, DEFAULT_FONT_SIZE, DEFAULT_LABEL, DEFAULT_THICKNESS);
  }

  /**
   * Constructs a new Topology Annotation item. An annotation id is generated and set to this item.
   * @param rectangularShape the shape
   */
  public TopologyAnnotation(final RectangularShape rectangularShape) {
    // Unlike the no-argument constructor, this one stores the caller's shape object itself, so
    // later changes the caller makes to it are seen through getRectangularShape. A null shape
    // makes the delegated constructor throw IllegalArgumentException.
    this(new AnnotationId(), DEFAULT_ANNOTATION_NAME, rectangularShape, DEFAULT_TYPE, DEFAULT_TAIL_ARROW, DEFAULT_POINT, DEFAULT_POINT, DEFAULT_DRAW_COLOR, DEFAULT_FILL_COLOR, DEFAULT_FONT_SIZE, DEFAULT_LABEL, DEFAULT_THICKNESS);
  }

  /**
   * Constructs a new Topology Annotation.
   * @param annId the annotation id
   * @param annotationName the annotation name
   * @param rectangularShape the shape
   * @param type the type
   * @param tailArrow the tail arrow
   * @param start the start
   * @param finish the finish
   * @param drawColor the draw color
   * @param fillColor the fill color
   * @param fontSize the font size
   * @param label the label
   * @param thickness the thickness
   */
  public TopologyAnnotation(final AnnotationId annId, final String annotationName, final RectangularShape rectangularShape, final String type, final boolean tailArrow, final Point2D start, final Point2D finish, final Color drawColor, final Color fillColor, final int fontSize, final String label, final float thickness) {
    super();

    // Only the id, rectangular shape, both colors and the label are checked. Name, type, start and
    // finish may be null, and fontSize and thickness accept any value, including zero or negative.
    if (annId == null) {
      throw new IllegalArgumentException("annotation id null");
    }

    if (rectangularShape == null) {
      throw new IllegalArgumentException("rectangularShape is null");
    }

    if (drawColor == null) {
      throw new IllegalArgumentException("drawColor is null");
    }

    if (fillColor == null) {
      throw new IllegalArgumentException("fillColor is null");
    }

    if (label == null) {
      throw new IllegalArgumentException("label is null");
    }

    this.annotationID = annId;
    this.annotationName = annotationName;
    this.rectangularShape = rectangularShape;
    this.type = type;
    this.tailArrow = tailArrow;
    this.start = start;
    this.finish = finish;
    this.drawColor = drawColor;
    this.fillColor = fillColor;
    this.fontSize = fontSize;
    this.label = label;
    this.thickness = thickness;
  }

  public AnnotationId getAnnotationID() {
    return annotationID;
  }

  /**
   * Passing null throws IllegalArgumentException from the constructor. The copy carries the new
   * id, so it equals this annotation only if both ids are equal.
   */
  public TopologyAnnotation setAnnotationID(final AnnotationId annotationID) {
    return new TopologyAnnotation(annotationID, annotationName, rectangularShape, type, tailArrow, start, finish, drawColor, fillColor, fontSize, label, thickness);
  }

  public String getAnnotationName() {
    return annotationName;
  }

  public TopologyAnnotation setAnnotationName(final String annotationName) {
    return new TopologyAnnotation(annotationID, annotationName, rectangularShape, type, tailArrow, start, finish, drawColor, fillColor, fontSize, label, thickness);
  }

  public RectangularShape getRectangularShape() {
    return rectangularShape;
  }

  /**
   * A null shape throws IllegalArgumentException, because the copy goes through the checking
   * constructor.
   */
  public TopologyAnnotation setRectangularShape(final RectangularShape rectangularShape) {
    return new TopologyAnnotation(annotationID, annotationName, rectangularShape, type, tailArrow, start, finish, drawColor, fillColor, fontSize, label, thickness);
  }

  public Shape getShape() {
    return shape;
  }

  public TopologyAnnotation setShape(final Shape shape) {
    // Rebuilds the twelve constructor values, then withExtras places the new shape on the copy
    // together with this instance's current opacity and layer.
    return withExtras(new TopologyAnnotation(annotationID, annotationName, rectangularShape, type, tailArrow, start, finish, drawColor, fillColor, fontSize, label, thickness), shape, opacity, layer);
  }

  /**
   * Writes straight into the fields of an instance built just before the call and not yet handed
   * to any caller. This is how the copying setters set values the constructor does not take, while
   * the receiver stays untouched.
   */
  private static TopologyAnnotation withExtras(final TopologyAnnotation ta, final Shape shape, final float opacity, final int layer) {
    ta.shape = shape;
    ta.opacity = opacity;
    ta.layer = layer;
    return ta;
  }

  public Point2D getStart() {
    return start;
  }

  public TopologyAnnotation setStart(final Point2D start) {
    return new TopologyAnnotation(annotationID, annotationName, rectangularShape, type, tailArrow, start, finish, drawColor, fillColor, fontSize, label, thickness);
  }

  public Point2D getFinish() {
    return finish;
  }

  public TopologyAnnotation setFinish(final Point2D finish) {
    return new TopologyAnnotation(annotationID, annotationName, rectangularShape, type, tailArrow, start, finish, drawColor, fillColor, fontSize, label, thickness);
  }

  /**
   * A null label throws IllegalArgumentException; an empty string is accepted and is the default.
   */
  public TopologyAnnotation setLabel(final String label) {
    return new TopologyAnnotation(annotationID, annotationName, rectangularShape, type, tailArrow, start, finish, drawColor, fillColor, fontSize, label, thickness);
  }

  public String getLabel() {
    return label;
  }

  public Color getDrawColor() {
    return drawColor;
  }

  /**
   * A null color throws IllegalArgumentException from the constructor; setFillColor behaves the
   * same way.
   */
  public TopologyAnnotation setDrawColor(final Color drawColor) {
    return new TopologyAnnotation(annotationID, annotationName, rectangularShape, type, tailArrow, start, finish, drawColor, fillColor, fontSize, label, thickness);
  }

  public Color getFillColor() {
    return fillColor;
  }

  public TopologyAnnotation setFillColor(final Color fillColor) {
    return new TopologyAnnotation(annotationID, annotationName, rectangularShape, type, tailArrow, start, finish, drawColor, fillColor, fontSize, label, thickness);
  }

  public float getOpacity() {
    return opacity;
  }

  public TopologyAnnotation setOpacity(final float opacity) {
    // Passes this instance's shape and layer to the copy along with the new opacity. No range is
    // enforced, so a value such as 1.5f is stored as given.
    return withExtras(new TopologyAnnotation(annotationID, annotationName, rectangularShape, type, tailArrow, start, finish, drawColor, fillColor, fontSize, label, thickness), shape, opacity, layer);
  }

  public int getLayer() {
    return layer;
  }

  public TopologyAnnotation setLayer(final int layer) {
    // Passes this instance's shape and opacity to the copy along with the new layer.
    return withExtras(new TopologyAnnotation(annotationID, annotationName, rectangularShape, type, tailArrow, start, finish, drawColor, fillColor, fontSize, label, thickness), shape, opacity, layer);
  }

  public String getType() {
    return type;
  }

  public TopologyAnnotation setType(final String type) {
    return new TopologyAnnotation(annotationID, annotationName, rectangularShape, type, tailArrow, start, finish, drawColor, fillColor, fontSize, label, thickness);
  }

  public int getFontSize() {
    return fontSize;
  }

  public TopologyAnnotation setFontSize(final int fontSize) {
    return new TopologyAnnotation(annotationID, annotationName, rectangularShape, type, tailArrow, start, finish, drawColor, fillColor, fontSize, label, thickness);
  }

  public float getThickness() {
    return thickness;
  }

  public TopologyAnnotation setThickness(final float thickness) {
    return new TopologyAnnotation(annotationID, annotationName, rectangularShape, type, tailArrow, start, finish, drawColor, fillColor, fontSize, label, thickness);
  }

  public boolean isTailArrow() {
    return tailArrow;
  }

  public TopologyAnnotation setTailArrow(final boolean tailArrow) {
    return new TopologyAnnotation(annotationID, annotationName, rectangularShape, type, tailArrow, start, finish, drawColor, fillColor, fontSize, label, thickness);
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof TopologyAnnotation)) {
      return false;
    }

    final TopologyAnnotation ta = (TopologyAnnotation) o;
    // Compares ids alone through Objects.equals. For example, a.setLabel("x").equals(a) is true,
    // because the copy keeps a's id even though its label differs.
    return Objects.equals(annotationID, ta.annotationID);
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Hashes only the id, so it matches equals. Two annotations that differ only in label or
    // colors land in the same hash bucket.
    return Objects.hashCode(annotationID);
  }

}
