/*
 * Counts alerts per device through the base report's ALERT_COUNT_BY_DEVICE query and declares how
 * its result columns are shown.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.server.core.alerts2.AlertDefinitionManager;
import com.melritix.lanet.server.core.alerts2.AlertReportQueryManager;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;

public class AlertCountByDeviceReport extends AlertCountBaseReport {
    public AlertCountByDeviceReport(AlertReportQueryManager alertReportQueryManager, FlexFilterEvaluator flexFilterEvaluator,
                                    AlertDefinitionManager alertDefinitionManager) {
        super(alertReportQueryManager, flexFilterEvaluator, AlertReportFactory.ReportType.ALERT_COUNT_BY_DEVICE, alertDefinitionManager);
    }

    @Override
    protected RestReportTableRecordsetParser createTableRecordsetParser() {
        // Device values are rendered with DeviceSerial::getSerialString, and Count carries the
        // "alerts" unit. descending marks Count as the falling sort field, so counts 7, 2 and 5
        // would read 7, 5, 2. Count also drives the chart, and order lists only Device.
        return new RestReportTableRecordsetParser.Builder()
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<DeviceSerial>("Device")
                        .stringConverter(DeviceSerial::getSerialString)
                        .build())
                .addFieldDisplaySchema("Count", ALERTS_COUNT_UNIT)
                .descending("Count")
                .chartByField("Count")
                .order("Device")
                .build();
    }
}
