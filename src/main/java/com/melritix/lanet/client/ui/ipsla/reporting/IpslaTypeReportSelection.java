/*
 * Report selection that carries one IP SLA type, fixed at construction, in addition to the report
 * type, time span and sort order held by its parent.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;

import java.util.Date;

public class IpslaTypeReportSelection extends IpslaReportSelectionImpl {
    /**
     * Type of the ip sla report item.
     */
    private final IpSla.Type type;

    /**
     * Both constructors hand the timing on to the parent and check the type with checkNull; they
     * differ only in taking a ReportRange versus explicit start and end dates.
     */
    public IpslaTypeReportSelection(IpslaReportType reportType, ReportRange reportRange,
                                    IpslaReportSortOrder sortOrder,
                                    IpSla.Type type) {
        super(reportType, reportRange, sortOrder);
        ValidationUtils.checkNull(type);
        this.type = type;
    }

    public IpslaTypeReportSelection(IpslaReportType reportType, Date startDate, Date endDate, IpslaReportSortOrder sortOrder,
                                    IpSla.Type type) {
        super(reportType, startDate, endDate, sortOrder);
        ValidationUtils.checkNull(type);
        this.type = type;
    }

    public IpSla.Type getType() {
        return type;
    }

}
