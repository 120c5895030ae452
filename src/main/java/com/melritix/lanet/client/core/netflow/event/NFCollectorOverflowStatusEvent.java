/*
 * Wraps a collector overflow status for publication as a ModelEvent. The source is held inside a
 * BasicPublishedEvent and getSource delegates to it.
 */
package com.melritix.lanet.client.core.netflow.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.NFCollectorOverflowStatus;
import com.melritix.lanet.commons.util.pubsub.BasicPublishedEvent;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

public class NFCollectorOverflowStatusEvent implements ModelEvent {

	private final BasicPublishedEvent event;

	private final NFCollectorOverflowStatus netflowStatus;

	public NFCollectorOverflowStatusEvent(final Object source, final NFCollectorOverflowStatus netflowStatus) {
		// Only the source is checked; netflowStatus is stored as passed, so getNetflowStatus can
		// return null.
		ValidationUtils.checkNull(source);
		this.event = new BasicPublishedEvent(source);
		this.netflowStatus = netflowStatus;
	}

	public NFCollectorOverflowStatus getNetflowStatus() {
		return this.netflowStatus;
	}

	@Override
	public Object getSource() {
		return this.event.getSource();
	}

}
