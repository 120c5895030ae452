/*
 * Keeps, for each report type, a timeline of where report source data is cached: by report, or by
 * report and device. The timeline is stored as IPFIX options records in a long-term flow store,
 * and readers get it back as time ranges. Reading gathers the records of one data source and
 * groups them by report type, sorted by start time. It then appends the current setting, drops
 * periods older than the store's earliest packet, stretches the first record back to
 * Long.MIN_VALUE and drops types that hold only the default. Writing puts every remaining record
 * into one packet. Historical lookups merge the local source with each mount.
 */
package com.melritix.lanet.server.core.tech.netflow.systemcache.schema;

import com.melritix.commons.collection.CollectorUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.activator.NodeFlowStoreOptionsCarryOverActivator;
import com.melritix.lanet.server.core.tech.flow.data.packetbuilder.RawPacketBuilder;
import com.melritix.lanet.server.core.tech.flow.store.DataSource;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ReportSourceDataLocationPersistence {
  private static final Logger LOGGER = LogManager.getLogger();

  /** when no other information is available: default to reading from cache by report */
  public static final ReportSourceDataLocation DEFAULT_DATA_LOCATION = ReportSourceDataLocation.BY_REPORT;

  /**
   * Every read and write goes through this single band path, so the location records never mix
   * with other options data.
   */
  private static final BandPath<String, ExporterId> DATA_LOCATIONS_BAND_PATH = new BandPath<>(Path.root(), ExporterId.fromString("ReportSourceDataLocations"));

  private static final int DATA_LOCATION_OPTIONS_TEMPLATE_ID = 256;
  /**
   * Reads take the report type, start time and location fields by these same info elements, and
   * writes fill them in this order.
   */
  static final Template DATA_LOCATION_OPTIONS_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, DATA_LOCATION_OPTIONS_TEMPLATE_ID, true)
          .addFieldWithMaxLength(SnmpInfoElements.REPORT_TYPE, true)
          .addFieldWithMaxLength(SnmpInfoElements.DATE_TIME_MILLIS, true)
          .addFieldWithMaxLength(SnmpInfoElements.REPORT_SOURCE_DATA_LOCATION)
          .build();

  private ReportSourceDataLocationPersistence() {
  }

  /**
   * Uses the current wall-clock time as "now" for both the current-settings record and the query
   * window.
   */
  public static ImmutableMap<ReportTypeDto, ImmutableList<HistoricalReportSourceDataLocation>> getHistoricalReportSourceDataLocationMap(
          FlowStore longTermFlowStore, Set<ReportTypeDto> reportTypesStoredByDevice) throws FlowStoreException, InvalidDataException, NoSuchFieldException, IllegalArgumentException {
    long now = System.currentTimeMillis();
    return getHistoricalReportSourceDataLocationMap(longTermFlowStore, reportTypesStoredByDevice, now);
  }

  /**
   * Only the local data source is carried over. The anonymous task shares recordsMap between its
   * two methods, so read() must run before write(); otherwise write() receives a null map.
   */
  public static NodeFlowStoreOptionsCarryOverActivator.CarryOverTask getCarryOverTask(FlowStore longTermFlowStore, Set<ReportTypeDto> reportTypesStoredByDevice) {
    ValidationUtils.checkNull(longTermFlowStore);
    ValidationUtils.checkNull(reportTypesStoredByDevice);

    return new NodeFlowStoreOptionsCarryOverActivator.CarryOverTask() {
      private Map<ReportTypeDto, List<DataLocationRecord>> recordsMap;

      @Override
      public void read() throws Exception {
        // Records are timed at read time, but the packet gets the time later passed to write().
        long now = System.currentTimeMillis();
        recordsMap = readAndAugmentDataLocationRecordsMap(longTermFlowStore, DataSource.LOCAL, reportTypesStoredByDevice, now);
      }

      @Override
      public void write(long packetTimeMillis) throws Exception {
        writeDataLocationRecordsMap(longTermFlowStore, recordsMap, packetTimeMillis);
      }
    };
  }

  /**
   * A single range from Long.MIN_VALUE to Long.MAX_VALUE says that data at every time is read by
   * report.
   */
  public static HistoricalReportSourceDataLocation makeDefaultHistoricalDataLocation(DataSource dataSource) {
    ValidationUtils.checkNull(dataSource);
    return new HistoricalReportSourceDataLocation(dataSource, DEFAULT_DATA_LOCATION, Long.MIN_VALUE, Long.MAX_VALUE);
  }


  /**
   * Processes the local source first and then each mount, in getMounts order. The records of each
   * source become ranges, grouped by report type and then by source. A report type appears in the
   * result only if some source kept non-default records for it; defaults were removed while
   * reading. Within such a type, a source without records gets a full-time default range from
   * combineHistoricalReportSourceDataLocations.
   */
  static ImmutableMap<ReportTypeDto, ImmutableList<HistoricalReportSourceDataLocation>> getHistoricalReportSourceDataLocationMap(
          FlowStore longTermFlowStore, Set<ReportTypeDto> reportTypesStoredByDevice, long now) throws FlowStoreException, InvalidDataException, NoSuchFieldException, IllegalArgumentException {
    ValidationUtils.checkNull(longTermFlowStore);
    ValidationUtils.checkNull(reportTypesStoredByDevice);

    List<File> mountDirs = longTermFlowStore.getMounts();
    // LOCAL comes first, so in each combined list the local ranges come before those of any mount.
    List<DataSource> dataSources = Stream.concat(Stream.of(DataSource.LOCAL), mountDirs.stream().map(DataSource::forMount)).collect(Collectors.toList());
    Map<ReportTypeDto, Map<DataSource, List<HistoricalReportSourceDataLocation>>> resultMap = new HashMap<>();
    for (DataSource dataSource : dataSources) {
      Map<ReportTypeDto, List<DataLocationRecord>> reportTypeLocationsMap = readAndAugmentDataLocationRecordsMap(
              longTermFlowStore, dataSource, reportTypesStoredByDevice, now);
      for (Map.Entry<ReportTypeDto, List<DataLocationRecord>> entry : reportTypeLocationsMap.entrySet()) {
        ReportTypeDto reportType = entry.getKey();
        List<HistoricalReportSourceDataLocation> locations = toHistoricalReportSourceDataLocations(dataSource, entry.getValue());
        resultMap.computeIfAbsent(reportType, rt -> new HashMap<>())
                .computeIfAbsent(dataSource, ds -> new ArrayList<>())
                .addAll(locations);
      }
    }
    return resultMap.entrySet().stream().collect(ImmutableCollectors.toImmutableMap(
            Map.Entry::getKey,
            entry -> combineHistoricalReportSourceDataLocations(dataSources, entry.getValue())));
  }

  /**
   * Each range ends where the next record starts, and the last one ends at Long.MAX_VALUE. For
   * example, starts MIN (BY_REPORT) and 1000 (BY_REPORT_AND_DEVICE) give [MIN, 1000) and [1000,
   * MAX). The records must already be sorted by start time, as groupAndSortDataLocationRecords
   * returns them.
   */
  static ImmutableList<HistoricalReportSourceDataLocation> toHistoricalReportSourceDataLocations(DataSource dataSource,
                                                                                                List<DataLocationRecord> records) {
    ValidationUtils.checkNull(dataSource);
    ValidationUtils.checkNull(records);
    ImmutableListBuilder<HistoricalReportSourceDataLocation> locations = new ImmutableListBuilder<>(records.size());
    for (int i = 0; i < records.size(); i++) {
      DataLocationRecord record = records.get(i);
      ReportSourceDataLocation location = record.getDataLocation();
      long startMillis = record.getStartTimeMillis();
      long endMillis = i + 1 < records.size() ? records.get(i + 1).getStartTimeMillis() : Long.MAX_VALUE;

      locations.add(new HistoricalReportSourceDataLocation(dataSource, location, startMillis, endMillis));
    }

    return locations.freeze();
  }

  /**
   * Concatenates ranges in dataSources order, so the result lists local ranges first and then each
   * mount's.
   */
  private static ImmutableList<HistoricalReportSourceDataLocation> combineHistoricalReportSourceDataLocations(
          List<DataSource> dataSources, Map<DataSource, List<HistoricalReportSourceDataLocation>> dataSourceLocationsMap) {
    ValidationUtils.checkNull(dataSources);
    ValidationUtils.checkNull(dataSourceLocationsMap);
    ImmutableListBuilder<HistoricalReportSourceDataLocation> locations = new ImmutableListBuilder<>();
    for (DataSource dataSource : dataSources) {
      List<HistoricalReportSourceDataLocation> dataSourceLocations = dataSourceLocationsMap.get(dataSource);
      if (dataSourceLocations != null) {
        locations.addAll(dataSourceLocations);
      } else {
        /*
         * no records for this data source, so default all historical data
         * to DEFAULT_DATA_LOCATION
         */
        locations.add(makeDefaultHistoricalDataLocation(dataSource));
      }
    }
    return locations.freeze();
  }

  /**
   * Reads and writes in one step, using the same time both for the new record and for the packet.
   */
  static void performCarryOver(FlowStore longTermFlowStore, Set<ReportTypeDto> reportTypesStoredByDevice, long now) throws Exception {
    Map<ReportTypeDto, List<DataLocationRecord>> recordsMap = readAndAugmentDataLocationRecordsMap(longTermFlowStore, DataSource.LOCAL, reportTypesStoredByDevice, now);
    writeDataLocationRecordsMap(longTermFlowStore, recordsMap, now);
  }

  /**
   * The steps run in a fixed order. The current setting is appended before pruning, so a fresh
   * change survives. The first record is widened only after pruning, so the record that survives
   * covers all earlier time. Default-only types are removed last, after widening makes them equal
   * to an untouched type.
   */
  private static Map<ReportTypeDto, List<DataLocationRecord>> readAndAugmentDataLocationRecordsMap(
          FlowStore longTermFlowStore, DataSource dataSource, Set<ReportTypeDto> reportTypesStoredByDevice, long now)
          throws FlowStoreException, InvalidDataException, NoSuchFieldException, IllegalArgumentException {
    ValidationUtils.checkNull(longTermFlowStore);
    ValidationUtils.checkNull(dataSource);
    ValidationUtils.checkNull(reportTypesStoredByDevice);

    Long earliestTimeWithData = longTermFlowStore.queryPacketRangeStart();
    // With no packets in the store, the cut-off falls back to now, so only the last record
    // starting at or before now, and any later ones, remain.
    long removeBeforeTime = earliestTimeWithData != null ? earliestTimeWithData : now;

    List<DataLocationRecord> records = readDataLocationRecords(longTermFlowStore, dataSource, now);

    Map<ReportTypeDto, List<DataLocationRecord>> recordsMap = groupAndSortDataLocationRecords(records);
    // append a record for the current settings, if they differ from the last record
    updateDataLocationRecordsWithCurrentSettings(recordsMap, reportTypesStoredByDevice, now);
    // remove any old records that are for packets that no longer exist!
    removeDataLocationRecordsEndingBefore(recordsMap, removeBeforeTime);
    // make the first record start at the beginning of time
    extendFirstStartTimeBackwards(recordsMap);
    // remove any records that reflect the default state
    removeImpliedDataLocationRecords(recordsMap);

    return recordsMap;
  }

  /**
   * All report types are written together through writeDataLocationRecords, even when nothing is
   * left to add.
   */
  private static void writeDataLocationRecordsMap(FlowStore longTermFlowStore, Map<ReportTypeDto, List<DataLocationRecord>> recordsMap, long packetTimeMillis)
          throws FlowStoreException, InvalidDataException {
    List<DataLocationRecord> allRecords = new ArrayList<>();
    for (List<DataLocationRecord> records : recordsMap.values()) {
      // do not write default locations to disk
      if (records.size() == 1 && records.get(0).getDataLocation() == DEFAULT_DATA_LOCATION) {
        continue;
      }

      allRecords.addAll(records);
    }
    writeDataLocationRecords(longTermFlowStore, allRecords, packetTimeMillis);
  }

  /**
   * Later steps add, set and clear these lists in place, so they rely on the collector returning
   * modifiable lists.
   */
  static Map<ReportTypeDto, List<DataLocationRecord>> groupAndSortDataLocationRecords(List<DataLocationRecord> dataLocationRecords) {
    ValidationUtils.checkNull(dataLocationRecords);
    return dataLocationRecords.stream().collect(Collectors.groupingBy(DataLocationRecord::getReportType, CollectorUtils.toSortedList(Comparator.comparingLong(DataLocationRecord::getStartTimeMillis))));
  }

  private static void removeDataLocationRecordsEndingBefore(Map<ReportTypeDto, List<DataLocationRecord>> recordsMap, long timeMillis) {
    ValidationUtils.checkNull(recordsMap);
    recordsMap.values().forEach(records -> removeDataLocationRecordsEndingBefore(records, timeMillis));
  }

  /**
   * Keeps the last record that starts at or before timeMillis, because that record still covers
   * timeMillis, plus every later record. Example: starts [MIN, 100, 200, 300] with timeMillis 250
   * gives a first later index of 3 and removeUntil 2, which leaves [200, 300].
   */
  static void removeDataLocationRecordsEndingBefore(List<DataLocationRecord> records, long timeMillis) {
    ValidationUtils.checkNull(records);
    // find first record after timeMillis
    int removeUntil = IntStream.range(0, records.size())
            .filter(i -> records.get(i).getStartTimeMillis() > timeMillis)
            .findFirst().orElse(records.size()) - 1;

    // validate as positive number
    if (removeUntil > 0) {
      // A removeUntil of 0 or -1 means the first record already covers or follows timeMillis, so
      // nothing is cleared.
      records.subList(0, removeUntil).clear();
    }
  }

  private static void extendFirstStartTimeBackwards(Map<ReportTypeDto, List<DataLocationRecord>> recordsMap) {
    ValidationUtils.checkNull(recordsMap);
    for (List<DataLocationRecord> records : recordsMap.values()) {
      if (!records.isEmpty() && records.get(0).getStartTimeMillis() != Long.MIN_VALUE) {
        // Records are immutable, so the first entry is replaced by a copy with the new start.
        records.set(0, records.get(0).withStartTimeMillis(Long.MIN_VALUE));
      }
    }
  }

  private static void removeImpliedDataLocationRecords(Map<ReportTypeDto, List<DataLocationRecord>> recordsMap) {
    ValidationUtils.checkNull(recordsMap);
    // Removing from the values view also removes the matching map entries, so these report types
    // disappear from the map.
    recordsMap.values().removeIf(records -> records.size() == 1 && records.get(0).getDataLocation() == DEFAULT_DATA_LOCATION);
  }

  /**
   * Visits every ReportTypeDto, so each type ends up with at least one record even if the store
   * had none.
   */
  private static void updateDataLocationRecordsWithCurrentSettings(
          Map<ReportTypeDto, List<DataLocationRecord>> recordsMap, Set<ReportTypeDto> reportTypesStoredByDevice, long now) {
    ValidationUtils.checkNull(recordsMap);
    ValidationUtils.checkNull(reportTypesStoredByDevice);
    for (ReportTypeDto reportType : ReportTypeDto.values()) {
      List<DataLocationRecord> records = recordsMap.computeIfAbsent(reportType, type -> new ArrayList<>());

      if (records.isEmpty()) {
        /*
         * no records for this report type, so default all historical data
         * to DEFAULT_DATA_LOCATION
         */
        records.add(new DataLocationRecord(reportType, DEFAULT_DATA_LOCATION, Long.MIN_VALUE));
      }

      // A type found in reportTypesStoredByDevice wants BY_REPORT_AND_DEVICE, and any other type
      // wants BY_REPORT. A record is appended only when that differs from the last one. Example: a
      // stored-by-device type with no records becomes [MIN BY_REPORT, now BY_REPORT_AND_DEVICE].
      DataLocationRecord lastRecord = records.get(records.size() - 1);
      if (now > lastRecord.getStartTimeMillis()) {
        ReportSourceDataLocation location = reportTypesStoredByDevice.contains(reportType)
                ? ReportSourceDataLocation.BY_REPORT_AND_DEVICE
                : ReportSourceDataLocation.BY_REPORT;
        if (!location.equals(lastRecord.getDataLocation())) {
          records.add(new DataLocationRecord(reportType, location, now));
        }
      } else {
        // The records stay unchanged when now is not after the last start; %tc prints both
        // millisecond values as dates.
        LOGGER.warn(String.format("current time is before a historical record's time! clock seems to have gone "
                + "backwards (current time is %tc, historical record's time is %tc)", now,
                lastRecord.getStartTimeMillis()));
      }
    }
  }

  /**
   * Each flow-store should have exactly one 'ReportSourceDataLocations' in the options cache.
   *
   * <p>We maintain this invariant by writing all records in a single packet</p>
   */
  static List<DataLocationRecord> readDataLocationRecords(FlowStore longTermFlowStore, DataSource dataSource) throws InvalidDataException, NoSuchFieldException, IllegalArgumentException {
    return readDataLocationRecords(longTermFlowStore, dataSource, System.currentTimeMillis());
  }

  /**
   * Each flow-store should have exactly one 'ReportSourceDataLocations' in the options cache.
   *
   * <p>
   * We maintain this invariant by writing all records in a single packet
   * </p>
   */
  static List<DataLocationRecord> readDataLocationRecords(FlowStore longTermFlowStore, DataSource dataSource, long now)
          throws InvalidDataException, NoSuchFieldException, IllegalArgumentException {
    // First asks for records valid in the window [now, now + 1), including cached options records.
    // Only if that finds nothing does it query the band path with no time range.
    ValidationUtils.checkNull(longTermFlowStore);
    ValidationUtils.checkNull(dataSource);

    List<DataLocationRecord> records = new ArrayList<>();

    try (ResourceIterator<DataRecord> iter = longTermFlowStore.queryOptionsRecords(new FlowStoreQueryParams()
            .setDataSource(dataSource)
            .setBandPaths(DATA_LOCATIONS_BAND_PATH)
            .setTimeRange(now, now + 1)
            .setIncludeCachedOptionsRecords(true))) {
      while (iter.hasNext()) {
        records.add(extractDataLocationRecord(iter.next()));
      }
    }

    if (records.isEmpty()) {
      try (ResourceIterator<DataRecord> iter = longTermFlowStore.queryOptionsRecords(new FlowStoreQueryParams()
              .setDataSource(dataSource)
              .setBandPaths(DATA_LOCATIONS_BAND_PATH))) {
        while (iter.hasNext()) {
          records.add(extractDataLocationRecord(iter.next()));
        }
      }
    }

    return records;
  }

  /**
   * Report type and location are stored as numeric ids and converted back to enums through their
   * lookup methods.
   */
  private static DataLocationRecord extractDataLocationRecord(DataRecord record) throws InvalidDataException, NoSuchFieldException, IllegalArgumentException {
    int reportTypeId = record.readFieldValue(SnmpInfoElements.REPORT_TYPE);
    long startTimeMillis = record.readFieldValue(SnmpInfoElements.DATE_TIME_MILLIS).toEpochMillis();
    int locationId = record.readFieldValue(SnmpInfoElements.REPORT_SOURCE_DATA_LOCATION);

    ReportTypeDto reportType = ReportTypeDto.getEnumForReportTypeId(reportTypeId);
    ReportSourceDataLocation location = ReportSourceDataLocation.getEnumForLocationId(locationId);
    return new DataLocationRecord(reportType, location, startTimeMillis);
  }

  static void writeDataLocationRecords(FlowStore longTermFlowStore, List<DataLocationRecord> records, long packetTimeMillis) throws FlowStoreException, InvalidDataException {

    ValidationUtils.checkNull(longTermFlowStore);
    ValidationUtils.checkNull(records);

    // The template goes into the packet ahead of the data records that use it.
    RawPacketBuilder packetBuilder = RawPacketBuilder.create(FlowVersion.IPFIX, DATA_LOCATIONS_BAND_PATH, 0, 0, 0, packetTimeMillis);
    packetBuilder.add(DATA_LOCATION_OPTIONS_TEMPLATE);

    // One builder is reused for all records. Each loop sets all three fields again before
    // buildStruct, so no values carry over from the previous record.
    DataRecordBuilder recordBuilder = new DataRecordBuilder(DATA_LOCATION_OPTIONS_TEMPLATE, SnmpInfoElements.getInfoElementMap());
    for (DataLocationRecord record : records) {
      recordBuilder.addFieldValue(SnmpInfoElements.REPORT_TYPE.getId(), record.getReportType().getReportTypeId());
      recordBuilder.addFieldValue(SnmpInfoElements.DATE_TIME_MILLIS.getId(), new DateTime(record.getStartTimeMillis(), DateTime.TimeUnit.MILLIS));
      recordBuilder.addFieldValue(SnmpInfoElements.REPORT_SOURCE_DATA_LOCATION.getId(), record.getDataLocation().getLocationId());
      packetBuilder.add(recordBuilder.buildStruct());
    }

    longTermFlowStore.insertPackets(packetBuilder.getPackets());
  }

  @Immutable
  static final class DataLocationRecord {
    private final ReportTypeDto reportType;
    private final ReportSourceDataLocation dataLocation;
    private final long startTimeMillis;

    public DataLocationRecord(ReportTypeDto reportType, ReportSourceDataLocation dataLocation, long startTimeMillis) {
      ValidationUtils.checkNull(reportType);
      ValidationUtils.checkNull(dataLocation);
      this.reportType = reportType;
      this.dataLocation = dataLocation;
      this.startTimeMillis = startTimeMillis;
    }

    public ReportTypeDto getReportType() {
      return reportType;
    }

    public ReportSourceDataLocation getDataLocation() {
      return dataLocation;
    }

    public long getStartTimeMillis() {
      return startTimeMillis;
    }

    /**
     * Returns a new record instead of changing this one, which keeps the type immutable.
     */
    public DataLocationRecord withStartTimeMillis(long startTimeMillis) {
      return new DataLocationRecord(reportType, dataLocation, startTimeMillis);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof DataLocationRecord)) {
        return false;
      }
      DataLocationRecord dlr = (DataLocationRecord) o;
      return Objects.equals(reportType, dlr.reportType)
              && Objects.equals(dataLocation, dlr.dataLocation)
              && startTimeMillis == dlr.startTimeMillis;
    }

    @Override
    public int hashCode() {
      return Objects.hash(reportType, dataLocation, startTimeMillis);
    }

    @Override
    public String toString() {
      return "DataLocationRecord["
              + "reportType=" + reportType
              + ", dataLocation=" + dataLocation
              + ", startTimeMillis=" + startTimeMillis
              + ']';
    }
  }
}
