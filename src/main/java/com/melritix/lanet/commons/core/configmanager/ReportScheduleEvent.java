/*
 * Serializable event that carries one ReportSchedule, which the constructor passes to
 * ValidationUtils.checkNull before storing it; getReportSchedule returns that same instance.
 */
package com.melritix.lanet.commons.core.configmanager;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.ReportSchedule;

import java.io.Serializable;

public class ReportScheduleEvent implements Serializable {
    private final ReportSchedule reportSchedule;

    public ReportScheduleEvent(ReportSchedule reportSchedule) {
        ValidationUtils.checkNull(reportSchedule);
        this.reportSchedule = reportSchedule;
    }

    public ReportSchedule getReportSchedule() {
        return reportSchedule;
    }
}
