package com.melritix.lanet.server.core.scheduler;

import com.melritix.commons.util.ValidationUtils;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.listeners.JobListenerSupport;

/**
 * JobListener called after a job has executed. It stores the results and
 * exceptions of ResultJob instances in the JobScheduler, and cleans up the
 * scheduler state for other jobs.
 */
public class JobSchedulerCompletionListener extends JobListenerSupport {

	private final JobSchedulerImpl scheduler;

	public JobSchedulerCompletionListener(JobSchedulerImpl scheduler) {
		ValidationUtils.checkNull(scheduler);
		this.scheduler = scheduler;
	}

	/**
	 * Only ResultJob state is kept here, because scheduleAndWait reads it and then cleans up
	 * itself. Other jobs are cleaned up at once. A null result is stored as an exception so a
	 * waiting caller stops polling.
	 */
	@Override
	public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
		String jobName = context.getTrigger().getJobKey().getName();

		Job job = context.getJobInstance();
		if (job instanceof ResultJob) {
			ResultJob<?> resultJob = (ResultJob<?>) context.getJobInstance();
			if (resultJob.getResult() == null) {
				scheduler.storeJobException(jobName, new Exception("The ResultJob instance must not have null results."));
			} else {
				scheduler.storeJobResult(jobName, resultJob.getResult());
			}
		} else {
			// this is a normal job, so cleanup the job scheduler.
			scheduler.cleanUp(context.getJobDetail());
		}

		// This runs after the result is stored. scheduleAndWait checks exceptions first, so a job
		// that set a result and also threw is reported as failed.
		if (jobException != null && job instanceof ResultJob) {
			scheduler.storeJobException(jobName, jobException);
		}
	}

	@Override
	public String getName() {
		return "JobSchedulerCompletionListener";
	}
}
