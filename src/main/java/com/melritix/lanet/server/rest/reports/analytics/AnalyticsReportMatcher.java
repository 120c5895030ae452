/*
 * Static lookup from a report type to the matching analytics report, built through the service
 * passed in. Only TOP_CONVERSATIONS, COMBINED_APPLICATION and DSCP have an analytics equivalent.
 * Every other type returns null, so callers must check the result before using it.
 */
package com.melritix.lanet.server.rest.reports.analytics;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;

public class AnalyticsReportMatcher {

    /**
     * The private constructor keeps this class a static-only helper.
     */
    private AnalyticsReportMatcher() {
    }


    public static AnalyticsReportDetails getEquivalentReport(ReportTypeDto reportType, AnalyticsReportBuildingService reportBuildingService) {

        // Only the report type is checked. A null service with a matching type fails when its
        // create method is called.
        ValidationUtils.checkNull(reportType);

        switch (reportType) {
            case TOP_CONVERSATIONS:
                return reportBuildingService.createAnalyticsTopConversationReport();
            case COMBINED_APPLICATION:
                return reportBuildingService.createAnalyticsApplicationReport();
            case DSCP:
                return reportBuildingService.createAnalyticsDscpReport();
            default:
                // Null here means the report type has no analytics report; it is not an error.
                return null;
        }
    }
}
