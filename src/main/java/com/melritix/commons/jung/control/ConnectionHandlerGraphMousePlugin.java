package com.melritix.commons.jung.control;

import edu.uci.ics.jung.algorithms.layout.GraphElementAccessor;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.visualization.VisualizationServer;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.AbstractGraphMousePlugin;
import edu.uci.ics.jung.visualization.util.ArrowFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * Mouse plugin that connects two vertices: a press on a vertex asks the creation handler to start
 * an edge there, a drag shows a line with an arrowhead from that vertex to the pointer, and a
 * release on another vertex asks the handler to create the edge between the two.
 */
public class ConnectionHandlerGraphMousePlugin<V, E>
        extends
        AbstractGraphMousePlugin
        implements MouseListener, MouseMotionListener {

    private CreationHandler<V, E> creationHandler;

    /** The vertex the connection starts from, or null when no connection is being dragged. */
    protected V startVertex;

    /** Start of the preview line, the start vertex's center in view coordinates. */
    private Point2D down;

    private final Line2D.Double edgeLine = new Line2D.Double();

    private final Shape rawArrowShape;

    private Shape arrowShape;

    private final VisualizationServer.Paintable connectionPaintable = new ConnectionPaintable();

    public ConnectionHandlerGraphMousePlugin() {
        this(InputEvent.BUTTON1_MASK);
    }

    public ConnectionHandlerGraphMousePlugin(int modifiers) {
        super(modifiers);
        // Same wedge arrowhead as the creation plugin: tip at the origin pointing along +x.
        rawArrowShape = ArrowFactory.getWedgeArrow(20, 16);
        this.cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    public void setCreationHandler(CreationHandler<V, E> creationHandler) {
        this.creationHandler = creationHandler;
    }

    /**
     * Passes if any bit of the mask is set, so extra modifiers such as Shift do not stop a press,
     * drag or release.
     */
    public boolean checkModifiers(MouseEvent e) {
        return (e.getModifiers() & modifiers) != 0;
    }

    @SuppressWarnings("unchecked")
    public void mousePressed(MouseEvent e) {
        if (creationHandler != null && checkModifiers(e)) {
            final VisualizationViewer<V, E> view = (VisualizationViewer<V, E>) e.getSource();
            final GraphElementAccessor<V, E> pickSupport = view.getPickSupport();
            if (pickSupport != null) {
                final Layout<V, E> layout = view.getModel().getGraphLayout();
                final Point2D p = e.getPoint();
                final V vertex = pickSupport.getVertex(layout, p.getX(), p.getY());
                // A press on empty canvas, or one the handler refuses, starts nothing.
                if (vertex != null && creationHandler.startEdge(vertex)) {
                    startVertex = vertex;
                    down = view.getRenderContext().getMultiLayerTransformer().transform(layout.transform(vertex));
                    transformPreview(down, p);
                    view.addPostRenderPaintable(connectionPaintable);
                    view.repaint();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void mouseReleased(MouseEvent e) {
        if (checkModifiers(e) && startVertex != null) {
            final VisualizationViewer<V, E> view = (VisualizationViewer<V, E>) e.getSource();
            final GraphElementAccessor<V, E> pickSupport = view.getPickSupport();
            if (creationHandler != null && pickSupport != null) {
                final Point2D p = e.getPoint();
                final V endVertex = pickSupport.getVertex(view.getModel().getGraphLayout(), p.getX(), p.getY());
                // A release on empty canvas or back on the start vertex connects nothing.
                if (endVertex != null && endVertex != startVertex) {
                    creationHandler.createEdge(startVertex, endVertex);
                }
            }
            startVertex = null;
            down = null;
            arrowShape = null;
            view.removePostRenderPaintable(connectionPaintable);
            view.repaint();
        }
    }

    @SuppressWarnings("unchecked")
    public void mouseDragged(MouseEvent e) {
        if (checkModifiers(e) && startVertex != null) {
            transformPreview(down, e.getPoint());
            final VisualizationViewer<V, E> view = (VisualizationViewer<V, E>) e.getSource();
            view.repaint();
            // Consumed so the panning plugin does not also move the view.
            e.consume();
        }
    }

    /**
     * Sets the preview line from the start to the current point, with the arrowhead tip on the
     * current point turned along the line.
     */
    private void transformPreview(Point2D start, Point2D end) {
        edgeLine.setLine(start, end);
        AffineTransform xform = AffineTransform.getTranslateInstance(end.getX(), end.getY());
        xform.rotate(Math.atan2(end.getY() - start.getY(), end.getX() - start.getX()));
        arrowShape = xform.createTransformedShape(rawArrowShape);
    }

    class ConnectionPaintable implements VisualizationServer.Paintable {
        public void paint(Graphics g) {
            if (arrowShape != null) {
                Graphics2D g2 = (Graphics2D) g;
                Color oldColor = g2.getColor();
                java.awt.Stroke oldStroke = g2.getStroke();
                g2.setColor(Color.black);
                g2.setStroke(new BasicStroke(1f));
                g2.draw(edgeLine);
                g2.fill(arrowShape);
                g2.setStroke(oldStroke);
                g2.setColor(oldColor);
            }
        }

        /**
         * Drawn in raw component coordinates, matching the points taken from mouse events.
         */
        public boolean useTransform() {
            return false;
        }
    }

    /**
     * Crosshair while over the viewer; the default cursor comes back on exit.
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
        // A click is a press and a release, which are handled above.
    }

    public void mouseMoved(MouseEvent e) {
        // Only drags draw the preview.
    }
}
