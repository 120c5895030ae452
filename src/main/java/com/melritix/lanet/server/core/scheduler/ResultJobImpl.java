/*
 * Holds a job result that setResult stores and getResult returns; execute and interrupt do
 * nothing, so the result stays null unless set.
 */
package com.melritix.lanet.server.core.scheduler;

import com.melritix.commons.util.ValidationUtils;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

public class ResultJobImpl<V> implements ResultJob<V> {
	private V result;

	public void setResult(V result) {
		// Because null is rejected, getResult returns null only when no result was set, which the
		// completion listener reports as an exception.
		ValidationUtils.checkNull(result);
		this.result = result;
	}

	@Override
	public V getResult() {
		return result;
	}

	@Override
	public void interrupt() throws UnableToInterruptJobException {
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
	}
}
