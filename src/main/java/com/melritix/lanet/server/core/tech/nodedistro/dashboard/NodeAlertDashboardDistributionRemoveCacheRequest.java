package com.melritix.lanet.server.core.tech.nodedistro.dashboard;

import com.melritix.lanet.server.core.alerts.dashboard.AlertsDashboardRequest;

import java.util.ArrayList;

/**
 * A {@link NodeRequest} which is used to remove a cache of a dashboard.
 *
 */
public class NodeAlertDashboardDistributionRemoveCacheRequest extends NodeDashboardDistributionRequest {

	private final AlertsDashboardRequest alertsDashboardRequest;

	public NodeAlertDashboardDistributionRemoveCacheRequest(AlertsDashboardRequest alertsDashboardRequest) {
		// An empty mutable list is passed, so getDeviceSerials is not null here but names no
		// devices.
		super(new ArrayList<>());
		this.alertsDashboardRequest = alertsDashboardRequest;
	}

	public AlertsDashboardRequest getAlertsDashboardRequest() {
		return alertsDashboardRequest;
	}
}
