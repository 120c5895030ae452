package com.melritix.lanet.commons.core.alerts.alert;

import java.io.Serializable;

/**
 * The direction of the alert. The <code>NONE</code> type is to be used when the
 * direction is not applicable.
 * 
 */
public enum AlertDirection implements Serializable
{
	NONE(0), UP(1), DOWN(2);

	private int uniqueId;

	private AlertDirection(int uniqueId)
	{
		this.uniqueId = uniqueId;
	}
	
	public int getUniqueId()
	{
		return this.uniqueId;
	}
	
	/**
	 * Returns null rather than throwing when no constant has the id. Ids 0, 1 and 2 map to NONE,
	 * UP and DOWN.
	 */
	public static AlertDirection getEnumFromId(int id)
	{
		for (AlertDirection direction : AlertDirection.values())
		{
			if (direction.getUniqueId() == id)
			{
				return (direction);
			}
		}
		return (null);
	}
}
