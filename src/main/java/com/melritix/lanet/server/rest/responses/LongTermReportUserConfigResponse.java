/*
 * Reports one report's key, its display name and whether long-term data is on for it; all three
 * are final and are set only through the Jackson creator constructor.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

/**
 * The net.jcip Immutable annotation is documentation only and adds no runtime check.
 */
@Immutable
public final class LongTermReportUserConfigResponse extends MetadataWrappedResponse {

	private final String reportKey;
	private final String reportName;
	private final boolean longTermEnabled;

	@JsonCreator
	public LongTermReportUserConfigResponse(@JsonProperty("reportKey") String reportKey,
																					@JsonProperty("reportName") String reportName,
																					@JsonProperty("longTermEnabled") boolean longTermEnabled) {
		// The key is checked before the name and both before either field is set, so if the key
		// check throws, the name is never examined.
		ValidationUtils.checkEmptyString(reportKey);
		ValidationUtils.checkEmptyString(reportName);
		this.reportKey = reportKey;
		this.reportName = reportName;
		this.longTermEnabled = longTermEnabled;
	}

	public String getReportKey() {
		return this.reportKey;
	}

	public String getReportName() {
		return this.reportName;
	}

	public boolean isLongTermEnabled() {
		return this.longTermEnabled;
	}

}
