/*
 * Adds a thickness, set once in the constructor, to an ordered two-point link. Whether thickness
 * counts toward equality is left to each subclass's own equals and hashCode.
 */
package com.melritix.lanet.client.core.topology.graph.link;

public abstract class AbstractVaryingThicknessTopologyLink<T extends Comparable<T>, U extends Comparable<U>> extends AbstractGenericTopologyLink<T, U>
{
	private final float thickness;

	public AbstractVaryingThicknessTopologyLink(T endPoint1, U endPoint2, float thickness)
	{
		super(endPoint1, endPoint2);
		this.thickness = thickness;
	}

	public float getThickness()
	{
		return thickness;
	}

	@Override
	public abstract boolean equals(Object obj);

	@Override
	public abstract int hashCode();
}
