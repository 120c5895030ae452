/*
 * Holds the chosen historical NetFlow report type, which starts as PLAYBACK, and the report date.
 * The date is filled lazily: until setReportDate is called, the first getReportDate call fixes it
 * to the time service's current date, and later calls return that same date.
 */
package com.melritix.lanet.client.core.netflow.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.netflow.device.HistoricalNetflowType;
import com.melritix.lanet.commons.remote.service.TimeService;

import java.util.Date;

public class NFHistoricalModel {

    private HistoricalNetflowType historicalReportType = HistoricalNetflowType.PLAYBACK;
    private Date reportDate;
    private final TimeService timeService;

    public NFHistoricalModel(TimeService timeService) {
        ValidationUtils.checkNull(timeService);
        this.timeService = timeService;
    }

    public void setHistoricalReportType(HistoricalNetflowType historicalReportType) {
        ValidationUtils.checkNull(historicalReportType);
        this.historicalReportType = historicalReportType;
    }

    public HistoricalNetflowType getHistoricalReportType() {
        return this.historicalReportType;
    }

    public void setReportDate(Date reportDate) {
        ValidationUtils.checkNull(reportDate);
        this.reportDate = reportDate;
    }

    public Date getReportDate() {
        // Null only before the first read or set, since the setter rejects null.
        if (reportDate == null) {
            reportDate = timeService.getCurrentDate();
        }
        return reportDate;
    }

}
