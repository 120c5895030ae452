/*
 * Names each license type with a display name and resolves a type back from that display name. A
 * static block runs after all constants are built and fills a HashMap from display name to
 * constant. The lookup returns NONE whenever no entry matches.
 */
package com.melritix.lanet.commons.core.license;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds a license type.
 */
public enum LicenseType implements Labeled, Serializable
{
	// None
	NONE("None"),
	UNRECOGNIZED("Unrecognized"),
	TEMPORARY("Temporary"),
	EXTENDED_TRIAL("Extended Trial"),
	PERMANENT("Permanent"),
	SUBSCRIPTION("Subscription"),
	MSP("MSP");

	private final String displayName;
	private static final Map<String, LicenseType> stringToEnumMap = new HashMap<>();

	private LicenseType(String displayName)
	{
		ValidationUtils.checkNull(displayName);
		this.displayName = displayName;
	}

	@Override
	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * Runs after every constant is constructed, so getDisplayName() already returns each label
	 * when it is put into the map.
	 */
	static
	{
		for (LicenseType type : values())
		{
			stringToEnumMap.put(type.getDisplayName(), type);
		}
	}

	/**
	 * Matches on the display name, not the constant name: "Extended Trial" gives EXTENDED_TRIAL,
	 * but "EXTENDED_TRIAL" gives NONE.
	 */
	public static LicenseType getEnumFromString(String licenseType)
	{
		LicenseType result = stringToEnumMap.get(licenseType);
		// A null argument or an unknown string both end here and become NONE, not UNRECOGNIZED, so
		// callers never receive null.
		if (result == null)
		{
			result = NONE;
		}
		return result;
	}
}
