/*
 * Turns IPSLA report requests into Quartz jobs and runs them through the job scheduler held by
 * IpslaServices. queue builds a JobDetail whose job class is picked from the report's runtime
 * type, and at that point the request is the only entry in its data map. startCancellable then
 * adds the services, the session id and the user's device access before handing the detail to
 * scheduleAndWait and returning its result. cancel passes a detail to the same scheduler's cancel,
 * and getCurrentTestInfo chains queue and startCancellable for a test-info report and flattens the
 * per-device result into an IpslaInfoDto.
 */
package com.melritix.lanet.server.core.tech.ipsla.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.ipsla.report.IpslaOverallHealthReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportRequest;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSingleTestTimeSeriesReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSingleTypeHealthReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSystemHealthReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaTestInfoReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaTestStatusReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaVideoOperationTSReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaVideoOperationThresholdReport;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaInfoDto;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaInfoPair;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaReportResult;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTestInfoResult;
import com.melritix.lanet.commons.remote.reporting.request.ReportRequest;
import com.melritix.lanet.commons.remote.service.IpslaReportService;
import com.melritix.lanet.server.core.node.services.SSPJobService;
import com.melritix.lanet.server.core.tech.ipsla.IpslaServices;
import com.melritix.lanet.server.core.tech.ipsla.reporting.query.IpslaJobParams;
import com.melritix.lanet.server.core.tech.ipsla.reporting.query.IpslaOverallHealthJobSnmp;
import com.melritix.lanet.server.core.tech.ipsla.reporting.query.IpslaSingleTestTimeSeriesJobSnmp;
import com.melritix.lanet.server.core.tech.ipsla.reporting.query.IpslaSingleTypeHealthJobSnmp;
import com.melritix.lanet.server.core.tech.ipsla.reporting.query.IpslaSystemHealthJobSnmp;
import com.melritix.lanet.server.core.tech.ipsla.reporting.query.IpslaTestInfoJobSnmp;
import com.melritix.lanet.server.core.tech.ipsla.reporting.query.IpslaTestStatusJobSnmp;
import com.melritix.lanet.server.core.tech.ipsla.reporting.query.IpslaVideoOperationTSJobSnmp;
import com.melritix.lanet.server.core.tech.ipsla.reporting.query.IpslaVideoOperationThresholdJobSnmp;
import com.melritix.lanet.server.core.user.UserAccountManagerUtil;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;

public class SSPIpslaReportService extends SSPJobService implements IpslaReportService {

    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * startCancellable puts this object into each job's data map under the SERVICES key, and this
     * class also takes the job scheduler and the user account manager from it.
     */
    private final IpslaServices services;

    /**
     * The ClientStreamSender goes only to SSPJobService; this class keeps only the services.
     */
    public SSPIpslaReportService(IpslaServices services, ClientStreamSender clientStreamSender) {
        super(clientStreamSender);
        this.services = services;
    }

    @Override
    public JobDetail queue(ReportRequest request) {
        ValidationUtils.checkNull(request);
        return createDetail(request);
    }

    /**
     * Maps the report's runtime type to a job class through an instanceof chain in which the first
     * matching branch wins, so the order of the branches decides the job for any report that
     * matches more than one of them.
     */
    private JobDetail createDetail(ReportRequest request) {
        Class<? extends Job> jobClass = null;
        CustomReport report = request.getReport();

        if (report instanceof IpslaOverallHealthReport)
            jobClass = IpslaOverallHealthJobSnmp.class;
        else if (report instanceof IpslaSingleTypeHealthReport)
            jobClass = IpslaSingleTypeHealthJobSnmp.class;
        else if (report instanceof IpslaSystemHealthReport)
            jobClass = IpslaSystemHealthJobSnmp.class;
        else if (report instanceof IpslaSingleTestTimeSeriesReport)
            jobClass = IpslaSingleTestTimeSeriesJobSnmp.class;
        else if (report instanceof IpslaVideoOperationTSReport)
        	jobClass = IpslaVideoOperationTSJobSnmp.class;
        else if (report instanceof IpslaVideoOperationThresholdReport)
        	jobClass = IpslaVideoOperationThresholdJobSnmp.class;
        else if (report instanceof IpslaTestInfoReport)
            jobClass = IpslaTestInfoJobSnmp.class;
        else if (report instanceof IpslaTestStatusReport)
            jobClass = IpslaTestStatusJobSnmp.class;
        else {
            // Any report type not listed ends up here, and so does a null report, because
            // instanceof is false for null.
            throw new IllegalArgumentException("Unsupported report: " + report);
        }
        // Each job name joins the job class name and a random UUID, as in the class name followed
        // by '-' and a fresh UUID, so repeated requests for the same report type get distinct
        // identities within the "Ipsla ReportJobs" group.
        String jobName = jobClass.getName() + '-' + UUID.randomUUID().toString();
        JobDetail jobDetail = JobBuilder.newJob(jobClass)
                .withIdentity(jobName, "Ipsla ReportJobs")
                .build();

        JobDataMap jobDataMap = jobDetail.getJobDataMap();
        // Only the request is stored here; a detail returned by queue lacks the services, session
        // id and device access entries until startCancellable adds them.
        jobDataMap.put(IpslaJobParams.REQUEST.getName(), request);

        return jobDetail;
    }

    @Override
    public IpslaReportResult startCancellable(JobDetail jobDetail) {
        ValidationUtils.checkNull(jobDetail);
        JobDataMap jobDataMap = jobDetail.getJobDataMap();
        // Writes into the given detail's own data map, so the caller's JobDetail is changed in
        // place.
        jobDataMap.put(IpslaJobParams.SERVICES.getName(), services);

        SessionId sessionId = CurrentSession.getSessionIdOrNull();
        // The session id is written first, even if it is null, and is then overwritten below by a
        // SessionId built from an empty string when there is no session, so the SESSION_ID entry
        // never stays null.
        jobDataMap.put(NFJobParams.SESSION_ID.getName(), sessionId);
        if (sessionId == null) {
            jobDataMap.put(NFJobParams.SESSION_ID.getName(), new SessionId(""));
            LOGGER.debug("No Session Id returned from CurrentSession");
        }

        String usernameOrNull = CurrentSession.getUsernameOrNull();
        // The user's own device access is looked up only when both a session id and a username
        // exist; if either is missing, the else branch stores the admin account from
        // UserAccountManagerUtil instead.
        if (sessionId != null && usernameOrNull != null) {
            UserDeviceAccess userDeviceAccess = null;
            try {
                userDeviceAccess = services.getUserAccountManager().getUserDeviceAccess(usernameOrNull);
                jobDataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(), userDeviceAccess);
            } catch (NoSuchUserException e) {
                // An unknown username leaves the USER_DEVICE_ACCESS entry null and only logs the
                // exception, so the job is still scheduled.
                jobDataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(), null);
                LOGGER.error("", e);
            }
        } else {
            jobDataMap.put(NFJobParams.USER_DEVICE_ACCESS.getName(),
                    UserAccountManagerUtil.getAdminAccount(services.getUserAccountManager()));
        }

        try {
            // Returns whatever scheduleAndWait yields for this detail; because this method
            // declares no checked exceptions, a SchedulerException is rethrown wrapped in a
            // RuntimeException.
            return services.getJobScheduler().scheduleAndWait(jobDetail, IpslaReportResult.class);
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void cancel(JobDetail jobDetail) {
        ValidationUtils.checkNull(jobDetail);
        try {
            // Cancels through the same job scheduler that startCancellable uses, and it also wraps
            // a SchedulerException in a RuntimeException.
            services.getJobScheduler().cancel(jobDetail);
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public IpslaInfoDto getCurrentTestInfo(ReportRange reportRange, Date start, Date end) {

        ReportRequest request = new IpslaReportRequest(new IpslaTestInfoReport(reportRange));

        // A preset range builds the report from reportRange alone; only ReportRange.CUSTOM
        // replaces it with a report built from start and end, so the dates are ignored for every
        // other range.
        if (reportRange == ReportRange.CUSTOM)
            request = new IpslaReportRequest(new IpslaTestInfoReport(start, end));

        JobDetail jobDetail = queue(request);
        // The cast expects the job chosen for IpslaTestInfoReport to yield an IpslaTestInfoResult;
        // any other result type raises ClassCastException here.
        IpslaTestInfoResult result = (IpslaTestInfoResult) startCancellable(jobDetail);

        IpslaInfoDto dto = new IpslaInfoDto();

        // Flattens the per-device map one pair at a time, so a serial mapped to two pairs gives
        // two addInfo calls with that serial, and an empty map gives an empty DTO.
        for (DeviceSerial serial : result.getTestInfoMap().keySet()) {
            List<IpslaInfoPair> infos = result.getTestInfoMap().get(serial);
            for (IpslaInfoPair info : infos) {
                dto.addInfo(serial, info);
            }
        }

        return dto;
    }
}
