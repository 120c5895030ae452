/*
 * Keeps a client-side mirror of network device monitoring state: routers keyed by serial, each
 * device's interfaces, VLANs, per-interface input and output service policies, route maps, and
 * interface connection mappings. Two inputs feed it. processState takes a full snapshot, compares
 * it with the held maps, and fires listener events for whatever was removed, added or changed.
 * processUpdate applies one incremental event through a switch to a private handler that updates
 * the maps and fires the matching event. Both run their work inside SwingUtilities.invokeAndWait,
 * while the getters read the concurrent maps from whatever thread calls them, and the router list
 * cache is cleared after every router write.
 */
package com.melritix.lanet.client.core.service.monitormodel;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.Triple;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.lan.ServerInterfaceConfiguration;
import com.melritix.lanet.commons.core.replication.AbstractOobReplicate;
import com.melritix.lanet.commons.core.replication.OobReplicable;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModelEvent;
import com.melritix.lanet.commons.core.service.OobReplicableHierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.InterfaceConnectionMappings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.commons.remote.dto.state.InterfaceModelDto;
import com.melritix.lanet.commons.remote.dto.state.MonitorModelDto;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The two type arguments match the two overridden hooks below: MonitorModelDto is the full
 * snapshot handled by processState, and HierarchyMonitorModelEvent is the single update handled by
 * processUpdate.
 */
public class ReplicatedHierarchyMonitorModel extends AbstractOobReplicate<MonitorModelDto, HierarchyMonitorModelEvent> implements HierarchyMonitorModel {
  private final static Logger LOGGER = LogManager.getLogger();

  /**
   * Holds the devices that currently exist. processState compares its key set with each snapshot
   * to decide which routers to remove.
   */
  private final ConcurrentMap<DeviceSerial,RouterMonitorModel> routerMap = new ConcurrentHashMap<>();
  /**
   * A null value means the cache is stale. Only getRouters fills it, and it is cleared after every
   * write to routerMap.
   */
  private volatile List<RouterMonitorModel> routersCache = null;
  /**
   * Maps each device serial to its interfaces keyed by name. processState replaces the whole inner
   * map on each snapshot instead of mutating it, so the old map is kept for comparison.
   */
  private final ConcurrentMap<DeviceSerial, ConcurrentMap<String, InterfaceMonitorModel>> routerInterfaceMap = new ConcurrentHashMap<>();
  /**
   * Maps each device serial to its VLANs keyed by VLAN index. Like the interface map, processState
   * swaps the inner map rather than editing it.
   */
  private final ConcurrentMap<DeviceSerial, ConcurrentMap<Integer,VlanMonitorModel>> devicesVlanMap = new ConcurrentHashMap<>();
  /**
   * Three levels: device serial, then interface name, then direction, then policy. Inner maps can
   * be left empty; for example, processState creates one and then removes both directions. Lookups
   * therefore treat a missing map and an empty map alike.
   */
  private final ConcurrentMap<DeviceSerial,ConcurrentMap<String,ConcurrentMap<InterfaceDirection,ServicePolicyMonitorModel>>> servicePolicyMap = new ConcurrentHashMap<>();
  /**
   * Maps each device serial and interface name to a route map. removeRouteMap drops a device entry
   * once its last interface entry is gone.
   */
  private final ConcurrentMap<DeviceSerial,ConcurrentMap<String,RouteMapMonitorModel>> routeMapMap = new ConcurrentHashMap<>();
  /**
   * setInterfaceConnections returns a boolean, which processState uses to decide whether a
   * device's connections count as changed.
   */
  private final InterfaceConnectionMappings ifConnectionMappings = new InterfaceConnectionMappings();
  /**
   * Fire methods iterate over a snapshot of this list, so a listener that adds or removes
   * listeners during a callback does not disturb the dispatch in progress.
   */
  private final List<MonitorModelListener> listeners = new CopyOnWriteArrayList<>();

  public ReplicatedHierarchyMonitorModel(OobReplicableHierarchyMonitorModel monitorModel) {
    // The wrapped model is passed to the base class as a raw OobReplicable.
    super((OobReplicable) monitorModel);

    // Field initializers have already run by this point, so every map and the listener list exist
    // before startAndWait is called.
    startAndWait();
  }

  @Override
  public void addMonitorModelListener(MonitorModelListener listener) {
    // Null is rejected here. A duplicate is not rejected, so a listener added twice receives each
    // event twice.
    ValidationUtils.checkNull(listener, "listener is null");

    listeners.add(listener);
  }

  @Override
  public void removeMonitorModelListener(MonitorModelListener listener) {
    ValidationUtils.checkNull(listener, "listener is null");

    // List.remove drops only the first occurrence, so a listener added twice must be removed
    // twice.
    listeners.remove(listener);
  }

  @Override
  public synchronized List<RouterMonitorModel> getRouters() {
    // The list is built lazily and handed to every caller until a write sets the cache back to
    // null. The rebuild and the clearing share this object's lock, so a list built from older
    // values cannot outlive a later write.
    if (routersCache == null) {
      // The list's order follows the concurrent map's iteration order, not the order in which
      // routers were added.
      routersCache = new ArrayList<>(routerMap.values());
    }
    return routersCache;
  }

  /**
   * Synchronized so that it shares the lock used by getRouters. It is called right after every put
   * or remove on routerMap.
   */
  private synchronized void clearRoutersCache() {
    routersCache = null;
  }

  @Override
  public RouterMonitorModel getRouter(DeviceSerial serial) {
    // Returns null for an unknown serial.
    return routerMap.get(serial);
  }

  @Override
  public InterfaceMonitorModel getInterface(DeviceSerial serial, String interfaceName) {
    Map<String, InterfaceMonitorModel> interfaceMap = routerInterfaceMap.get(serial);

    // Returns null both when the device is unknown and when the interface name is unknown.
    return interfaceMap != null ? interfaceMap.get(interfaceName) : null;
  }

  @Override
  public List<InterfaceMonitorModel> getInterfacesForRouter(DeviceSerial serial) {
    Map<String, InterfaceMonitorModel> interfaces = routerInterfaceMap.get(serial);
    // Returns a new list on each call, and an empty list for an unknown device, so callers can
    // modify the result freely.
    return interfaces != null ? new ArrayList<>(interfaces.values()) : new ArrayList<>();
  }

  @Override
  public Map<DeviceSerial, Map<String, InterfaceMonitorModel>> getAllSelectedInterfaces() {
    // Includes every device entry in routerInterfaceMap. Each inner map is copied into a HashMap,
    // so later changes to the held maps do not show up in the result, although the interface
    // models themselves are shared.
    Map<DeviceSerial, Map<String, InterfaceMonitorModel>> result = new HashMap<>();

    for (Entry<DeviceSerial, ConcurrentMap<String, InterfaceMonitorModel>> entry : routerInterfaceMap.entrySet()) {
      result.put(entry.getKey(), new HashMap<>(entry.getValue()));
    }

    return result;
  }

  @Override
  public ServicePolicyMonitorModel getServicePolicy(DeviceSerial serial, String interfaceName, InterfaceDirection direction) {
    // Only the serial is checked. A null interfaceName or direction reaches ConcurrentHashMap.get,
    // which throws NullPointerException once the outer entry exists.
    ValidationUtils.checkNull(serial);

    ConcurrentMap<String, ConcurrentMap<InterfaceDirection,ServicePolicyMonitorModel>> deviceMap = servicePolicyMap.get(serial);
    if (deviceMap != null) {
      ConcurrentMap<InterfaceDirection, ServicePolicyMonitorModel> interfaceMap = deviceMap.get(interfaceName);
      if (interfaceMap != null) {
        return interfaceMap.get(direction);
      }
    }

    return null;
  }

  @Override
  public RouteMapMonitorModel getRouteMap(DeviceSerial serial, String interfaceName) {
    // As in getServicePolicy, a null interfaceName throws NullPointerException from the concurrent
    // map when the device has route maps.
    ValidationUtils.checkNull(serial);

    ConcurrentMap<String, RouteMapMonitorModel> deviceMap = routeMapMap.get(serial);
    if (deviceMap != null) {
      return deviceMap.get(interfaceName);
    }

    return null;
  }

  @Override
  public VlanMonitorModel getVlan(DeviceSerial serial, int vlanIndex) {
    ValidationUtils.checkNull(serial);

    Map<Integer, VlanMonitorModel> vlanMap = devicesVlanMap.get(serial);
    // vlanIndex is autoboxed to match the Integer keys of the inner map.
    return vlanMap != null ? vlanMap.get(vlanIndex) : null;
  }

  @Override
  public List<VlanMonitorModel> getVlansForRouter(DeviceSerial serial) {
    ValidationUtils.checkNull(serial);

    Map<Integer, VlanMonitorModel> vlanMap = devicesVlanMap.get(serial);
    // A known device yields an unmodifiable copy, while an unknown device yields a plain mutable
    // empty list.
    return vlanMap != null ? Collections.unmodifiableList(new ArrayList<>(vlanMap.values())) : new ArrayList<>();
  }

  /**
   * Mutates the given model in place. If its interface configuration is a
   * ServerInterfaceConfiguration, the inner configuration is unwrapped and set back on the model.
   * A null model does nothing. Both processState and processUpdate call it before storing the
   * model, so the maps only ever hold the unwrapped form.
   */
  private static void resetRouterMonitorModelWithNonServerIfConfig(RouterMonitorModel routerMonitorModel) {
    if (routerMonitorModel != null) {
      InterfaceConfiguration ifConfig = routerMonitorModel.getInterfaceConfiguration();
      if (ifConfig instanceof ServerInterfaceConfiguration) {
        LOGGER.warn("ServerInterfaceConfiguration for " + routerMonitorModel.getSerialString()
            + " received on client. This should not occur.");
        ServerInterfaceConfiguration serverIfConfig = (ServerInterfaceConfiguration)ifConfig;
        ifConfig = serverIfConfig.getInterfaceConfiguration();
        routerMonitorModel.setInterfaceConfiguration(ifConfig);
      }
    }
  }

  private Set<DeviceSerial> extractDeviceSerials(Collection<RouterMonitorModel> rmms) {
    if (rmms == null || rmms.isEmpty()) {
       // Collections.emptySet is immutable, which is acceptable here because callers only read the
       // result.
       return Collections.emptySet();
    }

    Set<DeviceSerial> deviceSerials = new HashSet<>(rmms.size());
    for (RouterMonitorModel rmm : rmms) {
      deviceSerials.add(rmm.getSerial());
    }
    return deviceSerials;
  }

  @Override
  protected void processState(final MonitorModelDto state) {
    try {
      // invokeAndWait blocks the calling thread until run finishes on the Swing event thread. It
      // throws an Error if it is called from that thread, so replication must deliver snapshots
      // from another thread.
      SwingUtilities.invokeAndWait(new Runnable() {
        @Override
        public void run() {

          Map<RouterMonitorModel, Triple<Collection<InterfaceModelDto>, Collection<VlanMonitorModel>, Map<Integer,InterfaceInfoConnection>>> newRouterMap = state.getRouterMap();
          // figure out which ones have been removed (not included in new state)
          Set<DeviceSerial> newDeviceSerials = extractDeviceSerials(newRouterMap.keySet());
          // Example: held serials {A, B, C} and snapshot {B, C, D} give {A}. A is removed, with
          // its events, before D is processed as an addition.
          Set<DeviceSerial> removedDevices = CollectionUtils.setDifference(routerMap.keySet(), newDeviceSerials);
          for (DeviceSerial removedDevice : removedDevices) {
            // Clears the device's policies, route maps, interfaces and VLANs, and fires a router
            // removed event.
            routerRemoved(removedDevice);
          }
          // Gathers connection changes from all devices so that listeners get a single combined
          // event after the loop.
          Map<DeviceSerial,Map<Integer,InterfaceInfoConnection>> changedIfConnectionsMap = new HashMap<>();
          for (Entry<RouterMonitorModel, Triple<Collection<InterfaceModelDto>, Collection<VlanMonitorModel>, Map<Integer, InterfaceInfoConnection>>> entry : newRouterMap.entrySet()) {
            RouterMonitorModel routerMonitorModel = entry.getKey();
            // This must run before the put, so the stored model and the interface configuration
            // comparison at the end of the loop both see the unwrapped configuration.
            resetRouterMonitorModelWithNonServerIfConfig(routerMonitorModel);
            DeviceSerial deviceSerial = routerMonitorModel.getSerial();

            // This is the route information. Wait to add the interface information and
            // only use one single interface map
            RouterMonitorModel previousRmm = routerMap.put(deviceSerial, routerMonitorModel);
            // Cleared once per device, so getRouters rebuilds from the newest values.
            clearRoutersCache();

            // An unknown serial counts as an added router. For a known serial, only a difference
            // in getTrueStatus produces an event; other router differences are reported only
            // through the interface configuration check at the end.
            if (previousRmm == null) {
              fireRouterAdded(routerMonitorModel);
            } else if (!previousRmm.getTrueStatus().equals(routerMonitorModel.getTrueStatus())) {
              fireRouterStatusChanged(routerMonitorModel);
            }

            // Register the interface view not the status change or discovery info
            ConcurrentMap<String, InterfaceMonitorModel> interfaceMap = new ConcurrentHashMap<>();
            // The fresh map is installed before it is filled. Readers on other threads may see it
            // partly populated until the interface loop ends. The returned previous map is the
            // baseline for detecting added, changed and removed interfaces.
            ConcurrentMap<String,InterfaceMonitorModel> previousInterfaceMap = routerInterfaceMap.put(deviceSerial, interfaceMap);
            List<MonitorModelInterfaceAddedEvent> addedInterfaces = new ArrayList<>();
            List<InterfaceMonitorModel> changedInterfaceInfos = new ArrayList<>();
            List<InterfaceMonitorModel> changedInterfaceStatuses = new ArrayList<>();
            // The LinkedHashMaps keep snapshot order, so policy and route map events fire in the
            // order the interfaces arrived.
            Map<String,Map<InterfaceDirection,ServicePolicyMonitorModel>> changedServicePoliciesMap = new LinkedHashMap<>();
            Map<String,RouteMapMonitorModel> changedRouteMapMap = new LinkedHashMap<>();
            for (InterfaceModelDto interfaceDto : entry.getValue().getFirst()) {
              InterfaceMonitorModel interfaceModel = interfaceDto.getInterfaceModel();
              final String interfaceName = interfaceModel.getName();
              // If the snapshot names an interface twice, the later model replaces the earlier
              // one.
              interfaceMap.put(interfaceName, interfaceModel);

              // Handle interface status and info changes (and if a port is new)
              InterfaceMonitorModel previousInterfaceModel = previousInterfaceMap != null ? previousInterfaceMap.get(interfaceName) : null;
              // Previous is null both for a new name and for every interface of a device that is
              // new in this snapshot. The added event carries its policies and route map, so no
              // separate policy or route map events follow for it.
              if (previousInterfaceModel == null) {
                // This is a new interface
                addedInterfaces.add(new MonitorModelInterfaceAddedEvent(interfaceDto.getInterfaceModel(), interfaceDto.getInServicePolicy(), interfaceDto.getOutServicePolicy(), interfaceDto.getRouteMapModel()));
              } else {
                // Info and status are compared separately, so one interface can appear in both
                // change lists and produce two events.
                if (!previousInterfaceModel.equalsInterfaceInfo(interfaceModel)) {
                  changedInterfaceInfos.add(interfaceModel);
                }
                if (!Objects.equals(previousInterfaceModel.getAdminStatus(), interfaceModel.getAdminStatus())
                    || !Objects.equals(previousInterfaceModel.getOpStatus(), interfaceModel.getOpStatus())
                    ) {
                  changedInterfaceStatuses.add(interfaceModel);
                }
              }

              // Register Service Policies and RouteMaps, but only after all interface status and info changes
              // have already been handled
              ServicePolicyMonitorModel inPolicy = interfaceDto.getInServicePolicy();
              ServicePolicyMonitorModel outPolicy = interfaceDto.getOutServicePolicy();
              RouteMapMonitorModel routeMap = interfaceDto.getRouteMapModel();

              // The device and interface policy maps are created on demand. An interface with
              // neither policy still gets an empty direction map, and getServicePolicy returns
              // null for it.
              ConcurrentMap<String, ConcurrentMap<InterfaceDirection, ServicePolicyMonitorModel>> deviceServicePolicyDeviceMap = servicePolicyMap.get(deviceSerial);
              if (deviceServicePolicyDeviceMap == null) {
                deviceServicePolicyDeviceMap = new ConcurrentHashMap<>();
                servicePolicyMap.put(deviceSerial, deviceServicePolicyDeviceMap);
              }

              ConcurrentMap<InterfaceDirection, ServicePolicyMonitorModel> ifPolicyMap = deviceServicePolicyDeviceMap.get(interfaceName);
              if (ifPolicyMap == null) {
                ifPolicyMap = new ConcurrentHashMap<>();
                deviceServicePolicyDeviceMap.put(interfaceName, ifPolicyMap);
              }
              // The old value is read before the write so that the comparison below can see what
              // was there.
              ServicePolicyMonitorModel previousInPolicy = ifPolicyMap.get(InterfaceDirection.INPUT);
              if (inPolicy != null) {
                ifPolicyMap.put(InterfaceDirection.INPUT, inPolicy);
              } else {
                ifPolicyMap.remove(InterfaceDirection.INPUT);
              }

              // Only track policy if interface only existed before this dispatch.
              if (previousInterfaceModel != null) {
                // Objects.equals treats null and null as unchanged. A removed policy counts as a
                // change with a null value. Example: previous INPUT policy P and new null record
                // INPUT mapped to null, and listeners receive a null policy.
                if (!Objects.equals(previousInPolicy, inPolicy)) {
                  Map<InterfaceDirection,ServicePolicyMonitorModel> changedInterfacesPoliciesMap = changedServicePoliciesMap.get(interfaceName);
                  if (changedInterfacesPoliciesMap == null) {
                    changedInterfacesPoliciesMap = new LinkedHashMap<>();
                    changedServicePoliciesMap.put(interfaceName, changedInterfacesPoliciesMap);
                  }
                  changedInterfacesPoliciesMap.put(InterfaceDirection.INPUT, inPolicy);
                }
              }
              // OUTPUT is handled the same way and goes into the same per-interface LinkedHashMap
              // after INPUT, so INPUT events fire first.
              ServicePolicyMonitorModel previousOutPolicy = ifPolicyMap.get(InterfaceDirection.OUTPUT);
              if (outPolicy != null) {
                ifPolicyMap.put(InterfaceDirection.OUTPUT, outPolicy);
              } else {
                ifPolicyMap.remove(InterfaceDirection.OUTPUT);
              }
              // Only track policy if interface only existed before this dispatch.
              if (previousInterfaceModel != null) {
                if (!Objects.equals(previousOutPolicy, outPolicy)) {
                  Map<InterfaceDirection,ServicePolicyMonitorModel> changedInterfacesPoliciesMap = changedServicePoliciesMap.get(interfaceName);
                  if (changedInterfacesPoliciesMap == null) {
                    changedInterfacesPoliciesMap = new LinkedHashMap<>();
                    changedServicePoliciesMap.put(interfaceName, changedInterfacesPoliciesMap);
                  }
                  changedInterfacesPoliciesMap.put(InterfaceDirection.OUTPUT, outPolicy);
                }
              }
              // The previous route map is read before the branch because removeRouteMap can drop
              // the whole device map when its last entry leaves.
              ConcurrentMap<String,RouteMapMonitorModel> previousDeviceRouteMapMap = routeMapMap.get(deviceSerial);
              RouteMapMonitorModel previousRouteMap = previousDeviceRouteMapMap != null ? previousDeviceRouteMapMap.get(interfaceName) : null;
              if (routeMap != null) {
                // The map is looked up again because it may not exist yet for this device.
                ConcurrentMap<String, RouteMapMonitorModel> deviceRouteMapMap = routeMapMap.get(deviceSerial);
                if (deviceRouteMapMap == null) {
                  deviceRouteMapMap = new ConcurrentHashMap<>();
                  routeMapMap.put(deviceSerial, deviceRouteMapMap);
                }
                deviceRouteMapMap.put(interfaceName, routeMap);
              } else {
                // Removing the route map here also prunes the device entry once it is empty.
                removeRouteMap(deviceSerial, interfaceName);
              }
              // Only track route map if interface only existed before this dispatch.
              if (previousInterfaceModel != null) {
                // A change in either direction is recorded, including a removal, which records a
                // null route map.
                if (!Objects.equals(previousRouteMap, routeMap)) {
                  changedRouteMapMap.put(interfaceName, routeMap);
                }
              }
            } // end of new interface model loop
            // For a device new in this snapshot there is no previous map, so nothing counts as
            // removed.
            Set<String> removedInterfaceNames = previousInterfaceMap != null ? CollectionUtils.setDifference(previousInterfaceMap.keySet(), interfaceMap.keySet()) : Collections.emptySet();
            for (String removedInterfaceName : removedInterfaceNames) {
              // Policies and route maps are cleared before any removal event fires, so listeners
              // that query during the callback already find them gone.
              removeAllServicePolicyForInterface(deviceSerial, removedInterfaceName);
              removeRouteMap(deviceSerial, removedInterfaceName);
            }
            // Events fire in this order: interface removals, then one batched add, then info
            // changes, status changes, policy changes and route map changes.
            for (String removedInterfaceName : removedInterfaceNames) {
              fireInterfaceRemoved(deviceSerial, removedInterfaceName);
            }
            if (!addedInterfaces.isEmpty()) {
              // Added interfaces go out in a single call. fireInterfaceAdded also ignores an empty
              // list.
              fireInterfaceAdded(deviceSerial, addedInterfaces);
            }
            for (InterfaceMonitorModel changedInterfaceInfo : changedInterfaceInfos) {
              fireInterfaceInfoChanged(deviceSerial, changedInterfaceInfo);
            }
            for (InterfaceMonitorModel changedInterfaceStatus : changedInterfaceStatuses) {
              fireInterfaceStatusChanged(deviceSerial, changedInterfaceStatus);
            }

            for (Entry<String, Map<InterfaceDirection,ServicePolicyMonitorModel>> changedPolicyEntry : changedServicePoliciesMap.entrySet()) {
              String interfaceName = changedPolicyEntry.getKey();
              Map<InterfaceDirection,ServicePolicyMonitorModel> changedIfPolicyMap = changedPolicyEntry.getValue();
              for (Entry<InterfaceDirection, ServicePolicyMonitorModel> ifPolicyEntry : changedIfPolicyMap.entrySet()) {
                InterfaceDirection ifDirection = ifPolicyEntry.getKey();
                ServicePolicyMonitorModel policy = ifPolicyEntry.getValue();
                // The policy is null when a direction was removed.
                fireServicePolicyChanged(deviceSerial, interfaceName, policy, ifDirection);
              }
            }

            for (Entry<String, RouteMapMonitorModel> changedRouteMapEntry : changedRouteMapMap.entrySet()) {
              String interfaceName = changedRouteMapEntry.getKey();
              RouteMapMonitorModel routeMap = changedRouteMapEntry.getValue();
              fireRouteMapChanged(deviceSerial, interfaceName, routeMap);
            }

            ConcurrentMap<Integer,VlanMonitorModel> vlanMap = new ConcurrentHashMap<>();
            for (final VlanMonitorModel vlanModel : entry.getValue().getSecond()) {
              // If the snapshot repeats a VLAN index, the later model wins.
              vlanMap.put(vlanModel.getVlanIndex(), vlanModel);
            }
            // The previous map is null for a device new in this snapshot or one just cleared by
            // routerRemoved.
            ConcurrentMap<Integer, VlanMonitorModel> previousVlanMap = devicesVlanMap.put(deviceSerial, vlanMap);
            Set<Integer> removedVlans = previousVlanMap != null ? CollectionUtils.setDifference(previousVlanMap.keySet(), vlanMap.keySet()) : Collections.emptySet();
            for (Integer removedVlan : removedVlans) {
              // The removal event carries the old model, because the new map has no entry for that
              // index.
              fireVlanRemoved(deviceSerial, previousVlanMap.get(removedVlan));
            }
            // ConcurrentHashMap iteration order is unspecified, so VLAN added and changed events
            // have no guaranteed order. A change is decided by VlanMonitorModel.equals.
            for (Entry<Integer, VlanMonitorModel> vlanEntry : vlanMap.entrySet()) {
              Integer vlanIndex = vlanEntry.getKey();
              VlanMonitorModel previousVmm = previousVlanMap != null ? previousVlanMap.get(vlanIndex) : null;
              VlanMonitorModel vmm = vlanEntry.getValue();
              if (previousVmm == null) {
                fireVlanAdded(deviceSerial, vmm);
              } else if (!previousVmm.equals(vmm)) {
                fireVlanChanged(deviceSerial, vmm);
              }
            }
            final Map<Integer,InterfaceInfoConnection> ifConnectionsMap = entry.getValue().getThird();
            // Only devices for which the mappings report a change are included in the combined
            // event.
            if (ifConnectionMappings.setInterfaceConnections(deviceSerial, ifConnectionsMap)) {
              changedIfConnectionsMap.put(deviceSerial, ifConnectionsMap);
            }
            // The event fires only when the new configuration is non-null and the device is new or
            // its configuration differs. Example: a new device with a null configuration fires
            // nothing, and a change from X to null also fires nothing.
            if (routerMonitorModel.getInterfaceConfiguration() != null
                && (previousRmm == null
                    || !Objects.equals(previousRmm.getInterfaceConfiguration(), routerMonitorModel.getInterfaceConfiguration()))) {
              fireRouterMonitorModelInterfaceInfoChanged(routerMonitorModel);
            }
          } // end of new router model loop
          // Changed Interface connections are fired all at the same time
          if (!changedIfConnectionsMap.isEmpty()) {
            // Fired after all devices are reconciled, so listeners see connections alongside the
            // final router and interface state.
            fireDeviceInterfaceConnectionsChanged(changedIfConnectionsMap);
          }
        }
      });
    } catch (InterruptedException | InvocationTargetException e) {
      // An exception thrown inside run arrives wrapped in InvocationTargetException and is only
      // logged. Any steps after the failing one stay undone.
      LOGGER.error("", e);
    }
  }

  private void logMonitorModelEvent(DeviceSerial deviceSerial, Supplier<String> message) {
  }

  private void logMonitorModelEvent(Supplier<String> message) {
  }

  @Override
  protected void processUpdate(final HierarchyMonitorModelEvent update) {
    try {
      SwingUtilities.invokeAndWait(new Runnable() {
        @Override
        public void run() {
          RouterMonitorModel routerMonitorModel = update.getRouterModel();
          // The router model may be null for interface, VLAN and connection events. The helper
          // accepts null.
          resetRouterMonitorModelWithNonServerIfConfig(routerMonitorModel);

          if (routerMonitorModel != null) {
            // The lambdas delay building the event text until it is needed.
            logMonitorModelEvent(routerMonitorModel.getSerial(), () -> update.toString());
          } else {
            logMonitorModelEvent(() -> update.toString());
          }
          switch (update.getType()) {
          case DEVICE_ADDED:
            routerAdded(routerMonitorModel);
            break;
          case DEVICE_REMOVED:
            // Unlike the other cases, the serial comes from the router model, so this case needs a
            // non-null router model.
            routerRemoved(routerMonitorModel.getSerial());
            break;
          case INTERFACE_ADDED:
            interfaceAdded(update.getDeviceSerial(), update.getAddedInterfaces());
            break;
          case INTERFACE_REMOVED:
            // Only the interface name is taken from the event's interface model.
            interfaceRemoved(update.getDeviceSerial(), update.getInterfaceModel().getName());
            break;
          case VLAN_ADDED:
            vlanAdded(update.getDeviceSerial(), update.getVlanModel());
            break;
          case VLAN_REMOVED:
            vlanRemoved(update.getDeviceSerial(), update.getVlanModel());
            break;
          case DEVICE_STATUS_CHANGED:
            routerStatusChanged(routerMonitorModel);
            break;
          case INTERFACE_STATUS_CHANGED:
            interfaceStatusChanged(update.getDeviceSerial(), update.getInterfaceModel());
            break;
          case VLAN_CHANGED:
            vlanChanged(update.getDeviceSerial(), update.getVlanModel());
            break;
          case INTERFACE_INFO_CHANGED:
            interfaceInfoChanged(update.getDeviceSerial(), update.getInterfaceModel());
            break;
          case DEVICE_INTERACE_LIST_CHANGED:
            interfaceRouterMonitorModelInfoChanged(routerMonitorModel);
            break;
          case DEVICE_INTERFACE_CONNECTIONS_CHANGED:
            interfaceConnectionsChanged(update.getChangedDeviceIfConnections());
            break;
          case INPUT_SERVICE_POLICY_CHANGED:
            servicePolicyChanged(update.getDeviceSerial(), update.getInterfaceModel().getName(), InterfaceDirection.INPUT, update.getInputPolicyModel());
            break;
          case OUTPUT_SERVICE_POLICY_CHANGED:
            servicePolicyChanged(update.getDeviceSerial(), update.getInterfaceModel().getName(), InterfaceDirection.OUTPUT, update.getOutputPolicyModel());
            break;
          case ROUTE_MAP_CHANGED:
            routeMapChanged(update.getDeviceSerial(), update.getInterfaceModel().getName(), update.getRouteMapModel());
            break;
          default:
            // This exception is thrown inside run, reaches the catch below wrapped in
            // InvocationTargetException, and is only logged.
            throw new RuntimeException("unhandled event type: " + update.getType());
          }
        }
      });
    } catch (InterruptedException | InvocationTargetException e) {
      LOGGER.error("", e);
    }
  }

  /**
   * Every fire method follows the same pattern. Listeners are called in registration order, and an
   * exception from one is logged so that the remaining listeners still get the event.
   */
  private void fireRouterAdded(RouterMonitorModel router) {
    for (MonitorModelListener listener : listeners) {
      try {
        listener.routerAdded(router);
      } catch (Exception e) {
        LOGGER.warn("monitor model listener failed to process event", e);
      }
    }
  }

  private void fireRouterRemoved(DeviceSerial serial) {
    for (MonitorModelListener listener : listeners) {
      try {
        listener.routerRemoved(serial);
      } catch (Exception e) {
        LOGGER.warn("monitor model listener failed to process event for router serial: " + serial, e);
      }
    }
  }

  private void fireInterfaceAdded(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
    // An empty list fires no event at all.
    if (addedInterfaces.isEmpty()) {
      return;
    }
    for (MonitorModelListener listener : listeners) {
      try {
        listener.interfaceAdded(serial, addedInterfaces);
      } catch (Exception e) {
        LOGGER.warn("monitor model listener failed to process event", e);
      }
    }
  }

  private void fireInterfaceRemoved(DeviceSerial serial, String interfaceName) {
    for (MonitorModelListener listener : listeners) {
      try {
        listener.interfaceRemoved(serial, interfaceName);
      } catch (Exception e) {
        LOGGER.warn("monitor model listener failed to process event", e);
      }
    }
  }

  private void fireVlanAdded(DeviceSerial serial, VlanMonitorModel vlan) {
    for (MonitorModelListener listener : listeners) {
      try {
        listener.vlanAdded(serial, vlan);
      } catch (Exception e) {
        LOGGER.warn("monitor model listener failed to process event", e);
      }
    }
  }

  private void fireVlanRemoved(DeviceSerial serial, VlanMonitorModel vlan) {
    for (MonitorModelListener listener : listeners) {
      try {
        listener.vlanRemoved(serial, vlan);
      } catch (Exception e) {
        LOGGER.warn("monitor model listener failed to process event", e);
      }
    }
  }
  private void fireVlanChanged(DeviceSerial serial, VlanMonitorModel vlan) {
    for (MonitorModelListener listener : listeners) {
      try {
        listener.vlanChanged(serial, vlan);
      } catch (Exception e) {
        LOGGER.warn("monitor model listener failed to process event", e);
      }
    }
  }

  private void fireRouterStatusChanged(RouterMonitorModel router) {
    // The serial is read once and passed along with the router model.
    DeviceSerial serial = router.getSerial();
    for (MonitorModelListener listener : listeners) {
      try {
        listener.routerStatusChanged(router, serial);
      } catch (Exception e) {
        LOGGER.warn("monitor model listener failed to process event", e);
      }
    }
  }

  private void fireInterfaceStatusChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
    for (MonitorModelListener listener : listeners) {
      try {
        listener.interfaceStatusChanged(serial, interfce);
      } catch (Exception e) {
        LOGGER.warn("monitor model listener failed to process event", e);
      }
    }
  }

  private void fireInterfaceInfoChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
    for (MonitorModelListener listener : listeners) {
      try {
        listener.interfaceInfoChanged(serial, interfce);
      } catch (Exception e) {
        LOGGER.warn("monitor model listener failed to process event", e);
      }
    }
  }

  private void fireRouterMonitorModelInterfaceInfoChanged(RouterMonitorModel router) {
    for (MonitorModelListener listener : listeners) {
      try {
        listener.interfaceRouterMonitorModelConfigurationChanged(router);
      } catch (Exception e) {
        LOGGER.warn("monitor model listener failed to process event", e);
      }
    }
  }

  /**
   * The caller's map is passed to listeners as it is, without a copy.
   */
  private void fireDeviceInterfaceConnectionsChanged(Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnectionsMap) {
    for (MonitorModelListener listener : listeners) {
      try {
        listener.interfaceConnectionsChanged(changedDeviceIfConnectionsMap);
      } catch (Exception e) {
        LOGGER.warn("monitor model listener failed to process event", e);
      }
    }
  }

  private void fireServicePolicyChanged(DeviceSerial serial, String interfaceName, ServicePolicyMonitorModel policy, InterfaceDirection direction) {
    for (MonitorModelListener listener : listeners) {
      try {
        listener.servicePolicyChanged(serial, interfaceName, policy, direction);
      } catch (Exception e) {
        LOGGER.warn("monitor model listener failed to process event", e);
      }
    }
  }

  private void fireRouteMapChanged(DeviceSerial serial, String interfaceName, RouteMapMonitorModel routeMap) {
    for (MonitorModelListener listener : listeners) {
      try {
        listener.routeMapChanged(serial, interfaceName, routeMap);
      } catch (Exception e) {
        LOGGER.warn("monitor model listener failed to process event", e);
      }
    }
  }

  private void removeAllInterfaceForRouter(DeviceSerial serial) {
    // Removes the whole inner map for the device, leaving policy and route map entries to their
    // own removal methods.
    routerInterfaceMap.remove(serial);
  }

  private void removeAllVlansForRouter(DeviceSerial serial) {
    devicesVlanMap.remove(serial);
  }

  /**
   * Removes one direction and then prunes parents that become empty. Example: an interface holding
   * only INPUT loses its entry when INPUT goes, and the device entry goes too if no other
   * interface has policies.
   */
  private void removeServicePolicy(DeviceSerial serial, String interfaceName, InterfaceDirection direction) {
    ConcurrentMap<String,ConcurrentMap<InterfaceDirection, ServicePolicyMonitorModel>> deviceServicePolicyMap = servicePolicyMap.get(serial);
    if (deviceServicePolicyMap != null) {
      ConcurrentMap<InterfaceDirection, ServicePolicyMonitorModel> interfaceServicePolicyMap = deviceServicePolicyMap.get(interfaceName);
      if (interfaceServicePolicyMap != null) {
        interfaceServicePolicyMap.remove(direction);
        if (interfaceServicePolicyMap.isEmpty()) {
          deviceServicePolicyMap.remove(interfaceName);
          if (deviceServicePolicyMap.isEmpty()) {
            servicePolicyMap.remove(serial);
          }
        }
      }
    }
  }

  private void removeAllServicePolicyForInterface(DeviceSerial serial, String interfaceName) {
    removeServicePolicy(serial, interfaceName, InterfaceDirection.INPUT);
    removeServicePolicy(serial, interfaceName, InterfaceDirection.OUTPUT);
  }

  /**
   * Uses the interface names currently registered, so it must run before
   * removeAllInterfaceForRouter. Policies stored under names absent from the interface map are
   * left in place.
   */
  private void removeAllServicePolicyForRouter(DeviceSerial serial) {
    Map<String, InterfaceMonitorModel> interfaceMap = routerInterfaceMap.get(serial);
    if (interfaceMap != null) {
      for (String interfaceName : interfaceMap.keySet()) {
        removeAllServicePolicyForInterface(serial, interfaceName);
      }
    }
  }

  private void removeRouteMap(DeviceSerial serial, String interfaceName) {
    ConcurrentMap<String,RouteMapMonitorModel> deviceRouteMap = routeMapMap.get(serial);
    if (deviceRouteMap != null) {
      deviceRouteMap.remove(interfaceName);
      if (deviceRouteMap.isEmpty()) {
        routeMapMap.remove(serial);
      }
    }
  }

  /**
   * Has the same ordering dependency on the interface map as the policy cleanup above.
   */
  private void removeAllRouteMapForRouter(DeviceSerial serial) {
    Map<String, InterfaceMonitorModel> interfaceMap = routerInterfaceMap.get(serial);
    if (interfaceMap != null) {
      for (String interfaceName : interfaceMap.keySet()) {
        removeRouteMap(serial, interfaceName);
      }
    }
  }

  /**
   * Does nothing, and fires nothing, when the device has no interface map. Already known names go
   * through interfaceStatusChanged and the policy and route map handlers, which fire their own
   * events. Those names are still included in the single added event fired at the end.
   */
  public void interfaceAdded(DeviceSerial deviceSerial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
    Map<String, InterfaceMonitorModel> interfaceMap = routerInterfaceMap.get(deviceSerial);
    if (interfaceMap != null) {
      for (MonitorModelInterfaceAddedEvent addedInterface : addedInterfaces) {
        InterfaceMonitorModel interfce = addedInterface.getInterface();
        ServicePolicyMonitorModel inPolicy = addedInterface.getInputServicePolicy();
        ServicePolicyMonitorModel outPolicy = addedInterface.getOutputServicePolicy();
        RouteMapMonitorModel routeMap = addedInterface.getRouteMap();
        String interfaceName = interfce.getName();

        if (interfaceMap.containsKey(interfce.getName())) {
          // the interface is added server side and we've already gotten a periodic state update with it
          interfaceStatusChanged(deviceSerial, interfce);

          if (inPolicy != null) {
            servicePolicyChanged(deviceSerial, interfaceName, InterfaceDirection.INPUT, inPolicy);
          }

          if (outPolicy != null) {
            servicePolicyChanged(deviceSerial, interfaceName, InterfaceDirection.OUTPUT, outPolicy);
          }

          if (routeMap != null) {
            routeMapChanged(deviceSerial, interfaceName, routeMap);
          }

        } else {
          // New names are stored without an event of their own; the batched added event below
          // reports them.
          interfaceMap.put(interfaceName, interfce);

          // Policy maps are created only when at least one policy is present.
          if (inPolicy != null || outPolicy != null) {
            // register policies for lookup
            ConcurrentMap<String, ConcurrentMap<InterfaceDirection, ServicePolicyMonitorModel>> deviceServicePolicyDeviceMap = servicePolicyMap.get(deviceSerial);
            if (deviceServicePolicyDeviceMap == null) {
              deviceServicePolicyDeviceMap = new ConcurrentHashMap<>();
              servicePolicyMap.put(deviceSerial, deviceServicePolicyDeviceMap);
            }

            ConcurrentMap<InterfaceDirection, ServicePolicyMonitorModel> ifPolicyMap = deviceServicePolicyDeviceMap.get(interfaceName);
            if (ifPolicyMap == null) {
              ifPolicyMap = new ConcurrentHashMap<>();
              deviceServicePolicyDeviceMap.put(interfaceName, ifPolicyMap);
            }

            if (inPolicy != null) {
              ifPolicyMap.put(InterfaceDirection.INPUT, inPolicy);
            }
            if (outPolicy != null) {
              ifPolicyMap.put(InterfaceDirection.OUTPUT, outPolicy);
            }
          }
          if (routeMap != null) {
            ConcurrentMap<String, RouteMapMonitorModel> deviceRouteMapMap = routeMapMap.get(deviceSerial);
            if (deviceRouteMapMap == null) {
              deviceRouteMapMap = new ConcurrentHashMap<>();
              routeMapMap.put(deviceSerial, deviceRouteMapMap);
            }
            deviceRouteMapMap.put(interfaceName, routeMap);
          }
        }
      }
      // One batched event covers every entry in the list, whichever branch each entry took.
      fireInterfaceAdded(deviceSerial, addedInterfaces);
    }
  }

  private void interfaceRemoved(DeviceSerial serial, String interfaceName) {
    // Policies and the route map are cleared even when the device is unknown. The removal event
    // fires whenever the device's interface map exists.
    removeAllServicePolicyForInterface(serial, interfaceName);
    removeRouteMap(serial, interfaceName);
    Map<String, InterfaceMonitorModel> interfaceMap = routerInterfaceMap.get(serial);
    if (interfaceMap != null) {
      interfaceMap.remove(interfaceName);
      fireInterfaceRemoved(serial, interfaceName);
    }
    //TODO what if the interface doesn't exist?
  }


  /**
   * The whole router model is replaced, not only its status, and the event fires without comparing
   * against the previous value.
   */
  private void routerStatusChanged(RouterMonitorModel router) {
    DeviceSerial serial = router.getSerial();
    routerMap.put(serial, router);
    clearRoutersCache();
    fireRouterStatusChanged(router);
  }

  /**
   * Does nothing for an unknown device. An unknown name on a known device becomes an addition with
   * two new ServicePolicyMonitorModel objects and no route map.
   */
  private void interfaceStatusChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
    Map<String, InterfaceMonitorModel> interfaceMap = routerInterfaceMap.get(serial);
    if (interfaceMap != null) {
      if (!interfaceMap.containsKey(interfce.getName())) {
       // if interface does not exist (automagically, then we should create a new one)
        ServicePolicyMonitorModel inServicePolicy = new ServicePolicyMonitorModel();
        ServicePolicyMonitorModel outServicePolicy = new ServicePolicyMonitorModel();

        List<MonitorModelInterfaceAddedEvent> addedInterfaces = new ArrayList<>();
        addedInterfaces.add(new MonitorModelInterfaceAddedEvent(interfce, inServicePolicy, outServicePolicy, null));

        // interfaceAdded takes its else branch because the name is still absent, so the two
        // methods do not call each other in a loop.
        interfaceAdded(serial, addedInterfaces);
      } else {
        interfaceMap.put(interfce.getName(), interfce);
        fireInterfaceStatusChanged(serial, interfce);
      }
    }
  }

  private void interfaceInfoChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
    Map<String, InterfaceMonitorModel> interfaceMap = routerInterfaceMap.get(serial);
    if (interfaceMap != null) {
      // Stores the model even for a name not yet present, and fires an info changed event rather
      // than an added event for it.
      interfaceMap.put(interfce.getName(), interfce);
      fireInterfaceInfoChanged(serial, interfce);
    }
  }

  private void interfaceRouterMonitorModelInfoChanged(RouterMonitorModel router) {
    // The router model is replaced wholesale before the configuration event fires.
    routerMap.put(router.getSerial(), router);
    clearRoutersCache();
    fireRouterMonitorModelInterfaceInfoChanged(router);
  }

  private void interfaceConnectionsChanged(Map<DeviceSerial,Map<Integer,InterfaceInfoConnection>> changedDeviceIfConnectionsMap) {
    // The event fires unconditionally here, unlike processState, which fires only for devices the
    // mappings report as changed.
    ifConnectionMappings.setDevicesInterfaceConnections(changedDeviceIfConnectionsMap);
    fireDeviceInterfaceConnectionsChanged(changedDeviceIfConnectionsMap);
  }

  /**
   * Installs empty interface and VLAN maps, replacing any held for this serial. Earlier interfaces
   * and VLANs disappear without removal events, and policy and route map entries are not touched.
   */
  private void routerAdded(RouterMonitorModel router) {
    DeviceSerial deviceSerial = router.getSerial();
    routerMap.put(deviceSerial, router);
    clearRoutersCache();

    ConcurrentMap<String, InterfaceMonitorModel> interfaceMap = new ConcurrentHashMap<>();
    routerInterfaceMap.put(deviceSerial, interfaceMap);

    ConcurrentMap<Integer,VlanMonitorModel> vlanMap = new ConcurrentHashMap<>();
    devicesVlanMap.put(deviceSerial, vlanMap);


    fireRouterAdded(router);
  }

  private void routerRemoved(DeviceSerial serial) {
    routerMap.remove(serial);
    clearRoutersCache();
    // The removal event fires before the per-device maps are cleared. During the callback,
    // listeners can still read the device's interfaces, VLANs, policies and route maps, although
    // getRouter already returns null.
    fireRouterRemoved(serial);

    removeAllServicePolicyForRouter(serial);
    removeAllRouteMapForRouter(serial);
    removeAllInterfaceForRouter(serial);
    removeAllVlansForRouter(serial);
  }

  /**
   * Creates the device and interface maps as needed and always fires. The policy must be non-null,
   * because ConcurrentHashMap rejects null values with a NullPointerException.
   */
  private void servicePolicyChanged(DeviceSerial serial, String interfaceName, InterfaceDirection direction, ServicePolicyMonitorModel policy) {
    ConcurrentMap<String, ConcurrentMap<InterfaceDirection, ServicePolicyMonitorModel>> servicePolicyDeviceMap = servicePolicyMap.get(serial);
    if (servicePolicyDeviceMap == null) {
      servicePolicyDeviceMap = new ConcurrentHashMap<>();
      servicePolicyMap.put(serial, servicePolicyDeviceMap);
    }

    ConcurrentMap<InterfaceDirection, ServicePolicyMonitorModel> interfaceMap = servicePolicyDeviceMap.get(interfaceName);
    if (interfaceMap == null) {
      interfaceMap = new ConcurrentHashMap<>();
      servicePolicyDeviceMap.put(interfaceName, interfaceMap);
    }

    interfaceMap.put(direction, policy);

    fireServicePolicyChanged(serial, interfaceName, policy, direction);
  }

  /**
   * The route map must likewise be non-null, or the concurrent map's put throws
   * NullPointerException.
   */
  private void routeMapChanged(DeviceSerial serial, String interfaceName, RouteMapMonitorModel routeMap) {
    ConcurrentMap<String, RouteMapMonitorModel> deviceRouteMapMap = routeMapMap.get(serial);
    if (deviceRouteMapMap == null) {
      deviceRouteMapMap = new ConcurrentHashMap<>();
      routeMapMap.put(serial, deviceRouteMapMap);
    }
    deviceRouteMapMap.put(interfaceName, routeMap);

    fireRouteMapChanged(serial, interfaceName, routeMap);
  }

  private void vlanAdded(DeviceSerial serial, VlanMonitorModel vlan) {
    ConcurrentMap<Integer,VlanMonitorModel> vlanMap = devicesVlanMap.get(serial);
    // The device must already have a VLAN map, created by routerAdded or processState; otherwise
    // the VLAN is dropped with a warning.
    if (vlanMap != null) {
      vlanMap.put(vlan.getVlanIndex(), vlan);

      fireVlanAdded(serial, vlan);
    } else {
      LOGGER.warn("devicesVlanMap does not exist for " + serial);
    }
  }

  private void vlanRemoved(DeviceSerial serial, VlanMonitorModel vlan) {
    Map<Integer, VlanMonitorModel> vlanMap = devicesVlanMap.get(serial);
    if (vlanMap != null) {
      // Removal is by the model's index, and the event carries the passed model even if no entry
      // existed.
      vlanMap.remove(vlan.getVlanIndex());

      fireVlanRemoved(serial, vlan);
    } else {
      LOGGER.warn("devicesVlanMap does not exist for " + serial);
    }
  }

  private void vlanChanged(DeviceSerial serial, VlanMonitorModel vlan) {
    Map<Integer,VlanMonitorModel> vlanMap = devicesVlanMap.get(serial);
    if (vlanMap != null) {
      // Stores the model whether or not the index existed before. A missing device map is only
      // logged at debug level.
      vlanMap.put(vlan.getVlanIndex(), vlan);

      fireVlanChanged(serial, vlan);
    } else {
      LOGGER.debug("VlanMonitorModel map is null");
    }
  }

  public boolean containsInterfaceConnection(DeviceSerial deviceSerial, int ifIndex) {
    // Delegates to the connection mappings shared with processState and
    // interfaceConnectionsChanged.
    return ifConnectionMappings.containsInterfaceConnection(deviceSerial, ifIndex);
  }

  @Override
  public InterfaceInfoConnection getInterfaceConnection(DeviceSerial deviceSerial, int ifIndex) {
    return ifConnectionMappings.getInterfaceConnection(deviceSerial, ifIndex);
  }

  public Map<Integer,InterfaceInfoConnection> getInterfaceConnectionMap(DeviceSerial deviceSerial) {
    return ifConnectionMappings.getInterfaceConnectionMap(deviceSerial);
  }

  @Override
  public Map<DeviceSerial,Map<Integer,InterfaceInfoConnection>> getDevicesInterfaceConnectionsMap() {
    // Only the outer map is wrapped as unmodifiable. The inner per-device maps are returned as
    // they are.
    return Collections.<DeviceSerial, Map<Integer, InterfaceInfoConnection>>unmodifiableMap(ifConnectionMappings.getDevicesInterfaceConnectionsMap());
  }
}
