/*
 * Prepares the node's raw flow stores before other services use them. doStart reads every raw
 * store plus the SNMP template id manager, picks one write timestamp, and runs the carry-over
 * tasks in two passes: all reads, then all writes. It then builds a long-term store schema manager
 * from the store's historical report source data locations. That manager sits behind a delegating
 * wrapper, and a store listener swaps the wrapper's delegate whenever the long-term store's mounts
 * change. Only after this are the stores re-registered under their initialized ids.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.PreaggregationDefinition;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.netflow.report.field.KeyDefinition;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.devicestore.HistoricalDeviceInfoCarryOverTask;
import com.melritix.lanet.server.core.tech.flow.store.DataSource;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreEvent;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreListener;
import com.melritix.lanet.server.core.tech.flow.templatemgt.TemplateIdManager;
import com.melritix.lanet.server.core.tech.netflow.systemcache.schema.DelegatingLongTermStoreSchemaManager;
import com.melritix.lanet.server.core.tech.netflow.systemcache.schema.HistoricalReportSourceDataLocation;
import com.melritix.lanet.server.core.tech.netflow.systemcache.schema.LongTermStoreSchemaManager;
import com.melritix.lanet.server.core.tech.netflow.systemcache.schema.LongTermStoreSchemaManagerImpl;
import com.melritix.lanet.server.core.tech.netflow.systemcache.schema.ReportSourceDataLocationPersistence;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManagerImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class NodeFlowStoreOptionsCarryOverActivator extends AutoBundleActivator {

  private static final Logger LOGGER = LogManager.getLogger();

  @Override
  public boolean isRequestExclusiveStartLevel() {
    return true;
  }

  /**
   * Kept in a field, unlike the other stores, because doStop needs it to detach the listener.
   */
  private FlowStore longTermStore;
  /**
   * Holds the exact listener instance that was added, so that doStop can remove it.
   */
  private FlowStoreListener longTermStoreListener;

  /**
   * Report types whose source data locations are carried over and fed into the long-term store
   * schema manager.
   */
  private static final ImmutableSet<ReportTypeDto> LONG_TERM_STORE_REPORT_TYPES_STORED_BY_DEVICE = CollectionUtils.toImmutableSet(
      ReportTypeDto.COMBINED_APPLICATION,
      ReportTypeDto.TOP_CONVERSATIONS,
      ReportTypeDto.BANDWIDTH_UTILIZATION,
      ReportTypeDto.DSCP);
  static {
    // This runs when the class is initialized. An IllegalArgumentException here surfaces as an
    // ExceptionInInitializerError, so a bad entry in the set stops the class from loading rather
    // than failing at start.
    validateLongTermStoreReportTypesStoredByDevice(LONG_TERM_STORE_REPORT_TYPES_STORED_BY_DEVICE);
  }

  public NodeFlowStoreOptionsCarryOverActivator() {
    super(
        // Inject raw flow stores.
        sids(
            NodeServicesSids.RAW_SNMP_STORE_SID,
            NodeServicesSids.RAW_FLOW_STORE_SID,
            NodeServicesSids.RAW_ALERT_STORE_SID,
            NodeServicesSids.RAW_LONG_TERM_FLOW_STORE_SID,
            NodeServicesSids.SNMP_TEMPLATE_ID_MANAGER_SID),
        // Register initialized flow stores.
        sids(
            NodeServicesSids.INITIALIZED_SNMP_STORE_SID,
            NodeServicesSids.INITIALIZED_FLOW_STORE_SID,
            NodeServicesSids.INITIALIZED_ALERT_STORE_SID,
            NodeServicesSids.INITIALIZED_LONG_TERM_FLOW_STORE_SID,
            NodeServicesSids.LONG_TERM_STORE_SCHEMA_MANAGER_SID)
    );
  }

  @Override
  public void doStart(final BundleContext context) throws Exception {
    final FlowStore snmpStore = get(NodeServicesSids.RAW_SNMP_STORE_SID);
    final FlowStore flowStore = get(NodeServicesSids.RAW_FLOW_STORE_SID);
    final FlowStore alertStore = get(NodeServicesSids.RAW_ALERT_STORE_SID);
    longTermStore = get(NodeServicesSids.RAW_LONG_TERM_FLOW_STORE_SID);
    final TemplateIdManager templateIdManager = get(NodeServicesSids.SNMP_TEMPLATE_ID_MANAGER_SID);

    // Find the latest timestamp to write for all carry over entries.
    long writeTime = System.currentTimeMillis();
    // For example, with the clock at 1,000 and stores ending at 1,500, null and 800, writeTime
    // becomes 1,500. A store whose end query returns null is skipped, so writeTime is never
    // earlier than the current time or the newest stored packet end.
    for (FlowStore store : Arrays.asList(snmpStore, flowStore, alertStore, longTermStore)) {
      Long packetTimeEnd = store.queryPacketRangeEnd();
      if (packetTimeEnd != null) {
        writeTime = Long.max(writeTime, packetTimeEnd);
      }
    }

    // List carry over tasks.
    final List<CarryOverTask> tasks = Arrays.asList(
        // Carry over SNMP store schema version data.
        SnmpStoreSchemaVersionManagerImpl.getCarryOverTask(snmpStore, templateIdManager),

        // Carry over historical device information.
        new HistoricalDeviceInfoCarryOverTask(snmpStore, flowStore, alertStore, templateIdManager),

        // Carry over long-term store report source data locations.
        ReportSourceDataLocationPersistence.getCarryOverTask(
            longTermStore,
            LONG_TERM_STORE_REPORT_TYPES_STORED_BY_DEVICE));

    // Perform carry over in 2 steps:
    // 1. Read from existing flow stores.
    for (CarryOverTask task : tasks) {
      // Every task finishes reading before any task writes, so no read can see data written by
      // another task in this run. This matters because the SNMP store is shared by the first two
      // tasks.
      task.read();
    }
    // 2. Write carry over data.
    for (CarryOverTask task : tasks) {
      // All tasks write with the single writeTime computed above.
      task.write(writeTime);
    }

    // Create a long-term store schema manager from the historical report source data locations.
    final LongTermStoreSchemaManager delegate = createLongTermStoreSchemaManager(longTermStore);
    // Consumers get the wrapper rather than the delegate, so a replacement delegate reaches them
    // without the service being registered again.
    final DelegatingLongTermStoreSchemaManager longTermStoreSchemaManager = new DelegatingLongTermStoreSchemaManager(delegate);
    // Update long-term store schema manager when long-term store mounts change.
    longTermStoreListener = event -> {
      // Any exception from rebuilding is logged and swallowed. The wrapper keeps its previous
      // delegate, and the listener stays attached for later events.
      try {
        // Every other event type is ignored.
        if (event.getType() == FlowStoreEvent.Type.MOUNTS_CHANGED) {
          final LongTermStoreSchemaManager newDelegate = createLongTermStoreSchemaManager(longTermStore);
          longTermStoreSchemaManager.setDelegate(newDelegate);
        }
      } catch (Exception e) {
        LOGGER.error("failed to re-initialize long-term store schema manager upon mounts changed!", e);
      }
    };
    // The listener is attached before the stores are registered below, so a mount change from this
    // point on already refreshes the schema manager.
    longTermStore.addFlowStoreListener(longTermStoreListener);

    // Register initialized flow stores.
    register(snmpStore, NodeServicesSids.INITIALIZED_SNMP_STORE_SID);
    register(flowStore, NodeServicesSids.INITIALIZED_FLOW_STORE_SID);
    register(alertStore, NodeServicesSids.INITIALIZED_ALERT_STORE_SID);
    register(longTermStore, NodeServicesSids.INITIALIZED_LONG_TERM_FLOW_STORE_SID);
    register(longTermStoreSchemaManager, NodeServicesSids.LONG_TERM_STORE_SCHEMA_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    try {
      // Guards against a start that failed before the listener was added, in which case there is
      // nothing to remove.
      if (longTermStore != null && longTermStoreListener != null) {
        longTermStore.removeFlowStoreListener(longTermStoreListener);
      }
    } finally {
      // This runs even if removal throws, so a later start begins with cleared fields.
      longTermStore = null;
      longTermStoreListener = null;
    }
  }

  /**
   * Reads the map from report type to location history for the stored-by-device report types, logs
   * it, and wraps it in a new schema manager. It is called once at start and again by the listener
   * on each mount change.
   */
  private static LongTermStoreSchemaManager createLongTermStoreSchemaManager(final FlowStore longTermStore)
      throws InvalidDataException, FlowStoreException,
      com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {

    ValidationUtils.checkNull(longTermStore);

    final ImmutableMap<ReportTypeDto, ImmutableList<HistoricalReportSourceDataLocation>> historicalLocationsMap = ReportSourceDataLocationPersistence.getHistoricalReportSourceDataLocationMap(
        longTermStore, LONG_TERM_STORE_REPORT_TYPES_STORED_BY_DEVICE);

    // Logging happens on every rebuild, so each mount change leaves a record of the locations in
    // use.
    logLongTermStoreHistoricalLocations(historicalLocationsMap);

    return new LongTermStoreSchemaManagerImpl(
        LONG_TERM_STORE_REPORT_TYPES_STORED_BY_DEVICE,
        historicalLocationsMap);
  }

  /**
   * Logs one block per report type whose location history is more than just the default location.
   * Each type prints as its name and a colon, followed by one line per record, each line starting
   * with a newline and two spaces, for example "DSCP:\n  [MOUNT: k] ...". Blocks are separated by
   * newlines.
   */
  private static void logLongTermStoreHistoricalLocations(
      final ImmutableMap<ReportTypeDto, ImmutableList<HistoricalReportSourceDataLocation>> historicalLocationsMap) {

    ValidationUtils.checkNull(historicalLocationsMap);

    LOGGER.info("long-term flowstore data locations"
        + ":\n"
        + historicalLocationsMap.entrySet().stream()
            .filter(entry -> {
              final List<HistoricalReportSourceDataLocation> records = entry.getValue();
              // An entry is dropped only when it holds exactly one record at the default location,
              // compared by identity. The size test short-circuits, so get(0) is never reached on
              // an empty list, and an empty list is logged with its heading only.
              return records.size() != 1 || records.get(0).getDataLocation() != ReportSourceDataLocationPersistence.DEFAULT_DATA_LOCATION;
            })
            .map(entry -> {
              final ReportTypeDto reportType = entry.getKey();
              final List<HistoricalReportSourceDataLocation> records = entry.getValue();
              return reportType + ":" + records.stream()
                  .map(NodeFlowStoreOptionsCarryOverActivator::format)
                  .collect(Collectors.joining("\n  ", "\n  ", ""));
            })
            .collect(Collectors.joining("\n")));
  }

  /**
   * Renders a record as "[source] location - in time range [start, end) (from a to b)". It shows
   * both the raw millis and a readable form, and the end of the range is exclusive.
   */
  private static String format(final HistoricalReportSourceDataLocation location) {

    ValidationUtils.checkNull(location);

    final long startMillis = location.getStartTimeMillis();
    final long endMillis = location.getEndTimeMillis();
    // Long.MIN_VALUE and Long.MAX_VALUE mark open ends and print as words. Any other value prints
    // as date, time and milliseconds in the JVM default time zone; for example, 0 prints as
    // 1970-01-01 00:00:00.000 when that zone is UTC.
    final String startString = startMillis == Long.MIN_VALUE ? "start of time" : String.format("%tF %<tT.%<tL", startMillis);
    final String endString = endMillis == Long.MAX_VALUE ? "end of time" : String.format("%tF %<tT.%<tL", endMillis);

    return String.format("[%s] %s - in time range [%s, %s) (from %s to %s)",
        format(location.getDataSource()),
        location.getDataLocation(),
        startMillis,
        endMillis,
        startString,
        endString);
  }

  /**
   * Only MOUNT sources print their key as well; every other type prints as its type name alone.
   */
  private static String format(final DataSource dataSource) {

    ValidationUtils.checkNull(dataSource);

    switch (dataSource.getDataSourceType()) {
      case MOUNT:
        return "MOUNT: " + dataSource.getKey();
      default:
        return dataSource.getDataSourceType().toString();
    }
  }

  /**
   * Throws for the first report type that has no definition, or is not aggregated by device in
   * every preaggregation definition, or takes long-term source data from other report types. A
   * definition with no preaggregation definitions passes the device check, because allMatch on an
   * empty stream is true.
   */
  private static void validateLongTermStoreReportTypesStoredByDevice(
      final Collection<ReportTypeDto> reportTypes) throws IllegalArgumentException {

    ValidationUtils.checkNull(reportTypes);

    // A new configuration manager is created here just for this check.
    final ReportConfigurationManager reportConfigurationManager = new ReportConfigurationManager();
    for (ReportTypeDto reportType : reportTypes) {
      final ReportDefinition reportDefinition = reportConfigurationManager.getReportDefinition(reportType);

      // Report definition must exist.
      if (reportDefinition == null) {
        throw new IllegalArgumentException("can't find report definition for " + reportType);
      }

      // Report type must be aggregated by device.
      if (!reportDefinition.getPreaggregationDefinitions().stream().allMatch(NodeFlowStoreOptionsCarryOverActivator::isAggregatedByDevice)) {
        throw new IllegalArgumentException(String.format(
            "can't configure report %s to store report source data by device"
                + " (report data is not aggregated by device)",
            reportType));
      }

      // Report type must not depend on other report types for long-term source data.
      if (!reportDefinition.getLongTermSourceDataReportTypes().isEmpty()) {
        throw new IllegalArgumentException(String.format(
            "can't configure report %s to store report source data by device"
                + " (report depends on other report aggregations for source data: %s)",
            reportType, reportDefinition.getLongTermSourceDataReportTypes()));
      }
    }
  }

  /**
   * A preaggregation counts as by-device only when its path-resolution key template and every one
   * of its key definitions include the exporter id info element. With no key definitions, the
   * template check alone decides.
   */
  private static boolean isAggregatedByDevice(final PreaggregationDefinition preaggregationDefinition) {

    ValidationUtils.checkNull(preaggregationDefinition);

    // Top-level path-resolution aggregation must be by device.
    final PathResolutionFlexKeyMaker keyMaker = preaggregationDefinition.getPathResolutionFlexKeyMaker();
    if (!keyMaker.getKeyTemplate().hasInfoElementId(SnmpInfoElements.EXPORTER_ID.getId())) {
      return false;
    }

    // All key definitions must include device.
    for (KeyDefinition keyDefinition : preaggregationDefinition.getKeyDefinitions()) {
      // One key field carrying the exporter id is enough for a key definition to pass.
      if (!keyDefinition.getKeyFieldDefinitions().stream()
          .anyMatch(keyFieldDef -> keyFieldDef.getInfoElement().getId().equals(SnmpInfoElements.EXPORTER_ID.getId()))) {
        return false;
      }
    }

    return true;
  }

  /**
   * One unit of carry-over work. doStart calls read on every task first and then write with the
   * shared timestamp, so an implementation must keep what it read until write is called.
   */
  public interface CarryOverTask {

    default String getName() {
      // Defaults to the runtime class name of the implementation.
      return getClass().getName();
    }

    void read() throws Exception;

    void write(long writeTime) throws Exception;
  }
}
