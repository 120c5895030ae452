package com.melritix.commons.jung.control;

import com.melritix.commons.jung.JungUtils;
import com.melritix.commons.jung.graph.GraphElement;

import edu.uci.ics.jung.algorithms.layout.GraphElementAccessor;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.AbstractPopupGraphMousePlugin;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * Plugin para generar un popup que se adecua al tipo de
 * elemento
 *
 * @param <V> tipo de vértice
 * @param <E> tipo de arista
 */
public abstract class PickedPopupGraphMousePlugin<V, E> extends AbstractPopupGraphMousePlugin {

    public PickedPopupGraphMousePlugin() {
        // By default the popup opens on the right (third) mouse button.
        super(java.awt.event.MouseEvent.BUTTON3_MASK);
    }

    public PickedPopupGraphMousePlugin(final int modifiers) {
        super(modifiers);
    }

    /**
     * Método a implementar, estara disponible el evento que se lanza.
     *
     * @param event evento del mouse.
     * @param element elemento bajo el puntero, o null si no hay ninguno.
     */
    abstract protected void handlePickedPopup(MouseEvent event, GraphElement<V, E> element);

    /**
     * Evento que se lanza para procesar mostrar un popup
     *
     * @param event evento del mouse.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected final void handlePopup(MouseEvent event) {
        // The event source must be a VisualizationViewer, or the cast fails.
        VisualizationViewer<V, E> view = (VisualizationViewer<V, E>) event.getSource();
        Layout<V, E> layout = view.getGraphLayout();
        Point2D point = event.getPoint();
        GraphElementAccessor<V, E> pickSupport = view.getPickSupport();

        // element stays null both on empty space and when the viewer has no pick support.
        GraphElement<V, E> element = null;
        if (pickSupport != null) {
            element = JungUtils.pickGraphElement(pickSupport, layout, point.getX(), point.getY());
        }

        // Called even when element is null. Because handlePopup is final, subclasses react only
        // through handlePickedPopup.
        handlePickedPopup(event, element);
    }
}
