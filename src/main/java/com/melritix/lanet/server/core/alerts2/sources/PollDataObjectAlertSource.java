/*
 * Relays poller results from the poll manager to alert listeners as POLL_DATA_OBJECT events. The
 * instance registers itself as the manager's results listener on construction and unregisters on
 * shutdown, so it only receives results between the two.
 */
package com.melritix.lanet.server.core.alerts2.sources;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.poller.PollManager;
import com.melritix.lanet.server.poller.PollerResultsListener;
import com.melritix.lanet.server.poller.models.PollerResults;

/**
 * An instance of AlertSource which is capable of forwarding poller results to registered
 * alert worker threads
 */
public class PollDataObjectAlertSource extends BasicAbstractAlertSource<PollerResults> implements PollerResultsListener {
	private static final AlertSourceType ALERT_SOURCE_TYPE = AlertSourceType.POLL_DATA_OBJECT;

	private final PollManager pollManager;

	public PollDataObjectAlertSource(PollManager pollManager) {
		super(ALERT_SOURCE_TYPE);

		ValidationUtils.checkNull(pollManager);
		this.pollManager = pollManager;
		this.pollManager.addPollerResultsListener(this);
	}

	@Override
	public void receive(PollerResults results) {
		// Each result object goes to listeners unchanged; with no registered listeners the call
		// does nothing.
		notifyListeners(results);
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
		this.pollManager.removePollerResultsListener(this);
	}
}
