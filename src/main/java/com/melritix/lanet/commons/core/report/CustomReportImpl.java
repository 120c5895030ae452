/*
 * Stores a report definition with a technology fixed at construction, a mutable name and range,
 * and start and end dates that matter only for the CUSTOM range. export writes the report as a
 * child node keyed by its name, holding the range and, for CUSTOM, the dates in epoch
 * milliseconds. importNode reads the range and dates back into an existing instance but not the
 * name, because the caller already used the name to find the node. The copy constructor, copy,
 * equals, hashCode and toString all include the daily and weekly schedule fields.
 */
package com.melritix.lanet.commons.core.report;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.device.vendor.TechnologyType;

import java.util.Date;
import java.util.Objects;

/**
 * Custom report is a generic definition of a report.
 */
public class CustomReportImpl implements CustomReport {

    private static final long serialVersionUID = 1L;

    private final TechnologyType technology;
    private String name;
    private ReportRange reportRange;

    // Start & End date, only set for a custom range
    // null value means nothing
    private Date startDate;
    private Date endDate;

    /** If this flag is set, report is a canned report */
    private boolean isCannedReport;

    // Daily/weekly report schedule
    private ReportScheduleType dailyReport;
    private ReportScheduleType weeklyReport;

    /**
     * Sets only the technology. Name and range stay null until they are set, and export
     * dereferences both.
     */
    public CustomReportImpl(final TechnologyType technology) {
        ValidationUtils.checkNull(technology);
        this.technology = technology;
        isCannedReport = true;
    }

    /**
     * Rejects a null technology, name or range. The dates stay null, which export accepts only for
     * ranges other than CUSTOM.
     */
    public CustomReportImpl(final TechnologyType technology, String name, ReportRange reportRange) {
        ValidationUtils.checkNull(technology);
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(reportRange);

        this.name = name;
        this.reportRange = reportRange;
        this.technology = technology;
        isCannedReport = true;
    }

    /**
     * Delegates with ReportRange.CUSTOM so that export and importNode carry the dates. The given
     * Date objects are stored as passed, whereas the setters store copies.
     */
    public CustomReportImpl(final TechnologyType technology, String name, Date startDate, Date endDate) {
        this(technology, name, ReportRange.CUSTOM);
        ValidationUtils.checkNull(startDate);
        ValidationUtils.checkNull(endDate);

        this.startDate = startDate;
        this.endDate = endDate;
        isCannedReport = true;
    }

    /**
     * Each date is copied through getTime, so changing a date on the copy leaves the source
     * unchanged.
     */
    public CustomReportImpl(CustomReportImpl report) {
        ValidationUtils.checkNull(report);

        name = report.name;
        reportRange = report.reportRange;
        technology = report.technology;
        startDate = report.startDate == null ? null : new Date(report.startDate.getTime());
        endDate = report.endDate == null ? null : new Date(report.endDate.getTime());
        isCannedReport = report.isCannedReport;
        dailyReport = report.dailyReport;
        weeklyReport = report.weeklyReport;
    }

    @Override
    public void setIsCannedReportFlag(boolean isCannedReport) {
        this.isCannedReport = isCannedReport;
    }

    @Override
    public boolean isCannedReport() {
        return isCannedReport;
    }

    @Override
    public TechnologyType getTechnology() {
        return technology;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        ValidationUtils.checkNull(name);
        this.name = name;
    }

    @Override
    public ReportRange getReportRange() {
        return reportRange;
    }

    @Override
    public Date getStartDate() {
        return startDate;
    }

    @Override
    public Date getEndDate() {
        return endDate;
    }

    @Override
    public PropNode export(final PropNode node) {
        // The child node is keyed by the name, so a null name is passed straight to addChild. For
        // CUSTOM, both dates must be non-null or getTime throws.
        PropNode reportNode = node.addChild(this.getName());
        final ReportRange range = this.getReportRange();
        reportNode.putString("range", range.name());
        // Only CUSTOM writes start and end, which matches the only case in which importNode reads
        // them.
        if (range == ReportRange.CUSTOM) {
            reportNode.putLong("start", this.getStartDate().getTime());
            reportNode.putLong("end", this.getEndDate().getTime());
        }
        return reportNode;
    }

    @Override
    public void setReportRange(ReportRange reportRange) {
        ValidationUtils.checkNull(reportRange);
        this.reportRange = reportRange;
    }

    @Override
    public void setStartDate(Date startDate) {
        // Copies the value so that later changes to the caller's Date do not alter this report. A
        // null argument throws NullPointerException.
        this.startDate = new Date(startDate.getTime());
    }

    @Override
    public void setEndDate(Date endDate) {
        this.endDate = new Date(endDate.getTime());
    }

    @Override
    public DeviceSerial getDeviceSerial() {
        // Always null, because this implementation is not tied to a device.
        return null;
    }

    @Override
    public CustomReport copy() {
        return new CustomReportImpl(this);
    }

    @Override
    public String toString() {
        return "CustomReportImpl{" +
                "technology=" + technology +
                ", name='" + name + '\'' +
                ", reportRange=" + reportRange +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", isCannedReport=" + isCannedReport +
                ", dailyReport=" + dailyReport +
                ", weeklyReport=" + weeklyReport +
                '}';
    }

    @Override
    public void importNode(final PropNode node) {
        // Range is set first so the CUSTOM check reads the imported value. valueOf throws
        // IllegalArgumentException for an unknown range string. For any other range, the existing
        // dates are left unchanged.
        this.setReportRange(ReportRange.valueOf(node.getString("range")));
        if (this.getReportRange() == ReportRange.CUSTOM) {
            this.setStartDate(new Date(node.getLong("start")));
            this.setEndDate(new Date(node.getLong("end")));
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal reports always share a hash
        // code.
        return Objects.hash(technology, name, reportRange, startDate, endDate, isCannedReport, dailyReport, weeklyReport);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CustomReportImpl that = (CustomReportImpl) o;
        return isCannedReport == that.isCannedReport &&
                technology == that.technology &&
                Objects.equals(name, that.name) &&
                reportRange == that.reportRange &&
                Objects.equals(startDate, that.startDate) &&
                Objects.equals(endDate, that.endDate) &&
                dailyReport == that.dailyReport &&
                weeklyReport == that.weeklyReport;
    }
}
