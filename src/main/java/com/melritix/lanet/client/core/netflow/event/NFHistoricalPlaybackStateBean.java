/*
 * Immutable snapshot of a device's historical playback: the time window, current playback
 * position, polling interval, frame rate and whether playback is running. It is built either from
 * explicit values or from an NFHistoricalPlaybackStateModel. Both constructors derive
 * delayBetweenFrames by the same rule, so a change to the rule must be made in both.
 */
package com.melritix.lanet.client.core.netflow.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.model.NFHistoricalPlaybackStateModel;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import net.jcip.annotations.Immutable;

@Immutable
public class NFHistoricalPlaybackStateBean {

	private final DeviceSerial deviceSerial;

	private final long startTime;

	private final long endTime;

	private final long currentPlaybackTime;

	private final long pollingInterval;

	private final double frameRate;

	private final long delayBetweenFrames;

	private final boolean playing;

	public NFHistoricalPlaybackStateBean(final DeviceSerial deviceSerial, final long startTime, final long endTime,
			final long currentPlaybackTime, final long pollingInterval, final double frameRate,
			final boolean isPlaying) {
		ValidationUtils.checkNull(deviceSerial);
		this.deviceSerial = deviceSerial;
		this.startTime = startTime;
		this.endTime = endTime;
		this.currentPlaybackTime = currentPlaybackTime;
		this.pollingInterval = pollingInterval;
		this.frameRate = frameRate;
		// The special frame rate 10000.0 uses a fixed delay instead of the computed one.
		if (this.frameRate != 10000.0) {
			// Polling interval divided by frame rate, truncated by the cast. An interval of 60000
			// at rate 2.0 gives 30000, and at rate 7.0 gives 8571 (from 8571.43). Because the
			// division is in double, a rate of 0.0 gives infinity, which the cast turns into
			// Long.MAX_VALUE.
			this.delayBetweenFrames = (long) (this.getPollingInterval() / this.frameRate);
		} else {
			// The comparison is exact equality, so only 10000.0 itself gets the fixed 1000; a rate
			// of 9999.0 still takes the division.
			this.delayBetweenFrames = 1000L;
		}
		this.playing = isPlaying;
	}

	public NFHistoricalPlaybackStateBean(final NFHistoricalPlaybackStateModel stateModel) {
		ValidationUtils.checkNull(stateModel);
		// The model's values are read once here; later changes to the model do not reach this
		// bean.
		this.deviceSerial = stateModel.getDeviceSerial();
		this.startTime = stateModel.getStartTime();
		this.endTime = stateModel.getEndTime();
		this.currentPlaybackTime = stateModel.getCurrentPlaybackTime();
		this.pollingInterval = stateModel.getPollingInterval();
		this.frameRate = stateModel.getFrameRate();
		// Same derivation as the first constructor, based on the frame rate just copied from the
		// model.
		if (this.frameRate != 10000.0) {
			this.delayBetweenFrames = (long) (this.getPollingInterval() / this.frameRate);
		} else {
			this.delayBetweenFrames = 1000L;
		}
		this.playing = stateModel.isPlaying();
	}

	public DeviceSerial getDeviceSerial() {
		return this.deviceSerial;
	}

	public long getStartTime() {
		return this.startTime;
	}

	public long getEndTime() {
		return this.endTime;
	}

	public long getCurrentPlaybackTime() {
		return this.currentPlaybackTime;
	}

	public long getPollingInterval() {
		return this.pollingInterval;
	}

	public double getFrameRate() {
		return this.frameRate;
	}

	/**
	 * Returns the delay computed at construction; it is never recomputed.
	 */
	public long getDelayBetweenFrames() {
		return this.delayBetweenFrames;
	}

	public boolean isPlaying() {
		return this.playing;
	}

	/**
	 * Includes delayBetweenFrames, so a log line shows the derived delay next to the interval and
	 * rate it came from.
	 */
	@Override
	public String toString() {
		return "NFHistoricalPlaybackStateBean [deviceSerial=" + this.deviceSerial + ", startTime=" + this.startTime
				+ ", endTime=" + this.endTime + ", currentPlaybackTime=" + this.currentPlaybackTime
				+ ", pollingInterval=" + this.pollingInterval + ", frameRate=" + this.frameRate
				+ ", delayBetweenFrames=" + this.delayBetweenFrames + ", playing=" + this.playing + "]";
	}
}
