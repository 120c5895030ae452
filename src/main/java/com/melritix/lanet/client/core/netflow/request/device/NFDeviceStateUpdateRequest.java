/*
 * Carries a replacement device state as a request of the fixed NFCommands.DEVICE_UPDATE_STATE
 * type, so callers supply only the source and the new state bean.
 */
package com.melritix.lanet.client.core.netflow.request.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.event.NFDeviceStateBean;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.remote.netflow.request.NFRequest;

public class NFDeviceStateUpdateRequest extends NFRequest {

	private final NFDeviceStateBean newDeviceState;

	public NFDeviceStateUpdateRequest(String source, NFDeviceStateBean newDeviceState) {
		super(source, NFCommands.DEVICE_UPDATE_STATE);
		// The state bean goes through checkNull before the field is assigned, and the field is
		// final, so the getter returns the same bean given here.
		ValidationUtils.checkNull(newDeviceState);
		this.newDeviceState = newDeviceState;
	}

	public NFDeviceStateBean getNewDeviceState() {
		return newDeviceState;
	}
}
