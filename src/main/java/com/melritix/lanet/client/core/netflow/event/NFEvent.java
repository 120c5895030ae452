/*
 * General event that holds a source and, optionally, a device task return. The one-argument
 * constructor leaves taskReturn unset, so getTaskReturn returns null for those events. The
 * two-argument constructor checks both values.
 */
package com.melritix.lanet.client.core.netflow.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.util.pubsub.BasicPublishedEvent;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.remote.netflow.dto.device.NFDeviceTaskReturn;

public class NFEvent implements ModelEvent {

	private final BasicPublishedEvent event;

	/**
	 * Not final because only the two-argument constructor assigns it.
	 */
	private NFDeviceTaskReturn taskReturn;

	public NFEvent(final Object object) {
		ValidationUtils.checkNull(object);
		this.event = new BasicPublishedEvent(object);
	}

	public NFEvent(final Object source, final NFDeviceTaskReturn taskReturn) {
		ValidationUtils.checkNull(source);
		ValidationUtils.checkNull(taskReturn);
		this.event = new BasicPublishedEvent(source);
		this.taskReturn = taskReturn;
	}

	public NFDeviceTaskReturn getTaskReturn() {
		return this.taskReturn;
	}

	@Override
	public Object getSource() {
		return this.event.getSource();
	}
}
