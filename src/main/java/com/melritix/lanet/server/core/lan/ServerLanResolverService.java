/*
 * Server-side extension of the remote LAN resolver contract. It adds lookups between MAC
 * addresses, IP addresses and ports, lookups of full IP-to-MAC mapping entries and MAC forwarding
 * paths, and a shutdown hook. The LAN jobs in this package call getIpAddressesForMacAddress and
 * getPortIpAddresses on the service returned by LanServerServices.getLanResolverService().
 */
package com.melritix.lanet.server.core.lan;

import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.lan.FullIpToMacMappingEntry;
import com.melritix.lanet.commons.core.lan.IpMacPortResult;
import com.melritix.lanet.commons.core.lan.MacForwardingPath;
import com.melritix.lanet.commons.core.lan.MacIpPortResult;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.remote.service.LanResolverService;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ServerLanResolverService extends LanResolverService {
  void shutdown();
  Set<MacIpPortResult> getMacAddressPorts(MacAddress macAddress);
  Set<IpMacPortResult> getIpAddressPorts(IpAddress ipAddress);
  /**
   * Batched lookup: one map comes back for all the given ports; ResolvePortToIpAddressesLanJob
   * relies on this.
   */
  Map<InterfaceIndexId, List<IpAddress>> getPortIpAddresses(List<InterfaceIndexId> interfaceIndexIds);
  Set<IpAddress> getIpAddressesForMacAddress(MacAddress macAddress);
  Set<MacAddress> getMacAddressesForIpAddress(IpAddress ipAddress);
  Set<FullIpToMacMappingEntry> getMacAddressMappings(MacAddress macAddress);
  Set<FullIpToMacMappingEntry> getIpAddressMappings(IpAddress ipAddress);
  Set<MacForwardingPath> getMacForwardingPaths(MacAddress macAddress);
}
