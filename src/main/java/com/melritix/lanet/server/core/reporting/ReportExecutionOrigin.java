/*
 * Lists where a report execution came from: scheduled, ad hoc or unknown.
 */
package com.melritix.lanet.server.core.reporting;

public enum ReportExecutionOrigin {
	SCHEDULED,
	AD_HOC,
	UNKNOWN,
	;
}
