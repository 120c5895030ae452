/*
 * Links an interface id to an IPv4 subnet and gives the link a drawing thickness. Its identity is
 * the interface and the subnet only. Thickness is left out of equals and out of the hash, which is
 * computed once in the constructor by XORing the two field hashes.
 */
package com.melritix.lanet.client.core.topology.graph.link;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class InterfaceSubnetEdge extends AbstractTopologyLink
{
	private final InterfaceId interfaceId;
	private final Ipv4Subnet ipv4Subnet;
	private final float thickness;
	private final int hashCode;

	public InterfaceSubnetEdge(InterfaceId interfaceId, Ipv4Subnet ipv4Subnet)
	{
		// Without a thickness argument the edge gets 4.0, the same value that
		// InterDeviceTrunkLink.DEFAULT_THICKNESS starts with.
		this(interfaceId, ipv4Subnet, 4.0F);
	}

	public InterfaceSubnetEdge(InterfaceId interfaceId, Ipv4Subnet ipv4Subnet, float thickness)
	{
		ValidationUtils.checkNull(interfaceId);
		ValidationUtils.checkNull(ipv4Subnet);

		this.interfaceId = interfaceId;
		this.ipv4Subnet = ipv4Subnet;
		this.thickness = thickness;

		// Example: a subnet hash of 12 and an interface hash of 10 give 12 ^ 10 = 6, and the same
		// result comes back if the two are swapped.
		hashCode = this.ipv4Subnet.hashCode() ^ this.interfaceId.hashCode();
	}

	public InterfaceId getInterfaceId()
	{
		return interfaceId;
	}

	public Ipv4Subnet getIpv4Subnet()
	{
		return ipv4Subnet;
	}

	public float getThickness()
	{
		return thickness;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof InterfaceSubnetEdge))
		{
			return false;
		}
		final InterfaceSubnetEdge i = (InterfaceSubnetEdge) o;
		return Objects.equals(interfaceId, i.interfaceId) && Objects.equals(ipv4Subnet, i.ipv4Subnet);
	}

	@Override
	public int hashCode()
	{
		return hashCode;
	}

	@Override
	public String toString()
	{
		return "InterfaceSubnetEdge[interface=" + getInterfaceId() + ", subnet=" + getIpv4Subnet().format() + "]";
	}
}
