/*
 * An IPSLA custom report that adds to CustomReportImpl a report type, threshold settings, optional
 * report parameters, a device resolver and a flex-search string. export writes the type name and
 * five threshold values into the node built by the superclass. importNode reads the thresholds
 * back under the same keys and rebuilds reportParams from the imported range, dates and
 * thresholds. equals and hashCode combine the superclass result with the type, the thresholds and,
 * when present, the parameters.
 */
package com.melritix.lanet.commons.core.ipsla.report;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.report.CustomReportImpl;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.ipsla.reporting.IpslaReportParams;

import java.util.Date;

public class IpslaReport extends CustomReportImpl {
    private final IpslaReportType reportType;
    /**
     * Stays null until setReportParams or importNode fills it, and getDeviceSerial depends on it
     * being set.
     */
    private IpslaReportParams reportParams;
    private FlexSearchStringDeviceResolver deviceResolver;
    /**
     * Starts empty rather than null, but setFlexSearch accepts any value, including null.
     */
    private String flexSearch = "";
    private IpslaThresholdSettings thresholdSettings = new IpslaThresholdSettings();

    public IpslaReport(final IpslaReportType reportType) {
        super(TechnologyType.IPSLA);
        ValidationUtils.checkNull(reportType);
        this.reportType = reportType;
    }

    public IpslaReport(final IpslaReportType reportType, final String name, final Date startDate, final Date endDate) {
        super(TechnologyType.IPSLA, name, startDate, endDate);
        ValidationUtils.checkNull(reportType);
        this.reportType = reportType;
    }

    public IpslaReport(final IpslaReportType reportType, final String name, final ReportRange reportRange) {
        super(TechnologyType.IPSLA, name, reportRange);
        ValidationUtils.checkNull(reportType);
        this.reportType = reportType;
    }

    /**
     * The resolver and the flex-search string are not copied, so a copy starts with no resolver
     * and an empty search string.
     */
    public IpslaReport(final IpslaReport report) {
        super(report);
        this.reportType = report.reportType;
        // The settings and the parameters both get new instances, so the copy is independent.
        this.thresholdSettings = new IpslaThresholdSettings(report.thresholdSettings);
        if (report.reportParams != null) {
            this.reportParams = new IpslaReportParams(report.reportParams);
        }
    }

    public IpslaReportType getReportType() {
        return this.reportType;
    }

    public void setReportParams(final IpslaReportParams reportParams) {
        // Stores a new IpslaReportParams built from the argument, not the argument itself; null
        // clears the parameters.
        this.reportParams = (reportParams == null) ? null : new IpslaReportParams(reportParams);
    }

    public IpslaReportParams getReportParams()
    {
        return this.reportParams;
    }

    public FlexSearchStringDeviceResolver getDeviceResolver()
    {
        return this.deviceResolver;
    }

    public void setDeviceResolver(final FlexSearchStringDeviceResolver deviceResolver)
    {
        ValidationUtils.checkNull(deviceResolver);
        this.deviceResolver = deviceResolver;
    }

    public String getFlexSearch() {
        return flexSearch;
    }

    public void setFlexSearch(String flexSearch) {
        this.flexSearch = flexSearch;
    }

    @Override
    public String toString() {
        return super.toString() + ", IpslaReportType=" + this.reportType;
    }

    @Override
    public PropNode export(final PropNode node) {
        // Thresholds are read through getThresholdSettings, so a subclass that overrides that
        // getter controls what gets written.
        final IpslaThresholdSettings settings = getThresholdSettings();

        final PropNode reportNode = super.export(node);
        // The type is saved by constant name, but importNode never reads it back, because
        // reportType is final and set only by the constructor.
        reportNode.putString("reportType", this.reportType.name());
        reportNode.putFloat("videoLoss", settings.getVideoLoss());
        reportNode.putFloat("videoJitter", settings.getVideoJitter());
        reportNode.putFloat("videoLatency", settings.getVideoLatency());
        reportNode.putFloat("dataAppRtt", settings.getDataAppRtt());
        reportNode.putFloat("voiceMos", settings.getVoiceMos());
        return reportNode;
    }

    @Override
    public void importNode(final PropNode node) {
        super.importNode(node);
        // A fresh settings object is filled here, so a settings instance handed in through
        // setThresholdSettings is not altered by the import.
        this.thresholdSettings = new IpslaThresholdSettings();

        this.thresholdSettings.setVideoLoss(node.getFloat("videoLoss"));
        this.thresholdSettings.setVideoJitter(node.getFloat("videoJitter"));
        this.thresholdSettings.setVideoLatency(node.getFloat("videoLatency"));
        this.thresholdSettings.setDataAppRtt(node.getFloat("dataAppRtt"));
        this.thresholdSettings.setVoiceMos(node.getFloat("voiceMos"));

        // The range and dates are read after super.importNode has run. Any parameters set before
        // the import are replaced.
        this.reportParams = new IpslaReportParams(this.reportType,
                this.getReportRange(),
                this.getStartDate(),
                this.getEndDate(),
                this.thresholdSettings);
    }

    @Override
    public IpslaReport copy() {
        return new IpslaReport(this);
    }

    public IpslaThresholdSettings getThresholdSettings() {
        return this.thresholdSettings;
    }

    public void setThresholdSettings(final IpslaThresholdSettings thresholdSettings) {
        ValidationUtils.checkNull(thresholdSettings);
        this.thresholdSettings = thresholdSettings;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean isEquals = super.equals(obj);
        if (obj instanceof IpslaReport) {
            // Parameters count only when this report has them: a report with null parameters can
            // equal one that has them, but not the other way round.
            if (this.reportParams != null) {
                isEquals &= this.reportParams.equals(((IpslaReport) obj).getReportParams());
            }
            isEquals &= this.reportType.equals(((IpslaReport) obj).getReportType());
            isEquals &= this.thresholdSettings.equals(((IpslaReport) obj).getThresholdSettings());
            return isEquals;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The parameters add to the sum only when present, in line with how equals skips them when
        // this report has none.
        int num = super.hashCode()
                + this.reportType.hashCode()
                + this.thresholdSettings.hashCode();
        if (this.reportParams != null) {
            num += this.reportParams.hashCode();
        }
        return num;
    }

    @Override
    public DeviceSerial getDeviceSerial() {
        // Delegates to the report parameters, so it throws NullPointerException while reportParams
        // is null.
        return this.reportParams.getDeviceSerial();
    }
}
