/*
 * Adapts the custom OID polling stream into an alert source of type CUSTOM_OID_RESULTS. The
 * constructor subscribes to the stream processor, each per-device result it delivers is relayed to
 * every registered alert listener, and shutdown unsubscribes, so delivery runs from construction
 * until shutdown.
 */
package com.melritix.lanet.server.core.alerts2.sources;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingResultsStreamProcessor;
import com.melritix.lanet.server.poller.poller.custom.SingleDeviceProcessedOidPollResults;

public class CustomPolledOidAlertSource extends BasicAbstractAlertSource<SingleDeviceProcessedOidPollResults> {
	private static final AlertSourceType ALERT_SOURCE_TYPE = AlertSourceType.CUSTOM_OID_RESULTS;

	private final CustomOidPollingResultsStreamProcessor streamProcessor;
	/**
	 * Held so that shutdown removes the exact object that was registered, since a fresh evaluation
	 * of this::notifyListeners would give a different listener object.
	 */
	private final CustomOidPollingResultsStreamProcessor.SingleDeviceProcessedOidPollResultsListener singleDeviceProcessedOidPollResultsListener;

	public CustomPolledOidAlertSource(CustomOidPollingResultsStreamProcessor streamProcessor) {
		super(ALERT_SOURCE_TYPE);
		ValidationUtils.checkNull(streamProcessor);
		this.streamProcessor = streamProcessor;
		singleDeviceProcessedOidPollResultsListener = this::notifyListeners;
		this.streamProcessor.addListener(singleDeviceProcessedOidPollResultsListener);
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
		streamProcessor.removeListener(singleDeviceProcessedOidPollResultsListener);
	}
}
