/*
 * Carries the list of dates that have data as a command result; the constructor passes the list
 * through ValidationUtils.checkNull and keeps that same list, uncopied.
 */
package com.melritix.lanet.remote.netflow.dto.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import java.util.Date;
import java.util.List;

public class NFAvailableDataResult implements CommandResult {

	private final List<Date> daysWithData;

	public NFAvailableDataResult(List<Date> daysWithData) {
		super();
		ValidationUtils.checkNull(daysWithData);
		this.daysWithData = daysWithData;
	}

	public List<Date> getDaysWithData() {
		return daysWithData;
	}
}
