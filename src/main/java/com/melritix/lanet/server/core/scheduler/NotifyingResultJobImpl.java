/*
 * Combines a result holder and a listener lookup by delegating to a ResultJobImpl and a
 * NotifyingJobImpl; execute and interrupt do nothing. Since it is a ResultJob, scheduleAndWait
 * accepts it and the completion listener stores its result.
 */
package com.melritix.lanet.server.core.scheduler;

import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

public class NotifyingResultJobImpl<L, V extends NodeResult> implements ResultJob<V>, NotifyingJob<L> {

	/**
	 * Each job instance owns its own holder, so results are not shared between instances.
	 */
	private final ResultJobImpl<V> resultJob = new ResultJobImpl<>();
	private final NotifyingJob<L> notifyingJob = new NotifyingJobImpl<>();

	@Override
	public void interrupt() throws UnableToInterruptJobException {
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
	}

	@Override
	public L getNotifiedListener(JobExecutionContext context) {
		return notifyingJob.getNotifiedListener(context);
	}

	@Override
	public V getResult() {
		return resultJob.getResult();
	}

	/**
	 * Delegates the null check, so a null result is rejected here as well.
	 */
	public void setResult(V result) {
		resultJob.setResult(result);
	}
}
