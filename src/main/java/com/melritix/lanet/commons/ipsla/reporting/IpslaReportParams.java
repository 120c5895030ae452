/*
 * Carries the parameters of one IP SLA report request. Report type, range, optional start and end
 * dates and threshold settings are fixed at construction. Five optional filters (system test id,
 * device serial, info pair, protocol type and chart-by) can be given to the longer constructor or
 * changed later through setters. The constructor requires a type and a range, and requires both
 * dates only for a CUSTOM range. Dates are copied on the way in and on the way out because Date is
 * mutable, while the other field objects are shared by reference; equals and hashCode cover all
 * ten fields.
 */
package com.melritix.lanet.commons.ipsla.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaChartByFilter;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaInfoPair;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class IpslaReportParams implements Serializable {

    private final IpslaReportType reportType;
    private final ReportRange range;
    /**
     * Held as private copies, so a caller mutating its own Date cannot change these params.
     */
    private final Date start;
    private final Date end;
    private final IpslaThresholdSettings thresholdSettings;

    /**
     * Optional filters: null means not set, and each can be replaced after construction.
     */
    private UUID systemTestId;
    private DeviceSerial deviceSerial;
    private IpslaInfoPair ipslaInfoPair;
    private IpSla.Type ipslaProtocolType;
    private IpslaChartByFilter chartBy;

    public IpslaReportParams(IpslaReportType reportType, ReportRange range, Date start, Date end,
                             IpslaThresholdSettings thresholdSettings) {
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(range);

        // Only CUSTOM demands explicit dates; for other ranges start and end may be null, and any
        // dates that are given are still stored.
        if (range == ReportRange.CUSTOM) {
            ValidationUtils.checkNull(start);
            ValidationUtils.checkNull(end);
        }

        this.reportType = reportType;
        this.range = range;
        this.start = (start == null ? null : (new Date(start.getTime())));
        this.end = (end == null ? null : (new Date(end.getTime())));
        this.thresholdSettings = thresholdSettings;
    }

    /**
     * Runs the validating constructor first, so the same type, range and date rules apply, then
     * assigns the optional filters without checks.
     */
    public IpslaReportParams(IpslaReportType reportType, ReportRange range, Date start, Date end,
                             IpslaThresholdSettings thresholdSettings,
                             UUID systemTestId, DeviceSerial deviceSerial,
                             IpslaInfoPair ipslaInfoPair,
                             IpSla.Type ipslaProtocolType,
                             IpslaChartByFilter chartBy) {
        this(reportType, range, start, end, thresholdSettings);
        this.systemTestId = systemTestId;
        this.deviceSerial = deviceSerial;
        this.ipslaInfoPair = ipslaInfoPair;
        this.ipslaProtocolType = ipslaProtocolType;
        this.chartBy = chartBy;
    }

    /**
     * Copy constructor: the dates get new Date objects, but every other field is assigned by
     * reference, so threshold settings, info pair and the other objects are the same instances as
     * in the source.
     */
    public IpslaReportParams(IpslaReportParams params) {
        ValidationUtils.checkNull(params);

        this.reportType = params.reportType;
        this.range = params.range;
        this.start = (params.start == null ? null : new Date(params.start.getTime()));
        this.end = (params.end == null ? null : new Date(params.end.getTime()));
        this.thresholdSettings = params.thresholdSettings;

        this.systemTestId = params.systemTestId;
        this.deviceSerial = params.deviceSerial;
        this.ipslaInfoPair = params.ipslaInfoPair;
        this.ipslaProtocolType = params.ipslaProtocolType;
        this.chartBy = params.chartBy;
    }

    public ReportRange getReportRange() {

        return this.range;
    }

    public Date getStart() {

        // Returns a new Date on each call, so callers may modify it without affecting these
        // params; null stays null.
        return (start == null ? null : new Date(start.getTime()));
    }

    public Date getEnd() {

        return (end == null ? null : new Date(end.getTime()));
    }

    public IpslaThresholdSettings getThresholdSettings() {

        return thresholdSettings;
    }

    public void setSystemTestId(UUID systemTestId) {

        this.systemTestId = systemTestId;
    }

    public UUID getSystemTestId() {

        return systemTestId;
    }

    public void setDeviceSerial(DeviceSerial deviceSerial) {

        this.deviceSerial = deviceSerial;
    }

    public DeviceSerial getDeviceSerial() {

        return deviceSerial;
    }

    public void setIpslaInfoPair(IpslaInfoPair ipslaInfoPair) {

        this.ipslaInfoPair = ipslaInfoPair;
    }

    public IpslaInfoPair getIpslaInfoPair() {

        return ipslaInfoPair;
    }

    public void setIpslaProtocolType(IpSla.Type ipslaProtocolType) {

        this.ipslaProtocolType = ipslaProtocolType;
    }

    public IpSla.Type getIpslaProtocolType() {

        return ipslaProtocolType;
    }

    public void setChartBy(IpslaChartByFilter chartBy) {

        this.chartBy = chartBy;
    }

    public IpslaChartByFilter getChartBy() {

        return chartBy;
    }

    @Override
    public boolean equals(Object obj) {
        // Accumulates a result across every field instead of returning at the first mismatch; an
        // argument that is not an IpslaReportParams, null included, falls through to false.
        boolean isEquals = true;

        if (obj == this) {
            return true;
        }

        if (obj instanceof IpslaReportParams) {
            IpslaReportParams objParams = (IpslaReportParams) obj;

            // Each block is a null-safe comparison: a null field matches only a null field,
            // otherwise the field's own equals decides. Dates compare by millisecond value, so a
            // copy of the same instant is equal.
            if (this.reportType != null)
                isEquals &= this.reportType.equals(objParams.reportType);
            else
                isEquals &= (objParams.reportType == null);

            if (this.range != null)
                isEquals &= this.range.equals(objParams.range);
            else
                isEquals &= (objParams.range == null);

            if (this.start != null)
                isEquals &= this.start.equals(objParams.start);
            else
                isEquals &= (objParams.start == null);

            if (this.end != null)
                isEquals &= this.end.equals(objParams.end);
            else
                isEquals &= (objParams.end == null);

            if (this.thresholdSettings != null)
                isEquals &= this.thresholdSettings.equals(objParams.thresholdSettings);
            else
                isEquals &= (objParams.thresholdSettings == null);

            if (this.systemTestId != null)
                isEquals &= this.systemTestId.equals(objParams.systemTestId);
            else
                isEquals &= (objParams.systemTestId == null);

            if (this.deviceSerial != null)
                isEquals &= this.deviceSerial.equals(objParams.deviceSerial);
            else
                isEquals &= (objParams.deviceSerial == null);

            if (this.ipslaInfoPair != null)
                isEquals &= this.ipslaInfoPair.equals(objParams.ipslaInfoPair);
            else
                isEquals &= (objParams.ipslaInfoPair == null);

            if (this.ipslaProtocolType != null)
                isEquals &= this.ipslaProtocolType.equals(objParams.ipslaProtocolType);
            else
                isEquals &= (objParams.ipslaProtocolType == null);

            if (this.chartBy != null)
                isEquals &= this.chartBy.equals(objParams.chartBy);
            else
                isEquals &= (objParams.chartBy == null);

            return isEquals;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Sums the hashes of the non-null fields onto a seed of 13, and a null field adds nothing.
        // For example, with only reportType and range set, the hash is 13 + reportType.hashCode()
        // + range.hashCode(). Because the sum ignores field order, it always agrees with equals,
        // and int overflow simply wraps.
        int hash = 13;

        if (reportType != null)
            hash += reportType.hashCode();

        if (range != null)
            hash += range.hashCode();

        if (start != null)
            hash += start.hashCode();

        if (end != null)
            hash += end.hashCode();

        if (thresholdSettings != null)
            hash += thresholdSettings.hashCode();

        if (systemTestId != null)
            hash += systemTestId.hashCode();

        if (deviceSerial != null)
            hash += deviceSerial.hashCode();

        if (ipslaInfoPair != null)
            hash += ipslaInfoPair.hashCode();

        if (ipslaProtocolType != null)
            hash += ipslaProtocolType.hashCode();

        if (chartBy != null)
            hash += chartBy.hashCode();

        return hash;
    }
}
