package com.melritix.lanet.commons.core.netflow.report;

/**
 * Indicates the source of a long term status definition
 */
public enum LongTermStatus {

	/**
	 * Indicates a non-configurable long-term report status
	 */
	PERMANENT_LONG_TERM_REPORT,

	/**
	 * Indicates a configurable report which is enabled for long term reports by the user
	 */
	USER_LONG_TERM_REPORT_ENABLED,

	/**
	 * Indicates a configurable report which is disabled for long term reports by the user
	 */
	USER_LONG_TERM_REPORT_DISABLED,

	/**
	 * Indicates a report which does not support long term reports
	 */
	NOT_APPLICABLE

}
