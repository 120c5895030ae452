/*
 * Immutable snapshot of spanning-tree data gathered from one device at one timestamp, holding a
 * map from interface index to DeviceInterfaceId and one StpVlanDataDto per VLAN. The constructor
 * takes the VLAN entries as a list and rekeys them by their VLAN index, so callers look up a VLAN
 * with getVlanData or walk getVlanIndexes. Both maps are copied and wrapped read-only at
 * construction, but the ids and VLAN objects inside them are shared rather than copied. equals,
 * hashCode and toString cover all four fields.
 */
package com.melritix.lanet.commons.remote.dto.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInterfaceId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Value Object representing the STP data for all VLANs on this device
 */
@Immutable
public class StpDeviceDataDto implements Serializable {
  private final long timestamp;
  private final DeviceId deviceId;
  /**
   * Copied into a LinkedHashMap, so iteration and toString keep the caller's map order; a null
   * argument makes that copy constructor throw NullPointerException.
   */
  private final Map<Long, DeviceInterfaceId> ifIndexToDeviceInterfaceIdMap;
  private final Map<Short, StpVlanDataDto> vlanDataMap;

  public StpDeviceDataDto(long timestamp, DeviceId deviceId, Map<Long, DeviceInterfaceId> ifIndexToDeviceInterfaceIdMap, List<StpVlanDataDto> vlanDataList) {
    ValidationUtils.checkNull(deviceId);
    ValidationUtils.checkNull(vlanDataList);

    this.timestamp = timestamp;
    this.deviceId = deviceId;
    this.ifIndexToDeviceInterfaceIdMap = Collections.unmodifiableMap(new LinkedHashMap<Long, DeviceInterfaceId>(ifIndexToDeviceInterfaceIdMap));

    // Keyed by getVlanIndex(), so if two list entries share an index the later one replaces the
    // earlier: entries for 10, 20, 10 leave two keys, with the last VLAN 10 object kept.
    Map<Short, StpVlanDataDto> vlanDataMapLocal = new HashMap<>();
    for (StpVlanDataDto stpVlanData : vlanDataList) {
      vlanDataMapLocal.put(stpVlanData.getVlanIndex(), stpVlanData);
    }
    this.vlanDataMap = Collections.unmodifiableMap(vlanDataMapLocal);
  }

  public long getTimestamp() {
    return timestamp;
  }

  public DeviceId getDeviceId() {
    return deviceId;
  }

  public Map<Long, DeviceInterfaceId> getIfIndexToDeviceInterfaceIdMap() {
    return ifIndexToDeviceInterfaceIdMap;
  }

  /**
   * Order follows HashMap key order rather than the order of the constructor list, and each call
   * builds a fresh read-only copy.
   */
  public List<Short> getVlanIndexes() {
    return Collections.unmodifiableList(new ArrayList<Short>(vlanDataMap.keySet()));
  }

  /**
   * Returns null when no VLAN with this index was supplied to the constructor.
   */
  public StpVlanDataDto getVlanData(short vlanIndex) {
    return vlanDataMap.get(vlanIndex);
  }

  public Map<Short, StpVlanDataDto> getVlanDataMap() {
    return vlanDataMap;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final StpDeviceDataDto other = (StpDeviceDataDto) obj;
    return this.getTimestamp() == other.getTimestamp()
            && this.getDeviceId().equals(other.getDeviceId())
            && this.getIfIndexToDeviceInterfaceIdMap().equals(other.getIfIndexToDeviceInterfaceIdMap())
            && this.getVlanDataMap().equals(other.getVlanDataMap());
  }

  @Override
  public int hashCode() {
    int hash = 3;
    // Folds the 64-bit timestamp into an int by XORing its upper and lower halves, so 4294967297
    // (high word 1, low word 1) contributes 0.
    hash = 37 * hash + (int) (this.timestamp ^ (this.timestamp >>> 32));
    hash = 37 * hash + Objects.hashCode(this.deviceId);
    hash = 37 * hash + Objects.hashCode(this.ifIndexToDeviceInterfaceIdMap);
    hash = 37 * hash + Objects.hashCode(this.vlanDataMap);
    return hash;
  }

  @Override
  public String toString() {
    StringBuilder string = new StringBuilder();
    string.append("StpDeviceDataDto[")
      .append("timestamp=").append(NFResources.getFormattedTime(timestamp))
      .append(", deviceId=").append(deviceId)
      .append(", ifIndexToDeviceInterfaceIdMap=[").append(ifIndexToDeviceInterfaceIdMap.toString()).append("]")
      .append(", vlanData=[");
    Iterator<StpVlanDataDto> iterator = vlanDataMap.values().iterator();
    while (iterator.hasNext()) {
      StpVlanDataDto vlanData = iterator.next();
      string.append(vlanData);
      if (iterator.hasNext()) {
        string.append(", ");
      }
    }
    string.append("]");

    return string.toString();
  }

}
