package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.tech.netflow.task.dashboard.NodeFlowLongTermReportConfigOperationalInfo;

/**
 * Interface for services that configure long-term flow reports.
 *
 */
public interface FlowLongTermReportConfigService {
	/**
	 * Gets the flow long-term report configuration operational information for the running LANet instance.
	 *
	 * @return the operational information
	 */
	NodeFlowLongTermReportConfigOperationalInfo getOperationalInfo();

	/**
	 * Gets the current flow long-term report configuration operational information for the running LANet instance (in case it was modified in the meantime).
	 *
	 * @return the current operational information
	 */
	NodeFlowLongTermReportConfigOperationalInfo getNewOperationalInfo();

	/**
	 * Sets the timestamp of the last end time that was processed by the report.
	 *
	 * @param nodeId        the node ID for which to set the last end time
	 * @param lastEndTimeMs the last end time processed by the report
	 */
	void setLastEndTimeProcessed(NodeId nodeId, long lastEndTimeMs);
}
