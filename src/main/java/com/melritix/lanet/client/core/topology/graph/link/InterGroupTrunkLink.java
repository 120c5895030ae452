/*
 * Adds no state to InterDeviceTrunkLink. Because the parent's equals requires the same runtime
 * class, it never equals an InterDeviceTrunkLink that has identical interfaces and groups.
 */
package com.melritix.lanet.client.core.topology.graph.link;

import net.jcip.annotations.Immutable;

@Immutable
public class InterGroupTrunkLink extends InterDeviceTrunkLink
{
	public InterGroupTrunkLink(InterfaceIdGroupWrapper interface1, InterfaceIdGroupWrapper interface2)
	{
		this(interface1, interface2, DEFAULT_THICKNESS);
	}

	public InterGroupTrunkLink(InterfaceIdGroupWrapper interface1, InterfaceIdGroupWrapper interface2, float thickness)
	{
		super(interface1, interface2, thickness);
	}
}
