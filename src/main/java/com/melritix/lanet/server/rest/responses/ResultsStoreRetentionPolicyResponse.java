/*
 * Copies the three retention periods out of a ResultsRetentionPolicy at construction, so later
 * changes to the policy are not reflected in this response.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.reports.ResultsRetentionPolicy;

/**
 * JSON representation of a {@link ResultsRetentionPolicy}.
 */
public class ResultsStoreRetentionPolicyResponse {

    private int scheduledDays;
    private int adhocDays;
    private int sharedDays;

    public ResultsStoreRetentionPolicyResponse(ResultsRetentionPolicy policy) {
        ValidationUtils.checkNull(policy);
        // The policy's longer scheduled, ad hoc and shared report-results getters are exposed here
        // as scheduledDays, adhocDays and sharedDays.
        scheduledDays = policy.getScheduledReportResultsRetentionDays();
        adhocDays = policy.getAdHocReportResultsRetentionDays();
        sharedDays = policy.getSharedReportResultsRetentionDays();
    }

    public int getScheduledDays() {
        return scheduledDays;
    }

    public int getAdhocDays() {
        return adhocDays;
    }

    public int getSharedDays() {
        return sharedDays;
    }
}
