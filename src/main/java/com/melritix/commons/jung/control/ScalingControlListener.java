/*
 * Callback that receives the scale before and after a zoom change.
 */
package com.melritix.commons.jung.control;

public interface ScalingControlListener {
    void scaleChanged(double previousScale, double newScale);
}
