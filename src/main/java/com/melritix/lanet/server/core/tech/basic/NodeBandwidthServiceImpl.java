/*
 * Keeps per-router bandwidth figures up to date and pushes them to remote listeners in batches.
 * The monitor-model listener adds or removes one SampleListener per router. On each
 * interface-stats insertion, that listener queues a query on queryExecutor, caches the resulting
 * DTO and, if the router is in lanBandwidthListenerDevices, also queues a LAN query. Both kinds of
 * result are handed to eventDispatchExecutor. There they wait in pending collections until a
 * one-second timer flushes them as BandwidthEvent and LanBandwidthEvent. close() undoes the
 * registrations in reverse order before stopping queryExecutor.
 */
package com.melritix.lanet.server.core.tech.basic;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.dto.DeviceBandwidthDto;
import com.melritix.lanet.commons.remote.dto.DeviceLanBandwidthDto;
import com.melritix.lanet.node.services.NodeBandwidthService;
import com.melritix.lanet.remote.service.bandwidth.BandwidthEvent;
import com.melritix.lanet.remote.service.bandwidth.BandwidthListener;
import com.melritix.lanet.remote.service.bandwidth.LanBandwidthEvent;
import com.melritix.lanet.remote.service.bandwidth.LanBandwidthListener;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.flow.store.AbstractFlowStorePollListener;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreNotifier;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeBandwidthServiceImpl implements NodeBandwidthService {

  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Compile-time switch: the query timing messages and every logLanBandwidthMessage call produce
   * output only when this is true.
   */
  public static final boolean DEBUG_LOGGING = false;

  /**
   * Formats elapsed query time in the LAN query completion message; SampleListener has its own
   * instance for the same purpose.
   */
  private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

  /**
   * Map of the per routers listeners.
   */
  private final Map<DeviceSerial, SampleListener> sampleListenerMap = new ConcurrentHashMap<>();

  /**
   * Cache to get most recent data (all data) without time delay
   */
  private final Map<DeviceSerial, DeviceBandwidthDto> cacheMap = new ConcurrentHashMap<>();

  /**
   * Store read by both query tasks; also handed to them together with the other collaborators
   * below.
   */
  private final FlowStore snmpStore;

  private final SdfConfigManager configManager;

  private final HistoricalDeviceInfoService historicalDeviceInfoService;

  private final HierarchyMonitorModel monitorModel;
  private final MonitorModelListener monitorModelListener = new MonitorModelListener();
  /**
   * Serial executor so the bandwidth and LAN queries of all routers run one at a time, never in
   * parallel.
   */
  private final SerialExecutor queryExecutor;
  private final ShutdownSynchronizer shutdownSynchronizer;

  /**
   * A single executor serves both the bandwidth and the LAN bandwidth event dispatchers. Queries
   * run one after the other on the queryExecutor so that under load they do not bog down the
   * system.
   */
  private final SerialExecutor eventDispatchExecutor;
  private final EventDispatcher<BandwidthListener> eventDispatcher;
  private final EventDispatcher<LanBandwidthListener> lanEventDispatcher;
  /**
   * Shared scheduler used only to delay each batch flush by EVENT_DISPATCH_INTERVAL_MILLIS before
   * it hops back onto eventDispatchExecutor.
   */
  private static final ScheduledExecutorService SCHEDULER = ThreadManagement.getSharedScheduledExecutorService();

  /**
   * Devices whose LAN bandwidth is queried on poll events. Empty until set.
   */
  private volatile Set<DeviceSerial> lanBandwidthListenerDevices = Collections.emptySet();

  private final FlowStoreNotifier notificationManager;

  private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;

  private final ServerToNodeSettingsService serverToNodeSettingsService;


  /**
   * Pending bandwidth Dto.
   * <br>Accessed only from eventDispatchExecutor thread.
   */
  private final List<DeviceBandwidthDto> pendingBandwidthDtos = new ArrayList<>();

  /**
   * Pending bandwidth LAN drops Dto.
   * <br>Accessed only from eventDispatchExecutor thread.
   */
  private volatile Map<DeviceSerial, List<DeviceLanBandwidthDto>> pendingBandwidthDropsDtos = new LinkedHashMap<>();

  /**
   * Accessed only from eventDispatchExecutor thread.
   */
  private boolean dispatchScheduled;

  public NodeBandwidthServiceImpl(HierarchyMonitorModel monitorModel, FlowStoreNotifier notificationManager, FlowStore snmpStore,
                                  SdfConfigManager configManager,
                                  HistoricalDeviceInfoService historicalDeviceInfoService,
                                  SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager,
                                  ServerToNodeSettingsService serverToNodeSettingsService) {
    // Named serializing executor that makes the one-at-a-time query ordering described for
    // queryExecutor.
    this.queryExecutor = new SerializingExecutor("BandwidthServiceQuery");
    this.shutdownSynchronizer = new ShutdownSynchronizer();

    // Both dispatchers share this executor, so bandwidth and LAN events are delivered on the same
    // serial thread as the pending-list updates.
    eventDispatchExecutor = SerialExecutors.EVENT_DISPATCH_EXECUTOR;
    eventDispatcher = new EventDispatcher<BandwidthListener>(BandwidthListener.class, eventDispatchExecutor);
    lanEventDispatcher = EventDispatcher.makeDispatcher(LanBandwidthListener.class, eventDispatchExecutor);

    ValidationUtils.checkNull(monitorModel);
    ValidationUtils.checkNull(notificationManager);
    ValidationUtils.checkNull(snmpStore);
    ValidationUtils.checkNull(configManager);
    ValidationUtils.checkNull(historicalDeviceInfoService);
    ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
    ValidationUtils.checkNull(serverToNodeSettingsService);

    this.monitorModel = monitorModel;
    // Registered before the initial router loop so routers added later also get a SampleListener
    // through routerAdded.
    this.monitorModel.addMonitorModelListener(monitorModelListener);
    this.notificationManager = notificationManager;
    this.snmpStore = snmpStore;
    this.configManager = configManager;
    this.historicalDeviceInfoService = historicalDeviceInfoService;
    this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
    this.serverToNodeSettingsService = serverToNodeSettingsService;
    // add a sample listener for every router already known.
    for (RouterMonitorModel router : monitorModel.getRouters()) {
      final DeviceSerial serial = router.getSerial();
      addSampleListener(serial);
    }
  }

  // ================================================================
  // Sample Listener
  // ================================================================
  private class SampleListener extends AbstractFlowStorePollListener {

    /**
     * Used only for the completion message of this router's bandwidth query.
     */
    private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

    private final DeviceSerial deviceSerial;

    /**
     * Constructs a sample listener for 'deviceSerial', listening to interface stats changes.
     *
     * @param deviceSerial is the device serial string for the device that will be monitored
     */
    public SampleListener(DeviceSerial deviceSerial) {
      // Registers interest in interface-stats-change insertions for this device serial only.
      super(deviceSerial, FlowStoreInsertionEvent.Type.INTERFACE_STATS_CHANGE);
      this.deviceSerial = deviceSerial;
    }

    /**
     * Listens to the FlowStore and fires bandwidth deltas.
     */
    @Override
    public void flowStorePollEvent(FlowStoreInsertionEvent pollEvent) {

      // Interface names are collected here on the notifying thread, so the query sees the
      // interface list as it was at poll time.
      final List<InterfaceMonitorModel> interfaceModelList = monitorModel.getInterfacesForRouter(deviceSerial);
      final List<String> interfaceNames = new ArrayList<>();
      if (interfaceModelList.isEmpty()) {
        return; // If the device has been removed then do nothing.
      }
      for (InterfaceMonitorModel inter : interfaceModelList) {
        interfaceNames.add(inter.getName());
      }

      // Fire off a bandwidth sample query.
      queryExecutor.execute(new Runnable() {
        @Override
        public void run() {
          // Zero when debug is disabled; the value is read only when DEBUG_LOGGING is true.
          final long benchStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0L;

          final BandwidthQueryTask2 queryTask = new BandwidthQueryTask2(deviceSerial, interfaceNames, configManager, snmpStore, historicalDeviceInfoService,
              snmpStoreSchemaVersionManager, serverToNodeSettingsService);
          final DeviceBandwidthDto bandwidthDto2 = queryTask.getData();

          if (DEBUG_LOGGING) {
            LOGGER.debug(queryCompletionMessage(System.currentTimeMillis(), benchStartTime));
          }

          // Feed this value to our local cache
          cacheMap.put(bandwidthDto2.getDeviceSerial(), bandwidthDto2);
          // The router may have been removed while the query ran; removeSampleListener has already
          // cleared its cache entry, so the entry just written is dropped again to keep removed
          // devices out of the cache.
          if (!sampleListenerMap.containsKey(deviceSerial)) {
            cacheMap.remove(bandwidthDto2.getDeviceSerial());
          }
          // The DTO is still dispatched once even when it was dropped from the cache.
          dispatchEvent(bandwidthDto2);
        }

        private Object queryCompletionMessage(long benchEndTime, long benchStartTime) {
          return "BandwidthQueryTask2 Query for " +
              deviceSerial.getSerialString() +
              " Completed in " + timeIntervalFormat.format(benchEndTime - benchStartTime);
        }
      });

      // LAN bandwidth is queried only for devices named in the last setLanBandwidthListenerDevices
      // call; for other devices a poll yields only the per-router bandwidth query.
      if (lanBandwidthListenerDevices.contains(deviceSerial)) {
        if (DEBUG_LOGGING) {
          LOGGER.warn("Invoking fireLanBandwidthState(" + deviceSerial.getSerialString() + ") on poll event");
        }
        fireLanBandwidthState(deviceSerial);
      }
    }
  }

  // ================================================================
  // Router Monitor Model Listener
  // ================================================================
  private class MonitorModelListener extends MonitorModelAdapter {
    @Override
    public void routerAdded(RouterMonitorModel router) {
      // addSampleListener skips serials that already have a listener, so a router seen both at
      // construction and here is registered once.
      addSampleListener(router.getSerial());
    }

    @Override
    public void routerRemoved(DeviceSerial serial) {
      // The listener is unregistered first so no new queries start; the cache entry is then
      // cleared (removeSampleListener already did this when the listener existed).
      removeSampleListener(serial);
      cacheMap.remove(serial);
    }
  }

  // ================================================================
  // Event Management
  // ================================================================
  private void fireEvent(BandwidthEvent event) {
    // The dispatching proxy was built over eventDispatchExecutor, so listener delivery follows the
    // order of the executor queue.
    eventDispatcher.getDispatchingProxy().bandwidthEvent(event);
  }

  /**
   * This uses the lanEventDispatcher to dispatch the event.
   */
  private void fireLanEvent(LanBandwidthEvent lanEvent) {
    // Logs only after handing the event to the proxy; with DEBUG_LOGGING false the message
    // supplier is never evaluated.
    lanEventDispatcher.getDispatchingProxy().lanBandwidthEvent(lanEvent);

    logLanBandwidthMessage(() -> "Invoking fireLanEvent() with " + lanEvent);
  }

  // ================================================================
  // Listener Management
  // ================================================================

  /**
   * The listener is added to the dispatch list.
   *
   * @param bandwidthListener is the listener to be added
   */
  @Override
  public void addBandwidthListener(BandwidthListener bandwidthListener) {
    eventDispatcher.addListener(bandwidthListener);
  }

  /**
   * The listener is removed from the dispatch list.
   *
   * @param bandwidthListener is the listener to be removed
   */
  @Override
  public void removeBandwidthListener(BandwidthListener bandwidthListener) {
    eventDispatcher.removeListener(bandwidthListener);
  }

  /**
   * The listener is added to the LAN event dispatcher.
   *
   * @param lanBandwidthListener is the lanBandwidthListener to add.
   */
  @Override
  public void addLanBandwidthListener(LanBandwidthListener lanBandwidthListener) {
    ValidationUtils.checkNull(lanBandwidthListener);

    lanEventDispatcher.addListener(lanBandwidthListener);
      logLanBandwidthMessage(() -> "Invoking addLanBandwidthListener()");
  }

  /**
   * The lanBandwidthListener is removed from the LAN event dispatcher.
   *
   * @param lanBandwidthListener is the lanBandwidthListener to remove.
   */
  @Override
  public void removeLanBandwidthListener(LanBandwidthListener lanBandwidthListener) {
    ValidationUtils.checkNull(lanBandwidthListener);

    lanEventDispatcher.removeListener(lanBandwidthListener);
      logLanBandwidthMessage(() -> "Invoking removeLanBandwidthListener()");
  }

  /**
   * This is the device serial numbers for the LanBandwidthListeners. Only these devices get their
   * LAN bandwidth queried on poll events.
   *
   * @param devices whose bandwidth will be queried asynchronously.
   */
  @Override
  public void setLanBandwidthListenerDevices(Set<DeviceSerial> devices) {

    // Copying the set means later changes to the caller's set have no effect here; a null argument
    // fails in the HashSet constructor.
    lanBandwidthListenerDevices = Collections.unmodifiableSet(new HashSet<>(devices));

      logLanBandwidthMessage(() -> "Invoking setLanBandwidthListenerDevices() with " + lanBandwidthListenerDevices);

  }

  /**
   * Fires the cached bandwidth state to the listeners.
   */
  @Override
  public void fireBandwidthState() {
    // Snapshot of the cache values at call time; with no cached routers the event carries an empty
    // list.
    fireEvent(new BandwidthEvent(CollectionUtils.toImmutableList(cacheMap.values())));
  }

  /**
   * Queries the LAN bandwidth of a router asynchronously.
   *
   * @param deviceSerial is the serial number of the device that we want bandwidth information for that is fired through a LanBandwidthEvent.  The event contains a list of LanBandwidthDrops.
   */
  @Override
  public void fireLanBandwidthState(DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(deviceSerial);

    this.logLanBandwidthMessage(() -> "Invoking fireLanBandwidthState() with " + deviceSerial.getSerialString());


    // Unknown routers, and routers without an interface configuration, produce no query and no
    // event.
    RouterMonitorModel routerMonitorModel = monitorModel.getRouter(deviceSerial);
    if (routerMonitorModel == null) {
      return;
    }

    InterfaceConfiguration interfaceConfiguration = routerMonitorModel.getInterfaceConfiguration();
    if (interfaceConfiguration != null) {
      queryExecutor.execute(new Runnable() {
        @Override
        public void run() {

          final long benchStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0L;
          // The router is looked up again because it may have been removed between queueing and
          // running; the interface configuration is also re-read, so the query uses the
          // configuration current at run time.
          RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
          if (rmm == null) {
            return;
          }
          InterfaceConfiguration ifConfig = rmm.getInterfaceConfiguration();

          LanBandwidthQueryTask2 queryTask = new LanBandwidthQueryTask2(deviceSerial, ifConfig, configManager, snmpStore, historicalDeviceInfoService, snmpStoreSchemaVersionManager, serverToNodeSettingsService);
          DeviceLanBandwidthDto bandwidthDto2 = queryTask.getData();

          if (DEBUG_LOGGING) {
            LOGGER.debug(queryCompletionMessage(deviceSerial, System.currentTimeMillis(), benchStartTime));
          }

          // Goes through the same one-second batching as the per-router DTOs, grouped by device.
          dispatchEvent(bandwidthDto2);
        }

        private Object queryCompletionMessage(DeviceSerial deviceSerial, long benchEndTime, long benchStartTime) {
          return "BandwidthQueryTask Query for " +
              deviceSerial.getSerialString() +
              " Completed in " + timeIntervalFormat.format(benchEndTime - benchStartTime);
        }
      });
    }
  }

  public void close() {
    // Teardown runs only when shutdown() reports true; otherwise close returns without doing
    // anything.
    if (shutdownSynchronizer.shutdown()) {

      // The monitor-model listener is removed first so routerAdded cannot register new sample
      // listeners while existing ones are being removed.
      monitorModel.removeMonitorModelListener(monitorModelListener);
      // Sample listeners are removed next, so no new queries are queued. The executor is then shut
      // down, and waitForShutdown is called last.
      removeAllSampleListeners();

      queryExecutor.shutdown();

      shutdownSynchronizer.waitForShutdown();
    }
  }

  private void addSampleListener(DeviceSerial deviceSerial) {
    LOGGER.debug("add sample listener {}", deviceSerial);
    // Skips serials already present, so a router reported twice keeps a single flow store
    // registration.
    if (!sampleListenerMap.containsKey(deviceSerial)) {
      SampleListener sampleListener = new SampleListener(deviceSerial);
      notificationManager.addFlowStoreInserationListener(sampleListener);
      sampleListenerMap.put(deviceSerial, sampleListener);
    }
  }

  private void removeSampleListener(DeviceSerial deviceSerial) {
    LOGGER.info("remove sample listener " + deviceSerial);
    if (sampleListenerMap.containsKey(deviceSerial)) {
      SampleListener sampleListener = sampleListenerMap.get(deviceSerial);
      notificationManager.removeFlowStoreInserationListener(sampleListener);
      sampleListenerMap.remove(deviceSerial);
      // Clears the cached DTO together with the listener so fireBandwidthState stops reporting the
      // router.
      cacheMap.remove(deviceSerial);
    }
  }

  /*
   * On close, we need to remove the pending listeners
   */
  private void removeAllSampleListeners() {
    // Unregisters every listener from the flow store. Entries stay in sampleListenerMap.
    for (SampleListener sampleListener : sampleListenerMap.values()) {
      notificationManager.removeFlowStoreInserationListener(sampleListener);
    }
  }

  private void logLanBandwidthMessage(Supplier<String> message) {
    // Evaluates the supplier only when DEBUG_LOGGING is true and warn is enabled, so the string
    // concatenation costs nothing in normal runs.
    if (DEBUG_LOGGING && LOGGER.isWarnEnabled()) {
      LOGGER.warn(message.get());
    }
  }

  private void dispatchEvent(final DeviceBandwidthDto bandwidthDto) {
    // Rejected on the calling (query) thread before anything is queued.
    if (bandwidthDto == null) {
      throw new IllegalArgumentException("bandwidthDto is null");
    }

    // The append runs on eventDispatchExecutor because pendingBandwidthDtos is a plain ArrayList
    // that is touched on that thread only.
    eventDispatchExecutor.execute(new Runnable() {
      @Override
      public void run() {
        pendingBandwidthDtos.add(bandwidthDto);
        scheduleDispatch();
      }
    });
  }

  /**
   * LAN results are kept apart from the per-router DTOs and grouped by device serial.
   */
  private void dispatchEvent(final DeviceLanBandwidthDto bandwidthDropsDto) {
    if (bandwidthDropsDto == null) {
      throw new IllegalArgumentException("bandwidthDto is null");
    }

    final DeviceSerial deviceSerial = bandwidthDropsDto.getDeviceSerial();

    eventDispatchExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // Lazily creates the per-device list; the LinkedHashMap keeps devices in the order their
        // first DTO arrived in this window, which sets the order of the LAN events.
        List<DeviceLanBandwidthDto> deviceBandwidthDropsDtos = pendingBandwidthDropsDtos.get(deviceSerial);
        if (deviceBandwidthDropsDtos == null) {
          deviceBandwidthDropsDtos = new ArrayList<>();
          pendingBandwidthDropsDtos.put(deviceSerial, deviceBandwidthDropsDtos);
        }
        deviceBandwidthDropsDtos.add(bandwidthDropsDto);
        scheduleDispatch();
      }
    });
  }

  private void scheduleDispatch() {
    // Batches everything that arrives within one interval. For example, if DTOs arrive at 0, 300
    // and 700 ms, the first sets the flag and starts a 1000 ms timer, and the other two only
    // append. At about 1000 ms a single BandwidthEvent carries all three.
    if (!dispatchScheduled) {
      dispatchScheduled = true;
      // must not be dispatched from eventDispatchExecutor thread, so that we leave some time to collect bandwidth DTO
      SCHEDULER.schedule(new Runnable() {
                           @Override
                           public void run() {
                             // The timer thread does not touch the pending state itself; it queues
                             // the flush back onto eventDispatchExecutor, keeping every access on
                             // that thread.
                             eventDispatchExecutor.execute(new Runnable() {
                               @Override
                               public void run() {
                                 // Cleared before flushing, so a DTO that arrives after this flush
                                 // starts a new timer instead of waiting for a flush that already
                                 // ran.
                                 dispatchScheduled = false;

                                 if (!pendingBandwidthDtos.isEmpty()) {
                                   BandwidthEvent event = new BandwidthEvent(pendingBandwidthDtos);
                                   pendingBandwidthDtos.clear();
                                   fireEvent(event);
                                 }
                                 if (!pendingBandwidthDropsDtos.isEmpty()) {
                                   // dispatch all pending bandwidthDropsDtos as new event for each device
                                   Map<DeviceSerial, List<DeviceLanBandwidthDto>> pendingBandwidthDropsDtosMap = pendingBandwidthDropsDtos;
                                   pendingBandwidthDropsDtos = new LinkedHashMap<>();

                                   for (Map.Entry<DeviceSerial, List<DeviceLanBandwidthDto>> entry : pendingBandwidthDropsDtosMap.entrySet()) {
                                     DeviceSerial deviceSerial = entry.getKey();
                                     List<DeviceLanBandwidthDto> pendingLanDtos = entry.getValue();

                                     // One event per device, carrying every LAN DTO collected for
                                     // that device in this window.
                                     LanBandwidthEvent event = new LanBandwidthEvent(deviceSerial, pendingLanDtos);
                                     pendingBandwidthDropsDtos.clear();
                                     fireLanEvent(event);
                                   }

                                 }
                               }
                             });
                           }
                         },
          EVENT_DISPATCH_INTERVAL_MILLIS,
          TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Length of the batching window in milliseconds between the first pending DTO and the flush.
   */
  private static final long EVENT_DISPATCH_INTERVAL_MILLIS = 1000L;

}
