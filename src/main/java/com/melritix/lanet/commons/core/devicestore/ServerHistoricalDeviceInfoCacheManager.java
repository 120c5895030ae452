/*
 * Merges the historical device and interface data reported by several nodes into one server-wide
 * cache. Each node's report, either a full snapshot through setNodeState or an incremental event
 * through addNodeStateChange, first lands in that node's own cache. The change that cache reports
 * is then reconciled against all nodes before it is applied to the merged cache and returned. A
 * reverse index of which nodes report each serial means a device leaves the merged view only when
 * its last node drops it, and interface changes are resolved per ifIndex across every node's
 * cache.
 */
package com.melritix.lanet.commons.core.devicestore;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.dto.state.HistoricalDeviceInfoStateDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerHistoricalDeviceInfoCacheManager {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Guards both maps below; the private helpers touch them without locking and rely on the public
   * entry points already holding the write lock.
   */
  private final ReadWriteLock lock = new ReentrantReadWriteLock();

  @GuardedBy("lock")
  private final Map<NodeId, HistoricalDeviceInfoCache> nodeToHistoricalDeviceInfoCacheMap = new LinkedHashMap<>();

  @GuardedBy("lock")
  private final Map<DeviceSerial, Set<NodeId>> deviceToNodesMap = new LinkedHashMap<>();

  /**
   * Merged server-wide view, written by both entry points and by device rechecks, and handed out
   * by getCache.
   */
  private final HistoricalDeviceInfoCache cache;

  public ServerHistoricalDeviceInfoCacheManager() {
    final boolean ignoreRemovals = false;
    final boolean retainSelectedInterfaces = true;
    // Same flag values as every per-node cache created in the entry points.
    this.cache = new HistoricalDeviceInfoCache(ignoreRemovals, retainSelectedInterfaces);
  }

  /**
   * Replaces a node's full state and returns the change as it applies to the merged cache: the
   * node cache diffs against this node's previous snapshot, the index and interface resolution
   * turn that into a server-wide change, and the merged cache's own result is what the caller
   * gets.
   */
  public HistoricalDeviceInfoStateChangeResult setNodeState(NodeId nodeId, HistoricalDeviceInfoStateDto nodeState) {
    ValidationUtils.checkNull(nodeId);
    ValidationUtils.checkNull(nodeState);

    lock.writeLock().lock();
    try {
      HistoricalDeviceInfoCache nodeCache = nodeToHistoricalDeviceInfoCacheMap.get(nodeId);
      if (nodeCache == null) {
        final boolean ignoreRemovals = false;
        final boolean retainSelectedInterfaces = true;
        nodeCache = new HistoricalDeviceInfoCache(ignoreRemovals, retainSelectedInterfaces);
        nodeToHistoricalDeviceInfoCacheMap.put(nodeId, nodeCache);
      }
      final HistoricalDeviceInfoStateChangeResult result = nodeCache.setState(nodeState);

      addDevicesToNodeMap(nodeId, result.getAddedOrUpdatedHistoricalDevicesMap().keySet());
      // Keeps only serials no other node still reports; a removed serial still held elsewhere is
      // rechecked instead and stays merged.
      ImmutableSet<DeviceSerial> actualRemovedDevices = removeDevicesFromNodeMap(nodeId, result.getRemovedDevices());
      // Runs after the node cache was updated, so cross-node resolution already sees this node's
      // new interfaces.
      final HistoricalDeviceInfoStateChangeResult ifsChangeResult = resolveInterfaceChanges(result.getAddedOrUpdatedHistoricalInterfacesMap(), result.getRemovedInterfacesMap());

      // Device additions pass through unfiltered, while device removals and interface changes use
      // the reconciled sets.
      return this.cache.addStateChange(
          new HistoricalDeviceInfoStateChangeResult(
            CollectionUtils.toImmutableMap(result.getAddedOrUpdatedHistoricalDevicesMap()),
            HistoricalDeviceInfoUtils.toImmutableDevicesIfIndexInfoMap(ifsChangeResult.getAddedOrUpdatedHistoricalInterfacesMap()),
            actualRemovedDevices,
            HistoricalDeviceInfoUtils.toImmutableDevicesIfIndexInfoMap(ifsChangeResult.getRemovedInterfacesMap()))
      );
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * Incremental counterpart of setNodeState with the same reconciliation, so the index and merged
   * cache stay consistent whichever entry point a node uses.
   */
  public HistoricalDeviceInfoStateChangeResult addNodeStateChange(NodeId nodeId, HistoricalDeviceInfoStateChangedEvent event) {
    ValidationUtils.checkNull(nodeId);
    ValidationUtils.checkNull(event);

    lock.writeLock().lock();
    try {
      HistoricalDeviceInfoCache nodeCache = nodeToHistoricalDeviceInfoCacheMap.get(nodeId);
      if (nodeCache == null) {
        final boolean ignoreRemovals = false;
        final boolean retainSelectedInterfaces = true;
        nodeCache = new HistoricalDeviceInfoCache(ignoreRemovals, retainSelectedInterfaces);
        nodeToHistoricalDeviceInfoCacheMap.put(nodeId, nodeCache);
      }
      final HistoricalDeviceInfoStateChangeResult result = nodeCache.addStateChange(event.getStateChangeResult());

      addDevicesToNodeMap(nodeId, result.getAddedOrUpdatedHistoricalDevicesMap().keySet());
      ImmutableSet<DeviceSerial> actualRemovedDevices = removeDevicesFromNodeMap(nodeId, result.getRemovedDevices());
      final HistoricalDeviceInfoStateChangeResult ifsChangeResult = resolveInterfaceChanges(result.getAddedOrUpdatedHistoricalInterfacesMap(), result.getRemovedInterfacesMap());

      return this.cache.addStateChange(
          new HistoricalDeviceInfoStateChangeResult(
            CollectionUtils.toImmutableMap(result.getAddedOrUpdatedHistoricalDevicesMap()),
            HistoricalDeviceInfoUtils.toImmutableDevicesIfIndexInfoMap(ifsChangeResult.getAddedOrUpdatedHistoricalInterfacesMap()),
            actualRemovedDevices,
            HistoricalDeviceInfoUtils.toImmutableDevicesIfIndexInfoMap(ifsChangeResult.getRemovedInterfacesMap())));
    } finally {
      lock.writeLock().unlock();
    }
  }


  /**
   * Registers nodeId as a reporter of each serial; the set ignores duplicates, so re-reporting a
   * device is harmless.
   */
  private void addDevicesToNodeMap(NodeId nodeId, Collection<DeviceSerial> deviceSerials) {
    for (DeviceSerial deviceSerial : deviceSerials) {
      Set<NodeId> nodeIds = deviceToNodesMap.get(deviceSerial);
      if (nodeIds == null) {
        nodeIds = new LinkedHashSet<>();
        deviceToNodesMap.put(deviceSerial, nodeIds);
      }
      nodeIds.add(nodeId);
    }
  }

  /**
   * Unregisters nodeId from each serial and returns the serials left with no reporter;
   * never-indexed serials are skipped and not returned. Example: X reported by A and B, A removes
   * X, B remains, so X is rechecked and not returned; when B later removes X, the set empties and
   * X is returned.
   */
  private ImmutableSet<DeviceSerial> removeDevicesFromNodeMap(NodeId nodeId, Collection<DeviceSerial> deviceSerials) {
    final ImmutableSetBuilder<DeviceSerial> devicesThatCanBeRemoved = new ImmutableSetBuilder<>(true);
    for (DeviceSerial deviceSerial : deviceSerials) {
      Set<NodeId> nodeIds = deviceToNodesMap.get(deviceSerial);
      if (nodeIds != null) {
        nodeIds.remove(nodeId);
        if (nodeIds.isEmpty()) {
          deviceToNodesMap.remove(deviceSerial);
          devicesThatCanBeRemoved.add(deviceSerial);
        } else {
          recheckDeviceAmongNodes(nodeIds, deviceSerial);
        }
      }
    }
    return devicesThatCanBeRemoved.freeze();
  }

  /**
   * Picks which remaining node's copy of a device the merged cache holds: copies are walked newest
   * first, stepping back while each older copy equals the current one ignoring timestamp, and the
   * oldest copy in that run wins. Example: A at 100 equals B at 200, C at 300 differs: the walk
   * starts at C, B differs, so C wins; had C equalled B, the walk would reach A.
   */
  private void recheckDeviceAmongNodes(Set<NodeId> nodeIds, DeviceSerial deviceSerial) {
    TreeMap<Long, HistoricalDeviceInfo2> timestampToHistoricalDeviceMap = new TreeMap<>();
    HistoricalDeviceInfo2 oldestEquivHistoricalDevice = null;
    for (NodeId nodeId : nodeIds) {
      HistoricalDeviceInfoCache nodeCache = nodeToHistoricalDeviceInfoCacheMap.get(nodeId);
      if (nodeCache != null) {
        HistoricalDeviceInfo2 historicalDevice = nodeCache.getHistoricalDeviceInfo(deviceSerial);
        if (historicalDevice != null) {
          // Keyed by timestamp, so two copies with the same timestamp keep only the later-iterated
          // one.
          timestampToHistoricalDeviceMap.put(historicalDevice.getTimestamp(), historicalDevice);
        }
      }
    }

    for (HistoricalDeviceInfo2 historicalDevice : timestampToHistoricalDeviceMap.descendingMap().values()) {
      if (oldestEquivHistoricalDevice == null) {
        oldestEquivHistoricalDevice = historicalDevice;
      } else if (oldestEquivHistoricalDevice.equalsIgnoreTimestamp(historicalDevice)) {
        oldestEquivHistoricalDevice = historicalDevice;
      } else {
        // no more equivalent devices. Stop the loop.
        break;
      }
    }

    // Null only when no remaining node's cache holds the device; the merged cache is then left
    // untouched.
    if (oldestEquivHistoricalDevice != null) {
      cache.addOrUpdateHistoricalDevice(oldestEquivHistoricalDevice, false);
    }
  }

  /**
   * Turns one node's interface diff into the server-wide diff by collecting every node's current
   * info for each affected device and ifIndex. If any node still has the interface, the resolved
   * info is reported as added or updated, even when this node removed it; only when none has it
   * and the incoming removed map holds it is it reported removed. Example: A removes ifIndex 5 of
   * X while B still has it, so the result adds B's info.
   */
  private HistoricalDeviceInfoStateChangeResult resolveInterfaceChanges(Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> addedOrUpdatedInterfacesMap, Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> removedInterfacesMap) {

    Set<DeviceSerial> changedInterfaceDevices = new LinkedHashSet<>();
    changedInterfaceDevices.addAll(addedOrUpdatedInterfacesMap.keySet());
    changedInterfaceDevices.addAll(removedInterfacesMap.keySet());
    Map<DeviceSerial, Map<Long, List<HistoricalInterfaceInfo>>> allChangedNodeDeviceIfInfoMap = new LinkedHashMap<>();
    for (DeviceSerial changedInterfaceDevice : changedInterfaceDevices) {
      Map<Long, List<HistoricalInterfaceInfo>> changedDeviceIfInfoMap = new LinkedHashMap<>();

      for (HistoricalDeviceInfoCache nodeCache : nodeToHistoricalDeviceInfoCacheMap.values()) {
        Map<Long, HistoricalInterfaceInfo> nodeDeviceIfIndexMap = nodeCache.getDeviceInterfaceIndexMap(changedInterfaceDevice);
        nodeDeviceIfIndexMap = new LinkedHashMap<>(nodeDeviceIfIndexMap);
        Map<Long, HistoricalInterfaceInfo> addedOrUpdatedDeviceInterfacesMap = addedOrUpdatedInterfacesMap.get(changedInterfaceDevice);
        if (addedOrUpdatedDeviceInterfacesMap != null) {
          // Added and removed ifIndexes both get a list, possibly empty, which is how removals are
          // detected later.
          updateAllChangedDeviceIfInfoMapWithAllNodeInfos(addedOrUpdatedDeviceInterfacesMap.keySet(), nodeDeviceIfIndexMap, changedDeviceIfInfoMap);
        }
        Map<Long, HistoricalInterfaceInfo> removedDeviceInterfacesMap = removedInterfacesMap.get(changedInterfaceDevice);
        if (removedDeviceInterfacesMap != null) {
          updateAllChangedDeviceIfInfoMapWithAllNodeInfos(removedDeviceInterfacesMap.keySet(), nodeDeviceIfIndexMap, changedDeviceIfInfoMap);
        }
      }

      allChangedNodeDeviceIfInfoMap.put(changedInterfaceDevice, changedDeviceIfInfoMap);
    }

    Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> actualAddedOrUpdatedInterfacesMap = new LinkedHashMap<>();
    Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> actualRemovedInterfacesMap = new LinkedHashMap<>();
    for (Map.Entry<DeviceSerial, Map<Long, List<HistoricalInterfaceInfo>>> deviceEntry : allChangedNodeDeviceIfInfoMap.entrySet()) {
      DeviceSerial deviceSerial = deviceEntry.getKey();
      Map<Long, List<HistoricalInterfaceInfo>> allIfInfosMap = deviceEntry.getValue();
      for (Map.Entry<Long, List<HistoricalInterfaceInfo>> ifIndexEntry : allIfInfosMap.entrySet()) {
        Long ifIndex = ifIndexEntry.getKey();
        List<HistoricalInterfaceInfo> allIfIndexInfos = ifIndexEntry.getValue();
        // Null only for an empty list, meaning no node currently holds this interface.
        HistoricalInterfaceInfo resolvedHistoricalInterfaceInfo = getResolvedInterfaceInfo(allIfIndexInfos);
        if (resolvedHistoricalInterfaceInfo != null) {
          Map<Long, HistoricalInterfaceInfo> addedOrUpdatedDeviceIfIndexMap = actualAddedOrUpdatedInterfacesMap.get(deviceSerial);
          if (addedOrUpdatedDeviceIfIndexMap == null) {
            addedOrUpdatedDeviceIfIndexMap = new LinkedHashMap<>();
            actualAddedOrUpdatedInterfacesMap.put(deviceSerial, addedOrUpdatedDeviceIfIndexMap);
          }
          addedOrUpdatedDeviceIfIndexMap.put(ifIndex, resolvedHistoricalInterfaceInfo);
        } else {
          // An ifIndex reaching here without an entry in the removed map, such as an added one no
          // node holds, is dropped from both results.
          Map<Long, HistoricalInterfaceInfo> removedDeviceIfIndexMap = removedInterfacesMap.get(deviceSerial);
          if (removedDeviceIfIndexMap != null) {
            removedDeviceIfIndexMap = new LinkedHashMap<>(removedDeviceIfIndexMap);
            HistoricalInterfaceInfo removedIfInfo = removedDeviceIfIndexMap.get(ifIndex);
            if (removedIfInfo != null) {
              Map<Long, HistoricalInterfaceInfo> actualRemovedDeviceIfIndexMap = actualRemovedInterfacesMap.get(deviceSerial);
              if (actualRemovedDeviceIfIndexMap == null) {
                actualRemovedDeviceIfIndexMap = new LinkedHashMap<>();
                actualRemovedInterfacesMap.put(deviceSerial, actualRemovedDeviceIfIndexMap);
              }
              actualRemovedDeviceIfIndexMap.put(ifIndex, removedIfInfo);
            }
          }
        }
      }
    }


    // Device parts stay empty; callers take only the interface maps from this result.
    final HistoricalDeviceInfoStateChangeResult ifsChangeResult = new HistoricalDeviceInfoStateChangeResult(
        CollectionUtils.<DeviceSerial, HistoricalDeviceInfo2>emptyImmutableMap(),
        HistoricalDeviceInfoUtils.toImmutableDevicesIfIndexInfoMap(actualAddedOrUpdatedInterfacesMap),
        CollectionUtils.<DeviceSerial>emptyImmutableSet(),
        HistoricalDeviceInfoUtils.toImmutableDevicesIfIndexInfoMap(actualRemovedInterfacesMap)
    );
    return ifsChangeResult;
  }

  /**
   * Appends each node's info for the given ifIndexes, creating an empty list even when the node
   * lacks the interface so the ifIndex is still resolved later; nulls are never added.
   */
  private void updateAllChangedDeviceIfInfoMapWithAllNodeInfos(Set<Long> ifIndexes, Map<Long, HistoricalInterfaceInfo> nodeDeviceIfIndexMap, Map<Long, List<HistoricalInterfaceInfo>> allChangedDeviceIfInfoMap) {
    for (Long ifIndex : ifIndexes) {
      HistoricalInterfaceInfo nodeIfInfo = nodeDeviceIfIndexMap.get(ifIndex);
      List<HistoricalInterfaceInfo> changedDeviceIfInfos = allChangedDeviceIfInfoMap.get(ifIndex);
      if (changedDeviceIfInfos == null) {
        changedDeviceIfInfos = new ArrayList<>();
        allChangedDeviceIfInfoMap.put(ifIndex, changedDeviceIfInfos);
      }
      if (nodeIfInfo != null) {
        changedDeviceIfInfos.add(nodeIfInfo);
      }
    }
  }

  /**
   * Same rule as recheckDeviceAmongNodes: sort the given list in place newest first, then keep the
   * oldest info in the leading run of copies equal ignoring timestamp.
   */
  private HistoricalInterfaceInfo getResolvedInterfaceInfo(List<HistoricalInterfaceInfo> allCommonIfInfos) {
    // Order IfInfos by timestamp
    Collections.sort(allCommonIfInfos, new Comparator<HistoricalInterfaceInfo>() {
      @Override
      public int compare(HistoricalInterfaceInfo o1, HistoricalInterfaceInfo o2) {
        if (o1 == o2) { return 0; }
        if (o1 != null && o2 == null) { return  1; }
        if (o1 == null && o2 != null) { return -1; }

        // Descending timestamps, so a newer info sorts first; nulls would sort ahead of all,
        // though callers add none.
        if (o1.getTimestamp() > o2.getTimestamp()) return -1;
        if (o1.getTimestamp() < o2.getTimestamp()) return 1;
        return 0;
      }
    });


    HistoricalInterfaceInfo lastIfInfo = null;

    for (HistoricalInterfaceInfo ifInfo : allCommonIfInfos) {
      if (lastIfInfo == null) {
        lastIfInfo = ifInfo;
      } else if (lastIfInfo.equalsIgnoreTimestamp(ifInfo)) {
        lastIfInfo = ifInfo;
      } else {
        // no more equivalent IfInfo. Stop the loop.
        break;
      }
    }
    return lastIfInfo;
  }

  /**
   * Returns the merged cache itself; reading it does not take this class's lock.
   */
  public HistoricalDeviceInfoCache getCache() {
    return cache;
  }

}
