package com.melritix.lanet.server.core.alerts2.sources;

import com.melritix.lanet.server.core.alerts2.AlertingEvent;

/**
 * An implementation of {@link AlertSource} that merely relays any AlertingEvent passed to it to all registered
 * listeners
 *
 * @param <T> The type of AlertingEvent being forwarded
 */
public class ForwardingAlertSource<T extends AlertingEvent> extends BasicAbstractAlertSource<T> {

	public ForwardingAlertSource() {
		super(AlertSourceType.FORWARD);
	}

	/**
	 * Forward some identified alert down to all registered listeners
	 *
	 * @param identifiedAlert The identified alert
	 */
	public void forward(T identifiedAlert) {
		// No upstream is attached, so events arrive only through forward, and the inherited
		// shutdown has nothing to detach.
		notifyListeners(identifiedAlert);
	}
}
