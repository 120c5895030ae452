package com.melritix.lanet.commons.core.license;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds a license edition. Editions are stored by display name.
 */
public enum LicenseEdition implements Labeled, Serializable
{
	NONE("None"),
	DEVELOPER("Developer"),
	PROFESSIONAL("Professional"),
	ENTERPRISE("Enterprise"),
	CONSULTANT("Consultant"),
	FREE("Free"),
	SINGLE_USER("Single User");

	private final String displayName;
	private static final Map<String, LicenseEdition> stringToEnumMap = new HashMap<>();

	private LicenseEdition(String displayName)
	{
		ValidationUtils.checkNull(displayName);
		this.displayName = displayName;
	}

	@Override
	public String getDisplayName()
	{
		return displayName;
	}

	static
	{
		for (LicenseEdition edition : values())
		{
			stringToEnumMap.put(edition.getDisplayName(), edition);
		}
	}

	/**
	 * Matching is exact and case-sensitive on the display name. Unknown or null input yields null.
	 */
	public static LicenseEdition getEnumFromString(String licenseEdition)
	{
		return stringToEnumMap.get(licenseEdition);
	}
}
