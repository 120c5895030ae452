/*
 * Creates a Quartz StdSchedulerFactory configured from the report job scheduler properties, wraps
 * it in a JobSchedulerImpl, starts it and registers it under REPORT_JOB_SCHEDULER_SID. A
 * completion listener holding the scheduler itself is added after start and before registration.
 * doStop shuts the scheduler down and clears the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.scheduler.JobSchedulerCompletionListener;
import com.melritix.lanet.server.core.scheduler.JobSchedulerImpl;
import com.melritix.lanet.server.core.scheduler.JobSchedulerUtils;

import java.io.InputStream;

import org.quartz.impl.StdSchedulerFactory;

import static com.melritix.lanet.server.core.service.ServerServicesSids.FILE_LOCATIONS_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.REPORT_JOB_SCHEDULER_SID;

public final class ReportJobSchedulerActivator extends AutoBundleActivator {
    private JobSchedulerImpl jobScheduler;

    public ReportJobSchedulerActivator() {
        super(sids(FILE_LOCATIONS_SID),
                sids(REPORT_JOB_SCHEDULER_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FileLocations fileLocations = get(FILE_LOCATIONS_SID);
        StdSchedulerFactory schedulerFactory = new StdSchedulerFactory();
        // The try-with-resources closes the properties stream once initialize has read it,
        // including when initialize throws.
        try (InputStream config = JobSchedulerUtils.getReportJobSchedulerProperties()) {
            schedulerFactory.initialize(config);
        }

        // The factory must be initialized before it reaches JobSchedulerImpl, since the scheduler
        // is started on the next line.
        jobScheduler = new JobSchedulerImpl(schedulerFactory);
        jobScheduler.startScheduler();
        // The listener is given the same scheduler it is attached to, and it is in place before
        // the scheduler is registered for other services.
        jobScheduler.addJobCompletionListener(new JobSchedulerCompletionListener(jobScheduler));
        register(jobScheduler, REPORT_JOB_SCHEDULER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Assumes doStart completed; the field is dereferenced without a null check.
        jobScheduler.shutdownScheduler();
        jobScheduler = null;
    }
}
