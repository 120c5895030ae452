/*
 * Builds a Quartz-backed job scheduler, starts it, attaches a completion listener and registers it
 * as the analytics node job scheduler. On stop it detaches the listener, shuts the scheduler down
 * and clears both fields.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.scheduler.JobSchedulerCompletionListener;
import com.melritix.lanet.server.core.scheduler.JobSchedulerImpl;
import com.melritix.lanet.server.core.scheduler.JobSchedulerUtils;

import java.io.InputStream;

import org.quartz.impl.StdSchedulerFactory;

public class AnalyticsNodeJobSchedulerActivator extends AutoBundleActivator {

    private JobSchedulerImpl jobScheduler;
    private JobSchedulerCompletionListener jobSchedulerCompletionListener;

    public AnalyticsNodeJobSchedulerActivator() {
        // Reads no services and provides only the job scheduler SID.
        super(sids(), sids(AnalyticsNodeServicesSids.ANALYTICS_NODE_JOB_SCHEDULER_SID));
    }

    /* (non-Javadoc)
     * @see com.melritix.lanet.common.service.AutoBundleActivator#doStart(com.melritix.commons.service.registry.BundleContext)
     */
    @Override
    public void doStart(BundleContext context) throws Exception {
        StdSchedulerFactory schedulerFactory = new StdSchedulerFactory();
        // try-with-resources closes the properties stream once the factory has read it, even if
        // initialize throws.
        try (InputStream config = JobSchedulerUtils.getJobSchedulerProperties()) {
            schedulerFactory.initialize(config);
        }
        jobScheduler = new JobSchedulerImpl(schedulerFactory);
        // The listener is attached after startScheduler, and registration comes last, so the
        // published scheduler is already started and already has its listener.
        jobScheduler.startScheduler();
        jobSchedulerCompletionListener = new JobSchedulerCompletionListener(jobScheduler);
        jobScheduler.addJobCompletionListener(jobSchedulerCompletionListener);
        register(jobScheduler, AnalyticsNodeServicesSids.ANALYTICS_NODE_JOB_SCHEDULER_SID);
    }

    /* (non-Javadoc)
     * @see com.melritix.lanet.common.service.AutoBundleActivator#doStop(com.melritix.commons.service.registry.BundleContext)
     */
    @Override
    public void doStop(BundleContext context) throws Exception {
        // Reverses the start order: the listener is removed before shutdown. The fields are
        // cleared afterwards, so a later doStart builds fresh instances.
        jobScheduler.removeJobCompletionListener(jobSchedulerCompletionListener);
        jobScheduler.shutdownScheduler();
        jobSchedulerCompletionListener = null;
        jobScheduler = null;
    }

}
