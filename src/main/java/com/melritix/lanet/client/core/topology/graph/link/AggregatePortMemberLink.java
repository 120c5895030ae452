/*
 * An interface-to-interface link that takes its ordering, equality and hashing from
 * AbstractIfToIfSingleLink. Its own class keeps it unequal to other link kinds built over the same
 * two interfaces.
 */
package com.melritix.lanet.client.core.topology.graph.link;

import com.melritix.lanet.common.domain.device.InterfaceId;

import net.jcip.annotations.Immutable;

@Immutable
public class AggregatePortMemberLink extends AbstractIfToIfSingleLink
{
	public AggregatePortMemberLink(InterfaceId interface1, InterfaceId interface2)
	{
		super(interface1, interface2);
	}

	@Override
	public String toString()
	{
		return "AggregatePortMemberLink[interface1=" + getInterface1() + ", interface2=" + getInterface2() + "]";
	}
}
