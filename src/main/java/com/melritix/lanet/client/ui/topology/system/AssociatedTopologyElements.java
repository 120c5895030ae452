package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.lanet.client.core.topology.vertex.InterfaceIdBandwidthWrapper;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Class containing the non-homogeneous set of objects associated with a
 * topology.
 */
@Immutable
public class AssociatedTopologyElements {

  /**
   * Shared instance built from all-null arguments, so every getter on it returns an empty
   * collection. Any instance built only from nulls or empty collections is equal to it.
   */
  private static final AssociatedTopologyElements EMPTY_INSTANCE
          = new AssociatedTopologyElements(null, null, null, null, null,
          null, null, null, null, null);

  private final Set<DeviceSerial> devices;
  private final Set<InterfaceId> interfaces;
  private final Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> exclusiveSubnetsMap;
  private final Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> nonExclusiveSubnetsMap;
  private final Set<GenericNetworkObjectId> exclusiveMergedCloudGnos;
  private final Set<GenericNetworkObjectId> nonExclusiveMergedCloudGnos;
  private final Set<GenericNetworkObjectId> exclusiveGnos;
  private final Set<GenericNetworkObjectId> nonExclusiveGnos;
  private final Set<EdgeSpec<Object, UserDefinedEdge>> exclusiveUserDefinedEdgeSpecs;
  private final Set<EdgeSpec<Object, UserDefinedEdge>> nonExclusiveUserDefinedEdgeSpecs;
  /**
   * Union of the exclusive categories only, built once in the constructor; nothing from the
   * non-exclusive fields is added to it.
   */
  private final Set<Object> allExclusiveElements;

  /**
   * Full constructor (all arguments can be null or empty).
   *
   * @param devices Collection of devices
   * @param interfaces Collection of interfaces
   * @param exclusiveSubnetsMap Map of exclusive subnets (this means that the
   * subnets are considered as associated topology elements)
   * @param nonExclusiveSubnetsMap Map of non exclusive subnets (this means that
   * the subnets are not considered as associated topology elements, even though
   * an interface of this topology is part of the subnet)
   * @param exclusiveMergedCloudGnos Collection of exclusive merged cloud GNOs
   * @param nonExclusiveMergedCloudGnos Collection of non exclusive merged cloud
   * GNOs
   * @param exclusiveGnos Collection of exclusive GNOs
   * @param nonExclusiveGnos Collection of non exclusive GNOs
   * @param exclusiveUserDefinedEdgeSpecs Collection of exclusive user defined
   * edge specs
   * @param nonExclusiveUserDefinedEdgeSpecs Collection of non exclusive user
   * defined edge specs
   */
  public AssociatedTopologyElements(Collection<DeviceSerial> devices,
          Collection<InterfaceId> interfaces,
          Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> exclusiveSubnetsMap,
          Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> nonExclusiveSubnetsMap,
          Collection<GenericNetworkObjectId> exclusiveMergedCloudGnos,
          Collection<GenericNetworkObjectId> nonExclusiveMergedCloudGnos,
          Collection<GenericNetworkObjectId> exclusiveGnos,
          Collection<GenericNetworkObjectId> nonExclusiveGnos,
          Collection<EdgeSpec<Object, UserDefinedEdge>> exclusiveUserDefinedEdgeSpecs,
          Collection<EdgeSpec<Object, UserDefinedEdge>> nonExclusiveUserDefinedEdgeSpecs) {

    // Null and empty inputs both become the shared empty collection, so no field is ever null and
    // no getter returns null.
    if ((devices != null) && (!devices.isEmpty())) {
      this.devices = Collections.unmodifiableSet(new LinkedHashSet<>(devices));
    } else {
      this.devices = Collections.emptySet();
    }

    if ((interfaces != null) && (!interfaces.isEmpty())) {
      this.interfaces = Collections.unmodifiableSet(new LinkedHashSet<>(interfaces));
    } else {
      this.interfaces = Collections.emptySet();
    }

    // Each value set is copied as well, so later changes to the caller's sets do not show here.
    // A null value set is kept as null.
    if ((exclusiveSubnetsMap != null) && (!exclusiveSubnetsMap.isEmpty())) {
      Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> exclusiveSubnetsMapCopy
              = new LinkedHashMap<>(exclusiveSubnetsMap.size());
      for (Map.Entry<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> entry : exclusiveSubnetsMap.entrySet()) {
        Set<InterfaceIdBandwidthWrapper> ifIdBwWrappers = entry.getValue();
        exclusiveSubnetsMapCopy.put(entry.getKey(),
                (ifIdBwWrappers == null) ? null : Collections.unmodifiableSet(new LinkedHashSet<>(ifIdBwWrappers)));
      }
      this.exclusiveSubnetsMap = Collections.unmodifiableMap(exclusiveSubnetsMapCopy);
    } else {
      this.exclusiveSubnetsMap = Collections.emptyMap();
    }

    if ((nonExclusiveSubnetsMap != null) && (!nonExclusiveSubnetsMap.isEmpty())) {
      Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> nonExclusiveSubnetsMapCopy
              = new LinkedHashMap<>(nonExclusiveSubnetsMap.size());

      // Each value set is copied and wrapped too, so later changes to the caller's inner sets do
      // not show through this map. A null value set makes the LinkedHashSet copy throw
      // NullPointerException.
      for (Map.Entry<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> entry
              : nonExclusiveSubnetsMap.entrySet()) {
        Ipv4Subnet subnet = entry.getKey();
        Set<InterfaceIdBandwidthWrapper> ifIdBwWrappers = entry.getValue();
        nonExclusiveSubnetsMapCopy.put(subnet,
                Collections.unmodifiableSet(new LinkedHashSet<>(ifIdBwWrappers)));
      }
      this.nonExclusiveSubnetsMap = Collections.unmodifiableMap(nonExclusiveSubnetsMapCopy);
    } else {
      this.nonExclusiveSubnetsMap = Collections.emptyMap();
    }

    if ((exclusiveMergedCloudGnos != null) && (!exclusiveMergedCloudGnos.isEmpty())) {
      this.exclusiveMergedCloudGnos = Collections.unmodifiableSet(new LinkedHashSet<>(exclusiveMergedCloudGnos));
    } else {
      this.exclusiveMergedCloudGnos = Collections.emptySet();
    }

    if ((nonExclusiveMergedCloudGnos != null) && (!nonExclusiveMergedCloudGnos.isEmpty())) {
      this.nonExclusiveMergedCloudGnos = Collections.unmodifiableSet(new LinkedHashSet<>(nonExclusiveMergedCloudGnos));
    } else {
      this.nonExclusiveMergedCloudGnos = Collections.emptySet();
    }

    if ((exclusiveGnos != null) && (!exclusiveGnos.isEmpty())) {
      this.exclusiveGnos = Collections.unmodifiableSet(new LinkedHashSet<>(exclusiveGnos));
    } else {
      this.exclusiveGnos = Collections.emptySet();
    }

    if ((nonExclusiveGnos != null) && (!nonExclusiveGnos.isEmpty())) {
      this.nonExclusiveGnos = Collections.unmodifiableSet(new LinkedHashSet<>(nonExclusiveGnos));
    } else {
      this.nonExclusiveGnos = Collections.emptySet();
    }

    if ((exclusiveUserDefinedEdgeSpecs != null) && (!exclusiveUserDefinedEdgeSpecs.isEmpty())) {
      this.exclusiveUserDefinedEdgeSpecs = Collections.unmodifiableSet(new LinkedHashSet<>(exclusiveUserDefinedEdgeSpecs));
    } else {
      this.exclusiveUserDefinedEdgeSpecs = Collections.emptySet();
    }

    if ((nonExclusiveUserDefinedEdgeSpecs != null) && (!nonExclusiveUserDefinedEdgeSpecs.isEmpty())) {
      this.nonExclusiveUserDefinedEdgeSpecs = Collections.unmodifiableSet(new LinkedHashSet<>(nonExclusiveUserDefinedEdgeSpecs));
    } else {
      this.nonExclusiveUserDefinedEdgeSpecs = Collections.emptySet();
    }

    // This capacity hint counts every exclusive element before duplicates collapse, so it can
    // exceed the final size. For example, 2 devices, 3 interfaces and 1 exclusive subnet give 6
    // even if one element repeats. Non-exclusive collections are not counted because they never
    // enter the combined set.
    int size = this.devices.size() + this.interfaces.size()
            + this.exclusiveSubnetsMap.size() + this.exclusiveMergedCloudGnos.size()
            + this.exclusiveGnos.size() + this.exclusiveUserDefinedEdgeSpecs.size();

    // With nothing exclusive, the combined set is the shared empty set rather than a new one.
    if (size > 0) {
      Set<Object> allExclusiveElementsSet = new LinkedHashSet<>(size);

      // The insertion order here fixes the iteration order of getAllExclusiveElements(): devices,
      // interfaces, subnets, merged cloud GNOs, GNOs, then edges. An element equal across
      // categories is kept once, at its first position.
      allExclusiveElementsSet.addAll(this.devices);

      allExclusiveElementsSet.addAll(this.interfaces);

      allExclusiveElementsSet.addAll(this.exclusiveSubnetsMap.keySet());

      allExclusiveElementsSet.addAll(this.exclusiveMergedCloudGnos);

      allExclusiveElementsSet.addAll(this.exclusiveGnos);

      // Edge specs contribute only their UserDefinedEdge, not the spec itself. The combined set
      // therefore holds edges while getExclusiveUserDefinedEdgeSpecs() holds specs, and two specs
      // with the same edge yield one entry.
      for (EdgeSpec<Object, UserDefinedEdge> edgeSpec : this.exclusiveUserDefinedEdgeSpecs) {
        UserDefinedEdge userDefinedEdge = edgeSpec.getEdge();
        allExclusiveElementsSet.add(userDefinedEdge);
      }

      this.allExclusiveElements = Collections.unmodifiableSet(allExclusiveElementsSet);

    } else {
      this.allExclusiveElements = Collections.emptySet();
    }
  }

  /**
   * Gets the empty instance of this class.
   *
   * @return Empty instance
   */
  public static AssociatedTopologyElements getEmptyInstance() {
    return EMPTY_INSTANCE;
  }

  /**
   * Gets the device serials.
   *
   * @return Device serials
   */
  public Set<DeviceSerial> getDevices() {
    return devices;
  }

  /**
   * Gets the interface IDs.
   *
   * @return Interface IDs
   */
  public Set<InterfaceId> getInterfaces() {
    return interfaces;
  }

  /**
   * Gets the exclusive subnets.
   *
   * @return Exclusive subnets
   */
  public Set<Ipv4Subnet> getExclusiveSubnets() {
    // Returns a key view of the unmodifiable map, so the view cannot be modified either.
    return exclusiveSubnetsMap.keySet();
  }

  /**
   * Gets the mapping of the exclusive subnets and corresponding interface IDs.
   *
   * @return Mapping of the exclusive subnets and corresponding interface IDs
   */
  public Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> getExclusiveSubnetsAndInterfacesMap() {
    return exclusiveSubnetsMap;
  }

  /**
   * Gets the non exclusive subnets.
   *
   * @return Non exclusive subnets
   */
  public Set<Ipv4Subnet> getNonExclusiveSubnets() {
    return nonExclusiveSubnetsMap.keySet();
  }

  /**
   * Gets the mapping of the non exclusive subnets and corresponding interface
   * IDs.
   *
   * @return Mapping of the non exclusive subnets and corresponding interface
   * IDs
   */
  public Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> getNonExclusiveSubnetsAndInterfacesMap() {
    return nonExclusiveSubnetsMap;
  }

  /**
   * Gets the exclusive merged cloud GNOs.
   *
   * @return Exclusive merged cloud GNOs
   */
  public Set<GenericNetworkObjectId> getExclusiveMergedCloudGnos() {
    return exclusiveMergedCloudGnos;
  }

  /**
   * Gets the non exclusive merged cloud GNOs.
   *
   * @return Non exclusive merged cloud GNOs
   */
  public Set<GenericNetworkObjectId> getNonExclusiveMergedCloudGnos() {
    return nonExclusiveMergedCloudGnos;
  }

  /**
   * Gets the exclusive GNOs.
   *
   * @return Exclusive GNOs
   */
  public Set<GenericNetworkObjectId> getExclusiveGnos() {
    return exclusiveGnos;
  }

  /**
   * Gets the non exclusive GNOs.
   *
   * @return Non exclusive GNOs
   */
  public Set<GenericNetworkObjectId> getNonExclusiveGnos() {
    return nonExclusiveGnos;
  }

  /**
   * Gets the exclusive user defined edge specs.
   *
   * @return Exclusive user defined edge specs
   */
  public Set<EdgeSpec<Object, UserDefinedEdge>> getExclusiveUserDefinedEdgeSpecs() {
    return exclusiveUserDefinedEdgeSpecs;
  }

  /**
   * Gets the non exclusive user defined edge specs.
   *
   * @return Non exclusive user defined edge specs
   */
  public Set<EdgeSpec<Object, UserDefinedEdge>> getNonExclusiveUserDefinedEdgeSpecs() {
    return nonExclusiveUserDefinedEdgeSpecs;
  }

  /**
   * Gets all exclusive objects in a all-in-one set.
   *
   * @return All exclusive objects in a all-in-one set
   */
  public Set<Object> getAllExclusiveElements() {
    return allExclusiveElements;
  }

  /**
   * Set and Map equality ignore iteration order, so two instances holding the same contents in
   * different insertion orders are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Comparing getClass() rather than using instanceof means a subclass instance is never equal
    // to an instance of this class.
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }
    final AssociatedTopologyElements other = (AssociatedTopologyElements) obj;

    return getDevices().equals(other.getDevices())
            && getInterfaces().equals(other.getInterfaces())
            && getExclusiveSubnetsAndInterfacesMap().equals(other.getExclusiveSubnetsAndInterfacesMap())
            && getNonExclusiveSubnetsAndInterfacesMap().equals(other.getNonExclusiveSubnetsAndInterfacesMap())
            && getExclusiveMergedCloudGnos().equals(other.getExclusiveMergedCloudGnos())
            && getNonExclusiveMergedCloudGnos().equals(other.getNonExclusiveMergedCloudGnos())
            && getExclusiveGnos().equals(other.getExclusiveGnos())
            && getNonExclusiveGnos().equals(other.getNonExclusiveGnos())
            && getExclusiveUserDefinedEdgeSpecs().equals(other.getExclusiveUserDefinedEdgeSpecs())
            && getNonExclusiveUserDefinedEdgeSpecs().equals(other.getNonExclusiveUserDefinedEdgeSpecs())
            && getAllExclusiveElements().equals(other.getAllExclusiveElements());
  }

  /**
   * Combines the same fields that equals compares, and set and map hashes are order-independent,
   * so equal instances hash alike. Objects.hashCode tolerates null although the constructor never
   * leaves a field null.
   */
  @Override
  public int hashCode() {
    int hash = 7;
    hash = 59 * hash + Objects.hashCode(this.devices);
    hash = 59 * hash + Objects.hashCode(this.interfaces);
    hash = 59 * hash + Objects.hashCode(this.exclusiveSubnetsMap);
    hash = 59 * hash + Objects.hashCode(this.nonExclusiveSubnetsMap);
    hash = 59 * hash + Objects.hashCode(this.exclusiveMergedCloudGnos);
    hash = 59 * hash + Objects.hashCode(this.nonExclusiveMergedCloudGnos);
    hash = 59 * hash + Objects.hashCode(this.exclusiveGnos);
    hash = 59 * hash + Objects.hashCode(this.nonExclusiveGnos);
    hash = 59 * hash + Objects.hashCode(this.exclusiveUserDefinedEdgeSpecs);
    hash = 59 * hash + Objects.hashCode(this.nonExclusiveUserDefinedEdgeSpecs);
    hash = 59 * hash + Objects.hashCode(this.allExclusiveElements);
    return hash;
  }

  @Override
  public String toString() {
    // Categories are printed in insertion order, each as a quoted comma-separated list with no
    // spaces; an empty category prints as "".
    StringBuilder string = new StringBuilder("AssociatedTopologyElements[");

    /* Devices */
    string.append("devices=\"");
    Iterator<DeviceSerial> devicesIterator = this.getDevices().iterator();
    while (devicesIterator.hasNext()) {
      DeviceSerial deviceSerial = devicesIterator.next();
      string.append(deviceSerial);

      if (devicesIterator.hasNext()) {
        string.append(",");
      }
    }

    /* Interfaces */
    string.append("\", interfaces=\"");
    Iterator<InterfaceId> interfacesIterator = this.getInterfaces().iterator();
    while (interfacesIterator.hasNext()) {
      InterfaceId interfaceId = interfacesIterator.next();
      string.append(interfaceId);

      if (interfacesIterator.hasNext()) {
        string.append(",");
      }
    }

    /* Exclusive subnets */
    string.append("\", exclusiveSubnets=\"");
    // Only the subnet keys are printed here; the interfaces of the exclusive subnets are left out,
    // unlike the non-exclusive entries below.
    Iterator<Ipv4Subnet> exclusiveSubnetsIterator = this.getExclusiveSubnets().iterator();
    while (exclusiveSubnetsIterator.hasNext()) {
      Ipv4Subnet subnet = exclusiveSubnetsIterator.next();
      string.append(subnet);

      if (exclusiveSubnetsIterator.hasNext()) {
        string.append(",");
      }
    }

    /* Non exclusive subnets and interfaces */
    string.append("\", nonExclusiveSubnetsAndInterfaces=\"");
    Iterator<Map.Entry<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>>> entriesIterator
            = this.getNonExclusiveSubnetsAndInterfacesMap().entrySet().iterator();
    while (entriesIterator.hasNext()) {
      Map.Entry<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> entry
              = entriesIterator.next();
      // Each entry prints in the Map.Entry form of subnet=interfaces.
      string.append(entry);

      if (entriesIterator.hasNext()) {
        string.append(",");
      }
    }

    /* Exclusive merged cloud GNOs */
    string.append("\", exclusiveMergedCloudGnos=\"");
    Iterator<GenericNetworkObjectId> exclusiveMergedCloudGnosIterator = this.exclusiveMergedCloudGnos.iterator();
    while (exclusiveMergedCloudGnosIterator.hasNext()) {
      GenericNetworkObjectId gnoId = exclusiveMergedCloudGnosIterator.next();
      string.append(gnoId);

      if (exclusiveMergedCloudGnosIterator.hasNext()) {
        string.append(",");
      }
    }

    /* Non exclusive merged clouds */
    string.append("\", nonExclusiveMergedClouds=\"");
    Iterator<GenericNetworkObjectId> nonExclusiveMergedCloudsIterator = this.nonExclusiveMergedCloudGnos.iterator();
    while (nonExclusiveMergedCloudsIterator.hasNext()) {
      GenericNetworkObjectId gnoId = nonExclusiveMergedCloudsIterator.next();
      string.append(gnoId);

      if (nonExclusiveMergedCloudsIterator.hasNext()) {
        string.append(",");
      }
    }

    /* Exclusive GNOs */
    string.append("\", exclusiveGnos=\"");
    Iterator<GenericNetworkObjectId> exclusiveGnosIterator = this.exclusiveGnos.iterator();
    while (exclusiveGnosIterator.hasNext()) {
      GenericNetworkObjectId gnoId = exclusiveGnosIterator.next();
      string.append(gnoId);

      if (exclusiveGnosIterator.hasNext()) {
        string.append(",");
      }
    }

    /* Non exclusive GNOs */
    string.append("\", nonExclusiveGnos=\"");
    Iterator<GenericNetworkObjectId> nonExclusiveGnosIterator = this.nonExclusiveGnos.iterator();
    while (nonExclusiveGnosIterator.hasNext()) {
      GenericNetworkObjectId gnoId = nonExclusiveGnosIterator.next();
      string.append(gnoId);

      if (nonExclusiveGnosIterator.hasNext()) {
        string.append(",");
      }
    }

    /* Exclusive user defined edges */
    string.append("\", exclusiveUserDefinedEdges=\"");
    Iterator<EdgeSpec<Object, UserDefinedEdge>> exclusiveEdgesIterator = this.getExclusiveUserDefinedEdgeSpecs().iterator();
    while (exclusiveEdgesIterator.hasNext()) {
      EdgeSpec<Object, UserDefinedEdge> edgeSpec = exclusiveEdgesIterator.next();
      string.append(edgeSpec);

      if (exclusiveEdgesIterator.hasNext()) {
        string.append(",");
      }
    }

    /* Non exclusive user defined edges */
    string.append("\", nonExclusiveUserDefinedEdges=\"");
    Iterator<EdgeSpec<Object, UserDefinedEdge>> nonExclusiveEdgesIterator = this.getNonExclusiveUserDefinedEdgeSpecs().iterator();
    while (nonExclusiveEdgesIterator.hasNext()) {
      EdgeSpec<Object, UserDefinedEdge> edgeSpec = nonExclusiveEdgesIterator.next();
      string.append(edgeSpec);

      if (nonExclusiveEdgesIterator.hasNext()) {
        string.append(",");
      }
    }

    // getAllExclusiveElements() is not printed, since its contents come from the exclusive
    // categories above.
    string.append("\"]");

    return string.toString();
  }
}
