/*
 * Relays raw flow packets from the flow processing pipeline to alert listeners, registering itself
 * with the pipeline on construction and unregistering on shutdown. Packets arrive in lists but are
 * delivered one at a time.
 */
package com.melritix.lanet.server.core.alerts2.sources;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.tech.flow.processor.FlowProcessingPipeline;
import com.melritix.lanet.server.core.tech.flow.processor.RawFlowPacketListener;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

import java.util.List;

/**
 * An instance of AlertSource which is capable of forwarding flow packets to listeners
 * testing flow conditions
 */
public class FlowProcessorAlertSource extends BasicAbstractAlertSource<RawFlowPacket> implements RawFlowPacketListener {
	private final FlowProcessingPipeline receivedPacketProcessor;

	public FlowProcessorAlertSource(FlowProcessingPipeline receivedPacketProcessor) {
		super(AlertSourceType.FLOW);

		ValidationUtils.checkNull(receivedPacketProcessor);
		this.receivedPacketProcessor = receivedPacketProcessor;
		this.receivedPacketProcessor.addRawFlowPacketListener(this);
	}

	@Override
	public void receivePackets(List<RawFlowPacket> packets) {
		// Each packet is its own notification, so a batch of three packets gives three calls per
		// listener, in list order, and an empty list notifies nobody. A listener that throws is
		// logged by the base class and the loop goes on.
		for (RawFlowPacket packet : packets) {
			notifyListeners(packet);
		}
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public void shutdown() {
		receivedPacketProcessor.removeRawFlowPacketListener(this);
	}
}
