package com.melritix.lanet.client.ui.topology.mouse;

import com.melritix.commons.jung.control.EnhancedPickingGraphMousePlugin;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.picking.PickedState;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom {@link edu.uci.ics.jung.visualization.control.GraphMousePlugin} to support a drag and drop of objects into a collapsed group of objects.
 * The drag and drop operations can be tracked by listeners (see {@link GroupDnDListener})
 */
public class GroupDnDGraphMousePlugin<V, E> extends EnhancedPickingGraphMousePlugin<V, E> {

    /**
     * List of listeners (see {@link GroupDnDListener})
     */
    private List<GroupDnDListener> listeners = new ArrayList<>();

    /**
     * In-use group to change the style (highlighted)
     */
    private CollapsedTopologyGroup destinationGroup = null;

    /**
     * The original position of the picked vertexes
     */
    private Map<V, Point2D> vertexToPointMap = new HashMap<>();

    /**
     * Add a drop listener to the plugin
     * @param listener the listener to add
     */
    public void addGroupDnDListener(GroupDnDListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Remove a drop listener from the plugin
     * @param listener the listener to remove
     */
    public void removeGroupDnDListener(GroupDnDListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * {@inheritDoc}
     *
     * If the releasing is done on a group, notify all the listeners with the
     * destination group and each moved object with its original position
     */
    @Override
    public void mouseReleased(final MouseEvent e) {
        // This check runs before super.mouseReleased, so the inherited picking state is still the
        // one from this drag. Each listener gets one call per vertex recorded at press time, not
        // just one call for the vertex under the mouse.
        if (vertex != null && destinationGroup != null) {
            for (Map.Entry<V, Point2D> entry : vertexToPointMap.entrySet()) {
                for (GroupDnDListener listener : this.listeners) {
                    listener.objectDroppedOnGroup(this.getClass(), entry.getKey(), entry.getValue(), destinationGroup);
                }
            }
        }
        // Clear the vertex to point map. We don't need it anymore.
        vertexToPointMap.clear();

        // If dragging finished, disable Group state (clear the 'highlighted' style for all groups)
        clearHighlightedGroups((VisualizationViewer)e.getSource());
        // Reset so the next drag starts with no destination and a later release cannot report this
        // group.
        destinationGroup = null;
        super.mouseReleased(e);
    }

    /**
     * {@inheritDoc}
     * 
     * While a device is dragged, check whether it overlaps a collapsed group. If so, that group
     * is highlighted and remembered as the destination group used when the mouse is released.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        if (this.vertex != null) {
            super.mouseDragged(e);

            @SuppressWarnings("unchecked")
            VisualizationViewer<V, E> view = (VisualizationViewer<V, E>) e.getSource();

            Layout<V, E> layout = view.getGraphLayout();
            Graph<V, E> graph = layout.getGraph();

            boolean isOnGroup = false;
            if (this.vertex instanceof DeviceSerial) {
                // All highlights are cleared on every drag event, so at most one group is
                // highlighted at a time.
                clearHighlightedGroups(view);
                // Measured after super.mouseDragged, so the bounds use the vertex's new position.
                Rectangle2D deviceRect = getVertexBounds(view, this.vertex);
                for (V vertex : graph.getVertices()) {
                    if (vertex instanceof CollapsedTopologyGroup) {
                        CollapsedTopologyGroup group = (CollapsedTopologyGroup)vertex;
                        Rectangle2D groupRect = getVertexBounds(view, vertex);
                        // Let the code check if the device is being dropped over a group.
                        if (groupRect.intersects(deviceRect)) {
                            // The first intersecting group, in the graph's vertex order, wins;
                            // later overlapping groups are ignored.
                            destinationGroup = group;
                            isOnGroup = true;
                            destinationGroup.setHighlighted(true);
                            break;
                        }
                    }
                }
            }
            // Also covers a dragged vertex that is not a DeviceSerial: it never gets a destination
            // group.
            if (!isOnGroup && destinationGroup != null) {
                destinationGroup.setHighlighted(false);
                destinationGroup = null;
            }
        }
    }

    private void clearHighlightedGroups(VisualizationViewer<V, E> view) {
        Layout<V, E> layout = view.getGraphLayout();
        Graph<V, E> graph = layout.getGraph();
        for (V vertex : graph.getVertices()) {
            if (vertex instanceof CollapsedTopologyGroup) {
                CollapsedTopologyGroup group = (CollapsedTopologyGroup)vertex;
                group.setHighlighted(false);
            }
        }
    }

    /**
     * Retrieve the bounds of the <b>vertex</b> in layout coordinates
     * @param view the viewer displaying the vertex
     * @param vertex the vertex to measure
     * @return the vertex shape bounds moved to the vertex position
     */
    private Rectangle2D getVertexBounds(VisualizationViewer<V, E> view, V vertex) {
        Layout<V, E> layout = view.getGraphLayout();
        // The shape is relative to the vertex position, so it is shifted by that position. For
        // example, shape bounds (-10,-10,20,20) at position (100,50) give (90,40,20,20). No view
        // transform is applied.
        Rectangle2D bounds = view.getRenderContext().getVertexShapeTransformer().transform(vertex).getBounds2D();
        Point2D position = layout.transform(vertex);
        bounds.setRect(position.getX() + bounds.getX(), position.getY() + bounds.getY(), bounds.getWidth(), bounds.getHeight());
        return bounds;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        @SuppressWarnings("unchecked")
        VisualizationViewer<V, E> view = (VisualizationViewer<V, E>) e.getSource();
        // Removes the lens paintable that super.mousePressed may have registered, so no selection
        // rectangle is drawn.
        view.removePostRenderPaintable(lensPaintable);
        // Runs after super.mousePressed so the picked set already reflects this press. Every
        // picked vertex is recorded, not only the one under the mouse.
        if (this.vertex != null) {
            PickedState<V> pickedVertexState = view.getPickedVertexState();
            Layout<V, E> layout = view.getGraphLayout();
            for (V object : pickedVertexState.getPicked()) {
                Point2D originalPoint = layout.transform(object);
                vertexToPointMap.put(object, originalPoint);
            }
        }
    }
}
