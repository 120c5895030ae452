/*
 * Implements the topology query view as a pure pass-through: each method hands its arguments,
 * unchanged and in the same order, to the SystemTopologyModel given at construction and returns
 * its result as is. The class adds no checks, caching or copying, so returned maps, sets and lists
 * are exactly what the model hands back, and whether they track later model changes is up to the
 * model. Its only state is the model reference, which is fixed after construction, so the view
 * reads whatever the model holds at the time of each call. Being package-private, it can only be
 * named from this package.
 */
package com.melritix.lanet.server.core.topologymanager;

import com.melritix.commons.util.ValidationUtils;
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

class SystemTopologyModelViewImpl implements SystemTopologyModelView {

  /**
   * Final and set once; every read goes through this reference, so the view never holds topology
   * data of its own.
   */
  private final SystemTopologyModel systemTopologyModel;

  protected SystemTopologyModelViewImpl(final SystemTopologyModel systemTopologyModel) {
    // Rejects a null model at construction, so a wiring mistake fails here instead of at the first
    // delegated call.
    ValidationUtils.checkNull(systemTopologyModel);
    this.systemTopologyModel = systemTopologyModel;
  }

  @Override
  public TopologyDeviceModel getDeviceModel(final DeviceSerial serial) {
    return systemTopologyModel.getDeviceModel(serial);
  }

  @Override
  public boolean isDeviceLoaded(final DeviceSerial deviceSerial) {
    return systemTopologyModel.isDeviceLoaded(deviceSerial);
  }

  @Override
  public boolean getDoesDeviceHaveInterfaceChangesAndReset(final DeviceSerial deviceSerial) {
    return systemTopologyModel.getDoesDeviceHaveInterfaceChangesAndReset(deviceSerial);
  }

  @Override
  public Set<DeviceSerial> getAllDeviceSerials() {
    // The set the model returns is passed back without a copy made here; code that iterates it
    // while the model changes depends on the model's collection type.
    return systemTopologyModel.getAllDeviceSerials();
  }

  @Override
  public Map<String, DeviceSerial> getSystemNameToDeviceSerialMap() {
    return systemTopologyModel.getSystemNameToDeviceSerialMap();
  }

  @Override
  public DeviceSerial getDeviceSerialFromSystemName(final String deviceSysName) {
    return systemTopologyModel.getDeviceSerialFromSystemName(deviceSysName);
  }

  @Override
  public Map<String, Set<DeviceSerial>> getHostNameToDeviceSerialMap() {
    return systemTopologyModel.getHostNameToDeviceSerialMap();
  }

  @Override
  public List<DeviceSerial> getDeviceSerialsFromHostName(final String deviceHostname) {
    return systemTopologyModel.getDeviceSerialsFromHostName(deviceHostname);
  }

  @Override
  public InterfaceId getDeviceInterface(final InterfaceId interfaceId) {
    return systemTopologyModel.getDeviceInterface(interfaceId);
  }

  @Override
  public Set<InterfaceId> getDeviceSelectedInterfaces(final DeviceSerial deviceSerial) {
    return systemTopologyModel.getDeviceSelectedInterfaces(deviceSerial);
  }

  @Override
  public Set<Ipv4Subnet> getDeviceSubnets(final DeviceSerial deviceSerial) {
    return systemTopologyModel.getDeviceSubnets(deviceSerial);
  }

  @Override
  public TopologyInterfaceModel getInterfaceModel(final InterfaceId interfaceId) {
    return systemTopologyModel.getInterfaceModel(interfaceId);
  }

  @Override
  public Map<DeviceSerial, InterfaceIndexAndNameMapping> getAllDevicesIfIndexAndNameMap() {
    return systemTopologyModel.getAllDevicesIfIndexAndNameMap();
  }

  @Override
  public InterfaceIndexAndNameMapping getInterfaceIndexAndNameMapping(final DeviceSerial deviceSerial) {
    return systemTopologyModel.getInterfaceIndexAndNameMapping(deviceSerial);
  }

  @Override
  public Long getInterfaceBandwidth(final InterfaceId interfaceId) {
    return systemTopologyModel.getInterfaceBandwidth(interfaceId);
  }

  @Override
  public InterfaceIdBandwidthWrapper getInterfaceBandwidthWrapper(final InterfaceId interfaceId) {
    return systemTopologyModel.getInterfaceBandwidthWrapper(interfaceId);
  }

  @Override
  public boolean hasDevice(final DeviceSerial deviceSerial) {
    return systemTopologyModel.hasDevice(deviceSerial);
  }

  @Override
  public boolean hasDevice(final Ipv4Address ipAddress) {
    return systemTopologyModel.hasDevice(ipAddress);
  }

  @Override
  public DeviceSerial getAssociatedDeviceSerial(final Ipv4Address fakeAgentAddress) {
    return systemTopologyModel.getAssociatedDeviceSerial(fakeAgentAddress);
  }

  @Override
  public Ipv4Address getAssociatedIpAddress(final DeviceSerial deviceSerial) {
    return systemTopologyModel.getAssociatedIpAddress(deviceSerial);
  }

  @Override
  public Ipv4Address getAssociatedIpAddress(final InterfaceId interfaceId) {
    return systemTopologyModel.getAssociatedIpAddress(interfaceId);
  }

  @Override
  public boolean hasInterface(final Ipv4Address ipAddress) {
    return systemTopologyModel.hasInterface(ipAddress);
  }

  @Override
  public boolean hasInterface(final InterfaceId interfaceId) {
    return systemTopologyModel.hasInterface(interfaceId);
  }

  @Override
  public InterfaceId getAssociatedInterface(final DeviceSerial deviceSerial, final Ipv4Address ipAddress) {
    return systemTopologyModel.getAssociatedInterface(deviceSerial, ipAddress);
  }

  @Override
  public Set<InterfaceId> getAssociatedInterfaces(final Ipv4Address ipAddress) {
    return systemTopologyModel.getAssociatedInterfaces(ipAddress);
  }

  @Override
  public Set<InterfaceId> getAssociatedInterfaces(final Ipv4Subnet subnet) {
    return systemTopologyModel.getAssociatedInterfaces(subnet);
  }

  @Override
  public Set<InterfaceIdBandwidthWrapper> getAssociatedInterfacesBw(final Ipv4Subnet subnet) {
    return systemTopologyModel.getAssociatedInterfacesBw(subnet);
  }

  @Override
  public boolean isExclusiveSubnet(final InterfaceId interfaceId, final Ipv4Subnet subnet) {
    return systemTopologyModel.isExclusiveSubnet(interfaceId, subnet);
  }

  @Override
  public Map<InterfaceId, InterDeviceInterfaceIdConnection> getInterfaceIdConnectionPairsMap() {
    return systemTopologyModel.getInterfaceIdConnectionPairsMap();
  }

  @Override
  public boolean hasConnectedToInterfaceId(final InterfaceId interfaceId) {
    return systemTopologyModel.hasConnectedToInterfaceId(interfaceId);
  }

  @Override
  public InterfaceId getConnectedToInterfaceId(final InterfaceId interfaceId) {
    return systemTopologyModel.getConnectedToInterfaceId(interfaceId);
  }

  @Override
  public List<InterDeviceTrunkLink> getDeviceInterDeviceTrunkLinks(final DeviceSerial deviceSerial) {
    return systemTopologyModel.getDeviceInterDeviceTrunkLinks(deviceSerial);
  }

  @Override
  public Map<DeviceSerial, List<InterDeviceTrunkLink>> getAllInterDeviceTrunkLinks() {
    return systemTopologyModel.getAllInterDeviceTrunkLinks();
  }

  @Override
  public Map<InterfaceId, InterfaceIdPair> getDeviceTunnelInterfacesMap(DeviceSerial deviceSerial) {
    return systemTopologyModel.getDeviceTunnelInterfacesMap(deviceSerial);
  }

  @Override
  public Set<InterfaceIdPair> getDeviceTunnelAssociationPairs(DeviceSerial deviceSerial) {
    return systemTopologyModel.getDeviceTunnelAssociationPairs(deviceSerial);
  }

  @Override
  public boolean hasTunnelAssociation(final InterfaceId interfaceId) {
    return systemTopologyModel.hasTunnelAssociation(interfaceId);
  }

  @Override
  public Ipv4Subnet getAssociatedSubnet(final InterfaceId interfaceId) {
    return systemTopologyModel.getAssociatedSubnet(interfaceId);
  }

  @Override
  public boolean hasSubnet(final Ipv4Subnet subnet) {
    return systemTopologyModel.hasSubnet(subnet);
  }

  @Override
  public AssociatedTopologyElements getAssociatedElements(DeviceSerial deviceSerial) {
    return systemTopologyModel.getAssociatedElements(deviceSerial);
  }

  @Override
  public AssociatedTopologyElements getAssociatedElements(Collection<DeviceSerial> deviceSerials) {
    return systemTopologyModel.getAssociatedElements(deviceSerials);
  }

  @Override
  public InterfaceIdBandwidthWrapper getInterfaceBandwithWrapperForSubnet(final Ipv4Subnet subnet,
          final InterfaceId interfaceId) {
    return systemTopologyModel.getInterfaceBandwithWrapperForSubnet(subnet, interfaceId);
  }

  @Override
  public Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> getSubnetToInterfaceBandwidthsMap() {
    return systemTopologyModel.getSubnetToInterfaceBandwidthsMap();
  }

  @Override
  public Set<Ipv4Subnet> getAllSubnets() {
    return systemTopologyModel.getAllSubnets();
  }

  @Override
  public boolean hasAssociatedInterfaces(final Ipv4Subnet subnet) {
    return systemTopologyModel.hasAssociatedInterfaces(subnet);
  }

  @Override
  public boolean hasAssociatedSubnet(final InterfaceId interfaceId) {
    return systemTopologyModel.hasAssociatedSubnet(interfaceId);
  }

  @Override
  public boolean vertexExists(final Object node) {
    return systemTopologyModel.vertexExists(node);
  }

  @Override
  public boolean isValidVertex(final Object node) {
    return systemTopologyModel.isValidVertex(node);
  }

  @Override
  public Object getRemappedElement(final Object topologyElement) {
    return systemTopologyModel.getRemappedElement(topologyElement);
  }
}
