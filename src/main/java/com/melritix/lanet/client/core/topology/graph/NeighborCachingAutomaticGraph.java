/*
 * Wraps a graph and also indexes each InterfaceId vertex under its device serial. Each device's
 * set is kept in insertion order and is used as its own lock. getInterfaces returns a cached
 * unmodifiable list for each device. Adding or removing an interface drops that cached list, and
 * the next call rebuilds it from the set.
 */
package com.melritix.lanet.client.core.topology.graph;

import com.melritix.commons.jung.graph.AutomaticGraph;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;

import edu.uci.ics.jung.graph.Graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NeighborCachingAutomaticGraph<V, E> extends AutomaticGraph<V, E> {
  /**
   * Holds the current interfaces for each device; the sets are changed only while synchronized on
   * the set itself.
   */
  private final Map<DeviceSerial, Set<InterfaceId>> deviceIfIdMap = new ConcurrentHashMap<>();
  /**
   * Holds read-only lists built from deviceIfIdMap; an entry that is missing means the list must
   * be rebuilt.
   */
  private final Map<DeviceSerial /* serial */, List<InterfaceId> /* interface id */> immutableDeviceIfIdMap = new ConcurrentHashMap<>();

  public NeighborCachingAutomaticGraph(Graph<V, E> graph) {
    super(graph);
  }

  @Override
  public boolean addVertex(final V vertex) {
    // Only InterfaceId vertices are indexed. The index is updated before super.addVertex, whatever
    // that call returns.
    if (vertex instanceof InterfaceId) {
      final InterfaceId interfaceId = (InterfaceId) vertex;
      final DeviceSerial deviceSerial = interfaceId.getDeviceSerial();

      final Set<InterfaceId> interfaceIdSet =
          deviceIfIdMap.computeIfAbsent(deviceSerial, k -> new LinkedHashSet<>());

      synchronized (interfaceIdSet) {
        final boolean added = interfaceIdSet.add(interfaceId);
        if (added) {
          // The cache is dropped only for a new interface, so adding a duplicate keeps the
          // existing list.
          immutableDeviceIfIdMap.remove(deviceSerial);
        }
      }

      // This writes the same set back, which restores it if the device entry was removed after
      // computeIfAbsent.
      deviceIfIdMap.put(deviceSerial, interfaceIdSet);
    }

    return super.addVertex(vertex);
  }

  public List<InterfaceId> getInterfaces(final DeviceSerial deviceSerial) {
    List<InterfaceId> interfaceIdList = immutableDeviceIfIdMap.get(deviceSerial);

    if (interfaceIdList == null) {
      final Set<InterfaceId> interfaces = deviceIfIdMap.get(deviceSerial);
      if (interfaces != null) {
        synchronized (interfaces) {
          // With i1 and i2 added, this builds [i1, i2]. Adding i3 then clears the cache, and the
          // next call builds [i1, i2, i3].
          interfaceIdList = Collections.unmodifiableList(new ArrayList<>(interfaces));
          immutableDeviceIfIdMap.put(deviceSerial, interfaceIdList);
        }
      } else {
        // For an unknown device, nothing is cached and a fresh empty list is returned.
        return Collections.emptyList();
      }
    }

    return interfaceIdList;
  }

  @Override
  public boolean removeVertex(final V vertex) {
    if (vertex instanceof InterfaceId) {
      final InterfaceId interfaceId = (InterfaceId) vertex;
      final DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
      final Set<InterfaceId> interfaceIdSet = deviceIfIdMap.get(deviceSerial);
      if (interfaceIdSet != null) {
        synchronized (interfaceIdSet) {
          final boolean removed = interfaceIdSet.remove(interfaceId);
          if (removed) {
            immutableDeviceIfIdMap.remove(deviceSerial);
          }
        }
      }
    } else if (vertex instanceof DeviceSerial) {
      final DeviceSerial deviceSerial = (DeviceSerial) vertex;
      // Removing a device vertex drops its entire interface index, even while its InterfaceId
      // vertices are still in the graph.
      final Set<InterfaceId> oldValue = deviceIfIdMap.remove(deviceSerial);
      if (oldValue != null) {
        immutableDeviceIfIdMap.remove(deviceSerial);
      }
    }

    return super.removeVertex(vertex);
  }
}
