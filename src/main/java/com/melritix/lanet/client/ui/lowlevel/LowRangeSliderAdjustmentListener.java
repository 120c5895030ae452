/*
 * Callback receiving the archive range slider whose adjusted value changed.
 */
package com.melritix.lanet.client.ui.lowlevel;

public interface LowRangeSliderAdjustmentListener {

    public void adjustmentValueChanged(LowArchiveRangeSlider archiveSlider);
}
