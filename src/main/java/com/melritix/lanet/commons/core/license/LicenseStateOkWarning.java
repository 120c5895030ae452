/*
 * Lists the warnings that can accompany a valid license, each paired with an external API name
 * that Jackson writes as its JSON value. Two lookup tables are built once, when the class is
 * initialised, after all constants exist. One resolves a warning from its Java constant name, the
 * other from its API name, and each returns null for a key it does not know.
 */
package com.melritix.lanet.commons.core.license;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Enum containing all possible warnings that are displayed when the license is valid or valid with
 * warning.
 */
public enum LicenseStateOkWarning implements Serializable
{
	WITHIN_ACTIVATION_GRACE_PERIOD("WithinActivationGracePeriod"),
	WITHIN_EXPIRATION_WARNING_PERIOD("WithinExpirationWarningPeriod"),
	WITHIN_MAINTENANCE_EXPIRATION_WARNING_PERIOD("WithinMaintenanceExpirationWarningPeriod"),
	WITHIN_SERVER_CONNECTION_FAILURE_WARNING_PERIOD("WithinServerConnectionFailureWarningPeriod"),
	USES_REMAINING("UsesRemaining"),
	LICENSE_REFRESH_FAILED("LicenseRefreshFailed");

	private final String apiName;

	/**
	 * Keyed by name(), so "USES_REMAINING" resolves to USES_REMAINING but "UsesRemaining" returns
	 * null here.
	 */
	private static final Map<String, LicenseStateOkWarning> STRING_TO_ENUM_MAP =
			Collections.unmodifiableMap(EnumSet.allOf(LicenseStateOkWarning.class).stream().collect(
					Collectors.toMap(e -> e.name(), Function.identity())));

	/**
	 * Collectors.toMap throws IllegalStateException on a duplicate key, so every apiName must stay
	 * distinct or class initialisation fails.
	 */
	private static final Map<String, LicenseStateOkWarning> API_NAME_TO_ENUM_MAP =
			Collections.unmodifiableMap(EnumSet.allOf(LicenseStateOkWarning.class).stream().collect(
					Collectors.toMap(e -> e.getApiName(), Function.identity())));

	private LicenseStateOkWarning(String apiName)
	{
		this.apiName = apiName;
	}

	/**
	 * Serialising USES_REMAINING with Jackson yields the JSON string "UsesRemaining".
	 */
	@JsonValue
	public String getApiName()
	{
		return apiName;
	}

	public static LicenseStateOkWarning getEnumFromString(String string)
	{
		return STRING_TO_ENUM_MAP.get(string);
	}

	public static LicenseStateOkWarning getEnumFromApiName(String apiName)
	{
		return API_NAME_TO_ENUM_MAP.get(apiName);
	}

}
