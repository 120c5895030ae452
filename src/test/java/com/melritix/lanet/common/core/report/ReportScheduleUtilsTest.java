/*
 * Checks that getOriginalReportName removes only a trailing "_weekly": "weekly_traffic_weekly"
 * loses its ending, while "weekly_traffic", whose schedule word sits at the start, comes back
 * unchanged.
 */
package com.melritix.lanet.common.core.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.report.ReportScheduleType;

import org.junit.jupiter.api.Test;

class ReportScheduleUtilsTest {

    @Test
    void originalNameKeepsTheScheduleWordInsideTheName() {
        assertEquals("weekly_traffic", ReportScheduleUtils.getOriginalReportName("weekly_traffic_weekly", ReportScheduleType.WEEKLY));
        assertEquals("weekly_traffic", ReportScheduleUtils.getOriginalReportName("weekly_traffic", ReportScheduleType.WEEKLY));
    }
}
