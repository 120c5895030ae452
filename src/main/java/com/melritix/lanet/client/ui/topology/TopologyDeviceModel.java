/*
 * Holds an immutable snapshot of one device in the topology: its id, IP address, a loaded flag and
 * its interface models indexed by interface id. The constructor builds the interface index in a
 * single pass, and in the same pass collects the interface ids whose models are subnet override
 * candidates. It then wraps both collections read-only. Equality and hashing cover all five
 * fields, so two models built from equal inputs compare equal.
 */
package com.melritix.lanet.client.ui.topology;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.device.DeviceId;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Contains data pertaining to a device in the topology.
 */
@Immutable
public class TopologyDeviceModel {

  private final DeviceId deviceId;

  private final IpAddress ipAddress;

  private final boolean loaded;

  private final Map<InterfaceId, TopologyInterfaceModel> interfaceMap;

  /**
   * Subset of the interface map's keys, in input order; empty when no interface qualifies.
   */
  private final Set<InterfaceId> subnetOverridableInterfaces;

  public TopologyDeviceModel(DeviceId deviceId, IpAddress ipAddress, boolean loaded, Collection<TopologyInterfaceModel> interfaces) {
    ValidationUtils.checkNull(deviceId);
    ValidationUtils.checkNull(ipAddress);
    ValidationUtils.checkNull(interfaces);

    this.deviceId = deviceId;
    this.ipAddress = ipAddress;
    this.loaded = loaded;

    // populate the collections
    Map<InterfaceId, TopologyInterfaceModel> interfaceMap = new LinkedHashMap<InterfaceId, TopologyInterfaceModel>(interfaces.size());
    // Both collections are LinkedHash based, so iteration follows the order of the given
    // interfaces.
    Set<InterfaceId> subnetOverridableInterfaces = new LinkedHashSet<InterfaceId>();
    for (TopologyInterfaceModel deviceInterface : interfaces) {
      InterfaceId interfaceId = deviceInterface.getInterfaceId();
      // On a duplicate interface id the later model replaces the earlier one but keeps the first
      // position; the id stays in the candidate set if any duplicate was a candidate, even when
      // the kept model is not.
      interfaceMap.put(interfaceId, deviceInterface);
      if (deviceInterface.isSubnetOverrideCandidate()) {
        subnetOverridableInterfaces.add(interfaceId);
      }
    }

    // use the shared empty set when no interface qualifies
    if (subnetOverridableInterfaces.isEmpty()) {
      // An empty LinkedHashSet and the empty set are equal and hash alike, so this swap does not
      // change equals or hashCode results.
      subnetOverridableInterfaces = Collections.emptySet();
    }

    // The wrapped collections are local to the constructor, so nothing else can change them; the
    // interface models inside are not copied.
    this.interfaceMap = Collections.unmodifiableMap(interfaceMap);
    this.subnetOverridableInterfaces = Collections.unmodifiableSet(subnetOverridableInterfaces);
  }

  public DeviceId getDeviceId() {
    return deviceId;
  }

  public DeviceSerial getDeviceSerial() {
    // Derived from the device id rather than stored, so it always agrees with it.
    return deviceId.getDeviceSerial();
  }

  public IpAddress getIpAddress() {
    return ipAddress;
  }

  public boolean isLoaded() {
    return loaded;
  }

  public Map<InterfaceId, TopologyInterfaceModel> getInterfaceMap() {
    return interfaceMap;
  }

  public Set<InterfaceId> getSubnetOverridableInterfaces() {
    return subnetOverridableInterfaces;
  }

  public boolean hasSubnetOverridableInterfaces() {
    return !subnetOverridableInterfaces.isEmpty();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
    // TopologyDeviceModel.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final TopologyDeviceModel other = (TopologyDeviceModel)obj;
    return getDeviceId().equals(other.getDeviceId())
      && getIpAddress().equals(other.getIpAddress())
      && isLoaded() == other.isLoaded()
      && getInterfaceMap().equals(other.getInterfaceMap())
      && getSubnetOverridableInterfaces().equals(other.getSubnetOverridableInterfaces());
  }

  @Override
  public int hashCode() {
    int hash = 7;
    hash = 61 * hash + Objects.hashCode(this.deviceId);
    hash = 61 * hash + Objects.hashCode(this.ipAddress);
    // The loaded flag adds 1 or 0; with everything else equal, two models differing only in loaded
    // get hashes differing by 61 cubed (226981), modulo int overflow, since three later steps each
    // multiply by 61.
    hash = 61 * hash + (this.loaded ? 1 : 0);
    hash = 61 * hash + Objects.hashCode(this.interfaceMap);
    hash = 61 * hash + Objects.hashCode(this.subnetOverridableInterfaces);
    return hash;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[deviceId=" + getDeviceId() + ", ipAddress=" + getIpAddress() + ", loaded=" + isLoaded()
      + ", interfaceMap=" + getInterfaceMap() + ", subnetOverridableInterfaces=" + getSubnetOverridableInterfaces() + "]";
  }

}
