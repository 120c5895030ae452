/*
 * An IpslaReport fixed to the OVERALL_HEALTH type, whose name defaults to that type's display
 * name. Each constructor forwards to the matching IpslaReport constructor, and copy returns an
 * instance of this subclass.
 */
package com.melritix.lanet.commons.core.ipsla.report;

import com.melritix.commons.propnode.PropNode;

import java.util.Date;

public class IpslaOverallHealthReport extends IpslaReport {
    public IpslaOverallHealthReport(final ReportRange reportRange) {
        super(IpslaReportType.OVERALL_HEALTH, IpslaReportType.OVERALL_HEALTH.getDisplayName(), reportRange);
    }

    public IpslaOverallHealthReport(final IpslaOverallHealthReport report) {
        super(report);
    }

    /**
     * Builds a report from a stored node: the name comes from the node itself, then importNode
     * loads the rest, including the threshold settings and report parameters.
     */
    public IpslaOverallHealthReport(final PropNode node) {
        super(IpslaReportType.OVERALL_HEALTH);
        this.setName(node.getName());
        importNode(node);
    }

    public IpslaOverallHealthReport(final Date startDate, final Date endDate) {
        super(IpslaReportType.OVERALL_HEALTH, IpslaReportType.OVERALL_HEALTH.getDisplayName(), startDate, endDate);
    }

    @Override
    public IpslaReport copy() {
        return new IpslaOverallHealthReport(this);
    }
}
