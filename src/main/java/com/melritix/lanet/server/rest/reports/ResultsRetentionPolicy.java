/*
 * Holds how many days stored report results are kept for scheduled, ad hoc and shared runs. The
 * constructor checks each value against its inclusive bounds, so every instance holds valid values
 * and nothing can change them afterwards. DEFAULT_RETENTION_POLICY uses 365, 1 and 7 days.
 */
package com.melritix.lanet.server.rest.reports;

import net.jcip.annotations.Immutable;

@Immutable
public final class ResultsRetentionPolicy {
    public static final int SCHEDULED_REPORT_RESULTS_RETENTION_DAYS_MIN = 1;
    /**
     * 365 × 2 = 730 days, the same maximum as for shared results.
     */
    public static final int SCHEDULED_REPORT_RESULTS_RETENTION_DAYS_MAX = 365 * 2;

    public static final int AD_HOC_REPORT_RESULTS_RETENTION_DAYS_MIN = 1;
    public static final int AD_HOC_REPORT_RESULTS_RETENTION_DAYS_MAX = 30;

    public static final int SHARED_REPORT_RESULTS_RETENTION_DAYS_MIN = 1;
    public static final int SHARED_REPORT_RESULTS_RETENTION_DAYS_MAX = 365 * 2;

    /**
     * Each default lies inside its bounds, so building DEFAULT_RETENTION_POLICY cannot throw.
     */
    private static final int DEFAULT_SCHEDULED_RETENTION_DAYS = 365;
    private static final int DEFAULT_AD_HOC_RETENTION_DAYS = 1;
    private static final int DEFAULT_SHARED_RETENTION_DAYS = 7;

    private final int SCHEDULED_REPORT_RESULTS_RETENTION_DAYS;
    private final int AD_HOC_REPORT_RESULTS_RETENTION_DAYS;
    private final int SHARED_REPORT_RESULTS_RETENTION_DAYS;

    public static final ResultsRetentionPolicy DEFAULT_RETENTION_POLICY =
            new ResultsRetentionPolicy(DEFAULT_SCHEDULED_RETENTION_DAYS, DEFAULT_AD_HOC_RETENTION_DAYS, DEFAULT_SHARED_RETENTION_DAYS);

    public ResultsRetentionPolicy(int scheduledReportResultsRetentionDays,
                                  int adHocReportResultsRetentionDays,
                                  int sharedReportResultsRetentionDays) {
        // All three values are validated before any field is set, and the first out-of-range value
        // throws. For example, an ad hoc value of 31 fails with "Ad Hoc report result retention
        // should be between 1 and 30 days inclusively".
        validateConfigOrThrowException("Scheduled", scheduledReportResultsRetentionDays, SCHEDULED_REPORT_RESULTS_RETENTION_DAYS_MIN,
                SCHEDULED_REPORT_RESULTS_RETENTION_DAYS_MAX);
        validateConfigOrThrowException("Ad Hoc", adHocReportResultsRetentionDays, AD_HOC_REPORT_RESULTS_RETENTION_DAYS_MIN,
                AD_HOC_REPORT_RESULTS_RETENTION_DAYS_MAX);
        validateConfigOrThrowException("Shared", sharedReportResultsRetentionDays, SHARED_REPORT_RESULTS_RETENTION_DAYS_MIN,
                SHARED_REPORT_RESULTS_RETENTION_DAYS_MAX);

        this.SCHEDULED_REPORT_RESULTS_RETENTION_DAYS = scheduledReportResultsRetentionDays;
        this.AD_HOC_REPORT_RESULTS_RETENTION_DAYS = adHocReportResultsRetentionDays;
        this.SHARED_REPORT_RESULTS_RETENTION_DAYS = sharedReportResultsRetentionDays;
    }

    /**
     * Both ends are inclusive: for ad hoc, 1 and 30 pass while 0 and 31 throw.
     */
    private static void validateConfigOrThrowException(String type, int value, int min, int max) {
        if (value >= min && value <= max) {
            return;
        }
        throw new IllegalArgumentException(type + " report result retention should be between " + min + " and " + max + " days inclusively");
    }

    public int getScheduledReportResultsRetentionDays() {
        return SCHEDULED_REPORT_RESULTS_RETENTION_DAYS;
    }

    public int getAdHocReportResultsRetentionDays() {
        return AD_HOC_REPORT_RESULTS_RETENTION_DAYS;
    }

    public int getSharedReportResultsRetentionDays() {
        return SHARED_REPORT_RESULTS_RETENTION_DAYS;
    }
}
