/*
 * Bundles what a popup handler needs to know about one mouse position: the viewer, the point in
 * view coordinates, that point mapped into layout coordinates, and the graph element found there,
 * if any. Each instance is built once and then only read through its getters.
 */
package com.melritix.commons.jung.control;

import com.melritix.commons.jung.graph.GraphElement;
import com.melritix.commons.ui.UiUtils;

import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.Window;
import java.awt.geom.Point2D;

import net.jcip.annotations.Immutable;

@Immutable
public final class JungMouseContext<V, E> {
    private final VisualizationViewer<V, E> view;
    private final Point2D viewLocation;
    private final Point2D layoutLocation;
    private final GraphElement<V, E> graphElement;

    /**
     * view and both locations must be non-null, while graphElement may be null when no vertex or
     * edge is under the pointer. The point objects are stored as given, not copied.
     */
    public JungMouseContext(VisualizationViewer<V, E> view, Point2D viewLocation, Point2D layoutLocation, GraphElement<V, E> graphElement) {
        if (view == null) {
            throw new IllegalArgumentException("view is null");
        }

        if (viewLocation == null) {
            throw new IllegalArgumentException("viewLocation is null");
        }

        if (layoutLocation == null) {
            throw new IllegalArgumentException("layoutLocation is null");
        }

        this.view = view;
        this.viewLocation = viewLocation;
        this.layoutLocation = layoutLocation;
        this.graphElement = graphElement;
    }

    public Window getParentWindow() {
        return UiUtils.getParentWindow(getView());
    }

    public VisualizationViewer<V, E> getView() {
        return view;
    }

    public Point2D getViewLocation() {
        return viewLocation;
    }

    public Point2D getLayoutLocation() {
        return layoutLocation;
    }

    public GraphElement<V, E> getGraphElement() {
        return graphElement;
    }

    /**
     * Returns null when no element was picked, and otherwise the object the element wraps.
     */
    public Object getGraphElementObject() {
        return (graphElement != null ? graphElement.getObject() : null);
    }
}
