/*
 * Builds the daily interface bandwidth report: for each interface in a query result, one recordset
 * with a row per day holding average, 95th percentile, 99th percentile and peak bandwidth for both
 * directions. The constructor fixes the query type to the daily summary, and getRequiredValidators
 * adds a check that the time range is at least seven days. makeRecordsetBuilder describes how the
 * columns are shown, while convertToRecordsetPair turns the query event into one named recordset
 * pair with metadata per interface. makeRecordset defines the column order that every row write
 * depends on. Site and device-name lookups are cached per device only for the length of one
 * conversion call.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.DateTimeUtils;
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
import com.melritix.lanet.commons.remote.dto.state.InterfaceBandwidthDailySummaryDataDto;
import com.melritix.lanet.commons.remote.dto.state.InterfaceSummaryDataDto;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolver;
import com.melritix.lanet.server.rest.RestReportRecordsetPair;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SpecificTimeRangeValidator;
import com.melritix.lanet.server.rest.reports.MetadataResponseType;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReportGenericMetadataResponse;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InterfaceBandwidthSummaryDailyReport extends InterfaceSummaryBaseReport {

  /**
   * Column names shared by makeRecordset and makeRecordsetBuilder, so each display schema finds
   * its column by the same string.
   */
  private static final String IN_AVG_BANDWIDTH = "InAvgBandwidth";
  private static final String IN_PEAK_BANDWIDTH = "InPeakBandwidth";
  private static final String IN_95TH_BANDWIDTH = "InNinetyFifthBandwidth";
  private static final String IN_99TH_BANDWIDTH = "InNinetyNinthBandwidth";
  private static final String OUT_95TH_BANDWIDTH = "OutNinetyFifthBandwidth";
  private static final String OUT_99TH_BANDWIDTH = "OutNinetyNinthBandwidth";
  private static final String OUT_AVG_BANDWIDTH = "OutAvgBandwidth";
  private static final String OUT_PEAK_BANDWIDTH = "OutPeakBandwidth";
  private static final String TIME_STAMP = "Timestamp";

  /**
   * Passing INTERFACE_BANDWIDTH_DAILY_SUMMARY to the base class selects the daily query whose
   * results convertToRecordsetPair expects.
   */
  public InterfaceBandwidthSummaryDailyReport(HistoricalDeviceInfoService historicalDeviceInfoService, SdfConfigManager configManager, QosQueryEngine qosQueryEngine, UserDefinedEntityProperties userDefinedEntityProperties, UserAccountManager userAccountManager, TimeFilterResolver timeFilterResolver, CapacityService capacityService) {
    super(historicalDeviceInfoService, configManager, qosQueryEngine, userDefinedEntityProperties, QosQueryType.INTERFACE_BANDWIDTH_DAILY_SUMMARY, userAccountManager, timeFilterResolver, capacityService);
  }

  @Override
  public List<ChartType> getSupportedChartTypes() {
    // Only aggregation charts are offered, which matches the single table of per-day rows built
    // below.
    return Collections.singletonList(ChartType.AGGREGATION);
  }

  @Override
  public List<ParameterValidator> getRequiredValidators() {
    // The daily range check is appended to the base class's validators, so the list returned by
    // super must accept additions.
    final List<ParameterValidator> validators = super.getRequiredValidators();
    validators.add(new SpecificTimeRangeValidator(timeRange -> {
      // toDays truncates, so 6 days and 23 hours gives 6 and is rejected, while exactly
      // 604,800,000 ms gives 7 and passes.
      final long amountOfDays = Duration.ofMillis(timeRange.getDuration()).toDays();
      return amountOfDays >= 7;
    }, "Invalid Time Range, Time Range must be a week or more for Daily Interface Bandwidth Summary Report."));
    return validators;
  }

  @Override
  protected RestReportRecordsetParser.Builder makeRecordsetBuilder() {

    // Rows are ordered by the day's timestamp, shown as a month/day/year label, and every
    // bandwidth column is displayed in kbps. Without a time zone parameter, day labels are
    // rendered in UTC.
    final ZoneOffset timezoneParam = getParameterValueForTypeOrNull(QueryParameterType.TIME_ZONE);
    final ZoneOffset timezoneOffset = timezoneParam != null ? timezoneParam : ZoneOffset.UTC;
    final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    // The Date converter receives the epoch millis stored in makeRecordset's long column, so with
    // UTC a value of 0 would show as 01/01/1970.
    return new RestReportRecordsetParser.Builder(TIME_STAMP, IN_AVG_BANDWIDTH, TIME_STAMP)
        .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<Long>(TIME_STAMP).displayName("Date").type("string")
            .stringConverter(time -> dateTimeFormatter.format(DateTimeUtils.convertMillisToDate(time, timezoneOffset))).build())
        .addFieldDisplaySchema(IN_AVG_BANDWIDTH, "In-Average Bandwidth", QosUnits.KILO_BITS_PER_SECOND.getDisplayName())
        .addFieldDisplaySchema(IN_95TH_BANDWIDTH, "In-95th Percentile", QosUnits.KILO_BITS_PER_SECOND.getDisplayName())
        .addFieldDisplaySchema(IN_99TH_BANDWIDTH, "In-99th Percentile", QosUnits.KILO_BITS_PER_SECOND.getDisplayName())
        .addFieldDisplaySchema(IN_PEAK_BANDWIDTH, "In-Peak Bandwidth", QosUnits.KILO_BITS_PER_SECOND.getDisplayName())
        .addFieldDisplaySchema(OUT_AVG_BANDWIDTH, "Out-Average Bandwidth", QosUnits.KILO_BITS_PER_SECOND.getDisplayName())
        .addFieldDisplaySchema(OUT_95TH_BANDWIDTH, "Out-95th Percentile", QosUnits.KILO_BITS_PER_SECOND.getDisplayName())
        .addFieldDisplaySchema(OUT_99TH_BANDWIDTH, "Out-99th Percentile", QosUnits.KILO_BITS_PER_SECOND.getDisplayName())
        .addFieldDisplaySchema(OUT_PEAK_BANDWIDTH, "Out-Peak Bandwidth", QosUnits.KILO_BITS_PER_SECOND.getDisplayName())
        .ascending(TIME_STAMP);
  }

  @Override
  protected List<RestReportRecordsetPair> convertToRecordsetPair(InterfacesSummaryEvent result) {
    // A null event is rejected before any lookup or recordset is created.
    ValidationUtils.checkNull(result);

    // Both caches are keyed by device serial, so interfaces on the same device share one site
    // lookup and one device-info lookup. The name cache also stores null results, which is why it
    // is tested with containsKey. The site cache is tested with get, so a device whose site
    // resolves to null is looked up again for each of its interfaces.
    final Map<DeviceSerial, String> cacheDeviceSite = new HashMap<>();
    final Map<DeviceSerial, String> cacheDeviceName = new HashMap<>();
    final List<InterfaceSummaryDataDto> allinterfaceSummaryData = result.getInterfaceSummaryData();
    final List<RestReportRecordsetPair> restReportRecordsetPairs = new ArrayList<>();

    for (final InterfaceSummaryDataDto interfaceSummaryData : allinterfaceSummaryData) {
      // Entries of any other DTO type are skipped and produce no recordset pair.
      if (interfaceSummaryData instanceof InterfaceBandwidthDailySummaryDataDto) {
        final InterfaceBandwidthDailySummaryDataDto interfaceBandwidthDailySummaryData = (InterfaceBandwidthDailySummaryDataDto) interfaceSummaryData;
        // Each interface gets its own recordsets and writer, so rows from different interfaces
        // never mix.
        final Recordset summaryRecordset = makeRecordset();
        final RecordWriter summaryWriter = summaryRecordset.createAppender();

        // Built with the same columns as the summary and handed to the pair without any rows
        // written here.
        final Recordset seriesRecordset = makeRecordset();

        final DeviceSerial deviceSerial = interfaceBandwidthDailySummaryData.getDeviceSerial();
        final String interfaceName = interfaceBandwidthDailySummaryData.getInterfaceName();

        String siteName = cacheDeviceSite.get(deviceSerial);
        // The service provider depends on the interface as well as the device, so it is not cached
        // and is looked up for every entry.
        String serviceProvider = InterfaceHelperUtils.getServiceProviderForInterfaceEntityId(new InterfaceEntityId(deviceSerial, interfaceName), userDefinedEntityProperties);

        if (siteName == null) {
          siteName = SiteHelperUtils.getSiteForDevice(deviceSerial, userDefinedEntityProperties);
          cacheDeviceSite.put(deviceSerial, siteName);
        }

        final InterfaceEntityId interfaceEntityId = new InterfaceEntityId(deviceSerial, interfaceName);
        // Capacities are read per interface in kbps and are only passed on to the metadata, not
        // written into rows.
        final Long inputCapacity = capacityService.getInputCapacityInKbps(interfaceEntityId);
        final Long outputCapacity = capacityService.getOutputCapacityInKbps(interfaceEntityId);

        if (!cacheDeviceName.containsKey(deviceSerial)) {
          final DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
          // A missing DeviceInfo leaves a null name, which is later replaced by the serial string.
          final String deviceName = deviceInfo != null ? deviceInfo.getHostName() : null;
          cacheDeviceName.put(deviceSerial, deviceName);
        }

        // Each of the eight series is turned into a map keyed by timestamp, so the loop below can
        // join them by day.
        final LinkedHashMap<Long, Number> inboundTimeSeries = createTimeSeriesMap(
            interfaceBandwidthDailySummaryData.getInboundTimeseries());
        final LinkedHashMap<Long, Number> inboundPeakTimeSeries = createTimeSeriesMap(
            interfaceBandwidthDailySummaryData.getInboundPeakTimeseries());
        final LinkedHashMap<Long, Number> outboundTimeSeries = createTimeSeriesMap(
            interfaceBandwidthDailySummaryData.getOutboundTimeseries());
        final LinkedHashMap<Long, Number> outboundPeakTimeSeries = createTimeSeriesMap(
            interfaceBandwidthDailySummaryData.getOutboundPeakTimeseries());
        final LinkedHashMap<Long, Number> inbound95TimeSeries = createTimeSeriesMap(
            interfaceBandwidthDailySummaryData.getInbound95Timeseries());
        final LinkedHashMap<Long, Number> inbound99TimeSeries = createTimeSeriesMap(
            interfaceBandwidthDailySummaryData.getInbound99Timeseries());
        final LinkedHashMap<Long, Number> outbound95TimeSeries = createTimeSeriesMap(
            interfaceBandwidthDailySummaryData.getOutbound95Timeseries());
        final LinkedHashMap<Long, Number> outbound99TimeSeries = createTimeSeriesMap(
            interfaceBandwidthDailySummaryData.getOutbound99Timeseries());

        // One row per day, keyed by the days present in the outbound average series
        for (final Map.Entry<Long, Number> outboundTimeSeriesEntry : outboundTimeSeries.entrySet()) {
          final Long time = outboundTimeSeriesEntry.getKey();
          // A day missing from one of the other series yields null for that column, and a day
          // present only in another series gets no row at all.
          final Number inboundBandwidth = inboundTimeSeries.get(time);
          final Number inboundPeakBandwidth = inboundPeakTimeSeries.get(time);
          final Number outboundBandwidth = outboundTimeSeriesEntry.getValue();
          final Number outboundPeakBandwidth = outboundPeakTimeSeries.get(time);
          final Number inbound95Percentile = inbound95TimeSeries.get(time);
          final Number inbound99Percentile = inbound99TimeSeries.get(time);
          final Number outbound95Percentile = outbound95TimeSeries.get(time);
          final Number outbound99Percentile = outbound99TimeSeries.get(time);
          // Arguments follow makeRecordset's field order: time, then inbound average, 95th, 99th
          // and peak, then the same four for outbound. Reordering either side puts values under
          // the wrong headings.
          summaryWriter.setFieldValues(
              time,
              inboundBandwidth, inbound95Percentile, inbound99Percentile, inboundPeakBandwidth,
              outboundBandwidth, outbound95Percentile, outbound99Percentile, outboundPeakBandwidth);
          // Commit appends the row; without it the values set for this day would not be kept.
          summaryWriter.commit();
        }

        String deviceName = cacheDeviceName.get(deviceSerial);
        // A device with no known host name is labelled by its serial string, so the name is never
        // null.
        deviceName = deviceName == null ? deviceSerial.getSerialString() : deviceName;
        // For example a device named core1 with interface Gi0/1 gives the recordset name "core1 -
        // Gi0/1".
        final String recordsetName = deviceName + " - " + interfaceName;
        List<MetaDataResponse> recordsetMetadataList = getMetaDataResponses(deviceName, interfaceName, siteName, serviceProvider,
            inputCapacity, outputCapacity);

        // immutableAdd returns a new list, so the result is reassigned; the warning tells readers
        // that the end date's day has no row.
        recordsetMetadataList = CollectionUtils.immutableAdd(recordsetMetadataList, new MetaDataResponse(MetadataResponseType.GENERIC.getFieldName(), new ReportGenericMetadataResponse("Warning", "The Bandwidth of given End Date will not be shown in this report.")));

        // One pair is added per daily DTO, in the order the query returned them.
        restReportRecordsetPairs.add(new RestReportRecordsetPair(summaryRecordset, seriesRecordset, recordsetName, recordsetMetadataList));
      }
    }
    return restReportRecordsetPairs;
  }

  /**
   * The field order here is the order setFieldValues relies on. The date is stored as epoch
   * millis and formatted only for display.
   */
  private static Recordset makeRecordset() {
    // A fresh recordset is created on every call, so summary and series recordsets never share
    // storage.
    final Recordset recordset = RecordsetProvider.getDefaultProvider().createRecordset();
    // The timestamp is the only long column and also the key of the primary index set below.
    recordset.addField(new FieldDef(TIME_STAMP, "long"));
    recordset.addField(new FieldDef(IN_AVG_BANDWIDTH, "float", true));
    recordset.addField(new FieldDef(IN_95TH_BANDWIDTH, "float", true));
    recordset.addField(new FieldDef(IN_99TH_BANDWIDTH, "float", true));
    recordset.addField(new FieldDef(IN_PEAK_BANDWIDTH, "float", true));
    recordset.addField(new FieldDef(OUT_AVG_BANDWIDTH, "float", true));
    recordset.addField(new FieldDef(OUT_95TH_BANDWIDTH, "float", true));
    recordset.addField(new FieldDef(OUT_99TH_BANDWIDTH, "float", true));
    recordset.addField(new FieldDef(OUT_PEAK_BANDWIDTH, "float", true));
    // Primary index on the day's timestamp. Display order is set separately by ascending(TIME_STAMP) in
    // makeRecordsetBuilder.
    recordset.setPrimaryIndex(IndexDef.createDescendingIndex("time", Collections.singletonList(TIME_STAMP), true));
    // The recordset is returned with columns and index but no rows; callers fill it through an
    // appender.
    return recordset;
  }

}
