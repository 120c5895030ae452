/*
 * Pairs a required interface id with an optional collapsed group, where null means the interface
 * is not grouped, for use by the InterDeviceTrunkLink constructors. Equality needs the same
 * runtime class, equal interface ids and equal groups compared with null allowed. The hash mixes
 * the same two fields.
 */
package com.melritix.lanet.client.core.topology.graph.link;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.common.domain.device.InterfaceId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class InterfaceIdGroupWrapper
{
	private final InterfaceId interfaceId;
	private final CollapsedTopologyGroup group;

	public InterfaceIdGroupWrapper(InterfaceId interfaceId)
	{
		// The one-argument form leaves the group null, so hasGroup() returns false.
		this(interfaceId, null);
	}

	public InterfaceIdGroupWrapper(InterfaceId interfaceId, CollapsedTopologyGroup group)
	{
		ValidationUtils.checkNull(interfaceId);

		this.interfaceId = interfaceId;
		this.group = group;
	}

	public InterfaceId getInterfaceId()
	{
		return interfaceId;
	}

	public CollapsedTopologyGroup getGroup()
	{
		return group;
	}

	public boolean hasGroup()
	{
		return group != null;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null || !getClass().equals(obj.getClass()))
		{
			return false;
		}
		final InterfaceIdGroupWrapper other = (InterfaceIdGroupWrapper) obj;
		// Objects.equals treats two null groups as equal, so two ungrouped wrappers for the same
		// interface match.
		if (!this.getInterfaceId().equals(other.getInterfaceId()) || !Objects.equals(this.getGroup(), other.getGroup()))
		{
			return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		int hash = 7;
		hash = 29 * hash + ((interfaceId != null) ? interfaceId.hashCode() : 0);
		hash = 29 * hash + ((group != null) ? group.hashCode() : 0);
		return hash;
	}
}
