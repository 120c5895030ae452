/*
 * Turns QoS report requests into Quartz jobs and runs them. queue picks the job class from the
 * request's type and stores the request in the job data map; a JobDetail must come from queue
 * before it is started, because both start methods read from that map. startCancellable runs the
 * job through ReportExecutionManager and, while it runs, maps the JobDetail to its execution id;
 * startCancellableImmediately schedules it directly and waits. cancel uses that map to choose
 * between cancelling the report execution and cancelling the scheduled job.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.colors.ColorsService;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.qos.QosAuditRequest;
import com.melritix.lanet.commons.core.qos.audit.QoSAuditServiceStatusListener;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.remote.request.JobRequest;
import com.melritix.lanet.commons.remote.request.QosHistoricalChartRequest;
import com.melritix.lanet.commons.remote.request.QosHistoricalPolicyRequest;
import com.melritix.lanet.commons.remote.request.QosSiteBwChartRequest;
import com.melritix.lanet.commons.remote.request.Result;
import com.melritix.lanet.commons.remote.service.QosReportService;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.qos.layer2.Layer2QosStatsJob;
import com.melritix.lanet.server.core.qos.layer2.Layer2QosStatsRequest;
import com.melritix.lanet.server.core.reporting.ReportExecutionException;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.reporting.ReportExecutionUtils;
import com.melritix.lanet.server.core.reporting.qos.ReportExecutionQosSpec;
import com.melritix.lanet.server.core.scheduler.JobScheduler;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.qos.job.QosAuditJob;
import com.melritix.lanet.server.core.tech.qos.reporting.QosHistoricalChartJob;
import com.melritix.lanet.server.core.tech.qos.reporting.QosHistoricalPolicyJob;
import com.melritix.lanet.server.core.tech.qos.reporting.QosSiteBwChartJob;
import com.melritix.lanet.server.core.user.UserAccountManagerUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;

public class SSPQosReportService implements QosReportService {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Built once in the constructor and placed in every started job's data map under
     * SERVER_SERVICES, so all jobs share it.
     */
    private final QoSServerServices qosServerServices;
    private final JobScheduler jobScheduler;

    /**
     * Attaches status listeners to audit jobs at creation and loads them again before immediate
     * runs.
     */
    private final SSPJobService jobService;
    private final ReportExecutionManager reportExecutionManager;

    // running report executions, so that cancel can reach them
    private final Map<JobDetail, ReportExecutionId> jobDetailReportExecutionIdMap = new ConcurrentHashMap<>();

    /**
     * Most arguments are null-checked; serverNodeDistributionService and userAccountManager go
     * straight into QoSServerServices without a check.
     */
    public SSPQosReportService(JobScheduler jobScheduler, HistoricalDeviceInfoService historicalDeviceInfoService,
                               ConfigModelCache configModelCache, SdfConfigManager configManager,
                               FileLocations fileLocs, ClientStreamSender sender,
                               ColorsService colorsService, ServerNodeDistributionService serverNodeDistributionService, UserAccountManager userAccountManager,
                               UserDefinedEntityProperties userDefinedEntityProperties, GroupService groupService,
                               ReportExecutionManager reportExecutionManager,
                               FlexSearchStringDeviceResolver deviceResolver) {

        ValidationUtils.checkNull(jobScheduler);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(configModelCache);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(fileLocs);
        ValidationUtils.checkNull(sender);
        ValidationUtils.checkNull(colorsService);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(groupService);
        ValidationUtils.checkNull(reportExecutionManager);
        ValidationUtils.checkNull(deviceResolver);

        this.jobScheduler = jobScheduler;
        this.qosServerServices = new QoSServerServices(jobScheduler, historicalDeviceInfoService,
                configModelCache, configManager, fileLocs,
                colorsService, serverNodeDistributionService, userAccountManager,
                userDefinedEntityProperties, groupService, deviceResolver);
        this.jobService = new SSPJobService(sender);
        this.reportExecutionManager = reportExecutionManager;
    }

    @Override
    public JobDetail queue(JobRequest request) {
        ValidationUtils.checkNull(request);

        return createDetail(request);
    }

    @Override
    public Result startCancellable(JobDetail jobDetail) {
        ValidationUtils.checkNull(jobDetail);


        JobDataMap jobDataMap = jobDetail.getJobDataMap();
        SessionId sessionId = CurrentSession.getSessionIdOrNull();
        jobDataMap.put(NFJobParams.SESSION_ID.getName(), sessionId);
        // The key is first set to the possibly null session id and then overwritten, so it always
        // ends up holding a non-null SessionId.
        if (sessionId == null) {
            jobDataMap.put(NFJobParams.SESSION_ID.getName(), new SessionId(""));
            LOGGER.debug("No Session Id returned from CurrentSession");
        }


        LiveActionUser liveActionUser = null;
        String usernameOrNull = CurrentSession.getUsernameOrNull();
        // Both values are needed: a username with no session id still falls to the admin branch.
        if (sessionId != null && usernameOrNull != null) {
            liveActionUser = new LiveActionUser(usernameOrNull);
        } else {
            // without a session user the report runs as the admin account
            liveActionUser = new LiveActionUser(UserAccountManagerUtil.getAdminAccount(qosServerServices.getUserAccountManager()).getUsername());
        }


        jobDataMap.put(NFJobParams.SERVER_SERVICES.getName(), qosServerServices);
        // This is the request createDetail stored; a JobDetail not built by queue has nothing
        // under this key.
        JobRequest jobRequest = (JobRequest) jobDataMap.get(NFJobParams.REQUEST.getName());

        try {
            ReportExecutionId reportExecutionId = ReportExecutionId.newId();
            // Registered before the run starts, so a cancel arriving during performSync finds the
            // id and goes to reportExecutionManager.
            jobDetailReportExecutionIdMap.put(jobDetail, reportExecutionId);

            ReportExecutionClassification classification = ReportExecutionUtils.getExecutionClassification(jobDetail);
            ReportExecutionQosSpec reportExecutionFlowSpec = new ReportExecutionQosSpec(jobRequest);

            return reportExecutionManager.performSync(classification, liveActionUser,
                    reportExecutionId, reportExecutionFlowSpec);
        } catch (ReportExecutionException e) {
            // The checked exception is wrapped in RuntimeException; the finally block still runs
            // and drops the map entry.
            throw new RuntimeException(e);
        } finally {
            // Removing the entry whatever the outcome means a later cancel of this JobDetail goes
            // to the job scheduler instead.
            jobDetailReportExecutionIdMap.remove(jobDetail);
        }

    }

    @Override
    public Result startCancellableImmediately(LiveActionUser liveActionUser, JobDetail jobDetail) {
        ValidationUtils.checkNull(jobDetail);

        JobDataMap jobDataMap = jobDetail.getJobDataMap();
        SessionId sessionId = CurrentSession.getSessionIdOrNull();
        jobDataMap.put(NFJobParams.SESSION_ID.getName(), sessionId);
        if (sessionId == null) {
            jobDataMap.put(NFJobParams.SESSION_ID.getName(), new SessionId(""));
            LOGGER.debug("No Session Id returned from CurrentSession");
        }


        // liveActionUser is dereferenced here, so it must not be null.
        String usernameOrNull = liveActionUser.getUsername();

        try {

            UserDeviceAccess userDeviceAccess = qosServerServices.getUserAccountManager().getUserDeviceAccess(usernameOrNull);
            jobDataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(), userDeviceAccess);

        } catch (NoSuchUserException e1) {
            jobDataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(), null);
            LOGGER.error("", e1);
        }

        jobDataMap.put(NFJobParams.SERVER_SERVICES.getName(), qosServerServices);


        try {
            // Only audit jobs had a notifying listener prepared in createDetail, so only they need
            // it loaded before running.
            if (QosAuditJob.class.equals(jobDetail.getJobClass())) {
                jobService.loadPreparedNotifyingJobDetail(jobDetail);
            }
            LOGGER.info("running a cancellable job: " + jobDetail.getJobClass());
            // Blocks until the job completes and returns its outcome as a Result; a
            // SchedulerException is rethrown unchecked.
            return jobScheduler.scheduleAndWait(jobDetail, Result.class);
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public void cancel(JobDetail jobDetail) {
        ValidationUtils.checkNull(jobDetail);

        // remove both reads and clears the entry in one step, so cancelling the same JobDetail
        // twice sends the second call to the scheduler.
        ReportExecutionId reportExecutionId = jobDetailReportExecutionIdMap.remove(jobDetail);

        if (reportExecutionId != null) {
            reportExecutionManager.cancel(reportExecutionId);
        } else {
            try {
                jobScheduler.cancel(jobDetail);
            } catch (SchedulerException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private JobDetail createDetail(JobRequest request) {
        ValidationUtils.checkNull(request);

        // A random UUID keeps job identities distinct even when many jobs of one type share a
        // group.
        String jobId = UUID.randomUUID().toString();
        final JobDetail jobDetail;
        if (request instanceof QosAuditRequest) {
            // Class concatenation uses Class.toString, giving names like "class
            // com.melritix.lanet.server.core.tech.qos.job.QosAuditJob-<uuid>"; audit names use the
            // job class, the other branches the request class.
            String jobName = QosAuditJob.class + "-" + jobId;

            jobDetail = JobBuilder.newJob(QosAuditJob.class)
                    .withIdentity(jobName, "QoSAuditService Jobs")
                    .build();
            // Only audit requests carry a listener, which is attached to the job here.
            jobService.prepareNotifyingJobDetail(jobDetail, ((QosAuditRequest) request).getListener(), QoSAuditServiceStatusListener.class);
        } else if (request instanceof QosHistoricalChartRequest) {
            String jobName = QosHistoricalChartRequest.class + "-" + jobId;
            jobDetail = JobBuilder.newJob(QosHistoricalChartJob.class)
                    .withIdentity(jobName, "QosReportService Chart Jobs")
                    .build();
        } else if (request instanceof QosHistoricalPolicyRequest) {
            String jobName = QosHistoricalPolicyRequest.class + "-" + jobId;
            jobDetail = JobBuilder.newJob(QosHistoricalPolicyJob.class)
                    .withIdentity(jobName, "QosReportService Policy Jobs")
                    .build();
        } else if (request instanceof QosSiteBwChartRequest) {
            String jobName = QosSiteBwChartRequest.class + "-" + jobId;
            jobDetail = JobBuilder.newJob(QosSiteBwChartJob.class)
                    .withIdentity(jobName, "QosSiteBwChart Jobs")
                    .build();
        }  else if (request instanceof Layer2QosStatsRequest) {
            String jobName = Layer2QosStatsRequest.class + "-" + jobId;
            jobDetail = JobBuilder.newJob(Layer2QosStatsJob.class)
                    .withIdentity(jobName, "Layer 2 Stats Jobs")
                    .build();
        } else {
            // An unsupported type fails before any job data is written.
            throw new IllegalArgumentException("Unsupported request: " + request.getClass());
        }


        JobDataMap jobDataMap = jobDetail.getJobDataMap();
        // startCancellable reads the request back from this key.
        jobDataMap.put(NFJobParams.REQUEST.getName(), request);

        return jobDetail;
    }

}
