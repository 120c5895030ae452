/*
 * Turns a double-click in a JUNG VisualizationViewer into a call on an ActionHandler. A handler
 * must be set, and the click's modifiers must exactly match the plugin's mask. Then mouseClicked
 * picks the element under the pointer through JungUtils and converts the click from view to layout
 * coordinates. It passes the viewer, both points and the element to performAction in one
 * JungMouseContext. The other mouse callbacks do nothing.
 */
package com.melritix.commons.jung.control;

import com.melritix.commons.jung.JungUtils;
import com.melritix.commons.jung.graph.GraphElement;
import com.melritix.commons.ui.swing.ActionHandler;

import edu.uci.ics.jung.algorithms.layout.GraphElementAccessor;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.AbstractGraphMousePlugin;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;

public class ActionHandlerGraphMousePlugin<V, E> 
    extends AbstractGraphMousePlugin 
    implements MouseListener {
    
    /**
     * Null until setActionHandler is called; while it is null every click is ignored.
     */
    private ActionHandler<JungMouseContext<V, E>> actionHandler;

    public ActionHandlerGraphMousePlugin() {
        this(MouseEvent.BUTTON1_MASK);
    }

    public ActionHandlerGraphMousePlugin(int modifiers) {
        super(modifiers);
    }

    public void setActionHandler(ActionHandler<JungMouseContext<V, E>> actionHandler) {
        this.actionHandler = actionHandler;
    }

    public ActionHandler<JungMouseContext<V, E>> getActionHandler() {
        return this.actionHandler;
    }
    
    
    public void mouseClicked(MouseEvent event) {
        // The modifiers must equal the mask exactly, so a Shift-double-click fails, and a click
        // count of 3 or more is ignored too.
        if (actionHandler != null && event.getModifiers() == this.modifiers && event.getClickCount() == 2) {
            // Assumes the plugin is attached to a VisualizationViewer; any other event source
            // throws ClassCastException.
            VisualizationViewer<V,E> view = (VisualizationViewer<V,E>)event.getSource();
            Layout<V,E> layout = view.getGraphLayout();
            
            Point2D point = event.getPoint();

            GraphElementAccessor<V, E> pickSupport = view.getPickSupport();
            // Stays null when the viewer has no pick support, so the handler must accept a context
            // without an element.
            GraphElement<V, E> element = null;
            if (pickSupport != null) {
                element = JungUtils.pickGraphElement(pickSupport, layout, point.getX(), point.getY());
            }
            
            Point2D viewLocation = event.getPoint();
            Point2D layoutLocation = view.getRenderContext().getMultiLayerTransformer().inverseTransform(viewLocation);
            
            JungMouseContext<V, E> context = new JungMouseContext<V, E>(view, viewLocation, layoutLocation, element);
            
            actionHandler.performAction(context);
        }
    }

    public void mousePressed(MouseEvent e) {
        // Do nothing
    }
    
    public void mouseReleased(MouseEvent e) {
        // Do nothing
    }

    public void mouseEntered(MouseEvent e) {
        // Do nothing
    }

    public void mouseExited(MouseEvent e) {
        // Do nothing
    }
}
