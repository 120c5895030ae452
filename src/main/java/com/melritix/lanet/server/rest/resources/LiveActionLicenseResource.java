/*
 * Holds the LiveAction license details returned by the REST layer: counts, dates as strings,
 * module and version lists, state causes and warnings, status flags and warning-day thresholds.
 * The constructor stores each argument as given, with no validation or conversion, and each getter
 * returns its stored value. toString renders the class name followed by name=value pairs in
 * brackets.
 */
package com.melritix.lanet.server.rest.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.lanet.commons.core.license.LicenseStateFailureCause;
import com.melritix.lanet.commons.core.license.LicenseStateOkWarning;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class LiveActionLicenseResource {

	/**
	 * The NON_NULL inclusion applies only to licenseNumber, so licenseNumber is left out of the
	 * JSON when null; the other fields carry no such annotation here.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private final String licenseNumber;
	private final String licenseType;
	private final Integer maxDeviceCount;
	private final Integer maxAgentCount;
	private final Integer cloudEntityCount;
	private final String maxHistoricalData;
	/**
	 * Lists are kept as the references passed to the constructor; nothing here copies or wraps
	 * them.
	 */
	private final List<String> technologyModules;
	private final List<String> compatibleVersions;
	/**
	 * Dates are held as preformatted strings. This class does no parsing, so their format is
	 * whatever the caller supplies.
	 */
	private final String issueDate;
	private final String expirationDate;

	private final String actualExpirationDate;
	private final String maintenanceExpirationDate;
	/**
	 * Failure causes and OK-state warnings are kept in separate lists. Either can be null if the
	 * caller passes null, since nothing here replaces null with an empty list.
	 */
	private final List<LicenseStateFailureCause> licenseCheckFailureCauses;
	private final List<LicenseStateOkWarning> licenseOkWarnings;
	private final boolean isActivated;
	private final boolean isCloudLicense;
	private final boolean usingProductionServer;
	private final boolean isMaintenanceExpired;

	/**
	 * Declared as Integer but supplied to the constructor as a primitive int and returned as int
	 * by its getter, so unlike the neighbouring warning-day fields it never holds null.
	 */
	private final Integer licenseExpirationWarningPeriodDays;
	private final Integer licenseExpirationWarningDays;
	private final Integer maintenanceExpirationWarningDays;
	private final Integer activationGracePeriodWarningDays;
	private final Integer licenseServerConnectionFailureWarningDays;

	/**
	 * Argument order matters. Many neighbouring parameters share a type, such as the four date
	 * strings and the five warning-day numbers, so swapped arguments compile without any error.
	 */
	public LiveActionLicenseResource(String licenseNumber, String licenseType, Integer maxDeviceCount, Integer maxAgentCount, Integer cloudEntityCount, String maxHistoricalData,
			List<String> technologyModules, List<String> compatibleVersions, String issueDate, String expirationDate, String actualExpirationDate, String maintenanceExpirationDate,
			List<LicenseStateFailureCause> licenseCheckFailureCauses, List<LicenseStateOkWarning> licenseOkWarnings, boolean isActivated, boolean isCloudLicense, boolean usingProductionServer,
			boolean isMaintenanceExpired, int licenseExpirationWarningPeriodDays, Integer licenseExpirationWarningDays, Integer maintenanceExpirationWarningDays,
			Integer activationGracePeriodWarningDays, Integer licenseServerConnectionFailureWarningDays) {
		this.licenseNumber = licenseNumber;
		this.licenseType = licenseType;
		this.maxDeviceCount = maxDeviceCount;
		this.maxAgentCount = maxAgentCount;
		this.cloudEntityCount = cloudEntityCount;
		this.maxHistoricalData = maxHistoricalData;
		this.technologyModules = technologyModules;
		this.compatibleVersions = compatibleVersions;
		this.issueDate = issueDate;
		this.expirationDate = expirationDate;
		this.actualExpirationDate = actualExpirationDate;
		this.maintenanceExpirationDate = maintenanceExpirationDate;
		this.licenseCheckFailureCauses = licenseCheckFailureCauses;
		this.isActivated = isActivated;
		this.isCloudLicense = isCloudLicense;
		this.licenseOkWarnings = licenseOkWarnings;
		this.usingProductionServer = usingProductionServer;
		this.isMaintenanceExpired = isMaintenanceExpired;
		// The int argument is boxed to Integer here, and its getter unboxes it again.
		this.licenseExpirationWarningPeriodDays = licenseExpirationWarningPeriodDays;
		this.licenseExpirationWarningDays = licenseExpirationWarningDays;
		this.maintenanceExpirationWarningDays = maintenanceExpirationWarningDays;
		this.activationGracePeriodWarningDays = activationGracePeriodWarningDays;
		this.licenseServerConnectionFailureWarningDays = licenseServerConnectionFailureWarningDays;
	}

	public String getLicenseNumber() {
		return licenseNumber;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public Integer getMaxDeviceCount() {
		return maxDeviceCount;
	}

	public Integer getMaxAgentCount() {
		return maxAgentCount;
	}

	public Integer getCloudEntityCount() {
		return cloudEntityCount;
	}

	public String getMaxHistoricalData() {
		return maxHistoricalData;
	}

	public List<String> getTechnologyModules() {
		return technologyModules;
	}

	public List<String> getCompatibleVersions() {
		return compatibleVersions;
	}

	public String getIssueDate() {
		return issueDate;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public String getActualExpirationDate() {
		return actualExpirationDate;
	}

	public String getMaintenanceExpirationDate() {
		return maintenanceExpirationDate;
	}

	public List<LicenseStateFailureCause> getLicenseCheckFailureCauses() {
		return licenseCheckFailureCauses;
	}

	public List<LicenseStateOkWarning> getLicenseOkWarnings() {
		return licenseOkWarnings;
	}

	public boolean isActivated() {
		return isActivated;
	}

	public boolean isCloudLicense() {
		return isCloudLicense;
	}

	public boolean isUsingProductionServer() {
		return usingProductionServer;
	}

	public boolean isMaintenanceExpired() {
		return isMaintenanceExpired;
	}

	/**
	 * Unboxing can't meet null here because the field is only ever set from a primitive int.
	 */
	public int getLicenseExpirationWarningPeriodDays() {
		return licenseExpirationWarningPeriodDays;
	}

	public Integer getLicenseExpirationWarningDays() {
		return licenseExpirationWarningDays;
	}

	public Integer getMaintenanceExpirationWarningDays() {
		return maintenanceExpirationWarningDays;
	}

	public Integer getActivationGracePeriodWarningDays() {
		return activationGracePeriodWarningDays;
	}

	public Integer getLicenseServerConnectionFailureWarningDays() {
		return licenseServerConnectionFailureWarningDays;
	}

	@Override
	public String toString() {
		// Concatenates the simple class name with name=value pairs; lists and enum values appear
		// through their own toString.
		return getClass().getSimpleName() + "[licenseNumber=" + licenseNumber + ", licenseType=" + licenseType + ", maxDeviceCount=" + maxDeviceCount + ", maxAgentCount=" + maxAgentCount
				+ ", maxHistoricalData=" + maxHistoricalData + ", technologyModules=" + technologyModules + ", compatibleVersions=" + compatibleVersions + ", issueDate=" + issueDate
				+ ", expirationDate=" + expirationDate + ", actualExpirationDate=" + actualExpirationDate + ", maintenanceExpirationDate=" + maintenanceExpirationDate
				+ ", licenseCheckFailureCauses=" + licenseCheckFailureCauses + ", licenseOkWarnings=" + licenseOkWarnings + ", isActivated=" + isActivated + ", isCloudLicense=" + isCloudLicense
				+ ", usingProductionServer=" + usingProductionServer + ", isMaintenanceExpired=" + isMaintenanceExpired + ", licenseExpirationWarningPeriodDays="
				+ licenseExpirationWarningPeriodDays + ", licenseExpirationWarningDays=" + licenseExpirationWarningDays + ", maintenanceExpirationWarningDays="
				+ maintenanceExpirationWarningDays + ", activationGracePeriodWarningDays=" + activationGracePeriodWarningDays + ", licenseServerConnectionFailureWarningDays="
				+ licenseServerConnectionFailureWarningDays + "]";
	}

}
