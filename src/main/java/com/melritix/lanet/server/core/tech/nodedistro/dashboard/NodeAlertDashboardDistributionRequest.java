package com.melritix.lanet.server.core.tech.nodedistro.dashboard;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.server.core.alerts.AlertsQueryRequest;

/**
 * A {@link NodeRequest} which is used to retrieve data from another LANet node.
 *
 */
public class NodeAlertDashboardDistributionRequest extends NodeDashboardDistributionRequest {

	private final AlertsQueryRequest request;

	public NodeAlertDashboardDistributionRequest(SdfConfigManager sdfConfigManager, AlertsQueryRequest request) {
		// The device serials are taken when the request is built. sdfConfigManager must not be
		// null, or this line throws NullPointerException.
		super(sdfConfigManager.getDeviceSerials());
		this.request = request;
	}

	public AlertsQueryRequest getRequest() {
		return request;
	}
}
