/*
 * Counts stored alerts per aggregation key over one time range and returns the counts as flex data
 * entries. The constructor picks a key strategy: by trigger group for the GROUP technology,
 * otherwise by trigger name limited to that technology's trigger groups. call queries the alert
 * store with filters built from the request, resolves each record's trigger descriptor, tallies
 * matches per key, then encodes each key and its count as a two-field record. cancel may be called
 * from another thread; call checks the flag between records and between encoded keys, and returns
 * an empty list once it is set.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Sample;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertTechnology;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardNameMappings;
import com.melritix.lanet.commons.core.alerts.store.AlertQueryType;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerIdImpl;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.alert.store.AlertQueryFilter;
import com.melritix.lanet.commons.core.tech.alert.store.AlertStoreSchemaManager;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.syslog.SyslogSeverity;
import com.melritix.lanet.server.core.alerts.AlertsQueryRequest;
import com.melritix.lanet.server.core.nfstore.NFStoreIterable;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertAggregationTask implements Cancellable<List<FlexDataEntry>> {
  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Set by cancel and polled by call; atomic so that a cancel issued from another thread is seen
   * by the running loop.
   */
  private final AtomicBoolean isCancelled = new AtomicBoolean(false);
  private final AlertStoreManager alertStore;
  /**
   * Own copy of the trigger name to info element id mapping, used for name keys and for the
   * options mapper built at the end of call.
   */
  private final Map<String, InfoElementId> triggerMapping = new HashMap<>();

  private final AlertAggregationKey aggregationKey;

  private final long startTime;
  private final long endTime;

  private final List<DeviceSerial> deviceSerials;
  private final AlertTechnology alertTechnology;
  /**
   * Per-key counts from completed calls, exposed through getAggregationData; a cancelled call does
   * not add to it.
   */
  private HashMap<Long, FlexIntervalDataImpl> aggregateData = new HashMap<>();
  /**
   * Entries returned by call; each completed call appends to it and a cancellation clears it.
   */
  private final List<FlexDataEntry> flexDataEntries = new ArrayList<>();

  private final FlexFlowOptionsManager flexFlowOptionsManager = new FlexFlowOptionsManager();

  private final AlertsQueryRequest request;
  private final AlertsManager alertsManager;
  private final HistoricalDeviceInfoService historicalService;

  /**
   * Layout of each output record: the alert id field followed by the total flows field, matching
   * the key and count longs written per key in call.
   */
  private static final Template TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
      .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_ALERT))
      .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.TOTAL_FLOWS_EXP))
      .build();

  public AlertAggregationTask(AlertTechnology alertTechnology, AlertStoreManager alertStore, HistoricalDeviceInfoService historicalService,
                              AlertsManager alertsManager, List<DeviceSerial> deviceSerials, Map<String, InfoElementId> triggerMapping,
                              AlertsQueryRequest request,
                              long startTime, long endTime) {
    ValidationUtils.checkNull(alertTechnology);
    ValidationUtils.checkNull(alertStore);
    ValidationUtils.checkNull(deviceSerials);
    ValidationUtils.checkNull(triggerMapping);
    ValidationUtils.checkNull(historicalService);
    ValidationUtils.checkNull(alertsManager);
    ValidationUtils.checkNull(request);

    this.alertTechnology = alertTechnology;
    this.alertStore = alertStore;

    this.historicalService = historicalService;
    this.alertsManager = alertsManager;
    this.deviceSerials = deviceSerials;
    this.triggerMapping.putAll(triggerMapping);
    this.request = request;

    this.startTime = startTime;
    this.endTime = endTime;

    // GROUP counts every alert under its group's info element id; any other technology counts only
    // triggers in that technology's groups, keyed by trigger name.
    if (alertTechnology == AlertTechnology.GROUP) {
      aggregationKey = new AlertGroupAggregationKeyImpl(AlertsDashboardNameMappings.getTriggerGroupInfoElementIdMap());
    } else {
      final Set<TriggerGroup> triggerGroups = AlertsDashboardNameMappings.getTriggerGroupFromAlertTechnology(this.alertTechnology);
      aggregationKey = new AlertNameAggregationKeyImpl(triggerGroups, this.triggerMapping);
    }
  }

  @Override
  public void cancel() {
    isCancelled.set(true);
  }

  /**
   * Returns the field itself rather than a copy; it gains entries only after call finishes both
   * its iteration and encoding.
   */
  public Map<Long, FlexIntervalDataImpl> getAggregationData() {
    return aggregateData;
  }

  @Override
  public List<FlexDataEntry> call() {
    // Zero when debug is off; the final debug message is built by a supplier that log4j only runs
    // when debug is enabled, so the zero is then never used.
    final long debugExecutionTaskStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
    LOGGER.printf(Level.TRACE, "startTime: %tc, endTime: %tc", startTime, endTime);

    // Counts are built in this local map and copied to the field only after a full, uncancelled
    // run.
    final HashMap<Long, FlexIntervalDataImpl> aggregateData = new HashMap<>();

    final FlexAggregationAlgorithmDefinition flexAggregationDefinition = FlexAggregationAlgorithmDefinition.getEmptyDefinition();

    // Each enabled request option adds a query type; e.g. positive alerts plus a severity with
    // higher levels included yields POSITIVE, SEVERITY and SEVERITY_RANGE, and SEVERITY_RANGE is
    // only considered when a severity is set.
    final List<AlertQueryType> queryTypes = new ArrayList<>();
    if (request.isIncludePositiveAlerts()) {
      queryTypes.add(AlertQueryType.POSITIVE);
    }
    if (request.isIncludeNegativeAlerts()) {
      queryTypes.add(AlertQueryType.NEGATIVE);
    }
    if (!request.getTriggerIds().isEmpty()) {
      queryTypes.add(AlertQueryType.TYPE);
    }
    final SyslogSeverity severity = request.getSeverity();
    if (severity != null) {
      queryTypes.add(AlertQueryType.SEVERITY);
      if (request.isIncludeHigherSeverityLevels()) {
        queryTypes.add(AlertQueryType.SEVERITY_RANGE);
      }
    }
    // The same filter object narrows both the records and the templates the store query returns.
    final AlertQueryFilter filter = new AlertQueryFilter(queryTypes, request.getTriggerIds(), severity);

    final long traceExecutionIterationStartTime = LOGGER.isTraceEnabled() ? System.currentTimeMillis() : 0;
    // Store path resolved from the requested devices, bounded by the task's start and end times.
    final QueryPath queryPath = AlertStoreSchemaManager.resolveQueryPathForDevices(deviceSerials);
    FlowStoreQueryParams params = new FlowStoreQueryParams()
        .setQueryPath(queryPath)
        .setTimeRange(startTime, endTime)
        .setRecordFilter(filter)
        .setTemplateFilter(filter);

    final NFStoreIterable<Sample<String, DeviceSerial, DataRecord>> iterable = alertStore.retrieveAlertsIterable(params);
    try {
      final Iterator<Sample<String, DeviceSerial, DataRecord>> iterator = iterable.iterator();
      while (iterator.hasNext()) {
        // Checked before each record so a cancel stops the scan promptly; partial counts are
        // discarded, an empty list is returned, and the finally block still closes the store
        // iterable.
        if (isCancelled.get()) {
          final String range = (new Date(startTime)) + " - " + (new Date(endTime));
          LOGGER.info("[" + alertTechnology + ", " + range + "] Query cancelled.");
          flexDataEntries.clear();
          aggregateData.clear();

          return new ArrayList<>();
        }

        final Sample<String, DeviceSerial, DataRecord> sample = iterator.next();
        // Null samples from the iterator are skipped.
        if (sample == null) {
          continue;
        }

        TriggerDescriptor triggerDescriptor = null;

        // The alert id field holds the trigger name, which the alerts manager resolves to its
        // descriptor; an unknown trigger or an unreadable field is logged and leaves the
        // descriptor null, so that record is not counted.
        try {
          final String triggerName = sample.getValue().readFieldValue(SnmpInfoElements.ALERT_ID);
          final TriggerId triggerId = new TriggerIdImpl(triggerName);
          triggerDescriptor = alertsManager.getTriggerDescriptor(triggerId);
        } catch (NoSuchObjectException e) {
          LOGGER.error("Couldnt map the alert type in the manager", e);
        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
          LOGGER.error("Unable to read trigger id from alert record", e);
        }

        if (triggerDescriptor != null) {
          if (aggregationKey.filter(triggerDescriptor)) {
            // Triggers without a mapping share key -1; e.g. two alerts of a trigger mapped to id 5
            // and one unmapped alert in an accepted group give counts {5=2, -1=1}.
            Long key = aggregationKey.getKey(triggerDescriptor);

            FlexIntervalDataImpl keyRunningTotal = aggregateData.get(key);

            if (keyRunningTotal == null) {
              // Every bucket spans the whole query range, e.g. a one hour query gives an interval
              // of 3600000 ms.
              final long interval = endTime - startTime;
              keyRunningTotal = new FlexIntervalDataImpl(flexAggregationDefinition, false, interval);
              aggregateData.put(key, keyRunningTotal);
            }

            keyRunningTotal.addEntryCount();
          }
        }
      }
    } finally {
      // Closes the store iterable on normal exit, on the cancellation return and on any exception.
      iterable.close();
    }
    LOGGER.trace("executionTime iteration: \t{}", () -> System.currentTimeMillis() - traceExecutionIterationStartTime);

    List<FlexDataEntry> entries = new ArrayList<>();

    for (Map.Entry<Long, FlexIntervalDataImpl> aggregateDataEntry : aggregateData.entrySet()) {
      // Cancellation is also honoured while encoding, dropping the entries built so far.
      if (isCancelled.get()) {
        final String range = (new Date(startTime)) + " - " + (new Date(endTime));
        LOGGER.info("[" + alertTechnology + ", " + range + "] Query cancelled.");
        flexDataEntries.clear();
        aggregateData.clear();

        return new ArrayList<>();
      }

      Long index = aggregateDataEntry.getKey();

      // record layout: aggregation key followed by the alert count
      ImmutableByteBufferBuilder keyAndAggregateByteBuffer = new ImmutableByteBufferBuilder(16);
      keyAndAggregateByteBuffer.putLong(index);
      keyAndAggregateByteBuffer.putLong(aggregateDataEntry.getValue().getEntryCount());

      try {
        // Reads the 16 bytes back through TEMPLATE, stamped with endTime; a record that fails to
        // parse is logged and left out of the result, while the remaining keys are still encoded.
        DataRecord dataRecord = DataRecord.interpret(TEMPLATE, keyAndAggregateByteBuffer.freeze(), ReportingConstants.EMPTY_BAND_PATH, endTime, 0L);
        FlexDataEntry flexDataEntry = new FlexDataEntryImpl(dataRecord);
        entries.add(flexDataEntry);
      } catch (InvalidDataException e) {
        LOGGER.error("unable to create flex key for aggregation", e);
      }
    }

    // Results reach the instance fields only after every key has been encoded.
    flexDataEntries.addAll(entries);

    this.aggregateData.putAll(aggregateData);

    // Builds a trigger name to info element id string map and registers it for the alert field
    // across all flow technologies in this task's options manager.
    HashMap<String, String> mappingMap = new HashMap<>();
    for (Map.Entry<String, InfoElementId> mappingIdEntry : triggerMapping.entrySet()) {
      mappingMap.put(mappingIdEntry.getKey(), String.valueOf(mappingIdEntry.getValue().getValue()));
    }
    final FlexFlowOptionsMapper mapper = new FlexFlowOptionsMapper(SnmpInfoElements.LIVEACTION_ALERT.getId(), mappingMap);

    flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.LIVEACTION_ALERT.getId(), mapper);

    // Reports the total task time, covering both the store iteration and the encoding.
    LOGGER.debug(() -> "[" + request.getAlertTechnology() + "] executionTime task: \t" + (System
        .currentTimeMillis() - debugExecutionTaskStartTime) + ", time: " + new Date(startTime) + "-" + new Date(endTime));

    return flexDataEntries;
  }
}
