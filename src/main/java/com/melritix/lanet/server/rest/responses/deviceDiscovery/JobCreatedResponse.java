package com.melritix.lanet.server.rest.responses.deviceDiscovery;

import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

/**
 * A device discovery job that was started: its id, the URL to follow it at, and its state.
 */
public class JobCreatedResponse extends MetadataWrappedResponse {

    private final String jobId;
    private final String url;
    private final DeviceDiscoveryJobResponse job;

    public JobCreatedResponse(String jobId, String url, DeviceDiscoveryJobResponse job) {
        this.jobId = jobId;
        this.url = url;
        this.job = job;
    }

    public String getJobId() {
        return jobId;
    }

    public String getUrl() {
        return url;
    }

    public DeviceDiscoveryJobResponse getJob() {
        return job;
    }
}
