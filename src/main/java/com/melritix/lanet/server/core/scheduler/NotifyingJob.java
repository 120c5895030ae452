package com.melritix.lanet.server.core.scheduler;

import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;

/**
 * A NotifyingJob is a Job that takes a listener as a parameter. The listener is
 * notified with the job results.
 * 
 * The listener is passed in the JobDataMap of the JobDetail under the key
 * NotifyingJobImpl.NOTIFIED_LISTENER, and can be obtained in the execute
 * method from jobExecutionContext.getJobDetail().getJobDataMap().
 * 
 * @param <L>
 *            listener type with which the job results are notified.
 */
public interface NotifyingJob<L> extends InterruptableJob {
	/**
	 * @param jobExecutionContext
	 *            The JobExecutionContext that contains various information
	 *            about the job being executed.
	 * @return The listener taken from the JobDetail.getJobDataMap() map. If not
	 *         found, this method should throw an IllegalArgumentException
	 */
	public L getNotifiedListener(JobExecutionContext jobExecutionContext);
}
