/*
 * Shows a context menu on the popup gesture, with items supplied by a PopupHandler for the spot
 * that was clicked. On each trigger it finds the graph element under the pointer and maps the
 * point into layout coordinates. It then wraps both in a JungMouseContext and lets the handler
 * fill a single JPopupMenu that is reused every time.
 */
package com.melritix.commons.jung.control;

import com.melritix.commons.jung.JungUtils;
import com.melritix.commons.jung.graph.GraphElement;
import com.melritix.commons.ui.swing.PopupHandler;

import edu.uci.ics.jung.algorithms.layout.GraphElementAccessor;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.AbstractPopupGraphMousePlugin;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JPopupMenu;

public class PopupHandlerGraphMousePlugin<V, E> extends AbstractPopupGraphMousePlugin {
    private final JPopupMenu popup;
    /**
     * This handler is optional, and while it is null, popup triggers do nothing.
     */
    private PopupHandler<JungMouseContext<V, E>> popupHandler;

    public PopupHandlerGraphMousePlugin() {
        // The default trigger is the right mouse button mask.
        super(java.awt.event.MouseEvent.BUTTON3_MASK);
        popup = new JPopupMenu();
    }

    public PopupHandlerGraphMousePlugin(final int modifiers) {
        super(modifiers);
        popup = new JPopupMenu();
    }

    public void setPopupHandler(final PopupHandler<JungMouseContext<V, E>> popupHandler) {
        this.popupHandler = popupHandler;
    }

    public PopupHandler<JungMouseContext<V, E>> getPopupHandler() {
        return popupHandler;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final void handlePopup(MouseEvent event) {
        if (popupHandler != null) {
            VisualizationViewer<V, E> view = (VisualizationViewer<V, E>) event.getSource();
            Layout<V, E> layout = view.getGraphLayout();
            Point2D point = event.getPoint();
            GraphElementAccessor<V, E> pickSupport = view.getPickSupport();

            GraphElement<V, E> element = null;
            // Without pick support, the context is built with a null element, just as it would be
            // over empty space.
            if (pickSupport != null) {
                element = JungUtils.pickGraphElement(pickSupport, layout, point.getX(), point.getY());
            }

            Point2D viewLocation = event.getPoint();
            // inverseTransform with no layer argument maps the point back through all transformer
            // layers, which gives layout coordinates.
            Point2D layoutLocation = view.getRenderContext().getMultiLayerTransformer().inverseTransform(viewLocation);

            JungMouseContext<V, E> context = new JungMouseContext<>(view, viewLocation, layoutLocation, element);
            // Items from the previous popup are removed first so that they do not pile up across
            // triggers.
            popup.removeAll();
            popupHandler.populateMenu(context, popup);

            // If the handler added nothing, no empty menu is shown.
            if (popup.getComponentCount() > 0) {
                popup.show(view, event.getX(), event.getY());
            }
        }
    }
}
