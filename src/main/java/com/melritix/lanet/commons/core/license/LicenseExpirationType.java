package com.melritix.lanet.commons.core.license;

import java.io.Serializable;

/**
 * How the actual expiration date of a license was set: not at all (the license does not expire),
 * by the license's own expiration date, or by the end of the grace period allowed for activating
 * the license. Stored by name.
 */
public enum LicenseExpirationType implements Serializable
{
	NONE,
	NORMAL,
	ACTIVATION_GRACE_PERIOD;

	/**
	 * Matching is exact and case-sensitive on the name. Unknown or null input yields null.
	 */
	public static LicenseExpirationType getEnumFromString(String licenseExpirationType)
	{
		for (LicenseExpirationType type : values())
		{
			if (type.name().equals(licenseExpirationType))
			{
				return type;
			}
		}
		return null;
	}
}
