package com.melritix.lanet.server.core.notifications;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

/**
 * The subject of the notifications about one report job, keyed by the job's id, so the notifiers
 * registered for one job are told only about that job.
 */
public class ReportStatusSubject extends Subject {

    private final String jobId;

    public ReportStatusSubject(final String jobId) {
        super(NotificationKeyType.REPORT_JOB);
        ValidationUtils.checkNull(jobId);
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    @Override
    public boolean equals(final Object o) {
        return super.equals(o) && jobId.equals(((ReportStatusSubject) o).jobId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), jobId);
    }

    @Override
    public String toString() {
        return "ReportStatusSubject[" + jobId + "]";
    }
}
