package com.melritix.lanet.server.core.scheduler;

import org.quartz.JobDetail;
import org.quartz.JobListener;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.UnableToInterruptJobException;

/**
 * Wraps a Quartz scheduler behind a small API. startScheduler must run first; scheduling and
 * listener calls need the underlying scheduler to exist. scheduleAndWait blocks the calling thread
 * until the job finishes, so it is only for ResultJob jobs whose result the caller needs. schedule
 * returns as soon as Quartz accepts the job. cancel interrupts a job, unschedule removes a
 * trigger, and deleteJob removes a job by name and group.
 */
public interface JobScheduler {

	/**
	 * Schedule a job.
	 * 
	 * @param jobDetail
	 *            the Quartz JobDetail object.
	 * @throws SchedulerException
	 */
	void schedule(JobDetail jobDetail) throws SchedulerException;

	/**
	 * Schedule a job with a specific trigger.
	 * 
	 * @param jobDetail
	 *            the Quartz JobDetail object.
	 * @param trigger
	 *            the Quartz Trigger object
	 * @throws SchedulerException
	 */
	void schedule(JobDetail jobDetail, Trigger trigger) throws SchedulerException;

	/**
	 * Schedule a job and wait for the job to complete (be synchronous). The
	 * Quartz Job must implement ResultJob.
	 * 
	 * @param jobDetail
	 *            the Quartz JobDetail object.
	 * @param resultClass
	 *            the result type class
	 * @return the result of the job
	 * @throws SchedulerException
	 */
	<V> V scheduleAndWait(JobDetail jobDetail, Class<V> resultClass) throws SchedulerException;

	/**
	 * Interrupt the scheduled job
	 * 
	 * @param jobDetail
	 *            the Quartz JobDetail object that is running or is scheduled.
	 * @throws UnableToInterruptJobException
	 * @throws SchedulerException
	 */
	void cancel(JobDetail jobDetail) throws UnableToInterruptJobException, SchedulerException;

	/**
	 * Remove the given trigger from the scheduler.
	 * 
	 * @param trigger
	 *            the Quartz trigger to remove
	 * @throws SchedulerException
	 */
	void unschedule(Trigger trigger) throws SchedulerException;

	/**
	 * Delete the job with the given job name and group name.
	 * 
	 * @param jobName
	 *            the name of the job to delete.
	 * @param groupName
	 *            the group of the job to delete.
	 * @throws SchedulerException
	 */
	void deleteJob(String jobName, String groupName) throws SchedulerException;

	/**
	 * Starts the scheduler. Must be called before jobs are scheduled or
	 * listeners are added.
	 * 
	 * @throws SchedulerException
	 */
	void startScheduler() throws SchedulerException;

	/**
	 * Shuts down the scheduler and interrupts the jobs that are still
	 * executing.
	 * 
	 * @throws SchedulerException
	 */
	void shutdownScheduler() throws SchedulerException;

	/**
	 * Add a listener that is notified when jobs are completed. Multiple
	 * listeners can be added.
	 * 
	 * @param completionListener
	 *            the listener to add.
	 * @throws SchedulerException
	 */
	void addJobCompletionListener(JobListener completionListener) throws SchedulerException;

	/**
	 * Remove a listener that is notified after each scheduled job
	 * 
	 * @param completionListener
	 *            the listener to remove.
	 * @throws SchedulerException
	 */
	void removeJobCompletionListener(JobListener completionListener) throws SchedulerException;
}
