/*
 * Carries one Viptela interface's ifIndex, IPv4 address and net mask as a managed object of class
 * NX_ViptelaIntfIP, with both addresses stored as formatted text.
 */
package com.melritix.lanet.server.core.discoverymanager.netferret;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.logikos.discovery.domain.AtiIPDManagedObject;

public class NxViptelaInterfaceIpAddrDomainObject extends AtiIPDManagedObject {

	public static final String ENT_NAME = "NX_ViptelaIntfIP";
	public static final String ATTR_INTF_ADDR = "ifAddress";
	public static final String ATTR_INTF_INDEX = "ifIndex";
	public static final String ATTR_NET_MASK = "netMask";

	public NxViptelaInterfaceIpAddrDomainObject(int ifIndex, Ipv4Address ipAddress, Ipv4Address netmask) {

		// The ifIndex is used both as the object's SNMP index and as its own property, so the same
		// number is set twice.
		setSnmpIndex(ifIndex);
		setProperty(ATTR_INTF_INDEX, ifIndex);
		setProperty(ATTR_INTF_ADDR, ipAddress.format());
		setProperty(ATTR_NET_MASK, netmask.format());

	}

	@Override
	public String orderClass() {
		return ENT_NAME;
	}
}
