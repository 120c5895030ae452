/*
 * Pairs a report definition with a long-term report configuration and a data-direction match type
 * for one system dashboard report. It also holds an optional fixed search string and flags for
 * whether a flex search source is allowed and whether a device-to-interface info map is needed.
 * The definition, search string and flags are fixed, while the configuration and direction type
 * can be replaced through setters that null-check their argument. Equality and hashing use only
 * the report type, so definitions for the same report type count as one in sets and map keys.
 */
package com.melritix.lanet.remote.netflow.request.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfig;

import java.io.Serializable;

public class NFSystemDashboardReportDefinition implements Serializable {

	private final ReportDefinition reportDefinition;
	private LongTermReportConfig longTermReportConfig;
	
	private final boolean requiresDeviceToInterfaceInfoMap;
	
	private final boolean isFlexSearchSourceAllowed;
	private final String hardCodedSearchString;
	
	private NFDataDirectionMatchType dataDirectionMatchType;
	
	

	/**
	 * Defaults to no hard-coded search string, a flex search source allowed and no
	 * device-to-interface map.
	 */
	public NFSystemDashboardReportDefinition(final NFDataDirectionMatchType dataDirectionMatchType, final ReportDefinition reportDefinition, final LongTermReportConfig longTermReportConfig) {
		this(dataDirectionMatchType, reportDefinition, longTermReportConfig, null, true, false);
	}
	
	/**
	 * Only the direction type, definition and configuration are null-checked, so
	 * hardCodedSearchString may be null.
	 */
	public NFSystemDashboardReportDefinition(final NFDataDirectionMatchType dataDirectionMatchType, final ReportDefinition reportDefinition, final LongTermReportConfig longTermReportConfig, final String hardCodedSearchString, final boolean isFlexSearchSourceAllowed, boolean requiresDeviceToInterfaceInfoMap) {
		ValidationUtils.checkNull(dataDirectionMatchType);
		ValidationUtils.checkNull(reportDefinition);
		ValidationUtils.checkNull(longTermReportConfig);

		this.isFlexSearchSourceAllowed = isFlexSearchSourceAllowed;
		this.hardCodedSearchString = hardCodedSearchString;
		this.dataDirectionMatchType = dataDirectionMatchType;
		this.reportDefinition = reportDefinition;
		this.requiresDeviceToInterfaceInfoMap = requiresDeviceToInterfaceInfoMap;
		this.longTermReportConfig = longTermReportConfig;
	}

	public boolean isFlexSearchSourceAllowed() {
		return isFlexSearchSourceAllowed;
	}

	public String getHardCodedSearchString() {
		return hardCodedSearchString;
	}

	public ReportDefinition getFlexReportDefinition() {
		return reportDefinition;
	}

	public LongTermReportConfig getLongTermReportConfig() {
		return longTermReportConfig;
	}

	public void setLongTermReportConfig(LongTermReportConfig longTermReportConfig) {
		ValidationUtils.checkNull(longTermReportConfig);
		this.longTermReportConfig = longTermReportConfig;
	}

	public NFDataDirectionMatchType getDataDirectionMatchType() {
		return dataDirectionMatchType;
	}

	public void setDataDirectionMatchType(final NFDataDirectionMatchType dataDirectionMatchType) {
		ValidationUtils.checkNull(dataDirectionMatchType);
		this.dataDirectionMatchType = dataDirectionMatchType;
	}

	public ReportTypeDto getReportType() {
		return reportDefinition.getReportType();
	}
	
	public boolean isRequiresDeviceToInterfaceInfoMap() {
		return requiresDeviceToInterfaceInfoMap;
	}

	/**
	 * Hashes only the report type: with a report type hash of h the result is 31 * 1 + h, so equal
	 * report types give equal hashes, in line with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((reportDefinition == null) ? 0 : reportDefinition.getReportType().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		NFSystemDashboardReportDefinition other = (NFSystemDashboardReportDefinition) obj;

		// Report types are compared by reference, and no other field takes part. Definitions that
		// differ only in configuration, flags or search string are therefore equal.
		if (reportDefinition.getReportType() != other.reportDefinition.getReportType()) {
			return false;
		}
		return true;
	}

}
