/*
 * Looks up the listener a job should notify in the job's JobDataMap under NOTIFIED_LISTENER;
 * execute and interrupt do nothing.
 */
package com.melritix.lanet.server.core.scheduler;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

public class NotifyingJobImpl<L> implements NotifyingJob<L> {
	/**
	 * Callers must put the listener into the JobDataMap under this key before scheduling the job.
	 */
	public static final String NOTIFIED_LISTENER = "NotifiedListener";

	@Override
	public void interrupt() throws UnableToInterruptJobException {
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
	}

	@Override
	@SuppressWarnings("unchecked")
	public L getNotifiedListener(JobExecutionContext context) {
		JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();

		// The check is on the key alone, so only a missing key throws.
		if (jobDataMap.containsKey(NOTIFIED_LISTENER)) {
			// The cast is unchecked; a value of the wrong type fails only where the caller uses it
			// as L.
			return (L) jobDataMap.get(NOTIFIED_LISTENER);
		} else {
			throw new IllegalArgumentException("The job data map is missing the listener notified with job results");
		}
	}
}
