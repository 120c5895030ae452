/*
 * Timer-driven request naming an interface and filter direction. It hands the device serial to its
 * NFTimerRequest parent wrapped in a new DeviceInfoRequestParameters, unlike NFInterfaceRequest,
 * which extends plain NFRequest.
 */
package com.melritix.lanet.client.core.netflow.request.inter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.remote.netflow.request.NFTimerRequest;

public class NFInterfaceTimerRequest extends NFTimerRequest {

	private final String interfaceName;
	private final NFFlowInterface filterDirection;

	public NFInterfaceTimerRequest(Object source, NFCommands type, DeviceSerial serial, String interfaceName, NFFlowInterface filterDirection) {
		// The serial is wrapped before any local check runs, so any validation of it is left to
		// DeviceInfoRequestParameters or the parent.
		super(source, type, new DeviceInfoRequestParameters(serial));
		ValidationUtils.checkNull(interfaceName);
		ValidationUtils.checkNull(filterDirection);
		this.interfaceName = interfaceName;
		this.filterDirection = filterDirection;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public NFFlowInterface getFilterDirection() {
		return filterDirection;
	}

}
