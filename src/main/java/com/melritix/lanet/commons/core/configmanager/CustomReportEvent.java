/*
 * Pairs one report with the action done to it. Both values go through ValidationUtils.checkNull in
 * the constructor and are kept in final fields.
 */
package com.melritix.lanet.commons.core.configmanager;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.CustomReport;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A custom report was added, edited or removed.
 */
@Immutable
public final class CustomReportEvent implements Serializable {

    public enum CustomReportAction {
        ADD,
        EDIT,
        REMOVE
    }

    private final CustomReportAction reportAction;
    private final CustomReport report;

    public CustomReportEvent(CustomReportAction reportAction, CustomReport report) {
        ValidationUtils.checkNull(reportAction);
        ValidationUtils.checkNull(report);

        this.reportAction = reportAction;
        this.report = report;
    }

    public CustomReportAction getReportAction() {
        return reportAction;
    }

    public CustomReport getReport() {
        return report;
    }

    @Override
    public String toString() {
        // Prints the report's name, not the whole report, e.g.
        // "CustomReportEvent[reportAction=ADD, report=Weekly]"; report.getName() is called on the
        // report the constructor checked for null.
        return getClass().getSimpleName() + "[reportAction=" + reportAction + ", report=" + report.getName() + "]";
    }
}
