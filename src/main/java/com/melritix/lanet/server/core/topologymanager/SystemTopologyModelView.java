/*
 * Declares the queries other code in this package uses to read the system topology: devices keyed
 * by serial, system name, host name or IPv4 address; their interfaces, bandwidths and interface
 * index-to-name mappings; subnets; inter-device connections, trunk links and tunnel pairs; and
 * graph vertices. The interface is package-private, so only this package can depend on it, and the
 * implementation shown forwards every call unchanged to a SystemTopologyModel. Lookups are grouped
 * by key, and several overloads take either a device or interface identity, or an address or
 * subnet.
 */
package com.melritix.lanet.server.core.topologymanager;

import com.melritix.lanet.client.core.topology.graph.link.InterDeviceTrunkLink;
import com.melritix.lanet.client.core.topology.vertex.InterfaceIdBandwidthWrapper;
import com.melritix.lanet.client.ui.topology.InterfaceIdPair;
import com.melritix.lanet.client.ui.topology.TopologyDeviceModel;
import com.melritix.lanet.client.ui.topology.TopologyInterfaceModel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.device.InterfaceIndexAndNameMapping;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIdConnection;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

interface SystemTopologyModelView {

  TopologyDeviceModel getDeviceModel(final DeviceSerial serial);

  boolean isDeviceLoaded(final DeviceSerial deviceSerial);

  /**
   * Unlike its neighbours, this is named as a read that also resets; the implementation shown
   * passes it straight to the model, so any reset, and what a second call returns, are decided
   * there.
   */
  boolean getDoesDeviceHaveInterfaceChangesAndReset(final DeviceSerial deviceSerial);

  Set<DeviceSerial> getAllDeviceSerials();

  Map<String, DeviceSerial> getSystemNameToDeviceSerialMap();

  DeviceSerial getDeviceSerialFromSystemName(final String deviceSysName);

  /**
   * System names map to one serial each, whereas host names map to a set, so one host name can
   * stand for several devices; compare the List returned by getDeviceSerialsFromHostName.
   */
  Map<String, Set<DeviceSerial>> getHostNameToDeviceSerialMap();

  List<DeviceSerial> getDeviceSerialsFromHostName(final String deviceHostname);

  InterfaceId getDeviceInterface(final InterfaceId interfaceId);

  Set<InterfaceId> getDeviceSelectedInterfaces(final DeviceSerial deviceSerial);

  Set<Ipv4Subnet> getDeviceSubnets(final DeviceSerial deviceSerial);

  TopologyInterfaceModel getInterfaceModel(InterfaceId interfaceId);

  Map<DeviceSerial, InterfaceIndexAndNameMapping> getAllDevicesIfIndexAndNameMap();

  InterfaceIndexAndNameMapping getInterfaceIndexAndNameMapping(final DeviceSerial deviceSerial);

  Long getInterfaceBandwidth(final InterfaceId interfaceId);

  InterfaceIdBandwidthWrapper getInterfaceBandwidthWrapper(final InterfaceId interfaceId);

  boolean hasDevice(final DeviceSerial deviceSerial);

  /**
   * Overload of hasDevice keyed by an IPv4 address instead of a serial; pair it with
   * getAssociatedDeviceSerial to turn an address into a serial.
   */
  boolean hasDevice(Ipv4Address ipAddress);

  DeviceSerial getAssociatedDeviceSerial(final Ipv4Address fakeAgentAddress);

  Ipv4Address getAssociatedIpAddress(final DeviceSerial deviceSerial);

  Ipv4Address getAssociatedIpAddress(final InterfaceId interfaceId);

  boolean hasInterface(Ipv4Address represIdIpAddress);

  boolean hasInterface(final InterfaceId interfaceId);

  InterfaceId getAssociatedInterface(final DeviceSerial deviceSerial, final Ipv4Address reprsenId);

  Set<InterfaceId> getAssociatedInterfaces(final Ipv4Address represIdIpAddress);

  Set<InterfaceId> getAssociatedInterfaces(final Ipv4Subnet subnet);

  /**
   * Same subnet lookup as the overload above, but each interface comes wrapped with its bandwidth.
   */
  Set<InterfaceIdBandwidthWrapper> getAssociatedInterfacesBw(final Ipv4Subnet subnet);

  boolean isExclusiveSubnet(InterfaceId inf1, Ipv4Subnet subnet);

  Map<InterfaceId, InterDeviceInterfaceIdConnection> getInterfaceIdConnectionPairsMap();

  boolean hasConnectedToInterfaceId(final InterfaceId interfaceId);

  InterfaceId getConnectedToInterfaceId(final InterfaceId interfaceId);

  List<InterDeviceTrunkLink> getDeviceInterDeviceTrunkLinks(final DeviceSerial deviceSerial);

  Map<DeviceSerial, List<InterDeviceTrunkLink>> getAllInterDeviceTrunkLinks();

  Map<InterfaceId, InterfaceIdPair> getDeviceTunnelInterfacesMap(final DeviceSerial deviceSerial);

  Set<InterfaceIdPair> getDeviceTunnelAssociationPairs(final DeviceSerial deviceSerial);

  boolean hasTunnelAssociation(final InterfaceId interfaceId);

  Ipv4Subnet getAssociatedSubnet(final InterfaceId interfaceId);

  boolean hasSubnet(final Ipv4Subnet subnet);

  AssociatedTopologyElements getAssociatedElements(final DeviceSerial deviceSerial);

  AssociatedTopologyElements getAssociatedElements(final Collection<DeviceSerial> deviceSerials);

  InterfaceIdBandwidthWrapper getInterfaceBandwithWrapperForSubnet(final Ipv4Subnet subnet,
          final InterfaceId interfaceId);

  Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> getSubnetToInterfaceBandwidthsMap();

  Set<Ipv4Subnet> getAllSubnets();

  boolean hasAssociatedInterfaces(final Ipv4Subnet subnet);

  boolean hasAssociatedSubnet(final InterfaceId interfaceId);

  /**
   * Both vertex checks and getRemappedElement take plain Object, so any topology element can be
   * passed and nothing at compile time limits the type.
   */
  boolean vertexExists(final Object node);

  boolean isValidVertex(final Object node);

  Object getRemappedElement(final Object topologyElement);
}
