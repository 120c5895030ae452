/*
 * Declares lookups over a site topology keyed by device serial plus numeric interface index, or by
 * an InterfaceIndexId: connection type, visible and hidden subnets, layer-2 connections,
 * access-port-to-SVI remapping and service providers. getInterfaceIndex turns an InterfaceId into
 * the numeric index the other methods take, and several lookups come as has/get pairs over the
 * same key.
 */
package com.melritix.lanet.server.core.topologymanager;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIndexIdConnection;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;

public interface TopologyLookupComponents {

  boolean hasDevice(final DeviceSerial deviceSerial);

  Integer getInterfaceIndex(final InterfaceId interfaceId);

  boolean hasInterface(final DeviceSerial deviceSerial, final int interfaceIndex);

  /**
   * The return type is nested in SiteTopologyLookupComponents, so this interface depends on that
   * class for its connection classification.
   */
  SiteTopologyLookupComponents.ConnectionType getConnectionType(final DeviceSerial deviceSerial, final int interfaceIndex);

  Ipv4Subnet getSubnet(final DeviceSerial deviceSerial, final int interfaceIndex);

  boolean hasSubnet(final Ipv4Subnet subnet);

  boolean hasSubnet(final DeviceSerial deviceSerial, final int interfaceIndex);

  Ipv4Subnet getHiddenSubnet(final DeviceSerial deviceSerial, final int interfaceIndex);

  boolean hasHiddenSubnet(final DeviceSerial deviceSerial, final int interfaceIndex);

  InterDeviceInterfaceIndexIdConnection getL2Connection(final InterfaceIndexId interfaceIndexId);

  boolean hasL2Connection(final InterfaceIndexId interfaceIndexId);

  boolean hasAccessPortToSviRemapping(final InterfaceIndexId interfaceIndexId);

  Integer getAccessPortToSviRemapping(final InterfaceIndexId interfaceIndexId);

  boolean isAccessPort(final InterfaceIndexId interfaceIndexId);

  boolean hasServiceProvider(final InterfaceIndexId interfaceIndexId);

  SiteTopologyServiceProviderModel getServiceProvider(final InterfaceIndexId interfaceIndexId);
}
