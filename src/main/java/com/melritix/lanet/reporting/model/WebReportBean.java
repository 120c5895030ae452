/*
 * Holds a report's name and time, both checked with ValidationUtils.checkNull.
 */
package com.melritix.lanet.reporting.model;

import com.melritix.commons.util.ValidationUtils;

import java.util.Date;

public class WebReportBean {

    private final String reportName;
    private final Date reportTime;

    public WebReportBean(String reportName, Date reportTime) {
        ValidationUtils.checkNull(reportName);
        ValidationUtils.checkNull(reportTime);

        this.reportName = reportName;
        // The Date is kept and returned without a copy, so changes made through any reference show
        // in the bean.
        this.reportTime = reportTime;
    }

    public String getReportName() {
        return reportName;
    }

    public Date getReportTime() {
        return reportTime;
    }
}
