/*
 * A trunk link between two interfaces, each of which may sit inside a collapsed group. It is kept
 * as a non-directional interface pair plus the group matched to each end. The constructor lines
 * the groups up with the pair's own vertex order, and getActualEndPoint1 and getActualEndPoint2
 * then return the group when one is present, otherwise the bare interface. Equality and the lazily
 * cached hash use the pair and both groups but not thickness, so two links that differ only in
 * thickness are equal.
 */
package com.melritix.lanet.client.core.topology.graph.link;

import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.ui.topology.NonDirectionalEdgeVertexPair;
import com.melritix.lanet.common.domain.device.InterfaceId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class InterDeviceTrunkLink extends AbstractTopologyLink implements GroupAggregatedEndPointLink
{
	public static float DEFAULT_THICKNESS = 4;
	private final NonDirectionalEdgeVertexPair<InterfaceId> ifPair;
	private final CollapsedTopologyGroup endPoint1Group;
	private final CollapsedTopologyGroup endPoint2Group;
	private final float thickness;
	/**
	 * Filled lazily by hashCode(), where zero means not yet computed; volatile makes a filled
	 * value visible to other threads.
	 */
	private volatile int hashCode = 0;

	public InterDeviceTrunkLink(InterfaceIdGroupWrapper interface1, InterfaceIdGroupWrapper interface2)
	{
		this(interface1, interface2, DEFAULT_THICKNESS);
	}

	public InterDeviceTrunkLink(InterfaceIdGroupWrapper interface1, InterfaceIdGroupWrapper interface2, float thickness)
	{
		ifPair = new NonDirectionalEdgeVertexPair<InterfaceId>(interface1.getInterfaceId(), interface2.getInterfaceId());

		// Groups are matched by comparing against the pair's vertex 1 rather than by argument
		// position, so each group stays beside its own interface whatever order the pair keeps.
		if (getInterface1().equals(interface1.getInterfaceId()))
		{
			endPoint1Group = interface1.getGroup();
			endPoint2Group = interface2.getGroup();
		}
		else
		{
			endPoint1Group = interface2.getGroup();
			endPoint2Group = interface1.getGroup();
		}

		this.thickness = thickness;
	}

	public InterfaceId getInterface1()
	{
		return this.ifPair.getVertex1();
	}

	public InterfaceId getInterface2()
	{
		return ifPair.getVertex2();
	}

	public float getThickness()
	{
		return thickness;
	}

	@Override
	public CollapsedTopologyGroup getEndPoint1Group()
	{
		return endPoint1Group;
	}

	@Override
	public CollapsedTopologyGroup getEndPoint2Group()
	{
		return endPoint2Group;
	}

	public Object getActualEndPoint1()
	{
		if (getEndPoint1Group() != null)
		{
			return getEndPoint1Group();
		}
		else
		{
			return getInterface1();
		}
	}

	public Object getActualEndPoint2()
	{
		if (getEndPoint2Group() != null)
		{
			return getEndPoint2Group();
		}
		else
		{
			return getInterface2();
		}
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

		final InterDeviceTrunkLink other = (InterDeviceTrunkLink) obj;

		if (!this.ifPair.equals(other.ifPair))
		{
			return false;
		}

		// Groups are compared with Objects.equals because an ungrouped end holds null.
		if (!Objects.equals(getEndPoint1Group(), other.getEndPoint1Group()) || !Objects.equals(getEndPoint2Group(), other.getEndPoint2Group()))
		{
			return false;
		}

		return true;
	}

	private int generateHashCode()
	{
		int hash = 5;
		hash = 23 * hash + Objects.hashCode(ifPair);
		hash = 23 * hash + Objects.hashCode(endPoint1Group);
		hash = 23 * hash + Objects.hashCode(endPoint2Group);
		return hash;
	}

	@Override
	public int hashCode()
	{
		if (hashCode == 0)
		{
			hashCode = generateHashCode();
		}

		return hashCode;
	}

	@Override
	public String toString()
	{
		return "InterDeviceTrunkLink[ifPair=" + ifPair + "]";
	}
}
