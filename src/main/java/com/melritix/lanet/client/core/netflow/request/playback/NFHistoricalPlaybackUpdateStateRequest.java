/*
 * Carries a new historical playback state as a request whose command type the caller chooses. The
 * state goes through checkNull before it is stored in a final field.
 */
package com.melritix.lanet.client.core.netflow.request.playback;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.model.playback.NFHistoricalPlaybackState;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.remote.netflow.request.NFRequest;

public class NFHistoricalPlaybackUpdateStateRequest extends NFRequest {

	private final NFHistoricalPlaybackState state;

	public NFHistoricalPlaybackUpdateStateRequest(Object source, NFCommands type, NFHistoricalPlaybackState state) {
		super(source, type);
		ValidationUtils.checkNull(state);
		this.state = state;
	}

	public NFHistoricalPlaybackState getState() {
		return state;
	}
}
