/*
 * Immutable spanning-tree snapshot of one VLAN on one bridge at a given timestamp: the bridge's
 * own id, the root bridge id and root port number, a map from base port number to interface index,
 * and an ordered list of StpPortDataDto entries. StpDeviceDataDto stores these keyed by
 * getVlanIndex. Both collections are copied and wrapped read-only in the constructor. Besides full
 * equality, equalsIgnoreTimestamp compares every field except the timestamp.
 */
package com.melritix.lanet.commons.remote.dto.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.domain.lan.BridgeId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Value Object for transferring STP VLAN data
 */
@Immutable
public class StpVlanDataDto implements Serializable {
  private final long timestamp;
  private final short vlanIndex;
  private final BridgeId bridgeId;
  private final BridgeId rootBridgeId;
  private final long stpRootPortNumber;
  private final Map<Long, Long> basePortToIfMap;
  private final List<StpPortDataDto> stpPorts;

  /**
   * Null checks run before any field is set; stpPorts additionally goes through
   * checkEmptyCollection, while basePortToIfMap gets no such check and may be empty.
   */
  public StpVlanDataDto(long timestamp, short vlanIndex, BridgeId bridgeId, BridgeId rootBridgeId, long stpRootPortNumber, Map<Long, Long> basePortToIfMap, List<StpPortDataDto> stpPorts) {
    ValidationUtils.checkNull(bridgeId);
    ValidationUtils.checkNull(rootBridgeId);
    ValidationUtils.checkNull(basePortToIfMap);
    ValidationUtils.checkNull(stpPorts);
    ValidationUtils.checkEmptyCollection(stpPorts);

    this.timestamp = timestamp;
    this.vlanIndex = vlanIndex;
    this.bridgeId = bridgeId;
    this.rootBridgeId = rootBridgeId;
    this.stpRootPortNumber = stpRootPortNumber;
    this.basePortToIfMap = Collections.unmodifiableMap(new HashMap<>(basePortToIfMap));
    // The ArrayList copy keeps the caller's port order, which matters because equals compares the
    // port lists position by position, whereas the map comparison ignores order.
    this.stpPorts = Collections.unmodifiableList(new ArrayList<>(stpPorts));
  }

  public long getTimestamp() {
    return timestamp;
  }

  public short getVlanIndex() {
    return vlanIndex;
  }

  public BridgeId getBridgeId() {
    return bridgeId;
  }

  public BridgeId getRootBridgeId() {
    return rootBridgeId;
  }

  public long getStpRootPortNumber() {
    return stpRootPortNumber;
  }

  public Map<Long, Long> getBasePortToIfMap() {
    return basePortToIfMap;
  }

  public List<StpPortDataDto> getStpPorts() {
    return stpPorts;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final StpVlanDataDto other = (StpVlanDataDto) obj;
    return this.getTimestamp() == other.getTimestamp()
            && this.getVlanIndex() == other.getVlanIndex()
            && this.getBridgeId().equals(other.getBridgeId())
            && this.getRootBridgeId().equals(other.getRootBridgeId())
            && this.getStpRootPortNumber() == other.getStpRootPortNumber()
            && this.getBasePortToIfMap().equals(other.getBasePortToIfMap())
            && this.getStpPorts().equals(other.getStpPorts());
  }

  /**
   * Returns false for null. Unlike equals it has no identity shortcut, and because hashCode still
   * mixes in the timestamp, two objects equal under this method can have different hash codes, so
   * it does not suit hash-based lookups.
   */
  public boolean equalsIgnoreTimestamp(Object obj) {
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final StpVlanDataDto other = (StpVlanDataDto) obj;
    return this.getVlanIndex() == other.getVlanIndex()
            && this.getBridgeId().equals(other.getBridgeId())
            && this.getRootBridgeId().equals(other.getRootBridgeId())
            && this.getStpRootPortNumber() == other.getStpRootPortNumber()
            && this.getBasePortToIfMap().equals(other.getBasePortToIfMap())
            && this.getStpPorts().equals(other.getStpPorts());
  }

  @Override
  public int hashCode() {
    int hash = 5;
    // Starting from 5 with multiplier 11, a timestamp of 0 gives 55 after this step, and a VLAN
    // index of 100 then gives 11 * 55 + 100 = 705.
    hash = 11 * hash + (int) (this.timestamp ^ (this.timestamp >>> 32));
    hash = 11 * hash + this.vlanIndex;
    hash = 11 * hash + Objects.hashCode(this.bridgeId);
    hash = 11 * hash + Objects.hashCode(this.rootBridgeId);
    hash = 11 * hash + (int) (this.stpRootPortNumber ^ (this.stpRootPortNumber >>> 32));
    hash = 11 * hash + Objects.hashCode(this.basePortToIfMap);
    hash = 11 * hash + Objects.hashCode(this.stpPorts);
    return hash;
  }

  @Override
  public String toString() {
    StringBuilder string = new StringBuilder();
    string.append("StpVlanDataDto[")
      .append("timestamp=").append(NFResources.getFormattedTime(timestamp))
      .append(", vlanIndex=").append(vlanIndex)
      .append(", bridgeId=").append(bridgeId)
      .append(", rootBridgeId=").append(rootBridgeId)
      .append(", getStpRootPortNumber=").append(getStpRootPortNumber())
      .append(", basePortToIfMap=[");
    // Entries print as key=value pairs in HashMap iteration order, separated by commas with no
    // trailing separator.
    Iterator<Map.Entry<Long, Long>> iterator = basePortToIfMap.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<Long, Long> entry = iterator.next();
      string.append(entry.getKey()).append("=").append(entry.getValue());
      if (iterator.hasNext()) {
        string.append(", ");
      }
    }

    // Ports print in list order, and the final "]]" closes both the port list and the outer
    // bracket.
    string.append("], stpPorts[");
    ListIterator<StpPortDataDto> portIterator = stpPorts.listIterator();
    while (portIterator.hasNext()) {
      StpPortDataDto port = portIterator.next();
      string.append(port);
      if (portIterator.hasNext()) {
        string.append(", ");
      }
    }
    string.append("]]");

    return string.toString();
  }

}
