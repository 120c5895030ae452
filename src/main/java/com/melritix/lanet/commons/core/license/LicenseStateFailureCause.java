package com.melritix.lanet.commons.core.license;

import com.fasterxml.jackson.annotation.JsonValue;
import com.melritix.commons.util.Log4jUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The enumeration holds the various reasons because of which a license check can fail.
 */
public enum LicenseStateFailureCause implements Serializable {

	OTHER("Other"),

	LICENSE_DEACTIVATED("LicenseDeactivated"),

	LICENSE_DEACTIVATED_PENDING("LicenseDeactivatedPending"),

	// indicates to the user that activation of the license needs to occur.
	NEEDS_ACTIVATION("NeedsActivation"),

	LICENSE_NOT_YET_VALID("LicenseNotYetValid"),

	// Indicates that the expiration date has passed.
	LICENSE_TIME_EXPIRED("LicenseTimeExpired"),

	// Indicates that the maximum uses of this license has been met.
	LICENSE_USES_EXPIRED("LicenseUsesExpired"),

	// Indicates that the license is not compatible with this product.
	LICENSE_NOT_PRODUCT_COMPATIBLE("LicenseNotProductCompatible"),

	// Indicates that the license is not compatible with this version of
	// lanet.
	LICENSE_NOT_VERSION_COMPATIBLE("LicenseNotVersionCompatible"),

	// Indicates that the user has not accepted the Eula.
	EULA_NOT_ACCEPTED("EulaNotAccepted"),

	LICENSE_CORRUPTED("LicenseCorrupted"),

	LICENSE_MISSING("LicenseMissing"),

	LICENSE_MISCONFIGURATION("LicenseMisconfiguration"),

	INVALID_KEY_AND_SECRET("InvalidKeyAndSecret"),

	CLOUD_LICENSE_SERVER_CONNECTION_FAILURE("CloudLicenseServerConnectionFailure");

	// =====================
	// API NAME MAPPING
	// =====================

	private static final Map<String, LicenseStateFailureCause> API_NAME_TO_ENUM_MAP;

	static {
		// Collectors.toMap throws on a duplicate key, so two constants sharing an API name would
		// fail class initialization.
		API_NAME_TO_ENUM_MAP = Collections.unmodifiableMap(
			EnumSet.allOf(LicenseStateFailureCause.class)
				.stream()
				.collect(Collectors.toMap(e -> e.getApiName(), Function.identity())));
	}

	private final String apiName;

	LicenseStateFailureCause(String apiName) {
		this.apiName = apiName;
	}

	/**
	 * Jackson writes the API name, not the constant name, so renaming an API name changes the
	 * serialized form.
	 */
	@JsonValue
	public String getApiName() {
		return apiName;
	}

	/**
	 * Returns the failure cause corresponding to the name of the enum constant.
	 */
	public static LicenseStateFailureCause getEnumFromName(String name) {
		// valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
		// null.
		return valueOf(name);
	}

	/**
	 * Returns the failure cause corresponding to the given API name.
	 */
	public static LicenseStateFailureCause getEnumFromApiName(String apiName) {
		// Returns null for an unknown or null API name instead of throwing.
		return API_NAME_TO_ENUM_MAP.get(apiName);
	}

	/**
	 * Logs every API name, then maps each one back to its constant, showing that the lookup covers
	 * all constants.
	 */
	public static void main(final String[] args) {
		Log4jUtils.configureConsoleAppender();

		final Logger LOGGER = LogManager.getLogger();

		final List<String> apiNames = EnumSet.allOf(LicenseStateFailureCause.class)
			.stream()
			.map(e -> e.getApiName())
			.collect(Collectors.toList());
		LOGGER.info(apiNames);

		final List<LicenseStateFailureCause> causes = apiNames.stream()
			.map(s -> LicenseStateFailureCause.getEnumFromApiName(s))
			.collect(Collectors.toList());
		LOGGER.info(causes);
	}

}
