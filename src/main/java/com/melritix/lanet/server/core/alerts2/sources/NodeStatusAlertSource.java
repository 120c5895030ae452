/*
 * Relays node status events from the node system statistics service to alert listeners as
 * NODE_STATUS events. The constructor registers a listener with the service, each event goes
 * through handleNodeStatusChanged to the base notifier, and shutdown removes the same listener.
 */
package com.melritix.lanet.server.core.alerts2.sources;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.node.services.NodeStatusChangeListener;
import com.melritix.lanet.server.core.node.services.NodeStatusEvent;
import com.melritix.lanet.server.core.node.services.NodeSystemStatisticsInfoService;

/**
 * Wraps the {@link NodeSystemStatisticsInfoService}'s node info change in an {@link AlertSource} so that
 * alerting can react to these changes
 */
public class NodeStatusAlertSource extends BasicAbstractAlertSource<NodeStatusEvent> {
	private static final AlertSourceType ALERT_SOURCE_TYPE = AlertSourceType.NODE_STATUS;

	private final NodeSystemStatisticsInfoService nodeSystemStatisticsInfoService;
	/**
	 * Stored so that shutdown removes the exact listener object that was registered, which a fresh
	 * method reference would not be.
	 */
	private final NodeStatusChangeListener nodeStatusChangeListener;

	public NodeStatusAlertSource(NodeSystemStatisticsInfoService nodeSystemStatisticsInfoService) {
	    super(ALERT_SOURCE_TYPE);

	    ValidationUtils.checkNull(nodeSystemStatisticsInfoService);
	    this.nodeSystemStatisticsInfoService = nodeSystemStatisticsInfoService;
	    this.nodeStatusChangeListener = this::handleNodeStatusChanged;

	    // The base class built its listener set in the super constructor, so an event arriving
	    // right after this call reaches whatever listeners are registered by then, or none.
	    this.nodeSystemStatisticsInfoService.addNodeStatusListener(this.nodeStatusChangeListener);
    }

	@Override
	public void shutdown() {
		this.nodeSystemStatisticsInfoService.removeNodeStatusListener(this.nodeStatusChangeListener);
	}

	private void handleNodeStatusChanged(NodeStatusEvent value) {
		notifyListeners(value);
	}
}
