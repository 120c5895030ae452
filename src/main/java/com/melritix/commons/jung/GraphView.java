package com.melritix.commons.jung;

import com.melritix.commons.jung.graph.GraphElement;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationModel;
import edu.uci.ics.jung.visualization.VisualizationServer;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.picking.MultiPickedState;
import edu.uci.ics.jung.visualization.picking.PickedState;
import edu.uci.ics.jung.visualization.transform.shape.GraphicsDecorator;
import edu.uci.ics.jung.visualization.util.Caching;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.apache.commons.collections15.Transformer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Enhancement of {@link VisualizationViewer} which provides features like:
 * 
 * <p>
 * <ul>
 * <li>Ability to anchor the view at its center so that the view keeps its center when it is resized.</li>
 * <li>An enhanced render context.</li>
 * <li>Support for graph element highlight.</li>
 * <li>Swing components as tooltips or popups.</li>
 * </ul>
 * </p>
 * 
 * @param <V> vertex type of the graph
 * @param <E> edge type of the graph
 */
public class GraphView<V, E> extends VisualizationViewer<V, E> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * {@code true} if the view is anchored at the center of the graph's visualization component.
     */
    private boolean anchorAtCenter;

    /**
     * The center of the graph's visualization component.
     */
    private Point2D center;

    /**
     * Pluggable object which holds the vertices which are highlighted.
     */
    private PickedState<V> highlightedVertexState;

    /**
     * Pluggable object which holds the edges which are highlighted.
     */
    private PickedState<E> highlightedEdgeState;

    /** Tooltip component which is shown when the mouse passes over a graph element. */
    private JComponent tooltipComponent;

    /**
     * Popup component which is shown when the mouse passes over a graph element.
     * If one is specified, this one has the priority over
     * @see #tooltipComponent
     */
    private JComponent popupComponent;

    /**
     * The popup which currently shows @see #popupComponent, or {@code null} if none is shown.
     */
    private Popup popup;

    /**
     * The location where to put @see #popupComponent
     */
    private Point popupLocation;

    /** Transformer which transforms a vertex to a tooltip swing component. */
    private Transformer<V, JComponent> vertexToolTipComponentTransformer;

    /** Transformer which transforms an edge to a tooltip swing component. */
    private Transformer<E, JComponent> edgeToolTipComponentTransformer;

    /** Transformer which transforms a vertex to a pop-up swing component. */
    private Transformer<V, JComponent> vertexPopupComponentTransformer;

    /** Transformer which transforms an edge to a pop-up swing component. */
    private Transformer<E, JComponent> edgePopupComponentTransformer;

    /**
     * Creates a graph view for the specified layout.
     * 
     * @param layout the layout to use
     */
    public GraphView(Layout<V, E> layout) {
        super(layout);
        init();
    }

    /**
     * Creates a graph view of the specified layout and dimension.
     * 
     * @param layout the layout to use
     * @param preferredSize a Dimension containing the desired width and height for
     * the VisualizationViewer
     */
    public GraphView(Layout<V, E> layout, Dimension preferredSize) {
        super(layout, preferredSize);
        init();
    }

    /**
     * Creates a graph view for the specified visualization model.
     * 
     * @param model for this visualization viewer
     */
    public GraphView(VisualizationModel<V, E> model) {
        super(model);
        init();
    }

    /**
     * Constructs a {@code VisualizationViewer} using the specified
     * {@code VisualizationModel} and dimensions.
     * 
     * @param model for this visualization viewer
     * @param preferredSize a Dimension containing the desired width and height for
     * the VisualizationViewer
     */
    public GraphView(VisualizationModel<V, E> model, Dimension preferredSize) {
        super(model, preferredSize);
        init();
    }

    /**
     * Shared setup for all constructors. It runs after the superclass constructor, so the default
     * render context already exists and its pick support, picked states and two paint transformers
     * can be carried over to the enhanced one.
     */
    private void init() {
        // disable double buffering
        setDoubleBuffered(false);

        // register tooltips
        ToolTipManager.sharedInstance().registerComponent(this);

        // install our render context
        RenderContext<V, E> renderContext = new EnhancedRenderContext<>();
        // The field is assigned before the setters below, so they apply to the enhanced context
        // rather than to the one being replaced. The old context is kept only to copy state from.
        RenderContext<V, E> oldRenderContext = this.renderContext;
        setRenderContext(renderContext);
        setPickSupport(oldRenderContext.getPickSupport());
        setPickedVertexState(oldRenderContext.getPickedVertexState());
        setPickedEdgeState(oldRenderContext.getPickedEdgeState());
        renderContext.setEdgeDrawPaintTransformer(oldRenderContext.getEdgeDrawPaintTransformer());
        renderContext.setVertexFillPaintTransformer(oldRenderContext.getVertexFillPaintTransformer());

        // install graph element highlights facility
        setHighlightedVertexState(new MultiPickedState<>());
        setHighlightedEdgeState(new MultiPickedState<>());

        // add listeners for ToolTips
        addMouseMotionListener(new PopupMouseMotionListener());
    }

    public boolean isAnchorAtCenter() {
        return anchorAtCenter;
    }

    /**
     * Captures the current center as the reference for later resizes. Turning the anchor off
     * leaves the stored center unchanged; turning it on again takes a fresh one.
     */
    public void setAnchorAtCenter(boolean anchorAtCenter) {
        this.anchorAtCenter = anchorAtCenter;
        if (anchorAtCenter) {
            center = getCenter();
        }
    }

    /**
     * recenter is idempotent. If a resize reaches both setSize and setBounds, the second call
     * finds the centers equal and does nothing.
     */
    @Override
    public void setSize(Dimension size) {
        super.setSize(size);
        if (anchorAtCenter) {
            recenter();
        }
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        if (anchorAtCenter) {
            recenter();
        }
    }

    /**
     * Shifts the view transform by the distance the component's center moved, so the graph point
     * under the center stays there. Example: width grows from 400 to 500, the center moves from
     * (200, 150) to (250, 150), and the view is translated by (50, 0). Pre-concatenation applies
     * the shift in screen space, after any existing zoom. center is non-null here because
     * anchorAtCenter only becomes true through setAnchorAtCenter, which sets it.
     */
    private void recenter() {
        Point2D newCenter = getCenter();
        if (!center.equals(newCenter)) {
            getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW)
                    .preConcatenate(AffineTransform.getTranslateInstance(newCenter.getX() - center.getX(),
                            newCenter.getY() - center.getY()));
            center = newCenter;
        }
    }

    /**
     * Set the {@code RenderContext} for this {@code VisualizationViewer}.
     * 
     * @param renderContext the context to use
     */
    @Override
    public void setRenderContext(RenderContext<V, E> renderContext) {
        // Detaches this view from the previous context's transformer, so a replaced context no
        // longer notifies it.
        if (this.renderContext != null) {
            this.renderContext.getMultiLayerTransformer().removeChangeListener(this);
        }
        // renderContext must not be null.
        renderContext.getMultiLayerTransformer().addChangeListener(this);
        this.renderContext = renderContext;
    }

    /**
     * Sets the <code>PickedState</code> of the vertices being highlighted.
     * 
     * @param highlightedVertexState the <code>PickedState</code> to use
     */
    public void setHighlightedVertexState(PickedState<V> highlightedVertexState) {
        // One listener object is shared by both highlight states and added unconditionally below.
        // It must be removed from the outgoing state before the new one is stored. The argument
        // must not be null.
        if (pickEventListener != null && this.highlightedVertexState != null) {
            this.highlightedVertexState.removeItemListener(pickEventListener);
        }
        this.highlightedVertexState = highlightedVertexState;
        if (renderContext instanceof EnhancedRenderContext) {
            ((EnhancedRenderContext<V, ?>) renderContext).setHighlightedVertexState(highlightedVertexState);
        }
        // Created by whichever setter runs first and then reused. Any change in a highlight state
        // only triggers a repaint.
        if (pickEventListener == null) {
            pickEventListener = new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    repaint();
                }
            };
        }
        highlightedVertexState.addItemListener(pickEventListener);
    }

    public PickedState<V> getHighlightedVertexState() {
        return highlightedVertexState;
    }

    /**
     * Sets the <code>PickedState</code> of the edges being highlighted.
     * 
     * @param highlightedEdgeState the <code>PickedState</code> to use
     */
    public void setHighlightedEdgeState(PickedState<E> highlightedEdgeState) {
        // Same rules as setHighlightedVertexState, using the shared listener.
        if (pickEventListener != null && this.highlightedEdgeState != null) {
            this.highlightedEdgeState.removeItemListener(pickEventListener);
        }
        this.highlightedEdgeState = highlightedEdgeState;
        if (renderContext instanceof EnhancedRenderContext) {
            ((EnhancedRenderContext<?, E>) renderContext).setHighlightedEdgeState(highlightedEdgeState);
        }
        if (pickEventListener == null) {
            pickEventListener = new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    repaint();
                }
            };
        }
        highlightedEdgeState.addItemListener(pickEventListener);
    }

    public PickedState<E> getHighlightedEdgeState() {
        return highlightedEdgeState;
    }

    public Transformer<V, JComponent> getVertexToolTipComponentTransformer() {
        return vertexToolTipComponentTransformer;
    }

    /**
     * Registering again ensures the tooltip manager queries this view for component tooltips, even
     * if it was unregistered after construction.
     */
    public void setVertexToolTipComponentTransformer(Transformer<V, JComponent> vertexToolTipComponentTransformer) {
        this.vertexToolTipComponentTransformer = vertexToolTipComponentTransformer;
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    public Transformer<E, JComponent> getEdgeToolTipComponentTransformer() {
        return edgeToolTipComponentTransformer;
    }

    public void setEdgeToolTipComponentTransformer(Transformer<E, JComponent> edgeToolTipComponentTransformer) {
        this.edgeToolTipComponentTransformer = edgeToolTipComponentTransformer;
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    public Transformer<V, JComponent> getVertexPopupComponentTransformer() {
        return vertexPopupComponentTransformer;
    }

    public void setVertexPopupComponentTransformer(Transformer<V, JComponent> vertexPopupComponentTransformer) {
        this.vertexPopupComponentTransformer = vertexPopupComponentTransformer;
    }

    public Transformer<E, JComponent> getEdgePopupComponentTransformer() {
        return edgePopupComponentTransformer;
    }

    public void setEdgePopupComponentTransformer(Transformer<E, JComponent> edgePopupComponentTransformer) {
        this.edgePopupComponentTransformer = edgePopupComponentTransformer;
    }

    /**
     * Overridable factory. It is called only on the first render; afterwards the same decorator is
     * reused with a new delegate on each paint.
     */
    protected GraphicsDecorator createGraphicsDecorator(Graphics2D graphics) {
        return new EnhancedGraphicsDecorator(graphics);
    }

    /**
     * Renders the graph, together with the pre and post renderers, on the given graphics.
     * 
     * @param g2d the <code>Graphics2D</code> object to use for rendering strokes and
     * shapes
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void renderGraph(Graphics2D g2d) {
        // The decorator is kept across paints; only its delegate is swapped to the Graphics2D of
        // the current paint.
        if (renderContext.getGraphicsContext() == null) {
            renderContext.setGraphicsContext(createGraphicsDecorator(g2d));
        } else {
            renderContext.getGraphicsContext().setDelegate(g2d);
        }
        renderContext.setScreenDevice(this);

        Layout<V, E> layout = model.getGraphLayout();
        g2d.setRenderingHints(renderingHints);
        g2d.setColor(getBackground());

        // A null clip, or one equal to the whole component, means a full repaint. Only then is the
        // layout cache cleared below.
        Rectangle clipBounds = g2d.getClipBounds();
        Rectangle unclippedBounds = new Rectangle(getSize());
        boolean useClippedRegion = true;
        if (clipBounds == null || unclippedBounds.equals(clipBounds)) {
            useClippedRegion = false;
            clipBounds = unclippedBounds;
        }
        // The background is filled before the view transform is applied, so it covers the clip in
        // component coordinates.
        g2d.fill(clipBounds);

        // paint all the components in the model
        AffineTransform oldTransform = g2d.getTransform();
        // Copied so that oldTransform can be restored afterwards. The view transform is
        // concatenated onto the component's own transform rather than replacing it.
        AffineTransform newTransform = new AffineTransform(oldTransform);
        newTransform.concatenate(renderContext.getMultiLayerTransformer().getTransformer(Layer.VIEW).getTransform());
        g2d.setTransform(newTransform);

        for (VisualizationServer.Paintable paintable : preRenderers) {
            // Paintables that do not use the transform draw in component coordinates. The view
            // transform is reinstated afterwards for the next paintable and the renderer.
            if (paintable.useTransform()) {
                paintable.paint(g2d);
            } else {
                g2d.setTransform(oldTransform);
                paintable.paint(g2d);
                g2d.setTransform(newTransform);
            }
        }

        // clear the layout cache when the whole view is repainted
        if (layout instanceof Caching && !useClippedRegion) {
            ((Caching) layout).clear();
        }

        renderer.render(renderContext, layout);

        for (VisualizationServer.Paintable paintable : postRenderers) {
            if (paintable.useTransform()) {
                paintable.paint(g2d);
            } else {
                g2d.setTransform(oldTransform);
                paintable.paint(g2d);
                g2d.setTransform(newTransform);
            }
        }
        // Restored so the view transform does not leak into later painting on this Graphics2D.
        g2d.setTransform(oldTransform);
    }

    /**
     * Called by the tooltip manager after getToolTipText has set popupComponent or
     * tooltipComponent for the element under the mouse. The pop-up is created at most once until
     * the motion listener hides it. A default tooltip is still returned because this method must
     * return one.
     */
    @Override
    public JToolTip createToolTip() {
        if (popupComponent != null) {
            if (popup == null) {
                popup = PopupFactory.getSharedInstance().getPopup(this, popupComponent, popupLocation.x, popupLocation.y);
                popup.show();
            }
            return super.createToolTip();
        } else if (tooltipComponent != null) {
            JToolTip tooltip = new JToolTip() {
                @Override
                public Dimension getPreferredSize() {
                    // Sized from the embedded component's layout instead of from tooltip text.
                    return getLayout().preferredLayoutSize(this);
                }
            };
            tooltip.setLayout(new BorderLayout());
            tooltip.add(tooltipComponent, BorderLayout.CENTER);
            tooltip.setComponent(this);
            return tooltip;
        }
        return super.createToolTip();
    }

    /**
     * <p>
     * Returns an empty text while a pop-up is shown or when a pop-up component is found for the graph element under
     * the mouse, so that the normal tooltip does not appear. Returns a placeholder text when a tooltip component is
     * found, so that {@link #createToolTip()} is called.
     * </p>
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        // While a pop-up is shown, the element under the mouse is not looked up again, so the
        // pop-up content stays fixed until it is hidden.
        if (popup != null) {
            return "";
        }
        // Cleared on every call so that a component built for a previously hovered element is
        // never reused.
        tooltipComponent = null;
        popupComponent = null;

        Point point = event.getPoint();

        GraphElement<V, E> element =
                JungUtils.pickGraphElement(getPickSupport(), getGraphLayout(), point.getX(), point.getY());
        // Precedence for each element: pop-up component, then tooltip component, then text
        // tooltip. A component transformer returning null falls through to the next option.
        if (element != null) {
            if (element.isVertex()) {
                if (vertexPopupComponentTransformer != null
                        && (popupComponent = vertexPopupComponentTransformer.transform(element.getVertex())) != null) {
                    // The location is computed here because createToolTip has no access to the
                    // mouse position.
                    popupLocation = getPopupLocation(point, popupComponent);
                    return "";
                } else if (vertexToolTipComponentTransformer != null
                        && (tooltipComponent = vertexToolTipComponentTransformer.transform(element.getVertex())) != null) {
                    return "(component)";
                } else if (vertexToolTipTransformer != null) {
                    return vertexToolTipTransformer.transform(element.getVertex());
                }
            } else {
                if (edgePopupComponentTransformer != null
                        && (popupComponent = edgePopupComponentTransformer.transform(element.getEdge())) != null) {
                    popupLocation = getPopupLocation(event.getPoint(), popupComponent);
                    return "";
                } else if (edgeToolTipComponentTransformer != null
                        && (tooltipComponent = edgeToolTipComponentTransformer.transform(element.getEdge())) != null) {
                    return "(component)";
                } else if (edgeToolTipTransformer != null) {
                    return edgeToolTipTransformer.transform(element.getEdge());
                }
            }
        }
        // Reached when nothing is under the mouse or no transformer applies to the element.
        return super.getToolTipText(event);
    }

    /**
     * Calculates the location of the pop-up component depending on the mouse location and the size of the component, in
     * order to place it at the mouse pointer while keeping it on screen.
     * 
     * @param mousePoint the location of the mouse over the pop-up source
     * @param popupComponent the pop-up component
     * @return the location where to put the pop-up component
     */
    private Point getPopupLocation(Point mousePoint, JComponent popupComponent) {
        // Requires this view to be showing on screen, since it reads its screen location. Screen
        // bounds are first reduced by the insets. Example: usable width 1920 starting at x 0,
        // pop-up 300 wide, mouse at screen x 1800. Since 1800 + 300 exceeds 1920, x becomes 1920 -
        // 300 = 1620. A pop-up wider than the screen is pinned to the left edge by max(0, ...).
        Point screenLocation = getLocationOnScreen();
        Point location = new Point();
        GraphicsConfiguration gc = getGraphicsConfiguration();
        Rectangle sBounds = gc.getBounds();

        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        sBounds.x += screenInsets.left;
        sBounds.y += screenInsets.top;
        sBounds.width -= (screenInsets.left + screenInsets.right);
        sBounds.height -= (screenInsets.top + screenInsets.bottom);

        boolean leftToRight = getComponentOrientation().isLeftToRight();

        Dimension size = popupComponent.getPreferredSize();

        location.x = screenLocation.x + mousePoint.x;
        location.y = screenLocation.y + mousePoint.y;

        // In right-to-left orientation, put the popup to the left of the mouse if there is room.

        if (!leftToRight) {
            if ((location.x - size.width) >= 0) {
                location.x -= size.width;
            }
        }

        // Make sure the popup will display entirely on screen.

        if (location.x < sBounds.x) {
            location.x = sBounds.x;
        } else if (((location.x - sBounds.x) + size.width) > sBounds.width) {
            location.x = sBounds.x + Math.max(0, (sBounds.width - size.width));
        }

        if (location.y < sBounds.y) {
            location.y = sBounds.y;
        } else if (((location.y - sBounds.y) + size.height) > sBounds.height) {
            location.y = sBounds.y + Math.max(0, (sBounds.height - size.height));
        }

        return location;
    }

    /**
     * Detects if the mouse is located near the pop-up and if not, removes the pop-up.
     * 
     */
    private class PopupMouseMotionListener extends MouseAdapter {

        /**
         * Overrides the method of the super class {@link MouseAdapter} to detect whether the mouse is located near the
         * pop-up component.
         */
        @Override
        public void mouseMoved(MouseEvent e) {
            // The pop-up's bounds are converted into this view's coordinates and widened by 10
            // pixels on each side; leaving that band hides the pop-up. Resetting popup to null
            // lets the next getToolTipText look up the element again.
            if (popup != null) {
                int leftBorder, rightBorder, topBorder, bottomBorder;

                Point tipLocation = SwingUtilities.convertPoint(popupComponent, new Point(0, 0), GraphView.this);
                leftBorder = tipLocation.x - 10;
                rightBorder = tipLocation.x + popupComponent.getWidth() + 10;
                topBorder = tipLocation.y - 10;
                bottomBorder = tipLocation.y + popupComponent.getHeight() + 10;

                // If the mouse is not inside the area around the tipComponent, we hide the pop-up.
                if (leftBorder > e.getX() || rightBorder < e.getX() || topBorder > e.getY()
                        || bottomBorder < e.getY()) {
                    popup.hide();
                    popup = null;
                }

            }
        }
    }
}
