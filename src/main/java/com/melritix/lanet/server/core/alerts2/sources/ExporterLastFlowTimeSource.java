/*
 * Turns the flow pipeline's last-flow-receive-time updates into an alert source of type
 * LAST_FLOW_RECEIVE_TIME. The instance registers itself as the pipeline's listener on construction
 * and removes itself on shutdown.
 */
package com.melritix.lanet.server.core.alerts2.sources;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.flow.processor.FlowProcessingPipeline;
import com.melritix.lanet.server.core.tech.flow.processor.LastFlowReceiveTimeListener;

import java.util.Map;

public class ExporterLastFlowTimeSource extends BasicAbstractAlertSource<Map<ExporterId, Long>> implements LastFlowReceiveTimeListener {
	private final FlowProcessingPipeline receivedPacketProcessor;

	public ExporterLastFlowTimeSource(FlowProcessingPipeline receivedPacketProcessor) {
		super(AlertSourceType.LAST_FLOW_RECEIVE_TIME);
		ValidationUtils.checkNull(receivedPacketProcessor);
		this.receivedPacketProcessor = receivedPacketProcessor;
		this.receivedPacketProcessor.addLastFlowReceiveTimeListener(this);
	}

	@Override
	public void acceptLastFlowReceiveTimeMap(Map<ExporterId, Long> lastFlowReceiveTimeMap) {
		// The whole map, holding one long value per exporter, goes to listeners as a single event,
		// and the same map reference is passed on.
		notifyListeners(lastFlowReceiveTimeMap);
	}

	@Override
	public void shutdown() {
		receivedPacketProcessor.removeLastFlowReceiveTimeListener(this);
	}
}
