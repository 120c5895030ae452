/*
 * Couples a system dashboard report definition with the report type whose data it is built from;
 * both are fixed at construction.
 */
package com.melritix.lanet.remote.netflow.request.report;

import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;

import java.io.Serializable;

public class NFSystemDashboardReportWithDiffSourceData implements Serializable {

	private final NFSystemDashboardReportDefinition systemReportDefinition;
	private final ReportTypeDto sourceDataReportType;
	
	/**
	 * Neither argument is checked, so either getter may return null.
	 */
	public NFSystemDashboardReportWithDiffSourceData(final NFSystemDashboardReportDefinition systemReportDefinition, final ReportTypeDto sourceDataReportType) {
		this.systemReportDefinition = systemReportDefinition;
		this.sourceDataReportType = sourceDataReportType;
	}

	public NFSystemDashboardReportDefinition getSystemReportDefinition() {
		return systemReportDefinition;
	}

	public ReportTypeDto getSourceDataReportType() {
		return sourceDataReportType;
	}
	
	
	
}
