package com.melritix.lanet.server.core.tech.nodedistro.dashboard;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;

import java.util.List;

/**
 * A {@link NodeRequest} which is used to retrieve data from another LANet node.
 *
 */
public class NodeDashboardDistributionRequest implements NodeRequest {

	/**
	 * Not final, and stored and returned as the same reference the caller passed in, which may be
	 * null.
	 */
	private List<DeviceSerial> deviceSerials;

	public NodeDashboardDistributionRequest(List<DeviceSerial> deviceSerials) {
		this.deviceSerials = deviceSerials;
	}

	@Override
	public List<DeviceSerial> getDeviceSerials() {
		return deviceSerials;
	}
}
