/*
 * Root of the link types: it holds a mutable label and tooltip for display and makes each subclass
 * define its own equals and hashCode. None of the equals methods in this package read the label or
 * tooltip.
 */
package com.melritix.lanet.client.core.topology.graph.link;

public abstract class AbstractTopologyLink
{
	protected String label;
	protected String toolTip;

	public String getLabel()
	{
		return label;
	}

	public String getToolTip()
	{
		return toolTip;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public void setToolTip(String toolTip)
	{
		this.toolTip = toolTip;
	}

	@Override
	public abstract boolean equals(Object obj);

	@Override
	public abstract int hashCode();
}
