/*
 * Collects positive alerts from the alert store over one fixed time window, sums them per key, and
 * turns the sums into flex data entries. The constructor fixes the list of devices to query. It
 * also registers a mapper from status priorities to display names. call runs
 * queryAndAggregateAlertData, which streams alert samples, turns each into a trigger descriptor,
 * groups it under the key from createKey and passes it to aggregateData. parseAggregatedData then
 * builds the output from those totals. Subclasses supply the keys, the aggregation, the output
 * template and the parsing, while cancel can stop the stream loop from another thread.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Sample;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.store.AlertQueryType;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.alert.store.AlertQueryFilter;
import com.melritix.lanet.commons.core.tech.alert.store.AlertStoreSchemaManager;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.filter.RecordFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.NFStoreIterable;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreUtils;
import com.melritix.lanet.server.core.tech.flow.filter.AndRecordFilter;
import com.melritix.lanet.server.core.tech.flow.filter.InterfaceQueryFilter;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class NxDashboardAggregationTask<T> implements Cancellable<List<FlexDataEntry>> {
   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * Set by cancel and read once per sample in the query loop; being atomic, a cancel from another
    * thread is seen by the loop.
    */
   private final AtomicBoolean isCancelled = new AtomicBoolean(false);
   private final AlertStoreManager alertStore;
   private final SdfConfigManager configManager;
   private final AlertsManager alertsManager;
   private final HistoricalDeviceInfoService historicalService;
   private final StatusIndicatorFactory statusIndicatorFactory;
   private final List<DeviceSerial> devicesSerialsToQueryFor;
   private final long startTime;
   private final long endTime;
   /**
    * The template, the info element map and the aggregation definition are each filled on the
    * first call to their getter and reused after that.
    */
   private Template template;
   private Map<InfoElementId, InfoElement<?>> infoElementMap;
   private FlexAggregationAlgorithmDefinition flexAggregationDefinition;
   /**
    * Serials of every band whose sample had a trigger descriptor and a non-null key; nothing in
    * this class ever clears it.
    */
   private final Set<DeviceSerial> deviceSerialsWithAlerts;
   /**
    * Device serial to interface indexes; an empty map means no interface restriction, both for the
    * device list and for the record filter.
    */
   private final Map<DeviceSerial, Set<Integer>> serialToIfIndexMap;

   private final FlexFlowOptionsManager flexFlowOptionsManager = new FlexFlowOptionsManager();

   public NxDashboardAggregationTask(final AlertStoreManager alertStore, final HistoricalDeviceInfoService historicalService,
                                     final AlertsManager alertsManager,
                                     final SdfConfigManager configManager,
                                     final HierarchyMonitorModel hierarchyModel,
                                     final Set<DeviceSerial> viewableDeviceSerials,
                                     final long startTime,
                                     final long endTime,
                                     final Map<DeviceSerial, Set<Integer>> serialToIfIndexMap) {
      ValidationUtils.checkNull(alertStore);
      ValidationUtils.checkNull(historicalService);
      ValidationUtils.checkNull(alertsManager);
      ValidationUtils.checkNull(hierarchyModel);
      ValidationUtils.checkNull(serialToIfIndexMap);

      this.alertStore = alertStore;
      this.alertsManager = alertsManager;
      this.historicalService = historicalService;
      this.configManager = configManager;
      this.statusIndicatorFactory = new StatusIndicatorFactory(hierarchyModel);
      this.startTime = startTime;
      this.endTime = endTime;
      // With no viewable set, every device the config manager reports is queried; otherwise a copy
      // of the set is used, so the retainAll below never touches the caller's set.
      if (viewableDeviceSerials == null) {
         this.devicesSerialsToQueryFor = this.configManager.getDeviceSerials();
      } else {
         this.devicesSerialsToQueryFor = new ArrayList<>(viewableDeviceSerials);
      }

      // Example: viewable serials {A, B, C} and map keys {B, D} leave [B]; an empty map leaves the
      // list unchanged.
      if (!serialToIfIndexMap.isEmpty()) {
         this.devicesSerialsToQueryFor.retainAll(serialToIfIndexMap.keySet());
      }
      this.serialToIfIndexMap = serialToIfIndexMap;
      this.deviceSerialsWithAlerts = new HashSet<>();
      // Maps each status priority to its display name for the mapped status field
      HashMap<String, String> statusMappingMap = new HashMap<>();
      statusMappingMap = new HashMap<>();
      // Keys are priorities turned into strings, so a status with priority 2 maps "2" to its
      // display name for the mapped status field.
      for (StatusIndicator statusIndicator : StatusIndicator.values()) {
         statusMappingMap.put(String.valueOf(statusIndicator.getPriority()), statusIndicator.getDisplayName());
      }
      FlexFlowOptionsMapper<?> statusMapper = new FlexFlowOptionsMapper(SnmpInfoElements.LIVEACTION_STATUS_MAPPED.getId(), statusMappingMap);
      // Registered under the display name of FlowTechnologyType.ALL, so the mapping is looked up
      // under that technology name.
      flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.LIVEACTION_STATUS_MAPPED.getId(), statusMapper);
   }

   public List<DeviceSerial> getDevicesSerialsToQueryFor() {
      return devicesSerialsToQueryFor;
   }

   /**
    * Intersection of the devices configured on this node with the devices to query; a new set is
    * built on each call, so callers may change it.
    */
   protected Set<DeviceSerial> getDeviceSerialsToQueryForOnNode() {
      Set<DeviceSerial> nodeDeviceSerials = new HashSet<>(configManager.getDeviceSerials());
      nodeDeviceSerials.retainAll(getDevicesSerialsToQueryFor());
      return nodeDeviceSerials;
   }

   @Override
   public List<FlexDataEntry> call() {
      // The clock is read only when debug is on, and the elapsed times are passed as suppliers, so
      // the subtraction runs only if the debug line is written.
      long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
      LOGGER.printf(Level.DEBUG, "startTime: %tc, endTime: %tc", startTime, endTime);
      // If the task was cancelled, the partial totals gathered so far are still parsed and
      // returned.
      final Map<T, FlexIntervalDataImpl> aggregateData = queryAndAggregateAlertData();
      LOGGER.debug("executionTime iteration: \t{}", () -> System.currentTimeMillis() - debugStartTime);

      List<FlexDataEntry> entries = parseAggregatedData(aggregateData);
      LOGGER.debug("executionTime full task: \t{}", () -> System.currentTimeMillis() - debugStartTime);
      return entries;
   }

   /**
    * Without an interface restriction the alert filter is used alone; otherwise a record must pass
    * both the alert filter and the interface filter.
    */
   protected RecordFilter getRecordFilter() {
      AlertQueryFilter filter = getAlertQueryFilter();
      if (serialToIfIndexMap.isEmpty()) {
         return filter;
      }
      return new AndRecordFilter(filter, new InterfaceQueryFilter(serialToIfIndexMap));
   }

   /**
    * The template filter never carries the interface restriction, only the alert type filter.
    */
   protected TemplateFilter getTemplateFilter() {
      return getAlertQueryFilter();
   }

   /**
    * Selects only POSITIVE alerts, with an empty second list and a null third argument.
    */
   private AlertQueryFilter getAlertQueryFilter() {
      final List<AlertQueryType> queryTypes = new ArrayList<>();
      queryTypes.add(AlertQueryType.POSITIVE);
      return new AlertQueryFilter(queryTypes, new ArrayList<>(), null);
   }

   protected Map<T, FlexIntervalDataImpl> queryAndAggregateAlertData() {

      long debugAlertTime = 0L;
      long debugAggregateTime = 0L;
      long alertCount = 0;
      final Map<T, FlexIntervalDataImpl> aggregateData = new HashMap<>();

      // The query path is resolved from the whole device list fixed in the constructor.
      QueryPath queryPath = AlertStoreSchemaManager.resolveQueryPathForDevices(devicesSerialsToQueryFor);
      FlowStoreQueryParams params = new FlowStoreQueryParams()
            .setQueryPath(queryPath)
            .setTimeRange(startTime, endTime)
            .setRecordFilter(getRecordFilter())
            .setTemplateFilter(getTemplateFilter());
      // The iterable is closed in the finally block, even if iteration, decoding or a subclass's
      // aggregation throws.
      NFStoreIterable<Sample<String, DeviceSerial, DataRecord>> iterable = this.alertStore.retrieveAlertsIterable(params);
      try {
      Iterator<Sample<String, DeviceSerial, DataRecord>> iterator = iterable.iterator();
      // Cancellation is checked before each sample, so a sample already being processed still
      // finishes.
      while (iterator.hasNext() && !isCancelled.get()) {
         Sample<String, DeviceSerial, DataRecord> sample = iterator.next();
         // Null samples are skipped and not counted.
         if (sample == null) {
            continue;
         }

         final long alertStart = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
         TriggerDescriptor alertTriggerDescriptor = null;
         try {
            // A decoding failure is logged and then handled like a missing descriptor: the sample
            // is skipped.
            alertTriggerDescriptor = AlertStoreUtils.getTriggerDescriptor(sample.getValue(), this.alertsManager, this.historicalService);
         } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
            LOGGER.error("Unable to create alert trigger descriptor", e);
         }
         if (LOGGER.isDebugEnabled()) {
            debugAlertTime += (System.currentTimeMillis() - alertStart);
         }
         if (alertTriggerDescriptor == null) {
            continue;
         }
         // alertCount includes samples whose key later turns out null, so it can exceed the number
         // of aggregated samples.
         alertCount++;
         final T key = createKey(sample);
         // A null key keeps the sample out of both the totals and deviceSerialsWithAlerts.
         if (key == null) {
            continue;
         }
         this.deviceSerialsWithAlerts.add(sample.getBand());
         FlexIntervalDataImpl keyRunningTotal = aggregateData.get(key);
         if (keyRunningTotal == null) {
            // Each new total covers the whole window, e.g. a start of 1000 and an end of 4000 give
            // an interval of 3000, and all totals share one cached definition.
            final long interval = endTime - startTime;
            keyRunningTotal = new FlexIntervalDataImpl(getCachedAggregationDefinition(), false, interval);
            aggregateData.put(key, keyRunningTotal);
         }

         final long aggregateStart = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
         aggregateData(keyRunningTotal, alertTriggerDescriptor);
         if (LOGGER.isDebugEnabled()) {
            debugAggregateTime += (System.currentTimeMillis() - aggregateStart);
         }
      }
      } finally {
         iterable.close();
      }

      LOGGER.debug("alertCount: {}", alertCount);
      LOGGER.debug("executionTime alert creation: \t{}", debugAlertTime);
      LOGGER.debug("executionTime aggregation time: \t{}", debugAggregateTime);

      return aggregateData;
   }

   @Override
   public void cancel() {
      LOGGER.debug("cancelled");
      isCancelled.set(true);
   }

   public FlexFlowOptionsManager getFlexFlowOptionsManager() {
      return flexFlowOptionsManager;
   }

   public long getStartTime() {
      return startTime;
   }

   public long getEndTime() {
      return endTime;
   }

   /**
    * Reached through getOutputTemplate, which caches it; getOutputTemplateInfoElementIdMap also
    * calls it directly the first time it runs.
    */
   protected abstract Template createOutputTemplate();

   /**
    * Called once per sample that has a descriptor and a key, with the running total already
    * created for that key.
    */
   protected abstract void aggregateData(FlexIntervalDataImpl intervalData, TriggerDescriptor triggerDescriptor);

   /**
    * Receives the totals after iteration ends or is cancelled; its result is exactly what call
    * returns.
    */
   protected abstract List<FlexDataEntry> parseAggregatedData(Map<T, FlexIntervalDataImpl> aggregatedData);

   /**
    * Returning null drops the sample from the aggregation.
    */
   protected abstract T createKey(Sample<String, DeviceSerial, DataRecord> sample);

   /**
    * Called once through getCachedAggregationDefinition; every running total is built with that
    * one result.
    */
   protected abstract FlexAggregationAlgorithmDefinition createAggregationDefinition();

   protected Template getOutputTemplate() {
      if (this.template == null) {
         this.template = createOutputTemplate();
      }
      return this.template;
   }

   protected FlexAggregationAlgorithmDefinition getCachedAggregationDefinition() {
      if (this.flexAggregationDefinition == null) {
         this.flexAggregationDefinition = createAggregationDefinition();
      }
      return this.flexAggregationDefinition;
   }

   /**
    * The id-to-element map is built once from a template and reused by every createEntry call.
    */
   protected Map<InfoElementId, InfoElement<?>> getOutputTemplateInfoElementIdMap() {
      if (this.infoElementMap == null) {
         this.infoElementMap = SnmpInfoElements.getInfoElementMap(createOutputTemplate());
      }
      return this.infoElementMap;
   }

   /**
    * Values are added in list order, so they must follow the output template's field order; the
    * record is stamped with endTime and placed on the insertion path for the given serial.
    */
   protected FlexDataEntry createEntry(final DeviceSerial deviceSerial, final List<Object> values) {
      DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(getOutputTemplate(), getOutputTemplateInfoElementIdMap(), true);
      try {
         for (Object value : values) {
            dataRecordBuilder.addFieldValue(value);
         }
         ImmutableByteBuffer dataRecordByteBuffer = dataRecordBuilder.build();
         BandPath<String, ExporterId> bandPath = AlertStoreSchemaManager.resolveInsertionPath(deviceSerial);
         DataRecord dataRecord = DataRecord.interpret(dataRecordBuilder.getTemplate(), dataRecordByteBuffer, bandPath, endTime, 0L);
         FlexDataEntry flexDataEntry = new FlexDataEntryImpl(dataRecord);
         return flexDataEntry;
      } catch (InvalidDataException e) {
         LOGGER.error("Unable to create aggregated flex data record", e);
      }
      return null;
   }

   /**
    * Returns the live set, not a copy, so it reflects every sample aggregated so far.
    */
   protected Set<DeviceSerial> getDeviceSerialsWithAlerts() {
      return deviceSerialsWithAlerts;
   }

   protected boolean isInterfaceErrorAlert(final TriggerDescriptor triggerDescriptor) {
      return Triggers.INTERFACE_ERROR.equals(triggerDescriptor);
   }

   protected boolean isInterfaceDownAlert(final TriggerDescriptor triggerDescriptor) {
      return Triggers.INTERFACE_DOWN.equals(triggerDescriptor);
   }

   protected boolean isCongestionDropAlert(final TriggerDescriptor triggerDescriptor) {
      // True for any one of the three QoS drop-rate triggers: interface drops, class drops and
      // class-default drops.
      return Triggers.QOS_INTERFACE_DROPS_RATE.equals(triggerDescriptor) ||
             Triggers.QOS_CLASS_DROPS_RATE.equals(triggerDescriptor) ||
             Triggers.QOS_CLASS_DEFAULT_DROPS_RATE.equals(triggerDescriptor);
   }

   protected boolean isApplicationPerformanceAlert(final TriggerGroup group) {
      // True for either the PerfMon or the AVC NetFlow trigger group.
      return TriggerGroup.NETFLOW_PERFMON.equals(group) ||
             TriggerGroup.NETFLOW_AVC.equals(group);
   }

   /**
    * Both status lookups go to the factory built from the hierarchy model in the constructor.
    */
   protected StatusIndicator getDeviceStatus(final DeviceSerial deviceSerial) {
      return this.statusIndicatorFactory.getDeviceStatus(deviceSerial);
   }

   protected StatusIndicator getInterfaceStatus(final DeviceSerial deviceSerial, final String interfaceName) {
      return this.statusIndicatorFactory.getInterfaceStatus(deviceSerial, interfaceName);
   }
}
