/*
 * Holds a JobInfoResponse as job metadata of type AD_HOC_REPORT, takes the saved group ID from it
 * and bases equality and hashing on it alone.
 */
package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.reporting.JobInfoResponse;

import java.util.Objects;

/**
 * Contains ad hoc job details and results.
 */
public class AdHocMetadata extends JobMetadata {

    /** Info */
    private final JobInfoResponse jobInfo;

    /**
     * Default constructor.
     */
    public AdHocMetadata() {
        // Starts from a default JobInfoResponse, so jobInfo is never null even for the no-argument
        // form.
        this(new JobInfoResponse());
    }

    /**
     * Builds new ad hoc metadata from its parts.
     *
     * @param jobInfo Info
     */
    public AdHocMetadata(JobInfoResponse jobInfo) {
        super(ResultType.AD_HOC_REPORT);

        ValidationUtils.checkNull(jobInfo);

        this.jobInfo = jobInfo;
    }

    @Override
    public String getSavedGroupId() {
        return jobInfo.getSavedGroupId();
    }

    public JobInfoResponse getJobInfo() {
        return jobInfo;
    }

    @Override
    public String toString() {
        return "AdHocMetadata [jobInfo=" + jobInfo + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AdHocMetadata that = (AdHocMetadata) o;
        // Only jobInfo is compared; resultType is always AD_HOC_REPORT for this class, and the
        // getClass check makes subclass instances unequal to this class.
        return Objects.equals(jobInfo, that.jobInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(jobInfo);
    }
}
