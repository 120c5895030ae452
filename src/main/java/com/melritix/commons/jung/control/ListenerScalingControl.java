/*
 * Wraps a ScalingControl and notifies registered ScalingControlListener instances when a scale
 * call actually changed the view layer's scale. The listeners are held in an EventDispatcher
 * created with an EdtExecutor, and notifications go out through its dispatching proxy.
 */
package com.melritix.commons.jung.control;

import com.melritix.commons.concurrent.EdtExecutor;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.util.ValidationUtils;

import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.VisualizationServer;
import edu.uci.ics.jung.visualization.control.ScalingControl;

import java.awt.geom.Point2D;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ListenerScalingControl implements ScalingControl {
    private static final Logger LOGGER = LogManager.getLogger();

    private final EventDispatcher<ScalingControlListener> listeners = EventDispatcher.makeDispatcher(ScalingControlListener.class, new EdtExecutor());
    private final ScalingControl scalingControl;

    public ListenerScalingControl(final ScalingControl scalingControl) {
        ValidationUtils.checkNull(scalingControl);
        this.scalingControl = scalingControl;
    }

    public void addListener(final ScalingControlListener listener) {
        ValidationUtils.checkNull(listener);
        listeners.addListener(listener);
    }

    public void removeListener(final ScalingControlListener listener) {
        ValidationUtils.checkNull(listener);
        listeners.removeListener(listener);
    }

    @Override
    public void scale(VisualizationServer<?, ?> view, float amount, Point2D from) {
        // The scale is sampled both before and after delegating, because the wrapped control may
        // apply less than the requested amount or nothing at all.
        double previousScale = view.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW).getScale();

        scalingControl.scale(view, amount, from);

        double newScale = view.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW).getScale();
        // The comparison is exact, so any difference fires scaleChanged. A call that leaves the
        // scale unchanged, such as a zoom that is already held at a bound, fires nothing.
        if (previousScale != newScale) {
            listeners.getDispatchingProxy().scaleChanged(previousScale, newScale);
        }
    }
}
