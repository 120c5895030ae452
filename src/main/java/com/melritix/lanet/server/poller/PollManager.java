/*
 * Keeps one poll controller per configured, non-virtual SNMP device, and drives each controller's
 * lifecycle from configuration, device-info, hierarchy, alert-trigger and license events. Adding,
 * removing and reconfiguring controllers is funnelled through a single serializing executor, so
 * those map updates and settings changes happen one at a time. Controllers leaving service are
 * pushed onto a queue that a dedicated thread drains by calling stop, which keeps slow stops off
 * the executor. Polling and custom OID results from every controller reach listeners registered
 * here through two shared event dispatchers. shutdown() detaches the listeners, stops every
 * controller and closes the dispatchers, and its teardown runs only on the first call.
 */
package com.melritix.lanet.server.poller;

import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.TriggerConfigEvent;
import com.melritix.lanet.commons.core.alerts.TriggerConfigListener;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerOptions;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerOptionsConfig;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.configmanager.DefaultSnmpConnectionEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.NodeConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.license.LicenseCheckEvent;
import com.melritix.lanet.commons.core.license.LicenseCheckListener;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.model.cache.DeviceInfoCache;
import com.melritix.lanet.commons.model.cache.DeviceInfoCacheEvent;
import com.melritix.lanet.commons.model.cache.DeviceInfoCacheListener;
import com.melritix.lanet.commons.model.hierarchy.nodes.RouterNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.ServerRouterNode;
import com.melritix.lanet.commons.remote.service.DeviceCacheManager;
import com.melritix.lanet.server.core.license.NodeLicenseService;
import com.melritix.lanet.server.core.license.jprotection.ProtectionSupportUtils;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreNotifier;
import com.melritix.lanet.server.model.cache.HierarchyCache;
import com.melritix.lanet.server.model.hierarchy.HierarchyChangeAdapter;
import com.melritix.lanet.server.model.hierarchy.HierarchyChangeListener;
import com.melritix.lanet.server.model.hierarchy.HierarchyChangeMonitor;
import com.melritix.lanet.server.poller.models.PollDeviceModel;
import com.melritix.lanet.server.poller.poller.Snmp4jPoller;
import com.melritix.lanet.server.poller.poller.custom.NodeCustomOidPollingConfigurationManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread safety rests on confinement: lifecycle work runs only on the executor. The hierarchy and
 * trigger listeners are registered unwrapped, so they run on whichever thread delivers them and
 * only look up controllerMap, which is why it is a ConcurrentHashMap.
 */
@ThreadSafe
public final class PollManager implements LicenseCheckListener<JProtectionStateProperty> {
  private static final Logger LOGGER = LogManager.getLogger();

  private final SnmpManager snmpManager;
  private final SdfConfigManager configManager;
  private final NodeLicenseService nodeLicenseService;
  private final ConnectionSettingsManager connectionSettingsManager;
  private final HierarchyChangeMonitor hierarchyChangeMonitor;
  private final HierarchyChangeListener hierarchyChangeListener;
  private final DeviceInfoCache deviceInfoCache;
  private final HierarchyCache hierarchyCache;
  private final AlertsManager alertsManager;
  private final FlowStoreNotifier flowStoreNotificationManager;
  private final DeviceCacheManager deviceCacheManager;
  /**
   * Single worker for all controller lifecycle tasks; tasks run one after another, so the
   * containsKey-then-put sequences in the handlers cannot interleave.
   */
  private final SerialExecutor executor = new SerializingExecutor("PollManager.Executor");
  /**
   * Config callbacks go through a proxy that hands each one to the executor instead of running it
   * on the notifying thread, so they share one queue with the initial scan and license tasks.
   */
  private final SdfConfigListener configListener = ExecutorProxy.wrap(new ConfigListener()).async().on(executor);
  /**
   * Device-info events are proxied onto the same executor, so an info update is applied after any
   * earlier queued add or remove for that device.
   */
  private final DeviceInfoCacheListener deviceInfoListener = ExecutorProxy.wrap(new DeviceInfoListener()).async().on(executor);
  /**
   * While true, addDeviceAndStartPolling creates no controllers. Set by the constructor and
   * licenseCheckEvent, and read by tasks on the executor.
   */
  private boolean pollingDisabledDueToInvalidLicense;
  /**
   * One controller per device serial. Entries are added only for non-virtual devices while the
   * license allows polling, removed on DEVICE_REMOVED and cleared during shutdown.
   */
  private final Map<DeviceSerial, PollControl> controllerMap = new ConcurrentHashMap<>();
  /**
   * Makes the shutdown teardown run once, and lets device events still queued on the executor be
   * dropped once shutdown begins.
   */
  private final AtomicBoolean shutdown = new AtomicBoolean();
  /**
   * Controllers waiting to be stopped, in FIFO order. Each is wrapped because a
   * LinkedBlockingQueue rejects null elements; a wrapper holding null is the stop signal for the
   * wait thread.
   */
  private final BlockingQueue<ImmutableSingleton<PollControl>> shutdownControllers = new LinkedBlockingQueue<>();
  /**
   * Runs ShutdownWaitTask; it is started in the constructor and joined at the end of shutdown.
   */
  private final Thread shutdownWaitThread;
  private final HierarchyMonitorModel monitorModel;
  private final FlowStore snmpStore;
  private final HistoricalDeviceInfoService historicalDeviceInfoService;
  private final EventDispatcher<PollerResultsListener> pollerResultsListenerEventDispatcher;
  private final EventDispatcher<CustomOidResultsListener> customOidResultsListenerEventDispatcher;
  private final DevicePollTaskScheduler scheduler;
  /**
   * One instance is shared by every controller this manager creates.
   */
  private final ContextualAlertsHelper contextualAlertsHelper;
  private final NodeCustomOidPollingConfigurationManager customOidPollingConfigurationManager;
  private final ServerToNodeSettingsService serverToNodeSettingsService;

  public PollManager(SnmpManager snmpManager, SdfConfigManager configManager,
      ConnectionSettingsManager connectionSettingsManager, HierarchyChangeMonitor hierarchyChangeMonitor, DeviceInfoCache deviceInfoCache,
      HierarchyCache hierarchyCache, HierarchyMonitorModel monitorModel, AlertsManager alertsManager, NodeLicenseService nodeLicenseService,
      FlowStore snmpStore, HistoricalDeviceInfoService historicalDeviceInfoService, FlowStoreNotifier flowStoreNotificationManager,
      UserDefinedEntityProperties userDefinedEntityProperties, DeviceCacheManager deviceCacheManager, DevicePollTaskScheduler scheduler,
      NodeCustomOidPollingConfigurationManager customOidPollingConfigurationManager, ServerToNodeSettingsService serverToNodeSettingsService) {
    // Every collaborator is required, and a null argument fails with IllegalArgumentException
    // before any listener is registered.
    if (snmpManager == null) {
      throw new IllegalArgumentException("snmpManager is null");
    }
    if (configManager == null) {
      throw new IllegalArgumentException("configManager is null");
    }
    if (connectionSettingsManager == null) {
      throw new IllegalArgumentException("connectionSettingsManager is null");
    }
    if (hierarchyChangeMonitor == null) {
      throw new IllegalArgumentException("hierarchyChangeMonitor is null");
    }
    if (deviceInfoCache == null) {
      throw new IllegalArgumentException("deviceInfoCache is null");
    }
    if (hierarchyCache == null) {
      throw new IllegalArgumentException("hierarchyCache is null");
    }
    if (monitorModel == null) {
      throw new IllegalArgumentException("monitorModel is null");
    }
    if (alertsManager == null) {
      throw new IllegalArgumentException("alertsManager is null");
    }
    if (snmpStore == null) {
      throw new IllegalArgumentException("snmpStore is null");
    }
    if (historicalDeviceInfoService == null) {
      throw new IllegalArgumentException("historicalDeviceInfoService is null");
    }
    if (flowStoreNotificationManager == null) {
      throw new IllegalArgumentException("flowStoreNotificationManager is null");
    }
    if (nodeLicenseService == null) {
      throw new IllegalArgumentException("nodeLicenseService is null");
    }
    if (userDefinedEntityProperties == null) {
      throw new IllegalArgumentException("userDefinedEntityProperties is null");
    }
    if (deviceCacheManager == null) {
      throw new IllegalArgumentException("deviceCacheManager is null");
    }
    if (customOidPollingConfigurationManager == null) {
      throw new IllegalArgumentException("customOidPollingConfigurationManager is null");
    }
    if (scheduler == null) {
      throw new IllegalArgumentException("scheduler is null");
    }
    if (serverToNodeSettingsService == null) {
      throw new IllegalArgumentException("serverToNodeSettingsService is null");
    }

    this.snmpManager = snmpManager;
    this.configManager = configManager;
    this.connectionSettingsManager = connectionSettingsManager;
    this.hierarchyChangeMonitor = hierarchyChangeMonitor;
    this.deviceInfoCache = deviceInfoCache;
    this.hierarchyCache = hierarchyCache;
    this.monitorModel = monitorModel;
    this.snmpStore = snmpStore;
    this.historicalDeviceInfoService = historicalDeviceInfoService;
    this.flowStoreNotificationManager = flowStoreNotificationManager;
    this.deviceCacheManager = deviceCacheManager;
    this.hierarchyChangeListener = new HierarchyChangeListenerModel();
    this.customOidPollingConfigurationManager = customOidPollingConfigurationManager;
    this.serverToNodeSettingsService = serverToNodeSettingsService;
    // Listeners are attached before the initial scan is queued, so no config change after this
    // point is missed. Events queued ahead of the scan are handled first, and the scan's
    // containsKey check then skips the devices they added.
    hierarchyChangeMonitor.addHierarchyChangeListener(hierarchyChangeListener);
    configManager.addSdfConfigListener(configListener);
    deviceInfoCache.addDeviceInfoCacheListener(deviceInfoListener);
    // Registered without the executor proxy, so trigger events run on the delivering thread.
    TriggerConfigListener triggerConfigListener = new TriggerConfigListenerImpl();
    this.alertsManager = alertsManager;
    this.alertsManager.addTriggerConfigListener(triggerConfigListener);
    this.nodeLicenseService = nodeLicenseService;
    // Every controller is given the dispatching proxies of these two dispatchers, so listeners
    // registered on this manager receive results from all devices.
    this.pollerResultsListenerEventDispatcher = new EventDispatcher<>(PollerResultsListener.class);
    this.customOidResultsListenerEventDispatcher = new EventDispatcher<>(CustomOidResultsListener.class);
    this.scheduler = scheduler;
    this.contextualAlertsHelper = new ContextualAlertsHelper(alertsManager, configManager, userDefinedEntityProperties, historicalDeviceInfoService);

    // The wait thread is running before any controller can be created or queued for stopping.
    shutdownWaitThread = ThreadManagement.createThread(new ShutdownWaitTask(), "PollManager.ShutdownWaitThread");
    shutdownWaitThread.start();
    // The initial license state is read synchronously, so the scan queued below already honours
    // it.
    pollingDisabledDueToInvalidLicense = ProtectionSupportUtils.shouldPollingBeDisabledDueToInvalidLicense(nodeLicenseService.getMiscProperties());

    // Initial scan that creates a controller for each configured device, skipping serials already
    // handled by an earlier-queued DEVICE_ADDED or SNMP settings event.
    executor.execute(() -> {
      for (final DeviceSerial serial : configManager.getDeviceSerials()) {
        SnmpConnectionInfo snmpConnectionInfo = connectionSettingsManager.getSnmpConnectionInfo(serial);
        if (!controllerMap.containsKey(serial)) {
          addDeviceAndStartPolling(snmpConnectionInfo, serial, configManager.getDeviceInfo(serial), configManager.getDeviceSettings(serial));
        }
      }
    });
    // The license listener is subscribed last, after the initial flag and scan are in place.
    this.nodeLicenseService.addLicenseCheckListener(this);
  }

  /**
   * Creates, registers and starts the controller for one device. Virtual devices, and any device
   * seen while the license flag is set, are skipped without a map entry, so later events for them
   * find no controller. The controller is put into the map before it starts. A device whose
   * settings have polling off still gets a controller, running its polling-disabled task, so a
   * later settings change can switch polling on.
   */
  private void addDeviceAndStartPolling(SnmpConnectionInfo snmpInfo, DeviceSerial serial, DeviceInfo deviceInfo, DeviceSettings deviceSettings) {
    if (deviceSettings.isVirtualDevice() || pollingDisabledDueToInvalidLicense) {
      return;
    }
    PollDeviceModel pollDeviceModel = new PollDeviceModel(deviceInfo, deviceSettings, snmpInfo, getRouterNode(serial));
    PollControl controller = new PollControl(pollDeviceModel, snmpManager, hierarchyChangeMonitor, alertsManager,
        nodeLicenseService, monitorModel, snmpStore, deviceCacheManager, flowStoreNotificationManager, pollerResultsListenerEventDispatcher.getDispatchingProxy(),
        customOidResultsListenerEventDispatcher.getDispatchingProxy(), scheduler, contextualAlertsHelper, customOidPollingConfigurationManager, historicalDeviceInfoService, serverToNodeSettingsService);
    controllerMap.put(serial, controller);
    if (deviceSettings.isEnablePoll()) {
      controller.start();
    } else {
      controller.startPollingDisabledTask();
    }
  }

  /**
   * Uses the router node cached in the hierarchy for this serial, or a fresh RouterNode when the
   * cache has none; HierarchyChangeListenerModel replaces it once the node reports NORMAL.
   */
  private RouterNode getRouterNode(DeviceSerial serial) {
    RouterNode node = new RouterNode();
    ServerRouterNode value = hierarchyCache.getCachedValue(serial);
    if (value != null) {
      return value.getRouterNode();
    }
    return node;
  }

  /**
   * Teardown runs in a fixed order: detach listeners, queue every controller for stopping, drain
   * the executor, close the dispatchers, then post the null sentinel and join the wait thread.
   * Because the queue is FIFO, the sentinel lands behind every controller, so each stop has run
   * before the join returns.
   */
  public void shutdown() {
    // Done before the once-only guard, so repeated calls still detach the license listener.
    nodeLicenseService.removeLicenseCheckListener(this);
    if (shutdown.compareAndSet(false, true)) {
      configManager.removeSdfConfigListener(configListener);
      deviceInfoCache.removeDeviceInfoCacheListener(deviceInfoListener);
      hierarchyChangeMonitor.removeHierarchyChangeListener(hierarchyChangeListener);
      // Run on the executor so that it sees the map after all tasks queued ahead of it have been
      // applied.
      executor.execute(() -> {
        for (PollControl controller : controllerMap.values()) {
          ThreadUtils.putUninterruptibly(shutdownControllers, ImmutableSingleton.makeSingleton(controller));
        }
        controllerMap.clear();
      });
      // Blocks until the hand-off task and any earlier queued events finish. Device events still
      // in the queue return early because the shutdown flag is already set.
      executor.shutdownAndWait();
      this.pollerResultsListenerEventDispatcher.close();
      this.customOidResultsListenerEventDispatcher.close();
      // an empty singleton tells the shutdown wait thread to stop
      ThreadUtils.putUninterruptibly(shutdownControllers, new ImmutableSingleton<PollControl>(null));
      LOGGER.info("Waiting for poll controllers to finish shutting down...");
      ThreadUtils.joinUninterruptibly(shutdownWaitThread);
      LOGGER.info("Waiting for poll controllers to finish shutting down... done.");
      // Runs only after every controller has been stopped.
      Snmp4jPoller.NO_ROUTER_DATA_BATCH_LOGGER.shutdown();
    }
  }

  /**
   * Acts only when the state changes. If the flag is true and the new result is valid, the flag is
   * cleared and a restore task is queued. If the flag is false and ProtectionSupportUtils says
   * polling must stop, a disable task is queued and then the flag is set. Any other combination,
   * such as an invalid result while already disabled, does nothing.
   */
  public void licenseCheckEvent(LicenseCheckEvent<JProtectionStateProperty> licenseCheckEvent) {
    LicenseMiscProperties licenseMiscProperties = licenseCheckEvent.getLicenseCheckResult().getLicenseMiscProperties();

    if (pollingDisabledDueToInvalidLicense && licenseMiscProperties.isLicenseValid()) {
      pollingDisabledDueToInvalidLicense = false;
      disableOrRestorePollerSettings(false);
    } else if (ProtectionSupportUtils.shouldPollingBeDisabledDueToInvalidLicense(licenseMiscProperties) && !pollingDisabledDueToInvalidLicense) {
      disableOrRestorePollerSettings(true);
      pollingDisabledDueToInvalidLicense = true;
    }
  }

  /**
   * Queues one task that re-applies settings to every controller in the map. Restoring passes each
   * device's configured settings unchanged, so each device returns to its own poll flag.
   */
  private void disableOrRestorePollerSettings(final boolean disablePolling) {
    executor.execute(() -> {
      for (Map.Entry<DeviceSerial, PollControl> entry : controllerMap.entrySet()) {
        DeviceSettings deviceSettings = configManager.getDeviceSettings(entry.getKey());
        if (disablePolling) {
          // Disabling applies the returned settings, which are the configured ones with polling
          // forced off.
          deviceSettings = deviceSettings.setEnablePoll(false);
        }

        PollControl controller = entry.getValue();
        if (controller != null) {
          setControllerPollSettings(controller, controller.getPollDeviceModel(), deviceSettings, scheduler);
        }
      }
    });
  }

  /**
   * Only a NORMAL status refreshes the controller's router node; other statuses keep the last
   * known node.
   */
  private class HierarchyChangeListenerModel extends HierarchyChangeAdapter {
    @Override
    public void hierarchyStatusChanged(RouterNode routerNode, QosNodeStatus status) {
      PollControl controller = PollManager.this.controllerMap.get(routerNode.getSerial());
      if (controller != null) {
        if (status.equals(QosNodeStatus.NORMAL)) {
          controller.getPollDeviceModel().setNewRouterNode(routerNode);
        }
      }
    }
  }

  /**
   * Only LOADED_CHANGED events pass new device info to a controller; other event types, and
   * devices without a controller, are ignored.
   */
  private class DeviceInfoListener implements DeviceInfoCacheListener {
    @Override
    public void deviceInfoCacheEvents(List<DeviceInfoCacheEvent> events) {
      for (DeviceInfoCacheEvent event : events) {
        if (event.getType() == DeviceInfoCacheEvent.Type.LOADED_CHANGED) {
          PollControl controller = controllerMap.get(event.getDeviceSerial());
          if (controller != null) {
            controller.getPollDeviceModel().setNewDeviceInfo(event.getDeviceInfo());
          }
        }
      }
    }
  }

  /**
   * Reacts only to the QoS interface drops rate trigger, and pushes its selected-interfaces-only
   * option to every controller's model. The option is read from the alerts manager's static
   * trigger config rather than from the event.
   */
  private class TriggerConfigListenerImpl implements TriggerConfigListener {
    @Override
    public void triggerConfigEvent(TriggerConfigEvent event) {
      if (event.getTriggerConfig().getId().equals(Triggers.QOS_INTERFACE_DROPS_RATE.getId())) {
        for (Map.Entry<DeviceSerial, PollControl> entry : controllerMap.entrySet()) {
          PollControl controller = entry.getValue();
          if (controller != null) {
            TriggerOptionsConfig optionsConfig = alertsManager.getStaticTriggerConfig(Triggers.QOS_INTERFACE_DROPS_RATE.getId()).getTriggerOptions();
            boolean selectedInterfacesOnly = (Boolean) optionsConfig.getOption(TriggerOptions.SELECTED_INTERFACES_ONLY.getOptionKey()).getOptionValue();
            controller.getPollDeviceModel().setSelectedInterfacesOnly(selectedInterfacesOnly);
          }
        }
      }
    }
  }

  /**
   * Its callbacks run on the executor, through the proxy built in the field initialiser.
   */
  private class ConfigListener extends SdfConfigAdapter {
    @Override
    public void deviceConfigEvent(DeviceConfigEvent event) {
      // Once shutdown has begun, queued device events are dropped rather than applied.
      if (shutdown.get()) {
        return;
      }
      switch (event.getType()) {
        case DEVICE_ADDED:
          // The guard prevents a second controller when the initial scan or an SNMP settings event
          // already created one.
          if (!controllerMap.containsKey(event.getSerial())) {
            SnmpConnectionInfo snmpInfo = connectionSettingsManager.getSnmpConnectionInfo(event.getSerial());
            addDeviceAndStartPolling(snmpInfo, event.getSerial(), event.getDeviceInfo(), event.getDeviceSettings());
          }
          break;

        case DEVICE_REMOVED:
          // The map entry is removed here on the executor, while stopping is handed to the wait
          // thread.
          PollControl controller = controllerMap.remove(event.getSerial());
          if (controller != null) {
            ThreadUtils.putUninterruptibly(shutdownControllers, ImmutableSingleton.makeSingleton(controller));
          }
          break;

        case DEVICE_SETTINGS_CHANGED:
          controller = controllerMap.get(event.getSerial());
          if (controller != null) {
            DeviceSettings settings = event.getDeviceSettings();
            // The event's settings go through the same transition logic that license disable and
            // restore use.
            setControllerPollSettings(controller, controller.getPollDeviceModel(), settings, scheduler);
          }
          break;

        // A device that gets explicit SNMP settings but has no controller is created here, subject
        // to the same virtual and license checks.
        case EXPLICIT_SNMP_CONNECTION_SETTINGS_CHANGED:
          SnmpConnectionInfo snmpInfo = connectionSettingsManager.getSnmpConnectionInfo(event.getSerial());
          controller = controllerMap.get(event.getSerial());
          if (controller != null) {
            controller.getPollDeviceModel().setNewSnmpConnectionInfo(snmpInfo);
          } else {
            addDeviceAndStartPolling(snmpInfo, event.getSerial(), event.getDeviceInfo(), event.getDeviceSettings());
          }
          break;

        default:
          break;
      }
    }

    @Override
    public void nodeConfigEvent(NodeConfigEvent event) {
      // Only DefaultSnmpConnectionEvent is handled. Every configured device still on default SNMP
      // settings either gets the new connection info or, lacking a controller, is created and then
      // refreshed in the device cache.
      if (event instanceof DefaultSnmpConnectionEvent) {
        for (DeviceSerial serial : configManager.getDeviceSerials()) {
          if (connectionSettingsManager.isUsingDefaultSnmpConnectionSettings(serial)) {
            PollControl controller = controllerMap.get(serial);
            if (controller != null) {
              controller.getPollDeviceModel().setNewSnmpConnectionInfo(connectionSettingsManager.getSnmpConnectionInfo(serial));
            } else {
              addDeviceAndStartPolling(connectionSettingsManager.getSnmpConnectionInfo(serial), serial, configManager.getDeviceInfo(serial),
                  configManager.getDeviceSettings(serial));
              deviceCacheManager.refreshDevice(serial);
            }
          }
        }
      }
    }
  }

  public void addPollerResultsListener(PollerResultsListener listener) {
    this.pollerResultsListenerEventDispatcher.addListener(listener);
  }

  public void removePollerResultsListener(PollerResultsListener listener) {
    this.pollerResultsListenerEventDispatcher.removeListener(listener);
  }

  /**
   * Unlike the poller-results methods, these pass the listener to ValidationUtils.checkNull before
   * touching the dispatcher.
   */
  public void addCustomOidResultsListener(CustomOidResultsListener listener) {
    ValidationUtils.checkNull(listener);
    this.customOidResultsListenerEventDispatcher.addListener(listener);
  }

  public void removeCustomOidResultsListener(CustomOidResultsListener listener) {
    ValidationUtils.checkNull(listener);
    this.customOidResultsListenerEventDispatcher.removeListener(listener);
  }

  /**
   * Drains shutdownControllers on its own thread and calls stop on each controller in arrival
   * order. It returns when it takes the wrapper holding null.
   */
  private class ShutdownWaitTask implements Runnable {
    @Override
    public void run() {
      while (true) {
        PollControl controller = ThreadUtils.takeUninterruptibly(shutdownControllers).get();
        if (controller == null) {
          return;
        }
        controller.stop();
      }
    }
  }

  /**
   * Applies new settings to a controller's model, then moves the controller between its poll task
   * and its polling-disabled task, based on which task ids the scheduler reports as running.
   * Example: with polling off while the poll task runs, it calls stop(), then
   * startPollingDisabledTask() unless that task already runs. With polling on while only the
   * disabled task runs, it calls stop() and then start(). If the poll task already matches the
   * requested state, nothing is started or stopped.
   */
  private static void setControllerPollSettings(PollControl controller, PollDeviceModel pollDeviceModel, DeviceSettings deviceSettings,
      DevicePollTaskScheduler devicePollTaskScheduler) {
    ValidationUtils.checkNull(controller);
    ValidationUtils.checkNull(pollDeviceModel);
    ValidationUtils.checkNull(deviceSettings);
    ValidationUtils.checkNull(devicePollTaskScheduler);

    // The model takes the new settings first in every case, virtual devices included.
    pollDeviceModel.setNewDeviceSettings(deviceSettings);
    if (!deviceSettings.isVirtualDevice()) {
      if (deviceSettings.isEnablePoll() && !devicePollTaskScheduler.isPolling(controller.getPollTaskId())) {
        if (devicePollTaskScheduler.isPolling(controller.getPollingDisabledTaskId())) {
          controller.stop();
        }
        controller.start();
      } else if (!deviceSettings.isEnablePoll() && devicePollTaskScheduler.isPolling(controller.getPollTaskId())) {
        controller.stop();
        if (!devicePollTaskScheduler.isPolling(controller.getPollingDisabledTaskId())) {
          controller.startPollingDisabledTask();
        }
      }
    } else {
      // A device that became virtual has its poll task stopped and gets no polling-disabled task,
      // and its controller stays in the map.
      if (devicePollTaskScheduler.isPolling(controller.getPollTaskId())) {
        controller.stop();
      }
    }
  }
}
