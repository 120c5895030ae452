/*
 * Pairs a historical report type with a report date. Both go through checkNull and there are no
 * setters. The Date is stored and returned as the same mutable reference, so a caller that changes
 * it changes what the bean reports.
 */
package com.melritix.lanet.client.core.netflow.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.netflow.device.HistoricalNetflowType;

import java.util.Date;

public class NFHistoricalStateBean {

	private final HistoricalNetflowType reportType;

	private final Date reportDate;

	public NFHistoricalStateBean(final HistoricalNetflowType reportType, final Date reportDate) {
		ValidationUtils.checkNull(reportType);
		ValidationUtils.checkNull(reportDate);
		this.reportType = reportType;
		this.reportDate = reportDate;
	}

	public HistoricalNetflowType getReportType() {
		return this.reportType;
	}

	public Date getReportDate() {
		return this.reportDate;
	}
}
