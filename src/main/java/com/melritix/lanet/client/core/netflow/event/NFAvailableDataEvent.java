/*
 * Carries a source and an available-data result through the publish/subscribe model as a
 * ModelEvent. Subscribers read the days that hold data through getDaysWithData, which asks the
 * stored result on every call instead of keeping its own list.
 */
package com.melritix.lanet.client.core.netflow.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.remote.netflow.dto.report.NFAvailableDataResult;

import java.util.Date;
import java.util.List;

public class NFAvailableDataEvent implements ModelEvent {

	private final Object source;

	private final NFAvailableDataResult result;

	public NFAvailableDataEvent(final Object source, final NFAvailableDataResult result) {
		// Both arguments go through checkNull before any field is assigned.
		ValidationUtils.checkNull(source);
		ValidationUtils.checkNull(result);

		this.source = source;
		this.result = result;
	}

	public List<Date> getDaysWithData() {
		return this.result.getDaysWithData();
	}

	@Override
	public Object getSource() {
		return this.source;
	}
}
