/*
 * Names each licensable technology module and gives it a display name, returned through the
 * Labeled interface. The constructor checks each display name with ValidationUtils.checkNull, so
 * no constant carries a null label.
 */
package com.melritix.lanet.commons.core.license;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

/**
 * Holds a technology module identifier
 */
public enum LicenseTechnologyModule implements Labeled
{
	NONE("None"),
	QOS_MONITOR("LiveNX QoS Monitor Only"),
	QOS_CONFIGURE("LiveNX QoS"),
	REALTIME_FLOW("LiveNX Real Time Only Flow"),
	FLOW("LiveNX Flow"),
	ROUTING("LiveNX Routing"),
	IP_SLA("LiveNX IP SLA"),
	LAN("LiveNX LAN"),
	/**
	 * Still a normal constant despite the deprecation, so values() and any iteration over the enum
	 * include it.
	 */
	@Deprecated
	PORTAL("LiveNX Portal");

	private final String displayName;

	private LicenseTechnologyModule(String displayName)
	{
		ValidationUtils.checkNull(displayName);
		this.displayName = displayName;
	}

	@Override
	public String getDisplayName()
	{
		return displayName;
	}

}
