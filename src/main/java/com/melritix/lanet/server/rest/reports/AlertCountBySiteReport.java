/*
 * Counts alerts per site through the ALERT_COUNT_BY_SITE query, which also receives the caller's
 * username and the device serials resolved from the flex search.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.server.core.alerts2.AlertDefinitionManager;
import com.melritix.lanet.server.core.alerts2.AlertReportQueryManager;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;

public class AlertCountBySiteReport extends AlertCountBaseReport {
    public AlertCountBySiteReport(AlertReportQueryManager alertReportQueryManager, FlexFilterEvaluator flexFilterEvaluator,
                                    AlertDefinitionManager alertDefinitionManager) {
        super(alertReportQueryManager, flexFilterEvaluator, AlertReportFactory.ReportType.ALERT_COUNT_BY_SITE, alertDefinitionManager);
    }

    @Override
    protected RestReportTableRecordsetParser createTableRecordsetParser() {
        // Only the Count field gets a display schema here, with the "alerts" unit, and no site
        // column schema or order call is declared, unlike the device and WAN interface reports.
        return new RestReportTableRecordsetParser.Builder()
                .addFieldDisplaySchema("Count", ALERTS_COUNT_UNIT)
                .descending("Count")
                .chartByField("Count")
                .build();
    }
}
