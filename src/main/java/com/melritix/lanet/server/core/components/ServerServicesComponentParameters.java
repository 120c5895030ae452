/*
 * Holds the options and start time handed to server service components as one value; both fields
 * are final, set once in the constructor and only read back afterwards.
 */
package com.melritix.lanet.server.core.components;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.main.SdfOptions;

import net.jcip.annotations.Immutable;

@Immutable
public class ServerServicesComponentParameters
{
	private final SdfOptions options;
	private final long serverStartTime;

	public ServerServicesComponentParameters(final SdfOptions options, final long serverStartTime)
	{
		// Options must be non-null, while the start time is stored without any range check.
		ValidationUtils.checkNull(options);
		
		this.options = options;
		this.serverStartTime = serverStartTime;
	}

	public SdfOptions getOptions()
	{
		return options;
	}

	public long getServerStartTime()
	{
		return serverStartTime;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" +
				"options=" + options +
				", serverStartTime=" + serverStartTime +
				"]";
	}
}
