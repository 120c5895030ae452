/*
 * Relays spanning tree change notifications from the LAN STP service to alert listeners as
 * SPANNING_TREE_TOPOLOGY events. The instance itself is the service's change listener, added on
 * construction and removed on shutdown.
 */
package com.melritix.lanet.server.core.alerts2.sources;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.lan.StpDeviceVlanChanges;
import com.melritix.lanet.commons.remote.service.NodeLanStpService;
import com.melritix.lanet.commons.remote.service.StpChangeListener;

/**
 * Wraps the {@link NodeLanStpService}'s updates in an {@link AlertSource}
 * to be used within the alerts subsystem
 */
public class NodeSpanningTreeTopologyAlertSource extends BasicAbstractAlertSource<StpDeviceVlanChanges> implements StpChangeListener {
	private static final AlertSourceType ALERT_SOURCE_TYPE = AlertSourceType.SPANNING_TREE_TOPOLOGY;

	private final NodeLanStpService nodeLanStpService;

	public NodeSpanningTreeTopologyAlertSource(NodeLanStpService nodeLanStpService) {
		super(ALERT_SOURCE_TYPE);

		ValidationUtils.checkNull(nodeLanStpService);
		this.nodeLanStpService = nodeLanStpService;
		this.nodeLanStpService.addChangeListener(this);
	}

	@Override
	public void shutdown() {
		this.nodeLanStpService.removeChangeListener(this);
	}

	@Override
	public void changeFired(StpDeviceVlanChanges changes) {
		notifyListeners(changes);
	}
}
