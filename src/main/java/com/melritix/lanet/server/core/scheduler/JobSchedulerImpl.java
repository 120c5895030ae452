/*
 * Runs jobs on a Quartz Scheduler that startScheduler obtains from the factory, and files every
 * scheduled JobDetail under the session id found in its JobDataMap. JobSchedulerCompletionListener
 * fills the result and exception maps, which are keyed by job name only. scheduleAndWait polls
 * those maps until its job has an entry, then returns the result or throws, and it cleans up on
 * every exit. cancelJobs uses the session map to delete and interrupt all jobs of one session.
 * startScheduler must be called before any other method, because the scheduler field is null until
 * then.
 */
package com.melritix.lanet.server.core.scheduler;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.UnableToInterruptJobException;

public class JobSchedulerImpl implements JobScheduler {

	/**
	 * Store the last result of any job.
	 */
	private Map<String, Object> jobNameToResultMap = new ConcurrentHashMap<String, Object>();

	/**
	 * Map the last exception thrown by any job.
	 */
	private Map<String, Throwable> jobNameToExceptionMap = new ConcurrentHashMap<String, Throwable>();

	/**
	 * Store a map between the session id and job details.
	 */
	private Map<SessionId, List<JobDetail>> sessionIdToJobDetailMap = new ConcurrentHashMap<SessionId, List<JobDetail>>();
	/**
	 * Kept so that startScheduler can fetch the scheduler later; the constructor creates none.
	 */
	private SchedulerFactory schedulerFactory;
	/**
	 * Null until startScheduler runs; the two listener methods check for this, while the other
	 * methods dereference it directly.
	 */
	private Scheduler scheduler;
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Guards the per-session lists, which are plain ArrayLists, so the concurrent map alone does
	 * not make adding to or removing from them safe.
	 */
	private Object sessionLock = new Object();
	/**
	 * Guards reads and writes of the result and exception maps, so that scheduleAndWait sees a
	 * consistent pair.
	 */
	private Object resultsLock = new Object();

	public JobSchedulerImpl(SchedulerFactory schedulerFactory) {
		ValidationUtils.checkNull(schedulerFactory);

		this.schedulerFactory = schedulerFactory;
	}

	@Override
	public void addJobCompletionListener(JobListener completionListener) throws SchedulerException {
		ValidationUtils.checkNull(completionListener);
		if (scheduler == null) {
			throw new IllegalArgumentException("Listeners can only added after the scheduler has started.");
		}
		scheduler.getListenerManager().addJobListener(completionListener);
	}

	@Override
	public void removeJobCompletionListener(JobListener completionListener) throws SchedulerException {
		ValidationUtils.checkNull(completionListener);
		if (scheduler == null) {
			throw new IllegalArgumentException("Listeners can only removed after the scheduler has started.");
		}
		// Removal goes by listener name, so any registered listener that shares the given
		// listener's name is removed.
		scheduler.getListenerManager().removeJobListener(completionListener.getName());
	}

	@Override
	public void startScheduler() throws SchedulerException {
		// Each call fetches the scheduler again and replaces the field.
		scheduler = schedulerFactory.getScheduler();
		scheduler.start();
	}

	@Override
	public void schedule(JobDetail jobDetail) throws SchedulerException {
		ValidationUtils.checkNull(jobDetail);
		String jobName = jobDetail.getKey().getName();
		String groupName = jobDetail.getKey().getGroup();

		// The trigger takes the job's own name and group and fires once at once.
		Trigger trigger = TriggerBuilder.newTrigger().withIdentity(jobName, groupName).startNow().build();

		schedule(jobDetail, trigger);
	}

	@Override
	public void schedule(JobDetail jobDetail, Trigger trigger) throws SchedulerException {
		ValidationUtils.checkNull(jobDetail);

		// A missing session id throws IllegalArgumentException before anything is registered.
		SessionId sessionId = getSessionId(jobDetail);
		// The entry is added before scheduling, because a fast job's completion listener may call
		// cleanUp before scheduleJob returns; adding it afterwards could leave a stale entry.
		addJobDetailToSessionMap(sessionId, jobDetail);
		try {
			scheduler.scheduleJob(jobDetail, trigger);
		} catch (SchedulerException e) {
			// Rolls back the session entry so that a failed schedule leaves no job tracked.
			removeJobDetailFromSessionMap(sessionId, jobDetail);
			throw e;
		}

		// Cron jobs are logged at info with their expression; one-shot jobs only at debug.
		if (trigger instanceof CronTrigger) {
			LOGGER.info("Scheduled background job ({}): , {}.{}", ((CronTrigger) trigger).getCronExpression(), jobDetail.getKey()
					.getGroup(), jobDetail.getKey().getName());
		} else {
			LOGGER.debug("Scheduled background job: {}.{}", jobDetail.getKey().getGroup(), jobDetail.getKey().getName());
		}
	}

	@Override
	@GuardedBy("resultsLock")
	@SuppressWarnings("unchecked")
	public <V> V scheduleAndWait(JobDetail jobDetail, Class<V> resultType) throws SchedulerException {
		ValidationUtils.checkNull(jobDetail);
		ValidationUtils.checkNull(resultType);

		// Returns normally only for ResultJob classes; anything else throws before the job is
		// scheduled.
		checkResultJobType(jobDetail.getJobClass());

		String jobName = jobDetail.getKey().getName();
		String groupName = jobDetail.getKey().getGroup();

		Trigger trigger = TriggerBuilder.newTrigger().withIdentity(jobName, groupName).startNow().build();

		try {
			// A failure here or in scheduleJob is undone by the finally block's cleanUp rather
			// than by a local catch as in schedule.
			addJobDetailToSessionMap(getSessionId(jobDetail), jobDetail);
			scheduler.scheduleJob(jobDetail, trigger);
			if (LOGGER.isDebugEnabled()) {
				try {
					LOGGER.debug("Quartz jobs running: {}", scheduler.getCurrentlyExecutingJobs().size());
				} catch (Exception e) {
					LOGGER.error("", e);
				}
				LOGGER.debug("Job Scheduled: {}.{}", jobDetail.getKey().getGroup(), jobDetail.getKey().getName());
			}

			boolean isJobRunning = true;
			// Each pass waits up to 100 ms, so a job that finishes after 250 ms is noticed on the
			// third pass, at about 300 ms.
			while (isJobRunning) {
				synchronized (trigger) {
					// Poll until the completion listener has stored a result or
					// an exception for the job.
					trigger.wait(100);
				}

				if (jobNameToExceptionMap.containsKey(jobName) || jobNameToResultMap.containsKey(jobName)) {
					isJobRunning = false;

					break;
				}
			}

			synchronized (resultsLock) {
				// The listener can store both a result and an exception for a ResultJob that
				// threw, so the exception is checked first and wins.
				if (jobNameToExceptionMap.containsKey(jobName)) {
					Throwable throwable = jobNameToExceptionMap.get(jobName);

					// The new exception takes the stored throwable's message and its cause, not
					// the throwable itself; for the listener's null-result exception, which has no
					// cause, the cause is null.
					throw new JobExecutionException(throwable.getMessage(), throwable.getCause());
				} else {
					LOGGER.debug("Job Finished: {}.{}", jobDetail.getKey().getGroup(), jobDetail.getKey().getName());
					// resultType only fixes V; the stored value is cast without checking and
					// returned as it is.
					return (V) jobNameToResultMap.get(jobName);
				}
			}
		} catch (InterruptedException e) {
			// An interrupted wait restores the interrupt flag and fails instead of returning a result.
			LOGGER.error("interrupted job", e);
			Thread.currentThread().interrupt();
			throw new SchedulerException("Interrupted while waiting for job " + jobName, e);
		} finally {
			// Removes the result, the exception and the session entry on every exit, so a later
			// run under the same job name starts with no stale entries.
			cleanUp(jobDetail);
		}
	}

	/**
	 * Tests the type by creating an instance with the no-argument constructor; it returns true or
	 * throws and never returns false.
	 */
	private boolean checkResultJobType(Class<?> classType) {
		Object instance;
		try {
			instance = classType.newInstance();
		} catch (InstantiationException | IllegalAccessException e1) {
			throw new IllegalArgumentException(classType.getName() + " could not be instantiated.", e1);
		}
		if (instance instanceof ResultJob)
			return true;

		throw new IllegalArgumentException(classType.getName()
				+ " does not implement ResultJob. The job type must implement ResultJob to use this method.");
	}

	/**
	 * Remove the stored result and exception of the job, and remove the job
	 * from the session map.
	 * 
	 * @param jobDetail
	 *            the job to clean up.
	 */
	@GuardedBy("resultsLock")
	void cleanUp(JobDetail jobDetail) {
		// Takes sessionLock before resultsLock; cancelJobs already holds sessionLock when it calls
		// this, which the reentrant monitor allows.
		synchronized (sessionLock) {
			synchronized (resultsLock) {
				String jobName = jobDetail.getKey().getName();
				jobNameToResultMap.remove(jobName);
				jobNameToExceptionMap.remove(jobName);

				// Called by the completion listener for plain jobs and by scheduleAndWait's
				// finally block for ResultJobs.
				removeJobDetailFromSessionMap(getSessionId(jobDetail), jobDetail);

				printJobsRunning();
			}
		}
	}

	@Override
	public void cancel(JobDetail jobDetail) throws UnableToInterruptJobException, SchedulerException {
		ValidationUtils.checkNull(jobDetail);

		if (LOGGER.isDebugEnabled()) {
			try {
				LOGGER.debug("Canceling: {}.{}, Quartz jobs running: {}", jobDetail.getKey().getGroup(), jobDetail.getKey()
						.getName(), scheduler.getCurrentlyExecutingJobs().size());
			} catch (Exception e) {
				LOGGER.error("", e);
			}

		}
		// Only interrupts; the job stays in the session map and stored results are left alone.
		interruptJob(jobDetail);
	}

	private void interruptJob(JobDetail jobDetail) throws UnableToInterruptJobException {
		// Quartz interrupts the executing instances of this job key and needs them to be
		// InterruptableJobs; the returned boolean is ignored.
		scheduler.interrupt(jobDetail.getKey());
	}

	@Override
	public void unschedule(Trigger trigger) throws SchedulerException {
		ValidationUtils.checkNull(trigger);

		scheduler.unscheduleJob(trigger.getKey());
	}

	@Override
	public void deleteJob(String jobName, String groupName) throws SchedulerException {
		ValidationUtils.checkNull(jobName);
		ValidationUtils.checkNull(groupName);

		// Deleting the job through Quartz also removes its triggers; the session map and stored
		// results are not touched.
		scheduler.deleteJob(JobKey.jobKey(jobName, groupName));
	}

	@GuardedBy("resultsLock")
	void storeJobException(String jobName, Throwable exception) {
		synchronized (resultsLock) {
			// Unlike storeJobResult there is no null check here, but ConcurrentHashMap still
			// throws NullPointerException for a null key or value.
			jobNameToExceptionMap.put(jobName, exception);
		}
	}

	@GuardedBy("resultsLock")
	void storeJobResult(String jobName, Object result) {
		ValidationUtils.checkNull(jobName);
		// A null result is rejected; the completion listener stores an exception in place of a
		// null result.
		ValidationUtils.checkNull(result);

		synchronized (resultsLock) {
			jobNameToResultMap.put(jobName, result);
		}
	}

	@Override
	public void shutdownScheduler() throws SchedulerException {
		// Stop the scheduler, then interrupt the jobs that are still running.
		scheduler.shutdown();

		for (Object object : scheduler.getCurrentlyExecutingJobs()) {
			// The loop variable is typed Object, so each element is cast back to the execution
			// context.
			JobExecutionContext jobContext = (JobExecutionContext) object;
			JobDetail jobDetail = jobContext.getJobDetail();

			scheduler.interrupt(jobDetail.getKey());
		}
	}

	/**
	 * Cancel all the jobs related to the Session ID.
	 * 
	 * @param sessionId
	 *            the session whose jobs are cancelled.
	 * @throws UnableToInterruptJobException
	 */
	@GuardedBy("sessionLock")
	public void cancelJobs(SessionId sessionId) throws UnableToInterruptJobException {
		// The lock is held for the whole loop, so no job can be added to this session while its
		// jobs are being cancelled.
		synchronized (sessionLock) {
			if (sessionIdToJobDetailMap.containsKey(sessionId)) {
				List<JobDetail> jobDetails = sessionIdToJobDetailMap.get(sessionId);

				// Iterates over a copy, because cleanUp removes entries from this same list and
				// drops the list once it is empty.
				for (JobDetail jobDetail : new ArrayList<>(jobDetails)) {
					// A ResultJob is left to run, so that its waiting scheduleAndWait caller still
					// gets a result.
					if (!ResultJob.class.isAssignableFrom(jobDetail.getJobClass())) {
						try {
							// Deleting a plain job stops its pending triggers from firing; a
							// failure is logged and the loop goes on.
							scheduler.deleteJob(jobDetail.getKey());
						} catch (SchedulerException e) {
							LOGGER.error("", e);
						}
					}
					// An UnableToInterruptJobException here ends the loop and propagates, leaving
					// the session's later jobs untouched.
					interruptJob(jobDetail);

					cleanUp(jobDetail);
				}
			}
		}
	}

	@GuardedBy("sessionLock")
	private void addJobDetailToSessionMap(SessionId sessionId, JobDetail jobDetail) {
		synchronized (sessionLock) {
			// A JobDetail added twice appears twice in the list.
			if (sessionIdToJobDetailMap.containsKey(sessionId)) {
				sessionIdToJobDetailMap.get(sessionId).add(jobDetail);
			} else {
				List<JobDetail> jobDetails = new ArrayList<JobDetail>();
				jobDetails.add(jobDetail);
				sessionIdToJobDetailMap.put(sessionId, jobDetails);
			}
		}
	}

	private void removeJobDetailFromSessionMap(SessionId sessionId, JobDetail jobDetail) {
		synchronized (sessionLock) {
			List<JobDetail> jobDetails = sessionIdToJobDetailMap.get(sessionId);
			if (jobDetails != null) {
				// Removes one occurrence; an emptied list drops the session key, so a key that is
				// present always has at least one job.
				jobDetails.remove(jobDetail);
				if (jobDetails.isEmpty()) {
					sessionIdToJobDetailMap.remove(sessionId);
				}
			}
		}
	}

	private SessionId getSessionId(JobDetail jobDetail) {
		JobDataMap dataMap = jobDetail.getJobDataMap();
		// The session id is read from the JobDataMap under the name of NFJobParams.SESSION_ID and
		// is required for every job scheduled here.
		SessionId sessionId = (SessionId) dataMap.get(NFJobParams.SESSION_ID.getName());

		if (sessionId == null) {
			throw new IllegalArgumentException(
					"Job details must include a session id.  The session id can be retrieved from the CurrentSession class.");
		}

		return sessionId;
	}

	/**
	 * Replaces the map as a whole; jobs tracked in the old map are no longer seen by cancelJobs,
	 * cleanUp or printJobsRunning.
	 */
	void setSessionToJobDetailMap(Map<SessionId, List<JobDetail>> sessionIdToJobDetailMap) {
		this.sessionIdToJobDetailMap = sessionIdToJobDetailMap;
	}

	/**
	 * Sums the jobs across all sessions; for example, sessions holding 2 and 1 jobs log 3. It runs
	 * under sessionLock when called from cleanUp.
	 */
	private void printJobsRunning() {
		int jobCount = 0;

		for (List<JobDetail> jobDetails : sessionIdToJobDetailMap.values()) {
			jobCount += jobDetails.size();
		}

		LOGGER.debug("Jobs scheduled, but not finished: {}", jobCount);
	}
}
