package com.melritix.lanet.server.core.qos;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.recordset.Recordset;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardNameMappings;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.qos.HomeDashboardListener;
import com.melritix.lanet.commons.core.qos.QosClassInfoListener;
import com.melritix.lanet.commons.core.qos.QosCpuUsageListener;
import com.melritix.lanet.commons.core.qos.QosDashboardListener;
import com.melritix.lanet.commons.core.qos.QosInterfaceBandwidthListener;
import com.melritix.lanet.commons.core.qos.QosInterfaceDropsListener;
import com.melritix.lanet.commons.core.qos.QosMemoryUsageListener;
import com.melritix.lanet.commons.core.qos.QosNbarInfoListener;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.QosUsageEvent;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.report.Interval;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.alerts.task.NxDeviceStatusAggregation;
import com.melritix.lanet.commons.core.tech.alerts.task.NxSiteStatusAggregation;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceCountByAlertTypeAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.DeviceStatusAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.NxDeviceStatusAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.NxSiteStatusAggregationTask;
import com.melritix.lanet.server.core.tech.alerts.task.SiteCountByAlertTypeAggregationTask;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs one scheduled query per QosQueryType while that type has listeners. Each type has its own
 * dispatcher, lock and last-event cache. futuresMap holds the schedule of each type that has one.
 */
public class QosQueryEngineImpl implements QosQueryEngine {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * The locks are static, so every instance of this class serializes add and remove calls for the
   * same query type on one shared monitor.
   */
  private static final Object INTERFACE_BANDWIDTH_LOCK = new Object();
  private static final Object CPU_USAGE_LOCK = new Object();
  private static final Object MEMORY_USAGE_LOCK = new Object();
  private static final Object INTERFACE_DROPS_LOCK = new Object();
  private static final Object NBAR_LOCK = new Object();
  private static final Object CLASS_LOCK = new Object();

  private final UserDefinedEntityProperties userTagStore;
  private final SitesManager sitesManager;
  private final SdfConfigManager configManager;
  private final AlertStoreManager alertStore;
  private final AlertsManager alertsManager;
  private final FlowStore snmpStore;
  private final HistoricalDeviceInfoService historicalDeviceInfoService;
  private final HierarchyMonitorModel hierarchyModel;
  private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;

  private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();
  private final EventDispatcher<QosInterfaceBandwidthListener> interfaceBandwidthDispatcher = new EventDispatcher<QosInterfaceBandwidthListener>(QosInterfaceBandwidthListener.class);
  private final EventDispatcher<QosCpuUsageListener> cpuUsageDispatcher = new EventDispatcher<QosCpuUsageListener>(QosCpuUsageListener.class);
  private final EventDispatcher<QosMemoryUsageListener> memoryUsageDispatcher = new EventDispatcher<QosMemoryUsageListener>(QosMemoryUsageListener.class);
  private final EventDispatcher<QosInterfaceDropsListener> interfaceDropsDispatcher = new EventDispatcher<QosInterfaceDropsListener>(QosInterfaceDropsListener.class);
  private final EventDispatcher<QosNbarInfoListener> nbarUsageDispatcher = new EventDispatcher<QosNbarInfoListener>(QosNbarInfoListener.class);
  private final EventDispatcher<QosClassInfoListener> classDispatcher = new EventDispatcher<QosClassInfoListener>(QosClassInfoListener.class);

  /**
   * Volatile because a listener added on one thread reads the event stored on another thread
   * without holding a common lock.
   */
  private volatile QosQueryEvent cachedInterfaceBandwidthEvent;
  private volatile QosQueryEvent cachedCpuUsageEvent;
  private volatile QosQueryEvent cachedMemoryUsageEvent;
  private volatile QosQueryEvent cachedInterfaceDropsEvent;
  private volatile QosQueryEvent cachedNbarEvent;
  private volatile QosQueryEvent cachedClassEvent;

  private final Map<QosQueryType, ScheduledFuture<?>> futuresMap = Collections.synchronizedMap(new EnumMap<QosQueryType, ScheduledFuture<?>>(QosQueryType.class));

  /**
   * Ids passed to cancelRequest are recorded here even when no task is registered under them at
   * the time.
   */
  private final Set<String> cancelSet = Collections.synchronizedSet(new HashSet<String>());

  /**
   * Maps a request id to the task running for it, so cancelRequest can reach a blocking
   * "Immediately" call from another thread.
   */
  private final Map<String, Cancellable<?>> cancelMap = Collections.synchronizedMap(new HashMap<String, Cancellable<?>>());

  @Override
  public void addInterfaceBandwidthListener(QosInterfaceBandwidthListener listener) {
    // acquire() fails once close() has started, and then registration throws. The release in
    // finally lets close() stop waiting for this call.
    if (shutdown.acquire()) {
      try {
        // The listener count and the futuresMap entry are read and changed under one lock. This
        // makes starting on the first add and cancelling on the last remove atomic for each type.
        synchronized (INTERFACE_BANDWIDTH_LOCK) {
          // The listener is registered before the query starts, so it is already counted when the
          // first result is dispatched.
          interfaceBandwidthDispatcher.addListener(listener);
          // A present key means a schedule is already running. The new listener then gets the last
          // cached result instead of a second schedule being started.
          if (futuresMap.containsKey(QosQueryType.INTERFACE_BANDWIDTH)) {
            bandwidthChanged(cachedInterfaceBandwidthEvent); // Send cached one
          }
          else {
            startScheduledQuery(QosQueryType.INTERFACE_BANDWIDTH);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  @Override
  public void removeInterfaceBandwidthListener(QosInterfaceBandwidthListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (INTERFACE_BANDWIDTH_LOCK) {
          interfaceBandwidthDispatcher.removeListener(listener);
          // Only the removal of the last listener stops the schedule. The key is removed as well,
          // so the next add starts a fresh schedule.
          if (interfaceBandwidthDispatcher.getListenerCount() == 0) {
            // cancel(false) does not interrupt a run that is already executing. That run can still
            // finish and dispatch one more event.
            futuresMap.remove(QosQueryType.INTERFACE_BANDWIDTH).cancel(false);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  /**
   * Unlike add and remove, this does not throw after shutdown. The event is simply dropped, so a
   * scheduled run that ends during close() fails quietly.
   */
  private void bandwidthChanged(final QosQueryEvent event) {
    if (shutdown.acquire()) {
      try {
        interfaceBandwidthDispatcher.getDispatchingProxy().bandwidthChanged(event);
      }
      finally {
        shutdown.release();
      }
    }
  }

  @Override
  public void addCpuUsageListener(QosCpuUsageListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (CPU_USAGE_LOCK) {
          cpuUsageDispatcher.addListener(listener);
          if (futuresMap.containsKey(QosQueryType.CPU_USAGE)) {
            cpuUsageChanged(cachedCpuUsageEvent); // Send cached one
          }
          else {
            startScheduledQuery(QosQueryType.CPU_USAGE);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  @Override
  public void removeCpuUsageListener(QosCpuUsageListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (CPU_USAGE_LOCK) {
          cpuUsageDispatcher.removeListener(listener);
          if (cpuUsageDispatcher.getListenerCount() == 0) {
            // As with bandwidth, only the last listener leaving stops the CPU schedule, and a run
            // in progress is not interrupted.
            futuresMap.remove(QosQueryType.CPU_USAGE).cancel(false);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  private void cpuUsageChanged(final QosQueryEvent event) {
    if (shutdown.acquire()) {
      try {
        cpuUsageDispatcher.getDispatchingProxy().cpuUsageChanged(event);
      }
      finally {
        shutdown.release();
      }
    }
  }

  @Override
  public void addMemoryUsageListener(QosMemoryUsageListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (MEMORY_USAGE_LOCK) {
          memoryUsageDispatcher.addListener(listener);
          if (futuresMap.containsKey(QosQueryType.MEMORY_USAGE)) {
            memoryUsageChanged(cachedMemoryUsageEvent); // Send cached one
          }
          else {
            startScheduledQuery(QosQueryType.MEMORY_USAGE);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  @Override
  public void removeMemoryUsageListener(QosMemoryUsageListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (MEMORY_USAGE_LOCK) {
          memoryUsageDispatcher.removeListener(listener);
          if (memoryUsageDispatcher.getListenerCount() == 0) {
            // As with bandwidth, only the last listener leaving stops the memory schedule, and a
            // run in progress is not interrupted.
            futuresMap.remove(QosQueryType.MEMORY_USAGE).cancel(false);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  private void memoryUsageChanged(final QosQueryEvent event) {
    if (shutdown.acquire()) {
      try {
        memoryUsageDispatcher.getDispatchingProxy().memoryUsageChanged(event);
      }
      finally {
        shutdown.release();
      }
    }
  }

  @Override
  public void addInterfaceDropsListener(QosInterfaceDropsListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (INTERFACE_DROPS_LOCK) {
          interfaceDropsDispatcher.addListener(listener);
          if (futuresMap.containsKey(QosQueryType.INTERFACE_DROPS)) {
            interfaceDropsChanged(cachedInterfaceDropsEvent); // Send cached one
          }
          else {
            startScheduledQuery(QosQueryType.INTERFACE_DROPS);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  @Override
  public void removeInterfaceDropsListener(QosInterfaceDropsListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (INTERFACE_DROPS_LOCK) {
          interfaceDropsDispatcher.removeListener(listener);
          if (interfaceDropsDispatcher.getListenerCount() == 0) {
            // As with bandwidth, only the last listener leaving stops the drops schedule, and a
            // run in progress is not interrupted.
            futuresMap.remove(QosQueryType.INTERFACE_DROPS).cancel(false);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  private void interfaceDropsChanged(final QosQueryEvent event) {
    if (shutdown.acquire()) {
      try {
        interfaceDropsDispatcher.getDispatchingProxy().interfaceDropsChanged(event);
      }
      finally {
        shutdown.release();
      }
    }
  }

  @Override
  public void addNbarInfoListener(QosNbarInfoListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (NBAR_LOCK) {
          nbarUsageDispatcher.addListener(listener);
          if (futuresMap.containsKey(QosQueryType.NBAR)) {
            nbarInfoChanged(cachedNbarEvent); // Send cached one
          }
          else {
            startScheduledQuery(QosQueryType.NBAR);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  @Override
  public void removeNbarInfoListener(QosNbarInfoListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (NBAR_LOCK) {
          nbarUsageDispatcher.removeListener(listener);
          if (nbarUsageDispatcher.getListenerCount() == 0) {
            // As with bandwidth, only the last listener leaving stops the NBAR schedule, and a run
            // in progress is not interrupted.
            futuresMap.remove(QosQueryType.NBAR).cancel(false);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  private void nbarInfoChanged(final QosQueryEvent event) {
    if (shutdown.acquire()) {
      try {
        nbarUsageDispatcher.getDispatchingProxy().nbarInfoChanged(event);
      }
      finally {
        shutdown.release();
      }
    }
  }

  public void close() {
    // The block runs only when shutdown() returns true. After that, every later acquire() fails.
    if (shutdown.shutdown()) {
      // This waits for all callers still holding acquire() before the dispatchers are closed, so
      // no dispatch lands on a closed dispatcher.
      shutdown.waitForShutdown();

      interfaceBandwidthDispatcher.close();
      cpuUsageDispatcher.close();
      memoryUsageDispatcher.close();
      interfaceDropsDispatcher.close();
      nbarUsageDispatcher.close();
    }
  }

  @Override
  public void addQosDashboardListener(QosDashboardListener listener, Interval queryInterval) {
  }

  @Override
  public void removeQosDashboardListener(QosDashboardListener listener, Interval queryInterval) {
  }

  @Override
  public void addHomeDashboardListener(HomeDashboardListener listener, Interval queryInterval) {
  }

  @Override
  public void removeHomeDashboardListener(HomeDashboardListener listener, Interval queryInterval) {
  }

  @Override
  public void addClassInfoListener(QosClassInfoListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (CLASS_LOCK) {
          classDispatcher.addListener(listener);
          // Class listeners are keyed by CLASS_BANDWIDTH_BIT_RATE in futuresMap. Any other code
          // that starts or cancels this schedule must use that same key.
          if (futuresMap.containsKey(QosQueryType.CLASS_BANDWIDTH_BIT_RATE)) {
            classInfoChanged(cachedClassEvent); // Send cached one
          }
          else {
            startScheduledQuery(QosQueryType.CLASS_BANDWIDTH_BIT_RATE);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  @Override
  public void removeClassInfoListener(QosClassInfoListener listener) {
    if (shutdown.acquire()) {
      try {
        synchronized (CLASS_LOCK) {
          classDispatcher.removeListener(listener);
          if (classDispatcher.getListenerCount() == 0) {
            // As with bandwidth, only the last listener leaving stops the class schedule, and a
            // run in progress is not interrupted.
            futuresMap.remove(QosQueryType.CLASS_BANDWIDTH_BIT_RATE).cancel(false);
          }
        }
      }
      finally {
        shutdown.release();
      }
    }
    else {
      throw new IllegalStateException("QosQueryEngine is shut down.");
    }
  }

  private void classInfoChanged(final QosQueryEvent event) {
    if (shutdown.acquire()) {
      try {
        classDispatcher.getDispatchingProxy().classInfoChanged(event);
      }
      finally {
        shutdown.release();
      }
    }
  }

  @Override
  public String generateId() {
    throw new UnsupportedOperationException("Not supported on node side. Request IDs are generated on server side.");
  }

  @Override
  public void cancelRequest(String id) {
    // The id is recorded before the lookup, so a cancel that arrives before the task is registered
    // is still kept in cancelSet.
    cancelSet.add(id);
    Cancellable<?> cancellable = cancelMap.get(id);
    if (cancellable != null) {
      cancellable.cancel();
    }

  }

  @Override
  public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getSiteCountByAlertTypeDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {
    SiteCountByAlertTypeAggregationTask siteAlertAggregationTask = new SiteCountByAlertTypeAggregationTask(alertStore, historicalDeviceInfoService, alertsManager,
        userTagStore, sitesManager, configManager, hierarchyModel, new AlertsDashboardNameMappings().getTriggerNameMapping(), deviceSerialsToQueryFor, start, end);

    // The task stays registered only while call() runs. A second request reusing the same id
    // replaces the entry, and a cancel then reaches only the newer task.
    cancelMap.put(id, siteAlertAggregationTask);

    List<FlexDataEntry> flexEntries = siteAlertAggregationTask.call();
    FlexFlowOptionsManager optionsManager = siteAlertAggregationTask.getFlexFlowOptionsManager();
    // Removed after call() returns, so a later cancel with this id finds no task.
    cancelMap.remove(id);
    return new ImmutablePair<List<FlexDataEntry>, FlexFlowOptionsManager>(flexEntries, optionsManager);
  }

  @Override
  public Pair<List<FlexDataEntry>, FlexFlowOptionsManager> getDeviceCountByAlertTypeDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor,
      long start, long end) {
    DeviceCountByAlertTypeAggregationTask deviceCountAggregationTask = new DeviceCountByAlertTypeAggregationTask(alertStore, historicalDeviceInfoService, alertsManager, configManager, hierarchyModel,
        deviceSerialsToQueryFor, start, end);
    // Same registration rule as the site query: the entry lives only for the duration of call(),
    // and a reused id replaces it.
    cancelMap.put(id, deviceCountAggregationTask);
    List<FlexDataEntry> flexEntries = deviceCountAggregationTask.call();
    FlexFlowOptionsManager optionsManager = deviceCountAggregationTask.getFlexFlowOptionsManager();
    cancelMap.remove(id);
    return new ImmutablePair<List<FlexDataEntry>, FlexFlowOptionsManager>(flexEntries, optionsManager);
  }

  @Override
  public List<NxDeviceStatusAggregation> getCurrentMonitorModelDeviceStatusImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor) {
    // Failures are logged and turned into an empty result instead of being thrown to the caller.
    NxDeviceStatusAggregationTask nxDeviceStatusAggregationTask = new NxDeviceStatusAggregationTask(hierarchyModel, configManager, userTagStore, deviceSerialsToQueryFor, 0L, 0L);
    cancelMap.put(id, nxDeviceStatusAggregationTask);
    List<NxDeviceStatusAggregation> nxDeviceStatusAggregations = new ArrayList<NxDeviceStatusAggregation>();
    try {
      nxDeviceStatusAggregations.addAll(nxDeviceStatusAggregationTask.call());
    }
    catch (Exception e) {
      LOGGER.error("", e);
      // addAll never ran if call() threw, so the list returned here is empty. The finally block
      // still removes the id on this path.
      return nxDeviceStatusAggregations;
    }
    finally {
      cancelMap.remove(id);
    }
    return nxDeviceStatusAggregations;
  }

  @Override
  public List<NxSiteStatusAggregation> getCurrentMonitorModelSiteStatusImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor) {
    // Same handling as the device status query: errors are logged and an empty list is returned,
    // and the id is unregistered on every path.
    NxSiteStatusAggregationTask nxSiteStatusAggregationTask = new NxSiteStatusAggregationTask(hierarchyModel, configManager, userTagStore, sitesManager, deviceSerialsToQueryFor);
    cancelMap.put(id, nxSiteStatusAggregationTask);
    List<NxSiteStatusAggregation> nxSiteStatusAggregations = new ArrayList<NxSiteStatusAggregation>();
    try {
      nxSiteStatusAggregations.addAll(nxSiteStatusAggregationTask.call());
    }
    catch (Exception e) {
      LOGGER.error("", e);
      return nxSiteStatusAggregations;
    }
    finally {
      cancelMap.remove(id);
    }

    return nxSiteStatusAggregations;
  }

  @Override
  public Recordset getDeviceStatusDataImmediately(LiveActionUser liveActionUser, String id, Set<DeviceSerial> deviceSerialsToQueryFor, long start, long end) {
    // CPU and memory are queried one after the other with the same id and time range. Both results
    // feed the aggregation below, so the method blocks for both.
    QosQueryEvent cpuResults = runDeviceQueries(id, new ArrayList<DeviceSerial>(deviceSerialsToQueryFor), InterfaceDirection.INPUT, QosQueryType.CPU_USAGE, start, end,
        2000, null, null);
    // The cast assumes CPU_USAGE results are always QosUsageEvent. Any other event type fails here
    // with ClassCastException.
    QosUsageEvent cpuUsageResults = (QosUsageEvent) cpuResults;
    QosQueryEvent memoryResults = runDeviceQueries(id, new ArrayList<DeviceSerial>(deviceSerialsToQueryFor), InterfaceDirection.INPUT, QosQueryType.MEMORY_USAGE, start, end,
        2000, null, null);
    // The same assumption holds for MEMORY_USAGE results.
    QosUsageEvent memoryUsageResults = (QosUsageEvent) memoryResults;

    DeviceStatusAggregationTask newTask = new DeviceStatusAggregationTask(snmpStore, userTagStore, configManager, snmpStoreSchemaVersionManager, cpuUsageResults, memoryUsageResults,
        sitesManager);
    // The original set, not the list copies, is passed to the aggregation, along with the same
    // start and end used for both usage queries.
    Recordset retSet = newTask.query(deviceSerialsToQueryFor, new TimeRange(start, end));
    return retSet;
  }
}
