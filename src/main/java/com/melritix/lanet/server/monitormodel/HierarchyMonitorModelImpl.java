/*
 * Holds the server's in-memory monitor model: one DeviceModel per router serial, with its
 * interfaces, VLANs, service policies and route maps, all read and written under stateLock. The
 * mutators change a DeviceModel and then compare a DeviceStatusModelSnapshot taken before the
 * change with one taken after. Items that differ are pushed into the DeviceStatusModel and
 * recorded as events in the EventManager. Most events wait there until firePendingEvents drains
 * them, but removals of routers, interfaces and VLANs that were already reported fire at once.
 * Each fired event carries copies of the models to MonitorModelListeners and, as a
 * sequence-numbered ReplicableEvent, to replication listeners. Status transitions also raise
 * DEVICE_DOWN and INTERFACE_DOWN alerts, and getOobReplicableState hands replication a full copy
 * numbered from the same counter as the events.
 */
package com.melritix.lanet.server.monitormodel;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.Triple;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.alert.AlertDataImpl;
import com.melritix.lanet.commons.core.alerts.alert.AlertDirection;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.LoadedState;
import com.melritix.lanet.commons.core.replication.ReplicableEvent;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModelEvent;
import com.melritix.lanet.commons.core.service.ServiceHierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.alert.store.AlertFlexRecordHelper;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.InterfaceNode;
import com.melritix.lanet.commons.monitormodel.InterfaceStatusChangeEvent;
import com.melritix.lanet.commons.monitormodel.InterfaceStatusChangeListener;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.commons.remote.dto.state.InterfaceModelDto;
import com.melritix.lanet.commons.remote.dto.state.MonitorModelDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.xml.bind.annotation.XmlRootElement;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The public getters return the live model objects held in the maps, wrapped in new lists where a
 * list is returned. Only the event and replication paths hand out copies, so callers of the
 * getters see later in-place updates such as setInterfaceProperties.
 */
@XmlRootElement
public class HierarchyMonitorModelImpl implements ServiceHierarchyMonitorModel {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Receives DEVICE_DOWN alerts from setRouterStatus and INTERFACE_DOWN alerts from
   * setInterfaceStatus. It also supplies the INTERFACE_DOWN trigger configuration that gates the
   * interface alert.
   */
  private final AlertsManager alertsManager;
  /**
   * Read only in setInterfaceStatus, before the lock is taken, to learn whether a device is
   * virtual.
   */
  private final SdfConfigManager configManager;
  /**
   * The single monitor for this object's mutable state. Every EventManager call is made from
   * inside a synchronized block on it, so the EventManager's unsynchronized maps and flags rely on
   * this lock as well. Nested acquisitions, such as the public getters called from getState or the
   * event flush, work because Java monitors are reentrant.
   */
  private final Object stateLock = new Object();
  /**
   * One entry per router added through addRouter, removed again by removeRouter. Iteration order
   * is unspecified because this is a HashMap, so getRouters and getState list devices in no fixed
   * order.
   */
  @GuardedBy("stateLock")
  private final Map<DeviceSerial, DeviceModel> deviceModelMap = new HashMap<>();
  /**
   * Starts at zero and is incremented once for every replicable event and once for every state
   * snapshot. Events and snapshots therefore draw from one increasing series, which lets a
   * consumer place each event before or after the state it received.
   */
  @GuardedBy("stateLock")
  private int nextSequenceNumber;

  /**
   * Buffers change notifications between flushes and turns them into listener and replicable
   * events.
   */
  private final EventManager eventManager = new EventManager();

  /**
   * Delivers router, interface, VLAN, policy and route-map events to MonitorModelListeners, always
   * with copied models.
   */
  private final EventDispatcher<MonitorModelListener> eventDispatcher = EventDispatcher.makeDispatcher(
    MonitorModelListener.class,
    SerialExecutors.EVENT_DISPATCH_EXECUTOR);
  /**
   * Carries HierarchyMonitorModelEvent payloads wrapped in sequence-numbered ReplicableEvents to
   * the listeners registered through the Oob methods.
   */
  private final EventDispatcher<ReplicableListener> replicableEventDispatcher
    = EventDispatcher.makeDispatcher(ReplicableListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);
  /**
   * Unlike the other dispatchers, it is fed directly from setInterfaceStatus rather than through
   * the EventManager buffer, so these notifications are not delayed until a flush.
   */
  private final EventDispatcher<InterfaceStatusChangeListener> interfaceDispatcher
    = EventDispatcher.makeDispatcher(InterfaceStatusChangeListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

  /**
   * Both collaborators are mandatory and are checked in order, so when both are null the error
   * names alertsManager.
   */
  public HierarchyMonitorModelImpl(AlertsManager alertsManager, SdfConfigManager configManager) {

    if (alertsManager == null) {
      throw new IllegalArgumentException("alertsManager is null");
    } else if (configManager == null) {
      throw new IllegalArgumentException("configManager is null");
    }
    this.alertsManager = alertsManager;
    this.configManager = configManager;
  }

  /**
   * A null listener is rejected with IllegalArgumentException; duplicate handling is left to the
   * dispatcher.
   */
  @Override
  public void addMonitorModelListener(MonitorModelListener listener) {

    if (listener == null) {
      throw new IllegalArgumentException("listener is null");
    }
    eventDispatcher.addListener(listener);
  }

  @Override
  public void removeMonitorModelListener(MonitorModelListener listener) {

    if (listener == null) {
      throw new IllegalArgumentException("listener is null");
    }
    eventDispatcher.removeListener(listener);
  }

  /**
   * Listeners registered here get one interfaceStatusChanged call for every known interface in
   * every setInterfaceStatus report, even when the admin and operational status did not change.
   */
  @Override
  public void addInterfaceStatusChangeListener(InterfaceStatusChangeListener listener) {

    if (listener == null) {
      throw new IllegalArgumentException("listener is null");
    }
    interfaceDispatcher.addListener(listener);
  }

  @Override
  public void removeInterfaceStatusChangeListener(InterfaceStatusChangeListener listener) {

    if (listener == null) {
      throw new IllegalArgumentException("listener is null");
    }
    interfaceDispatcher.removeListener(listener);
  }

  /**
   * Copies the router references into a new list while holding the lock. The list is empty when no
   * device has been added, and its order follows the HashMap.
   */
  @Override
  public List<RouterMonitorModel> getRouters() {

    List<RouterMonitorModel> routers = new ArrayList<>();
    synchronized (stateLock) {
      for (DeviceModel dm : deviceModelMap.values()) {
        routers.add(dm.getRouter());
      }
    }
    return routers;
  }

  /**
   * Returns null for a serial that was never added or has been removed; only a null serial throws.
   */
  @Override
  public RouterMonitorModel getRouter(DeviceSerial serial) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    }
    RouterMonitorModel model;
    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      model = dm != null ? dm.getRouter() : null;
    }
    return model;
  }

  /**
   * The lookup uses the exact, case-sensitive interface name as stored by addInterface. Null is
   * returned when either the device or the interface is unknown.
   */
  @Override
  public InterfaceMonitorModel getInterface(DeviceSerial serial, String interfaceName) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    } else if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    }
    InterfaceMonitorModel model;
    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      model = dm != null ? dm.getInterfaceMap().get(interfaceName) : null;
    }
    return model;
  }

  /**
   * Interfaces come back in the order they were first put into the device's LinkedHashMap. An
   * unknown serial yields an immutable empty list rather than null.
   */
  @Override
  public List<InterfaceMonitorModel> getInterfacesForRouter(DeviceSerial serial) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    }
    List<InterfaceMonitorModel> list;
    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      list = dm != null ? new ArrayList<>(dm.getInterfaceMap().values()) : Collections.emptyList();
    }
    return list;
  }

  /**
   * All devices are read in one locked pass, so the result reflects a single consistent moment.
   * Each device's interface map is converted through CollectionUtils.toImmutableMap, and the outer
   * map is frozen by the builder.
   */
  @Override
  public Map<DeviceSerial, Map<String, InterfaceMonitorModel>> getAllSelectedInterfaces() {

    synchronized (stateLock) {
      ImmutableMapBuilder<DeviceSerial, Map<String, InterfaceMonitorModel>> builder = new ImmutableMapBuilder<>();
      for (Map.Entry<DeviceSerial, DeviceModel> entry : deviceModelMap.entrySet()) {
        builder.put(entry.getKey(), CollectionUtils.toImmutableMap(entry.getValue().getInterfaceMap()));
      }
      return builder.freeze();
    }
  }

  /**
   * The int index is boxed for the lookup in the Integer-keyed VLAN map. Null is returned for an
   * unknown device or index.
   */
  @Override
  public VlanMonitorModel getVlan(DeviceSerial serial, int vlanIndex) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    }

    VlanMonitorModel model;
    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      model = dm != null ? dm.getVlanMap().get(vlanIndex) : null;
    }
    return model;
  }

  /**
   * VLANs come back in insertion order; an unknown serial gives an immutable empty list.
   */
  @Override
  public List<VlanMonitorModel> getVlansForRouter(DeviceSerial serial) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    }
    List<VlanMonitorModel> list;
    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      list = dm != null ? new ArrayList<>(dm.getVlanMap().values()) : Collections.emptyList();
    }
    return list;
  }

  /**
   * Policies are keyed by the pair of interface name and direction, the same key shape that
   * addInterface and setServicePolicy store under, so each interface has at most one INPUT and one
   * OUTPUT policy.
   */
  @Override
  public ServicePolicyMonitorModel getServicePolicy(
    DeviceSerial serial,
    String interfaceName,
    InterfaceDirection direction) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    } else if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    } else if (direction == null) {
      throw new IllegalArgumentException("direction is null");
    }
    ServicePolicyMonitorModel model;
    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      model = dm != null ? dm.getServicePolicyMap().get(new ImmutablePair<>(interfaceName, direction)) : null;
    }
    return model;
  }

  /**
   * The name goes through getRouteMapMapKey, so any capitalisation of "local" finds the same
   * entry.
   */
  @Override
  public RouteMapMonitorModel getRouteMap(DeviceSerial serial, String interfaceName) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    } else if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    }
    RouteMapMonitorModel model;
    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      model = dm != null ? dm.getRouteMapMap().get(getRouteMapMapKey(interfaceName)) : null;
    }
    return model;
  }

  /**
   * Only the MonitorModelListener dispatcher is synchronised here; the replicable and
   * interface-status dispatchers are left untouched.
   */
  public void syncListeners() {
    eventDispatcher.syncListeners();
  }

  /**
   * Normalises a route-map key. For example, "LOCAL" and "Local" both become "local", while any
   * other name is kept exactly, so "Gi0/1" and "gi0/1" stay separate keys. Every read and write of
   * routeMapMap goes through this method so that the keys match.
   */
  private static String getRouteMapMapKey(String interfaceName) {

    if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    }
    return interfaceName.equalsIgnoreCase("local") ? "local" : interfaceName;
  }

  /**
   * Public entry point that drains the EventManager. The lock is held for the whole drain, so no
   * mutator can change the pending flags midway and every listener call made during the drain runs
   * with the lock held.
   */
  public void firePendingEvents() {
    synchronized (stateLock) {
      eventManager.firePendingEvents();
    }
  }

  /**
   * The body is empty, so the message suppliers passed in by the mutators are never evaluated.
   */
  private void logMonitorModelInvocation(DeviceSerial deviceSerial, Supplier<String> message) {
  }

  /**
   * Registers a new router. A serial that is already present is logged and ignored, leaving the
   * existing model unchanged. Serial, model and status are mandatory; the two flags seed the
   * status model.
   */
  void addRouter(DeviceSerial serial,
                 RouterMonitorModel routerModel,
                 QosNodeStatus status,
                 boolean isMonitorOnlyDevice,
                 boolean pollEnabled) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    } else if (routerModel == null) {
      throw new IllegalArgumentException("routerModel is null");
    } else if (status == null) {
      throw new IllegalArgumentException("status is null");
    }

    logMonitorModelInvocation(serial, () -> "addRouter() invoked with " + serial.getSerialString());

    synchronized (stateLock) {
      if (deviceModelMap.containsKey(serial)) {
        LOGGER.warn(String.format("device already exists: %s", serial.getSerialString()));
        return;
      }

      DeviceModel dm = new DeviceModel(routerModel);
      deviceModelMap.put(serial, dm);

      // The status model is fully seeded before updateDevice runs, so its first computed device
      // status already reflects load state, raw status, CPU and memory health, and polling.
      // Monitor-only devices start with the config model marked loaded, and the loading flag is
      // set only when the initial raw status is LOADING.
      DeviceStatusModel statusModel = dm.getStatusModel();
      if (isMonitorOnlyDevice) {
        statusModel.setConfigModelLoaded(true);
      }
      if (status == QosNodeStatus.LOADING) {
        statusModel.setDeviceLoading(isMonitorOnlyDevice);
      }
      statusModel.setRawDeviceStatus(status);
      statusModel.setDeviceCpuHealthy(routerModel.isCPUHealthy());
      statusModel.setDeviceMemoryHealthy(routerModel.isMemoryHealthy());
      statusModel.setDevicePollEnabled(pollEnabled);
      statusModel.updateDevice(routerModel);
      // The add is only queued. Until the next flush, status changes for this device are absorbed,
      // because the pending added event will carry the router's current state when it fires.
      eventManager.deviceAdded(routerModel);
    }
  }

  /**
   * Drops the model and its pending events together. If the router's added event was never
   * flushed, nothing is fired at all; otherwise routerRemoved fires immediately instead of waiting
   * for a flush.
   */
  void removeRouter(DeviceSerial serial) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    }

    logMonitorModelInvocation(serial, () -> "removeRouter() invoked with " + serial.getSerialString());

    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.remove(serial);
      if (dm == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }
      eventManager.deviceRemoved(serial);
    }
  }

  /**
   * Records a new raw status, re-derives the status model, and raises DEVICE_DOWN alerts on
   * certain transitions. Setting the same status again returns at once, without a snapshot, events
   * or alerts.
   */
  void setRouterStatus(DeviceSerial serial, QosNodeStatus status) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    } else if (status == null) {
      throw new IllegalArgumentException("status is null");
    }

    logMonitorModelInvocation(serial, () ->
      "setRouterStatus() invoked for " + serial.getSerialString() + " with " + status);

    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      if (dm == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }
      RouterMonitorModel routerModel = dm.getRouter();
      QosNodeStatus prevStatus = dm.getStatusModel().getRawDeviceStatus();
      if (prevStatus == status) {
        return;
      }
      // The snapshot must be taken before the raw status and hierarchy flag change, so that
      // updateMonitorModels can see the difference. The old raw status is kept for the alert
      // switch below.
      DeviceStatusModelSnapshot snapshot = getSnapshot(dm);
      QosNodeStatus oldRawStatus = dm.getStatusModel().getRawDeviceStatus();
      dm.getStatusModel().setRawDeviceStatus(status);
      QosNodeStatus newRawStatus = dm.getStatusModel().getRawDeviceStatus();

      // A status other than DOWN or LOADING on a device with an interface configuration clears a failed hierarchy load.
      if (status != QosNodeStatus.DOWN
        && status != QosNodeStatus.LOADING
        && dm.getRouter().getInterfaceConfiguration() != null
        && dm.getStatusModel().getHierarchyLoadedState() == LoadedState.FAILED) {
        dm.getStatusModel().setHierarchyLoaded(true);
      }
      // One diff covers both the raw-status change and any hierarchy-load reset above, so at most
      // one device status event is queued for them.
      updateMonitorModels(dm, snapshot);

      // loadingCount counts every entry into LOADING through this method for as long as the device
      // exists; a LOADING status given to addRouter is not counted. Example: NORMAL to LOADING
      // gives count 1; LOADING to DOWN with count 1 raises nothing; DOWN to LOADING raises an
      // alert from the DOWN branch and makes the count 2; a later LOADING to DOWN then raises one.
      if (newRawStatus != oldRawStatus && newRawStatus == QosNodeStatus.LOADING) {
        dm.loadingCount++;
      }

      // The alert details are the router's host name and address. Alerts are generated while the
      // lock is held.
      List<Object> details;
      DataRecord alertData;
      switch (oldRawStatus) {
        // Leaving DOWN raises DEVICE_DOWN with AlertDirection.DOWN, whatever the new status is.
        case DOWN:
          // Going from DOWN to any other status
          if (newRawStatus != QosNodeStatus.DOWN) {
            details = Arrays.asList(routerModel.getHostName(), routerModel.getAddress());
            alertData = AlertFlexRecordHelper.generateDeviceDownRecord(routerModel);
            alertsManager.generateAlert(new AlertDataImpl(
              Triggers.DEVICE_DOWN.getId(),
              AlertDirection.DOWN,
              null,
              null,
              alertData,
              details));
          }
          break;
        case LOADING:
          // Going from LOADING to DOWN, only once the device has been loading more than once
          if (newRawStatus == QosNodeStatus.DOWN && dm.loadingCount > 1) {
            details = Arrays.asList(routerModel.getHostName(), routerModel.getAddress());
            alertData = AlertFlexRecordHelper.generateDeviceDownRecord(routerModel);
            alertsManager.generateAlert(new AlertDataImpl(
              Triggers.DEVICE_DOWN.getId(),
              AlertDirection.UP,
              null,
              null,
              alertData,
              details));
          }
          break;
        // Reaching DOWN from any status other than DOWN or LOADING raises DEVICE_DOWN with
        // AlertDirection.UP, the same direction used by the LOADING branch.
        default:
          // Going from any status other than LOADING or DOWN to DOWN
          if (newRawStatus == QosNodeStatus.DOWN) {
            details = Arrays.asList(routerModel.getHostName(), routerModel.getAddress());
            alertData = AlertFlexRecordHelper.generateDeviceDownRecord(routerModel);
            alertsManager.generateAlert(new AlertDataImpl(
              Triggers.DEVICE_DOWN.getId(),
              AlertDirection.UP,
              null,
              null, alertData,
              details));
          }
          break;
      }
    }
  }

  /**
   * Marks the device as loading and re-derives its status. Neither argument is validated, and an
   * unknown serial is skipped without a warning.
   */
  public void setHierarchyLoading(DeviceSerial deviceSerial, boolean isMonitorOnlyDevice) {

    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(deviceSerial);
      if (dm != null) {
        DeviceStatusModel dsm = dm.getStatusModel();
        DeviceStatusModelSnapshot snapshot = getSnapshot(dm);
        dsm.setDeviceLoading(isMonitorOnlyDevice);
        // After the loading flag changes, every interface is passed to updateInterface again, so
        // the per-interface status is recomputed before the snapshot diff runs.
        Map<String, InterfaceMonitorModel> immMap = dm.getInterfaceMap();
        for (InterfaceMonitorModel imm : immMap.values()) {
          dsm.updateInterface(imm);
        }
        updateMonitorModels(dm, snapshot);
      }
      // The flush runs even when the serial is unknown, and it drains pending events for every
      // device, not only this one.
      firePendingEvents();
    }
  }

  /**
   * Records the hierarchy load result. Events are produced only when isDeviceLoaded flips from
   * false to true during this call. Any other outcome, including a load that leaves the device
   * unloaded, changes the flag silently.
   */
  public void setHierarchyLoaded(DeviceSerial deviceSerial, boolean loadSucceeded) {

    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(deviceSerial);
      if (dm != null) {
        DeviceStatusModel dsm = dm.getStatusModel();
        boolean wasDeviceLoaded = dsm.isDeviceLoaded();
        DeviceStatusModelSnapshot snapshot = getSnapshot(dm);
        dsm.setHierarchyLoaded(loadSucceeded);
        if (!wasDeviceLoaded && dsm.isDeviceLoaded()) {
          // At the moment the device first counts as loaded, a LOADING raw status is promoted to
          // NORMAL directly. This does not go through setRouterStatus, so no alert is raised and
          // loadingCount is not touched.
          if (dsm.getRawDeviceStatus() == QosNodeStatus.LOADING) {
            dsm.setRawDeviceStatus(QosNodeStatus.NORMAL);
          }
          updateMonitorModels(dm, snapshot);
        }
      }
    }
  }

  /**
   * Works like setHierarchyLoaded for the config model but never changes the raw status. Events
   * appear only on a false-to-true flip of isDeviceLoaded, and an unknown serial is ignored
   * silently.
   */
  public void setConfigModelLoaded(DeviceSerial deviceSerial, boolean loadSucceeded) {

    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(deviceSerial);
      if (dm != null) {
        DeviceStatusModel dsm = dm.getStatusModel();
        boolean wasDeviceLoaded = dsm.isDeviceLoaded();
        DeviceStatusModelSnapshot snapshot = getSnapshot(dm);
        dsm.setConfigModelLoaded(loadSucceeded);
        if (!wasDeviceLoaded && dsm.isDeviceLoaded()) {
          updateMonitorModels(dm, snapshot);
        }
      }
    }
  }

  /**
   * Applies changed device settings and info. The virtual flag and the device info each queue a
   * status event when they differ, and both collapse into one pending flag. A change to polling
   * goes through the snapshot diff instead, because it feeds the derived status.
   */
  void handleDeviceChanged(DeviceSerial serial, DeviceInfo deviceInfo, DeviceSettings deviceSettings) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    } else if (deviceInfo == null) {
      throw new IllegalArgumentException("deviceInfo is null");
    } else if (deviceSettings == null) {
      throw new IllegalArgumentException("deviceSettings is null");
    }

    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      if (dm == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }
      RouterMonitorModel router = dm.getRouter();
      // The router's virtual flag decides the interface statuses that setInterfaceStatus assigns
      // on later reports.
      if (router.isVirtualDevice() != deviceSettings.isVirtualDevice()) {
        router.setIsVirtualDevice(deviceSettings.isVirtualDevice());
        eventManager.deviceStatusChanged(serial);
      }

      if (!Objects.equals(router.getDeviceInfo(), deviceInfo)) {
        router.setDeviceInfo(deviceInfo);
        eventManager.deviceStatusChanged(serial);
      }

      if (dm.getStatusModel().isDevicePollEnabled() != deviceSettings.isEnablePoll()) {
        DeviceStatusModelSnapshot snapshot = getSnapshot(dm);
        dm.getStatusModel().setDevicePollEnabled(deviceSettings.isEnablePoll());
        updateMonitorModels(dm, snapshot);
      }
    }
  }

  /**
   * Changes only when the value differs, so repeated reports of the same health produce no
   * snapshot and no events.
   */
  void setDeviceIsCpuHealthy(DeviceSerial serial, boolean cpuHealthy) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    }

    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      if (dm == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }
      DeviceStatusModel statusModel = dm.getStatusModel();
      if (statusModel.isDeviceCpuHealthy() != cpuHealthy) {
        DeviceStatusModelSnapshot snapshot = getSnapshot(dm);
        statusModel.setDeviceCpuHealthy(cpuHealthy);
        updateMonitorModels(dm, snapshot);
      }
    }
  }

  /**
   * Mirrors setDeviceIsCpuHealthy for memory health.
   */
  void setDeviceIsMemoryHealthy(DeviceSerial serial, boolean memoryHealthy) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    }

    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      if (dm == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }
      DeviceStatusModel statusModel = dm.getStatusModel();
      if (statusModel.isDeviceMemoryHealthy() != memoryHealthy) {
        DeviceStatusModelSnapshot snapshot = getSnapshot(dm);
        statusModel.setDeviceMemoryHealthy(memoryHealthy);
        updateMonitorModels(dm, snapshot);
      }
    }
  }

  /**
   * Stores six configuration timestamps on the router and queues a single status event.
   */
  void setConfigState(
    DeviceSerial serial,
    long rawConfigLastChanged,
    long configLastChanged,
    long rawConfigLastSaved,
    long configLastSaved,
    long rawStartupLastChanged,
    long configStartupChanged) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    }

    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      if (dm == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }
      RouterMonitorModel router = dm.getRouter();
      // Only the raw changed and raw startup values decide whether anything is written. If they
      // are unchanged, new derived or saved values are dropped; for example, raw 100 to 100 with
      // configLastChanged going from 5 to 6 updates nothing.
      if (isConfigStateChanged(router, rawConfigLastChanged, rawConfigLastSaved, rawStartupLastChanged)) {
        router.setRawConfigLastChanged(rawConfigLastChanged);
        router.setConfigLastChanged(configLastChanged);
        router.setRawConfigLastSaved(rawConfigLastSaved);
        router.setConfigLastSaved(configLastSaved);
        router.setRawStartupLastChanged(rawStartupLastChanged);
        router.setConfigStartupChanged(configStartupChanged);
        eventManager.deviceStatusChanged(serial);
      }
    }
  }

  /**
   * Returns true when the raw config-changed or raw startup-changed time differs from the router's
   * current value. rawConfigLastSaved is accepted but takes no part in the comparison, and a null
   * router is logged and reported as unchanged.
   */
  private static boolean isConfigStateChanged(
    RouterMonitorModel routerModel,
    long rawConfigLastChanged,
    long rawConfigLastSaved,
    long rawStartupLastChanged) {

    if (routerModel == null) {
      LOGGER.warn("routerModel is null");
      return false;
    }
    long prevRawConfigLastChanged = routerModel.getRawConfigLastChanged();
    boolean configStateChanged = prevRawConfigLastChanged != rawConfigLastChanged;
    long prevRawStartupLastChanged = routerModel.getRawStartupLastChanged();
    boolean startupConfigStateChanged = prevRawStartupLastChanged != rawStartupLastChanged;
    return configStateChanged || startupConfigStateChanged;
  }

  /**
   * Adds a batch of interfaces. Each triple holds the interface model, its INPUT policy and its
   * OUTPUT policy, and both policies must be non-null because EventManager.interfaceAdded throws
   * IllegalArgumentException otherwise. All interfaces in the batch share one snapshot and one
   * diff.
   */
  public void addInterface(DeviceSerial serial,
                           List<ImmutableTriple<InterfaceMonitorModel, ServicePolicyMonitorModel, ServicePolicyMonitorModel>> interfaceList) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    } else if (interfaceList == null) {
      throw new IllegalArgumentException("interfaceList is null");
    }

    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      if (dm == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }

      DeviceStatusModelSnapshot snapshot = getSnapshot(dm);
      for (ImmutableTriple<InterfaceMonitorModel, ServicePolicyMonitorModel, ServicePolicyMonitorModel> interfaceTriple : interfaceList) {
        InterfaceMonitorModel interModel = interfaceTriple.getFirst();
        ServicePolicyMonitorModel inServicePolicy = interfaceTriple.getSecond();
        ServicePolicyMonitorModel outServicePolicy = interfaceTriple.getThird();
        RouteMapMonitorModel routeMap = null;
        String interfaceName = interModel.getName();
        // An existing name counts as a duplicate when the router has no interface configuration,
        // or when that configuration still has an index for the name. The early return then ends
        // the whole call: interfaces already handled in this batch stay in the maps, later ones
        // are skipped, and updateMonitorModels is not run.
        if (dm.getInterfaceMap().containsKey(interfaceName) && (dm.getRouter()
                                                                  .getInterfaceConfiguration() == null || dm.getRouter()
                                                                                                            .getInterfaceConfiguration()
                                                                                                            .getInterfaceIndex(
                                                                                                              interfaceName) != null)) {
          LOGGER.warn(String.format("interface already exists: %s", interfaceName));
          return;
        }
        // When the name exists but the configuration no longer indexes it, the old entry is
        // replaced. The removal is recorded first, either firing interfaceRemoved or dropping a
        // pending add, so that the event map does not reject the new add as a duplicate.
        if (dm.getInterfaceMap().containsKey(interfaceName)) {
          eventManager.interfaceRemoved(serial, interfaceName);
        }
        dm.getInterfaceMap().put(interfaceName, interModel);

        // Admin and operational status are seeded from the model before updateInterface, so the
        // interface's derived status starts from its reported state.
        DeviceStatusModel statusModel = dm.getStatusModel();
        statusModel.setInterfaceAdminStatus(interfaceName, interModel.getAdminStatus());
        statusModel.setInterfaceOpStatus(interfaceName, interModel.getOpStatus());
        statusModel.updateInterface(interModel);

        // Both directions are always written, replacing any policies left over from an earlier
        // interface with the same name.
        dm.getServicePolicyMap().put(new ImmutablePair<>(interfaceName, InterfaceDirection.INPUT), inServicePolicy);
        dm.getServicePolicyMap().put(new ImmutablePair<>(interfaceName, InterfaceDirection.OUTPUT), outServicePolicy);

        if (routeMap != null) {
          dm.getRouteMapMap().put(getRouteMapMapKey(interfaceName), routeMap);
        }
        // The live models are queued; copies are made only when the flush fires the batched
        // interfaceAdded event.
        eventManager.interfaceAdded(serial, interModel, inServicePolicy, outServicePolicy, routeMap);
      }
      updateMonitorModels(dm, snapshot);
    }
  }

  /**
   * Removes an interface together with both of its policies and its route map. An unknown
   * interface is logged and leaves the maps untouched.
   */
  public void removeInterface(DeviceSerial serial, String interfaceName) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    } else if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    }

    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      if (dm == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }
      DeviceStatusModelSnapshot snapshot = getSnapshot(dm);
      // The snapshot comes before the removal. updateMonitorModels skips names that are no longer
      // in the map, so the removed interface gets no status event from the diff.
      InterfaceMonitorModel interfaceModel = dm.getInterfaceMap().remove(interfaceName);
      if (interfaceModel == null) {
        LOGGER.warn(String.format("interface doesn't exist: %s/%s", serial.getSerialString(), interfaceName));
        return;
      }
      dm.getServicePolicyMap().remove(new ImmutablePair<>(interfaceName, InterfaceDirection.INPUT));
      dm.getServicePolicyMap().remove(new ImmutablePair<>(interfaceName, InterfaceDirection.OUTPUT));
      dm.getRouteMapMap().remove(getRouteMapMapKey(interfaceName));
      eventManager.interfaceRemoved(serial, interfaceName);
      // The event is recorded before the status model forgets the interface. If the interface's
      // add was already flushed, interfaceRemoved fires immediately inside this call.
      dm.getStatusModel().removeInterface(interfaceName);
      updateMonitorModels(dm, snapshot);
    }
  }

  /**
   * Applies a batch of admin and operational status reports, raising interface notifications and
   * INTERFACE_DOWN alerts before storing the new values. Unknown interface names are logged and
   * skipped without stopping the batch.
   */
  void setInterfaceStatus(DeviceSerial serial, List<InterfaceStatus> interfaceStatusList) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    } else if (interfaceStatusList == null) {
      throw new IllegalArgumentException("interfaceStatusList is null");
    }

    // Settings are fetched before the lock is taken. A null result is treated as a non-virtual
    // device, so the reported statuses are used as given.
    DeviceSettings deviceSettings = configManager.getDeviceSettings(serial);
    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      if (dm == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }
      DeviceStatusModelSnapshot snapshot = getSnapshot(dm);
      for (InterfaceStatus interfaceStatus : interfaceStatusList) {
        // Virtual devices take the virtual device status for both admin and operational status.
        String interfaceName = interfaceStatus.getInterfaceName();
        QosNodeStatus adminStatus;
        QosNodeStatus opStatus;
        // For a virtual device, RouterMonitorModel.getVirtualDeviceStatus replaces both reported
        // statuses, whatever the report said.
        if (deviceSettings != null && deviceSettings.isVirtualDevice()) {
          adminStatus = RouterMonitorModel.getVirtualDeviceStatus();
          opStatus = RouterMonitorModel.getVirtualDeviceStatus();
        } else {
          adminStatus = interfaceStatus.getAdminStatus();
          opStatus = interfaceStatus.getOperStatus();
        }


        InterfaceMonitorModel interfaceModel = dm.getInterfaceMap().get(interfaceName);

        if (interfaceModel == null) {
          LOGGER.warn(String.format("interface doesn't exist: %s/%s", serial.getSerialString(), interfaceName));
          continue;
        }

        int ifIndex = interfaceModel.getIfIndex();

        // The previous statuses are read before they are overwritten below. The status listeners
        // and the alert helper both compare previous with new values.
        QosNodeStatus prevAdminStatus = dm.getStatusModel().getInterfaceAdminStatus(interfaceName);
        QosNodeStatus prevOpStatus = dm.getStatusModel().getInterfaceOpStatus(interfaceName);

        // fire other interface event
        interfaceDispatcher.getDispatchingProxy().interfaceStatusChanged(
          new InterfaceStatusChangeEvent(
            interfaceModel.getDeviceSerial(),
            interfaceName,
            interfaceModel.getIfIndex(),
            prevOpStatus,
            opStatus,
            prevAdminStatus,
            adminStatus));

        // No alert is raised unless a static INTERFACE_DOWN trigger exists and is enabled.
        // InterfaceDownStatusHelperUtils picks the alert direction from the four statuses, and a
        // null direction means the transition raises nothing.
        TriggerConfig triggerConfig = alertsManager.getStaticTriggerConfig(Triggers.INTERFACE_DOWN.getId());
        if (triggerConfig != null && triggerConfig.isEnabled()) {
          AlertDirection alertDirection = InterfaceDownStatusHelperUtils.setAlertDirection(prevAdminStatus,
            adminStatus, prevOpStatus, opStatus);
          if (alertDirection != null) {
            RouterMonitorModel routerModel = dm.getRouter();
            DataRecord alertRecord = AlertFlexRecordHelper.generateInterfaceDownRecord(
              routerModel, interfaceName, ifIndex);
            alertsManager.generateAlert(
              new AlertDataImpl(
                Triggers.INTERFACE_DOWN.getId(),
                alertDirection,
                null,
                null,
                alertRecord,
                Arrays.asList(routerModel.getHostName(), routerModel.getAddress(), interfaceName))
            );
          }
        }
        // The new statuses are stored only after notification and alerting, so the next report is
        // compared against them.
        dm.getStatusModel().setInterfaceAdminStatus(interfaceName, adminStatus);
        dm.getStatusModel().setInterfaceOpStatus(interfaceName, opStatus);
      }
      // One diff for the whole batch turns the stored statuses into derived interface status and
      // queued events.
      updateMonitorModels(dm, snapshot);
    }
  }

  /**
   * Copies subnet mask, MTU, description, IP address and speed from the node onto the live
   * interface model, without comparing old and new values. Both a status event and an info event
   * are queued each time, but they are dropped while the interface's add is still pending.
   */
  void setInterfaceProperties(DeviceSerial serial, String interfaceName, InterfaceNode interfaceNode) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    } else if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    } else if (interfaceNode == null) {
      throw new IllegalArgumentException("interfaceNode is null");
    }
    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      if (dm == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }

      InterfaceMonitorModel interModel = dm.getInterfaceMap().get(interfaceName);
      if (interModel == null) {
        LOGGER.warn(String.format("interface doesn't exist: %s/%s", serial.getSerialString(), interfaceName));
        return;
      }
      interModel.setSubnetMask(interfaceNode.getSubnetMask());
      interModel.setMtu(interfaceNode.getMtu());
      interModel.setDescription(interfaceNode.getDescription());
      interModel.setIpAddress(interfaceNode.getIpAddress());
      interModel.setSpeed(interfaceNode.getSpeed());

      eventManager.interfaceStatusChanged(serial, interfaceName);
      eventManager.interfaceInfoChanged(serial, interfaceName);
    }
  }

  /**
   * Adds a VLAN under the serial taken from the VLAN itself. A repeated index is logged and
   * ignored before any snapshot is taken, so it has no side effects.
   */
  void addVlanModel(VlanMonitorModel vlan) {

    if (vlan == null) {
      throw new IllegalArgumentException("vlan is null");
    }
    DeviceSerial serial = vlan.getDeviceSerial();
    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      if (dm == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }

      Map<Integer, VlanMonitorModel> vlanMap = dm.getVlanMap();
      if (vlanMap.containsKey(vlan.getVlanIndex())) {
        LOGGER.warn(String.format("vlan already exists: %s/%s", serial.getSerialString(), vlan.getVlanIndex()));
        return;
      }
      DeviceStatusModelSnapshot snapshot = getSnapshot(dm);
      vlanMap.put(vlan.getVlanIndex(), vlan);

      eventManager.vlanAdded(serial, vlan);
      updateMonitorModels(dm, snapshot);
    }
  }

  /**
   * Removes a VLAN and its status entry. If the VLAN's added event was already flushed,
   * vlanRemoved fires at once; otherwise the pending add is simply discarded.
   */
  void removeVlanModel(DeviceSerial serial, Integer vlanIndex) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    } else if (vlanIndex == null) {
      throw new IllegalArgumentException("vlanIndex is null");
    }

    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      if (dm == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }

      DeviceStatusModelSnapshot snapshot = getSnapshot(dm);

      VlanMonitorModel vlanModel = dm.getVlanMap().remove(vlanIndex);
      if (vlanModel == null) {
        LOGGER.warn(String.format("vlan doesn't exist: %s/%s", serial.getSerialString(), vlanIndex));
        return;
      }
      eventManager.vlanRemoved(serial, vlanIndex);
      dm.getStatusModel().removeVlan(vlanIndex);
      updateMonitorModels(dm, snapshot);
    }
  }

  /**
   * Only the IP address is taken from the incoming model and copied onto the stored one. Other
   * fields of the argument are ignored, and a change is detected with Objects.equals, so null to
   * null counts as unchanged.
   */
  void updateVlanModel(VlanMonitorModel vlan) {

    if (vlan == null) {
      throw new IllegalArgumentException("vlan is null");
    }

    DeviceSerial serial = vlan.getDeviceSerial();
    Integer vlanIndex = vlan.getVlanIndex();
    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      if (dm == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }

      VlanMonitorModel existingVlan = dm.getVlanMap().get(vlanIndex);
      if (existingVlan == null) {
        LOGGER.warn(String.format("vlan doesn't exist: %s/%s", serial.getSerialString(), vlanIndex));
        return;
      }

      if (!Objects.equals(existingVlan.getIpAddress(), vlan.getIpAddress())) {
        existingVlan.setIpAddress(vlan.getIpAddress());
        eventManager.vlanChanged(serial, vlanIndex);
      }
    }
  }

  /**
   * A null configuration is ignored silently, with no warning and no event. A non-null one always
   * replaces the router's configuration and queues an event, even when it equals the current one.
   */
  public void setRouterMonitorModelInterfaceConfiguration(
    DeviceSerial serial,
    InterfaceConfiguration interfaceConfiguration) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    }

    if (interfaceConfiguration != null) {
      synchronized (stateLock) {
        DeviceModel dm = deviceModelMap.get(serial);
        if (dm != null) {
          dm.getRouter().setInterfaceConfiguration(interfaceConfiguration);
          eventManager.interfaceConfigurationChanged(serial);
        } else {
          LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        }
      }
    }

  }

  /**
   * Replaces the policy for one interface and direction when it is new or not equal to the stored
   * one; an equal policy does nothing.
   */
  void setServicePolicy(
    DeviceSerial serial,
    String interfaceName,
    InterfaceDirection direction,
    ServicePolicyMonitorModel servicePolicy) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    } else if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    } else if (direction == null) {
      throw new IllegalArgumentException("direction is null");
    } else if (servicePolicy == null) {
      throw new IllegalArgumentException("servicePolicy is null");
    }

    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      if (dm == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }

      InterfaceMonitorModel interfaceModel = dm.getInterfaceMap().get(interfaceName);
      if (interfaceModel == null) {
        LOGGER.warn(String.format("interface doesn't exist: %s/%s", serial.getSerialString(), interfaceName));
        return;
      }

      ImmutablePair<String, InterfaceDirection> key = new ImmutablePair<>(interfaceName, direction);
      ServicePolicyMonitorModel oldPolicy = dm.getServicePolicyMap().get(key);
      if (oldPolicy == null || !oldPolicy.equals(servicePolicy)) {
        DeviceStatusModelSnapshot snapshot = getSnapshot(dm);
        // The old policy's derived status is removed before the new policy is stored, and
        // updateMonitorModels then computes status for the new policy from the snapshot
        // difference.
        dm.getStatusModel().removePolicy(interfaceName, direction);
        dm.getServicePolicyMap().put(key, servicePolicy);
        // The event manager records the new policy object. If the interface's add is still
        // pending, the later added event carries this policy instead of the original one.
        eventManager.servicePolicyChanged(serial, interfaceName, direction, servicePolicy);
        updateMonitorModels(dm, snapshot);
      }
    }
  }

  /**
   * Stores a route map only when it differs from the current one by Objects.equals, and queues a
   * route-map event for it.
   */
  void handleRouteMapChanged(DeviceSerial serial, String interfaceName, RouteMapMonitorModel routeMap) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    } else if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    }

    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      if (dm == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }

      InterfaceMonitorModel interfaceModel = dm.getInterfaceMap().get(interfaceName);
      if (interfaceModel == null) {
        LOGGER.warn(String.format("interface doesn't exist: %s/%s", serial.getSerialString(), interfaceName));
        return;
      }
      RouteMapMonitorModel oldRouteMap = dm.getRouteMapMap().get(getRouteMapMapKey(interfaceName));
      if (!Objects.equals(oldRouteMap, routeMap)) {
        dm.getRouteMapMap().put(getRouteMapMapKey(interfaceName), routeMap);
        eventManager.routeMapChanged(serial, interfaceName, routeMap);
      }
    }
  }

  /**
   * Unlike handleRouteMapChanged, this stores the route map and queues an event without comparing
   * it to the current one.
   */
  void setRouteMap(DeviceSerial serial, String interfaceName, RouteMapMonitorModel routeMap) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    } else if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    }

    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      if (dm == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }

      InterfaceMonitorModel interfaceModel = dm.getInterfaceMap().get(interfaceName);
      if (interfaceModel == null) {
        LOGGER.warn(String.format("interface doesn't exist: %s/%s", serial.getSerialString(), interfaceName));
        return;
      }
      dm.getRouteMapMap().put(getRouteMapMapKey(interfaceName), routeMap);
      eventManager.routeMapChanged(serial, interfaceName, routeMap);
    }
  }

  /**
   * Sets the drop flag for an access port, identified by VLAN index, direction and interface name.
   * The interface name is neither checked for null nor looked up in the interface map before it
   * reaches the status model.
   */
  void setAccessPortHasDrops(
    DeviceSerial serial,
    Integer vlanIndex,
    InterfaceDirection direction,
    String interfaceName,
    boolean hasDrops) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    } else if (vlanIndex == null) {
      throw new IllegalArgumentException("vlanIndex is null");
    } else if (direction == null) {
      throw new IllegalArgumentException("direction is null");
    }

    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      if (dm == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }
      DeviceStatusModelSnapshot snapshot = getSnapshot(dm);
      dm.getStatusModel().setAccessPortDrops(vlanIndex, direction, interfaceName, hasDrops);
      updateMonitorModels(dm, snapshot);
    }
  }

  /**
   * Sets interface-level drops for one direction. The interface must exist in the map, otherwise
   * the call is logged and ignored.
   */
  void setInterfaceHasDrops(
    DeviceSerial serial,
    String interfaceName,
    InterfaceDirection direction,
    boolean hasDrops) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    } else if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    } else if (direction == null) {
      throw new IllegalArgumentException("direction is null");
    }

    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      if (dm == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }

      InterfaceMonitorModel interfaceModel = dm.getInterfaceMap().get(interfaceName);
      if (interfaceModel == null) {
        LOGGER.warn(String.format("interface doesn't exist: %s/%s", serial.getSerialString(), interfaceName));
        return;
      }
      DeviceStatusModelSnapshot snapshot = getSnapshot(dm);
      dm.getStatusModel().setInterfaceDrops(interfaceName, direction, hasDrops);
      updateMonitorModels(dm, snapshot);
    }
  }

  /**
   * Sets drops for one class of one policy on an interface and direction, then lets the diff raise
   * any resulting status events.
   */
  void setClassHasDrops(
    DeviceSerial serial,
    String interfaceName,
    InterfaceDirection direction,
    String policyName,
    String className,
    boolean hasDrops) {

    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    } else if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    } else if (direction == null) {
      throw new IllegalArgumentException("direction is null");
    } else if (policyName == null) {
      throw new IllegalArgumentException("policyName is null");
    } else if (className == null) {
      throw new IllegalArgumentException("className is null");
    }

    synchronized (stateLock) {
      DeviceModel dm = deviceModelMap.get(serial);
      if (dm == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }

      InterfaceMonitorModel interfaceModel = dm.getInterfaceMap().get(interfaceName);
      if (interfaceModel == null) {
        LOGGER.warn(String.format("interface doesn't exist: %s/%s", serial.getSerialString(), interfaceName));
        return;
      }

      DeviceStatusModelSnapshot snapshot = getSnapshot(dm);
      // The status model keys classes by policy and class name joined with a slash, so policy
      // "qos-out" with class "voice" is stored as "qos-out/voice".
      String compoundClassName = policyName + "/" + className;
      dm.getStatusModel().setHasClassDrops(interfaceName, direction, compoundClassName, hasDrops);
      updateMonitorModels(dm, snapshot);
    }
  }

  /**
   * Builds the comparison point for updateMonitorModels from the router serial, the status model
   * and the interface and VLAN key sets. Each mutator takes one before it changes anything and
   * passes it in afterwards.
   */
  private static DeviceStatusModelSnapshot getSnapshot(DeviceModel deviceModel) {

    if (deviceModel == null) {
      throw new IllegalArgumentException("modelInfo is null");
    }
    return new DeviceStatusModelSnapshot(
      deviceModel.getRouter().getSerial(),
      deviceModel.getStatusModel(),
      deviceModel.getInterfaceMap().keySet(),
      deviceModel.getVlanMap().keySet());
  }

  /**
   * Compares a fresh snapshot with the one taken before a change. Every device, interface, VLAN or
   * policy reported as changed is pushed into the status model and queued as an event. Nothing
   * fires here; the queued events wait for the next flush.
   */
  private void updateMonitorModels(DeviceModel deviceModel, DeviceStatusModelSnapshot snapshot) {

    if (deviceModel == null) {
      throw new IllegalArgumentException("deviceModel is null");
    } else if (snapshot == null) {
      throw new IllegalArgumentException("snapshot is null");
    }

    RouterMonitorModel device = deviceModel.getRouter();
    DeviceSerial serial = device.getSerial();
    DeviceStatusModel statusModel = deviceModel.getStatusModel();
    DeviceStatusModelSnapshot newSnapshot = getSnapshot(deviceModel);
    // The device is handled first, then interfaces, then VLANs, then policies for each direction
    // in enum order.
    if (newSnapshot.isDeviceChanged(snapshot)) {
      statusModel.updateDevice(device);
      eventManager.deviceStatusChanged(serial);
    }
    // Names reported by the diff that are no longer in the interface map are skipped, which covers
    // interfaces removed between the two snapshots.
    for (String interfaceName : newSnapshot.getInterfacesChanged(snapshot)) {
      InterfaceMonitorModel interfac = deviceModel.getInterfaceMap().get(interfaceName);
      if (interfac != null) {
        statusModel.updateInterface(interfac);
        eventManager.interfaceStatusChanged(serial, interfaceName);
      }
    }
    for (Integer vlanIndex : newSnapshot.getVlansChanged(snapshot)) {
      VlanMonitorModel vlan = deviceModel.getVlanMap().get(vlanIndex);
      if (vlan != null) {
        statusModel.updateVlan(vlan);
        eventManager.vlanChanged(serial, vlanIndex);
      }
    }
    for (InterfaceDirection direction : InterfaceDirection.values()) {
      for (String interfaceName : newSnapshot
        .getServicePoliciesChanged(snapshot, direction)) {

        ServicePolicyMonitorModel spModel = deviceModel.getServicePolicyMap()
                                                       .get(new ImmutablePair<>(interfaceName, direction));
        if (spModel != null) {
          statusModel.updateServicePolicy(spModel, interfaceName, direction);
          InterfaceMonitorModel ifModel = deviceModel.getInterfaceMap().get(interfaceName);
          // A policy's status is always updated, but its event is queued only while the interface
          // is still present.
          if (ifModel != null) {
            eventManager.servicePolicyChanged(serial, interfaceName, direction, spModel);
          }
        }
      }
    }
  }

  /**
   * Wraps one change in a HierarchyMonitorModelEvent. The payload is built outside the lock;
   * numbering and hand-off to the dispatcher happen inside it, so each event receives a distinct
   * number and events reach the dispatcher in number order.
   */
  private void replicableEventDispatch(
    HierarchyMonitorModelEvent.Type type,
    DeviceSerial deviceSerial,
    RouterMonitorModel routerModel,
    InterfaceMonitorModel interfaceModel,
    VlanMonitorModel vlanModel,
    ServicePolicyMonitorModel inPolicyModel,
    ServicePolicyMonitorModel outPolicyModel,
    RouteMapMonitorModel routeMapModel,
    Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnections,
    List<MonitorModelInterfaceAddedEvent> addedInterfaces) {

    HierarchyMonitorModelEvent event = new HierarchyMonitorModelEvent(
      type,
      deviceSerial,
      routerModel,
      interfaceModel,
      vlanModel,
      inPolicyModel,
      outPolicyModel,
      routeMapModel,
      changedDeviceIfConnections,
      addedInterfaces);
    // This shares the counter with getOobReplicableState, so events and state snapshots are
    // numbered in one series.
    synchronized (stateLock) {
      replicableEventDispatcher.getDispatchingProxy().replicableEvent(
        new ReplicableEvent<>(
          nextSequenceNumber++,
          null,
          event,
          false));
    }
  }

  /**
   * Like the other fire methods, this sends the same copy to the listeners and to the replicable
   * event, so both see identical data and neither holds the live model.
   */
  private void fireRouterAdded(RouterMonitorModel router) {

    RouterMonitorModel routerMonitorModelCopy = router.copy();

    DeviceSerial serial = router.getSerial();
    eventDispatcher.getDispatchingProxy().routerAdded(routerMonitorModelCopy);
    replicableEventDispatch(HierarchyMonitorModelEvent.Type.DEVICE_ADDED,
      serial, routerMonitorModelCopy, null, null, null, null, null, null, null);
  }

  /**
   * Listeners receive only the serial, while the replicable event carries a copy of the whole
   * router.
   */
  private void fireRouterRemoved(RouterMonitorModel routerModel) {

    DeviceSerial serial = routerModel.getSerial();
    RouterMonitorModel routerMonitorModelCopy = routerModel.copy();
    eventDispatcher.getDispatchingProxy().routerRemoved(serial);
    replicableEventDispatch(HierarchyMonitorModelEvent.Type.DEVICE_REMOVED,
      serial, routerMonitorModelCopy, null, null, null, null, null, null, null);
  }

  /**
   * Reached only through a flush, after any pending added event for the same router has fired.
   */
  private void fireRouterStatusChanged(RouterMonitorModel router) {

    DeviceSerial serial = router.getSerial();
    RouterMonitorModel routerMonitorModelCopy = router.copy();
    eventDispatcher.getDispatchingProxy().routerStatusChanged(routerMonitorModelCopy, serial);
    replicableEventDispatch(HierarchyMonitorModelEvent.Type.DEVICE_STATUS_CHANGED,
      serial, routerMonitorModelCopy, null, null, null, null, null, null, null);
  }

  /**
   * Reports an interface-configuration change with a router copy; it fires before any status
   * change queued in the same flush.
   */
  private void fireRouterMonitorModelInterfaceConfigurationChanged(RouterMonitorModel router) {

    RouterMonitorModel routerMonitorModelCopy = router.copy();
    DeviceSerial serial = router.getSerial();
    eventDispatcher.getDispatchingProxy().interfaceRouterMonitorModelConfigurationChanged(routerMonitorModelCopy);
    replicableEventDispatch(HierarchyMonitorModelEvent.Type.DEVICE_INTERACE_LIST_CHANGED,
      serial, routerMonitorModelCopy, null, null, null, null, null, null, null);
  }

  /**
   * Builds a fresh list of fresh event objects from the caller's list, and that new list is shared
   * by the listener call and the replicable event.
   */
  private void fireInterfaceAdded(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {

    List<MonitorModelInterfaceAddedEvent> tempAddedInterfaces = new ArrayList<>();
    for (MonitorModelInterfaceAddedEvent addedInterface : addedInterfaces) {
      tempAddedInterfaces.add(new MonitorModelInterfaceAddedEvent(addedInterface.getInterface(),
        addedInterface.getInputServicePolicy(), addedInterface.getOutputServicePolicy(),
        addedInterface.getRouteMap()));
    }
    eventDispatcher.getDispatchingProxy().interfaceAdded(serial, tempAddedInterfaces);
    replicableEventDispatch(HierarchyMonitorModelEvent.Type.INTERFACE_ADDED,
      serial, null, null, null, null, null, null, null, tempAddedInterfaces);
  }

  /**
   * Listeners receive only the name, while replication gets a copy of the removed interface model.
   */
  private void fireInterfaceRemoved(DeviceSerial serial, InterfaceMonitorModel interfaceModel) {

    String interfaceName = interfaceModel.getName();
    InterfaceMonitorModel interfaceMonitorModelCopy = interfaceModel.copy();
    eventDispatcher.getDispatchingProxy().interfaceRemoved(serial, interfaceName);
    replicableEventDispatch(HierarchyMonitorModelEvent.Type.INTERFACE_REMOVED,
      serial, null, interfaceMonitorModelCopy, null, null, null, null, null, null);
  }

  /**
   * The router copy is included only in the replicable event; the listener call gets the interface
   * copy alone.
   */
  private void fireInterfaceStatusChanged(RouterMonitorModel router,
                                          DeviceSerial serial,
                                          InterfaceMonitorModel interfce) {

    RouterMonitorModel routerMonitorModelCopy = router.copy();
    InterfaceMonitorModel interfaceMonitorModelCopy = interfce.copy();
    eventDispatcher.getDispatchingProxy().interfaceStatusChanged(serial, interfaceMonitorModelCopy);
    replicableEventDispatch(HierarchyMonitorModelEvent.Type.INTERFACE_STATUS_CHANGED,
      serial, routerMonitorModelCopy, interfaceMonitorModelCopy, null, null, null, null, null, null);
  }

  /**
   * Signals a change to the interface's descriptive properties.
   */
  private void fireInterfaceInfoChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {

    InterfaceMonitorModel interfaceMonitorModelCopy = interfce.copy();
    eventDispatcher.getDispatchingProxy().interfaceInfoChanged(serial, interfaceMonitorModelCopy);
    replicableEventDispatch(HierarchyMonitorModelEvent.Type.INTERFACE_INFO_CHANGED,
      serial, null, interfaceMonitorModelCopy, null, null, null, null, null, null);
  }

  /**
   * Fired from the VLAN flush; listeners and replication share one VLAN copy.
   */
  private void fireVlanAdded(DeviceSerial serial, VlanMonitorModel vlan) {

    VlanMonitorModel vlanCopy = vlan.copy();
    eventDispatcher.getDispatchingProxy().vlanAdded(serial, vlanCopy);
    replicableEventDispatch(HierarchyMonitorModelEvent.Type.VLAN_ADDED,
      serial, null, null, vlanCopy, null, null, null, null, null);
  }

  /**
   * Fired immediately on removal, and only for a VLAN whose add was already flushed.
   */
  private void fireVlanRemoved(DeviceSerial serial, VlanMonitorModel vlan) {

    VlanMonitorModel vlanCopy = vlan.copy();
    eventDispatcher.getDispatchingProxy().vlanRemoved(serial, vlanCopy);
    replicableEventDispatch(HierarchyMonitorModelEvent.Type.VLAN_REMOVED,
      serial, null, null, vlanCopy, null, null, null, null, null);
  }

  /**
   * Fired from the VLAN flush after a queued IP-address change or a diff-reported change.
   */
  private void fireVlanChanged(DeviceSerial serial, VlanMonitorModel vlan) {

    VlanMonitorModel vlanCopy = vlan.copy();
    eventDispatcher.getDispatchingProxy().vlanChanged(serial, vlanCopy);
    replicableEventDispatch(HierarchyMonitorModelEvent.Type.VLAN_CHANGED,
      serial, null, null, vlanCopy, null, null, null, null, null);
  }

  /**
   * Signals a route-map change for one interface.
   */
  private void fireRouteMapChanged(DeviceSerial serial,
                                   InterfaceMonitorModel interfce,
                                   RouteMapMonitorModel routeMap) {

    String interfaceName = interfce.getName();
    InterfaceMonitorModel interfaceMonitorModelCopy = interfce.copy();
    // A null route map is passed on as null instead of being copied.
    RouteMapMonitorModel routeMapCopy = routeMap == null ? null : routeMap.copy();
    eventDispatcher.getDispatchingProxy().routeMapChanged(serial, interfaceName, routeMapCopy);
    replicableEventDispatch(HierarchyMonitorModelEvent.Type.ROUTE_MAP_CHANGED,
      serial, null, interfaceMonitorModelCopy, null, null, null, routeMapCopy, null, null);
  }

  /**
   * Signals a policy change for one interface and direction.
   */
  private void fireServicePolicyChanged(DeviceSerial serial,
                                        InterfaceMonitorModel interfaceModel,
                                        ServicePolicyMonitorModel policy,
                                        InterfaceDirection direction) {

    String interfaceName = interfaceModel.getName();
    InterfaceMonitorModel interfaceMonitorModelCopy = interfaceModel.copy();
    ServicePolicyMonitorModel policyCopy = policy.copy();
    eventDispatcher.getDispatchingProxy().servicePolicyChanged(serial, interfaceName, policyCopy, direction);
    // The direction selects the event type and the slot the copy goes into. INPUT fills the
    // in-policy argument, and any other direction fills the out-policy argument.
    if (direction == InterfaceDirection.INPUT) {
      replicableEventDispatch(HierarchyMonitorModelEvent.Type.INPUT_SERVICE_POLICY_CHANGED,
        serial, null, interfaceMonitorModelCopy, null, policyCopy, null, null, null, null);
    } else {
      replicableEventDispatch(HierarchyMonitorModelEvent.Type.OUTPUT_SERVICE_POLICY_CHANGED,
        serial, null, interfaceMonitorModelCopy, null, null, policyCopy, null, null, null);
    }
  }

  /**
   * Builds a full copy of the model for replication. Each router maps to its interface DTOs, VLAN
   * copies and an interface-connection map.
   */
  private MonitorModelDto getState() {

    Map<RouterMonitorModel, Triple<Collection<InterfaceModelDto>, Collection<VlanMonitorModel>, Map<Integer, InterfaceInfoConnection>>> routerMap
      = new HashMap<>();

    // Every getter used here takes the lock again, which succeeds because getOobReplicableState
    // already holds it. The whole walk therefore sees one unchanging model.
    List<RouterMonitorModel> routerModels = getRouters();

    for (RouterMonitorModel routerModel : routerModels) {

      DeviceSerial serial = routerModel.getSerial();

      List<InterfaceMonitorModel> interfaceModels = getInterfacesForRouter(routerModel.getSerial());
      Collection<InterfaceModelDto> interfaceDtos = new ArrayList<>();
      for (InterfaceMonitorModel interfaceModel : interfaceModels) {

        String interfaceName = interfaceModel.getName();
        ServicePolicyMonitorModel inServicePolicy = getServicePolicy(serial, interfaceName, InterfaceDirection.INPUT);
        ServicePolicyMonitorModel outServicePolicy = getServicePolicy(serial, interfaceName, InterfaceDirection.OUTPUT);
        RouteMapMonitorModel routeMapModel = getRouteMap(serial, interfaceName);
        interfaceDtos.add(
          new InterfaceModelDto(
            interfaceModel.copy(),
            inServicePolicy != null ? inServicePolicy.copy() : null,
            outServicePolicy != null ? outServicePolicy.copy() : null,
            routeMapModel != null ? routeMapModel.copy() : null));
      }

      Collection<VlanMonitorModel> vlanModels = new ArrayList<>();
      for (VlanMonitorModel vlanModel : getVlansForRouter(serial)) {
        vlanModels.add(vlanModel.copy());
      }

      // The connection map is always empty.
      Map<Integer, InterfaceInfoConnection> interfaceConnectionMap = Collections.emptyMap();

      routerMap.put(
        routerModel.copy(),
        ImmutableTriple.makeTriple(
          interfaceDtos,
          vlanModels,
          interfaceConnectionMap));
    }
    return new MonitorModelDto(routerMap);
  }

  /**
   * Registers a replication listener without giving it a state snapshot; a null listener throws.
   */
  public void addOobReplicableListener(ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> listener) {

    if (listener == null) {
      throw new IllegalArgumentException("listener is null");
    }
    replicableEventDispatcher.addListener(listener);
  }

  public void removeOobReplicableListener(ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> listener) {

    if (listener == null) {
      throw new IllegalArgumentException("listener is null");
    }
    replicableEventDispatcher.removeListener(listener);
  }

  /**
   * Building the state and taking its sequence number happen under one lock, so every replicable
   * event numbered after this value reflects changes made after the snapshot.
   */
  public ReplicableState<MonitorModelDto> getOobReplicableState() {

    synchronized (stateLock) {
      MonitorModelDto monitorModelDto = getState();
      return new ReplicableState<>(nextSequenceNumber++, monitorModelDto);
    }
  }

  /**
   * The listener is added and the state is built inside one locked block. No replicable event can
   * be numbered between those two steps, so every later event reaches the dispatcher after the
   * listener is registered and carries a number above the returned state's.
   */
  public ReplicableState<MonitorModelDto> getOobReplicableState(
    ReplicableListener<MonitorModelDto, HierarchyMonitorModelEvent> listener) {

    if (listener == null) {
      throw new IllegalArgumentException("listener is null");
    }
    synchronized (stateLock) {
      replicableEventDispatcher.addListener(listener);
      MonitorModelDto monitorModelDto = getState();
      return new ReplicableState<>(nextSequenceNumber++, monitorModelDto);
    }
  }


  public boolean containsInterfaceConnection(DeviceSerial deviceSerial, int ifIndex) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public InterfaceInfoConnection getInterfaceConnection(DeviceSerial deviceSerial, int ifIndex) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public Map<Integer, InterfaceInfoConnection> getInterfaceConnectionMap(DeviceSerial deviceSerial) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> getDevicesInterfaceConnectionsMap() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  private static Object routerInterfaceConfigurationChangedMessage(RouterMonitorModel router) {
    return "Router interface configuration changed for " + router.getSystemName() + ": " + router.getTrueStatus();
  }

  private static Object routerStatusChangedMessage(RouterMonitorModel router) {
    return "Router status changed for " + router.getSystemName() + ": " + router.getTrueStatus();
  }

  private static Object updateMonitorModelsSerialString(DeviceSerial serial) {
    return serial.getSerialString();
  }

  private static Object vlanAddedMessage(VlanMonitorModel vlan) {
    return "Adding VlanMonitorModel for VLAN " + vlan.getVlanIndex() + " on " + vlan.getDeviceSerial()
                                                                                     .getSerialString();
  }

  private static Object interfaceRemovedMessage(String interfaceName, DeviceSerial serial) {
    return "Removing InterfaceMonitorModel for " + interfaceName + " on " + serial.getSerialString();
  }

  private static Object startupConfigChangedMessage(DeviceSerial deviceSerial,
                                                    long prevRawStartupLastChanged,
                                                    long rawStartupLastChanged) {
    return deviceSerial.getSerialString()
      + " RouterMonitorModel changed due to a start up config state change: "
      + prevRawStartupLastChanged + " != " + rawStartupLastChanged;
  }

  private static Object configChangedMessage(DeviceSerial deviceSerial,
                                             long prevRawConfigLastChanged,
                                             long rawConfigLastChanged) {
    return deviceSerial.getSerialString()
      + " RouterMonitorModel changed due to a config state change: "
      + prevRawConfigLastChanged + " != " + rawConfigLastChanged;
  }

  private static Object handleDeviceChangedSerialString(DeviceSerial serial) {
    return serial.getSerialString();
  }

  private static Object configModelLoadedMessage(DeviceSerial deviceSerial) {
    return "***DeviceModelsDebugging*** ConfigModel loaded for " + deviceSerial.getSerialString();
  }

  private static Object hierarchyLoadedMessage(DeviceSerial deviceSerial) {
    return "***DeviceModelsDebugging*** Hierarchy loaded for " + deviceSerial.getSerialString();
  }

  private static Object hierarchyLoadingMessage(DeviceSerial deviceSerial) {
    return "***DeviceModelsDebugging*** Hierarchy loading for " + deviceSerial.getSerialString();
  }

  private static Object removeRouterSerialString(DeviceSerial serial) {
    return serial.getSerialString();
  }

  private static Object addRouterSerialString(DeviceSerial serial) {
    return serial.getSerialString();
  }

  /**
   * Immutable report of one interface's admin and operational status, consumed by
   * setInterfaceStatus.
   */
  @Immutable
  public static final class InterfaceStatus {

    private final String interfaceName;
    private final QosNodeStatus adminStatus;
    private final QosNodeStatus operStatus;

    /**
     * Only the interface name is passed to ValidationUtils.checkNull.
     */
    public InterfaceStatus(String interfaceName, QosNodeStatus adminStatus, QosNodeStatus operStatus) {

      ValidationUtils.checkNull(interfaceName);
      ValidationUtils.checkNull(interfaceName);
      ValidationUtils.checkNull(interfaceName);

      this.interfaceName = interfaceName;
      this.adminStatus = adminStatus;
      this.operStatus = operStatus;
    }

    public String getInterfaceName() {
      return interfaceName;
    }

    public QosNodeStatus getAdminStatus() {
      return adminStatus;
    }

    public QosNodeStatus getOperStatus() {
      return operStatus;
    }
  }

  /**
   * Per-device container. Its getters return the live maps, which the outer methods read and
   * change directly while they hold stateLock.
   */
  private static class DeviceModel {

    /**
     * Incremented by setRouterStatus on each entry into LOADING and never reset. A removed and
     * re-added device starts again from zero because it gets a new DeviceModel.
     */
    private int loadingCount;
    private final RouterMonitorModel router;
    /**
     * The insertion order of the interface, VLAN and route-map maps decides listing order.
     * servicePolicyMap is a HashMap because it is only read by key.
     */
    private final Map<String, InterfaceMonitorModel> interfaceMap = new LinkedHashMap<>();
    private final Map<Integer, VlanMonitorModel> vlanMap = new LinkedHashMap<>();
    private final Map<ImmutablePair<String, InterfaceDirection>, ServicePolicyMonitorModel> servicePolicyMap
      = new HashMap<>();
    private final Map<String, RouteMapMonitorModel> routeMapMap = new LinkedHashMap<>();
    /**
     * Holds the derived status for the device, its interfaces, VLANs and policies;
     * updateMonitorModels keeps it in line with the maps.
     */
    private final DeviceStatusModel statusModel = new DeviceStatusModel();

    public DeviceModel(RouterMonitorModel router) {

      if (router == null) {
        throw new IllegalArgumentException("router is null");
      }
      this.router = router;
    }

    public RouterMonitorModel getRouter() {
      return router;
    }

    public Map<String, InterfaceMonitorModel> getInterfaceMap() {
      return interfaceMap;
    }

    Map<Integer, VlanMonitorModel> getVlanMap() {
      return vlanMap;
    }

    Map<ImmutablePair<String, InterfaceDirection>, ServicePolicyMonitorModel> getServicePolicyMap() {
      return servicePolicyMap;
    }

    Map<String, RouteMapMonitorModel> getRouteMapMap() {
      return routeMapMap;
    }

    DeviceStatusModel getStatusModel() {
      return statusModel;
    }
  }

  /**
   * Buffers changes as flags per device, per interface and per VLAN, so that repeated changes
   * between two flushes produce one event each. It has no locking of its own and relies on every
   * caller holding stateLock.
   */
  private class EventManager {

    /**
     * Devices are flushed in the order they were added.
     */
    private final Map<DeviceSerial, DeviceEventInfo> deviceInfoMap = new LinkedHashMap<>();
    /**
     * Set by every accepted notification, so a flush with nothing recorded returns without
     * visiting any device.
     */
    private boolean hasEvent;

    /**
     * The top flag is cleared before the devices are drained. Each device keeps its own flag, so
     * devices with nothing pending are skipped quickly.
     */
    void firePendingEvents() {

      if (hasEvent) {
        hasEvent = false;
        for (DeviceEventInfo device : deviceInfoMap.values()) {
          device.firePendingEvents();
        }
      }
    }

    /**
     * The new DeviceEventInfo starts with its added flag set, so the router is reported once by
     * the next flush.
     */
    void deviceAdded(RouterMonitorModel device) {

      if (device == null) {
        throw new IllegalArgumentException("device is null");
      }
      DeviceSerial serial = device.getSerial();
      if (deviceInfoMap.containsKey(serial)) {
        LOGGER.warn(String.format("device already exists: %s", serial.getSerialString()));
        return;
      }

      hasEvent = true;
      deviceInfoMap.put(serial, new DeviceEventInfo(device));
    }

    /**
     * Removes the device's buffer outright. Unflushed events for the device are discarded, and
     * only a router that was already reported gets a removed event.
     */
    void deviceRemoved(DeviceSerial serial) {

      if (serial == null) {
        throw new IllegalArgumentException("serial is null");
      }
      DeviceEventInfo deviceInfo = deviceInfoMap.remove(serial);
      if (deviceInfo == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }

      hasEvent = true;
      deviceInfo.deviceRemoved();
    }

    /**
     * Notifications for an unknown serial are logged and ignored; the same rule applies to every
     * method below.
     */
    void deviceStatusChanged(DeviceSerial serial) {

      if (serial == null) {
        throw new IllegalArgumentException("serial is null");
      }

      DeviceEventInfo device = deviceInfoMap.get(serial);
      if (device == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }

      hasEvent = true;
      device.deviceStatusChanged();
    }

    /**
     * Unlike a status change, this is recorded even while the device's add is pending, so one
     * flush can report both the add and a configuration change.
     */
    void interfaceConfigurationChanged(DeviceSerial serial) {

      if (serial == null) {
        throw new IllegalArgumentException("serial is null");
      }

      DeviceEventInfo device = deviceInfoMap.get(serial);
      if (device == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }

      hasEvent = true;
      device.interfaceConfigurationChanged();
    }

    /**
     * Both policies are required and a null either way throws IllegalArgumentException; the route
     * map may be null.
     */
    public void interfaceAdded(
      DeviceSerial serial,
      InterfaceMonitorModel interfac,
      ServicePolicyMonitorModel inPolicy,
      ServicePolicyMonitorModel outPolicy,
      RouteMapMonitorModel routeMap) {

      if (serial == null) {
        throw new IllegalArgumentException("serial is null");
      } else if (interfac == null) {
        throw new IllegalArgumentException("interfac is null");
      } else if (inPolicy == null) {
        throw new IllegalArgumentException("inPolicy is null");
      } else if (outPolicy == null) {
        throw new IllegalArgumentException("outPolicy is null");
      }
      DeviceEventInfo device = deviceInfoMap.get(serial);
      if (device == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }

      hasEvent = true;
      device.interfaceAdded(interfac, inPolicy, outPolicy, routeMap);
    }

    /**
     * Forwards a removal to the device, which fires it immediately or discards a pending add.
     */
    public void interfaceRemoved(DeviceSerial serial, String interfaceName) {

      if (serial == null) {
        throw new IllegalArgumentException("serial is null");
      } else if (interfaceName == null) {
        throw new IllegalArgumentException("interfaceName is null");
      }

      DeviceEventInfo deviceInfo = deviceInfoMap.get(serial);
      if (deviceInfo == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }
      hasEvent = true;
      deviceInfo.interfaceRemoved(interfaceName);
    }

    /**
     * Queues a status event for one interface of a known device.
     */
    public void interfaceStatusChanged(DeviceSerial serial, String interfaceName) {

      if (serial == null) {
        throw new IllegalArgumentException("serial is null");
      } else if (interfaceName == null) {
        throw new IllegalArgumentException("interfaceName is null");
      }

      DeviceEventInfo device = deviceInfoMap.get(serial);
      if (device == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }
      hasEvent = true;
      device.interfaceStatusChanged(interfaceName);
    }

    public void interfaceInfoChanged(DeviceSerial serial, String interfaceName) {

      if (serial == null) {
        throw new IllegalArgumentException("serial is null");
      } else if (interfaceName == null) {
        throw new IllegalArgumentException("interfaceName is null");
      }

      DeviceEventInfo device = deviceInfoMap.get(serial);
      if (device == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }
      hasEvent = true;
      device.interfaceInfoChanged(interfaceName);
    }

    /**
     * Records a new VLAN as pending for the next flush.
     */
    public void vlanAdded(DeviceSerial serial, VlanMonitorModel vlan) {

      if (serial == null) {
        throw new IllegalArgumentException("serial is null");
      } else if (vlan == null) {
        throw new IllegalArgumentException("vlan is null");
      }

      DeviceEventInfo device = deviceInfoMap.get(serial);
      if (device == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }
      hasEvent = true;
      device.vlanAdded(vlan);
    }

    /**
     * Forwards a VLAN removal, which fires immediately or discards a pending add.
     */
    public void vlanRemoved(DeviceSerial serial, Integer vlanIndex) {

      if (serial == null) {
        throw new IllegalArgumentException("serial is null");
      } else if (vlanIndex == null) {
        throw new IllegalArgumentException("vlanIndex is null");
      }

      DeviceEventInfo deviceInfo = deviceInfoMap.get(serial);
      if (deviceInfo == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }
      hasEvent = true;
      deviceInfo.vlanRemoved(vlanIndex);
    }

    public void vlanChanged(DeviceSerial serial, Integer vlanIndex) {

      if (serial == null) {
        throw new IllegalArgumentException("serial is null");
      } else if (vlanIndex == null) {
        throw new IllegalArgumentException("vlanIndex is null");
      }
      DeviceEventInfo device = deviceInfoMap.get(serial);
      if (device == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }
      hasEvent = true;
      device.vlanChanged(vlanIndex);
    }

    /**
     * All four arguments are mandatory, and each one missing throws IllegalArgumentException.
     */
    public void servicePolicyChanged(
      DeviceSerial serial,
      String interfaceName,
      InterfaceDirection direction,
      ServicePolicyMonitorModel servicePolicy) {

      if (serial == null) {
        throw new IllegalArgumentException("serial is null");
      } else if (interfaceName == null) {
        throw new IllegalArgumentException("interfaceName is null");
      } else if (direction == null) {
        throw new IllegalArgumentException("direction is null");
      } else if (servicePolicy == null) {
        throw new IllegalArgumentException("servicePolicy is null");
      }

      DeviceEventInfo device = deviceInfoMap.get(serial);
      if (device == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }
      hasEvent = true;
      device.servicePolicyChanged(interfaceName, direction, servicePolicy);
    }

    /**
     * routeMap is not checked at this level; DeviceEventInfo.routeMapChanged checks it.
     */
    public void routeMapChanged(DeviceSerial serial, String interfaceName, RouteMapMonitorModel routeMap) {

      if (serial == null) {
        throw new IllegalArgumentException("serial is null");
      } else if (interfaceName == null) {
        throw new IllegalArgumentException("interfaceName is null");
      }

      DeviceEventInfo device = deviceInfoMap.get(serial);
      if (device == null) {
        LOGGER.warn(String.format("device doesn't exist: %s", serial.getSerialString()));
        return;
      }
      hasEvent = true;
      device.routeMapChanged(interfaceName, routeMap);
    }

    /**
     * Pending events for one router. There is one flag per device-level event, plus per-interface
     * and per-VLAN buffers keyed like DeviceModel's maps.
     */
    private class DeviceEventInfo {

      /**
       * Shadows the manager's flag of the same name and tells the device flush whether anything in
       * this device is pending.
       */
      private boolean hasEvent;
      private final RouterMonitorModel device;
      private final DeviceSerial serial;
      /**
       * True from creation until the first flush. While set, status changes are ignored and the
       * removal of the device fires nothing.
       */
      private boolean deviceAdded;
      private boolean deviceStatusChanged;
      private boolean interfaceConfigurationChanged;
      private final Map<String, InterfaceEventInfo> interfaceInfoMap = new LinkedHashMap<>();
      private final Map<Integer, VlanEventInfo> vlanInfoMap = new LinkedHashMap<>();

      /**
       * The stored router is the same object addRouter puts into DeviceModel, so later in-place
       * updates are visible through it.
       */
      DeviceEventInfo(RouterMonitorModel device) {

        if (device == null) {
          throw new IllegalArgumentException("device is null");
        }

        this.device = device;
        this.serial = device.getSerial();
        deviceAdded = true;
        hasEvent = true;
      }

      /**
       * Fires everything pending for this router in a fixed order: added, configuration change,
       * status change, the batch of added interfaces, other interface events, then VLAN events.
       */
      void firePendingEvents() {

        if (hasEvent) {

          // The current model from the device map is preferred, and the router stored at creation
          // serves as the fallback when the lookup returns null.
          RouterMonitorModel rmm = getRouter(serial);
          if (rmm == null) {
            rmm = device;
          }

          hasEvent = false;
          // Each flag is cleared right after its event fires, so a later flush does not repeat it.
          if (deviceAdded) {
            fireRouterAdded(rmm);
            deviceAdded = false;
          }
          if (interfaceConfigurationChanged) {
            fireRouterMonitorModelInterfaceConfigurationChanged(rmm);
            interfaceConfigurationChanged = false;
          }
          if (deviceStatusChanged) {
            fireRouterStatusChanged(rmm);
            deviceStatusChanged = false;
          }

          // All interfaces with a pending add are reported in one interfaceAdded event. For
          // example, if A was just added and B, already reported, changed status, the flush sends
          // one added event listing only A and then B's status event.
          List<MonitorModelInterfaceAddedEvent> interfaceList = new ArrayList<>();
          for (InterfaceEventInfo interfac : interfaceInfoMap.values()) {
            if (interfac.interfaceAdded) {
              interfaceList.add(new MonitorModelInterfaceAddedEvent(interfac.interfac,
                interfac.servicePolicyIn, interfac.servicePolicyOut, interfac.routeMap));

            }
          }

          if (!interfaceList.isEmpty()) {
            fireInterfaceAdded(serial, interfaceList);
          }

          // For interfaces reported in the batch above, this flush only clears the added flag;
          // other interfaces fire their own queued events here.
          for (InterfaceEventInfo interfac : interfaceInfoMap.values()) {
            interfac.firePendingEvents();
          }
          for (VlanEventInfo vlan : vlanInfoMap.values()) {
            vlan.firePendingEvents();
          }
        }
      }

      /**
       * Fires routerRemoved only when the add has already been reported. Otherwise nothing was
       * ever announced, so nothing is retracted.
       */
      void deviceRemoved() {

        if (!deviceAdded) {
          fireRouterRemoved(device);
        }
      }

      /**
       * Ignored while the add is pending, because the added event copies the router at flush time
       * and so already includes the new status.
       */
      void deviceStatusChanged() {

        if (!deviceAdded) {
          hasEvent = true;
          deviceStatusChanged = true;
        }
      }

      /**
       * Always recorded, even before the add has been flushed.
       */
      void interfaceConfigurationChanged() {
        hasEvent = true;
        interfaceConfigurationChanged = true;
      }

      /**
       * A name that already has a buffer is logged and ignored; a replacing add must first go
       * through interfaceRemoved.
       */
      public void interfaceAdded(InterfaceMonitorModel interfac,
                                 ServicePolicyMonitorModel inPolicy,
                                 ServicePolicyMonitorModel outPolicy,
                                 RouteMapMonitorModel routeMap) {

        if (interfac == null) {
          throw new IllegalArgumentException("device is null");
        } else if (inPolicy == null) {
          throw new IllegalArgumentException("inPolicy is null");
        } else if (outPolicy == null) {
          throw new IllegalArgumentException("outPolicy is null");
        }

        if (interfaceInfoMap.containsKey(interfac.getName())) {
          LOGGER.warn(String.format("interface already exists: %s/%s", serial.getSerialString(), interfac.getName()));
          return;
        }

        hasEvent = true;
        interfaceInfoMap.put(interfac.getName(), new InterfaceEventInfo(interfac, inPolicy, outPolicy, routeMap));
      }

      /**
       * Removing the buffer discards any events still queued for the interface; the interface's
       * own buffer decides whether a removed event fires.
       */
      public void interfaceRemoved(String interfaceName) {

        if (interfaceName == null) {
          throw new IllegalArgumentException("interfaceName is null");
        }
        InterfaceEventInfo interfaceInfo = interfaceInfoMap.remove(interfaceName);
        if (interfaceInfo == null) {
          LOGGER.warn(String.format("interface doesn't exist: %s/%s", serial.getSerialString(), interfaceName));
          return;
        }
        hasEvent = true;
        interfaceInfo.interfaceRemoved();
      }

      /**
       * Forwards a status change to an existing interface buffer; an unknown name is logged.
       */
      public void interfaceStatusChanged(String interfaceName) {

        if (interfaceName == null) {
          throw new IllegalArgumentException("interfaceName is null");
        }
        InterfaceEventInfo interfac = interfaceInfoMap.get(interfaceName);
        if (interfac == null) {
          LOGGER.warn(String.format("interface doesn't exist: %s/%s", serial.getSerialString(), interfaceName));
          return;
        }
        hasEvent = true;
        interfac.interfaceStatusChanged();
      }

      public void interfaceInfoChanged(String interfaceName) {

        if (interfaceName == null) {
          throw new IllegalArgumentException("interfaceName is null");
        }

        InterfaceEventInfo interfac = interfaceInfoMap.get(interfaceName);
        if (interfac == null) {
          LOGGER.warn(String.format("interface doesn't exist: %s/%s", serial.getSerialString(), interfaceName));
          return;
        }
        hasEvent = true;
        interfac.interfaceInfoChanged();
      }

      /**
       * A repeated VLAN index is logged and leaves the existing buffer as it is.
       */
      public void vlanAdded(VlanMonitorModel vlan) {

        if (vlan == null) {
          throw new IllegalArgumentException("vlan is null");
        }

        Integer vlanIndex = vlan.getVlanIndex();
        if (vlanInfoMap.containsKey(vlanIndex)) {
          LOGGER.warn(String.format("vlan already exists: %s/%s", serial.getSerialString(), vlan.getVlanIndex()));
          return;
        }
        hasEvent = true;
        vlanInfoMap.put(vlanIndex, new VlanEventInfo(vlan));

      }

      /**
       * The VLAN's own buffer decides whether vlanRemoved fires.
       */
      public void vlanRemoved(Integer vlanIndex) {

        if (vlanIndex == null) {
          throw new IllegalArgumentException("vlanIndex is null");
        }

        VlanEventInfo vlanInfo = vlanInfoMap.remove(vlanIndex);
        if (vlanInfo == null) {
          LOGGER.warn(String.format("vlan doesn't exist: %s/%s", serial.getSerialString(), vlanIndex));
          return;
        }
        hasEvent = true;
        vlanInfo.vlanRemoved();
      }

      public void vlanChanged(Integer vlanIndex) {

        if (vlanIndex == null) {
          throw new IllegalArgumentException("vlanIndex is null");
        }

        VlanEventInfo vlan = vlanInfoMap.get(vlanIndex);
        if (vlan == null) {
          LOGGER.warn(String.format("vlan doesn't exist: %s/%s", serial.getSerialString(), vlanIndex));
          return;
        }
        hasEvent = true;
        vlan.vlanChanged();
      }

      /**
       * Forwards a new policy to the interface buffer, which stores it even while the add is
       * pending.
       */
      public void servicePolicyChanged(String interfaceName,
                                       InterfaceDirection direction,
                                       ServicePolicyMonitorModel servicePolicy) {

        if (interfaceName == null) {
          throw new IllegalArgumentException("interfaceName is null");
        } else if (direction == null) {
          throw new IllegalArgumentException("direction is null");
        } else if (servicePolicy == null) {
          throw new IllegalArgumentException("servicePolicy is null");
        }

        InterfaceEventInfo interfac = interfaceInfoMap.get(interfaceName);
        if (interfac == null) {
          LOGGER.warn(String.format("interface doesn't exist: %s/%s", serial.getSerialString(), interfaceName));
          return;
        }
        hasEvent = true;
        interfac.servicePolicyChanged(direction, servicePolicy);
      }

      /**
       * A null route map is rejected here with IllegalArgumentException.
       */
      public void routeMapChanged(String interfaceName, RouteMapMonitorModel routeMap) {

        if (interfaceName == null) {
          throw new IllegalArgumentException("interfaceName is null");
        } else if (routeMap == null) {
          throw new IllegalArgumentException("routeMap is null");
        }

        InterfaceEventInfo interfac = interfaceInfoMap.get(interfaceName);
        if (interfac == null) {
          LOGGER.warn(String.format("interface doesn't exist: %s/%s", serial.getSerialString(), interfaceName));
          return;
        }
        hasEvent = true;
        interfac.routeMapChanged(routeMap);
      }

      /**
       * Pending events for one interface, together with the latest policies and route map to
       * report with them.
       */
      private class InterfaceEventInfo {

        private boolean hasEvent;
        private final InterfaceMonitorModel interfac;
        private ServicePolicyMonitorModel servicePolicyIn;
        private ServicePolicyMonitorModel servicePolicyOut;
        private RouteMapMonitorModel routeMap;
        private boolean interfaceAdded;
        private boolean interfaceStatusChanged;
        private boolean interfaceInfoChanged;
        private boolean servicePolicyChangedIn;
        private boolean servicePolicyChangedOut;
        private boolean routeMapChanged;

        /**
         * Both policies are required; the route map may be null. A new buffer is marked as added
         * and pending.
         */
        InterfaceEventInfo(InterfaceMonitorModel interfac,
                           ServicePolicyMonitorModel servicePolicyIn,
                           ServicePolicyMonitorModel servicePolicyOut,
                           RouteMapMonitorModel routeMap) {

          if (interfac == null) {
            throw new IllegalArgumentException("device is null");
          } else if (servicePolicyIn == null) {
            throw new IllegalArgumentException("servicePolicyIn is null");
          } else if (servicePolicyOut == null) {
            throw new IllegalArgumentException("servicePolicyOut is null");
          }

          this.interfac = interfac;
          this.servicePolicyIn = servicePolicyIn;
          this.servicePolicyOut = servicePolicyOut;
          this.routeMap = routeMap;
          interfaceAdded = true;
          hasEvent = true;
        }

        /**
         * Fires this interface's queued events in a fixed order: status, info, INPUT policy,
         * OUTPUT policy, route map.
         */
        void firePendingEvents() {

          if (hasEvent) {
            hasEvent = false;
            // The add was already reported by the device's batched interfaceAdded event, so
            // clearing the flag is all that happens here. Once it is cleared, later changes start
            // to be recorded.
            if (interfaceAdded) {
              interfaceAdded = false;
            }
            if (interfaceStatusChanged) {
              // Passes the router held by the device buffer, the same object DeviceModel holds for
              // the serial.
              fireInterfaceStatusChanged((device), serial, interfac);
              interfaceStatusChanged = false;
            }
            if (interfaceInfoChanged) {
              fireInterfaceInfoChanged(serial, interfac);
              interfaceInfoChanged = false;
            }
            if (servicePolicyChangedIn) {
              fireServicePolicyChanged(serial, interfac, servicePolicyIn, InterfaceDirection.INPUT);
              servicePolicyChangedIn = false;
            }
            if (servicePolicyChangedOut) {
              fireServicePolicyChanged(serial, interfac, servicePolicyOut, InterfaceDirection.OUTPUT);
              servicePolicyChangedOut = false;
            }
            if (routeMapChanged) {
              fireRouteMapChanged(serial, interfac, routeMap);
              routeMapChanged = false;
            }
          }
        }

        /**
         * A removal fires immediately only when the add was flushed. An interface removed before
         * any flush is reported neither as added nor as removed.
         */
        public void interfaceRemoved() {

          if (!interfaceAdded) {
            hasEvent = true;
            fireInterfaceRemoved(serial, interfac);
          } else {
            LOGGER.debug(() -> "Interface removed event not fired for " +
              interfac.getDeviceSerial().getSerialString() + " | " +
              interfac.getName() + " because it was marked as added");
          }
        }

        /**
         * Ignored while the add is pending, because the added event copies the interface at flush
         * time.
         */
        public void interfaceStatusChanged() {

          if (!interfaceAdded) {
            hasEvent = true;
            interfaceStatusChanged = true;
          }
        }

        public void interfaceInfoChanged() {

          if (!interfaceAdded) {
            hasEvent = true;
            interfaceInfoChanged = true;
          }
        }

        /**
         * The policy is always stored, so a pending added event or a later policy event carries
         * the newest model, but the change flag is raised only after the add has been reported.
         */
        public void servicePolicyChanged(InterfaceDirection direction,
                                         ServicePolicyMonitorModel servicePolicy) {

          if (direction == null) {
            throw new IllegalArgumentException("direction is null");
          } else if (servicePolicy == null) {
            throw new IllegalArgumentException("servicePolicy is null");
          }

          switch (direction) {
            case INPUT:
              servicePolicyIn = servicePolicy;
              if (!interfaceAdded) {
                hasEvent = true;
                servicePolicyChangedIn = true;
              }
              break;
            case OUTPUT:
              servicePolicyOut = servicePolicy;
              if (!interfaceAdded) {
                hasEvent = true;
                servicePolicyChangedOut = true;
              }
              break;
            // Reached only if InterfaceDirection has a value other than INPUT and OUTPUT.
            default:
              throw new RuntimeException("unhandled direction: " + direction);
          }
        }

        /**
         * Like policies, the route map is always stored but flagged only once the add has been
         * reported.
         */
        public void routeMapChanged(RouteMapMonitorModel routeMap) {
          this.routeMap = routeMap;
          if (!interfaceAdded) {
            hasEvent = true;
            routeMapChanged = true;
          }
        }
      }

      /**
       * A VLAN buffer has no pending flag of its own; its two flags are checked on every flush of
       * the device that has anything pending.
       */
      private class VlanEventInfo {

        private final VlanMonitorModel vlan;
        private boolean vlanAdded;
        private boolean vlanChanged;

        /**
         * The added event goes first. A change recorded while the add was pending cannot exist,
         * because vlanChanged ignores it.
         */
        void firePendingEvents() {

          if (vlanAdded) {
            fireVlanAdded(serial, vlan);
            vlanAdded = false;
          }
          if (vlanChanged) {
            fireVlanChanged(serial, vlan);
            vlanChanged = false;
          }
        }

        /**
         * Starts with the added flag set, so the next flush reports the VLAN once.
         */
        VlanEventInfo(VlanMonitorModel vlan) {

          if (vlan == null) {
            throw new IllegalArgumentException("vlan is null");
          }

          this.vlan = vlan;
          vlanAdded = true;
        }

        /**
         * Fires vlanRemoved only when the add was already reported; otherwise the VLAN disappears
         * without events.
         */
        public void vlanRemoved() {

          if (!vlanAdded) {
            fireVlanRemoved(serial, vlan);
          }
        }

        /**
         * Ignored while the add is pending, because the added event copies the VLAN at flush time.
         */
        public void vlanChanged() {

          if (!vlanAdded) {
            vlanChanged = true;
          }
        }
      }
    }
  }
}
