/*
 * Asks for a playback view refresh. It bundles device parameters and view settings with the query
 * time and playback interval for one refresh at that point in the playback. All four values are
 * validated in the constructor, and every field is final, so the getters return exactly what was
 * passed in.
 */
package com.melritix.lanet.client.core.netflow.request.playback;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.remote.netflow.request.NFRequest;

public class NFPlaybackViewRefreshRequest extends NFRequest {

	private final NFViewSettings nfViewSettings;
	private final DeviceInfoRequestParameters deviceInfoRequestParameters;
	private final long playbackInterval;
	private final long queryTime;

	public NFPlaybackViewRefreshRequest(Object source, NFCommands type, DeviceInfoRequestParameters deviceInfoRequestParameters, NFViewSettings nfViewSettings, long queryTime,
	                                    long playbackInterval) {
		// The two objects go through checkNull and both longs through checkNegative, all before
		// any field is assigned. A zero query time or interval is passed on to checkNegative just
		// like any other value.
		super(source, type);
		ValidationUtils.checkNull(deviceInfoRequestParameters);
		ValidationUtils.checkNull(nfViewSettings);
		ValidationUtils.checkNegative(queryTime);
		ValidationUtils.checkNegative(playbackInterval);
		this.deviceInfoRequestParameters = deviceInfoRequestParameters;
		this.nfViewSettings = nfViewSettings;
		this.queryTime = queryTime;
		this.playbackInterval = playbackInterval;
	}

	public DeviceInfoRequestParameters getDeviceInfoRequestParameters() {
		return deviceInfoRequestParameters;
	}

	public NFViewSettings getViewSettings() {
		return nfViewSettings;
	}

	public long getPlaybackInterval() {
		return playbackInterval;
	}

	public long getQueryTime() {
		return queryTime;
	}
}
