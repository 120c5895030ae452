/*
 * Extends the interface request with a list of top-N key names, reusing the parent's checks on
 * serial, interface name and direction.
 */
package com.melritix.lanet.client.core.netflow.request.inter;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;

import java.util.List;

public class NFInterfaceTopNRequest extends NFInterfaceRequest {

	private final List<String> topNKeys;

	public NFInterfaceTopNRequest(Object source, NFCommands type, DeviceSerial serial, String interfaceName, NFFlowInterface filterDirection, List<String> topNKeys) {
		super(source, type, serial, interfaceName, filterDirection);
		// The key list is stored as given, without a null check or copy, so the getter may return
		// null or a list the caller still changes.
		this.topNKeys = topNKeys;
	}

	public List<String> getTopNKeys() {
		return topNKeys;
	}

}
