/*
 * Carries a trial license response in String form, like CloudLicenseSlmResponse. It adds a key but
 * has no activation date, activation flag or billing time zone. Every String argument goes through
 * checkEmptyString before any field is assigned. The int and boolean values are stored without
 * checks.
 */
package com.melritix.lanet.server.core.license;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

/**
 * A documentation annotation that enforces nothing at runtime; the final fields and the lack of
 * setters are what keep instances unchanged.
 */
@Immutable
public class CloudTrialLicenseSlmResponse {
	private final String compatibleVersions;
	private final String type;
	private final int deviceCount;
	private final String startDate;
	private final String endDate;
	private final String licenseNumber;
	private final String key;
	private final String secret;
	private final String maintenanceExpirationDate;
	private final String expirationWarningDays;
	private final boolean hasUXAgent;
	private final int agentCount;
	private final int cloudEntityCount;

	/**
	 * Here key sits between licenseNumber and secret. Positional callers must match this order
	 * rather than the one in CloudLicenseSlmResponse.
	 */
	public CloudTrialLicenseSlmResponse(String compatibleVersions, String type, int deviceCount, String startDate,
	                                    String endDate, String licenseNumber, String key, String secret,
	                                    String maintenanceExpirationDate, String expirationWarningDays,
	                                    boolean hasUXAgent, int agentCount, int cloudEntityCount) {
		ValidationUtils.checkEmptyString(compatibleVersions);
		ValidationUtils.checkEmptyString(type);
		ValidationUtils.checkEmptyString(startDate);
		ValidationUtils.checkEmptyString(endDate);
		ValidationUtils.checkEmptyString(licenseNumber);
		ValidationUtils.checkEmptyString(key);
		ValidationUtils.checkEmptyString(secret);
		ValidationUtils.checkEmptyString(maintenanceExpirationDate);
		ValidationUtils.checkEmptyString(expirationWarningDays);

		// Fields are assigned only after all nine checks, so a failing check leaves no partly
		// built instance.
		this.compatibleVersions = compatibleVersions;
		this.type = type;
		this.deviceCount = deviceCount;
		this.startDate = startDate;
		this.endDate = endDate;
		this.licenseNumber = licenseNumber;
		this.key = key;
		this.secret = secret;
		this.maintenanceExpirationDate = maintenanceExpirationDate;
		this.expirationWarningDays = expirationWarningDays;
		this.hasUXAgent = hasUXAgent;
		this.agentCount = agentCount;
		this.cloudEntityCount = cloudEntityCount;
	}

	String getCompatibleVersions() {
		return compatibleVersions;
	}

	String getType() {
		return type;
	}

	String getExpirationWarningDays() {
		return expirationWarningDays;
	}

	int getDeviceCount() {
		return deviceCount;
	}

	String getStartDate() {
		return startDate;
	}

	String getEndDate() {
		return endDate;
	}

	String getLicenseNumber() {
		return licenseNumber;
	}

	/**
	 * A value that CloudLicenseSlmResponse does not carry; CloudLicenseProperties stores it in its
	 * key field.
	 */
	String getKey() {
		return key;
	}

	String getSecret() {
		return secret;
	}

	String getMaintenanceExpirationDate() {
		return maintenanceExpirationDate;
	}

	/**
	 * Public, like the two count getters below, while the other getters are package-private.
	 */
	public boolean hasUXAgent() { return hasUXAgent; }

	public int getAgentCount() {
		return agentCount;
	}

	public int getCloudEntityCount() {
		return cloudEntityCount;
	}
}
