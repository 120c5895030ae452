package com.melritix.lanet.client.ui.ipsla.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;

import java.util.Date;

/**
 * This class handles the input required to get the IPSLA
 * system health report from the server.
 */
public class IpslaSystemReportSelection extends IpslaReportSelectionImpl {

    /**
     * Set once by either constructor.
     */
    private final String systemTestName;

    /**
     * Creates a new instance of IpslaSystemReportSelection.
     *
     * @param reportType     the report type to fetch
     * @param reportRange    the report range
     * @param initialSort    the initial sort order
     * @param systemTestName name of the system test of interest
     */
    public IpslaSystemReportSelection(IpslaReportType reportType, ReportRange reportRange, IpslaReportSortOrder initialSort, String systemTestName) {
        super(reportType, reportRange, initialSort);
        // This check can only follow super(), which must come first, so the base class is built
        // before the name is checked.
        ValidationUtils.checkNull(systemTestName);
        this.systemTestName = systemTestName;
    }

    /**
     * Creates a new instance of IpslaSystemReportSelection.
     *
     * @param reportType     The report type to fetch
     * @param startDate      The start date
     * @param endDate        The end date
     * @param initialSort    The initial sort order
     * @param systemTestName Name of the system test of interest
     */
    public IpslaSystemReportSelection(
        IpslaReportType reportType, Date startDate, Date endDate, IpslaReportSortOrder initialSort, String systemTestName) {

        // For custom ranges, which give explicit start and end dates instead of a ReportRange.
        super(reportType, startDate, endDate, initialSort);
        ValidationUtils.checkNull(systemTestName);
        this.systemTestName = systemTestName;
    }

    public String getSystemTestName() {
        return systemTestName;
    }
}
