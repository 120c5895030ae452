/*
 * Wraps another ScalingControl and adjusts the requested zoom factor before delegating, so that
 * the view layer's scale stays between a minimum and a maximum.
 */
package com.melritix.commons.jung.control;

import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.VisualizationServer;
import edu.uci.ics.jung.visualization.control.ScalingControl;

import java.awt.geom.Point2D;

public class LimitScalingControl implements ScalingControl {
    private final ScalingControl scalingControl;
    private final double minScale;
    private final double maxScale;

    public LimitScalingControl(final ScalingControl scalingControl, final double minScale, final double maxScale) {
        if (scalingControl == null) {
            throw new IllegalArgumentException("scalingControl is null");
        }

        this.scalingControl = scalingControl;
        this.minScale = minScale;
        this.maxScale = maxScale;
    }

    @Override
    public void scale(VisualizationServer<?, ?> view, float amount, Point2D from) {
        // Only the VIEW layer's scale is read, so the bounds are checked against that scale alone.
        double currentScale = view.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.VIEW).getScale();

        double newScale = amount * currentScale;

        // limitar el factor para que la escala resultante quede dentro de [minScale, maxScale]
        if (newScale < minScale) {
            // Example: with a current scale of 2.0, a minScale of 0.5 and an amount of 0.1, the
            // new scale would be 0.2, which is below the minimum. The amount becomes 0.25, and 2.0
            // times 0.25 lands exactly on 0.5.
            amount = (float) (minScale / currentScale);
        } else if (newScale > maxScale) {
            amount = (float) (maxScale / currentScale);
        }

        scalingControl.scale(view, amount, from);
    }
}
