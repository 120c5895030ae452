/*
 * Opens classpath streams for three Quartz properties files, one per scheduler configuration, and
 * fails at once when a file is missing. The caller owns each returned stream and must close it.
 */
package com.melritix.lanet.server.core.scheduler;

import java.io.InputStream;

/**
 * Returns properties useful for Quartz.
 */
public final class JobSchedulerUtils {

	private static final String JOB_SCHEDULER_PROPERTIES_RESOURCE = "job-scheduler.quartz.properties";
	private static final String REPORT_JOB_SCHEDULER_PROPERTIES_RESOURCE = "report-job-scheduler.quartz.properties";
	private static final String LONG_TERM_REPORT_SCHEDULER_PROPERTIES_RESOURCE = "long-term-report-scheduler.quartz.properties";

	/**
	 * Private constructor.
	 */
	private JobSchedulerUtils() {
		// do not instantiate.
	}

	public static InputStream getJobSchedulerProperties() {
		return getResourceAsStream(JOB_SCHEDULER_PROPERTIES_RESOURCE);
	}

	public static InputStream getReportJobSchedulerProperties() {
		return getResourceAsStream(REPORT_JOB_SCHEDULER_PROPERTIES_RESOURCE);
	}

	public static InputStream getLongTermReportSchedulerProperties() {
		return getResourceAsStream(LONG_TERM_REPORT_SCHEDULER_PROPERTIES_RESOURCE);
	}

	private static InputStream getResourceAsStream(String resource) {
		// The name has no leading slash, so it resolves relative to this class's package
		// directory.
		InputStream in = JobSchedulerUtils.class.getResourceAsStream(resource);

		if (in == null) {
			// A missing file is an unchecked error rather than a null result, so no caller has to
			// test for null.
			throw new RuntimeException("missing required resource: " + resource);
		}

		return in;
	}

}
