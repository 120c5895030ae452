/*
 * Runs a flow report as a cancellable job. call queues the request on NFService, keeps the
 * returned JobDetail, then starts that job immediately with the spec's progress subscriber and
 * returns its CommandResult. The stored JobDetail is shared state read by cancel and
 * getReportInfo, so both do nothing useful until call has queued a job.
 */
package com.melritix.lanet.server.core.reporting.flow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.command.NFSystemRefreshProgressSubscriber;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.server.core.reporting.ReportExecutionTask;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;

public class ReportExecutionFlowProcessingTask implements ReportExecutionTask<ReportExecutionFlowSpec, CommandResult> {

    private final NFService nfService;
    /**
     * Volatile so a cancel or report-info call from another thread sees the job detail assigned in
     * call.
     */
    volatile private JobDetail jobDetail;

    /**
     * Constructor for ReportExecutionFlowProcessingTask
     */
    public ReportExecutionFlowProcessingTask(NFService nfService) {
        ValidationUtils.checkNull(nfService);
        this.nfService = nfService;
    }

    @Override
    public CommandResult call(LiveActionUser liveActionUser, ReportExecutionFlowSpec reportExecutionSpec) throws Exception {
        ValidationUtils.checkNull(liveActionUser);
        ValidationUtils.checkNull(reportExecutionSpec);
        NFRequest nfRequest = reportExecutionSpec.getNfRequest();
        NFSystemRefreshProgressSubscriber nfSystemRefreshProgressSubscriber = reportExecutionSpec.getNfSystemRefreshProgressSubscriber();
        jobDetail = nfService.queue(nfRequest);
        // When queueing yields no job, nothing is started and the caller receives a null result
        // instead of a CommandResult.
        if (jobDetail == null) {
            return null;
        }
        return nfService.startCancellableImmediately(liveActionUser, jobDetail, nfSystemRefreshProgressSubscriber);
    }

    @Override
    public void cancel() {
        // Cancelling before call has queued a job, or after queueing failed, is a no-op.
        if(jobDetail != null) {
            nfService.cancel(jobDetail);
        }
    }

    @Override
    public String getReportInfo() {
        // Stays "Flow-unknown" unless the job's data map holds an NFRequest under the REQUEST key;
        // in that case the request type's name replaces it.
        String reportInfo = "Flow" + "-unknown";
        if (jobDetail != null) {
            JobDataMap jobDataMap = jobDetail.getJobDataMap();
            if (jobDataMap != null) {
                Object object = jobDataMap.get(NFJobParams.REQUEST.getName());
                if (object instanceof NFRequest) {
                    NFRequest nfRequest = (NFRequest) object;
                    reportInfo = nfRequest.getType().name();
                }
            }
        }
        return reportInfo;
    }
}
