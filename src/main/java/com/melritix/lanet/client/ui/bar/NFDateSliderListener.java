/*
 * Handles the playback bar's date slider. While the thumb is dragged, it clamps the time to the
 * playback range and updates the current-time label. On release it sets the playback time only if
 * playback is paused and a drag was in progress.
 */
package com.melritix.lanet.client.ui.bar;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NFDateSliderListener implements ChangeListener {

    private final NFPlaybackBar playbackBar;

    public NFDateSliderListener(NFPlaybackBar playbackBar) {
        this.playbackBar = playbackBar;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        JSlider source = (JSlider) e.getSource();
        // During a drag, a time past the end, for example end 1000 with position time 1200,
        // becomes 1000 and the thumb snaps to the slider maximum; a time before the start snaps to
        // the minimum.
        if (source.getValueIsAdjusting()) {
            playbackBar.setIsAdjustingDateSlider(true);
            long sliderTime = playbackBar.getPlaybackSlider().getTimeFromPosition();
            if (sliderTime > playbackBar.getEndTime()) {
                sliderTime = playbackBar.getEndTime();
                source.setValue(source.getMaximum());
            } else if (sliderTime < playbackBar.getStartTime()) {
                sliderTime = playbackBar.getStartTime();
                source.setValue(source.getMinimum());
            }
            playbackBar.setCurrentTimeLabel(sliderTime);
        } else {
            // The drag flag keeps a plain value change that followed no drag from moving playback.
            // Position 0 maps straight to the start time rather than converting the position, and
            // the flag is always cleared on release.
            if (!playbackBar.isPlaying() && playbackBar.isAdjustingDateSlider()) {
                long sliderTime;
                if (source.getValue() == 0) {
                    sliderTime = playbackBar.getStartTime();
                } else {
                    sliderTime = playbackBar.getPlaybackSlider().getTimeFromPosition();
                }

                playbackBar.setNonnormalizedSliderTime(sliderTime);
            }
            playbackBar.setIsAdjustingDateSlider(false);
        }
    }
}
