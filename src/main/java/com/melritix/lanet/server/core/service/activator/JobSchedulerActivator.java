/*
 * Builds and starts a Quartz scheduler configured from the properties that JobSchedulerUtils
 * supplies, wraps it in JobSchedulerImpl and publishes the wrapper as the general job scheduler.
 * The start order is: load the config into the factory, create the wrapper, hook a
 * JobSessionStoppedListener into the session manager, start the scheduler, add a completion
 * listener, then register. doStop detaches the session hook, shuts the scheduler down and drops
 * all three references.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.scheduler.JobSchedulerCompletionListener;
import com.melritix.lanet.server.core.scheduler.JobSchedulerImpl;
import com.melritix.lanet.server.core.scheduler.JobSchedulerUtils;
import com.melritix.lanet.server.core.scheduler.JobSessionStoppedListener;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.session.SessionManager;

import java.io.InputStream;

import net.jcip.annotations.ThreadSafe;

import org.quartz.impl.StdSchedulerFactory;

@ThreadSafe
public final class JobSchedulerActivator extends AutoBundleActivator {

  public JobSchedulerActivator() {
    super(sids(ServerServicesSids.FILE_LOCATIONS_SID,
                    ServerServicesSids.SESSION_MANAGER_SID),
            sids(ServerServicesSids.GENERAL_JOB_SCHEDULER_SID));
  }

  private JobSchedulerImpl jobScheduler;
  private SessionManager sessionManager;
  private JobSessionStoppedListener jobSessionListener;

  @Override
  public void doStart(final BundleContext context) throws Exception {
    final FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
    // Kept in a field because doStop must remove the same listener from this same session manager.
    sessionManager = get(ServerServicesSids.SESSION_MANAGER_SID);

    // Initialize the scheduler
    final StdSchedulerFactory schedulerFactory = new StdSchedulerFactory();
    // Try-with-resources closes the properties stream once the factory has read it. A failure here
    // aborts doStart before any scheduler exists.
    try (final InputStream config = JobSchedulerUtils.getJobSchedulerProperties()) {
      schedulerFactory.initialize(config);
    }

    // Create a scheduler
    jobScheduler = new JobSchedulerImpl(schedulerFactory);
    jobSessionListener = new JobSessionStoppedListener(jobScheduler);
    sessionManager.addSessionListener(jobSessionListener);

    // Start the scheduler
    jobScheduler.startScheduler();

    //job completion listener
    jobScheduler.addJobCompletionListener(new JobSchedulerCompletionListener(jobScheduler));

    register(jobScheduler, ServerServicesSids.GENERAL_JOB_SCHEDULER_SID);
  }

  @Override
  public void doStop(final BundleContext context) throws Exception {
    // The listener is detached first, so session stop events no longer reach a scheduler that is
    // being shut down.
    sessionManager.removeSessionListener(jobSessionListener);
    jobScheduler.shutdownScheduler();
    sessionManager = null;
    jobScheduler = null;
    jobSessionListener = null;
  }
}
