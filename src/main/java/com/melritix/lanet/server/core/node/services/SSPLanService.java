/*
 * Turns LAN requests into Quartz jobs, runs them through the job scheduler and lets callers cancel
 * them, even before they have started. queue only builds a JobDetail that holds the request.
 * startCancellable adds server services, session and device-access data, records the job as
 * running under its name and blocks until the scheduler returns the typed result. cancel asks the
 * scheduler to cancel at once. If the job is not yet in the running map, cancel also queues its
 * name so a background check on a serial executor cancels the job again once startCancellable
 * registers it. The running map and the queued set are shared across these threads.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.lan.LanJobResult;
import com.melritix.lanet.commons.core.lan.LanService;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.remote.request.LanJobType;
import com.melritix.lanet.commons.remote.request.LanRequest;
import com.melritix.lanet.server.core.lan.DeviceVlanStpQueryLanJob;
import com.melritix.lanet.server.core.lan.GetIpAddressMappingsLanJob;
import com.melritix.lanet.server.core.lan.GetMacAddressMappingsLanJob;
import com.melritix.lanet.server.core.lan.GetMacForwardingPathsLanJob;
import com.melritix.lanet.server.core.lan.LanServerServices;
import com.melritix.lanet.server.core.lan.ResolveIpAddressToPortsLanJob;
import com.melritix.lanet.server.core.lan.ResolveIpToMacLanJob;
import com.melritix.lanet.server.core.lan.ResolveMacAddressToPortsLanJob;
import com.melritix.lanet.server.core.lan.ResolveMacToIpLanJob;
import com.melritix.lanet.server.core.lan.ResolvePortToIpAddressesLanJob;
import com.melritix.lanet.server.core.scheduler.JobScheduler;
import com.melritix.lanet.server.core.user.UserAccountManagerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;

public class SSPLanService implements LanService {

    private static final Logger LOGGER = LogManager.getLogger();

    private final JobScheduler jobScheduler;
    private final SSPJobService jobService;
    private final LanServerServices services;
    /**
     * Job name to detail for jobs inside startCancellable. It is concurrent because
     * startCancellable, cancel and the checker thread all read or change it.
     */
    private final Map<String, JobDetail> runningJobsMap = new ConcurrentHashMap<>();
    /**
     * Names of jobs cancelled before they were registered as running. startCancellable clears a
     * name when its job finishes, and checkForCanceledJobs one whose job is not running.
     */
    final private Set<String> queuedCanceledJobs = new ConcurrentHashSet<>();

    /**
     * Runs the queued-cancellation check off the caller's thread, one task at a time, so only one
     * pass walks the queued set at once.
     */
    private final SerialExecutor queuedCanceledJobsExecutor;

    public SSPLanService(final JobScheduler jobScheduler, final ClientStreamSender sender, final LanServerServices lanServerServices) {

        ValidationUtils.checkNull(jobScheduler);
        ValidationUtils.checkNull(sender);
        ValidationUtils.checkNull(lanServerServices);

        this.jobScheduler = jobScheduler;
        this.jobService = new SSPJobService(sender);
        this.services = lanServerServices;
        queuedCanceledJobsExecutor = new SkipToLastSerialExecutor(this.getClass().getSimpleName() + " Queued Canceled Jobs Checker");
    }

    private void logInvocationMessage(final Supplier<String> message) {
    }

    /**
     * Builds the job without scheduling it; the returned detail is what callers later pass to
     * startCancellable or cancel.
     */
    @SuppressWarnings("unchecked")
    @Override
    public JobDetail queue(final LanRequest request) {

        ValidationUtils.checkNull(request);

        logInvocationMessage(() -> "queue() for request=" + request + " invoked.");

        final Class<? extends Job> jobClass;
        final LanJobType jobType = request.getJobType();
        // Each supported request type maps to one job class; any other type is rejected before a
        // JobDetail exists.
        switch (jobType) {
            case RESOLVE_IP_TO_MAC_ADDRESS:
                jobClass = ResolveIpToMacLanJob.class;
                break;
            case RESOLVE_MAC_TO_IP_ADDRESS:
                jobClass = ResolveMacToIpLanJob.class;
                break;
            case GET_MAC_FORWARDING_PATHS:
                jobClass = GetMacForwardingPathsLanJob.class;
                break;
            case RESOLVE_MAC_ADDRESS_TO_IP_MAPPINGS:
                jobClass = GetMacAddressMappingsLanJob.class;
                break;
            case RESOLVE_IP_ADDRESS_TO_MAC_MAPPINGS:
                jobClass = GetIpAddressMappingsLanJob.class;
                break;
            case RESOLVE_MAC_ADDRESS_TO_PORTS:
                jobClass = ResolveMacAddressToPortsLanJob.class;
                break;
            case RESOLVE_IP_ADDRESS_TO_PORTS:
                jobClass = ResolveIpAddressToPortsLanJob.class;
                break;
            case RESOLVE_PORT_TO_IP_ADDRESSES:
                jobClass = ResolvePortToIpAddressesLanJob.class;
                break;
            case GET_DEVICE_VLAN_STP_QUERY:
                jobClass = DeviceVlanStpQueryLanJob.class;
                break;
            default:
                throw new IllegalArgumentException(request.getJobType() + " is not a currently supported job type");
        }

        final String jobGroupName = jobType.getJobGroupName();
        // The class text plus a random UUID gives every queued request its own name, which is the
        // key used by the running map and the queued-cancel set.
        final String jobName = jobClass + "-" + UUID.randomUUID().toString();
        final JobDetail jobDetail = JobBuilder
                .newJob(jobClass)
                .withIdentity(jobName, jobGroupName)
                .build();

        // Store job data map
        final JobDataMap jobDataMap = jobDetail.getJobDataMap();
        // startCancellable and cancel read the request back from this key and cast it to
        // LanRequest, so it must be present.
        jobDataMap.put(NFJobParams.REQUEST.getName(), request);

        return jobDetail;
    }

    /**
     * For each queued cancellation whose job is now running, cancels it again. While any names
     * remain queued, it sleeps one second and resubmits itself. Names leave the set in the finally
     * block of startCancellable, or here when their job is still not running after the sleep.
     */
    private void checkForCanceledJobs() {

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // Example: with "A" queued and not running, "A" goes on the removal list; with "B"
                // queued and running, cancel(B) runs and, since B is running, does not queue it
                // again.
                final List<String> canceledJobsToRemove = new ArrayList<>();

                for (final String canceledJob : queuedCanceledJobs) {
                    final JobDetail jobDetail = runningJobsMap.get(canceledJob);

                    if (jobDetail != null) {
                        cancel(jobDetail);
                    } else {
                        canceledJobsToRemove.add(canceledJob);
                    }
                }

                if (!queuedCanceledJobs.isEmpty()) {
                    ThreadUtils.sleepUninterruptibly(1000);
                    // A job not running before or after the sleep has finished or never starts,
                    // so its name would keep this check running for ever.
                    for (final String canceledJobToRemove : canceledJobsToRemove) {
                        if (!runningJobsMap.containsKey(canceledJobToRemove)) {
                            queuedCanceledJobs.remove(canceledJobToRemove);
                        }
                    }
                    // This only submits a new task to the executor and returns, so the repeated
                    // checks do not deepen the call stack; they stop once the set is empty.
                    checkForCanceledJobs();
                }
            }
        };

        queuedCanceledJobsExecutor.execute(runnable);
    }

    /**
     * Blocks the calling thread until the scheduler finishes the job, and casts the result to the
     * result class named by the request's job type.
     */
    @Override
    public LanJobResult startCancellable(final JobDetail jobDetail) {

        ValidationUtils.checkNull(jobDetail);

        final JobDataMap jobDataMap = jobDetail.getJobDataMap();
        // The job reads server services from its data map, so they are added here rather than in
        // queue.
        jobDataMap.put(NFJobParams.SERVER_SERVICES.getName(), services);

        final LanRequest lanRequest = (LanRequest) jobDataMap.get(NFJobParams.REQUEST.getName());
        logInvocationMessage(() -> "queue() for request=" + lanRequest + " invoked.");

        final SessionId sessionId = CurrentSession.getSessionIdOrNull();
        jobDataMap.put(NFJobParams.SESSION_ID.getName(), sessionId);

        // With no session, a SessionId built from an empty string replaces the null that was just
        // stored.
        if (sessionId == null) {
            jobDataMap.put(NFJobParams.SESSION_ID.getName(), new SessionId(""));
            LOGGER.debug("No Session Id returned from CurrentSession");
        }

        final String usernameOrNull = CurrentSession.getUsernameOrNull();
        // Only when there is neither a session nor a username does the job run with the admin
        // account's device access.
        if (sessionId == null && usernameOrNull == null) {
            jobDataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(), UserAccountManagerUtil.getAdminAccount(services.getUserAccountManager()));
        } else {
            // If the user lookup fails, the job still runs, with a null device-access entry, and
            // the error is logged.
            try {
                final UserDeviceAccess userDeviceAccess = services.getUserAccountManager().getUserDeviceAccess(usernameOrNull);
                jobDataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(), userDeviceAccess);
            } catch (final NoSuchUserException e1) {
                jobDataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(), null);
                LOGGER.error("", e1);
            }
        }

        final String jobName = jobDetail.getKey().getName();
        // The job is registered before scheduling so a cancel arriving during the run finds it
        // here and goes straight to the scheduler.
        runningJobsMap.put(jobName, jobDetail);

        try {
            // A SchedulerException is rethrown unchecked, so callers see it as a RuntimeException.
            return (LanJobResult) jobScheduler.scheduleAndWait(jobDetail, lanRequest.getJobType().getResultClass());
        } catch (final SchedulerException e) {
            throw new RuntimeException(e);
        } finally {
            // Clearing both the running entry and any queued cancel here, whether the job succeeds
            // or throws, keeps finished names out of the checker's loop.
            runningJobsMap.remove(jobName);
            queuedCanceledJobs.remove(jobName);
        }
    }

    /**
     * Returns after asking the scheduler; it does not wait for the job to stop. It is also called
     * by the checker for jobs that have become running.
     */
    @Override
    public void cancel(final JobDetail jobDetail) {

        ValidationUtils.checkNull(jobDetail);

        final JobDataMap jobDataMap = jobDetail.getJobDataMap();
        final LanRequest lanRequest = (LanRequest) jobDataMap.get(NFJobParams.REQUEST.getName());

        final String jobName = jobDetail.getKey().getName();
        // A job not yet registered as running is remembered, so the checker can cancel it again
        // after startCancellable registers it.
        if (!runningJobsMap.containsKey(jobName)) {
            queuedCanceledJobs.add(jobName);
            logInvocationMessage(() -> "cancel() for request=" + lanRequest + " queued.");
            checkForCanceledJobs();
        }

        try {
            // The scheduler is asked to cancel whether or not the job was found running.
            jobScheduler.cancel(jobDetail);
            logInvocationMessage(() -> "cancel() for request=" + lanRequest + " invoked.");
        } catch (final SchedulerException e) {
            throw new RuntimeException(e);
        }
    }
}
