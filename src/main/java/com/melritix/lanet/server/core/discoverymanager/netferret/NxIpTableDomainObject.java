/*
 * Entity for one IP table row, storing the SNMP index, the interface address and net mask as
 * formatted strings and the interface index as an int, under order class "NX_IpTableObject".
 */
package com.melritix.lanet.server.core.discoverymanager.netferret;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.logikos.discovery.domain.AtiIPDManagedObject;

public class NxIpTableDomainObject extends AtiIPDManagedObject {


  public static final String ENT_NAME = "NX_IpTableObject";
  public static final String ATTR_INTF_ADDR = "ifAddress";
  public static final String ATTR_INTF_INDEX = "ifIndex";
  public static final String ATTR_NET_MASK = "netMask";

  public NxIpTableDomainObject(
      final String snmpIndex,
      final Ipv4Address ipAddr,
      final int ifIndex,
      final Ipv4Address netMask
  ) {
    setSnmpIndex(snmpIndex);
    // ipAddr and netMask are dereferenced through format, so passing null for either throws a
    // NullPointerException here.
    setProperty(ATTR_INTF_ADDR, ipAddr.format());
    setProperty(ATTR_INTF_INDEX, ifIndex);
    setProperty(ATTR_NET_MASK, netMask.format());
  }

  @Override
  public String orderClass() {
    return ENT_NAME;
  }
}
