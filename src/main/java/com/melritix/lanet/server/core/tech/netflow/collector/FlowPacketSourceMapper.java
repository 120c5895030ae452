/*
 * Resolves the source IPv4 address of a flow packet to the ExporterId of a configured device, and
 * remembers both hits and misses so repeated packets skip the config scan. lookupSourceDevice
 * checks a positive cache, then a negative ignore set, then asks SdfConfigManager for a device
 * owning the address as its management address, and otherwise scans the enabled COLLECTOR devices
 * for a matching probe or interface address. Two listeners registered in the constructor drop a
 * device's cached addresses and un-ignore related addresses when its config or interface
 * configuration changes. The positive cache, the per-device address index and the ignore
 * generation counter change together under multimapLock.
 */
package com.melritix.lanet.server.core.tech.netflow.collector;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.melritix.commons.monitor.Monitoring;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.monitormodel.AbstractDeviceRefreshListener;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.domain.NetflowPollingType;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.monitormodel.EnhancedMonitorModelListener;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.node.NodeId;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.GuardedBy;

public final class FlowPacketSourceMapper {

  /**
   * Compile-time switch; every metric update and the static registration below run only when it is
   * true.
   */
  private static final boolean ENABLE_MONITORING = false;

  private static final MetricRegistry METRIC_REGISTRY = Monitoring.getRegistry();

  /**
   * Each name joins this class name with a label, giving one counter or histogram per lookup
   * outcome in the shared registry.
   */
  private static final String PACKETS_FILTERED = MetricRegistry.name(FlowPacketSourceMapper.class, "Packets Filtered");
  private static final String PACKET_FILTER_DURATION_NANOS = MetricRegistry.name(FlowPacketSourceMapper.class, "Packet Filter Duration Nanos");

  private static final String IP_CACHE_HITS = MetricRegistry.name(FlowPacketSourceMapper.class, "IP Cache Hits");
  private static final String IP_IGNORE_CACHE_HITS = MetricRegistry.name(FlowPacketSourceMapper.class, "IP Ignore Cache Hits");

  private static final String MANAGEMENT_IP_MATCHES = MetricRegistry.name(FlowPacketSourceMapper.class, "Management IP Matches");
  private static final String PROBE_IP_MATCHES = MetricRegistry.name(FlowPacketSourceMapper.class, "Probe IP Matches");
  private static final String NON_MANAGEMENT_IP_MATCHES = MetricRegistry.name(FlowPacketSourceMapper.class, "Non-Management IP Matches");

  private static final String IP_IGNORE_CACHE_MISSES = MetricRegistry.name(FlowPacketSourceMapper.class, "IP Ignore Cache Misses");

  static {
    if (ENABLE_MONITORING) {
      registerRegistryMetrics();
    }
  }

  private final NodeId nodeId;
  private final SdfConfigManager sdfConfigManager;
  private final HierarchyMonitorModel hierarchyModel;
  /**
   * Positive cache from packet source address to the exporter it resolved to; read without the
   * lock on the hot path, written together with deviceAddressMultiMap in cacheDeviceAddress.
   */
  private final Map<Ipv4Address, ExporterId> ipAddressByteDeviceSerialMap = new ConcurrentHashMap<>();
  /**
   * Negative cache of addresses that matched no enabled collector device; lookups for these return
   * null without querying the config manager until a listener removes the entry.
   */
  private final Set<Ipv4Address> ipAddressByteIgnore = ConcurrentHashMap.newKeySet();

  /**
   * Reverse index from exporter to every address cached for it, so invalidation removes exactly
   * that device's entries from the positive cache; HashMultimap is not thread-safe, so every
   * access holds multimapLock.
   */
  @GuardedBy("multimapLock")
  private final SetMultimap<ExporterId, Ipv4Address> deviceAddressMultiMap = HashMultimap.create();
  /**
   * Bumped whenever ignored addresses are invalidated, so a lookup that started earlier does not
   * add its miss back to the ignore set.
   */
  @GuardedBy("multimapLock")
  private long ignoreGeneration;
  /**
   * Guards the reverse index, ignoreGeneration and paired writes to the positive cache; the ignore
   * set is concurrent and is updated outside it.
   */
  private final Object multimapLock = new Object();

  // Relies on SdfConfigManager to determine whether a source is valid and capable of providing Flows
  public FlowPacketSourceMapper(NodeId nodeId, final SdfConfigManager sdfConfigManager, final HierarchyMonitorModel hierarchyModel) {
    ValidationUtils.checkNull(nodeId);
    ValidationUtils.checkNull(sdfConfigManager);
    ValidationUtils.checkNull(hierarchyModel);
    this.nodeId = nodeId;
    this.sdfConfigManager = sdfConfigManager;
    this.hierarchyModel = hierarchyModel;
    // Invalidate cached and ignored addresses of a device when its configuration changes
    final SdfConfigAdapter sdfConfigAdapter = new SdfConfigAdapter() {

      // Handles one device's config change by forgetting every address cached for it and
      // un-ignoring its management and probe addresses, so the next packet from them is resolved
      // afresh.
      @Override public void deviceConfigEvent(DeviceConfigEvent event) {
        ExporterId exporterId = ExporterId.fromDeviceSerial(event.getDeviceInfo().getSerial());
        synchronized (multimapLock) {
          // The addresses must be read and removed from the positive cache before removeAll
          // empties the set, or stale mappings would survive; bumping the generation stops an
          // in-flight lookup from re-ignoring an address.
          deviceAddressMultiMap.get(exporterId).forEach(ipAddressByteDeviceSerialMap::remove);
          deviceAddressMultiMap.removeAll(exporterId);
          ignoreGeneration++;
        }
        // Only this device's management and probe addresses leave the ignore set; the probe
        // address may be null, hence the check.
        ipAddressByteIgnore.remove(event.getDeviceInfo().getAddress());
        if (event.getDeviceSettings().getProbeAddress() != null) {
          ipAddressByteIgnore.remove(event.getDeviceSettings().getProbeAddress());
        }
      }

      // Same invalidation as the single event, applied per serial; the lock is taken once per
      // serial, so three serials raise the generation by three.
      @Override public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
        for (DeviceSerial serial : event.getSerials()) {
          synchronized (multimapLock) {
            ExporterId exporterId = ExporterId.fromDeviceSerial(serial);
            deviceAddressMultiMap.get(exporterId).forEach(ipAddressByteDeviceSerialMap::remove);
            deviceAddressMultiMap.removeAll(exporterId);
            ignoreGeneration++;
          }
          ipAddressByteIgnore.remove(event.getDeviceInfo(serial).getAddress());
          if (event.getDeviceSettings(serial).getProbeAddress() != null)
            ipAddressByteIgnore.remove(event.getDeviceSettings(serial).getProbeAddress());
        }
      }
    };
    sdfConfigManager.addSdfConfigListener(sdfConfigAdapter);

    // Only interface configuration changes affect address resolution, so the other callbacks are
    // left empty.
    EnhancedMonitorModelListener monitorModelListener = new AbstractDeviceRefreshListener(hierarchyModel) {

      @Override public void deviceRefreshed(RouterMonitorModel device) {
        //no-op
      }

      @Override public void interfaceAdded(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
        //no-op
      }

      @Override public void interfaceRemoved(DeviceSerial serial, String interfaceName) {
        //no-op
      }

      @Override public void interfaceInfoChanged(DeviceSerial serial, InterfaceMonitorModel monitorModelInterface) {
        //no-op
      }

      @Override public void interfaceRouterMonitorModelConfigurationChanged(RouterMonitorModel monitorModel) {
        // A model without interface configuration has no addresses to compare against, so nothing
        // is invalidated.
        if (monitorModel.getInterfaceConfiguration() == null) {
          return;
        }
        DeviceSerial serial = monitorModel.getDeviceInfo().getSerial();
        ExporterId exporterId = ExporterId.fromDeviceSerial(serial);
        synchronized (multimapLock) {
          deviceAddressMultiMap.get(exporterId).forEach(ipAddressByteDeviceSerialMap::remove);
          deviceAddressMultiMap.removeAll(exporterId);
          ignoreGeneration++;
        }
        // Un-ignores every interface address that has an IP, since one of them may now match this
        // device in the interface scan of lookupSourceDevice.
        for (InterfaceInfoV3 interfaceInfo : monitorModel.getInterfaceConfiguration().getAllInterfaceInfoMap().values()) {
          if (interfaceInfo.getIpAddress() != null)
            ipAddressByteIgnore.remove(interfaceInfo.getIpAddress().getIpv4Address());
        }
      }

      @Override public void routerAdded(RouterMonitorModel routerModel) {
        //no-op
      }

      @Override public void routerRemoved(DeviceSerial deviceSerial) {
        //no-op
      }
    };
    hierarchyModel.addMonitorModelListener(monitorModelListener);
  }

  /**
   * Creates each metric up front so it appears in the registry before its first update.
   */
  private static void registerRegistryMetrics() {
    METRIC_REGISTRY.counter(PACKETS_FILTERED);
    METRIC_REGISTRY.histogram(PACKET_FILTER_DURATION_NANOS);

    METRIC_REGISTRY.counter(IP_CACHE_HITS);
    METRIC_REGISTRY.counter(IP_IGNORE_CACHE_HITS);

    METRIC_REGISTRY.counter(MANAGEMENT_IP_MATCHES);
    METRIC_REGISTRY.counter(PROBE_IP_MATCHES);
    METRIC_REGISTRY.counter(NON_MANAGEMENT_IP_MATCHES);

    METRIC_REGISTRY.counter(IP_IGNORE_CACHE_MISSES);
  }

  /**
   * Returns the exporter for a source address, or null when no device with netflow polling enabled
   * in COLLECTOR mode claims it. A management-address match takes precedence; if that device is
   * not an enabled collector, the result is null and the probe and interface scan is skipped. In
   * the scan, devices are visited in the order getDeviceSerials returns them and the first match
   * wins.
   */
  public ExporterId lookupSourceDevice(Ipv4Address sourceAddress) {
    long startNanos = 0;

    try {
      if (ENABLE_MONITORING) {
        METRIC_REGISTRY.counter(PACKETS_FILTERED).inc();
        startNanos = System.nanoTime();
      }

      // Fast path: a positive-cache hit needs no lock and no config query.
      ExporterId cachedExporterId = ipAddressByteDeviceSerialMap.get(sourceAddress);
      if (cachedExporterId != null) {
        if (ENABLE_MONITORING) {
          METRIC_REGISTRY.counter(IP_CACHE_HITS).inc();
        }
        return cachedExporterId;
      }

      // Checked after the positive cache, so an address that is both cached and ignored resolves
      // to the cached exporter.
      if (ipAddressByteIgnore.contains(sourceAddress)) {
        if (ENABLE_MONITORING) {
          METRIC_REGISTRY.counter(IP_IGNORE_CACHE_HITS).inc();
        }
        return null;
      }

      // Snapshot taken before any config is read, compared at the end to detect an invalidation
      // that raced with this lookup.
      final long generation;
      synchronized (multimapLock) {
        generation = ignoreGeneration;
      }

      // A null result means no device owns the address as its management address and sends the
      // lookup into the full device scan.
      DeviceSerial managmentIpDeviceSerial = sdfConfigManager.getDeviceSerialForAddress(nodeId, sourceAddress);

      if (managmentIpDeviceSerial == null) {
        if (ENABLE_MONITORING) {
          METRIC_REGISTRY.counter(IP_IGNORE_CACHE_MISSES).inc();
        }
        // Check if this is using the probe address or an interface address of any collector device
        for (DeviceSerial serial : sdfConfigManager.getDeviceSerials()) {
          // Devices without settings, not set to COLLECTOR polling, or with netflow polling
          // disabled are skipped, so only enabled collectors can claim an address.
          DeviceSettings configSettings = sdfConfigManager.getDeviceSettings(serial);
          if (configSettings == null) {
            continue;
          }

          if (configSettings.getNetflowPollingType() != NetflowPollingType.COLLECTOR || !configSettings.isEnableNetflowPoll()) {
            continue;
          }

          // Match the probe address or an interface address
          if (sourceAddress.equals(configSettings.getProbeAddress())) {
            if (ENABLE_MONITORING) {
              METRIC_REGISTRY.counter(PROBE_IP_MATCHES).inc();
            }
            // Each device's probe address is tried before its interfaces and before the next
            // device.
            ExporterId exporterId = ExporterId.fromDeviceSerial(serial);
            cacheDeviceAddress(exporterId, sourceAddress);
            return exporterId;
          }

          // Devices with no router model or no interface configuration cannot match by interface
          // and are skipped.
          RouterMonitorModel router = hierarchyModel.getRouter(serial);
          if (router == null || router.getInterfaceConfiguration() == null) {
            continue;
          }

          for (InterfaceInfoV3 interfaceInfo : router.getInterfaceConfiguration().getAllInterfaceInfoMap().values()) {
            if (sourceAddress.equals(interfaceInfo.getIpAddress())) {
              if (ENABLE_MONITORING) {
                METRIC_REGISTRY.counter(NON_MANAGEMENT_IP_MATCHES).inc();
              }
              ExporterId exporterId = ExporterId.fromDeviceSerial(serial);
              cacheDeviceAddress(exporterId, sourceAddress);
              return exporterId;
            }
          }
        }
      } else {
        DeviceSettings configSettings = sdfConfigManager.getDeviceSettings(managmentIpDeviceSerial);
        // Same eligibility rule as the scan; when it fails, control falls through to the ignore
        // step without trying probe or interface matches.
        if (configSettings != null && configSettings.getNetflowPollingType() == NetflowPollingType.COLLECTOR && configSettings.isEnableNetflowPoll()) {
          if (ENABLE_MONITORING) {
            METRIC_REGISTRY.counter(MANAGEMENT_IP_MATCHES).inc();
          }
          ExporterId exporterId = ExporterId.fromDeviceSerial(managmentIpDeviceSerial);
          cacheDeviceAddress(exporterId, sourceAddress);
          return exporterId;
        }
      }

      synchronized (multimapLock) {
        // Example: a lookup snapshots generation 4, then a config event for the owning device
        // bumps it to 5 and un-ignores the address; 4 differs from 5, so the miss is not recorded
        // and the next packet is resolved again.
        if (generation == ignoreGeneration) {
          ipAddressByteIgnore.add(sourceAddress);
        }
      }
      return null;
    } finally {
      // Duration runs from the start of the lookup and covers every return path, cache hits
      // included.
      if (ENABLE_MONITORING) {
        METRIC_REGISTRY.histogram(PACKET_FILTER_DURATION_NANOS).update(System.nanoTime() - startNanos);
      }
    }
  }

  /**
   * Writes the cache entry and its reverse index under one lock so an invalidation cannot remove
   * the index entry while leaving the cache entry behind.
   */
  private void cacheDeviceAddress(ExporterId exporterId, Ipv4Address address) {
    synchronized (multimapLock) {
      ipAddressByteDeviceSerialMap.put(address, exporterId);
      deviceAddressMultiMap.put(exporterId, address);
    }
  }
}
