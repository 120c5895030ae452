/*
 * Mutable result object for a queued job, holding its id, a QueueJobRequest and a JobInfoResponse
 * on top of what MetadataWrappedResponse provides. Each of the three fields stays null until its
 * setter runs.
 */
package com.melritix.lanet.server.rest.requests;

import com.melritix.lanet.server.rest.requests.reporting.QueueJobRequest;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;
import com.melritix.lanet.server.rest.responses.reporting.JobInfoResponse;

public class SuccessfulQueuedJobResponse extends MetadataWrappedResponse {

    /**
     * No check is made on the id, so empty or null values are kept as given.
     */
    private String jobId;
    private QueueJobRequest request;
    private JobInfoResponse jobInfo;

    public String getJobId() {
        return this.jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public QueueJobRequest getRequest() {
        return request;
    }

    public void setRequest(QueueJobRequest request) {
        this.request = request;
    }

    public JobInfoResponse getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfoResponse jobInfo) {
        this.jobInfo = jobInfo;
    }
}
