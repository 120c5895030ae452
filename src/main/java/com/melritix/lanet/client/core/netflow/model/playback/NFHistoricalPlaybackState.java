/*
 * Value object, with all fields final, describing a device's historical playback: a time range,
 * the current playback position, the polling interval, a frame rate and a playing flag. Each set
 * method returns a new instance with one value changed and leaves this one as it is. The
 * constructor recomputes the delay between frames from the interval and frame rate every time.
 */
package com.melritix.lanet.client.core.netflow.model.playback;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import net.jcip.annotations.Immutable;

@Immutable
public class NFHistoricalPlaybackState {
    private final DeviceSerial deviceSerial;
    private final long startTime;
    private final long endTime;
    private final long currentPlaybackTime;
    private final long pollingInterval;
    private final double frameRate;
    /**
     * Derived in the constructor and never passed in, so it always matches the stored interval and
     * frame rate.
     */
    private final long delayBetweenFrames;
    private final boolean playing;

    public NFHistoricalPlaybackState(final DeviceSerial deviceSerial, final long startTime, final long endTime, final long currentPlaybackTime,
                                     final long interval, final double frameRate, final boolean isPlaying) {
        super();
        // Only the serial is validated; times, interval and frame rate are stored as given.
        ValidationUtils.checkNull(deviceSerial);
        this.deviceSerial = deviceSerial;
        this.startTime = startTime;
        this.endTime = endTime;
        this.currentPlaybackTime = currentPlaybackTime;
        this.pollingInterval = interval;
        this.frameRate = frameRate;

        // Delay is the interval divided by the frame rate, truncated: 60000 and 4.0 give 15000,
        // while a frame rate of exactly 10000.0 gives 1000 instead. A frame rate of 0.0 yields
        // Infinity, which the cast turns into Long.MAX_VALUE.
        if (this.frameRate != 10000.0) {
            this.delayBetweenFrames = (long)((double)getPollingInterval() / this.frameRate);
        } else {
            this.delayBetweenFrames = 1000;
        }

        this.playing = isPlaying;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Both bounds are replaced together, with no check that start precedes end.
     */
    public NFHistoricalPlaybackState setPlaybackRange(final long startTime, final long endTime) {
        return new NFHistoricalPlaybackState(deviceSerial, startTime, endTime, currentPlaybackTime, pollingInterval, frameRate, playing);
    }

    public long getCurrentPlaybackTime() {
        return currentPlaybackTime;
    }

    public NFHistoricalPlaybackState setCurrentPlaybackTime(final long currentPlaybackTime) {
        return new NFHistoricalPlaybackState(deviceSerial, startTime, endTime, currentPlaybackTime, pollingInterval, frameRate, playing);
    }

    public long getPollingInterval() {
        return pollingInterval;
    }

    public NFHistoricalPlaybackState setPollingInterval(final long pollingInterval) {
        return new NFHistoricalPlaybackState(deviceSerial, startTime, endTime, currentPlaybackTime, pollingInterval, frameRate, playing);
    }

    public double getFrameRate() {
        return frameRate;
    }

    public NFHistoricalPlaybackState setFrameRate(final double frameRate) {
        return new NFHistoricalPlaybackState(deviceSerial, startTime, endTime, currentPlaybackTime, pollingInterval, frameRate, playing);
    }

    public long getDelayBetweenFrames() {
        return delayBetweenFrames;
    }

    public boolean isPlaying() {
        return playing;
    }

    public NFHistoricalPlaybackState setPlaying(final boolean playing) {
        return new NFHistoricalPlaybackState(deviceSerial, startTime, endTime, currentPlaybackTime, pollingInterval, frameRate, playing);
    }
}
