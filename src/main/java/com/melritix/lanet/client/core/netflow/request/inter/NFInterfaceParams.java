/*
 * Pairs an interface name with a flow direction in one Serializable value that request classes can
 * hold and query instead of keeping the two fields themselves.
 */
package com.melritix.lanet.client.core.netflow.request.inter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;

import java.io.Serializable;

public class NFInterfaceParams implements Serializable {

	private final String interfaceName;
	private final NFFlowInterface direction;

	/**
	 * Both arguments go through checkNull before either field is assigned.
	 */
	public NFInterfaceParams(String interfaceName, NFFlowInterface direction) {
		ValidationUtils.checkNull(interfaceName);
		ValidationUtils.checkNull(direction);
		this.interfaceName = interfaceName;
		this.direction = direction;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public NFFlowInterface getFilterDirection() {
		return direction;
	}

	/**
	 * Produces text such as "InterfaceName=eth0, Direction=INPUT_OR_OUTPUT", using the enum's own
	 * toString for the direction.
	 */
	@Override
	public String toString() {
		return "InterfaceName=" + interfaceName + ", Direction=" + direction;
	}
}
