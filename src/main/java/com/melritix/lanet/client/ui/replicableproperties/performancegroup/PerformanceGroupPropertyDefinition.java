/*
 * Pairs an application definition holding a DSCP code (the key) with the application group it maps
 * to (the value), plus the thresholds and business-critical flag taken from an optional group
 * definition. The key's unsigned byte is turned into a Dscp for both text display and typed
 * access, while the value is shown by its group name. Equality covers all four parts (key, value,
 * thresholds and the flag), so two rows with the same mapping but different thresholds are not
 * equal.
 */
package com.melritix.lanet.client.ui.replicableproperties.performancegroup;

import com.melritix.commons.lang.UnsignedByte;
import com.melritix.lanet.client.ui.replicableproperties.KeyValuePropertyDefinition;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationThreshold;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * UI Component per application performance group related to a DSCP
 * 
 */
public class PerformanceGroupPropertyDefinition
		extends KeyValuePropertyDefinition<ApplicationDefinition<UnsignedByte>, ApplicationGroupKey>
{
	/**
	 * the thresholds related to the app group def, if located.
	 */
	private final List<ApplicationThreshold<?>> thresholds;
	/**
	 * Indicates whether this is business critical or not.
	 */
	private final boolean isBusinessCritical;

	/**
	 * Default Constructor.
	 * 
	 * @param key
	 *            The application definition holding the DSCP.
	 * @param value
	 *            The application group key mapped to the DSCP.
	 * @param edited
	 *            Indicates if the definition has been edited.
	 */
	public PerformanceGroupPropertyDefinition(final ApplicationDefinition<UnsignedByte> key, final ApplicationGroupKey value,
			final boolean edited)
	{
		// Passes no group definition, so this instance gets an empty threshold list and is not
		// business critical.
		this(key, value, edited, null);
	}

	public PerformanceGroupPropertyDefinition(final ApplicationDefinition<UnsignedByte> key, final ApplicationGroupKey value,
			final boolean edited, final ApplicationGroupDefinition appGroupDef)
	{
		super(key, value, edited);
		// Without a group definition the thresholds become an empty list rather than null, and the
		// flag defaults to false.
		if (appGroupDef != null)
		{
			// Stores the list reference returned by the group definition; no copy is made here, so
			// this object shares that list.
			this.thresholds = appGroupDef.getThresholds();
			this.isBusinessCritical = appGroupDef.isBusinessCritical();
		} else
		{
			this.thresholds = new ArrayList<ApplicationThreshold<?>>();
			this.isBusinessCritical = false;
		}
	}

	@Override
	public String getValueAsString()
	{
		return getValue().getApplicationGroupName();
	}

	@Override
	public String getKeyAsString()
	{
		// The key's unsigned byte is read as an int and wrapped in a Dscp, so the text is whatever
		// Dscp renders for that code point.
		return new Dscp(getKey().getValue().intValue()).toString();
	}

	public Dscp getKeyAsDscp()
	{
		return new Dscp(getKey().getValue().intValue());
	}

	public List<ApplicationThreshold<?>> getThresholds()
	{
		return thresholds;
	}

	public boolean isBusinessCritical()
	{
		return isBusinessCritical;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (obj == this)
		{
			return true;
		} else if (obj instanceof PerformanceGroupPropertyDefinition)
		{
			// The four checks are and-ed together, so any one differing field gives false;
			// thresholds are compared with List.equals, which also requires the same order.
			boolean isEqual = true;
			isEqual &= getKey().equals(((PerformanceGroupPropertyDefinition) obj).getKey());
			isEqual &= getValue().equals(((PerformanceGroupPropertyDefinition) obj).getValue());
			isEqual &= thresholds.equals(((PerformanceGroupPropertyDefinition) obj).getThresholds());
			isEqual &= isBusinessCritical == ((PerformanceGroupPropertyDefinition) obj).isBusinessCritical();
			return isEqual;
		} else
		{
			return false;
		}
	}
}
