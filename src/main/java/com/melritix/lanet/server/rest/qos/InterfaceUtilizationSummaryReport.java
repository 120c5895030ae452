/*
 * Turns an interface summary query result into one summary/series recordset pair per interface,
 * using the INTERFACE_UTILIZATION_SUMMARY query type. convertToRecordsetPair walks the result
 * entries and keeps only utilization entries. For each one it writes four summary rows (outbound,
 * outbound peak, inbound, inbound peak) holding average, 95th, 99th and peak percentages, and it
 * appends series rows through writeTimeSeriesData whenever the matching time series is non-empty.
 * Site and host-name lookups are cached per device for the length of one call.
 * makeRecordsetBuilder describes the same field names for display, so the two must stay in step.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.qos.InterfacesSummaryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.dto.state.InterfaceSummaryDataDto;
import com.melritix.lanet.commons.remote.dto.state.InterfaceUtilizationSummaryDataDto;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolver;
import com.melritix.lanet.server.rest.RestReportRecordsetPair;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InterfaceUtilizationSummaryReport extends InterfaceSummaryBaseReport {
   /**
    * These field names are shared by makeRecordsetBuilder and the recordsets built in
    * convertToRecordsetPair. Renaming one place without the other breaks the match between display
    * schema and data.
    */
   private static final String AVG_UTILIZATION = "Avg";
   private static final String INTERFACE_UTILIZATION95 = "InterfaceUtilization95";
   private static final String INTERFACE_UTILIZATION99 = "InterfaceUtilization99";
   private static final String PEAK_UTILIZATION = "Peak";
   private static final String TIME_STAMP = "Timestamp";
   private static final String TUPLE_NAME = "Name";

   private static final String PERCENTAGE_UNITS = "%";

   /**
    * Row labels written into the summary Name column, and also passed to writeTimeSeriesData as
    * the series name for the matching direction.
    */
   private static final String OUTBOUND_UTILIZATION = "Outbound Utilization";
   private static final String OUTBOUND_UTILIZATION_PEAK = "Outbound Utilization Peak";
   private static final String INBOUND_UTILIZATION = "Inbound Utilization";
   private static final String INBOUND_UTILIZATION_PEAK = "Inbound Utilization Peak";

   /**
    * Supplies INTERFACE_UTILIZATION_SUMMARY as the query type. The remaining services are passed
    * through to the base class, which provides configManager, capacityService and
    * userDefinedEntityProperties used below.
    */
   public InterfaceUtilizationSummaryReport(HistoricalDeviceInfoService historicalDeviceInfoService, SdfConfigManager configManager,
                                            QosQueryEngine qosQueryEngine, UserDefinedEntityProperties userDefinedEntityProperties,
                                            UserAccountManager userAccountManager, TimeFilterResolver timeFilterResolver,
                                            CapacityService capacityService) {
      super(historicalDeviceInfoService, configManager, qosQueryEngine, userDefinedEntityProperties, QosQueryType.INTERFACE_UTILIZATION_SUMMARY, userAccountManager, timeFilterResolver, capacityService);
   }

   @Override
   protected RestReportRecordsetParser.Builder makeRecordsetBuilder() {

      // Unlike the bandwidth report, this schema adds a Direction column. That column lets the
      // four summary rows per interface be told apart as Inbound or Outbound.
      return new RestReportRecordsetParser.Builder(TIME_STAMP, AVG_UTILIZATION, TUPLE_NAME)
            .addFieldDisplaySchema(TUPLE_NAME, null, null)
            .addFieldDisplaySchema("Direction", "Direction", null)
            .addFieldDisplaySchema(AVG_UTILIZATION, "Average", PERCENTAGE_UNITS)
            .addFieldDisplaySchema(INTERFACE_UTILIZATION95, "95th Percentile Utilization", PERCENTAGE_UNITS)
            .addFieldDisplaySchema(INTERFACE_UTILIZATION99, "99th Percentile Utilization", PERCENTAGE_UNITS)
            .addFieldDisplaySchema(PEAK_UTILIZATION, "Peak Utilization", PERCENTAGE_UNITS)
            .tableChartByField(AVG_UTILIZATION);
   }

   /**
    * Builds pairs in the order the result lists its entries, one pair per utilization entry.
    * Entries of any other InterfaceSummaryDataDto subtype are skipped silently. An event with no
    * utilization entries yields an empty list.
    */
   @Override
   protected List<RestReportRecordsetPair> convertToRecordsetPair(InterfacesSummaryEvent result) {
      ValidationUtils.checkNull(result);

      // Both caches live only for this call and are keyed by device serial. A device with many
      // interfaces therefore has its site and host name resolved once rather than once per
      // interface.
      Map<DeviceSerial, String> cacheDeviceSite = new HashMap<>();
      Map<DeviceSerial, String> cacheDeviceName = new HashMap<>();

      List<InterfaceSummaryDataDto> allinterfaceSummaryData = result.getInterfaceSummaryData();
      List<RestReportRecordsetPair> restReportRecordsetPairs = new ArrayList<>();
      for (InterfaceSummaryDataDto interfaceSummaryData : allinterfaceSummaryData) {
         if (interfaceSummaryData instanceof InterfaceUtilizationSummaryDataDto) {
            InterfaceUtilizationSummaryDataDto interfaceUtilizationData =
                  (InterfaceUtilizationSummaryDataDto) interfaceSummaryData;

            // A fresh pair of recordsets is created for every interface, so rows from different
            // interfaces never share a recordset.
            Recordset summaryRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
            summaryRecordset.addField(new FieldDef(TUPLE_NAME, "string"));
            summaryRecordset.addField(new FieldDef("Direction", "string"));
            summaryRecordset.addField(new FieldDef(AVG_UTILIZATION, "float", true));
            summaryRecordset.addField(new FieldDef(INTERFACE_UTILIZATION95, "float", true));
            summaryRecordset.addField(new FieldDef(INTERFACE_UTILIZATION99, "float", true));
            summaryRecordset.addField(new FieldDef(PEAK_UTILIZATION, "float", true));
            RecordWriter summaryWriter = summaryRecordset.createAppender();

            // Series rows keep the device and interface alongside the name, average and timestamp,
            // so each point identifies its source.
            Recordset seriesRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
            seriesRecordset.addField(new FieldDef("Device", "DeviceSerial"));
            seriesRecordset.addField(new FieldDef("Interface", "string"));
            seriesRecordset.addField(new FieldDef(TUPLE_NAME, "string"));
            seriesRecordset.addField(new FieldDef(AVG_UTILIZATION, "float"));
            seriesRecordset.addField(new FieldDef(TIME_STAMP, "long"));

            DeviceSerial deviceSerial = interfaceUtilizationData.getDeviceSerial();
            String interfaceName = interfaceUtilizationData.getInterfaceName();
            // The site cache is tested with get, so a device whose site resolves to null is looked
            // up again for each of its interfaces.
            String siteName = cacheDeviceSite.get(deviceSerial);
            // The service provider is resolved per interface and not cached, since it is keyed by
            // the device and interface pair.
            String serviceProvider = InterfaceHelperUtils.getServiceProviderForInterfaceEntityId(new InterfaceEntityId(deviceSerial, interfaceName), userDefinedEntityProperties);

            if (siteName == null) {
               siteName = SiteHelperUtils.getSiteForDevice(deviceSerial, userDefinedEntityProperties);
               cacheDeviceSite.put(deviceSerial, siteName);
            }

            InterfaceEntityId interfaceEntityId = new InterfaceEntityId(deviceSerial, interfaceName);
            // Both capacities are read in Kbps for this interface. They are only used in the
            // metadata built further down.
            Long inputCapacity = capacityService.getInputCapacityInKbps(interfaceEntityId);
            Long outputCapacity = capacityService.getOutputCapacityInKbps(interfaceEntityId);

            // containsKey is used here rather than a null check, so a device without DeviceInfo is
            // looked up once and its null host name is cached.
            if (!cacheDeviceName.containsKey(deviceSerial)) {
               DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
               String deviceName = deviceInfo != null ? deviceInfo.getHostName() : null;
               cacheDeviceName.put(deviceSerial, deviceName);
            }

            // Prepare Outbound datasets, and series records
            summaryWriter.setFieldValues(new Object[]{
                  OUTBOUND_UTILIZATION,
                  "Outbound",
                  interfaceUtilizationData.getOutboundUtilizationAvg(),
                  interfaceUtilizationData.getOutboundUtilization95(),
                  interfaceUtilizationData.getOutboundUtilization99(),
                  interfaceUtilizationData.getOutboundUtilizationPeak()
            });
            // The summary row is committed even when its time series is empty, so every interface
            // always gets exactly four summary rows in a fixed order. Series rows are added only
            // for non-empty series.
            summaryWriter.commit();
            if (!interfaceUtilizationData.getOutboundTimeseries().isEmpty()) {
               // Judging by the four calls, the first flag is true for inbound series and the
               // second for peak series. Here both are false, meaning outbound average.
               writeTimeSeriesData(seriesRecordset, interfaceUtilizationData, false, false, OUTBOUND_UTILIZATION);
            }

            summaryWriter.setFieldValues(new Object[]{
                  OUTBOUND_UTILIZATION_PEAK,
                  "Outbound",
                  interfaceUtilizationData.getPeakOutboundUtilizationAvg(),
                  interfaceUtilizationData.getPeakOutboundUtilization95(),
                  interfaceUtilizationData.getPeakOutboundUtilization99(),
                  interfaceUtilizationData.getPeakOutboundUtilizationPeak()
            });
            summaryWriter.commit();
            if (!interfaceUtilizationData.getPeakOutboundTimeseries().isEmpty()) {
               writeTimeSeriesData(seriesRecordset, interfaceUtilizationData, false, true, OUTBOUND_UTILIZATION_PEAK);
            }

            summaryWriter.setFieldValues(new Object[]{
                  INBOUND_UTILIZATION,
                  "Inbound",
                  interfaceUtilizationData.getInboundUtilizationAvg(),
                  interfaceUtilizationData.getInboundUtilization95(),
                  interfaceUtilizationData.getInboundUtilization99(),
                  interfaceUtilizationData.getInboundUtilizationPeak()
            });
            summaryWriter.commit();
            if (!interfaceUtilizationData.getInboundTimeseries().isEmpty()) {
               writeTimeSeriesData(seriesRecordset, interfaceUtilizationData, true, false, INBOUND_UTILIZATION);
            }

            summaryWriter.setFieldValues(new Object[]{
                  INBOUND_UTILIZATION_PEAK,
                  "Inbound",
                  interfaceUtilizationData.getPeakInboundUtilizationAvg(),
                  interfaceUtilizationData.getPeakInboundUtilization95(),
                  interfaceUtilizationData.getPeakInboundUtilization99(),
                  interfaceUtilizationData.getPeakInboundUtilizationPeak()
            });
            summaryWriter.commit();
            if (!interfaceUtilizationData.getPeakInboundTimeseries().isEmpty()) {
               writeTimeSeriesData(seriesRecordset, interfaceUtilizationData, true, true, INBOUND_UTILIZATION_PEAK);
            }

            // Build MetaData
            String deviceName = cacheDeviceName.get(deviceSerial);
            // Falls back to the serial string when no host name was found. For example, with no
            // DeviceInfo and interface eth0, the recordset is named "<serial> - eth0".
            deviceName = deviceName == null ? deviceSerial.getSerialString() : deviceName;
            String recordsetName = deviceName + " - " + interfaceName;
            // Metadata is built from the display name rather than the raw cached value, so it
            // carries the serial fallback as well.
            List<MetaDataResponse> recordsetMetadataList = getMetaDataResponses(deviceName, interfaceName, siteName, serviceProvider, inputCapacity, outputCapacity);

            // Each pair bundles the summary table, the time-series data, the display name and the
            // metadata for one interface.
            restReportRecordsetPairs.add(new RestReportRecordsetPair(summaryRecordset, seriesRecordset, recordsetName, recordsetMetadataList));
         }
      }
      return restReportRecordsetPairs;
   }


}
