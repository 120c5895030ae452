/*
 * Maps timestamps onto integer positions of a transparent JSlider with a painted track and ticks.
 * It uses a start time and a polling interval as the step size: setTime moves the thumb, and
 * computeTimeFromPosition converts a position back to a time.
 */
package com.melritix.lanet.client.ui.bar;

import javax.swing.JSlider;

public class PlaybackSlider {
    private final JSlider slider;
    private long pollingInterval = 0;
    private long startTime = 0;
    private long endTime = 0;
    private int range;

    public PlaybackSlider(int min, int max) {
        slider = new JSlider(min, max);
        slider.setOpaque(false);
        this.range = (max - min);
        slider.setPaintTrack(true);
        slider.setPaintTicks(true);
    }

    /**
     * The position is the number of whole intervals since startTime, truncated. With start 1000
     * and interval 500, time 2600 gives 1600/500 = 3. A nonzero interval must be set first, since
     * long division by zero throws ArithmeticException.
     */
    public void setTime(long toSet) {
        long newPos = (toSet - startTime) / pollingInterval;
        slider.setValue((int) newPos);

    }

    /**
     * Inverse of setTime, returning the start of the step: position 3 with the values above gives
     * 1000 + 3*500 = 2500.
     */
    public long computeTimeFromPosition(long sliderPosition) {
        return startTime + (sliderPosition * pollingInterval);
    }

    public long getTimeFromPosition() {
        return computeTimeFromPosition(slider.getValue());
    }

    public void setPollingInterval(long pollingInterval) {
        this.pollingInterval = pollingInterval;
    }

    public JSlider getSlider() {
        return slider;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

}
