package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.util.ValidationUtils;

/**
 * Helpers for working out how long a stored report result is kept before purging.
 */
public class ResultsStorePurgingUtils {

    /**
     * Shared results keep the longer of their own retention and the sharing retention.
     */
    public static long generateLifetimeMilliseconds(boolean isScheduled, boolean isShared, ResultsRetentionPolicy retentionPolicy) {
        ValidationUtils.checkNull(retentionPolicy);
        int scheduledDays = retentionPolicy.getScheduledReportResultsRetentionDays();
        int adHocDays = retentionPolicy.getAdHocReportResultsRetentionDays();
        int sharedDays = retentionPolicy.getSharedReportResultsRetentionDays(); // The Data Sharing days
        long retentionDays;
        if (isScheduled) {
            // For Scheduled report results, if the result is also Shared, the results can be retained up to the greater of the Scheduled Days or Data Sharing days
            retentionDays = isShared ? Math.max(scheduledDays, sharedDays) : scheduledDays;
        } else {
            // For Ad hoc Run Now report results, if the result is also Shared, the results can be retained untill the greater of the Run Now Days or Data Sharing days
            retentionDays = isShared ? Math.max(adHocDays, sharedDays) : adHocDays;
        }
        // retentionDays is a long, so the product is computed in long arithmetic. For example, 7
        // days gives 604,800,000 ms.
        return retentionDays * 24 * 60 * 60 * 1000;
    }
}
