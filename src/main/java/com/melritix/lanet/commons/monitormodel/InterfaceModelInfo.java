package com.melritix.lanet.commons.monitormodel;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

/**
 * The basic identifying information of an interface, as compared by
 * {@link HierarchyUtils#areInterfaceModelsEqual(InterfaceModelInfo, InterfaceModelInfo)}.
 */
public interface InterfaceModelInfo {


	public int getIfIndex ();

	public String getName ();

	public String getDescription ();

	public Ipv4Address getIpAddress ();

	public Ipv4Address getSubnetMask ();

	public long getSpeed ();

	public String getMtu ();
}
