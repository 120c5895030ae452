/*
 * Joins a network object, identified by gnoId, to a subnet edge, and hands interface, subnet and
 * thickness lookups to the wrapped InterfaceSubnetEdge. Equality and the hash use only gnoId and
 * that edge. The hash is computed once in the constructor, since both of those fields are final.
 * The device name is not stored: it only feeds the tooltip, which setDeviceName can rebuild later
 * without changing equality.
 */
package com.melritix.lanet.client.core.topology.graph.link;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GnoSubnetEdge extends AbstractTopologyLink
{
	private static final Logger LOGGER = LogManager.getLogger();

	private final GenericNetworkObjectId gnoId;
	private final InterfaceSubnetEdge ifSubnetEdge;
	/**
	 * Safe to cache because gnoId and ifSubnetEdge, its only inputs, never change after
	 * construction.
	 */
	private final int hashCode;

	public GnoSubnetEdge(GenericNetworkObjectId gnoId, String deviceName, InterfaceSubnetEdge ifSubnetEdge)
	{
		ValidationUtils.checkNull(gnoId);
		ValidationUtils.checkEmptyString(deviceName);
		ValidationUtils.checkNull(ifSubnetEdge);

		this.gnoId = gnoId;
		this.ifSubnetEdge = ifSubnetEdge;
		setToolTip(generateTooltipString(deviceName));

		hashCode = generateHashCode();
	}

	private String generateTooltipString(String deviceName)
	{
		// With a subnet that formats as S, device name D and interface name I, the tooltip reads
		// "S on D - I".
		String subnetString = ifSubnetEdge.getIpv4Subnet().format();
		String interfaceName = ifSubnetEdge.getInterfaceId().getInterfaceName();

		return subnetString + " on " + deviceName + " - " + interfaceName;
	}

	public GenericNetworkObjectId getGnoId()
	{
		return gnoId;
	}

	public InterfaceId getInterfaceId()
	{
		return ifSubnetEdge.getInterfaceId();
	}

	public Ipv4Subnet getIpv4Subnet()
	{
		return ifSubnetEdge.getIpv4Subnet();
	}

	public float getThickness()
	{
		return ifSubnetEdge.getThickness();
	}

	public void setDeviceName(String deviceName)
	{
		// A null name only logs a warning and leaves the previous tooltip in place.
		if (deviceName != null)
		{
			String toolTipString = generateTooltipString(deviceName);

			setToolTip(toolTipString);
		}
		else
		{
			LOGGER.warn("deviceName is null");
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || getClass() != obj.getClass())
		{
			return false;
		}
		final GnoSubnetEdge other = (GnoSubnetEdge) obj;

		return this.getGnoId().equals(other.getGnoId()) && this.ifSubnetEdge.equals(other.ifSubnetEdge);
	}

	private int generateHashCode()
	{
		int hash = 7;
		hash = 97 * hash + Objects.hashCode(gnoId);
		hash = 97 * hash + Objects.hashCode(ifSubnetEdge);

		return hash;
	}

	@Override
	public int hashCode()
	{
		return hashCode;
	}

	@Override
	public String toString()
	{
		return "GnoSubnetEdge[ifSubnetEdge=" + ifSubnetEdge + ", mergedCloudId=" + getGnoId() + "]";
	}
}
