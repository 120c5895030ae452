/*
 * Carries one license response as given, with its dates, warning days and version list still in
 * String form. Parsing is left to whoever maps it into CloudLicenseProperties. The package-private
 * class sets every field once in its constructor and exposes read-only getters.
 */
package com.melritix.lanet.server.core.license;

import com.melritix.commons.util.ValidationUtils;

class CloudLicenseSlmResponse {
	private final String			compatibleVersions;
	private final String			type;
	private final int				deviceCount;
	private final String			startDate;
	private final String			endDate;
	private final String			licenseNumber;
	private final String			secret;
	private final String			maintenanceExpirationDate;
	/**
	 * Kept as text; the long stored in CloudLicenseProperties has to be parsed from it.
	 */
	private final String			expirationWarningDays;
	private final String			activationDate;
	private final boolean			isActivated;
	private final String			billingTimeZone;
	private final boolean			hasUXAgent;
	private final int				agentCount;
	private final int				cloudEntityCount;

	/**
	 * Here activationDate comes before maintenanceExpirationDate, unlike the field order.
	 * Positional callers must follow the signature.
	 */
	public CloudLicenseSlmResponse(String compatibleVersions, String type, int deviceCount, String startDate,
	                               String endDate, String licenseNumber, String secret, String activationDate,
	                               String maintenanceExpirationDate, String expirationWarningDays, boolean isActivated,
	                               String billingTimeZone, boolean hasUXAgent, int agentCount, int cloudEntityCount) {
		// Eight string arguments go through checkEmptyString before any field is set. The
		// activationDate and billingTimeZone strings are not checked here, and neither are the int
		// counts.
		ValidationUtils.checkEmptyString(compatibleVersions);
		ValidationUtils.checkEmptyString(type);
		ValidationUtils.checkEmptyString(startDate);
		ValidationUtils.checkEmptyString(endDate);
		ValidationUtils.checkEmptyString(licenseNumber);
		ValidationUtils.checkEmptyString(secret);
		ValidationUtils.checkEmptyString(maintenanceExpirationDate);
		ValidationUtils.checkEmptyString(expirationWarningDays);

		this.compatibleVersions = compatibleVersions;
		this.type = type;
		this.deviceCount = deviceCount;
		this.startDate = startDate;
		this.endDate = endDate;
		this.licenseNumber = licenseNumber;
		this.secret = secret;
		// Unlike the eight checked strings, this value is stored without any emptiness check.
		this.activationDate = activationDate;
		this.maintenanceExpirationDate = maintenanceExpirationDate;
		this.expirationWarningDays = expirationWarningDays;
		this.isActivated = isActivated;
		this.billingTimeZone = billingTimeZone;
		this.hasUXAgent = hasUXAgent;
		this.agentCount = agentCount;
		this.cloudEntityCount = cloudEntityCount;
	}

	String getExpirationWarningDays() {
		return expirationWarningDays;
	}

	String getActivationDate() {
		return activationDate;
	}

	String getCompatibleVersions() {
		return compatibleVersions;
	}

	String getType() {
		return type;
	}

	boolean isActivated() {
		return isActivated;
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

	String getSecret() {
		return secret;
	}

	String getMaintenanceExpirationDate() {
		return maintenanceExpirationDate;
	}

	/**
	 * This getter and the three below are public, while the other getters are package-private.
	 */
	public String getBillingTimeZone() { return billingTimeZone; }

	public boolean hasUXAgent() { return hasUXAgent; }

	public int getAgentCount() {
		return agentCount;
	}

	public int getCloudEntityCount() {
		return cloudEntityCount;
	}
}
