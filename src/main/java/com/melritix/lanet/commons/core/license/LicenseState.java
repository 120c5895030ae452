/*
 * Lists the possible license states and offers a lookup from a state's string form back to the
 * constant.
 */
package com.melritix.lanet.commons.core.license;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The state of a license.
 */
public enum LicenseState implements Serializable {

	NOT_SET,

	FAILURE,

	OK;

	/**
	 * Filled once by the static block with each constant keyed by toString(), which here is the
	 * constant name, and then made read-only.
	 */
	private static final Map<String, LicenseState> STRING_TO_ENUM_MAP;

	static {
		final Map<String, LicenseState> tempMap = new HashMap<>();
		for (final LicenseState value : LicenseState.values()) {
			tempMap.put(value.toString(), value);
		}
		STRING_TO_ENUM_MAP = Collections.unmodifiableMap(tempMap);
	}

	/**
	 * Returns null for any string that is not an exact constant name; for example, "OK" gives OK,
	 * while "ok" gives null.
	 */
	public static LicenseState getEnumFromString(String string) {
		return STRING_TO_ENUM_MAP.get(string);
	}

}
