/*
 * Supplies the plain bandwidth variant of the interface report. It passes DEVICE_INTERFACE_BW, so
 * the capacity check in execute does not apply, and it reads the inbound and outbound bandwidth
 * charts, labelling every value field in kilobits per second.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.QosUnits;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;

import java.util.Arrays;
import java.util.List;

public class InterfaceBandwidthReport extends InterfaceBandwidthBaseReport {

    public InterfaceBandwidthReport(RemoteServerServices remoteServerServices,
                                    SdfConfigManager configManager,
                                    UserDefinedEntityProperties userDefinedEntityProperties,
                                    ServerBusinessHoursManager serverBusinessHoursManager,
                                    HierarchyMonitorModel hierarchyModel,
                                    CapacityService capacityService) {
        super(userDefinedEntityProperties, hierarchyModel, configManager, remoteServerServices, serverBusinessHoursManager, QosReportType.DEVICE_INTERFACE_BW, capacityService);
    }

    @Override
    protected RestReportRecordsetParser.Builder makeRecordsetBuilder() {
        // The builder is given the timestamp, value and name columns of the series recordset; NAME
        // gets no label or unit, the four value fields are shown in kbps, and the table chart is
        // built from AVERAGE.
        return new RestReportRecordsetParser.Builder(TIME_STAMP, AVERAGE, NAME)
                .addFieldDisplaySchema(NAME, null, null)
                .addFieldDisplaySchema(AVERAGE, "Average", QosUnits.KILO_BITS_PER_SECOND.getDisplayName())
                .addFieldDisplaySchema(NINETY_FIFTH, "95th Percentile Bandwidth", QosUnits.KILO_BITS_PER_SECOND.getDisplayName())
                .addFieldDisplaySchema(NINETY_NINTH, "99th Percentile Bandwidth", QosUnits.KILO_BITS_PER_SECOND.getDisplayName())
                .addFieldDisplaySchema(PEAK, "Peak Bandwidth", QosUnits.KILO_BITS_PER_SECOND.getDisplayName())
                .tableChartByField(AVERAGE);
    }

    @Override
    protected List<QosChartType> getChartTypes() {
        // Both chart types must be present in the result, and their order sets the summary row
        // order, inbound first and outbound second.
        return Arrays.asList(QosChartType.IN_INTERFACE_BANDWIDTH, QosChartType.OUT_INTERFACE_BANDWIDTH);
    }
}
