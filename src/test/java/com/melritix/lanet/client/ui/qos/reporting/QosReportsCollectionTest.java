/*
 * Checks that the canned reports built by QosReportsCollection for a one-day window ending now
 * include a burstable rate comparison report.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;

import java.util.Date;

import org.junit.jupiter.api.Test;

class QosReportsCollectionTest {

    @Test
    void theCannedReportsIncludeTheBurstableRateComparison() {
        Date now = new Date();
        // 86400000 ms is 24 hours; both parameter objects are default-constructed.
        QosReportsCollection collection = new QosReportsCollection(new Date(now.getTime() - 86400000L), now,
                new QosReportParams(), new ComparisonReportParams());

        // Each item is cast to QosReport, and anyMatch stops at the first match, so every report
        // up to the match must be a QosReport.
        assertTrue(collection.getAllCannedQosReports().stream().anyMatch(report ->
                ((QosReport) report).getReportType() == QosReportType.BURSTABLE_RATE_COMPARISON));
    }
}
