/*
 * Gives read-only access to one NFHistoricalPlaybackState: each getter forwards to the wrapped
 * state, and no method changes it. Values are read at each call, not copied. A later
 * setPlaybackState for the same device stores a new object in NFClientModel, which wrappers made
 * earlier do not see.
 */
package com.melritix.lanet.client.core.netflow.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.model.playback.NFHistoricalPlaybackState;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import net.jcip.annotations.Immutable;

/**
 * An object wrapper around the NFHistoricalPlaybackState object.
 * 
 * 
 */
@Immutable
public class NFHistoricalPlaybackStateModel {

    /**
     * Final and checked for null in the constructor, so a wrapper always reads the same state
     * object.
     */
    private final NFHistoricalPlaybackState state;

    public NFHistoricalPlaybackStateModel(NFHistoricalPlaybackState state) {
        ValidationUtils.checkNull(state);
        this.state = state;
    }

    public DeviceSerial getDeviceSerial() {
        return state.getDeviceSerial();
    }

    public long getStartTime() {
        return state.getStartTime();
    }

    public long getEndTime() {
        return state.getEndTime();
    }

    public long getCurrentPlaybackTime() {
        return state.getCurrentPlaybackTime();
    }

    public long getPollingInterval() {
        return state.getPollingInterval();
    }

    public double getFrameRate() {
        return state.getFrameRate();
    }

    public long getDelayBetweenFrames() {
        return state.getDelayBetweenFrames();
    }

    public boolean isPlaying() {
        return state.isPlaying();
    }

}
