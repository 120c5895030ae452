package com.melritix.lanet.analyticsnode.restpoller;

/**
 * Schedules and removes the whole set of REST poller jobs as one group.
 */
public interface RestTaskManager {

    /**
     * Schedule all available Rest tasks (i.e. jobs)
     * @param serverHostName
     * @throws Exception
     */
    void scheduleAllJobs(final String serverHostName)throws Exception;

    /**
     * delete all scheduled jobs
     * @throws Exception
     */
    void deleteAllJobs()throws Exception;
}
