/*
 * Runs a Quartz job by asking the subclass for a Cancellable task built from the job context,
 * calling it on the executing thread and keeping its value as the job result. The interrupt method
 * cancels that same task. The fields are volatile so that a thread calling interrupt or getResult
 * sees the task and result set by the executing thread. A task failure is logged, stored as a
 * result holding the request and the exception, and then rethrown as JobExecutionException.
 */
package com.melritix.lanet.server.core.lan;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.lanet.commons.core.lan.LanJobResult;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.remote.request.LanRequest;
import com.melritix.lanet.server.core.scheduler.ResultJob;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

@ThreadSafe
public abstract class AbstractLanJob<V extends LanJobResult> implements ResultJob<V> {

    private static final Logger LOGGER = LogManager.getLogger();

    private volatile V jobResult;
    private volatile Cancellable<V> executionTask;
    private volatile boolean interrupted = false;

    /**
     * Get a Cancellable task that will return V.  It needs to have access to
     * the JobExecutionContext given.
     *
     * @param jec JobExecutionContext
     * @return a Cancellable task
     */
    protected abstract Cancellable<V> getCancelableTask(JobExecutionContext jec);

    @Override
    public V getResult() {
        return jobResult;
    }

    /**
     * Before execute has assigned a task this does nothing, and isInterrupted stays false.
     */
    public void interrupt() throws UnableToInterruptJobException {
        if (executionTask != null) {
            interrupted = true;
            executionTask.cancel();
        }
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public void execute(JobExecutionContext jec) throws JobExecutionException {
        JobDataMap jobDataMap = jec.getMergedJobDataMap();
        // The request is read here only so that a failure result can name it.
        LanRequest<?> request = (LanRequest<?>) jobDataMap.get(NFJobParams.REQUEST.getName());

        executionTask = getCancelableTask(jec);
        try {
            jobResult = executionTask.call();
        } catch (Exception e) {
            LOGGER.error("Exception occurred while executing job", e);
            jobResult = (V)(new LanJobResult(request, e));
            throw new JobExecutionException(e);
        }
    }

}
