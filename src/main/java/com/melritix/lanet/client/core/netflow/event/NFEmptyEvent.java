/*
 * Carries only a source and a message string through the publish/subscribe model. Both go through
 * checkNull, and the source is wrapped in a BasicPublishedEvent.
 */
package com.melritix.lanet.client.core.netflow.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.util.pubsub.BasicPublishedEvent;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

public class NFEmptyEvent implements ModelEvent {

	private final BasicPublishedEvent event;

	private final String message;

	public NFEmptyEvent(final Object source, final String message) {
		ValidationUtils.checkNull(source);
		ValidationUtils.checkNull(message);
		this.message = message;
		this.event = new BasicPublishedEvent(source);
	}

	public String getMessage() {
		return this.message;
	}

	@Override
	public Object getSource() {
		return this.event.getSource();
	}
}
