/*
 * Builds and runs Quartz jobs for routing requests on the server. queue only turns a request into
 * a JobDetail carrying the request. startCancellable must then be called with that detail: it adds
 * the shared RoutingServerServices, the caller's session id and user device access to the job
 * data, and returns the RoutingResult from the scheduler. cancel passes the same detail to the
 * scheduler to stop it. Scheduler failures are rethrown unchecked.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.remote.request.RoutingHistoricalRequest;
import com.melritix.lanet.commons.remote.request.RoutingRequest;
import com.melritix.lanet.commons.remote.request.RoutingResult;
import com.melritix.lanet.commons.remote.service.RoutingService;
import com.melritix.lanet.server.core.scheduler.JobScheduler;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.routing.historical.RoutingHistoricalJob;
import com.melritix.lanet.server.core.user.UserAccountManagerUtil;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;

public class SSPRoutingService implements RoutingService {

    private static final Logger LOGGER = LogManager.getLogger();

    private final RoutingServerServices routingServerServices;
    private final JobScheduler jobScheduler;

    private final SSPJobService jobService;

    public SSPRoutingService(JobScheduler jobScheduler, ConfigModelCache configModelCache, SdfConfigManager configManager, FileLocations fileLocs, ClientStreamSender sender, ServerNodeDistributionService serverNodeDistributionService, UserAccountManager userAccountManager) {
        this.jobScheduler = jobScheduler;

        // One RoutingServerServices instance is built here and put into every job's data map, so
        // all jobs started by this service share it.
        this.routingServerServices = new RoutingServerServices(
                jobScheduler, configModelCache, configManager, fileLocs, serverNodeDistributionService, userAccountManager);
        this.jobService = new SSPJobService(sender);
    }

    @Override
    public JobDetail queue(RoutingRequest request) {
        ValidationUtils.checkNull(request);

        // Create the job detail.
        JobDetail jobDetail = createDetail(request);

        return jobDetail;
    }

    @Override
    public RoutingResult startCancellable(JobDetail jobDetail) {
        ValidationUtils.checkNull(jobDetail);

        // Add the server services to the job data map.
        JobDataMap jobDataMap = jobDetail.getJobDataMap();
        // Jobs read their dependencies from the data map under this key instead of receiving them
        // directly.
        jobDataMap.put(NFJobParams.SERVER_SERVICES.getName(), routingServerServices);

        // Set the session id
        SessionId sessionId = CurrentSession.getSessionIdOrNull();
        jobDataMap.put(NFJobParams.SESSION_ID.getName(), sessionId);
        if(sessionId == null) {
            // Overwrites the null entry put just above, so the job always finds a SessionId object
            // under this key.
            jobDataMap.put(NFJobParams.SESSION_ID.getName(), new SessionId(""));
            LOGGER.debug("No Session Id returned from CurrentSession");
        }

        // Set the user device access.
        String usernameOrNull = CurrentSession.getUsernameOrNull();
        // The admin account's access is used only when both the session id and the username are
        // missing; in every other case the username is looked up, and an unknown user leaves the
        // access entry as null.
        if (sessionId == null && usernameOrNull == null) {
            jobDataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(),
                    UserAccountManagerUtil.getAdminAccount(routingServerServices.getUserAccountManager()));
        } else {
            try {
                UserDeviceAccess userDeviceAccess = routingServerServices.getUserAccountManager().getUserDeviceAccess(usernameOrNull);
                jobDataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(), userDeviceAccess);
            } catch (NoSuchUserException e1) {
                jobDataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(), null);
                LOGGER.error("", e1);
            }
        }

        // Schedule the job
        try {
            // Returns whatever scheduleAndWait yields, typed as RoutingResult; a
            // SchedulerException is wrapped in an unchecked RuntimeException.
            return jobScheduler.scheduleAndWait(jobDetail, RoutingResult.class);
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    public void cancel(JobDetail jobDetail) {
        ValidationUtils.checkNull(jobDetail);

        try {
            jobScheduler.cancel(jobDetail);
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    private JobDetail createDetail(RoutingRequest request) {
        // Create a unique name for the job
        String jobName = RoutingHistoricalJob.class + UUID.randomUUID().toString();
        JobDetail jobDetail = null;
        if (request instanceof RoutingHistoricalRequest) {
            // Create the job detail.
            jobDetail = JobBuilder.newJob(RoutingHistoricalJob.class).withIdentity(jobName, "RoutingHistoricalService Jobs").build();

            // Grab the job data map so we can pass in arguments to the job.
            JobDataMap jobDataMap = jobDetail.getJobDataMap();

            // Add the request.
            jobDataMap.put(NFJobParams.REQUEST.getName(), request);
            return jobDetail;
        } else {
            // Only RoutingHistoricalRequest is handled; any other request type fails here before a
            // job is created.
            throw new IllegalArgumentException("Unsupported request: " + request.getClass());
        }
    }

}
