/*
 * Pairs one action with the reports it applied to. Both arguments go through
 * ValidationUtils.checkNull, and the collection is kept as the ImmutableList that
 * CollectionUtils.toImmutableList makes from it.
 */
package com.melritix.lanet.commons.core.configmanager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.CustomReport;

import java.io.Serializable;
import java.util.Collection;

import net.jcip.annotations.Immutable;

/**
 * The same action done to several custom reports at once, e.g. reports removed together.
 */
@Immutable
public final class CustomReportBulkEvent implements Serializable {

    /**
     * Uses the action enum of CustomReportEvent, so single and bulk events share one set of
     * actions.
     */
    private final CustomReportEvent.CustomReportAction reportAction;
    private final ImmutableList<CustomReport> reports;

    public CustomReportBulkEvent(CustomReportEvent.CustomReportAction reportAction, Collection<CustomReport> reports) {
        ValidationUtils.checkNull(reportAction);
        ValidationUtils.checkNull(reports);

        this.reportAction = reportAction;
        this.reports = CollectionUtils.toImmutableList(reports);
    }

    public CustomReportEvent.CustomReportAction getReportAction() {
        return reportAction;
    }

    public ImmutableList<CustomReport> getReports() {
        return reports;
    }

    @Override
    public String toString() {
        // Prints the report count, not the reports, e.g.
        // "CustomReportBulkEvent[reportAction=REMOVE, reports=3]".
        return getClass().getSimpleName() + "[reportAction=" + reportAction + ", reports=" + reports.size() + "]";
    }
}
