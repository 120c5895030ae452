/*
 * Builds the overall interface bandwidth report: for each interface in a query result, a summary
 * recordset with one Outbound and one Inbound row of average, 95th percentile, 99th percentile and
 * peak bandwidth. A separate series recordset is filled per direction by the base class's
 * writeTimeSeriesData when that direction's timeseries is non-empty. makeRecordsetBuilder gives
 * the columns display names and kbps units and charts the average bandwidth column. Site and
 * device-name lookups are cached per device within one conversion call, and each pair is named
 * after the device and interface.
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
import com.melritix.lanet.commons.domain.QosUnits;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.dto.state.InterfaceBandwidthSummaryDataDto;
import com.melritix.lanet.commons.remote.dto.state.InterfaceSummaryDataDto;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolver;
import com.melritix.lanet.server.rest.RestReportRecordsetPair;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InterfaceBandwidthSummaryReport extends InterfaceSummaryBaseReport {

  /**
   * Column names shared by the recordsets in convertToRecordsetPair and the display schemas in
   * makeRecordsetBuilder.
   */
  private static final String INTERFACE_BANDWIDTH = "InterfaceBandwidth";
  private static final String INTERFACE_BANDWIDTH95 = "InterfaceBandwidth95";
  private static final String INTERFACE_BANDWIDTH99 = "InterfaceBandwidth99";
  private static final String INTERFACE_PEAK_BANDWIDTH = "InterfacePeakBandwidth";
  private static final String TIME_STAMP = "Timestamp";

  public InterfaceBandwidthSummaryReport(HistoricalDeviceInfoService historicalDeviceInfoService, SdfConfigManager configManager, QosQueryEngine qosQueryEngine, UserDefinedEntityProperties userDefinedEntityProperties, UserAccountManager userAccountManager, TimeFilterResolver timeFilterResolver, CapacityService capacityService) {
    // Passing INTERFACE_BANDWIDTH_SUMMARY to the base class selects the query whose DTOs are cast
    // in convertToRecordsetPair.
    super(historicalDeviceInfoService, configManager, qosQueryEngine, userDefinedEntityProperties, QosQueryType.INTERFACE_BANDWIDTH_SUMMARY, userAccountManager, timeFilterResolver, capacityService);
  }

  @Override
  protected RestReportRecordsetParser.Builder makeRecordsetBuilder() {

    // The Direction column gets only a name, with no display name or units, since it holds the
    // labels Outbound and Inbound.
    final RecordsetFieldDisplaySchema<String> directionSchema = new RecordsetFieldDisplaySchema.Builder<String>("Direction")
        .build();

    final RecordsetFieldDisplaySchema<Float> bandwidthSchema = new RecordsetFieldDisplaySchema.Builder<Float>(INTERFACE_BANDWIDTH)
        .displayName("Interface Bandwidth")
        .units(QosUnits.KILO_BITS_PER_SECOND.getDisplayName())
        .build();

    final RecordsetFieldDisplaySchema<Float> bandwidthSchema95 = new RecordsetFieldDisplaySchema.Builder<Float>(INTERFACE_BANDWIDTH95)
        .displayName("95th Percentile Bandwidth")
        .units(QosUnits.KILO_BITS_PER_SECOND.getDisplayName())
        .build();

    final RecordsetFieldDisplaySchema<Float> bandwidthSchema99 = new RecordsetFieldDisplaySchema.Builder<Float>(INTERFACE_BANDWIDTH99)
        .displayName("99th Percentile Bandwidth")
        .units(QosUnits.KILO_BITS_PER_SECOND.getDisplayName())
        .build();

    final RecordsetFieldDisplaySchema<Float> peakBandwidthSchema = new RecordsetFieldDisplaySchema.Builder<Float>(INTERFACE_PEAK_BANDWIDTH)
        .displayName("Interface Peak Bandwidth")
        .units(QosUnits.KILO_BITS_PER_SECOND.getDisplayName())
        .build();

    // The field names given here must match the columns created in convertToRecordsetPair. The
    // table chart is driven by the average bandwidth column, not by the percentile or peak
    // columns.
    return new RestReportRecordsetParser.Builder(TIME_STAMP, INTERFACE_BANDWIDTH, "Direction")
        .addFieldDisplaySchema(directionSchema)
        .addFieldDisplaySchema(bandwidthSchema)
        .addFieldDisplaySchema(bandwidthSchema95)
        .addFieldDisplaySchema(bandwidthSchema99)
        .addFieldDisplaySchema(peakBandwidthSchema)
        .tableChartByField(INTERFACE_BANDWIDTH);
  }

  @Override
  protected List<RestReportRecordsetPair> convertToRecordsetPair(InterfacesSummaryEvent result) {
    // A null event is rejected before any lookup or recordset is created.
    ValidationUtils.checkNull(result);

    // Caches live only for this call and are keyed by device serial, so several interfaces on one
    // device trigger one site lookup and one device-info lookup. The name cache stores null too
    // and is tested with containsKey, while a null site is looked up again each time.
    final Map<DeviceSerial, String> cacheDeviceSite = new HashMap<>();
    final Map<DeviceSerial, String> cacheDeviceName = new HashMap<>();
    final List<InterfaceSummaryDataDto> allinterfaceBandwidthData = result.getInterfaceSummaryData();
    final List<RestReportRecordsetPair> restReportRecordsetPairs = new ArrayList<>();

    for (final InterfaceSummaryDataDto interfaceSummaryData : allinterfaceBandwidthData) {
      // Every entry must be an InterfaceBandwidthSummaryDataDto; any other type makes this cast
      // throw ClassCastException.
      final InterfaceBandwidthSummaryDataDto interfaceBandwidthData = (InterfaceBandwidthSummaryDataDto) interfaceSummaryData;
      final Recordset summaryRecordset = RecordsetProvider.getDefaultProvider().createRecordset();

      // Column order here is the order setFieldValues relies on: direction, average, 95th, 99th,
      // peak.
      summaryRecordset.addField(new FieldDef("Direction", "string"));
      summaryRecordset.addField(new FieldDef(INTERFACE_BANDWIDTH, "float"));
      summaryRecordset.addField(new FieldDef(INTERFACE_BANDWIDTH95, "float", true));
      summaryRecordset.addField(new FieldDef(INTERFACE_BANDWIDTH99, "float", true));
      summaryRecordset.addField(new FieldDef(INTERFACE_PEAK_BANDWIDTH, "float", true));

      final RecordWriter summaryWriter = summaryRecordset.createAppender();

      // Per-sample rows go into this recordset, with device, interface, direction, bandwidth and
      // timestamp columns, and are filled by writeTimeSeriesData.
      final Recordset seriesRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
      seriesRecordset.addField(new FieldDef("Device", "DeviceSerial"));
      seriesRecordset.addField(new FieldDef("Interface", "string"));
      seriesRecordset.addField(new FieldDef("Direction", "string"));
      seriesRecordset.addField(new FieldDef(INTERFACE_BANDWIDTH, "float"));
      seriesRecordset.addField(new FieldDef(TIME_STAMP, "long"));

      final DeviceSerial deviceSerial = interfaceBandwidthData.getDeviceSerial();
      final String interfaceName = interfaceBandwidthData.getInterfaceName();
      String siteName = cacheDeviceSite.get(deviceSerial);
      // The service provider depends on the interface, so it is looked up for every entry rather
      // than cached.
      String serviceProvider = InterfaceHelperUtils.getServiceProviderForInterfaceEntityId(new InterfaceEntityId(deviceSerial, interfaceName), userDefinedEntityProperties);

      if (siteName == null) {
        siteName = SiteHelperUtils.getSiteForDevice(deviceSerial, userDefinedEntityProperties);
        cacheDeviceSite.put(deviceSerial, siteName);
      }

      final InterfaceEntityId interfaceEntityId = new InterfaceEntityId(deviceSerial, interfaceName);
      // Capacities in kbps are only passed on to the metadata, not written into either recordset.
      final Long inputCapacity = capacityService.getInputCapacityInKbps(interfaceEntityId);
      final Long outputCapacity = capacityService.getOutputCapacityInKbps(interfaceEntityId);

      if (!cacheDeviceName.containsKey(deviceSerial)) {
        final DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
        final String deviceName = deviceInfo != null ? deviceInfo.getHostName() : null;
        cacheDeviceName.put(deviceSerial, deviceName);
      }

      // The summary always gets exactly two rows, Outbound first and Inbound second, even when the
      // timeseries are empty.
      summaryWriter.setFieldValues("Outbound", interfaceBandwidthData.getOutBandwidth(), interfaceBandwidthData.getOutPercentile95(),
          interfaceBandwidthData.getOutPercentile99(), interfaceBandwidthData.getOutPeakBandwidth());
      summaryWriter.commit();
      // Series rows are written only for a direction that has samples, so an interface with no
      // samples yields an empty series recordset.
      if (!interfaceBandwidthData.getOutboundTimeseries().isEmpty()) {
        writeTimeSeriesData(seriesRecordset, interfaceBandwidthData, false, false, "Outbound");
      }

      summaryWriter.setFieldValues("Inbound", interfaceBandwidthData.getInBandwidth(), interfaceBandwidthData.getInPercentile95(),
          interfaceBandwidthData.getInPercentile99(), interfaceBandwidthData.getInPeakBandwidth());
      summaryWriter.commit();
      if (!interfaceBandwidthData.getInboundTimeseries().isEmpty()) {
        // The first boolean is true for the inbound call and false for the outbound call, which
        // picks the direction's samples.
        writeTimeSeriesData(seriesRecordset, interfaceBandwidthData, true, false, "Inbound");
      }

      String deviceName = cacheDeviceName.get(deviceSerial);
      // A device with no known host name is labelled by its serial string, giving for example
      // "SERIAL - eth0" as the recordset name.
      deviceName = deviceName == null ? deviceSerial.getSerialString() : deviceName;
      final String recordsetName = deviceName + " - " + interfaceName;
      final List<MetaDataResponse> recordsetMetadataList = getMetaDataResponses(deviceName, interfaceName, siteName, serviceProvider,
          inputCapacity, outputCapacity);
      // One pair is added per DTO, in the order the query returned them.
      restReportRecordsetPairs.add(new RestReportRecordsetPair(summaryRecordset, seriesRecordset, recordsetName, recordsetMetadataList));
    }

    return restReportRecordsetPairs;
  }

}
