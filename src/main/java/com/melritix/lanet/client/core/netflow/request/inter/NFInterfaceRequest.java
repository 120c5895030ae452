/*
 * Base request that adds an interface name and a filter direction to an NFRequest whose command
 * type the caller chooses. Subclasses such as the top-N request pass their arguments through this
 * constructor, so they get the same validation.
 */
package com.melritix.lanet.client.core.netflow.request.inter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.remote.netflow.request.NFRequest;

public class NFInterfaceRequest extends NFRequest {

	private final String interfaceName;
	private final NFFlowInterface filterDirection;

	/**
	 * The serial, interface name and direction each go through checkNull before the fields are
	 * set, but only the name and direction are kept on the request.
	 */
	public NFInterfaceRequest(Object source, NFCommands type, DeviceSerial serial, String interfaceName, NFFlowInterface filterDirection) {
		super(source, type);
		ValidationUtils.checkNull(serial);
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
