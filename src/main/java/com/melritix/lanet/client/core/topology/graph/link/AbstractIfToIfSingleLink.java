/*
 * Base for links between two interfaces, where equality and the hash depend on the runtime class
 * and the two ordered interface ids. Swapping the constructor arguments therefore yields an equal
 * link whenever compareTo separates the ids. Two different subclasses built over the same
 * interfaces stay unequal.
 */
package com.melritix.lanet.client.core.topology.graph.link;

import com.melritix.lanet.common.domain.device.InterfaceId;

public abstract class AbstractIfToIfSingleLink extends AbstractGenericTopologyLink<InterfaceId, InterfaceId>
{
	/**
	 * Cached hash, where zero means not yet computed, so a generated hash of exactly zero is
	 * recomputed on every call.
	 */
	private volatile int hashCode = 0;

	public AbstractIfToIfSingleLink(InterfaceId interface1, InterfaceId interface2)
	{
		super(interface1, interface2);

		// This runs after super() has ordered the end points, so the hash follows the stored order
		// rather than the argument order.
		this.hashCode = generateHashCode();
	}

	public InterfaceId getInterface1()
	{
		return getEndPoint1();
	}

	public InterfaceId getInterface2()
	{
		return getEndPoint2();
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
		final AbstractIfToIfSingleLink other = (AbstractIfToIfSingleLink) obj;

		// Compare interfaces
		if (!getInterface1().equals(other.getInterface1()) || !getInterface2().equals(other.getInterface2()))
		{
			return false;
		}

		return true;
	}

	private int generateHashCode()
	{
		int hash = getClass().hashCode();
		hash = 47 * hash + ((getInterface1() != null) ? getInterface1().hashCode() : 0);
		hash = 47 * hash + ((getInterface2() != null) ? getInterface2().hashCode() : 0);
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
		return "Interface 1: " + getInterface1() + " Interface 2: " + getInterface2();
	}
}
