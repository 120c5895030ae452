/*
 * Holds the timing for a playback timer: start time, interval and delay, along with the device
 * parameters. It extends plain NFRequest rather than NFTimerRequest, so these values live only in
 * this class.
 */
package com.melritix.lanet.client.core.netflow.request.playback;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.remote.netflow.request.NFRequest;

public class NFPlaybackTimerRequest extends NFRequest {

	private final long startTime;
	private final long interval;
	private final DeviceInfoRequestParameters deviceInfoRequestParameters;
	private final long delayTime;

	/**
	 * Only the device parameters and interval are validated. The parameters go through checkNull
	 * and the interval through checkNegative, while startTime and delayTime are stored as given,
	 * including any negative value.
	 */
	public NFPlaybackTimerRequest(String source, NFCommands type, DeviceInfoRequestParameters deviceInfoRequestParameters, long startTime, long interval, long delayTime) {
		super(source, type);
		ValidationUtils.checkNull(deviceInfoRequestParameters);
		ValidationUtils.checkNegative(interval);
		this.interval = interval;
		this.deviceInfoRequestParameters = deviceInfoRequestParameters;
		this.startTime = startTime;
		this.delayTime = delayTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getInterval() {
		return interval;
	}

	public DeviceInfoRequestParameters getDeviceInfoRequestParameters() {
		return deviceInfoRequestParameters;
	}

	public long getDelayTime() {
		return delayTime;
	}
}
