/*
 * Base for LAN reports that keeps a fixed report type, set once in the constructor, and a params
 * object of type T that can be replaced at any time. Canned reports take their name from the
 * type's display name. Export writes a child node named after the report and stores the type in
 * it. Import is refused here, so subclasses that can be imported override it. Equality builds on
 * the superclass check and adds the params and the type.
 */
package com.melritix.lanet.commons.core.lan.reporting;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.report.CustomReportImpl;
import com.melritix.lanet.commons.device.vendor.TechnologyType;

public abstract class AbstractLanReport<T extends BaseLanReportParams> extends CustomReportImpl {

    private final LanReportType reportType;
    /**
     * Volatile so that params set by one thread are seen by readers on other threads. The field
     * stays null until setReportParams is called, and hasReportParams reports that case.
     */
    private volatile T reportParams = null;

    public AbstractLanReport(LanReportType reportType) {
        super(TechnologyType.LAN);
        ValidationUtils.checkNull(reportType);
        this.reportType = reportType;
    }

    @Override
    public void setName(String name) {
        super.setName(name);
    }

    @Override
    public String getName() {
        // For a canned BANDWIDTH report this returns "Access Port Bandwidth", whatever name was
        // stored with setName.
        return super.isCannedReport() ? getReportType().getDisplayName() : super.getName();
    }

    public LanReportType getReportType() {
        return reportType;
    }

    public T getReportParams() {
        return reportParams;
    }

    public boolean hasReportParams() {
        return reportParams != null;
    }

    public void setReportParams(T reportParams) {
        this.reportParams = reportParams;
    }

    @Override
    public abstract AbstractLanReport<T> copy();

    @Override
    public void importNode(PropNode node) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public PropNode export(PropNode node) {
        // The child is keyed by getName(), so a canned report's node is keyed by its type's
        // display name.
        PropNode reportNode = node.addChild(getName());
        reportNode.putString("reportType", getReportType().getDisplayName());
        return reportNode;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (reportParams == null ? 0 : reportParams.hashCode());
        result = prime * result + (reportType == null ? 0 : reportType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // The exact class must match, so a LanReport never equals a StpStateReport even when the
        // type and params agree.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AbstractLanReport<?> other = (AbstractLanReport<?>) obj;
        if (reportParams == null) {
            if (other.reportParams != null) {
                return false;
            }
        } else if (!reportParams.equals(other.reportParams)) {
            return false;
        }
        // Reference comparison is enough because report types are enum constants.
        if (reportType != other.reportType) {
            return false;
        }
        return true;
    }

    @Override
    public DeviceSerial getDeviceSerial() {
        // Params must be set before this is called, because the serial is read straight from them
        // without a null check.
        return reportParams.getDeviceToQuery();
    }

}
