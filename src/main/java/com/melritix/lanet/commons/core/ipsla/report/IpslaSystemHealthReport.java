/*
 * Describes a system-wide IPSLA health report, keyed by an optional system test UUID, over
 * explicit dates or a preset range. Export stores the UUID in string form under "systemTestId".
 * importNode parses it back with UUID.fromString and hands it to the report params.
 */
package com.melritix.lanet.commons.core.ipsla.report;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.util.ValidationUtils;

import java.util.Date;
import java.util.UUID;

public class IpslaSystemHealthReport extends IpslaReport {

    private UUID systemTestId;


    public IpslaSystemHealthReport(ReportRange reportRange) {
        super(IpslaReportType.SYSTEM_HEALTH, IpslaReportType.SYSTEM_HEALTH.getDisplayName(), reportRange);
    }

    public IpslaSystemHealthReport(IpslaSystemHealthReport report) {
        super(report);
        this.systemTestId = report.systemTestId;
    }


    public IpslaSystemHealthReport(PropNode node) {
        super(IpslaReportType.SYSTEM_HEALTH);
        this.setName(node.getName());
        importNode(node);
    }

    public IpslaSystemHealthReport(UUID systemTestId, Date startDate, Date endDate) {
        super(IpslaReportType.SYSTEM_HEALTH, IpslaReportType.SYSTEM_HEALTH.getDisplayName(), startDate, endDate);
        // Only the dates go through checkAllNull; systemTestId is not checked and may be null.
        ValidationUtils.checkAllNull(startDate, endDate);
        this.systemTestId = systemTestId;

    }

    @Override
    public PropNode export(PropNode node) {
        PropNode reportNode = super.export(node);

        // A null id omits the key, so a later import leaves the field as it was.
        if (systemTestId != null) {
            reportNode.putString("systemTestId", systemTestId.toString());
        }
        return reportNode;
    }

    @Override
    public void importNode(PropNode node) {
        super.importNode(node);

        if (node.hasString("systemTestId")) {
            // UUID.fromString throws IllegalArgumentException if the stored string is not a valid
            // UUID.
            this.systemTestId = UUID.fromString(node.getString("systemTestId"));
        }
        // This runs whether or not the key was present, so the params may receive null.
        getReportParams().setSystemTestId(systemTestId);
    }

    @Override
    public IpslaReport copy() {
        return new IpslaSystemHealthReport(this);
    }


    public UUID getSystemTestId() {
        return systemTestId;
    }

    public void setSystemTestId(UUID systemTestId) {
        this.systemTestId = systemTestId;
    }
}
