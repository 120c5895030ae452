package com.melritix.lanet.client.ui.actions;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.animation.controller.AnimationController;
import com.melritix.lanet.client.core.topology.groups.animation.controller.command.result.ZoomCommandResult;
import com.melritix.lanet.client.core.topology.groups.animation.view.event.SetScaleEvent;
import com.melritix.lanet.client.ui.topology.NetworkTopology;

import edu.uci.ics.jung.graph.Graph;

import java.awt.geom.Point2D;

import org.jdesktop.animation.timing.TimingTarget;

/**
 * TimingTarget implementation for the zoom-in action.
 * <p/>
 * When begin() is called, it retrieves the current topology scale. Then, timingEvent()
 * sends SetScaleEvents interpolating between the initial zoom level and the final zoom
 * level, which is the initial zoom level * 0.75 times the zoom level needed to fit the target.
 * <p/>
 * When ending the transition animation, the topology views are shared and the topology
 * is positioned on the target.
 */
public class ZoomInTimingTarget implements TimingTarget {
    private final Object target;
    private final NetworkTopology topology;
    private final AnimationController controller;

    private double initialZoom;
    private double finalZoom;

    private boolean isDone = false;

    public ZoomInTimingTarget(Object target, NetworkTopology topology, AnimationController controller) {
        ValidationUtils.checkNull(target);
        ValidationUtils.checkNull(topology);
        ValidationUtils.checkNull(controller);

        this.target = target;
        this.topology = topology;
        this.controller = controller;
    }

    public boolean isDone() {
        return isDone;
    }

    /**
     * Retrieve the initial scale from the topology and set the end zoom level
     */
    public void begin() {
        // begin() must run before timingEvent(). Until then both zoom fields are 0, and every
        // event would set the scale to 0.
        initialZoom = topology.getScale();

        // If the target has left the graph, the scale is kept as it is. For example, scale 2.0
        // gives a final zoom of 2.0.
        boolean targetPresent = ((Graph) topology.getGraph()).containsVertex(target);
        // The zoom level acts as a multiplier on the current scale. For example, scale 1.0 and a
        // fit level of 2.0 give a final zoom of 1.5.
        finalZoom = targetPresent ? initialZoom * topology.getZoomLevel(target) * 0.75 : initialZoom;
    }

    public void end() {
        // Marked done before the views are shared and the topology is repositioned.
        isDone = true;

        controller.shareTopologyViews();

        // position on the target if it is still in the graph
        Point2D position = ((Graph) topology.getGraph()).containsVertex(target) ? topology.getPosition(target) : topology.getPosition();
        topology.setPosition(position);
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
