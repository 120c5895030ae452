/*
 * Declares the queries over the loaded system topology: devices, interfaces and subnets,
 * inter-device links and tunnels, generic network objects and merged clouds, user-defined edges,
 * and groups with their collapsed state, on top of what GroupBoundsTracker declares. Being
 * package-private, it is visible only inside this package; the one use shown reaches it through
 * SystemTopologyController.getModelView. Lookups are keyed by DeviceSerial, InterfaceId,
 * Ipv4Address, Ipv4Subnet, GenericNetworkObjectId or GroupIdentifier, and several methods are
 * overloaded on the key type.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.lanet.client.core.topology.graph.link.InterDeviceTrunkLink;
import com.melritix.lanet.client.core.topology.groups.model.CollapsedGroupsAssociatedTopologyElements;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.ExpandedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.InterfaceIdBandwidthWrapper;
import com.melritix.lanet.client.core.topology.vertex.TopologyGroup;
import com.melritix.lanet.client.ui.topology.InterfaceIdPair;
import com.melritix.lanet.client.ui.topology.TopologyDeviceModel;
import com.melritix.lanet.client.ui.topology.TopologyInterfaceModel;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.device.InterfaceIndexAndNameMapping;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIdConnection;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

interface SystemTopologyModelView extends GroupBoundsTracker {
  // Device Abstractions
  TopologyDeviceModel getDeviceModel(DeviceSerial deviceSerial);

  boolean isDeviceLoaded(DeviceSerial deviceSerial);

  /**
   * The name pairs a query with a reset, so treat a call as consuming the answer rather than
   * merely reading it.
   */
  boolean getDoesDeviceHaveInterfaceChangesAndReset(DeviceSerial deviceSerial);

  /**
   * Devices and groups share SystemTopologyModel.CollapsedState, so the same state values describe
   * both.
   */
  SystemTopologyModel.CollapsedState getDeviceCollapsedState(DeviceSerial deviceSerial);

  Set<DeviceSerial> getAllDeviceSerials();

  Set<DeviceSerial> getNonCollapsedDeviceSerials();

  int getNonCollapsedDeviceCount();

  Map<String, DeviceSerial> getSystemNameToDeviceSerialMap();

  /**
   * A system name resolves to a single serial, while host names map to a Set and to a List below,
   * so one host name can stand for several devices.
   */
  DeviceSerial getDeviceSerialFromSystemName(String systemName);

  Map<String, Set<DeviceSerial>> getHostNameToDeviceSerialMap();

  List<DeviceSerial> getDeviceSerialsFromHostName(String hostName);

  // Interface Abstractions
  InterfaceId getDeviceInterface(InterfaceId interfaceId);

  Set<InterfaceId> getDeviceSelectedInterfaces(DeviceSerial deviceSerial);

  Set<Ipv4Subnet> getDeviceSubnets(DeviceSerial deviceSerial);

  TopologyInterfaceModel getInterfaceModel(InterfaceId interfaceId);

  Map<DeviceSerial, InterfaceIndexAndNameMapping> getAllDevicesIfIndexAndNameMap();

  InterfaceIndexAndNameMapping getInterfaceIndexAndNameMapping(DeviceSerial deviceSerial);

  Long getInterfaceBandwidth(InterfaceId interfaceId);

  InterfaceIdBandwidthWrapper getInterfaceBandwidthWrapper(InterfaceId interfaceId);

  boolean hasDevice(DeviceSerial deviceSerial);

  /**
   * Overloaded on serial and address; the address form pairs with getAssociatedDeviceSerial to
   * resolve an address to its device.
   */
  boolean hasDevice(Ipv4Address ipAddress);

  DeviceSerial getAssociatedDeviceSerial(Ipv4Address ipAddress);

  Ipv4Address getAssociatedIpAddress(DeviceSerial deviceSerial);

  Ipv4Address getAssociatedIpAddress(InterfaceId interfaceId);

  /**
   * Of the address lookups, only this network-object form returns the general IpAddress type
   * rather than Ipv4Address.
   */
  IpAddress getAssociatedIpAddress(GenericNetworkObjectId gnoId);

  boolean hasInterface(Ipv4Address ipAddress);

  boolean hasInterface(InterfaceId interfaceId);

  /**
   * Resolving an address to one interface also needs the device, while the address-only form
   * returns a set, so one address may map to interfaces on several devices.
   */
  InterfaceId getAssociatedInterface(DeviceSerial deviceSerial, Ipv4Address ipAddress);

  Set<InterfaceId> getAssociatedInterfaces(Ipv4Address ipAddress);

  Set<InterfaceId> getAssociatedInterfaces(Ipv4Subnet subnet);

  /**
   * Same subnet lookup as the plain set form, with each interface paired with its bandwidth in a
   * wrapper.
   */
  Set<InterfaceIdBandwidthWrapper> getAssociatedInterfacesBw(Ipv4Subnet subnet);

  // Link Abstractions
  boolean isExclusiveSubnet(InterfaceId interfaceId, Ipv4Subnet subnet);

  Map<InterfaceId, InterDeviceInterfaceIdConnection> getInterfaceIdConnectionPairsMap();

  boolean hasConnectedToInterfaceId(InterfaceId interfaceId);

  InterfaceId getConnectedToInterfaceId(InterfaceId interfaceId);

  List<InterDeviceTrunkLink> getDeviceInterDeviceTrunkLinks(DeviceSerial deviceSerial);

  /**
   * Holds the same per-device trunk link lists as getDeviceInterDeviceTrunkLinks, gathered into
   * one map keyed by device serial.
   */
  Map<DeviceSerial, List<InterDeviceTrunkLink>> getAllInterDeviceTrunkLinks();

  Map<InterfaceId, InterfaceIdPair> getDeviceTunnelInterfacesMap(DeviceSerial deviceSerial);

  /**
   * Tunnel associations come as a map keyed by interface or as a set of interface pairs, for the
   * same device.
   */
  Set<InterfaceIdPair> getDeviceTunnelAssociationPairs(DeviceSerial deviceSerial);

  boolean hasTunnelAssociation(InterfaceId interfaceId);

  // Subnet and Cloud/GNO Abstractions
  Ipv4Subnet getAssociatedSubnet(InterfaceId interfaceId);

  boolean hasSubnet(Ipv4Subnet subnet);

  AssociatedTopologyElements getAssociatedElements(DeviceSerial deviceSerial);

  AssociatedTopologyElements getAssociatedElements(Collection<DeviceSerial> deviceSerials);

  AssociatedTopologyElements getAssociatedElements(GroupIdentifier groupId);

  CollapsedGroupsAssociatedTopologyElements getAllCollapsedGroupElements();

  InterfaceIdBandwidthWrapper getInterfaceBandwithWrapperForSubnet(Ipv4Subnet subnet, InterfaceId interfaceId);

  Map<Ipv4Subnet, Set<InterfaceIdBandwidthWrapper>> getSubnetToInterfaceBandwidthsMap();

  Set<Ipv4Subnet> getAllSubnets();

  GenericNetworkObject getGenericNetworkObject(GenericNetworkObjectId gnoId);

  boolean hasGenericNetworkObject(GenericNetworkObjectId gnoId);

  Set<GenericNetworkObjectId> getAllGenericNetworkObjectIds();

  Set<GenericNetworkObject> getAllGenericNetworkObjects();

  /**
   * Merged-cloud queries come in id and object forms, like the generic network object queries
   * above them.
   */
  Set<GenericNetworkObjectId> getMergedCloudGnoIds();

  Set<GenericNetworkObject> getMergedCloudGenericNetworkObjects();

  Set<GenericNetworkObjectId> getAssociatedGnos(IpAddress ipAddress);

  Set<GenericNetworkObjectId> getAssociatedGnos(Ipv4Subnet subnet);

  /**
   * Maps each subnet to a set of merged-cloud ids, so one subnet can be linked to several clouds.
   */
  Map<Ipv4Subnet, Set<GenericNetworkObjectId>> getSubnetToMergedCloudIdsMap();

  boolean hasAssociatedGno(IpAddress ipAddress);

  boolean hasAssociatedGno(Ipv4Subnet subnet);

  boolean hasAssociatedInterfaces(Ipv4Subnet subnet);

  boolean hasAssociatedSubnet(InterfaceId interfaceId);

  // Annotation Abstractions
  Set<EdgeSpec<Object, UserDefinedEdge>> getUserDefinedEdgeSpecsForVertex(Object vertex);

  /**
   * Vertices are plain Object here, as with the creation handler's edge endpoints, so existence
   * and validity checks accept any element.
   */
  boolean vertexExists(Object vertex);

  Map<Object, Set<EdgeSpec<Object, UserDefinedEdge>>> getVertexToUserDefinedEdgesMap();

  boolean isValidVertex(Object vertex);

  /**
   * Takes two collections of network object ids and returns a list of chains, where each chain is
   * an ordered list of user-defined edge specs.
   */
  List<List<EdgeSpec<Object, UserDefinedEdge>>> getUserDefinedEdgeChains(Collection<GenericNetworkObjectId> firstGnoIds, Collection<GenericNetworkObjectId> secondGnoIds);

  // Group Abstractions
  boolean hasGroup(GroupIdentifier groupId);

  /**
   * hasGroup is overloaded: by group id, or by device serial for the device's group.
   */
  boolean hasGroup(DeviceSerial deviceSerial);

  boolean isCollapsedGroup(GroupIdentifier groupId);

  boolean hasCollapsedGroup(DeviceSerial deviceSerial);

  List<Group2> getAllGroups();

  Group2 getGroup(GroupIdentifier groupId);

  List<GroupIdentifier> getGroupIds();

  CollapsedTopologyGroup getCollapsedTopologyGroup(GroupIdentifier groupId);

  ExpandedTopologyGroup getExpandedTopologyGroup(GroupIdentifier groupId);

  /**
   * A group can be looked up by the same GroupIdentifier as a collapsed, an expanded or a general
   * TopologyGroup.
   */
  TopologyGroup getTopologyGroup(GroupIdentifier groupId);

  GroupIdentifier getAssociatedGroupId(DeviceSerial deviceSerial);

  Group2 getAssociatedGroup(DeviceSerial deviceSerial);

  SystemTopologyModel.CollapsedState getGroupCollapsedState(GroupIdentifier groupId);

  boolean hasCollapsedGroupWithMember(DeviceSerial deviceSerial);

  GroupIdentifier getGroupIdWithMember(DeviceSerial deviceSerial);

  Set<GroupIdentifier> getCollapsedGroups();

  /**
   * Returns a set that covers groups in the collapsing state as well as collapsed ones, unlike
   * getCollapsedGroups.
   */
  Set<GroupIdentifier> getCollapsingAndCollapsedGroups();

  // Miscellaneous and abstraction-less
  boolean hasEdge(Object edge);

  Object getRemappedElement(Object element);

  /**
   * This overload takes a collapsed-group element set from the caller, such as one from
   * getAllCollapsedGroupElements, so one set can serve many remappings.
   */
  Object getRemappedElement(Object element, CollapsedGroupsAssociatedTopologyElements collapsedGroupElements);

  double getGroupAutoCollapseThreshold();
}
