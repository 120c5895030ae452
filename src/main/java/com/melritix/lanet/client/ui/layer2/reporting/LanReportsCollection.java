/*
 * Builds the fixed set of canned LAN reports, one for each LanReportType constant in declaration
 * order, each named after its type's display name and returned as an immutable list.
 */
package com.melritix.lanet.client.ui.layer2.reporting;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.lan.reporting.AbstractLanReport;
import com.melritix.lanet.commons.core.lan.reporting.LanReport;
import com.melritix.lanet.commons.core.lan.reporting.LanReportType;
import com.melritix.lanet.commons.core.lan.reporting.StpStateReport;
import com.melritix.lanet.commons.core.report.CustomReport;

import java.util.ArrayList;
import java.util.Collection;

public final class LanReportsCollection {

    private LanReportsCollection() {
    }

    /**
     * BANDWIDTH and DROPS share the LanReport class, SPANNING_TREE_STATE gets a StpStateReport,
     * and any other constant makes the whole call throw, so a new enum value needs a case here.
     * LanReportingUtils casts the result to ImmutableList and reads it by index.
     */
    public static Collection<CustomReport> getAllCannedReports() {
        Collection<CustomReport> reports = new ArrayList<>();

        for (LanReportType type : LanReportType.values()) {
            AbstractLanReport report;
            switch (type) {
                case BANDWIDTH:
                case DROPS:
                    report = new LanReport(type);
                    break;
                case SPANNING_TREE_STATE:
                    report = new StpStateReport(type);
                    break;
                default:
                    throw new IllegalArgumentException(type.name() + " is not a currently supported LAN report type");
            }
            report.setName(type.getDisplayName());
            reports.add(report);
        }

        return CollectionUtils.toImmutableList(reports);
    }
}
