/*
 * Clears all cached interface data for the controller's device by delegating to
 * NFInterfaceUtils.clearAllCaches, and reports no CommandResult.
 */
package com.melritix.lanet.client.core.netflow.command.inter;

import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.request.NFRequest;

public class NFInterfaceClearAllCachesCommand extends NFInterfaceCommand<NFRequest> {

	public NFInterfaceClearAllCachesCommand(NFInterfaceController controller, NFModel model, NFRequest request) {
		super(controller, model, request);
	}

	@Override
	public CommandResult execute() {
		DeviceSerial serial = getController().getDeviceSerial();
		
		// Nothing from the request is read; only the controller's device serial selects which
		// caches are cleared.
		NFInterfaceUtils.clearAllCaches(getModel(), serial);
		
		return null;
	}

}
