/*
 * Lets the user drag out an annotation shape on empty space in a JUNG VisualizationViewer and
 * hands it to a CreationHandler. A press that picks no vertex records the press point, builds a
 * preview shape chosen by the mode string and adds the annotation paintable. Each drag rebuilds
 * the preview through transformAnnotation. The release converts points and shapes to layout
 * coordinates, calls createAnnotation, then clears state and removes the paintables. The fields
 * down, rawRect, rawShape, annotateRect and startAnnotation carry the gesture from press to
 * release, so the callbacks must arrive in that order.
 */
package com.melritix.commons.jung.control;

import edu.uci.ics.jung.algorithms.layout.GraphElementAccessor;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.uci.ics.jung.visualization.VisualizationServer;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.AbstractGraphMousePlugin;
import edu.uci.ics.jung.visualization.util.ArrowFactory;
import edu.uci.ics.jung.visualization.util.VertexShapeFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;

public class CreationHandlerGraphMousePlugin<V, E>
        extends
        AbstractGraphMousePlugin
        implements MouseListener, MouseMotionListener {

    /**
     * While this is null, press and release do nothing; drags still repaint but start no
     * annotation.
     */
    private CreationHandler<V, E> creationHandler;

    protected V startVertex;

    /**
     * Press point in view coordinates, set only by a press on empty space and cleared on release.
     */
    private Point2D down;

    private final CubicCurve2D rawEdge = new CubicCurve2D.Float();

    private Shape edgeShape;

    private Shape rawArrowShape;

    private Shape annotationDrawShape;

    private Shape rawAnnotationArrow;

    private Shape arrowShape;

    private VisualizationServer.Paintable arrowPaintable;

    private VisualizationServer.Paintable annotationPaintable;

    private EdgeType edgeType;

    /**
     * True from a press that hit no vertex until the next release; it gates both the drag preview
     * and the createAnnotation call.
     */
    private boolean startAnnotation = false;

    protected V startRectVertex;

    protected V startLineVertex;

    /**
     * Preview outline in view coordinates; its class is chosen by mode on each press that starts
     * an annotation.
     */
    private RectangularShape rawRect;

    /**
     * Line from the press point to the current drag point in view coordinates; AnnotationPaintable
     * draws it as the arrow shaft.
     */
    private final Line2D.Double rawShape = new Line2D.Double();

    private Shape rawAnnArrowShape;

    private Shape annotateRect;

    private Shape annotateLine;

    private Shape annotationShape;

    /**
     * Compared with equals against RECTANGLE, ROUNDED_RECTANGLE, ELLIPSE, ARROW and TEXT; any
     * other value falls back to a plain rectangle with no preview.
     */
    private String mode = "RECTANGLE";

    public CreationHandlerGraphMousePlugin() {
        this(InputEvent.BUTTON1_MASK);
    }

    public CreationHandlerGraphMousePlugin(int modifiers) {
        super(modifiers);
        rawEdge.setCurve(0.0f, 0.0f, 0.33f, 100, 0.66f, -50, 1.0f, 0.0f);
        // Two separate wedge templates with base 20, height 16 and the tip at the origin, so
        // translating to a point and rotating by a line's angle puts the tip on that point.
        rawArrowShape = ArrowFactory.getWedgeArrow(20, 16);
        rawAnnotationArrow = ArrowFactory.getWedgeArrow(20, 16);
        arrowPaintable = new ArrowPaintable();
        annotationPaintable = new AnnotationPaintable();
        this.cursor = Cursor.getPredefinedCursor(1);
    }

    public void setCreationHandler(CreationHandler<V, E> creationHandler) {
        this.creationHandler = creationHandler;
    }

    /**
     * Passes when any bit of the mask is present, so a left press with Shift held still qualifies;
     * this is looser than the exact comparison in ActionHandlerGraphMousePlugin.
     */
    public boolean checkModifiers(MouseEvent e) {
        return (e.getModifiers() & modifiers) != 0;
    }

    @SuppressWarnings("unchecked")
    public void mousePressed(MouseEvent e) {
        if (creationHandler != null && checkModifiers(e)) {
            final VisualizationViewer<V, E> view = (VisualizationViewer<V, E>) e
                    .getSource();
            final GraphElementAccessor<V, E> pickSupport = view
                    .getPickSupport();
            if (pickSupport != null) {
                Point2D p = e.getPoint();

                Graph<V, E> graph = view.getModel().getGraphLayout()
                        .getGraph();
                // The edge type follows the graph's kind here; every release sets it back to
                // UNDIRECTED.
                if (graph instanceof DirectedGraph) {
                    edgeType = EdgeType.DIRECTED;
                } else {
                    edgeType = EdgeType.UNDIRECTED;
                }

                V pickVertex = pickSupport.getVertex(
                        view.getModel().getGraphLayout(), p.getX(), p.getY());
                // A press on a vertex starts no annotation, so its drag and release only repaint
                // and reset state.
                if (pickVertex == null) {

                    startAnnotation = true;
                    down = e.getPoint();

                    if (this.mode.equals("RECTANGLE")) {
                        rawRect = new Rectangle2D.Float();
                        view.addPostRenderPaintable(annotationPaintable);
                    } else if (this.mode.equals("ROUNDED_RECTANGLE")) {
                        // Corner arcs of 50 by 50 pixels; the frame itself is set later by
                        // transformAnnotation.
                        rawRect = new RoundRectangle2D.Float(0f, 0f, 0f, 0f,
                                50f, 50f);
                        view.addPostRenderPaintable(annotationPaintable);
                    } else if (this.mode.equals("ELLIPSE")) {
                        rawRect = new Ellipse2D.Float();
                        view.addPostRenderPaintable(annotationPaintable);
                    } else if (this.mode.equals("ARROW")) {
                        rawRect = new Rectangle2D.Float();
                        view.addPostRenderPaintable(annotationPaintable);
                    } else if (this.mode.equals("TEXT")) {
                        // No Graphics need to be added
                        rawRect = new Rectangle2D.Float();
                    } else {
                        // Unrecognized modes still get a rectangle so transformAnnotation has a
                        // frame to set, but no paintable is added and nothing is previewed.
                        rawRect = new Rectangle2D.Float();
                    }

                    // Sizes the preview to zero at the press point so the paintable has valid
                    // shapes before the first drag event.
                    transformAnnotation(down, down);
                }
                view.repaint();
            }
        }
    }

    public void mouseReleased(MouseEvent e) {

        if (creationHandler != null && checkModifiers(e)) {
            final VisualizationViewer<V, E> view = (VisualizationViewer<V, E>) e
                    .getSource();
            final GraphElementAccessor<V, E> pickSupport = view
                    .getPickSupport();
            if (pickSupport != null) {
                Layout<V, E> layout = view.getModel().getGraphLayout();
                Point2D p = e.getPoint();
                pickSupport.getVertex(layout, p.getX(), p.getY());
                if (startAnnotation) {
                    // Text is created on every release, however small the drag; the press point in
                    // layout coordinates is passed as both start point and location, and the
                    // release point as end point.
                    if (this.mode.equals("TEXT")) {
                        Point2D locationPoint = new Point2D.Double(p.getX(), p
                                .getY());

                        Point2D viewLocation = locationPoint;

                        Point2D layoutLocation = view.getRenderContext()
                                .getMultiLayerTransformer().inverseTransform(
                                        viewLocation);

                        Point2D sp = view.getRenderContext()
                                .getMultiLayerTransformer().inverseTransform(
                                        down);
                        Point2D fp = view.getRenderContext()
                                .getMultiLayerTransformer().inverseTransform(p);

                        Point2D startLocation = view.getRenderContext()
                                .getMultiLayerTransformer().inverseTransform(
                                        down);

                        creationHandler.createAnnotation(startRectVertex,
                                this.mode, this.annotationShape, sp, fp,
                                startLocation);
                    } else if ((Math.abs(p.getX() - down.getX()) > 10)
                            && (Math.abs(p.getY() - down.getY()) > 10)) {
                        // only annotate if the dragged area exceeds 10px in both directions

                        double x = down.getX() < p.getX() ? down.getX() : p
                                .getX();
                        double y = down.getY() < p.getY() ? down.getY() : p
                                .getY();

                        // The corner takes the smaller of each coordinate, e.g. press (50, 80) and
                        // release (20, 120) give (20, 80); a 50 by 5 drag never gets here, so a
                        // nearly flat arrow is dropped as well.
                        Point2D locationPoint = new Point2D.Double(x, y);

                        Point2D viewLocation = locationPoint;

                        Point2D layoutLocation = view.getRenderContext()
                                .getMultiLayerTransformer().inverseTransform(
                                        viewLocation);

                        // Arrows are reported by their press and release points, both in layout
                        // coordinates, plus the dragged rectangle converted to layout coordinates.
                        if (this.mode.equals("ARROW")) {
                            Dimension d = new Dimension();
                            d.setSize(annotateRect.getBounds2D().getWidth(),
                                    annotateRect.getBounds2D().getHeight());
                            annotateRect.getBounds2D().setFrame(down, d);

                            this.annotationShape = view.getRenderContext()
                                    .getMultiLayerTransformer()
                                    .inverseTransform(annotateRect);

                            Point2D sp = view.getRenderContext()
                                    .getMultiLayerTransformer()
                                    .inverseTransform(down);
                            Point2D fp = view.getRenderContext()
                                    .getMultiLayerTransformer()
                                    .inverseTransform(p);

                            Point2D startLocation = view.getRenderContext()
                                    .getMultiLayerTransformer()
                                    .inverseTransform(down);
                            creationHandler.createAnnotation(startRectVertex,
                                    this.mode, this.annotationShape, sp, fp,
                                    startLocation);

                        } else {
                            // Other shapes are reported with the top-left corner and the release
                            // point instead of the press point, and a local shape that leaves the
                            // annotationShape field unchanged.
                            Point2D upLocation = view.getRenderContext()
                                    .getMultiLayerTransformer()
                                    .inverseTransform(p);

                            Dimension d = new Dimension();
                            d.setSize(annotateRect.getBounds2D().getWidth(),
                                    annotateRect.getBounds2D().getWidth());
                            annotateRect.getBounds2D().setFrame(down, d);
                            Shape annotationShape = view.getRenderContext()
                                    .getMultiLayerTransformer()
                                    .inverseTransform(annotateRect);

                            creationHandler.createAnnotation(startRectVertex,
                                    this.mode, annotationShape, viewLocation,
                                    upLocation, layoutLocation);
                        }
                    }
                    startAnnotation = false;
                }
            }

            // Resets the gesture state on every qualifying release, including releases whose press
            // landed on a vertex.
            startVertex = null;
            VertexShapeFactory<V> f = new VertexShapeFactory<V>();
            annotateRect = f.getRectangle(startRectVertex);
            annotateLine = rawShape;
            down = null;
            edgeType = EdgeType.UNDIRECTED;
            view.removePostRenderPaintable(annotationPaintable);
            view.removePostRenderPaintable(arrowPaintable);
            view.repaint();
        }
    }

    public void mouseDragged(MouseEvent e) {

        // Unlike press and release, this does not check for a handler; the preview only changes
        // when a press has set startAnnotation.
        if (checkModifiers(e)) {
            if (startAnnotation) {
                transformAnnotation(down, e.getPoint());
            }
            final VisualizationViewer<V, E> view = (VisualizationViewer<V, E>) e
                    .getSource();
            view.repaint();
            // Marks the drag consumed so later listeners that test isConsumed can leave it alone.
            e.consume();
        }

    }

    /**
     * Rebuilds the preview shapes from the press point to the current point. rawShape and rawRect
     * stay in view coordinates, and so do the derived shapes, e.g. press (50, 80) and current
     * (20, 120) give rawRect and annotateRect at (20, 80) size 30x40.
     */
    private void transformAnnotation(Point2D down, Point2D out) {
        float x1 = (float) down.getX();
        float y1 = (float) down.getY();
        float x2 = (float) out.getX();
        float y2 = (float) out.getY();
        // Identity transform, so the shapes below have the geometry of rawRect and rawShape but
        // are new objects that later drags do not alter.
        AffineTransform xform = new AffineTransform();

        double x = down.getX() < out.getX() ? down.getX() : out.getX();
        double y = down.getY() > out.getY() ? down.getY() : out.getY();

        rawShape.setLine(down, out);
        rawRect.setFrameFromDiagonal(down, out);

        this.annotateRect = xform.createTransformedShape(rawRect);
        this.annotateLine = xform.createTransformedShape(rawShape);
        this.annotationShape = xform.createTransformedShape(annotationDrawShape);
    }

    /**
     * Places rawArrowShape's tip at out, rotated to the direction from down to out; e.g. down (0,
     * 0) and out (10, 10) give an angle of pi/4, a wedge pointing down-right on screen.
     */
    private void transformArrowShape(Point2D down, Point2D out) {
        float x1 = (float) down.getX();
        float y1 = (float) down.getY();
        float x2 = (float) out.getX();
        float y2 = (float) out.getY();

        AffineTransform xform = AffineTransform.getTranslateInstance(x2, y2);

        float dx = x2 - x1;
        float dy = y2 - y1;
        float thetaRadians = (float) Math.atan2(dy, dx);
        xform.rotate(thetaRadians);

        arrowShape = xform.createTransformedShape(rawArrowShape);
    }

    /**
     * Fills the placed arrow in black and restores the previous colour; nothing is drawn while
     * arrowShape is null.
     */
    class ArrowPaintable implements VisualizationServer.Paintable {
        public void paint(Graphics g) {
            if (arrowShape != null) {
                Color oldColor = g.getColor();
                g.setColor(Color.black);
                ((Graphics2D) g).fill(arrowShape);
                g.setColor(oldColor);
            }
        }

        /**
         * False means the viewer paints this without its layout and view transforms, so arrowShape
         * must already be in view coordinates.
         */
        public boolean useTransform() {
            return false;
        }
    }

    /**
     * Draws the drag preview. In ARROW mode it draws a 10-pixel black shaft along rawShape with a
     * wedge at its end; otherwise it outlines rawRect in black and fills it in translucent green.
     */
    class AnnotationPaintable implements VisualizationServer.Paintable {
        public void paint(Graphics g) {

            Color oldColor = g.getColor();
            g.setColor(new Color(0, 0, 0, 255));
            if (mode.equals("ARROW")) {
                g.setColor(new Color(0, 0, 0, 255));
                ((Graphics2D) g).setStroke(new BasicStroke(10f));
                ((Graphics2D) g).draw(rawShape);
                ((Graphics2D) g).fill(rawShape);

                // Same placement as transformArrowShape, but recomputed here from rawShape on
                // every paint so the wedge follows the drag.
                float x1 = (float) rawShape.getP1().getX();
                float y1 = (float) rawShape.getP1().getY();
                float x2 = (float) rawShape.getP2().getX();
                float y2 = (float) rawShape.getP2().getY();

                float dx = x2 - x1;
                float dy = y2 - y1;
                float thetaRadians = (float) Math.atan2(dy, dx);

                AffineTransform xform = AffineTransform.getTranslateInstance(
                        x2, y2);

                xform.rotate(thetaRadians);

                rawAnnArrowShape = xform.createTransformedShape(rawAnnotationArrow);

                ((Graphics2D) g).draw(rawAnnArrowShape);
                ((Graphics2D) g).fill(rawAnnArrowShape);
            } else {
                ((Graphics2D) g).setStroke(new BasicStroke(1f));
                ((Graphics2D) g).draw(rawRect);
                // An alpha of 100 out of 255 keeps the graph visible beneath the fill.
                g.setColor(new Color(200, 255, 200, 100));
                ((Graphics2D) g).fill(rawRect);
            }
            g.setColor(oldColor);
        }

        /**
         * False keeps the preview in view coordinates, matching rawShape and rawRect, which are
         * built from raw mouse points.
         */
        public boolean useTransform() {
            return false;
        }
    }

    /**
     * Shows the cursor chosen in the constructor while the pointer is over the component;
     * mouseExited restores the default.
     */
    public void mouseEntered(MouseEvent e) {
        JComponent c = (JComponent) e.getSource();
        c.setCursor(cursor);
    }

    public void mouseExited(MouseEvent e) {
        JComponent c = (JComponent) e.getSource();
        c.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    public void mouseClicked(MouseEvent e) {

    }

    public void mouseMoved(MouseEvent e) {

    }

    public String getMode() {
        return mode;
    }

    /**
     * Changing the mode mid-drag switches how AnnotationPaintable draws, but rawRect keeps the
     * class chosen at the press; a null mode throws NullPointerException at the first equals check
     * that reaches it.
     */
    public void setMode(String mode) {
        this.mode = mode;
    }
}
