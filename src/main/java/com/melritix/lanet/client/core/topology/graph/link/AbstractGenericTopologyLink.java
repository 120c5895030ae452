/*
 * Holds the two typed end points of a link and rejects a pair whose points are equal. When both
 * points are of the same class, they are stored in ascending compareTo order, so building the link
 * as (a, b) or as (b, a) gives the same endPoint1 and endPoint2 as long as compareTo tells them
 * apart. Subclasses must supply equals and hashCode.
 */
package com.melritix.lanet.client.core.topology.graph.link;

import com.melritix.commons.util.ValidationUtils;

public abstract class AbstractGenericTopologyLink<T extends Comparable<T>, U extends Comparable<U>> extends AbstractTopologyLink implements GenericTopologyLink
{
	private final T endPoint1;
	private final U endPoint2;

	public AbstractGenericTopologyLink(T endPoint1, U endPoint2)
	{
		ValidationUtils.checkNull(endPoint1);
		ValidationUtils.checkNull(endPoint2);

		if (endPoint1.equals(endPoint2))
		{
			throw new IllegalArgumentException("endPoint1 and endPoint2 cannot be the same");
		}

		// Always put points in natural order
		if (endPoint1.getClass().equals(endPoint2.getClass()))
		{
			// A compareTo result of zero for unequal points also takes the swap branch, so tied
			// points are stored in reverse argument order.
			if (endPoint1.compareTo((T) endPoint2) < 0)
			{
				this.endPoint1 = endPoint1;
				this.endPoint2 = endPoint2;
			}
			else
			{
				this.endPoint1 = (T) endPoint2;
				this.endPoint2 = (U) endPoint1;
			}
		}
		else // Do not use natural ordering if the classes are different
		{
			this.endPoint1 = endPoint1;
			this.endPoint2 = endPoint2;
		}
	}

	@Override
	public T getEndPoint1()
	{
		return endPoint1;
	}

	@Override
	public U getEndPoint2()
	{
		return endPoint2;
	}

	@Override
	public abstract boolean equals(Object obj);

	@Override
	public abstract int hashCode();
}
