package com.melritix.lanet.client.ui.actions;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.animation.controller.AnimationController;
import com.melritix.lanet.client.core.topology.groups.animation.controller.command.result.ZoomCommandResult;
import com.melritix.lanet.client.core.topology.groups.animation.view.event.SetScaleEvent;
import com.melritix.lanet.client.ui.topology.NetworkTopology;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jdesktop.animation.timing.TimingTarget;

/**
 * TimingTarget implementation for the zoom-out action.
 * <p/>
 * The initial and final zoom levels are computed on construction; the final zoom level
 * fits the union of the visible topology area and the target bounds. timingEvent()
 * sends SetScaleEvents interpolating between the two zoom levels.
 */
public class ZoomOutTimingTarget implements TimingTarget {
    private final Object target;
    private final NetworkTopology topology;
    private final AnimationController controller;

    private double initialZoom;
    private double finalZoom;

    private boolean isDone = false;

    public ZoomOutTimingTarget(Object target, NetworkTopology topology, AnimationController controller) {
        ValidationUtils.checkNull(target);
        ValidationUtils.checkNull(topology);
        ValidationUtils.checkNull(controller);

        this.target = target;
        this.topology = topology;
        this.controller = controller;

        // Use the union of the visible topology area and the target bounds
        // to compute the final zoom level.
        final Point2D topLeft = new Point2D.Double(this.topology.getBounds().getX(), this.topology.getBounds().getY());
        // Converts the visible area's corners from view space into layout coordinates, the same
        // space the vertex bounds use.
        final Point2D topologyTopLeft = this.topology.toLayoutCoordinates(topLeft);

        // The bottom-right corner is the origin plus the width and height of the bounds.
        final Point2D bottomRight = new Point2D.Double(this.topology.getBounds().getWidth() + topLeft.getX(), this.topology.getBounds().getHeight() + topLeft.getY());
        final Point2D topologyBottomRight = this.topology.toLayoutCoordinates(bottomRight);

        final Rectangle2D topologyRectangle = new Rectangle2D.Double(topologyTopLeft.getX(), topologyTopLeft.getY(), topologyBottomRight.getX() - topologyTopLeft.getX(), topologyBottomRight.getY() - topologyTopLeft.getY());
        // This must not return null, because createUnion on null throws. The target must therefore
        // have bounds when this is constructed.
        Rectangle2D targetBounds = this.topology.getVertexBounds(this.target);
        targetBounds = targetBounds.createUnion(topologyRectangle);

        // The scale is read at construction, not in begin(). If the view changes before the
        // animation starts, it interpolates from this earlier scale.
        initialZoom = this.topology.getScale();
        // For example, scale 2.0 and a fit level of 0.5 for the union give a final zoom of 1.0.
        finalZoom = initialZoom * this.topology.getZoomLevel(targetBounds);
    }

    public boolean isDone() {
        return isDone;
    }

    public void begin() {

    }

    /**
     * Unlike the zoom-in target, ending does not share views or reposition the topology.
     */
    public void end() {
        isDone = true;
    }

    public void repeat() {
    }

    public void timingEvent(float fraction) {
        // Scale
        double newZoom = initialZoom + (finalZoom - initialZoom) * fraction;
        ZoomCommandResult result = new ZoomCommandResult(newZoom);
        SetScaleEvent event = new SetScaleEvent(this, result);
        controller.updateModelSubscribers(event);
    }

}
