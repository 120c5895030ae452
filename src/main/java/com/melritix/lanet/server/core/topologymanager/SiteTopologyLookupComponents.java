/*
 * Holds one site's topology lookup tables, keyed by device serial and interface index, and answers
 * point queries against them. The constructor copies each caller map into immutable maps, and a
 * null input becomes an empty map, so every query can call get on a table without checking the
 * table for null. Each device's connection-type table gets two extra OTHER entries, at index 0 and
 * Integer.MAX_VALUE. A flat set of all visible subnets is built while the subnet table is copied,
 * so hasSubnet(subnet) needs no scan over devices. Queries that take an InterfaceIndexId use its
 * device serial for the outer lookup and its interface index, cast to int, for the inner one.
 */
package com.melritix.lanet.server.core.topologymanager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.device.InterfaceIndexAndNameMapping;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIndexIdConnection;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class SiteTopologyLookupComponents implements TopologyLookupComponents {

  /**
   * Checked by ValidationUtils.checkEmptyString before any table is copied.
   */
  private final String siteId;

  /**
   * Its key set alone decides hasDevice, so a device listed only in the other tables is reported
   * as absent.
   */
  private final ImmutableMap<DeviceSerial, InterfaceIndexAndNameMapping> deviceToInterfaceIndexToNameMapping;
  /**
   * Besides the caller's entries, each inner map holds OTHER at 0 and Integer.MAX_VALUE, so
   * hasInterface is true for those two indexes on every device listed here.
   */
  private final ImmutableMap<DeviceSerial, ImmutableMap<Integer, ConnectionType>> deviceToInterfaceConnectionTypeMap;
  /**
   * Feeds getSubnet and is flattened into subnets during construction.
   */
  private final ImmutableMap<DeviceSerial, ImmutableMap<Integer, Ipv4Subnet>> deviceIfIndexToSubnetMap;
  /**
   * All subnets from deviceIfIndexToSubnetMap
   */
  private final ImmutableSet<Ipv4Subnet> subnets;

  /**
   * Same shape as the visible subnet table but kept apart; its subnets are not added to subnets,
   * so hasSubnet(subnet) never sees them.
   */
  private final ImmutableMap<DeviceSerial, ImmutableMap<Integer, Ipv4Subnet>> deviceIfIndexToHiddenSubnetMap;
  /**
   * Keyed by the whole InterfaceIndexId, so a lookup is a single get that relies on that type's
   * equals and hashCode.
   */
  private final ImmutableMap<InterfaceIndexId, InterDeviceInterfaceIndexIdConnection> l2ConnectionsMap;
  /**
   * Per device, an access-port interface index mapped to another index, read by the two
   * AccessPortToSvi methods.
   */
  private final ImmutableMap<DeviceSerial, ImmutableMap<Integer, Integer>> accessPortRemappingsMap;
  /**
   * Per device, the interface indexes that isAccessPort treats as access ports.
   */
  private final ImmutableMap<DeviceSerial, ImmutableSet<Integer>> accessPortInterfaceIndexesMap;
  /**
   * Per device, interface index to service provider model, read by getServiceProvider.
   */
  private final ImmutableMap<DeviceSerial, ImmutableMap<Integer, SiteTopologyServiceProviderModel>> deviceToIfIndexToServiceProviderMap;

  public SiteTopologyLookupComponents(
    String siteId,
    Map<DeviceSerial, InterfaceIndexAndNameMapping> deviceToInterfaceIndexToNameMapping,
    Map<DeviceSerial, Map<Integer, ConnectionType>> deviceToInterfaceConnectionTypeMap,
    Map<DeviceSerial, Map<Integer, Ipv4Subnet>> deviceIfIndexToSubnetMap,
    Map<DeviceSerial, Map<Integer, Ipv4Subnet>> deviceIfIndexToHiddenSubnetMap,
    Map<InterfaceIndexId, InterDeviceInterfaceIndexIdConnection> l2ConnectionsMap,
    Map<DeviceSerial, Map<Integer, Integer>> accessPortRemappingsMap,
    Map<DeviceSerial, Set<Integer>> accessPortInterfaceIndexesMap,
    Map<DeviceSerial, Map<Integer, SiteTopologyServiceProviderModel>> deviceToIfIndexToServiceProviderMap
  ) {

    // Validated first, before any map is copied.
    ValidationUtils.checkEmptyString(siteId);
    this.siteId = siteId;

    // A null or empty input falls to the else branch and yields an empty map.
    if (deviceToInterfaceConnectionTypeMap != null && deviceToInterfaceConnectionTypeMap.isEmpty() == false) {

      ImmutableMapBuilder<DeviceSerial, ImmutableMap<Integer, ConnectionType>> deviceToInterfaceConnectionTypeMapBuilder
        = new ImmutableMapBuilder(false);

      for (Entry<DeviceSerial, Map<Integer, ConnectionType>> entry : deviceToInterfaceConnectionTypeMap.entrySet()) {
        DeviceSerial deviceSerial = entry.getKey();
        // Copied into a fresh HashMap so the two extra entries do not change the caller's map; a
        // null inner map would throw NullPointerException here.
        Map<Integer, ConnectionType> ifIndexConnectionTypeMap = new HashMap<>(entry.getValue());
        // Indexes 0 and Integer.MAX_VALUE are forced to OTHER, overriding any type the caller gave
        // them; for example an input of {0=L3, 5=L2} is stored as {0=OTHER, 5=L2,
        // 2147483647=OTHER}.
        ifIndexConnectionTypeMap.put(0, ConnectionType.OTHER);
        ifIndexConnectionTypeMap.put(Integer.MAX_VALUE, ConnectionType.OTHER);
        // Only devices present in the input get the extra entries, so hasInterface(device, 0)
        // stays false for a device not in this table.
        deviceToInterfaceConnectionTypeMapBuilder.put(deviceSerial, CollectionUtils.toImmutableMap(ifIndexConnectionTypeMap));
      }

      this.deviceToInterfaceConnectionTypeMap = deviceToInterfaceConnectionTypeMapBuilder.freeze();

    } else {
      this.deviceToInterfaceConnectionTypeMap = CollectionUtils.emptyImmutableMap();
    }

    // Only null is replaced here; an empty map is still converted, unlike the other tables, which
    // test isEmpty too.
    if (deviceToInterfaceIndexToNameMapping != null) {
      this.deviceToInterfaceIndexToNameMapping = CollectionUtils.toImmutableMap(deviceToInterfaceIndexToNameMapping);

    } else {
      this.deviceToInterfaceIndexToNameMapping = CollectionUtils.emptyImmutableMap();
    }

    if (deviceIfIndexToSubnetMap != null && deviceIfIndexToSubnetMap.isEmpty() == false) {

      ImmutableMapBuilder<DeviceSerial, ImmutableMap<Integer, Ipv4Subnet>> deviceIfIndexToSubnetMapBuilder
        = new ImmutableMapBuilder(false);

      // Gathers the subnet values of every device and interface into one set while the loop copies
      // each inner map.
      ImmutableSetBuilder<Ipv4Subnet> subnetsBuilder = new ImmutableSetBuilder();

      for (Entry<DeviceSerial, Map<Integer, Ipv4Subnet>> entry : deviceIfIndexToSubnetMap.entrySet()) {
        DeviceSerial deviceSerial = entry.getKey();
        Map<Integer, Ipv4Subnet> ifIndexSubnetMap = entry.getValue();

        subnetsBuilder.addAll(ifIndexSubnetMap.values());
        deviceIfIndexToSubnetMapBuilder.put(deviceSerial, CollectionUtils.toImmutableMap(ifIndexSubnetMap));
      }

      this.deviceIfIndexToSubnetMap = deviceIfIndexToSubnetMapBuilder.freeze();
      // Assigned in both branches so the final field is always set; in the else branch it is empty
      // and hasSubnet(subnet) returns false for any subnet.
      subnets = subnetsBuilder.freeze();

    } else {
      this.deviceIfIndexToSubnetMap = CollectionUtils.emptyImmutableMap();
      subnets = CollectionUtils.emptyImmutableSet();
    }

    // Copied the same way as the visible subnets, but nothing is collected into a set.
    if (deviceIfIndexToHiddenSubnetMap != null && deviceIfIndexToHiddenSubnetMap.isEmpty() == false) {

      ImmutableMapBuilder<DeviceSerial, ImmutableMap<Integer, Ipv4Subnet>> deviceIfIndexToHiddenSubnetMapBuilder
        = new ImmutableMapBuilder(false);

      for (Entry<DeviceSerial, Map<Integer, Ipv4Subnet>> entry : deviceIfIndexToHiddenSubnetMap.entrySet()) {
        DeviceSerial deviceSerial = entry.getKey();
        Map<Integer, Ipv4Subnet> ifIndexSubnetMap = entry.getValue();

        deviceIfIndexToHiddenSubnetMapBuilder.put(deviceSerial, CollectionUtils.toImmutableMap(ifIndexSubnetMap));
      }

      this.deviceIfIndexToHiddenSubnetMap = deviceIfIndexToHiddenSubnetMapBuilder.freeze();

    } else {
      this.deviceIfIndexToHiddenSubnetMap = CollectionUtils.emptyImmutableMap();
    }

    // This table has no per-device nesting, so it is converted in one step.
    if (l2ConnectionsMap != null && l2ConnectionsMap.isEmpty() == false) {
      this.l2ConnectionsMap = CollectionUtils.toImmutableMap(l2ConnectionsMap);

    } else {
      this.l2ConnectionsMap = CollectionUtils.emptyImmutableMap();
    }

    // Each device's inner map is converted separately so the stored values are immutable maps too.
    if (accessPortRemappingsMap != null && accessPortRemappingsMap.isEmpty() == false) {

      ImmutableMapBuilder<DeviceSerial, ImmutableMap<Integer, Integer>> accessPortRemappingsMapBuilder =
        new ImmutableMapBuilder(false);

      for (Entry<DeviceSerial, Map<Integer, Integer>> entry : accessPortRemappingsMap.entrySet()) {
        DeviceSerial deviceSerial = entry.getKey();
        Map<Integer, Integer> ifIndexAccessPortRemappingsMap = entry.getValue();

        accessPortRemappingsMapBuilder.put(deviceSerial, CollectionUtils.toImmutableMap(ifIndexAccessPortRemappingsMap));
      }

      this.accessPortRemappingsMap = accessPortRemappingsMapBuilder.freeze();

    } else {
      this.accessPortRemappingsMap = CollectionUtils.emptyImmutableMap();
    }

    // Inner sets are converted with toImmutableSet so isAccessPort reads an immutable set per
    // device.
    if (accessPortInterfaceIndexesMap != null && accessPortInterfaceIndexesMap.isEmpty() == false) {

      ImmutableMapBuilder<DeviceSerial, ImmutableSet<Integer>> accessPortInterfaceIndexesMapBuilder =
        new ImmutableMapBuilder();

      for (Entry<DeviceSerial, Set<Integer>> entry : accessPortInterfaceIndexesMap.entrySet()) {
        DeviceSerial deviceSerial = entry.getKey();
        Set<Integer> accessPortIndexes = entry.getValue();

        accessPortInterfaceIndexesMapBuilder.put(deviceSerial, CollectionUtils.toImmutableSet(accessPortIndexes));
      }

      this.accessPortInterfaceIndexesMap = accessPortInterfaceIndexesMapBuilder.freeze();

    } else {
      this.accessPortInterfaceIndexesMap = CollectionUtils.emptyImmutableMap();
    }

    // Same per-device copy as the other nested tables.
    if (deviceToIfIndexToServiceProviderMap != null && deviceToIfIndexToServiceProviderMap.isEmpty() == false) {

      ImmutableMapBuilder<DeviceSerial, ImmutableMap<Integer, SiteTopologyServiceProviderModel>> deviceToIfIndexToServiceProviderMapBuilder
        = new ImmutableMapBuilder(false);

      for (Entry<DeviceSerial, Map<Integer, SiteTopologyServiceProviderModel>> entry : deviceToIfIndexToServiceProviderMap.entrySet()) {
        DeviceSerial deviceSerial = entry.getKey();
        Map<Integer, SiteTopologyServiceProviderModel> ifIndexToServiceProviderMap = entry.getValue();
        deviceToIfIndexToServiceProviderMapBuilder.put(deviceSerial, CollectionUtils.toImmutableMap(ifIndexToServiceProviderMap));
      }

      this.deviceToIfIndexToServiceProviderMap = deviceToIfIndexToServiceProviderMapBuilder.freeze();

    } else {
      this.deviceToIfIndexToServiceProviderMap = CollectionUtils.emptyImmutableMap();
    }
  }

  public String getSiteId() {
    return siteId;
  }

  @Override
  public boolean hasDevice(DeviceSerial deviceSerial) {
    // Consults only the name mapping, not the connection-type or subnet tables.
    return deviceToInterfaceIndexToNameMapping.containsKey(deviceSerial);
  }

  public ImmutableMap<DeviceSerial, InterfaceIndexAndNameMapping> getDeviceToInterfaceIndexToNameMapping() {
    return deviceToInterfaceIndexToNameMapping;
  }

  @Override
  public Integer getInterfaceIndex(InterfaceId interfaceId) {

    // A null id or a device without a name mapping gives null; otherwise the result is whatever
    // the device's mapping returns for the interface name.
    if (interfaceId != null) {
      InterfaceIndexAndNameMapping ifIndexAndNameMapping =
        deviceToInterfaceIndexToNameMapping.get(interfaceId.getDeviceSerial());

      if (ifIndexAndNameMapping != null) {
        return ifIndexAndNameMapping.getInterfaceIndex(interfaceId.getInterfaceName());
      }
    }

    return null;
  }

  @Override
  public boolean hasInterface(DeviceSerial deviceSerial, int ifIndex) {

    // True exactly when getConnectionType finds a type, which includes the extra indexes 0 and
    // Integer.MAX_VALUE on any device in the connection-type table.
    ConnectionType connectionType = getConnectionType(deviceSerial, ifIndex);
    return connectionType != null;
  }

  @Override
  public ConnectionType getConnectionType(DeviceSerial deviceSerial, int ifIndex) {

    ImmutableMap<Integer, ConnectionType> ifIndexConnectionType =
      deviceToInterfaceConnectionTypeMap.get(deviceSerial);

    // ifIndex is boxed to Integer for the inner get; null covers both an unknown device and an
    // unknown index, and the caller cannot tell which.
    if (ifIndexConnectionType != null) {
      ConnectionType connectionType = ifIndexConnectionType.get(ifIndex);

      if (connectionType != null) {
        return connectionType;
      }
    }

    return null;
  }

  public ImmutableMap<DeviceSerial, ImmutableMap<Integer, ConnectionType>> getDeviceToInterfaceConnectionTypeMap() {
    return deviceToInterfaceConnectionTypeMap;
  }

  @Override
  public Ipv4Subnet getSubnet(DeviceSerial deviceSerial, int ifIndex) {

    ImmutableMap<Integer, Ipv4Subnet> ifIndexToSubnetMap =
      deviceIfIndexToSubnetMap.get(deviceSerial);

    // Null when the device or the index has no visible subnet.
    if (ifIndexToSubnetMap != null) {
      Ipv4Subnet subnet = ifIndexToSubnetMap.get(ifIndex);

      if (subnet != null) {
        return subnet;
      }
    }

    return null;
  }

  @Override
  public boolean hasSubnet(Ipv4Subnet subnet) {
    // Answers whether any device has this subnet on any interface, using the flat set; hidden
    // subnets are not included.
    return subnets.contains(subnet);
  }

  @Override
  public boolean hasSubnet(DeviceSerial deviceSerial, int ifIndex) {
    // The per-interface check, unlike the overload above, goes through the two-level table.
    Ipv4Subnet subnet = getSubnet(deviceSerial, ifIndex);
    return subnet != null;
  }

  public ImmutableMap<DeviceSerial, ImmutableMap<Integer, Ipv4Subnet>> getDeviceIfIndexToSubnetMap() {
    return deviceIfIndexToSubnetMap;
  }

  @Override
  public Ipv4Subnet getHiddenSubnet(DeviceSerial deviceSerial, int ifIndex) {

    ImmutableMap<Integer, Ipv4Subnet> ifIndexToSubnetMap =
      deviceIfIndexToHiddenSubnetMap.get(deviceSerial);

    // Same two-level lookup as getSubnet but on the hidden table; the two tables are independent,
    // so an interface may appear in both, either or neither.
    if (ifIndexToSubnetMap != null) {
      Ipv4Subnet subnet = ifIndexToSubnetMap.get(ifIndex);

      if (subnet != null) {
        return subnet;
      }
    }

    return null;
  }

  @Override
  public boolean hasHiddenSubnet(DeviceSerial deviceSerial, int ifIndex) {
    Ipv4Subnet subnet = getHiddenSubnet(deviceSerial, ifIndex);
    return subnet != null;
  }

  public ImmutableMap<DeviceSerial, ImmutableMap<Integer, Ipv4Subnet>> getDeviceIfIndexToHiddenSubnetMap() {
    return deviceIfIndexToHiddenSubnetMap;
  }

  @Override
  public InterDeviceInterfaceIndexIdConnection getL2Connection(InterfaceIndexId interfaceIndexId) {
    // Null when no layer-2 link is recorded for this interface.
    return l2ConnectionsMap.get(interfaceIndexId);
  }

  @Override
  public boolean hasL2Connection(InterfaceIndexId interfaceIndexId) {
    InterDeviceInterfaceIndexIdConnection l2Connection = getL2Connection(interfaceIndexId);
    return l2Connection != null;
  }

  public ImmutableMap<InterfaceIndexId, InterDeviceInterfaceIndexIdConnection> getL2ConnectionsMap() {
    return l2ConnectionsMap;
  }

  @Override
  public boolean hasAccessPortToSviRemapping(InterfaceIndexId interfaceIndexId) {

    // A null id, or a device without a remapping table, gives false.
    if (interfaceIndexId != null) {
      DeviceSerial deviceSerial = interfaceIndexId.getDeviceSerial();
      ImmutableMap<Integer, Integer> accessPortToSviMap =
        accessPortRemappingsMap.get(deviceSerial);

      if (accessPortToSviMap != null) {
        // The cast makes the key box to Integer, the inner map's key type.
        Integer sviAccessPortIndex = accessPortToSviMap.get((int) interfaceIndexId.getInterfaceIndex());
        // True only when a target index is stored for this interface; a device whose table lacks
        // this index gives false.
        return sviAccessPortIndex != null;
      }
    }

    return false;
  }

  @Override
  public Integer getAccessPortToSviRemapping(InterfaceIndexId interfaceIndexId) {

    if (interfaceIndexId != null) {
      DeviceSerial deviceSerial = interfaceIndexId.getDeviceSerial();
      ImmutableMap<Integer, Integer> accessPortToSviMap =
        accessPortRemappingsMap.get(deviceSerial);

      if (accessPortToSviMap != null) {
        // Returns the stored target index, or null when this interface has none;
        // hasAccessPortToSviRemapping is this same lookup tested for non-null.
        return accessPortToSviMap.get((int) interfaceIndexId.getInterfaceIndex());
      }
    }

    return null;
  }

  public ImmutableMap<DeviceSerial, ImmutableMap<Integer, Integer>> getAccessPortRemappingsMap() {
    return accessPortRemappingsMap;
  }

  @Override
  public boolean isAccessPort(InterfaceIndexId interfaceIndexId) {

    if (interfaceIndexId != null) {
      DeviceSerial deviceSerial = interfaceIndexId.getDeviceSerial();
      ImmutableSet<Integer> accessPortIndexes =
        accessPortInterfaceIndexesMap.get(deviceSerial);

      if (accessPortIndexes != null) {
        // A device absent from the access-port table gives false rather than null.
        return accessPortIndexes.contains((int) interfaceIndexId.getInterfaceIndex());
      }
    }

    return false;
  }

  public ImmutableMap<DeviceSerial, ImmutableSet<Integer>> getAccessPortInterfaceIndexesMap() {
    return accessPortInterfaceIndexesMap;
  }

  public ImmutableMap<DeviceSerial, ImmutableMap<Integer, SiteTopologyServiceProviderModel>> getDeviceToIfIndexToServiceProviderMap() {
    return deviceToIfIndexToServiceProviderMap;
  }

  @Override
  public boolean hasServiceProvider(InterfaceIndexId interfaceIndexId) {
    // Same lookup as getServiceProvider, reduced to whether it found a model.
    SiteTopologyServiceProviderModel serviceProvider = getServiceProvider(interfaceIndexId);
    return serviceProvider != null;
  }

  @Override
  public SiteTopologyServiceProviderModel getServiceProvider(InterfaceIndexId interfaceIndexId) {

    if (interfaceIndexId != null) {
      DeviceSerial deviceSerial = interfaceIndexId.getDeviceSerial();
      Map<Integer, SiteTopologyServiceProviderModel> ifIndexToServiceProviderMap =
        deviceToIfIndexToServiceProviderMap.get(deviceSerial);

      if (ifIndexToServiceProviderMap != null) {
        // Null for a null id, an unknown device or an unmapped index.
        return ifIndexToServiceProviderMap.get((int) interfaceIndexId.getInterfaceIndex());
      }
    }

    return null;
  }

  @Override
  public int hashCode() {
    // Starts at 5 and folds in all nine fields with multiplier 43; equals compares the same nine
    // fields, so equal objects hash alike.
    int hash = 5;
    hash = 43 * hash + Objects.hashCode(this.siteId);
    hash = 43 * hash + Objects.hashCode(this.deviceToInterfaceConnectionTypeMap);
    hash = 43 * hash + Objects.hashCode(this.deviceIfIndexToSubnetMap);
    hash = 43 * hash + Objects.hashCode(this.deviceToInterfaceIndexToNameMapping);
    hash = 43 * hash + Objects.hashCode(this.deviceIfIndexToHiddenSubnetMap);
    hash = 43 * hash + Objects.hashCode(this.l2ConnectionsMap);
    hash = 43 * hash + Objects.hashCode(this.accessPortRemappingsMap);
    hash = 43 * hash + Objects.hashCode(this.accessPortInterfaceIndexesMap);
    hash = 43 * hash + Objects.hashCode(this.deviceToIfIndexToServiceProviderMap);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }

    // Exact class comparison, so an instance of a subclass never equals an instance of this class
    // even with equal tables.
    if (getClass() != obj.getClass()) {
      return false;
    }

    final SiteTopologyLookupComponents other = (SiteTopologyLookupComponents) obj;

    // Each field is compared with Objects.equals, relying on the maps' own equals.
    if (!Objects.equals(this.siteId, other.siteId)) {
      return false;
    }

    if (!Objects.equals(this.deviceToInterfaceConnectionTypeMap, other.deviceToInterfaceConnectionTypeMap)) {
      return false;
    }

    if (!Objects.equals(this.deviceIfIndexToSubnetMap, other.deviceIfIndexToSubnetMap)) {
      return false;
    }

    if (!Objects.equals(this.deviceToInterfaceIndexToNameMapping, other.deviceToInterfaceIndexToNameMapping)) {
      return false;
    }

    if (!Objects.equals(this.deviceIfIndexToHiddenSubnetMap, other.deviceIfIndexToHiddenSubnetMap)) {
      return false;
    }

    if (!Objects.equals(this.l2ConnectionsMap, other.l2ConnectionsMap)) {
      return false;
    }

    if (!Objects.equals(this.accessPortRemappingsMap, other.accessPortRemappingsMap)) {
      return false;
    }

    if (!Objects.equals(this.accessPortInterfaceIndexesMap, other.accessPortInterfaceIndexesMap)) {
      return false;
    }

    if (!Objects.equals(this.deviceToIfIndexToServiceProviderMap, other.deviceToIfIndexToServiceProviderMap)) {
      return false;
    }

    return true;
  }

  @Override
  public String toString() {
    // Prints the site id and six of the tables; the name mapping and hidden subnet table are not
    // included.
    return getClass().getSimpleName() + "["
      + "siteId=" + getSiteId() + ", "
      + "deviceToInterfaceConnectionTypeMap=" + getDeviceToInterfaceConnectionTypeMap() + ", "
      + "deviceIfIndexToSubnetMap=" + getDeviceIfIndexToSubnetMap() + ", "
      + "l2ConnectionsMap=" + getL2ConnectionsMap() + ", "
      + "accessPortRemappingsMap=" + getAccessPortRemappingsMap() + ", "
      + "accessPortInterfaceIndexesMap=" + getAccessPortInterfaceIndexesMap() + ", "
      + "deviceToIfIndexToServiceProviderMap= " + getDeviceToIfIndexToServiceProviderMap() + ""
      + "]";
  }

  /**
   * Kind of link on an interface; OTHER is also what the constructor stores for indexes 0 and
   * Integer.MAX_VALUE.
   */
  public enum ConnectionType {
    L2,
    L3,
    SERVICE_PROVIDER,
    OTHER;
  }
}
