/*
 * Describes a device discovery job for the REST API. The constructor copies the job id, status,
 * initiating user, creation time, progress counts, job type, node and identification type from a
 * DeviceDiscoveryJobResource into final fields. Only the results list can change: it starts empty,
 * and setResults can replace it with in-progress device entries.
 */
package com.melritix.lanet.server.rest.responses.deviceDiscovery;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.server.rest.resources.DeviceDiscoveryJobResource;
import com.melritix.lanet.server.rest.responses.ResponseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * NON_EMPTY drops null and empty values from the JSON, such as an empty results list or a missing
 * initiating user.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class DeviceDiscoveryJobResponse {

    private final String jobId;
    private final NodeInfo nodeInfo;
    private final String status;
    private final String initiatingUser;
    private final String jobCreatedTimeStamp;
    private final long attemptedCount;
    private final long discoveredCount;
    /**
     * Overrides the class rule so that expectedCount is written even when it is null.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private final Long expectedCount;
    /**
     * NON_NULL means an empty resultsUrl is still written, unlike the other string fields, which
     * fall under NON_EMPTY.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final String resultsUrl;
    private final String jobType;
    private final String deviceIdentificationType;
    private List<InProgressDiscoveredDeviceResponse> results = new ArrayList<>();

    public DeviceDiscoveryJobResponse(DeviceDiscoveryJobResource job, String resultsUrl) {
        this.jobId = job.getJobId().toString();
        this.status = job.getStatus().name();
        // The username is read only when an initiating user is present. Otherwise the field stays
        // null and is left out of the JSON.
        if (job.getInitiatingUser() != null) {
            this.initiatingUser = job.getInitiatingUser().getUsername();
        } else {
            this.initiatingUser = null;
        }
        this.jobCreatedTimeStamp = ResponseUtils.convertToStandardTime(job.getJobCreatedTimeStamp());
        // The counts are copied when the response is built, so later progress on the job does not
        // appear in this object.
        this.attemptedCount = job.getProgress().getAttemptedCount();
        this.discoveredCount = job.getProgress().getDiscoveredCount();
        this.expectedCount = job.getProgress().getExpectedCount();
        this.resultsUrl = resultsUrl;
        this.jobType = job.getJobType().getApiName();
        this.nodeInfo = job.getNodeInfo();
        this.deviceIdentificationType = job.getDeviceIdentificationType().name();
    }

    public String getStatus() {
        return status;
    }

    public String getResultsUrl() {
        return resultsUrl;
    }

    public List<InProgressDiscoveredDeviceResponse> getResults() {
        return results;
    }

    public String getJobId() {
        return jobId;
    }

    public String getInitiatingUser() {
        return initiatingUser;
    }

    public String getJobCreatedTimeStamp() {
        return jobCreatedTimeStamp;
    }

    public String getDeviceIdentificationType() {
        return deviceIdentificationType;
    }

    public long getAttemptedCount() {
        return attemptedCount;
    }

    public long getDiscoveredCount() {
        return discoveredCount;
    }

    public Long getExpectedCount() {
        return expectedCount;
    }

    /**
     * Replaces the whole list rather than adding to it. Passing null makes getResults return null,
     * which NON_EMPTY then omits.
     */
    public void setResults(List<InProgressDiscoveredDeviceResponse> discoveredDeviceResponseList) {
        this.results = discoveredDeviceResponseList;
    }

    public String getJobType() {
        return jobType;
    }

    public NodeInfo getNodeInfo() {
        return nodeInfo;
    }
}
