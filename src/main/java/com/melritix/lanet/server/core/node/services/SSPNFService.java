/*
 * Runs NF requests as Quartz jobs for remote clients. createDetail wraps a request in a JobDetail.
 * startCancellable then runs that job through the ReportExecutionManager, while
 * startCancellableImmediately hands it to the JobScheduler. Both return the CommandResult from
 * that call. While a run is in progress, the JobDetail is mapped to its report execution id, or
 * the caller's stream id to a progress proxy. cancel reads the first map to choose between
 * cancelling through the report manager and cancelling through the scheduler.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientListCallback;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientRemovedEvent;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.command.NFSystemRefreshProgressSubscriber;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResultImpl;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.server.core.reporting.ClassifiedReportJob;
import com.melritix.lanet.server.core.reporting.ReportExecutionException;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.reporting.ReportExecutionUtils;
import com.melritix.lanet.server.core.reporting.flow.ReportExecutionFlowSpec;
import com.melritix.lanet.server.core.scheduler.JobScheduler;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobFactory;
import com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfigurationManager;
import com.melritix.lanet.server.core.user.UserAccountManagerUtil;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;

public class SSPNFService extends SSPJobService implements NFService, RecipientListCallback {
    private static final Logger LOGGER = LogManager.getLogger();

    private final NFServerServices services;
    private final JobScheduler jobScheduler;
    private final NFJobFactory jobFactory;
    private final ReportExecutionManager reportExecutionManager;

    /**
     * Holds an entry only while startCancellableImmediately is running for a caller that passed a
     * progress subscriber; the finally block there removes it.
     */
    private final Map<ClientStreamId, NFSystemRefreshProgressSubscriber> recipientSystemRefreshListenerProxyMap = new ConcurrentHashMap<>();
    /**
     * Holds an entry only while startCancellable is inside performSync; cancel takes the entry out
     * to find the execution to stop.
     */
    private final Map<JobDetail, ReportExecutionId> jobDetailReportExecutionIdMap = new ConcurrentHashMap<>();


    public SSPNFService(NFServerServices services,
                        NFJobFactory jobFactory,
                        ClientStreamSender clientStreamSender,
                        ReportExecutionManager reportExecutionManager) {
        super(clientStreamSender);

        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(jobFactory);
        ValidationUtils.checkNull(clientStreamSender);
        ValidationUtils.checkNull(reportExecutionManager);

        this.services = services;
        this.jobFactory = jobFactory;
        // The scheduler comes from the services bundle rather than the constructor arguments, so
        // services must already be set.
        this.jobScheduler = this.services.getJobScheduler();

        // Registers this instance with the base class so it receives the recipientRemoved
        // callbacks.
        this.addRecipientCallback(this);

        this.reportExecutionManager = reportExecutionManager;
    }

    @Override
    public JobDetail queue(NFRequest request) {
        ValidationUtils.checkNull(request);

        // Only builds the JobDetail; nothing is scheduled or run until it is passed to one of the
        // start methods.
        JobDetail detail = createDetail(request);
        return detail;
    }


    @Override
    public CommandResult startCancellable(JobDetail jobDetail) {
        ValidationUtils.checkNull(jobDetail);
        // Same as the two-argument form with no progress subscriber, so no progress updates are
        // forwarded.
        return startCancellable(jobDetail, null);
    }

    @Override
    public CommandResult start(NFRequest request) {
        ValidationUtils.checkNull(request);

        // Each call builds a new JobDetail with a random name, so two equal requests never share a
        // job.
        JobDetail jobDetail = createDetail(request);

        return startCancellable(jobDetail, null);
    }


    @Override
    public CommandResult startCancellable(JobDetail jobDetail, NFSystemRefreshProgressSubscriber nfSystemRefreshProgressSubscriber) {
        ValidationUtils.checkNull(jobDetail);

        JobDataMap jobDataMap = jobDetail.getJobDataMap();

        // The request must already be in the data map, as createDetail puts it; a JobDetail built
        // elsewhere without it yields a null request here.
        NFRequest nfRequest = (NFRequest) jobDataMap.get(NFJobParams.REQUEST.getName());

        SessionId sessionId = CurrentSession.getSessionIdOrNull();
        jobDataMap.put(NFJobParams.SESSION_ID.getName(), sessionId);

        // When there is no session, the null just stored is replaced by a SessionId built from an
        // empty string.
        if (sessionId == null) {
            jobDataMap.put(NFJobParams.SESSION_ID.getName(), new SessionId(""));
            LOGGER.debug("No Session Id returned from CurrentSession");
        }

        LiveActionUser liveActionUser = null;
        // Without a session user, the report runs as the admin account
        String username = CurrentSession.getUsernameOrNull();
        // Both values are required: a username with no session still falls back to the admin
        // account.
        if(sessionId != null && username != null){
            liveActionUser = new LiveActionUser(username);
        }
        else {
            liveActionUser = new LiveActionUser(UserAccountManagerUtil.getAdminAccount(services.getUserAccountManager()).getUsername());
        }


        try {
            final ReportExecutionId reportExecutionId = ReportExecutionId.newId();
            // Registered before the run starts, so a cancel call arriving during performSync is
            // routed to the report manager and not to the scheduler.
            this.jobDetailReportExecutionIdMap.put(jobDetail, reportExecutionId);

            // Reads back the classification that createDetail copied from a ClassifiedReportJob
            // request, if it copied one.
            ReportExecutionClassification classification = ReportExecutionUtils.getExecutionClassification(jobDetail);

            final ReportExecutionFlowSpec execFlowSpec = new ReportExecutionFlowSpec(nfRequest, nfSystemRefreshProgressSubscriber);

            // The progress subscriber travels inside the flow spec here; unlike
            // startCancellableImmediately, no recipient list or proxy is created on this path.
            return this.reportExecutionManager.performSync(classification, liveActionUser, reportExecutionId, execFlowSpec);
        } catch (ReportExecutionException e) {
            // A failed execution is returned as an error result rather than thrown, so callers
            // must inspect the CommandResult.
            return NFErrorResultImpl.newErrorInstance(e);
        } finally {
            // Runs on success, error or any other exception, so a later cancel for this JobDetail
            // falls through to the scheduler path.
            this.jobDetailReportExecutionIdMap.remove(jobDetail);
        }
    }



    @Override
    public CommandResult startCancellableImmediately(LiveActionUser liveActionUser, JobDetail jobDetail, NFSystemRefreshProgressSubscriber nfSystemRefreshProgressSubscriber) {
        ValidationUtils.checkNull(liveActionUser);
        ValidationUtils.checkNull(jobDetail);
        JobDataMap jobDataMap = jobDetail.getJobDataMap();
        // The running job reads the server services from its data map, so they are put in before
        // scheduling.
        jobDataMap.put(NFJobParams.SERVER_SERVICES.getName(), this.services);

        LOGGER.debug("CurrentSession.getSessionIdOrNull(): {}", () -> CurrentSession.getSessionIdOrNull());

        ClientStreamId streamId = null;
        ClientStreamSender.RecipientList recipientList = null;

        SessionId sessionId = CurrentSession.getSessionIdOrNull();
        jobDataMap.put(NFJobParams.SESSION_ID.getName(), sessionId);

        // Same empty-id substitution as in startCancellable when no session is current.
        if (sessionId == null) {
            jobDataMap.put(NFJobParams.SESSION_ID.getName(), new SessionId(""));
            LOGGER.debug("No Session Id returned from CurrentSession");
        }

        String username = liveActionUser.getUsername();
        try {
            // The access rights come from the liveActionUser passed in, not from the current
            // session user.
            UserDeviceAccess userDeviceAccess = services.getUserAccountManager().getUserDeviceAccess(username);
            jobDataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(), userDeviceAccess);
        } catch (NoSuchUserException e) {
            // An unknown user still lets the job run, with a null device access entry in the data
            // map.
            jobDataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(), null);
            LOGGER.error("", e);
        }

        // Progress is forwarded over the client stream: a one-recipient list is built for the
        // caller, and its bean proxy sends each subscriber call to that stream.
        if (nfSystemRefreshProgressSubscriber != null) {
            streamId = getClientStreamId(nfSystemRefreshProgressSubscriber);
            recipientList = getClientStreamSender().createRecipientList();
            recipientList.addRecipient(streamId);
            NFSystemRefreshProgressSubscriber listenerProxy = recipientList.getBeanInvocationSender(NFSystemRefreshProgressSubscriber.class);
            recipientSystemRefreshListenerProxyMap.put(streamId, listenerProxy);
            // The job looks up the proxy under this literal key, so both sides must use the same
            // string.
            jobDataMap.put("Nf System Refresh Progress Subscriber Impl", listenerProxy);
        }

        try {
            // Returns the CommandResult that scheduleAndWait produces for this job.
            CommandResult commandResult = jobScheduler.scheduleAndWait(jobDetail, CommandResult.class);
            return commandResult;
        } catch (SchedulerException e) {
            // Scheduler failures are rethrown unchecked, unlike startCancellable, which returns an
            // error result.
            throw new RuntimeException(e);
        } finally {
            // streamId is non-null only when a subscriber was given, so both the map entry and the
            // recipient are released on every exit from the try.
            if (streamId != null) {
                recipientSystemRefreshListenerProxyMap.remove(streamId);
                recipientList.removeRecipient(streamId);
            }
        }

    }

    @Override
    public void cancel(JobDetail jobDetail) {
        ValidationUtils.checkNull(jobDetail);

        // remove rather than get, so an execution id is used at most once by cancel.
        final ReportExecutionId reportExecutionId = this.jobDetailReportExecutionIdMap.remove(jobDetail);
        // An id is present only while startCancellable is running this JobDetail; otherwise the
        // job is assumed to be under the scheduler.
        if (reportExecutionId != null)
            this.reportExecutionManager.cancel(reportExecutionId);
        else {
            try {
                jobScheduler.cancel(jobDetail);
            } catch (SchedulerException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private JobDetail createDetail(NFRequest request) {
        ValidationUtils.checkNull(request);

        NFCommands commandType = request.getType();
        // The job class depends on the request's command type, as the job factory maps it.
        Class<? extends Job> jobClass = jobFactory.getClass(commandType);
        // A command type T gives a name such as T-<random UUID>, so names do not collide within
        // the fixed group.
        String jobName = commandType + "-" + UUID.randomUUID().toString();
        JobDetail jobDetail = JobBuilder.newJob(jobClass).withIdentity(jobName, "NFService Jobs").build();

        final JobDataMap jobDataMap = jobDetail.getJobDataMap();
        jobDataMap.put(NFJobParams.REQUEST.getName(), request);

        // Only ClassifiedReportJob requests carry a classification; for other requests none is
        // written to the JobDetail here.
        if (request instanceof ClassifiedReportJob) {
            ReportExecutionClassification origin = ((ClassifiedReportJob) request).getClassification();
            ReportUtils2.setExecutionClassification(jobDetail, origin);
        }

        return jobDetail;
    }


    @Override
    public void recipientRemoved(RecipientRemovedEvent rre) {
    }

    /**
     * Builds a stream id from the current Shiro subject's session id and the listener's element
     * count, taken through a Collection cast.
     */
    private static ClientStreamId getClientStreamId(Object listener) {
        ValidationUtils.checkNull(listener);

        String sessionId = (String) SecurityUtils.getSubject().getSession().getId();
        int listenerSize = ((Collection) listener).size();

        return new ClientStreamId(sessionId, listenerSize);
    }

    public LongTermReportConfigurationManager getLongTermReportConfigurationManager() {
        // Delegates straight to the services bundle; this class keeps no state of its own for it.
        return this.services.getLongTermReportConfigurationManager();
    }
}
