/*
 * Alert count report grouped by severity: the report type goes to the shared base class, and this
 * class only supplies the table layout.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.server.rest.reports.AlertCountBaseReport;
import com.melritix.lanet.server.rest.reports.AlertReportFactory;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;

public class AlertCountBySeverityReport extends AlertCountBaseReport {

    public AlertCountBySeverityReport(AlertReportQueryManager alertReportQueryManager, FlexFilterEvaluator flexFilterEvaluator, AlertDefinitionManager alertDefinitionManager) {
        super(alertReportQueryManager, flexFilterEvaluator, AlertReportFactory.ReportType.ALERT_COUNT_BY_SEVERITY, alertDefinitionManager);
    }

    @Override
    protected RestReportTableRecordsetParser createTableRecordsetParser() {
        // Shows Count under the alerts display schema, orders rows by largest count first and
        // draws the chart from Count.
        return new RestReportTableRecordsetParser.Builder()
                .addFieldDisplaySchema("Count", "alerts")
                .descending("Count")
                .chartByField("Count")
                .build();
    }
}
