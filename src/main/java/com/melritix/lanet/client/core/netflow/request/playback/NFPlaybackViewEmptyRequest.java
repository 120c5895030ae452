/*
 * Playback form of the device view-empty request. Its constructor forwards every argument
 * unchanged, and it adds the SelectedInterfaceSetter type.
 */
package com.melritix.lanet.client.core.netflow.request.playback;

import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.remote.netflow.request.SelectedInterfaceSetter;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceViewEmptyRequest;

/**
 * No members are declared here, so anything SelectedInterfaceSetter requires has to come from
 * NFDeviceViewEmptyRequest or from default methods on the interface.
 */
public class NFPlaybackViewEmptyRequest extends NFDeviceViewEmptyRequest implements SelectedInterfaceSetter {

	public NFPlaybackViewEmptyRequest(Object source, NFCommands type, DeviceInfoRequestParameters deviceInfoRequestParameters, boolean clearCache, String message, long currentTime) {
		super(source, type, deviceInfoRequestParameters, clearCache, message, currentTime);
	}
}
