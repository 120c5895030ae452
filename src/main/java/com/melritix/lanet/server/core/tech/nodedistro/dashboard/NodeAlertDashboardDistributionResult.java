/*
 * Holds one node's answer to a dashboard alerts request. It pairs the AlertsDashboardRequest being
 * answered with the AlertsData produced and the first and last CachePeriod of that data. The
 * constructor stores each argument as given, with no null checks, and the getters return those
 * same references.
 */
package com.melritix.lanet.server.core.tech.nodedistro.dashboard;

import com.melritix.lanet.commons.core.alerts.dashboard.AlertsData;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.server.core.alerts.dashboard.AlertsDashboardRequest;
import com.melritix.lanet.server.core.tech.netflow.systemcache.CachePeriod;

/**
 * A {@link NodeResult} which is used to retrieve data for a dashboard from another LANet node.
 *
 */
public class NodeAlertDashboardDistributionResult implements NodeResult {

	private final AlertsData resultData;
	private final CachePeriod firstPeriod;
	private final CachePeriod lastPeriod;
	private final AlertsDashboardRequest alertsDashboardRequest;

	/**
	 * The parameter order is request, data, first period, last period. This differs from the field
	 * declaration order, so callers must follow the parameter list.
	 */
	public NodeAlertDashboardDistributionResult(AlertsDashboardRequest alertsDashboardRequest, AlertsData result, CachePeriod first, CachePeriod last) {
		this.alertsDashboardRequest = alertsDashboardRequest;
		this.resultData = result;
		this.firstPeriod = first;
		this.lastPeriod = last;
	}


	public AlertsDashboardRequest getAlertsDashboardRequest() {
		return alertsDashboardRequest;
	}

	public AlertsData getResultData() {
		return resultData;
	}

	public CachePeriod getFirstPeriod() {
		return firstPeriod;
	}

	public CachePeriod getLastPeriod() {
		return lastPeriod;
	}
}
