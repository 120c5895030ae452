/*
 * Counts alerts per WAN interface through the ALERT_COUNT_BY_WAN_INTERFACE query, the only route
 * in the base report that also receives the interface entities from the flex search.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.server.core.alerts2.AlertDefinitionManager;
import com.melritix.lanet.server.core.alerts2.AlertReportQueryManager;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;

public class AlertCountByWanInterfaceReport extends AlertCountBaseReport {

    public AlertCountByWanInterfaceReport(AlertReportQueryManager alertReportQueryManager,
                                          FlexFilterEvaluator flexFilterEvaluator, AlertDefinitionManager alertDefinitionManager) {
        super(alertReportQueryManager, flexFilterEvaluator, AlertReportFactory.ReportType.ALERT_COUNT_BY_WAN_INTERFACE, alertDefinitionManager);
    }

    @Override
    protected RestReportTableRecordsetParser createTableRecordsetParser() {
        // Site and ServiceProvider use the raw builder with a type label instead of a converter,
        // and Device maps serials to their serial strings. InterfaceName appears in order but gets
        // no display schema here. Count, in "alerts", is both the falling sort key and the chart
        // field.
        return new RestReportTableRecordsetParser.Builder()
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder("Site")
                        .type("SiteName")
                        .build())
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<DeviceSerial>("Device")
                        .stringConverter(DeviceSerial::getSerialString)
                        .build())
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder("ServiceProvider")
                        .type("ServiceProvider")
                        .build())
                .addFieldDisplaySchema("Count", ALERTS_COUNT_UNIT)
                .descending("Count")
                .chartByField("Count")
                .order("Site", "Device", "ServiceProvider", "InterfaceName")
                .build();
    }
}
