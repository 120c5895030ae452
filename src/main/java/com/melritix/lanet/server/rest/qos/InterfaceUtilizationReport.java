/*
 * Defines the interface bandwidth utilization report as a subclass of
 * InterfaceBandwidthBaseReport. The constructor fixes the report type to
 * DEVICE_INTERFACE_BANDWIDTH_UTILIZATION, and the two overrides supply the recordset display
 * schema and the chart types that the base report works with.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;

import java.util.Arrays;
import java.util.List;

public class InterfaceUtilizationReport extends InterfaceBandwidthBaseReport {

   /**
    * Passes the injected services to the base constructor in its own argument order, adding the
    * report type and the capacity service.
    */
   public InterfaceUtilizationReport(RemoteServerServices remoteServerServices, SdfConfigManager sdfConfigManager, UserDefinedEntityProperties userDefinedEntityProperties,
                                     ServerBusinessHoursManager serverBusinessHoursManager, HierarchyMonitorModel hierarchyModel, CapacityService capacityService) {
      super(userDefinedEntityProperties, hierarchyModel, sdfConfigManager, remoteServerServices, serverBusinessHoursManager, QosReportType.DEVICE_INTERFACE_BANDWIDTH_UTILIZATION, capacityService);
   }

   @Override
   protected RestReportRecordsetParser.Builder makeRecordsetBuilder() {
      // Each addFieldDisplaySchema call pairs a field name with a display label and a unit. Name
      // gets neither, the four utilization fields are shown in percent, and the table chart is
      // driven by Average.
      return new RestReportRecordsetParser.Builder("Timestamp", "Average", "Name")
            .addFieldDisplaySchema("Name", null, null)
            .addFieldDisplaySchema("Average", "Average", "%")
            .addFieldDisplaySchema("NinetyFifth", "95th Percentile Utilization", "%")
            .addFieldDisplaySchema("NinetyNinth", "99th Percentile Utilization", "%")
            .addFieldDisplaySchema("Peak", "Peak Utilization", "%")
            .tableChartByField("Average");
   }

   @Override
   protected List<QosChartType> getChartTypes() {
      // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries. Inbound
      // and outbound each get an average and a peak utilization chart.
      return Arrays.asList(
            QosChartType.IN_INTERFACE_UTILIZATION,
            QosChartType.IN_INTERFACE_PEAK_UTILIZATION,
            QosChartType.OUT_INTERFACE_UTILIZATION,
            QosChartType.OUT_INTERFACE_PEAK_UTILIZATION
      );
   }

}
